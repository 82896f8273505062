package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class to assist in providing a JdbcDB builder.
 *
 * @see JdbcDB
 */
public abstract class JdbcDBBuilder implements IDbUtilStrings {
    public static Log logger = LogFactory.getLog(JdbcDBBuilder.class);

    static final String CREATING = ">>>>creating"; //$NON-NLS-1$
    static final String ALTERING = ">>>>altering"; //$NON-NLS-1$
    static final String STRING_ARRAY_DEF = "String[] anArray = {\n"; //$NON-NLS-1$
    static final String STRING_ARRAY_CLOSE = "\n};\n"; //$NON-NLS-1$

    static final String UNEXPECTED_TOKEN_MSG = Messages.getServerString("JdbcDBBuilder.UnexpectedToken"); //$NON-NLS-1$
    static final String UNEXPECTED_TOKEN_IN_MSG = Messages.getServerString("JdbcDBBuilder.UnexpectedTokenInStatement"); //$NON-NLS-1$

    static final String DELIMITERS_1 = "(,"; //$NON-NLS-1$
    static final String DELIMITERS_2 = " ,.("; //$NON-NLS-1$

    public static final boolean FOR_REAL = true;

    private List fPreview = new ArrayList();
    private JdbcDB fJdbcDB;
    private StringBuffer fMsg;
    private boolean createIndices = true;

    public JdbcDBBuilder(JdbcDB aDB ) {
        super();
        db(aDB);
    }

    public JdbcDBBuilder() {
        super();
    }

    /**
     * Specifies that we want to ignore index creation (defaults to creating indices)
     */
    public void ignoreIndexCreates() {
        createIndices = false;
    }

    private StringBuffer msg() {
        if (fMsg == null) {
            fMsg = new StringBuffer();
        }
        return fMsg;
    }

    private void reset() {
        msg().setLength(0);
    }

    public JdbcDB db() {
        return fJdbcDB;
    }

    public void db( JdbcDB aDB ) {
        fJdbcDB = aDB;
    }

    /**
     * Each value is appended to insertPrefix and closed with ")". The prefix must end inside an
     * open VALUES( list, e.g. prefix "INSERT INTO T VALUES(" and value "1,'a'" give "INSERT INTO T
     * VALUES(1,'a')".
     */
    public void insertData( String[] data, String insertPrefix ) throws SQLException {
        for (String value : data) {
            StringBuilder aBuffer= new StringBuilder();
            aBuffer.append(insertPrefix).append(value).append(")"); //$NON-NLS-1$
            executeStatement(aBuffer.toString());
        }
    }

