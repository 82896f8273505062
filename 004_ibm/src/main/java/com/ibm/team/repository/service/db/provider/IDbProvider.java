package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Each database implements this interface to supply its own SQL text, type names, limits and JDBC
 * behaviour. Callers build statements from the strings returned here, so any change to a returned
 * fragment changes the SQL that callers run.
 */
public interface IDbProvider {

    /**
     * Tells newLargeInListValueTempTable what kind of values the temporary table will hold, and
     * must match what is later inserted through createInsertForInLargeListTempTable.
     */
    public enum IN_LIST_SOURCE_TYPE {
        /**
         * A new constant is not a compile error in a switch without a default branch, so an
         * implementation could silently skip it; every implementation's handling of this type has
         * to be checked when one is added.
         */
        STRING, UUID, INT
    }

    /**
     * Tells when constraints are validated.
     */
    public enum ConstraintValidation {
        /**
         * These constants are lower-case and are part of the public API, so renaming them breaks
         * callers and any valueOf lookup by name.
         */
        onEachRow, onEachBatch
    }

    /**
     * Returns the provider information.
     * @return
     */
    public IDbProviderInfo getProviderInfo();
   
    /**
     * Returns the default connection location.
     * @return
     */
    public String getDefaultConnectionLocation();
    
    /**
     * Returns the name of the DB provider.
     * @return
     */
    public String getName();
    
    /**
     * Sets the name of the DB provider.
     * @param name
     */
    public void setName(String name);

    /**
     * Connects to the database in the specified location.
     * @param location
     * @return
     */
    public Connection getConnection(String location) throws SQLException;

    /**
     * Disconnects from the database in the specified location.
     * @param location
     */
    public void disconnect(String location);

    /**
     * Returns the CREATE statements for the schema.
     * @param schema
     * @return
     * @throws TeamRepositoryException
     */
    public String[] getCreateStatements(ISchema schema) throws TeamRepositoryException;

    /**
     * Returns the CREATE statements used for the table.
     * @param table
     * @return
     * @throws TeamRepositoryException
     */
    public String[] getCreateTableStatements(ITable table) throws TeamRepositoryException;

    /**
     * Returns the CREATE statements used to add the view (not a materialized view).
     * @param view
     * @return
     * @throws TeamRepositoryException
     */
    public String[] getCreateViewStatements(IView view) throws TeamRepositoryException;

    /**
     * Returns the CREATE INDEX statements used to add the indexes in the schema.
     * @param schema
     * @return
     */
    public List<IIndexStatement> getCreateIndexStatements(ISchema schema);

    /**
     * Returns the CREATE INDEX statements used to add the indexes in the table.
     * @param table
     * @return
     */
    public List<IIndexStatement> getCreateIndexStatements(ITable table);

    /**
     * Returns a list of statements used to grant the Jazz User role access to the schemas.
     * @param jazzSchemas the list of schemas for which grants should be created
     * @param userName
     * @return
     * @throws TeamRepositoryException
     */
    public List<String> getGrantStatements(List<ISchema> jazzSchemas, String userName) throws TeamRepositoryException;

    /**
     * Returns a DDL statement that can be used to drop an index.
     * @param index
     * @return
     */
    public IIndexStatement getDropIndexStatement(IIndex index);

    /**
     * Clears the contents of the index metadata cache maintained by the provider.
     * @param index
     */
    public void clearIndexMetadataCache(IIndex index);

    /**
     * Returns a list of index-drop statements for the indexes in the schema.
     * @param schema
     * @return
     */
    public List<IIndexStatement> getDropIndexStatements(ISchema schema);

    /**
     * Performs special initialization before the database is initialized.
     * @param connection
     * @throws TeamRepositoryException
     */
    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException;

    /**
     * Drops a schema.
     * @param connection
     * @throws TeamRepositoryException
     */
    public void dropSchema(String schemaName, Connection connection, boolean drop8kTableSpace) throws TeamRepositoryException;

    /**
     * Drops a table.
     * @param schemaName Null is allowed if the schema name is derived from a jazz schema property.
     * @param tableName
     * @param connection
     * @throws TeamRepositoryException
     */
    public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException;
    
