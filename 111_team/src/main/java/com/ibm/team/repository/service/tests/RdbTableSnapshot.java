package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.db.util.DBType;
import com.ibm.team.repository.service.internal.db.util.DataSet;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.query.crud.util.VapStringReader;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Encapsulates a table snapshot.  It uses DataSet to hold the actual database result, and 
 * manages the metadata so that a table can be recreated.
 */
public class RdbTableSnapshot {

    private String fTableName; // the name of the table
    /**
     * Column names and db types are kept in parallel: createTableStmt pairs the i-th column with
     * the i-th type.
     */
    private List fColumnNames; // the name of columns to extract
    private DataSet fData;     // the data, here 
    private List fDbTypes;     // the metadata of the table for creation
    
    private IInternalTransactionService transactionService;

    final static String SELECT     = "select ";
    final static String FROM       = " from ";
    final static String COMMA_SPACE= ", ";
    final static String INSERT     = "insert into ";
    final static String VALUES     = " values ";
    final static String OPEN_PAREN = "(";
    final static String CLOSE_PAREN= ")";
    final static String PARM_MARKER= "?";
    final static String CREATE_TABLE = "create table ";
    final static String SPACE = " ";

    
    /**
     * Constructs a table snapshot for a collection of column names
     * @param aTableName
     * @param cols
     */
    public RdbTableSnapshot(IInternalTransactionService transactionService, String  aTableName, List cols ) {
        this.transactionService = transactionService;
        tableName( aTableName );
        columnNames( cols );
    }
    public RdbTableSnapshot(IInternalTransactionService transactionService, String  aTableName, String[] cols ) {
        this.transactionService = transactionService;
        tableName( aTableName );
        columnNames( Arrays.asList( cols ) );
    }
    public RdbTableSnapshot(IInternalTransactionService transactionService, DataSet aDS, String  aTableName ) {
        this.transactionService = transactionService;
        tableName( aTableName );
        data( aDS );
        // The column names are taken from the data set's metadata.
        columnNames( aDS.metadata() );
    }
    public RdbTableSnapshot(IInternalTransactionService transactionService, DataSet aDS, String  aTableName, String [] columnNames ) {
        this.transactionService = transactionService;
        tableName( aTableName );
        data( aDS );
        columnNames( Arrays.asList( columnNames ) );
    }

    /**
     * @return Returns the table name.
     */
    public String tableName() {
        return this.fTableName;
    }
    public void tableName(String aName) {
        this.fTableName= aName;
    }

    /**
     * @return Returns the columnNames.
     */
    public List columnNames() {
        // The list is created lazily so callers can add to it before any names are set.
        if (this.fColumnNames==null) {
            this.fColumnNames= new ArrayList();
        }
        return this.fColumnNames;
    }
    public void columnNames( List aList ) {
        this.fColumnNames= aList;
    }

    /**
     * @return Returns the column db types.
     */
    public List dbTypes() {
        if (this.fDbTypes==null) {
            this.fDbTypes= new ArrayList();
        }
        return this.fDbTypes;
    }
    public void dbTypes( List aList ) {
        this.fDbTypes= aList;
    }

    /**
     * @return Returns a select statement based on the current values of
     * the tablename and column names. 
     */
    private String createSelect() {
    	// Example: table "REPO.ITEMS" with columns [A, B] gives "select A, B from REPO.ITEMS".
    	StringBuffer b= new StringBuffer();
    	b.append( SELECT );
    	// add the colnames
    	Iterator it= columnNames().iterator();
    	while (it.hasNext()) {
    		b.append( it.next() );
    		if (it.hasNext()) {
    			b.append( COMMA_SPACE );
    		}
    	}
    	// add the table name
    	b.append( FROM ).append(tableName() );
    	return b.toString();
    }

