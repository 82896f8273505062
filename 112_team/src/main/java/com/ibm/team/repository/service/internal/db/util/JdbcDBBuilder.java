/*
 * Builds and runs database schema DDL through a JdbcDB. Subclasses supply the dialect-specific
 * table and index statements, and every statement runs one at a time through executeStatement and
 * db().executeQueryOn. Index work uses IIndexStatement lists. rebuildIndices drops only the
 * indices doesIndexExist reports and then recreates them all, while createIndices can drop an
 * existing index first and clear its cached metadata. A small text scanner sorts raw SQL strings
 * into kinds and pulls out artifact names, and the selection blocks use it to group
 * createTableStatements() into maps keyed by name. A JdbcDB must be set through the constructor or
 * db(JdbcDB) before any statement is executed.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.query.crud.util.Array;
import com.ibm.team.repository.service.internal.query.crud.util.Association;
import com.ibm.team.repository.service.internal.query.crud.util.ListWrapper;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class JdbcDBBuilder implements IDbUtilStrings {

    public static Log logger = LogFactory.getLog(JdbcDBBuilder.class);
    static final String CREATING = ">>>>creating";
    static final String ALTERING = ">>>>altering";
    static final String STRING_ARRAY_DEF
      = "String[] anArray = {\n";
    static final String STRING_ARRAY_CLOSE
      = "\n};\n";
    static final String UNEXPECTED_TOKEN_MSG = Messages.getServerString("JdbcDBBuilder.UnexpectedToken"); //$NON-NLS-1$
    static final String UNEXPECTED_TOKEN_IN_MSG = Messages.getServerString("JdbcDBBuilder.UnexpectedTokenInStatement"); //$NON-NLS-1$
    static final String DELIMITERS_1 = "(,";
    static final String DELIMITERS_2 = " ,.(";
    public final static boolean FOR_REAL = true;

   private List fPreview = new ArrayList();
   private JdbcDB fJdbcDB;
   /**
    * Shared buffer for debug and listing text. msg() creates it lazily and reset() clears it
    * before each use, so each message overwrites the one before.
    */
   private StringBuffer fMsg;
   /**
    * Read only by buildArtifactsFromCreateStatements. ignoreIndexCreates sets it to false and
    * nothing sets it back to true, so the switch holds for the life of this instance.
    */
   private boolean createIndices = true;

   public JdbcDBBuilder(JdbcDB aDB){
      super();
      db(aDB);
   }

   /**
    * Leaves the JdbcDB unset, so db(JdbcDB) must be called before any execute or show method.
    */
   public JdbcDBBuilder(){
      super();
   }

   public void ignoreIndexCreates(){
      createIndices = false;
   }

   private StringBuffer msg(){
      if (fMsg == null){
         fMsg = new StringBuffer();
      }
      return fMsg;
   }
   private void reset(){
      msg().setLength(0);
   }
   public JdbcDB db(){
      return fJdbcDB;
   }
   public void db(JdbcDB aDB){
      fJdbcDB = aDB;
   }
   /**
    * Builds each statement as insertPrefix + element + ")". For example, the prefix "INSERT INTO T
    * VALUES (" and the element "1, 'a'" give "INSERT INTO T VALUES (1, 'a')". Each row runs on its
    * own, and the first SQLException stops the loop and leaves the rest unrun.
    */
   public void insertData(String [] data, String insertPrefix) throws SQLException {
      StringBuffer aBuffer;
      Iterator it = new Array(data).iterator();
      while ( it.hasNext() ){
          aBuffer = new StringBuffer();
          aBuffer.append(insertPrefix).append(it.next()).append(")");
          executeStatement(aBuffer.toString());
      }
   }
   /**
    * Keys are artifact names used only in the debug line, and values are the SQL to run.
    * Statements run in the map's iteration order, so a LinkedHashMap from
    * selectStatementsFromCreateStatements keeps the source order. The first failure propagates.
    */
   protected void executeStatements(Map statements, boolean isCreate) throws SQLException {
      Iterator iter = statements.entrySet().iterator();
      Map.Entry entry = null;
      String name = null;
      String aStmt = null;
      while (iter.hasNext() ){
         entry = (Map.Entry)iter.next();
         name = (String)entry.getKey();
         aStmt = (String)entry.getValue();
         if ( logger.isDebugEnabled()){
            // The message buffer is shared, so it must be cleared before each statement's line is
            // built.
            reset();
            if ( isCreate ){
               msg().append(CREATING);
            }
            else {
               msg().append(ALTERING);
            }
            msg().append(" => ").append(name);
            logger.debug(msg());
         }
         executeStatement(aStmt);
      }
   }
   /**
    * Same loop as executeStatements(Map, boolean), except that a failing statement is swallowed
    * and the remaining statements still run.
    */
   protected void executeRebuildIndexStatements(Map statements, boolean isCreate) throws SQLException {
      Iterator iter = statements.entrySet().iterator();
      Map.Entry entry = null;
      String name = null;
      String aStmt = null;
      while (iter.hasNext() ){
         entry = (Map.Entry)iter.next();
         name = (String)entry.getKey();
         aStmt = (String)entry.getValue();
         if ( logger.isDebugEnabled()){
            reset();
            if ( isCreate ){
               msg().append(CREATING);
            }
            else {
               msg().append(ALTERING);
            }
            msg().append(" => ").append(name);
            logger.debug(msg());
         }
         try {
            executeStatement(aStmt);
         } catch (SQLException ignore) {
            // Failures of individual statements are ignored here.
         }
      }
   }
   protected abstract String getQualifiedIndexName(IIndex index);

   /**
    * The single point where this class sends SQL to the database. Every execute path comes through
    * here.
    */
   private void executeStatement(String aStmt)throws SQLException {
       db().executeQueryOn(aStmt);
   }
   public List preview(){
      return fPreview;
   }
   
   protected abstract boolean doesIndexExist(IIndex index)  throws TeamRepositoryException;
   
   public void rebuildIndices() throws SQLException {
      // The list is copied because the loop below removes entries, and the copy keeps the list
      // returned by the subclass unchanged.
      List<IIndexStatement> dropIndicesStatements = new ArrayList<IIndexStatement>(dropIndicesStatements());
      Iterator<IIndexStatement> iter = dropIndicesStatements.iterator();
      while( iter.hasNext() ) {
          IIndexStatement indexStatement = (IIndexStatement) iter.next();
          try {
            IIndex index = indexStatement.getIndex();
            logger.debug(NLS.bind("Checking whether {0}.{1}.{2} index exists.", index.getTable().getSchema().getName(), 
                  index.getTable().getName(), index.getName()));
            if (!doesIndexExist(indexStatement.getIndex())) {
               iter.remove();
               logger.debug(NLS.bind("Index {0}.{1}.{2} does not exist, so it won''t be dropped.", index.getTable().getSchema().getName(), 
                     index.getTable().getName(), index.getName()));
            } else {
                logger.debug(NLS.bind("Index {0}.{1}.{2} exists, so it will be dropped.", index.getTable().getSchema().getName(), 
                       index.getTable().getName(), index.getName()));
            }
          } catch (TeamRepositoryException exp) {
              // Wrap the exception since this method only declares SQLException.
              SQLException newExp = new SQLException(exp.getMessage());
              newExp.initCause(exp);
              throw newExp;
          }
      }
      // Drops run before creates so that a create does not meet an index of the same name. The
      // creates cover every index, including those that did not exist and were not dropped.
      executeStatements(dropIndicesStatements);
      executeStatements(createIndicesStatements());
   }
   
   public void createIndices(boolean avoidDuplicates) throws SQLException, TeamRepositoryException{
      List<IIndexStatement> createIndicesStatements = createIndicesStatements();
      createIndicesUsingStatements(createIndicesStatements, avoidDuplicates);
   }

   public void createIndicesForTable(ITable table, boolean avoidDuplicates) throws TeamRepositoryException, SQLException {
      List<IIndexStatement> createIndicesStatements = createIndicesStatements(table);
      createIndicesUsingStatements(createIndicesStatements, avoidDuplicates);      
   }

   /*
    * Create indices using a given set of statements.
    * 
    * @param createIndicesStatements The statements to use to create indices.
    * @param avoidDuplicates If set avoid duplicate index creation by dropping the index first if it already exists.
    * 
    * @throws TeamRepositoryException
    * @throws SQLException
    */
   private void createIndicesUsingStatements(List<IIndexStatement> createIndicesStatements, boolean avoidDuplicates) throws TeamRepositoryException, SQLException {
      // When duplicates are to be avoided, each index that already exists is dropped before the
      // whole batch of creates runs. Without this step a create would hit the existing index.
      if (avoidDuplicates) {
         for (IIndexStatement create : createIndicesStatements) {
            IIndex index = create.getIndex();
            if (doesIndexExist(index)) {
               executeStatement(dropIndexStatement(create.getIndex()).getStatement());
               // A commit is issued only when the dialect needs one to finish the drop and
               // auto-commit is off. With auto-commit on, the drop is already committed, and JDBC
               // does not allow commit() in that mode.
               if (dbRequiresCommitToClearPendingDrop()) {
                  if (!db().connection().getAutoCommit()) {
                     db().connection().commit();
                  }
               }
            }
            // Runs for every index on this path, whether or not it was dropped, so each create
            // starts from fresh metadata.
            clearIndexMetadataCache(index);
         }
      }
      executeStatements(createIndicesStatements);
   }

   public void createTable(ITable table) throws TeamRepositoryException, SQLException {
      String[] createTableStatements = createTableStatements(table);
      executeStatements(createTableStatements);
   }
   protected abstract String[] createTableStatements(ITable table) throws TeamRepositoryException;
   
   /**
    * Turns the index statements into plain SQL in list order and runs them through the array
    * overload. The first failure stops the batch.
    */
   private void executeStatements(List<IIndexStatement> indicesStatements) throws SQLException {
      String[] statements = new String[indicesStatements.size()];
      for (int i = 0; i < statements.length; i++) {
         statements[i] = indicesStatements.get(i).getStatement();
      }
      executeStatements(statements);
   }

   public abstract List<IIndexStatement> createIndicesStatements();

   public abstract List<IIndexStatement> createIndicesStatements(ITable table);

   public abstract List<IIndexStatement> dropIndicesStatements();
   
   public abstract IIndexStatement dropIndexStatement(IIndex index);

   protected abstract boolean dbRequiresCommitToClearPendingDrop();
   
   protected abstract void clearIndexMetadataCache(IIndex index);
   
   /**
    * Runs the statements in array order. An SQLException from any one of them ends the loop, and
    * the later statements do not run.
    */
   public void executeStatements(String[] statements) throws SQLException {
      for (String statement : statements) {
         executeStatement(statement);
      }
   }

   /**
    * Runs the create statements first, since indices need their tables. Indices are then created
    * with avoidDuplicates false, so existing indices are not dropped first. The base
    * createTableStatements() returns an empty array, so without an override only the indices are
    * built.
    */
   public void buildArtifactsFromCreateStatements() throws TeamRepositoryException, SQLException {
      executeStatements(createTableStatements());
      if ( createIndices ){
         createIndices(false);
      }
   }
   /**
    * The first word must be CREATE or ALTER, or a RuntimeException naming that word is thrown. A
    * second word of TABLESPACE, VIEW or INDEX, or the pair UNIQUE INDEX, leads to the dotted name
    * that follows. For example, "CREATE UNIQUE INDEX S.IX1 ON T (C)" gives "S.IX1". Any other
    * second word falls through to the exception at the end.
    */
   public String artifactNameFrom(String aCreate){
      VapStringReader aReader = new VapStringReader(aCreate);
      aReader.skipSpaces();
      String token = aReader.gatherUntil(' ');
      if (token.equalsIgnoreCase("CREATE") || token.equalsIgnoreCase("ALTER")) {
          aReader.skipChar(" ");
          token = aReader.gatherUntil(' ');
          if ( token.equalsIgnoreCase("TABLESPACE") | 
                  token.equalsIgnoreCase("TABLESPACE") |
                  token.equalsIgnoreCase("VIEW") |
                  token.equalsIgnoreCase("INDEX")){
              aReader.skipSpaces();
              return nextSQLElementName(aReader, false);
          }
          if ( token.equalsIgnoreCase("UNIQUE") ){
             aReader.skipSpaces();
             token = aReader.gatherUntil(' ');
             if ( token.equalsIgnoreCase("INDEX") ){
                aReader.skipSpaces();
                return nextSQLElementName(aReader, false);
             }
          }
      }
      else {
          throw new RuntimeException(NLS.bind(UNEXPECTED_TOKEN_MSG, token, new Object[0]));
      }
      throw new RuntimeException(NLS.bind(UNEXPECTED_TOKEN_IN_MSG, token, aCreate)); 
   }
   /**
    * After skipping past CREATE, this reads two five-character windows. "TABLE" followed by
    * "SPACE" is rejected, so "CREATE TABLESPACE X" is not counted as a table, while "CREATE TABLE
    * X" is.
    */
   public boolean isCreateTable(String aCreate){
      if ( !isCreate(aCreate)){
         return false;
      }
      VapStringReader aReader = new VapStringReader(aCreate);
      aReader.skipChar(" ");
      aReader.skip(6);
      aReader.skipChar(" ");
      String token = aReader.next(5);
      String token2 = aReader.next(5);
      if ( token.equalsIgnoreCase("TABLE") && !token2.equalsIgnoreCase("SPACE") ){
         return true;
      }
      return false;
   }
   public boolean isCreateTableSpace(String aCreate){
      if ( !isCreate(aCreate)){
         return false;
      }
      VapStringReader aReader = new VapStringReader(aCreate);
      aReader.skipChar(" ");
      aReader.skip(6);
      aReader.skipChar(" ");
      String token = aReader.next(10);
      return token.equalsIgnoreCase("TABLESPACE");
   }
   /**
    * Splits the statement on blanks and needs at least three words. Word 1 must be INDEX, or words
    * 1 and 2 must be UNIQUE INDEX. For example, "CREATE UNIQUE INDEX I ON T" matches.
    */
   public boolean isCreateIndex(String aCreate){
      if ( !isCreate(aCreate)){
         return false;
      }
      VapStringReader aReader = new VapStringReader(aCreate);
      List aList = aReader.asBlankDelimitedSubstrings();
      if ( aList.size() < 3){
         return false;
      }
      String token1 = (String)aList.get(1);
      if ( token1.equalsIgnoreCase("INDEX")){
         return true;
      }
      if ( !token1.equalsIgnoreCase("UNIQUE")){
         return false;
      }
      String token2 = (String)aList.get(2);
      if ( token2.equalsIgnoreCase("INDEX")){
         return true;
      }
      return false;
   }
   public boolean isCreateView(String aCreate){
      if ( !isCreate(aCreate)){
         return false;
      }
      VapStringReader aReader = new VapStringReader(aCreate);
      aReader.skipChar(" ");
      aReader.skip(6);
      aReader.skipChar(" ");
      String token = aReader.next(4);
      return token.equalsIgnoreCase("VIEW");
   }
   public boolean isCreate(String aCreate){
      VapStringReader aReader = new VapStringReader(aCreate);
      aReader.skipChar(" ");
      String token = aReader.next(6);
      return token.equalsIgnoreCase("CREATE");
   }
   /**
    * Checks only the first blank-delimited word, without regard to case.
    */
   public boolean isAlter(String aCreate){
      VapStringReader aReader = new VapStringReader(aCreate);
      List aList = aReader.asBlankDelimitedSubstrings();
      if ( ((String)aList.get(0)).equalsIgnoreCase("ALTER")){
          return true;
      }
      return false;
   }
   /**
    * Matches an ALTER statement in which the word PRIMARY is directly followed by KEY. The counter
    * i tracks the position of each word, so aList.get(i+1) is the word after it.
    */
   public boolean isPKCreate(String aCreate){
      VapStringReader aReader = new VapStringReader(aCreate);
      List aList = aReader.asBlankDelimitedSubstrings();
         if ( !((String)aList.get(0)).equalsIgnoreCase("ALTER")){
            return false;
         }
         Iterator it = aList.iterator();
         int i = 0;
         while ( it.hasNext() ){
            String each = (String)it.next();
            if ( each.equalsIgnoreCase("PRIMARY") ){
                if ( ((String)aList.get(i+1)).equalsIgnoreCase("KEY")){
                   return true;
               }
            }
            i++;
         }
         return false;
   }
   /**
    * Reads comma-separated column definitions into name/type Associations. It stops at the end of
    * input, or at the first character after an element that is not a comma, such as a closing
    * parenthesis.
    */
   public List createClauseElements(VapStringReader aReader){
     List aList = new ArrayList();
     aReader.skipSpaces();
     while ( true ){
        if ( aReader.atEnd() ){
            return aList;
        }
        aReader.skipSpaces();
        aList.add(nextColumnAndTypeElement(aReader));
        aReader.skipSpaces();
        if ( aReader.atEnd() ){
            return aList;
        }
        if ( aReader.next() != ','){
            return aList;
        }
     }
   }
   public Association nextColumnAndTypeElement(VapStringReader aReader){
      Association anAssoc = new Association();
      // A double-quoted name is read as one chunk, so spaces inside the quotes do not split the
      // name from its type.
      if ( aReader.peek() == '\"'){
        anAssoc.key(aReader.nextDoubleQuotedChunk());
      }
      else{
         anAssoc.key(aReader.gatherUntil(" "));
      }
      aReader.skipSpaces();
      String aTypeChunk = aReader.gatherUntil(DELIMITERS_1);
      // The atEnd check comes before peek. A type with parentheses becomes the text before '(',
      // then the balanced parenthesised chunk, then the rest up to the next comma, all trimmed
      // together. A type without parentheses keeps only the text before the delimiter.
      if ( !aReader.atEnd() && aReader.peek() == '('){
         StringBuffer b = new StringBuffer();

         b.append(aTypeChunk)
               .append(aReader.nextBalancedChunkFrom('(', ')'))
               .append(aReader.gatherUntil(','));
         anAssoc.value(b.toString().trim());
      }
      else {
         anAssoc.value(aTypeChunk);
      }
      return anAssoc;
   }
   /**
    * Appends into the caller's buffer and returns everything gathered so far, not just the new
    * chunk. nextSQLElementName relies on this to build up a dotted name.
    */
   public String nextDottedNameChunkOn(VapStringReader aReader,
         StringBuffer aBuffer) {
      if (aReader.peek() == '\"') {
         aBuffer.append(aReader.nextDoubleQuotedChunk());
      }
      else {
         aBuffer.append(aReader.gatherUntil(DELIMITERS_2));
      }
      return aBuffer.toString();
   }
   /**
    * Gathers the name one chunk at a time. After each chunk, a comma, space or '(' ends the name.
    * Any other character, such as '.', is appended and the loop reads the next chunk, so "S.T("
    * yields "S" then "." then "T".
    */
   public String nextSQLElementName(VapStringReader aReader, boolean columnFlag){
      StringBuffer aBuffer = new StringBuffer();
      while (true) {
         nextDottedNameChunkOn(aReader, aBuffer);
         char ch = aReader.peek();
         if ((ch == ',') |  (ch == ' ') |  (ch == '(')) {
            return aBuffer.toString();
         }
         aBuffer.append(aReader.next());
      }
   }

   abstract public String schema();
   /**
    * Unquoted names are uppercased with Locale.ENGLISH so the result does not change with the
    * default locale, while quoted names keep their exact case. An empty name throws
    * StringIndexOutOfBoundsException at charAt(0).
    */
   public String normalize(String aName){
      if ( aName.charAt(0) != '\"'){
         return aName.toUpperCase(Locale.ENGLISH);
      }
      return aName;
   }
   
   /** Predicate used to select SQL statements. **/
   private interface SelectionBlock {
      boolean select(String arg);
   }
   /**
    * Predicate objects wrapping the public isXxx tests, so selectStatementsFromCreateStatements
    * can filter by statement kind.
    */
   protected SelectionBlock isCreateIndex =
      new SelectionBlock(){
         public boolean select(String arg){
            return JdbcDBBuilder.this.isCreateIndex(arg);
         }
      };
   protected SelectionBlock isCreateView =
      new SelectionBlock(){
         public boolean select(String arg){
            return JdbcDBBuilder.this.isCreateView(arg);
         }
      };
   protected SelectionBlock isCreateTable =
      new SelectionBlock(){
         public boolean select(String arg){
            return JdbcDBBuilder.this.isCreateTable(arg);
         }
      };
   protected SelectionBlock isCreateTableSpace =
         new SelectionBlock(){
            public boolean select(String arg){
               return JdbcDBBuilder.this.isCreateTableSpace(arg);
            }
         };
   protected SelectionBlock isAlter =
      new SelectionBlock(){
         public boolean select(String arg){
            return JdbcDBBuilder.this.isAlter(arg);
         }
      };

   /**
    * Keys are normalized artifact names, kept in statement order. A later statement with the same
    * normalized name replaces the earlier value but keeps its first position. An empty statement
    * array returns the immutable Collections.EMPTY_MAP.
    */
   protected Map selectStatementsFromCreateStatements(SelectionBlock aBlock) throws TeamRepositoryException{
      Array anArray = new Array(this.createTableStatements());
      if ( anArray.isEmpty()){
         return Collections.EMPTY_MAP;
      }
      Map result = new LinkedHashMap(anArray.size());
      Iterator it = anArray.iterator();
      while ( it.hasNext() ){
         String aStmt = (String)it.next();
         if ( aBlock.select(aStmt)){
            result.put(normalize(artifactNameFrom(aStmt)), aStmt);
         }
      }
      return result;
   }
   /**
    * The base version has no statements. Subclasses override this to supply their DDL.
    */
   public String[] createTableStatements() throws TeamRepositoryException{
      String [] anArray = new String[0];
      return anArray;
   }
   /**
    * Keeps only CREATE statements and primary-key ALTER statements, in file order, and the loop
    * ends when the reader returns an empty string. On IOException the error is logged, and
    * whatever was gathered so far is returned.
    */
   public String [] readStatementsFromFile(String aFilePath){
      ListWrapper aList = new ListWrapper();
      SQLStatementFileReader aReader = null;
      try {
         aReader = new SQLStatementFileReader(aFilePath);
         String next = aReader.next();
         while ( next.length() != 0 ){
             if ( isCreate(next) || isPKCreate(next)){
                 aList.add(next);
             }
             next = aReader.next();
         }
         aReader.close();
      } catch (IOException e) {
         logger.error(e);
      }
      return aList.toStringArray();
   }
    /**
     * Formats the statements as Java array source, each on its own line inside double quotes with
     * commas between. Quotes inside a statement are not escaped. The text is always built, but it
     * is logged only at debug level.
     */
    public void showAsStringArray(String [] stmts){
        char quote = '\"';
        reset();
        StringBuffer b = msg();
        b.append(STRING_ARRAY_DEF);
        String each = null;
        Array anArray = new Array(stmts);
        Iterator it = anArray.iterator();
        while ( it.hasNext()){
            each = (String)it.next();
            b.append("\n")
                  .append("\n")
                  .append(quote)
                  .append(each)
                  .append(quote);
            if ( it.hasNext() ){
               b.append(",");
            }
        }
        b.append(STRING_ARRAY_CLOSE);
        if ( logger.isDebugEnabled() ){
            logger.debug(b);
        }
    }
    /**
     * Delegates to the database with the schema given by the subclass.
     */
    public void showDbState() throws SQLException {
       db().showDbStateFor(schema());
    }
}