    /**
     * Takes the schema from the ITable, unlike the overload above, which accepts a null schema
     * name when the schema comes from a jazz schema property.
     */
    public void dropTable(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Drops a view.
     * @param schemaName Null is allowed if the schema name is derived from a jazz schema property.
     * @param viewName
     * @param connection
     * @throws TeamRepositoryException
     */
    public void dropView(String schemaName, String viewName, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns the size (number of rows) of a table.
     * @param table
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public int getTableSize(ITable table, Connection connection) throws TeamRepositoryException;

    /**
     * Returns true if the repository uses a single schema in single-schema mode.
     * @return
     */
    public boolean useSingleSchema();

    /**
     * Returns the schema name that the provider will use when creating tables in single schema mode.
     */
    public String getSingleSchemaName();

    /**
     * Returns the names of the columns in the table.
     * @param table
     * @param connection
     * @return
     */
    public List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException;

    /**
     * Adds a column to a table.  defaultValue is the initial value for the column, type 
     * is the type of the column (e.g. "NUMBER(2)"), and nullable is true if
     * the column should be nullable.
     * @param defaultValue
     * @param nullable
     * @param connection
     * @throws TeamRepositoryException
     */
    public void addColumn(IColumn column, Object defaultValue, String type, boolean nullable, Connection connection) throws TeamRepositoryException;
    
    /**
     * Changes the type of the column to the column's type.
     * @param column
     * @param connection
     * @throws TeamRepositoryException
     */
    public void modifyColumnType(IColumn column, Connection connection) throws TeamRepositoryException;
    
    /**
     * Changes the column to be non-nullable.
     * @param column
     * @param connection
     * @throws TeamRepositoryException
     */
    public void modifyColumnNonNullable(IColumn column, Connection connection) throws TeamRepositoryException;

    /** 
     * Replaces all column values with the designated value.
     * @param column
     * @param value
     * @param connection
     * @throws TeamRepositoryException
     */
    public void updateAllValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException;
    
    /**
     * Replaces all null value in the column with the specified non-null value.  
     * Returns the number of rows updated.
     * @param column
     * @param value
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public int updateNullValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException;

    /** 
     * Returns true if the column is nullable.
     * @param column
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean isColumnNullable(Column column, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns a table name qualified with the schema name that can be used in a SQL statement.
     * In most cases this will be of the form schema.table.
     * @param table
     * @return
     */
    public String getQualifiedName(ITable table);
    
    /**
     * Returns an index name qualified with the schema name that can be used in a SQL statement.
     * @param index
     * @return
     */
    public String getQualifiedName(IIndex index);
    
    /**
     * Provides a schema-qualified index name, but it is stored in a column.
     * @param schemaName
     * @param table
     * @return
     */
    public String getUnqualifiedNameForIndex(String schemaName, ITable table);
    
    /**
     * Returns a view name qualified with the schema name that can be used in a SQL statement.
     * @param view
     * @return
     */
    public String getQualifiedName(IView view);
    
    /**
     * Returns true if the table exists in the database.
     * @param table
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns true if either the table or view exists in the database.
     * @param table
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean doesTableOrViewExist(ITable table, Connection connection, boolean onlyIfTable) throws TeamRepositoryException;

    /**
     * Returns true if the index exists in the database.
     * @param index
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException;

    /**
     * Returns true if the index is unique.
     * @param index
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException;

    /**
     * Returns true if the primary key index exists in the database.
     * @param key
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public boolean doesPrimaryKeyIndexExist(IPrimaryKey key, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns a SQL statement that can be used to add a primary key based on the instance information.
     * @param primaryKey
     * @return
     */
    public String createPK(IPrimaryKey primaryKey);
    
    /**
     * Returns true if the contraintTable can be populated.
     * @return
     */
    public boolean canUseTableTable();
    
    /**
     * Returns a set of queries to execute to lock a table.  The queries are prepared
     * as prepared statements with one parameter as the name of the table to lock.
     * @return
     */
    public String[] getLockTableQueries();
    
    /**
     * When are constraints validated?  This tells whether the constraint is validated
     * on each row insertion into the table or on each batch completion.
     * @return
     */
    public ConstraintValidation whenAreContraintsValidated();
    
    /**
     *  Returns true if the specified SQLException is a retryable exception.
     */
    public boolean isRetryable(SQLException exception);
    
    /**
     *  Returns true if the specified SQLException is an integrity constraint violation exception.
     */
    public boolean isIntegrityConstraintViolationException(SQLException exception);

    /**
     *  Returns true if the specified SQLException indicates a disconnected connection.
     */
    public boolean isDisconnectedException(SQLException exception);

    /**
     * Returns a human-readable message for the specified SQLException. 
     */
    public String getHumanReadableMessage(SQLException exception, Connection connection) throws SQLException;
    
    /**
     *  Returns true if the specified SQLException is an insufficient authority exception.
     */
    public boolean isInsufficientAuthorityException(SQLException exception);

    /**
     * Returns a set of reserved words for the data provider.
     */
    public Set<String> getReservedWords();

    /**
     * Returns the name in SQL of the column type for the JDBC column type.
     */
    public String getColumnType(int clobType);
    
    /**
     * Returns the name in SQL of a variable-length string column.
     */
    public String getVariableStringColumnType(int columnSize);
    
    /**
     * Returns the size of a variable-length string column.
     */
    public int getVariableStringColumnSize(int columnSize);

    /**
     * Returns true if the JDBC type name can be indexed. 
     */
    public boolean okToIndex(String columnType);
    
    /**
     * Given a type name like varchar(4000), this returns the number (e.g. 4000). 
     */
    public int getVarcharTypeSize(String type);

    
    /**
     * Returns the size (field length) of a varchar column.  Don't expect this
     * to work for columns that ContentTypeManager handles.
     */
    public int getVarcharColumnSize(IColumn column, Connection connection) throws SQLException;
    
    /**
     * Returns the name in SQL of a fixed-length string column.
     */
    public String getFixedStringColumnType(int columnSize);

    /**
     * Returns the maximum index name length.
     */
    public int getMaxIndexNameLength();

    /**
     * Returns the maximum column name length.
     */
    public int getMaxColumnNameLength();
    
    /**
     * Returns the maximum table name length.
     */
    public int getMaxTableNameLength();
    
    /**
     * Returns the maximum schema name length.
     */
    public int getMaxSchemaNameLength();

    /**
     * Returns a set of the names of the tables in the schema.  The names are fully
     * qualified with the schema only if the schema name is not null.
     * @throws SQLException 
     * 
     */
    public Set<String> tablesInSchema(Connection connection, String name) throws SQLException;    
    
    /** 
     * Returns the JDBC identifier for the read-uncommitted isolation level to use. 
     */
    public int readUncommitted();
    
    /** 
     * Returns the JDBC identifier for the read-committed isolation level to use. 
     */
    public int readCommitted();

    /** 
     * Returns the JDBC identifier for the repeatable-read isolation level to use. 
     */
    public int repeatableRead();
    
    /** 
     * Returns the JDBC identifier for the serializable isolation level to use. 
     */
    public int serializable();

    /** 
     * Returns true if setBytes is to be used to set byte array values on a blob (bytea) field;
     * returns false if it would not work. 
     */
    public boolean usesSetBytesForBlobTypes();
    
    /**
     * Indicates if the batch PreparedStatement methods used by Jazz can return row counts for 
     * successful statements in a batch.
     */
    public boolean supportsBatchUpdatesWithRowCounts(Connection connection) throws SQLException;

    /**
     * Indicates if the driver provides working batch PreparedStatement methods
     */
    public boolean supportsBatchUpdates(Connection connection) throws SQLException;

    /** 
     * Converts string data read from the database.  This and convertInputStringData must be
     * kept in sync to provide the right behavior.
     */
    public String convertOutputStringData(String data);

    /** 
     * Converts string data passed to the database.  This and convertOutputStringData must be
     * kept in sync to provide the right behavior.
     */
    public String convertInputStringData(String data);

    
    /**
     * Returns true if the db stores timestamps as longs.
     * @return
     */
    public boolean storesLongsForTimestamps();
    
    
    /**
     * Sets a date argument in a prepared statement.
     * @param stmt 
     * @param pos 
     * @param value 
     * @throws SQLException 
     */
    public void setDateArg(PreparedStatement stmt, int pos, Date value) throws SQLException;
    
    /**
     * Retrieves the value of a date column.
     * @param results
     * @param index
     * @return
     * @throws SQLException
     */
    public Date getDate(ResultSet results, int index) throws SQLException;
    
    /**
     * Sets a timestamp argument in a prepared statement.
     * @param stmt 
     * @param pos 
     * @param value 
     * @throws SQLException 
     */
    public void setTimestampArg(PreparedStatement stmt, int pos, Timestamp value) throws SQLException;
    
    /**
     * Retrieves the value of a timestamp column, reading in UTC.  Handles the storesLongsForTimestamps case.
     * @param results
     * @param index
     * @return
     * @throws SQLException
     */
    public Timestamp getTimestamp(ResultSet results, int index) throws SQLException;
    
    /**
     * Retrieves the value of a timestamp column, reading in UTC.  Handles the storesLongsForTimestamps case.
     * @param results
     * @param columnName
     * @return
     * @throws SQLException
     */
    public Timestamp getTimestamp(ResultSet results, String columnName) throws SQLException;
    
    /**
     * Returns a query string representation of a timestamp, handling the storesLongsForTimestamps case.
     * @param timestamp
     * @return
     */
    public String getTimestampLiteral(Timestamp timestamp);
    
    /**
     * Sets a big decimal argument in a prepared statement.
     * @param stmt 
     * @param pos 
     * @param value 
     * @throws SQLException 
     */
    public void setBigDecimalArg(PreparedStatement stmt, int pos, BigDecimal value) throws SQLException;
    
    /**
     * Collects statistics (for RUNSTATS) for the schema and all tables/indexes within it.  
     */
    public void collectStatistics(ISchema schema, Connection connection);

    /**
     * Collects statistics (for RUNSTATS) for the table and indexes within it.  
     */
    public void collectStatisticsForTable(ITable table, Connection connection);

    /**
     * Some providers require that each prepared statement be closed
     * after it has been executed.
     * Others allow the cached statement to be reused without duplicating where clauses when
     * setting parameter values.
     */
    public boolean closePreparedStatementAfterEachExecuteUpdate();

	/**
	 * Indications the number of records to be fetched from the server on
	 * each call to the server.
	 * 
	 * @return
	 */
	public int getBlockSize();
	
	/**
	 * Returns the properties used for database connections. Provider-specific changes to them go
	 * through setConnectionProperty.
	 */
	public Properties dbConnectionProperties();	
    
	/**
	 * Some providers such as SQL Server have characters such as ';' in the
	 * parameters such as Server Name and Database Name that are used in the
	 * database URL. This method returns the database URL in non-sensitive form,
	 * so that the sensitive information (such as database password) is not logged.
	 * 
	 * @param databaseURL the database URL
	 * 
	 */
    public String getLoggableDatabaseLocation(String databaseURL);
    
    /**
     * Returns the maximum number of Jazz users supported, or 0 if no maximum
     * @return
     */
    public int getMaximumUserCount();
    
    /**
     * Returns the DB provider-dependent type to use for a UUID
     * @return
     */
    public String getUuidTypeName();
    
    /**
     * Creates the provider-dependent location used for JDBC connections
     * @param dbURL the raw database URL
     * @throws TeamRepositoryException if there are no parameters required in the database URL
     */
    public IJDBCLocation createLocation(String dbURL) throws TeamRepositoryException;

    /**
     * Returns the optional DB provider-specific query for updating only the ITEM_CURRENT row in the ITEM table for the given item.
     * Return null if there is no such DB provider-specific query and the alternative is to update all rows in the ITEM table.
     * @return
     */
    public String getUpdateItemCurrentRowStmt();
    
    /**
     * Set the auto commit mode for read transactions, where it is safe to run
     * in auto commit mode.
     */
    public void setAutoCommitForReadTransactions(Connection connection) throws SQLException;
    
    /**
     * Controls whether the DB version check consists of logging a warning message or throwing an exception that fails the initialization of the repository 
     * @param logOnly true to only log a warning
     */
    public void overrideDbVersionCheck(boolean logOnly);
    
    /**
     * Controls whether the JDBC driver version check consists of logging a warning message or throwing an exception that fails the initialization of the repository 
     * @param logOnly true to only log a warning
     */
    public void overrideJdbcVersionCheck(boolean logOnly);
    
    /**
     * Checks that the version of the database is supported, failing otherwise
     * @param connection
     * @throws TeamRepositoryException if there is no supported level or the check fails
     */
    public void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    /**
     * Checks that the version of the database is supported, optionally failing it isn't
     * @param connection
     * @param logOnly
     * @throws TeamRepositoryException if there is no supported level and logOnly is false
     */
    public void checkDbVersion(Connection connection, boolean logOnly) throws TeamRepositoryException, SQLException;
    
    /**
     * Checks that the JDBC driver version is supported, failing otherwise
     * @param connection
     * @throws TeamRepositoryException if there is no supported level or the check fails
     */
    public void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    /**
     * Checks that the JDBC driver version is supported, optionally failing it isn't
     * @param connection
     * @param logOnly
     * @throws TeamRepositoryException if there is no supported level and logOnly is false
     */
    public void checkJDBCDriverVersion(Connection connection, boolean logOnly) throws TeamRepositoryException, SQLException;
    
    /**
     * Gets the db version
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    /**
     * Gets the JDBC driver version
     * @param connection
     * @return
     * @throws TeamRepositoryException
     */
    public String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * Get the jdbc driver class name of the provider
     * @return
     */
    public String getJdbcDriverClassName();

	/**
	 * Get the jdbc driver location of the provider
	 * @return
	 */
    public String getJdbcDriverLocation();

    /**
     * Callers should check this before setting a schema on a connection, because a provider may
     * return false.
     */
    public boolean supportsSetSchema();

    /**
     * Creates a temporary table for large IN list item values
     * @param type the type of the item values
     * @param elementCount the number of item values
     * @param connection
     * @return the new table name or null if unsuccessful
     * @throws SQLException 
     * @throws TeamRepositoryException 
     */
    public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE type, int elementCount, Connection connection) throws SQLException, TeamRepositoryException;
    
    /**
     * Drops a temporary table
     * @param tableName
     * @param connection
     * @throws TeamRepositoryException 
     */
    public void dropTempTable(String tableName,Connection connection) throws TeamRepositoryException;
    
    /**
     * Drops all global temporary tables that were created during the lifetime of the current connection
     * @param connection
     */
    public void dropGlobalTemporaryTables(Connection connection) throws TeamRepositoryException;

    /**
     * Returns the SQL prepared statement for inserting into a temp table for large IN list queries
     * @param tableName
     * @return
     */
    public String createInsertForInLargeListTempTable(String tableName);
    
    /**
     * Called when a connection is about to be used for large IN list operations
     * @param cnx
     * @return
     * @throws SQLException
     */
    public boolean prepareConnectionForLargeInListValueTempTable(Connection cnx) throws SQLException;
    
    /**
     * Called when a temp table is no longer needed
     * @param cnx
     * @param storedAutoCommit the value returned by #prepareConnectionForLargeInListValueTempTable
     * @throws SQLException
     */
    public void resetConnectionForLargeInListValueTempTable(Connection cnx, boolean storedAutoCommit) throws SQLException;
    
    /**
     * Perform a simple query to keep the given connection alive and reduce the likelihood of it timing out
     * due to network or server issues.
     * @param connection
     */
    public void performKeepAliveOperation(Connection connection) throws SQLException;
    
    
    /**
     * Returns a type name with no size, unlike getVariableStringColumnType(int), which is given a
     * column size.
     */
    public String getVariableStringTypeName();
    
    /**
     * @return true if the current repository is row-versioning enabled,
     *         false if not or the database(eg: oracle) doesn't support row-versioning.
     */
    public boolean isRowVersioned(Connection connection) throws SQLException;

    /**
     * Post drop all objects - do whatever needs doing after dropping all the objects in a schema.
     * 
     * @param connection
     * @throws TeamRepositoryException 
     */
    public void postDropAllObjects(Connection connection) throws TeamRepositoryException;
    
    /**
     * Execute prepared update - differences between providers mean that sometimes the result of executeUpdate() is accurate and sometimes it isn't.
     */
    public int executeUpdate(PreparedStatement ps) throws SQLException;
    
    /**
     * Builds a map of index descriptor by index name for a given table in a schema, and a map of primary key column name to index name.
     * @param schemaName can be null and in this case the name passed to the connection one passed is used.
     * @param tableName
     * @param indexDescriptorsByTable a map to store the result
     * @param primaryKeyColumnToIndexName a map to store the primary key -> index relationships.
     */
    public void getIndexDescriptorAndKeyMapForSchema(final Connection connection, final String catalog, final String schemaName, String tableName, String existingPrimaryKeyIndexName,
    		final Map<String, Map<IndexDescriptor, String>> indexDescriptorsByTable, final Map<String, String> primaryKeyColumnToIndexName) throws SQLException;
    
    /**
     * Create an indexStatement.
     */
    public IndexStatement createIndex(IIndex index);
    
    /**
     * Returns the path of the jdbc driver.
     * @return
     */
    public String getJDBCDriverFilePath();

	/**
	 * Build connection url with all attributes decoded (without orig escaping)
	 * and encoded (with orig & escapes)
	 * @param location
	 * @return
	 */
	public String getConnectionURL(String location);
	
	/**
	 * Do some provider specific changes to connection properties.
	 * @param key
	 * @param value
	 */
	public void setConnectionProperty(String key, String value);
	
	/**
	 * Does this database require additional work (aside from setAutoCommit(true)) to
	 * commit to clear pending db opeartions?
	 */
	public boolean requiresCommitToClearPendingDrop();
	
	/**
	 * Does the given connection affects any dbService properties.
	 * @param key
	 * @return
	 */
	public boolean isConnectionAffectedByServiceProperties(String key);
	
	/**
	 * Returns the mapping of ISO639 Languages to DB names for the collation to use.
	 * @throws TeamRepositoryException
	 */
	public Map<String, String> getISO639LanguageToCollationNames() throws TeamRepositoryException;
	
    /**
     * Returns true if the provider is supported in this cluster.
     */
	public boolean isAllowedInCluster();

	
    /**
     * DB-specific logic for getting template statement to insert a queryable mapping
     */
	public String getTemplateStmtToInsertQueryableMappings(String schemaName, String alias, String status);

	/**
	 * DB-specific logic for getting template select statement to check if rows exist for a URI
	 * @param schemaName
	 * @return
	 */
	public String getTemplateSelectStmtToInsertQueryableMappings(String schemaName, String alias, String status);

	/**
	 * Gets the statements to update the HASHVALUES and VECTORS column in the affected queryable table 
	 */
	public List<String> getStatementsToUpdateQueryableMappings(String prefixStatement, String status, String queryableName, String schemaName, String updateStmt, String insertStmt);
	
	/**
	 * This is the select-only counterpart of getStatementsToUpdateQueryableMappings and is built
	 * from the same prefix statement.
	 */
	public List<String> getSelectStatementsToUpdateQueryableMappings(String prefixStatement);
	
	/**
	 * Returns statement to insert queryable unique mapping based on value (used for unique attributes like uri)
	 */
	public String getStatementToInsertQueryableMapping(String querableName, String statementName, String SchemaName, String value);

	/**
	 * Returns the DB provider-specific name of the stored procedure used to insert URLToURL queryable mappings.
	 * @return
	 */
	public String getTemplateStmtToInsertURLToURLQueryableMappings(String id);

	/**
	 * DB-specific logic for getting template select statement to check if rows exist in URLToURL Queryables table for a test ID/value
	 * @param id the ID
	 * @return
	 */
	public String getTemplateSelectStmtToInsertURLToURLQueryableMappings(String id);

	/**
	 * Returns a valid statement to insert URLToURL mapping
	 * @param procedureName the name of the stored procedure to use
	 * @param test the unique ID of the test 
	 * @param fromUri the from URI
	 * @param toUri the to URI
	 */
	public String getStatementToInsertURLToURLQueryableMappings(String procedureName, String test, String fromUri, String toUri);
	
	/**
	 * Returns SQL text that compares one column's value with the start of another column's value.
	 * Table and column names are passed as strings, so they must be valid identifiers for this
	 * database.
	 */
	public String getColumnValueStartsWithAnotherColumnValueQuery(String tableName, String columnName,
			String stringValueColumnName, String pureQueryableTypeString);
	
	/**
	 * Each database spells string concatenation differently, so callers must take the operator
	 * from here rather than hard-coding it.
	 */
	public String getConcatOperator();
	
	/**
	 * Length function for ordinary columns; use getLengthOperatorForVariableString for
	 * variable-length string columns.
	 */
	public String getLengthOperator();
	
	/**
	 * Counterpart to getLengthOperator for variable-length string columns, where a database may
	 * need a different function.
	 */
	public String getLengthOperatorForVariableString();
	
	/**
	 * Measures bytes rather than characters, which can differ from getLengthOperator for
	 * multi-byte data.
	 */
	public String getByteLengthOperator();

	/**
	 * Substring function name for this database, for callers building SQL text.
	 */
	public String getSubstringOperator();
	
	/**
	 * Trim function name for this database, for callers building SQL text.
	 */
	public String getTrimOperator();
	
	/**
	 * Type name for a 64-bit integer column in this database.
	 */
	public String getBigIntType();
	
	/**
	 * Function that returns its first non-null argument, named for this database.
	 */
	public String getCoalesceOperator();
	
	/**
	 * The outer list holds rows and each inner list holds one row's column values as SQL text;
	 * every row should have the same number of entries.
	 */
	public String getValuesTableExpression(List<List<String>> values);
	
	/**
	 * Takes the same row and column layout as getValuesTableExpression, but returns it in a form
	 * that can be selected from.
	 */
	public String selectValuesTableExpression(List<List<String>> values);
	
	/**
	 * Drops any PKs on the given index before dropping the index.
	 */
	public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex index) throws SQLException;

