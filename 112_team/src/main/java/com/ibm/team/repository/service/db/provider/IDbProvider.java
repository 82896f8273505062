package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.query.crud.util.SymbolLookup;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface IDbProvider {

	/**
	 * Kinds of key a large in-list temp table can hold.
	 */
	public enum IN_LIST_SOURCE_TYPE { STRING, UUID, INT }
	
	/**
	 * how often does the provider want the internal schemagen crud to perform
	 * its unique cosntraint checking
	 */
	public enum ConstraintValidation { onEachRow, onEachBatch }
	
    public String getDefaultConnectionLocation();

    public String getName();

    public void setName(String name);

    public Connection getConnection(String location) throws SQLException;

    public void disconnect(String location);

    // used for both creation & update
    public String[] getCreateStatements(ISchema schema) throws TeamRepositoryException;

    // used for both creation & update
    public String[] getCreateTableStatements(ITable table) throws TeamRepositoryException;

    // used for both creation & update
    public String[] getCreateViewStatements(IView view) throws TeamRepositoryException;
    
    public List<IIndexStatement> getCreateIndexStatements(ISchema schema);
    public List<IIndexStatement> getCreateIndexStatements(ITable table);
    
    public List<String> getGrantStatements(List<ISchema> schemas, String userid) throws TeamRepositoryException;

    // used for both creation & update
    // for Derby & DB2, the index name is required to drop index
    // this method should pull the name from existing metadata if necessary and put the name in the statement
    public IIndexStatement getDropIndexStatement(IIndex index);
    
    public void clearIndexMetadataCache(IIndex index);

    // used for updating
    public List<IIndexStatement> getDropIndexStatements(ISchema schema);

    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException;
    
    /**
     * When dropTempTables is true, temporary tables in the schema are dropped as well.
     */
    public void dropSchema(String schemaName, Connection connection, boolean dropTempTables) throws TeamRepositoryException;
    
    public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException;
    
    public void dropView(String schemaName, String viewName, Connection connection) throws TeamRepositoryException;
    
    
    /**
     * When true, all objects go into the single schema from getSingleSchemaName instead of
     * separate schemas.
     */
    public boolean useSingleSchema();
    
    public String getSingleSchemaName();
    
    public List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException;
    
    public void addColumn(IColumn column, Object defaultValue, String defaultClause, boolean retryOnLock, Connection connection) throws TeamRepositoryException;

    public void updateAllValuesInColumn(IColumn column, Object newValue, Connection connection) throws TeamRepositoryException;
    
    public void changeColumnNullability(IColumn column, boolean nullable, Connection connection) throws TeamRepositoryException;
   
    public String getQualifiedName(ITable table);

    public String getQualifiedName(IIndex index);    

    public boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException;

    public boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException;
    
    public boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException;
    
    public boolean canUseTableTable();
    
    public String[] getLockTableQueries();
    
    public ConstraintValidation whenAreContraintsValidated();
    
    
    /**
     * True when the failed operation may be tried again.
     */
    public boolean isRetryable(SQLException e);
    
    /**
     * True when the exception means the connection itself was lost.
     */
    public boolean isDisconnectedException(SQLException e);
    
    public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException;
    
    
    /**
     * True when the exception comes from missing privileges; CaseSensitivityValidator uses this to
     * choose its error message.
     */
    public boolean isInsufficientAuthorityException(SQLException e);
    
    // for column names. index names, constraint names
    public Set<String> getReservedWords();
    
    public String getColumnType(int type);
    public String getVariableStringColumnType(int length);
    /**
     * Says whether an index may be built on a column of the given type.
     */
    public boolean okToIndex(String columnType);
    public String getFixedStringColumnType(int length);
    public String getVariableStringTypeName();
    
    // limits
    public int getMaxIndexNameLength();
    public int getMaxColumnNameLength();
    public int getMaxTableNameLength();
    public int getMaxSchemaNameLength();

    public Set<String> tablesInSchema(Connection connection, String schemaName) throws SQLException;

    /**
     * These four return the provider's value for each transaction isolation level, used in place
     * of the JDBC constants.
     */
    public int readUncommitted();
    public int readCommitted();
    public int repeatableRead();
    public int serializable();

    /**
     * Says whether blob columns are written with setBytes.
     */
    public boolean usesSetBytesForBlobTypes();
    public boolean supportsBatchUpdatesWithRowCounts(Connection c) throws SQLException;
    public boolean supportsBatchUpdates(Connection c) throws SQLException;
    public boolean supportsSetSchema();
    
    /**
     * Conversion applied to string data read from or written to the database.
     */
    public String convertOutputStringData(String data);
    public String convertInputStringData(String fieldStringData);
    
    /**
     * When true, timestamps are stored as long values; read and write them through the date and
     * timestamp methods below.
     */
    public boolean storesLongsForTimestamps();

    public void setDateArg(PreparedStatement auditStmt, int index, Date date) throws SQLException;
    public Date getDate(ResultSet rs, int index) throws SQLException;
    public void setTimestampArg(PreparedStatement s, int index, Timestamp ts) throws SQLException;
    public Timestamp getTimestamp(ResultSet rs, int index) throws SQLException; 
    public String getTimestampLiteral(Timestamp timestamp);
    
    public void collectStatistics(ISchema schema, Connection connection);
    /**
     * When true, callers must close a prepared statement after each executeUpdate instead of
     * reusing it.
     */
    public boolean closePreparedStatementAfterEachExecuteUpdate();
    
    public int getBlockSize();
    
    public Properties dbConnectionProperties();
    public String getLoggableDatabaseLocation(String databaseLocation);
    
    public int getMaximumUserCount();
    
    /**
     * Name of the column type used to store UUIDs.
     */
    public String getUuidTypeName();
    
    public IJDBCLocation createLocation(String location) throws TeamRepositoryException;
    
    public String getUpdateItemCurrentRowStmt();
    
    /**
     * Sets the auto-commit mode used on connections for read-only transactions.
     */
    public void setAutoCommitForReadTransactions(Connection connection) throws SQLException;
    
    /**
     * When true, checkDbVersion is told to accept versions it would otherwise reject.
     */
    public void overrideDbVersionCheck(boolean override);
    
    public void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * includeBugs also reports known database defects for the detected version.
     */
    public void checkDbVersion(Connection connection, boolean includeBugs) throws TeamRepositoryException, SQLException;

    public void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;

    
    public String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException ;
    
    public String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException ;

    /**
     * Create a temporary table to use when providing a large inlist value.
     * This temp table may be issued once for the database and used throughout the server running time, or it may be required for each connection and transaction, 
     * depending on how the provider manages temp tables. The dropTempTable method is issued at the close of the connection or transaction, but will
     * not always get triggered by a normal logoff.  It is the connection's responsibility to provide a mechanism to garbage collect temp tables that have 
     * become dangled.  Each call should add a column, duplicating both the strictness of the column and the size.  The sourceType informs the client code 
     * on what to do with the key. The client will interact with an object called a TempValueTable. 
     * @param sourceType The only string allowed is a UUID. Table is expected to already exist.
     * @param count  The number of temp tables to create.
     *
     * @return the name of the newly created table
     */
    public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE sourceType, int count, Connection connection) throws SQLException, TeamRepositoryException;

    /**
     * to be called from the destroy() of the TempValueTable or at the end of the connection.use.
     */
    public void dropTempTable(String tableName, Connection c) throws TeamRepositoryException;    
    
    /**
     * returns the sql statement used to insert a key to the temp table. if the statement requires a constant literal as part of the statement, this is where to
     * put it in.
     *
     * @return the sql to create a prepared statement. data will be set using the prepared statement
     *
     * @see #newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE, int, java.sql.Connection)
     */
    public String createInsertForInLargeListTempTable(String tableName);
    
    /**
     * called after large list temp table has been created, so that the provider can do any required connection annotation
     *
     * @return boolean indicating if the connection had been prepared. would only have been prepared if needed to set isolation level
     *
     * @see #newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE, int, java.sql.Connection)
     */
    public boolean prepareConnectionForLargeInListValueTempTable(Connection connection) throws SQLException;

    /**
     * required to restore the connection state back to what it was BEFORE the prepare method was called.
     *
     * @see #prepareConnectionForLargeInListValueTempTable(java.sql.Connection)
     */
    public void resetConnectionForLargeInListValueTempTable(Connection connection, boolean resetIsolation) throws SQLException;
    
    /**
     * called to keep the cnx alive if the database has some sort of cnx timeouts 
     */
    public void performKeepAliveOperation(Connection c) throws SQLException;

    /**
     * Reports whether the database keeps row versions for this connection.
     */
    public boolean isRowVersioned(Connection connection) throws SQLException;    
    
    public void postDropAllObjects(Connection c) throws TeamRepositoryException;
    
    /**
     * All updates in CaseSensitivityValidator go through this, so the provider can apply its own
     * handling around each execution.
     */
    public int executeUpdate(PreparedStatement preparedStatement) throws SQLException;
    
    /**
     * Fills both maps with the index details found for the given catalog, schema and table.
     */
    public void getIndexDescriptorAndKeyMapForSchema(
			Connection cnx, 
			String cat, 
			String schema, 
			String tableName, 
			String ownerSchema, 
			Map<String, Map<IndexDescriptor, String>> indexDescriptorTable, 
			Map<String, String> indexExpressionForIndex) 
	throws SQLException;    
     
    
    public IndexStatement createIndex(IIndex index);
    
	/**
	 * @return the file path to the JDBC driver
	 */
    public String getJDBCDriverFilePath();
    
    /**
     * get the database JDBC connection URL given the database location specified in the context.xml file
     */
    public String getConnectionURL(String databaseLocation);
    
    /**
     * pass in the Schemas that the GEN SCHEMAS contributed. Some databases (Oracle!) have difficulty finding 
     * indexes and table locks in relation to Schemas that are not owned by the user.  Pass in this info to helps 
     * patch the partial information that is returned. 
     */
    public void fixDatabaseMetadataForContributedSchemas(Connection cnx, String cat, String schema, String tableName, String column, String indexName, String constraintName) throws SQLException;
    
    /**
     * Many contributed store SDL types may execute a pending drop trigger between batches.  The GEN_SCHEMAS task
     * does not use batches.  So some databases (Oracle!) require a commit before a create can execute following
     * a drop because there has been a fetch following the pending drop trigger. Oracle throws ORA-04098. This property
     * just adds the commit call before the create is executed. 
     */
    public boolean requiresCommitToClearPendingDrop();
    
    /**
     * are there any attributes that are provider-specific that should be applied to all connections? If so, set them here.
     */
    public void setConnectionProperty(String key, String value);

    /**
     * return true iff the service property within the config file with this key will actually change a connection attribute
     */
    public boolean isConnectionAffectedByServiceProperties(String key);
    
    /**
     * for translating ISO 639/2 names to support searching using translated indexes - currently only Oracle
     */
    public SymbolLookup getISO639LanguageToCollationNames() throws TeamRepositoryException;
}