    /**
     * @return Returns an insert  statement based on the current values of
     * the tablename and column names. 
     */
    private String createInsert() {
    	// Example: table "REPO.ITEMS" with columns [A, B] gives "insert into REPO.ITEMS(A, B)
    	// values (?, ?)".
    	StringBuffer b= new StringBuffer();
    	// start off with insert
    	b.append( INSERT ).append( tableName() ).append( OPEN_PAREN );
    	// add the colnames
    	Iterator it= columnNames().iterator();
    	while (it.hasNext()) {
    		b.append( it.next() );
    		if (it.hasNext()) {
    			b.append( COMMA_SPACE );
    		}
    	}
    	b.append( CLOSE_PAREN );
    	// next add values
    	b.append( VALUES ).append( OPEN_PAREN );
    	int n= columnNames().size();
    	for (int i= 0; i < n; i++) {
    		b.append( PARM_MARKER );
    		if (i<n-1) {
    			b.append( COMMA_SPACE );    			
    		}
    	}
    	b.append( CLOSE_PAREN );
    	return b.toString();
    }

    /**
     * @return Returns a create table statement based on the current values of
     * the tablename and column names, and the column db types.
     */
    private String createTableStmt() {
    	// Needs at least one db type per column name; each column is written as "name type", comma
    	// separated.
    	StringBuffer b= new StringBuffer();
    	b.append( CREATE_TABLE ).append( tableName() ).append( OPEN_PAREN );
    	
    	Iterator it= columnNames().iterator();
    	Iterator it2= dbTypes().iterator();
    	while (it.hasNext()) {
    		b.append( it.next() ).append( SPACE );
    		((DBType)it2.next()).printTargetDbTypeOn( b );	
    		if (it.hasNext()) {
    			b.append( COMMA_SPACE );
    		}
    	}
    	b.append( CLOSE_PAREN );
    	return b.toString();
    }

    /***************
     * Manipulating using JDBC
     * 
     */
    
    /**
     * @return Returns the data.
     */
    public DataSet data() {
        // Created on first use with the current table and column names, so both must be set before
        // the first call.
        if (this.fData==null) {
            this.fData= new DataSet( tableName(), columnNames() );
        }
        return this.fData;
    }
    
    public void data( DataSet aSet ) {
        this.fData= aSet;
    }
    
    /**
     * Store the data for the table using JDBC.
     * @param c The connection to use
     * @return The number of rows stored
     * @throws SQLException
     */
    public int store( Connection c ) throws SQLException {
        // if the table does not exist, create it
    	if (!doesTableExist(c)) {
            // The table is created only when the schema lookup does not find it.
            createTable(c);
    	}
    	// next insert the rows
        String aSelect= createInsert();
        PreparedStatement ps= c.prepareStatement( aSelect );
    	Iterator it= data().iterator();
    	// The number of values bound per row comes from the data set, and it must match the number
    	// of parameter markers in the insert. JDBC parameters are 1-based, hence i+1.
    	int n= data().columnSize();
    	int rowsModified= 0;
    	while (it.hasNext()) {
    		DataSet.Row each= (DataSet.Row) it.next();
    		for( int i=0; i<n; i++ ) {
    			ps.setObject( i+1, each.get(i) );
    		}
            rowsModified+= ps.executeUpdate();
    	}
    	ps.close();
   		return rowsModified;
    }

    private void createTable(Connection c) throws SQLException {
        String aSelect= createTableStmt();
        PreparedStatement ps= c.prepareStatement( aSelect );
        ps.executeUpdate();
        ps.close();
        
    }
    /**
     * Actually snapshot a table based on the current values of 
     * tableName and columnNames
     * @throws SQLException 
     */
    public void snapshot( Connection c ) throws SQLException {
        // Metadata is read first because it fills the column names when none were given, and the
        // select depends on them. Rows are added to whatever data() already holds.
        createMetadata( c );
        String aSelect= createSelect(); // dependends  on the tableName and columnNames
        PreparedStatement ps= c.prepareStatement( aSelect );
        ResultSet rs= null;
        rs= ps.executeQuery();
        DataSet aDS= data();
        int n= aDS.columnSize();
        while (rs.next()) {
            Object[] each= new Object[n];
            for (int i= 0; i < n; i++) {
                each[i]=  rs.getObject( i+1 );
            }
            aDS.add( each );
        }
        ps.close();
        rs.close();
    }
    