	/**
	 * Selects a constant column without reading a real table; use it together with getPseudoFrom.
	 */
	public String getPseudoSelect(int column);
	
	/**
	 * FROM clause for a select that reads no table, for databases that require a FROM in every
	 * select.
	 */
	public String getPseudoFrom();
	
	/**
	 * When this returns false, callers should not depend on getSqlConvertToHash producing a hash.
	 */
	public boolean needsUrlHashes();
	
	/**
	 * isValueNonNull lets the implementation leave out null handling when the column value is
	 * known to be non-null.
	 */
	public String getSqlConvertToHash(String workingColumn, boolean isValueNonNull);

	/**
	 * Maximum length that queryable string values are cut to before they are stored.
	 */
	public int getQueryableStringColumnTruncationLimit();
	
	/**
	 * Reads the indexes that currently exist on the table from the database, not from the model.
	 */
	public List<IndexDescriptor> getIndices(ITable table, Connection connection) throws TeamRepositoryException;

	/**
	 * Drops a single index; see dropIndices for several indexes on one table.
	 */
	public void dropIndex(String schemaName, String tableName, IIndex index, Connection connection) throws TeamRepositoryException;

	/**
	 * Indexes are named by string here; the overload below identifies the table by ITable plus a
	 * catalog.
	 */
	public void dropIndices(String schemaName, String tableName, List<String> indices, Connection connection) throws TeamRepositoryException;