    /**
     * Runs the statements in the map's iteration order. With a LinkedHashMap from
     * selectStatementsFromCreateStatements this is the order of the create script. The key is used
     * only for the debug message.
     */
    protected void executeStatements( Map statements, boolean isCreate ) throws SQLException {
        Iterator iter = statements.entrySet().iterator();
        Map.Entry entry = null;
        String name = null;
        String aStmt = null;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            name = (String) entry.getKey();
            aStmt = (String) entry.getValue();
            if ( logger.isDebugEnabled() ) {
                // The shared message buffer is cleared before each use, so messages do not pile
                // up. This also makes the builder unsafe to use from more than one thread at a
                // time.
                reset();
                if ( isCreate ) {
                    msg().append(CREATING);
                }
                else {
                    msg().append(ALTERING);
                }
                msg().append(" => ").append(name); //$NON-NLS-1$
                logger.debug(msg());
            }
            executeStatement(aStmt);
        }
    }

    protected void executeRebuildIndexStatements( Map statements, boolean isCreate ) throws SQLException {
        Iterator iter = statements.entrySet().iterator();
        Map.Entry entry = null;
        String name = null;
        String aStmt = null;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            name = (String) entry.getKey();
            aStmt = (String) entry.getValue();
            if ( logger.isDebugEnabled() ) {
                reset();
                if ( isCreate ) {
                    msg().append(CREATING);
                }
                else {
                    msg().append(ALTERING);
                }
                msg().append(" => ").append(name); //$NON-NLS-1$
                logger.debug(msg());
            }
            // Unlike executeStatements(Map, boolean), a failing statement is ignored and the loop
            // goes on to the next one.
            try {
                executeStatement(aStmt);
            } catch (SQLException ignore) {/*ignore any errors*/}
        }
    }

    protected abstract String getQualifiedIndexName(IIndex index);

    private void executeStatement(String aStmt) throws SQLException {
        db().executeQueryOn(aStmt);
    }

    /**
     * Return the preview list
     * @return List
     */
    public List preview() {
        return fPreview;
    }

    /**
     * Check if the specified index exists in the datbase
     *
     * @param index {@link IIndex}
     * @return boolean
     */
    protected abstract boolean doesIndexExist(IIndex index) throws TeamRepositoryException;

    /**
     * Rebuild the indices
     *
     * @throws SQLException
     */
    public void rebuildIndices() throws SQLException {
        // Works on a copy so entries for indexes that are absent can be removed without changing
        // the list returned by dropIndicesStatements().
        List<IIndexStatement> dropIndicesStatements = new ArrayList<IIndexStatement>(dropIndicesStatements());
        Iterator<IIndexStatement> iter = dropIndicesStatements.iterator();
        while (iter.hasNext()) {
            IIndexStatement indexStatement = iter.next();
            try {
                IIndex index = indexStatement.getIndex();
                logger.debug(NLS.bind("Checking whether {0}.{1}.{2} index exists.", //$NON-NLS-1$
                        index.getTable().getSchema().getName(), index.getTable().getName(), index.getName()));
                if (doesIndexExist(indexStatement.getIndex())) {
                    logger.debug(NLS.bind("Index {0}.{1}.{2} exists, so it will be dropped.", //$NON-NLS-1$
                            index.getTable().getSchema().getName(), index.getTable().getName(),index.getName()));
                } else {
                    // An index that does not exist is removed here, so only existing indexes are
                    // dropped and a missing one cannot make the drop fail.
                    iter.remove();
                    logger.debug(NLS.bind("Index {0}.{1}.{2} does not exist, so it won''t be dropped.", //$NON-NLS-1$
                            index.getTable().getSchema().getName(), index.getTable().getName(),index.getName()));
                }
            } catch (TeamRepositoryException exp) {
                // A TeamRepositoryException from the existence check is rethrown as an
                // SQLException with the original as its cause, so rebuildIndices keeps its
                // SQLException-only signature.
                SQLException newExp = new SQLException(exp.getMessage());
                newExp.initCause(exp);
                throw newExp;
            }
        }
        // Every drop runs before any create. Creates that share a name with a dropped index would
        // fail if the old index were still there.
        executeDropIndicesStatements(dropIndicesStatements);
        // Some databases keep a dropped index pending until commit, and a create with the same
        // name would collide with it. Under auto-commit the drop is already committed.
        if (dbRequiresCommitToClearPendingDrop() && !db().connection().getAutoCommit()) {
            db().connection().commit();
        }
        // The create list is built afresh, so every declared index is created, including those
        // that had no drop.
        executeStatements(createIndicesStatements());
    }

    private void executeDropIndicesStatements(List<IIndexStatement> dropIndicesStatements) throws SQLException {
        for (IIndexStatement statement : dropIndicesStatements) {
            // A constraint bound to the index must be dropped first or the index drop is refused.
            // The returned statement restores it afterwards.
            String restoreConstraintStatement = dropConstraintsIfNecessary(statement.getIndex());
            String stringStatement = statement.getStatement();
            try {
                executeStatement(stringStatement);
            } finally {
                // The restore runs in finally, so the constraint is rebuilt even when the index
                // drop throws. If the restore also throws, its exception replaces the drop's.
                if (restoreConstraintStatement != null) {
                    executeStatement(restoreConstraintStatement);
                }
            }
        }
    }

    public void createIndices(boolean avoidDuplicates) throws SQLException, TeamRepositoryException{
        List<IIndexStatement> createIndicesStatements = createIndicesStatements();
        if (avoidDuplicates) {
            processDuplicateCreatedIndicesStatements(createIndicesStatements, true);
        }
        executeStatements(createIndicesStatements);
    }

    /**
     * Create indices for given table
     *
     * @param table <code>ITable</code>
     * @param avoidDuplicates
     * @throws TeamRepositoryException
     * @throws SQLException
     */
    public void createIndicesForTable(ITable table, boolean avoidDuplicates) throws TeamRepositoryException, SQLException {
        List<IIndexStatement> createIndicesStatements = createIndicesStatements(table);
        if (avoidDuplicates) {
            processDuplicateCreatedIndicesStatements(createIndicesStatements, true);
        }
        executeStatements(createIndicesStatements);
    }

    /**
     * Only create new indices for given table
     *
     * @param table <code>ITable</code>
     * @throws TeamRepositoryException
     * @throws SQLException
     */
    public void createOnlyNewIndicesForTable(ITable table) throws TeamRepositoryException, SQLException {
    	List<IIndexStatement> createIndicesStatements = createIndicesStatements(table);
    	processDuplicateCreatedIndicesStatements(createIndicesStatements, false);
    	executeStatements(createIndicesStatements);
    }

    /**
     * Return the string list of index create statements for the indexes declared on the specified <code>ITable</code>.
     *
     * @param table <code>ITable</code>
     * @param recreateAll <code>boolean</code>
     * @return List of createIndexStatements
     * @throws TeamRepositoryException
     * @throws SQLException
     */
    public List<IIndexStatement> getIndexCreateStatementsForTable(ITable table, boolean recreateAll) throws TeamRepositoryException, SQLException {
        List<IIndexStatement> createIndicesStatements = createIndicesStatements(table);
        processDuplicateCreatedIndicesStatements(createIndicesStatements, recreateAll);
        return createIndicesStatements;
    }

    /**
     * With recreate false, statements for indexes that already exist are removed from the list, so
     * only new ones are created. With recreate true, each existing index is dropped right away so
     * that the later create can succeed. The list is changed in place.
     */
    private void processDuplicateCreatedIndicesStatements(
        List<IIndexStatement> createIndicesStatements, boolean recreate) throws TeamRepositoryException, SQLException {
        // There can be indexes whose names collide in this statement.
        // We need to know, which one is already present in the DB.
        Iterator<IIndexStatement> iter = createIndicesStatements.iterator();
        while (iter.hasNext()) {
            IIndexStatement create = iter.next();
            IIndex index = create.getIndex();
            if (doesIndexExist(index)){
                if(!recreate) {
                    iter.remove();
                } else {
                    // This drop runs now rather than in a batch, so a failure part way through
                    // leaves the indexes already handled dropped.
                    executeStatement(dropIndexStatement(create.getIndex()).getStatement());
                    if (dbRequiresCommitToClearPendingDrop() && !db().connection().getAutoCommit()) {
                        db().connection().commit();
                    }
                    // Cached metadata for the index is cleared after it is dropped or found
                    // missing, so later existence checks see the current state.
                    clearIndexMetadataCache(index);
                }
            } else {
                clearIndexMetadataCache(index);
            }
        }
    }

    public void createTable(ITable table) throws TeamRepositoryException, SQLException {
        String[] createTableStatements = createTableStatements(table);
        executeStatements(createTableStatements);
    }

    /**
     * Return an array of String creates statements for given table.
     *
     * @param table <code>ITable</code>
     * @return String[]
     * @throws TeamRepositoryException
     */
    protected abstract String[] createTableStatements(ITable table) throws TeamRepositoryException;

    /**
     * Changes the index statements into plain strings, keeping the list order, and runs them one
     * by one. The first failure stops the rest.
     */
    private void executeStatements(List<IIndexStatement> indicesStatements) throws SQLException {
        String[] statements = new String[indicesStatements.size()];
        for (int i = 0; i < statements.length; ++i) {
            statements[i] = indicesStatements.get(i).getStatement();
        }
        executeStatements(statements);
    }
    /**
     * Return the list of create index statements.
     *
     * @return List of {@link IIndexStatement}
     */
    public abstract List<IIndexStatement> createIndicesStatements();


    /**
     * Return the list of create index statements for given table.
     *
     * @param table <code>ITable</code>
     * @return List of {@link IIndexStatement}
     */
    public abstract List<IIndexStatement> createIndicesStatements(ITable table);

    /**
     * Return the list of drop index statements.
     *
     * @return List of {@link IIndexStatement}
     */
    public abstract List<IIndexStatement> dropIndicesStatements();

    /**
     * Returns the drop statement for the specified index
     *
     * @param index The index for which to return the drop statement
     * @return
     */
    public abstract IIndexStatement dropIndexStatement(IIndex index);

    /**
     * Returns true if a commit should be done to let the pending drop index refresh for successive create index commands
     *
     * @return
     */
    protected abstract boolean dbRequiresCommitToClearPendingDrop();

    protected abstract void clearIndexMetadataCache(IIndex index);

    /**
     * if the specified index is bound to a constraint (in this case unique), this method will drop the constraint and return the constraint recreate statement<br>
     * So that the constraint can be dropped before trying to drop the index, and recreated if failure happens.
     *
     * @param index
     * @return The constraint recreate statement or null if no constraint is bound to this index
     * @throws SQLException
     */
    protected abstract String dropConstraintsIfNecessary(IIndex index) throws SQLException;

    /**
     * Execute the specified array of string statements
     *
     * @param statements {@link String}[]
     * @throws SQLException
     */
    public void executeStatements(String[] statements) throws SQLException {
        for (String statement : statements) {
            executeStatement(statement);
        }
    }

    public void buildArtifactsFromCreateStatements() throws TeamRepositoryException, SQLException {
        executeStatements( createTableStatements() );
        // ignoreIndexCreates() turns off only this index step. Tables are still created.
        if (createIndices) {
            createIndices(false);
        }
    }

    /**
     * Gets the name from CREATE or ALTER followed by TABLESPACE, TABLE, VIEW, INDEX or UNIQUE
     * INDEX. For example, "CREATE UNIQUE INDEX S.IX1 ON T(C)" gives "S.IX1". Any other leading
     * word, or any other object kind, throws a RuntimeException.
     */
    public String artifactNameFrom( String aCreate ) {
        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipSpaces();
        String token = aReader.gatherUntil(' ');
        if ( (token.equalsIgnoreCase("CREATE")) //$NON-NLS-1$
             || (token.equalsIgnoreCase("ALTER")) ) { //$NON-NLS-1$
            aReader.skipChar(" "); //$NON-NLS-1$
            token = aReader.gatherUntil(' ');
            if ( token.equalsIgnoreCase("TABLESPACE") //$NON-NLS-1$
                 ||  token.equalsIgnoreCase("TABLE") //$NON-NLS-1$
                 ||  token.equalsIgnoreCase("VIEW") //$NON-NLS-1$
                 ||  token.equalsIgnoreCase("INDEX")) { //$NON-NLS-1$
                 aReader.skipSpaces();
                 return nextSQLElementName(aReader, false);
            }
            else {
                if (token.equalsIgnoreCase("UNIQUE")) { //$NON-NLS-1$
                    aReader.skipSpaces();
                    token = aReader.gatherUntil(' ');
                    if ( token.equalsIgnoreCase("INDEX")) { //$NON-NLS-1$
                        aReader.skipSpaces();
                        return nextSQLElementName(aReader, false);
                     };
                 }
            }
        }
        else {
            throw new RuntimeException( NLS.bind( UNEXPECTED_TOKEN_MSG, token));
        }
        throw new RuntimeException( NLS.bind( UNEXPECTED_TOKEN_IN_MSG, token, aCreate));
    }

    public boolean isCreateTable( String aCreate ) {
        if ( !isCreate( aCreate)) {
            return false;
        }

        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipChar(" "); //$NON-NLS-1$
        // Skips the six letters of "CREATE". isCreate has already confirmed they are there.
        aReader.skip(6L);
        aReader.skipChar(" "); //$NON-NLS-1$

        String token = aReader.next(5);
        // Reads the five letters after "TABLE", so that "TABLESPACE" is not counted as a table. A
        // "TABLE" keyword needs one character after it.
        String token2 = aReader.next(5);
        if ( token.equalsIgnoreCase("TABLE") ) { //$NON-NLS-1$
          if ( !token2.equalsIgnoreCase("SPACE"))
              return true;
        }
        return false;
    }

    public boolean isCreateTableSpace( String aCreate ) {
        if ( !isCreate( aCreate)) {
            return false;
        }

        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipChar(" "); //$NON-NLS-1$
        aReader.skip(6L);
        aReader.skipChar(" "); //$NON-NLS-1$

        String token = aReader.next(10);
        if ( token.equalsIgnoreCase("TABLESPACE") ) { //$NON-NLS-1$
          return true;
        }
        return false;
    }

    public boolean isCreateIndex( String aCreate ) {
        if ( !isCreate( aCreate ) ) {
            return false;
        }

        VapStringReader aReader = new VapStringReader(aCreate);
        // A create index statement needs at least three words, e.g. "CREATE INDEX X". Word 1 is
        // INDEX, or UNIQUE with word 2 being INDEX.
        List aList = aReader.asBlankDelimitedSubstrings();
        if ((aList).size() < 3)
            return false;

        String token1 = (String) aList.get(1);
        if ( token1.equalsIgnoreCase("INDEX") ) { //$NON-NLS-1$
            return true;
        };
        if ( !token1.equalsIgnoreCase("UNIQUE")) //$NON-NLS-1$
            return false;

        String token2 = (String) aList.get(2);
        if ( token2.equalsIgnoreCase("INDEX")) //$NON-NLS-1$
            return true;
        return false;
    }

    public boolean isCreateView( String aCreate ) {
        if ( !isCreate( aCreate)) {
            return false;
        }
        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipChar(" "); //$NON-NLS-1$
        aReader.skip(6L);
        aReader.skipChar(" "); //$NON-NLS-1$

        String token = aReader.next( 4 );
        return token.equalsIgnoreCase("VIEW"); //$NON-NLS-1$
    }

    public boolean isCreate( String aCreate) {
        VapStringReader aReader = new VapStringReader(aCreate);
        aReader.skipChar(" "); //$NON-NLS-1$
        String token = aReader.next(6);
        return token.equalsIgnoreCase("CREATE"); //$NON-NLS-1$
    }

    public boolean isAlter( String aCreate) {
        VapStringReader aReader = new VapStringReader(aCreate);
        List aList = aReader.asBlankDelimitedSubstrings();
        // Looks only at the first blank-separated word. Unlike isCreate, no prefix match is used
        // here.
        if ( ((String) aList.get(0)).equalsIgnoreCase("ALTER") ) //$NON-NLS-1$
            return true;
        return false;
    }

    public boolean isPKCreate( String aCreate) {
        VapStringReader aReader = new VapStringReader(aCreate);
        List aList = aReader.asBlankDelimitedSubstrings();
        if ( ! ((String) aList.get(0)).equalsIgnoreCase("ALTER") ) //$NON-NLS-1$
            return false;
        Iterator it = aList.iterator();
        // The index i follows the iterator, so aList.get(i+1) is the word after PRIMARY. If
        // PRIMARY is the last word, get(i+1) throws IndexOutOfBoundsException.
        for ( int i=0; it.hasNext(); i++ ) {
            String each = (String) it.next();
            if ( each.equalsIgnoreCase("PRIMARY")) {
                if ( ((String) aList.get(i+1)).equalsIgnoreCase("KEY") )
                    return true;
            }
        };
        return false;
    }
    /**
     * Return the next dotted name chunk from the specified VapStringReader.  This
     * may be DBMS-specific; subclasses may override.
     * @param aReader VapStringReader
     * @param aBuffer StringBuffer which will contain the read staring when returned.
     *
     * @return String containing next dotted name chunk.
     */
    public String nextDottedNameChunkOn( VapStringReader aReader, StringBuffer aBuffer ) {
        // A name in double quotes is read as one chunk, so spaces, dots or commas inside the
        // quotes do not end the name.
        if ( aReader.peek() == '"') {
          aBuffer.append( aReader.nextDoubleQuotedChunk() );
        }
        else {
          aBuffer.append(aReader.gatherUntil( DELIMITERS_2 ));
        }

        return aBuffer.toString();
    }

    /**
     * Return the next SQL element name from the specified VapStringReader, tries to handle dots as part of the name
     * however this is the default implementation in this base class and is not DBMS-specific.
     * @param aReader VapStringReader
     * @param columnFlag boolean, not used by this implementation.
     *
     * @return String containing next SQL element name.
     */
    public String nextSQLElementName( VapStringReader aReader, boolean columnFlag ) {
        StringBuffer aBuffer = new StringBuffer();
        // Appends dotted chunks until a comma, space or parenthesis follows. Any other character,
        // normally '.', is kept in the name and reading goes on, e.g. S.T( gives "S.T".
        while(true) { //continue until we get what we want....
            nextDottedNameChunkOn( aReader, aBuffer );
            char ch = aReader.peek();
            if (( ch == ',') || (ch == ' ') || (ch == '('))
                break;

            aBuffer.append( aReader.next() );
        }
        return aBuffer.toString();
    }

    /**
     * Return the schema for the receiver.
     * @return String
     */
    public abstract String schema();

    /**
     * Normalize the specified String, the default is to uppercase the String but
     * subclass may override based on DBMS type.<br>
     * If the name is already quoted by double quotes, it is not touched.
     *
     * @param aName
     * @return String
     */
    public String normalize( String aName) {
        // Only the first character is checked, so an empty name throws
        // StringIndexOutOfBoundsException. Locale.ENGLISH keeps uppercasing the same under any
        // default locale; under the Turkish locale, for example, 'i' would not become 'I'.
        if (aName.charAt(0) != '"') {
            return aName.toUpperCase(Locale.ENGLISH);
        }
        return aName;
    }

    protected SelectionBlock isCreateIndex = new SelectionBlock() {
        public boolean select(String arg) {
            return isCreateIndex(arg);
        }
    };

    protected SelectionBlock isCreateView = new SelectionBlock() {
        public boolean select(String arg) {
            return isCreateView(arg);
        }
    };

    protected SelectionBlock isCreateTable = new SelectionBlock() {
        public boolean select(String arg) {
            return isCreateTable(arg);
        }
    };

    protected SelectionBlock isCreateTableSpace = new SelectionBlock() {
        public boolean select(String arg) {
            return isCreateTableSpace(arg);
        }
    };

    protected SelectionBlock isAlter = new SelectionBlock() {
        public boolean select(String arg) {
            return isAlter(arg);
        }
    };

    protected Map selectStatementsFromCreateStatements( SelectionBlock aBlock ) throws TeamRepositoryException {
        String[] anArray = createTableStatements();
        if (anArray.length == 0) {
            // The shared immutable empty map is returned, so callers must not add to the result.
            return Collections.EMPTY_MAP;
        }
        // A LinkedHashMap keeps the script order. If two statements give the same normalized name,
        // the later statement replaces the earlier one in its original place.
        Map result = new LinkedHashMap(anArray.length);
        for (String aStmt : anArray) {
            if (aBlock.select(aStmt)) {
                result.put(normalize(artifactNameFrom(aStmt)), aStmt);
            }
        }
        return result;
    }

    /**
     * The default has no statements. Subclasses that build from a script override this.
     */
    public String[] createTableStatements() throws TeamRepositoryException{
        return new String[0];
    }

    public String[] readStatementsFromFile( String aFilePath ) {
        List<String> aList = new LinkedList<String>();
        SQLStatementFileReader aReader = null;
        try {
            aReader = new SQLStatementFileReader(aFilePath);
            String next = aReader.next();
            // An empty string from the reader marks the end of the file. Only CREATE statements
            // and ALTER ... PRIMARY KEY statements are kept.
            while (next.length() != 0) {
                if (isCreate(next)) {
                    aList.add(next);
                } else if (isPKCreate(next)) {
                    aList.add(next);
                }

                next = aReader.next();
            };
            aReader.close();
        } catch (IOException e) {
            logger.error(e);
        }

        return aList.toArray(new String[aList.size()]);
    }

    private interface SelectionBlock {
        boolean select(String arg);
    }

    public void showAsStringArray( String[] stmts ) {
        char quote = '"';
        reset();
        StringBuffer b = msg();
        b.append(STRING_ARRAY_DEF);
        for (int i = 0; i < stmts.length; i++ ) {
           String stmt = stmts[i];
           // Statements are wrapped in plain double quotes without escaping, so a statement that
           // contains quotes gives text that is not valid Java.
           b.append("\n").append("\n").append(quote).append(stmt).append(quote); //$NON-NLS-4$
           if (i < stmts.length -1)
               b.append(","); //$NON-NLS-1$
        };
        b.append(STRING_ARRAY_CLOSE);

        // The array text is built even when debug logging is off. Only the log call is guarded.
        if ( logger.isDebugEnabled() ) {
            logger.debug(b);
        }
    }

    public void showDbState() throws SQLException {
        db().showDbStateFor(schema());
    }
}