    private String upper( String aName ) {
        // Quoted identifiers are case-sensitive and are kept as they are; unquoted ones are looked
        // up in upper case. An empty name fails on charAt(0).
        if (aName.charAt(0)=='\"') { // do not fiddle with quoted names
            return aName;
        }
        // ENGLISH upper as identifiers are restricted to characters in this character space: [A-Za-z_{letter characters}$#0-9]
        return aName.toUpperCase(Locale.ENGLISH);
    }
    
    
    private void createMetadata(Connection c) {
        // create a JdbcDB object with the connection
        JdbcDB aDb= new JdbcDB( c );
        // Each column row is read by position: 0 name, 1 JDBC type, 3 type name, 4 length, 5
        // decimal digits.
        List cols= aDb.dbColumns( upper( schemaName() ), upper( tableNameOnly() ) );
        Iterator it= cols.iterator();
        List colNames= new ArrayList();
        HashMap aMap= new HashMap();
        while (it.hasNext()) {
            List each= (List) it.next();
            String colName= (String) each.get(0);
            colNames.add( colName );
            int jdbcType= (Integer) each.get(1);
            String typeName= (String) each.get(3);
            int len= (Integer) each.get(4);
            int decDigits= (Integer) each.get(5);
            aMap.put( colName, new DBType( jdbcType, typeName, len, decDigits) );
        }
        if (!hasColumnNames()) {
            columnNames( colNames );
        }
        // Types are matched by the upper-cased name, so a given column that the catalog does not
        // report gets a null type.
        it= nomralizedColumnNames().iterator();
        while (it.hasNext()) {
            dbTypes().add( aMap.get( it.next() ) );
        }
    }
    
    private List nomralizedColumnNames() {
        List aList= new ArrayList();
        Iterator it= columnNames().iterator();
        while (it.hasNext()) {
            aList.add( upper( (String) it.next() ) );
        }
        return aList;
    }
    
    private boolean doesTableExist(Connection c) throws SQLException {
        JdbcDB aDb= new JdbcDB( c );
        return aDb.dbTables( upper( schemaName() ) ).contains( upper( tableNameOnly() ) );
    }
    
    /**
     * Example: "REPO.ITEMS" gives schema "REPO"; a name starting with a double quote uses the
     * quoted chunk.
     */
    private String schemaName() {
        VapStringReader r= new VapStringReader( tableName() );
        if (r.peek()=='"') {
            return r.nextDoubleQuotedChunk();
        }
        return r.gatherUntil( "." );
    }
    
    private boolean hasColumnNames() {
        if (this.fColumnNames==null || this.fColumnNames.isEmpty()) {
            return false;
        }
        return true;
    }

    private String tableNameOnly() {
        VapStringReader r= new VapStringReader( tableName() );
        if (r.peek()=='\"') {
            r.nextDoubleQuotedChunk();
        } else {
            r.gatherUntil( "." );
        }
        // Skips the separator after the schema, so "REPO.ITEMS" gives "ITEMS".
        r.skip();
        return r.upToEnd();
    }
    
    public void snapshot() throws TeamRepositoryException {
        doSnapshot();
    }

    public void doSnapshot() throws TeamRepositoryException {
    	// Runs on the exclusive transaction connection; SQL errors are rethrown as
    	// TeamRepositoryException.
    	transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
			        try {
			            snapshot(txConnection);
			        } catch (SQLException e) {
			            throw TeamRepositoryExceptionHelper.wrapException(e);
			        }				
			}
    	});
    }
    
    public void doStore() throws TeamRepositoryException {
    	transactionService.runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
			        try {
			            store(txConnection);
			        } catch (SQLException e) {
			            throw TeamRepositoryExceptionHelper.wrapException(e);
			        }				
			}
    	});
    }
    
}