	/**
	 * Same as the overload above, but the schema and table come from the ITable and a catalog is
	 * given.
	 */
	public void dropIndices(String catalog, ITable table, List<String> indices, Connection connection) throws TeamRepositoryException;
	
	/**
	 * Takes the primary key index name explicitly; the ITable overloads below work it out from the
	 * table.
	 */
	public void dropPrimaryKeyIndex(String schemaName, String tableName, String pkIndexName, Connection connection) throws TeamRepositoryException;

	/**
	 * Drops the primary key index expected for the table's definition.
	 */
	public void dropPrimaryKeyIndex(ITable table, Connection connection) throws TeamRepositoryException;

	/**
	 * Drops whatever primary key index is present in the database, which may differ from what the
	 * model expects.
	 */
	public void dropExistingPrimaryKeyIndex(ITable table,Connection connection) throws TeamRepositoryException;
	
	/**
	 * Removes both the primary key constraint and its index. Compare dropExistingPrimaryKey, which
	 * returns the names of the constraints it dropped.
	 */
	public void dropExistingPrimaryKeyAndIndex(ITable table, Connection connection) throws TeamRepositoryException;
	
	/**
	 * Checks the live database, not the model.
	 */
	public boolean isPrimaryKeySet(ITable table,Connection connection) throws TeamRepositoryException;

    /**
     * Same check as the ITable overload, with the catalog, schema and table given as strings.
     */
    public boolean isPrimaryKeySet(String catalog, String schemaName, String tableName, Connection connection) throws TeamRepositoryException;

	/**
	 * not guaranteed valid in parallel with other updates
	 * @param table
	 * @param connection
	 * @throws TeamRepositoryException
	 */
	public void setPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException;
	
	/**
	 * Returns true if there is existing data where the column is non-null
	 * and has a length greater than length
	 * @param length
	 * @return
	 * @throws TeamRepositoryException
	 */
	public boolean isExistingDataLengthGreaterThan(int length, IColumn column,Connection connection) throws TeamRepositoryException;
	
	/**
	 * With countOnly true, the statement returns only a count rather than the rows.
	 */
	public String getStatementForPotentialJPIs(String catalog, String schemaName, boolean countOnly);

	/**
	 * Indicates how to update the value of a timestamp column programatically.
	 * @return
	 */
	public String[] getHeartBeatUpdateSql();
	
	/**
	 * Indicates how to check when a row has been updated.
	 * @return
	 */
	public String getHeartBeatQuerySql();
	
	/**
	 * Returns a "TOP n" clause if this is supported by the DB, or null if not.
	 */
	public String topNClause(int n);
	
	/**
	 * Returns a "FETCH FIRST n ROWS ONLY" clause if this is supported by the DB, or null if not.
     * Normally this would appear at the end of the SQL statement.
	 */
	public String fetchFirstNRowsClause(int n);

	/**
	 * Returns a "ROWNUM <= n" clause if this is supported by the DB, or null if not.
	 */
	public String maxRowNumClause(int n);
	
    /**
     * Returns true if a cast for mixed data is added on 32k input arguments.
     */
	public boolean isAddForMixedDataOn32kCastOnInputArgs();
	
	/**
	 * True if this DB supports turning off logging on the current transaction, 
	 * required if doing batch updates and this option is set.
	 * @return
	 */
	public boolean supportsDisablingLoggingOnCurrentTransaction();
	
	/**
	 * Disables logging on the current transaction.
	 * @param tableName
	 * @param connection 
	 * @throws SQLException 
	 */
	public boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException;
	
	/**
	 * ReEnables logging on the current transaction.
	 * @param tableName
	 * @return
	 * @throws SQLException 
	 */
	public boolean reenableLogging(String tableName, Connection connection) throws SQLException;
    
    /**
     * Generally casts an argument to some long type if necessary.
     */
    public String getArgumentWithCastIfNecessary(String argument);

    /**
     * Generally casts a string to some long type.
     */
    public String getArgumentWithCast(String argument);

    /**
     * Generally casts NULL to some long type for use in SELECTs if necessary.
     */
    public String getNullForSelectWithCastIfNecessary(String argument);

    /**
	 * return a collection of primary key column names for the given table
	 * 
	 * @param dbSchema
	 * @param tableName
	 * @return
	 * @throws SQLException
	 */
	public Collection<String> getPrimaryKeyColumns(final String dbSchema, final String tableName, final Connection connection) throws SQLException; 

	/**
	 * Drops the primary key defined for the table. dropExistingPrimaryKey instead drops whatever
	 * key is present and reports its names.
	 */
	public void dropPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException;

	/**
	 * Checks the database for the primary key constraint, as opposed to the primary key index
	 * checked by doesPrimaryKeyIndexExist.
	 */
	public boolean doesPrimaryKeyExist(ITable table, Connection connection) throws TeamRepositoryException;
	
	/**
	 * drop the primary key for that table if any.
	 * 
	 * @return the dropped constraint names if any, or empty set otherwise.
	 */
	public Set<String> dropExistingPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException;

	/**
	 * Indicates if this DB can support narrowing char/varchar columns.
	 */
	public boolean canNarrowColumns();

	/**
	 * Indicatesd if this DB can support making columns non-nullable.
	 */
	public boolean canMakeColumnsNonNullable();
	
	/**
	 * Indicates if the column contains existing null values.
	 */
	public boolean isExistingNullValue(IColumn column, Connection connection) throws TeamRepositoryException;
	
	/**
	 * Sets the timezone in the connection.
	 */
	public void setTimeZone(String timeZone) throws TeamRepositoryException;
	
	/**
	 * Gets the current JDBC fetch size for db provider specific one. 
	 * 
	 * @return
	 */
	public int getFetchSize();
	/**
	 * Changes the fetch size to db provider specific one. 
	 */
	public void resetFetchSize();

	/**
	 * Returns the part that when added to an ALTER TABLE statement will make it execute immediately.
	 */
	public String immediateClause();

	/**
	 * Returns the part of the INSERT statement that indicates that direct-path
	 * loading should be enabled (i.e. directly adding a new block into a 
	 * database file).
	 */
	public String getDirectPathInsertHint();

	/**
	 * Returns the DB parallel hint to be used for data insertion by using CREATE TABLE AS ... SELECT. 
	 * 
	 */
	public String getParallelHint(String tableName, int pMax, boolean useDirectPath);
	
	/**
	 * Returns true if the exception is a create index error.
	 */
	public boolean isCreateIndexError(SQLException e);

	/**
	 * Returns true if the index is supported.
	 */
	public boolean indexSupported(IndexDescriptor id);

	/**
	 * Returns a set of the primary key columns for the table.
	 */
	public Set<String> getPrimaryKeys(String catalog, String schemaName, Connection connection) throws TeamRepositoryException;

	/**
	 * Returns a set of the primary key columns for the table.
	 */
	public Set<String> getPrimaryKeys(ITable table, Connection connection) throws TeamRepositoryException;

	/**
	 * Returns the SQL string to rename a table.
	 */
	public String getTableRenameStatement(ITable table, String name);
	
	/**
	 * prefixSchema controls whether the table in the statement is qualified with its schema. The
	 * single-argument createPK does not take this choice.
	 */
	public String createPK(IPrimaryKey primaryKey, boolean prefixSchema);
	
	/**
	 * alerType should default to true
	 */
	public void setPrimaryKey(ITable table, Connection connection,boolean alterType) throws TeamRepositoryException;

	/**
	 * unique chooses between a unique and a non-unique index; the single-argument createIndex does
	 * not take this choice.
	 */
	public IndexStatement createIndex(IIndex index, boolean unique);
	
	/**
	 * The single-argument getCreateTableStatements does not take these options. usePartition
	 * should only be true when supportsPartitioning returns true.
	 */
	public String[] getCreateTableStatements(ITable table, boolean fullDefinition, boolean usePartition) throws TeamRepositoryException; 
	
	/**
	 * Reads the table's partitioning from the database.
	 */
	public boolean isTablePartitioned(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * When this returns false, callers should not ask for partitioned table statements.
     */
    public boolean supportsPartitioning();

	/**
	 * prefixSchemaName controls whether the index statements qualify names with the schema.
	 */
	public List<IndexStatement> getCustomIndexStatements(ITable t, boolean prefixSchemaName);

    /** Returns the major version of the underlying database */
	public int getDbMajorVersion();
	/** Returns the minor version of the underlying database */
	public int getDbMinorVersion();
}
