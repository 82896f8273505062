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
 * Encapsulates database related operations.
 * Implementers of this interface provide the database specific functions
 * the server needs to perform database related operations.
 */
public interface IDbProvider {

    /** 
     * Gets an IDbProviderInfo instance which describes the current database provider.
     * @return The provider info for this provider.
     */
    IDbProviderInfo getProviderInfo();

    /**
     * @return the default connection location of this provider
     */
    String getDefaultConnectionLocation();

    /**
     * @return the name of this provider
     */
    String getName();

    /**
     * Sets the name of this provider.
     * @param name
     */
    void setName(String name);
   
    /**
     * Gets a connection to this location. The location of the connection
     * is a string that is understood by the provider.
     * @param location
     * @return the connection
     * @throws SQLException
     */
    Connection getConnection(final String location) throws SQLException;
    
    /**
     * Attempts to disconnect from this provider for this location.
     */
    void disconnect(String location);

    /** 
     * Sequence of statements to (potentially recursively) create a schema.
     * 
     * @param schema
     * @throws TeamRepositoryException
     */
    String[] getCreateStatements(ISchema schema) throws TeamRepositoryException;
    
    /** 
     * Sequence of statements to create a table.
     * 
     * @param table
     * @throws TeamRepositoryException
     */
    String[] getCreateTableStatements(ITable table) throws TeamRepositoryException;

    /** 
     * Sequence of statements to create a view.
     * 
     * @param view
     * @throws TeamRepositoryException
     */
    String[] getCreateViewStatements(IView view) throws TeamRepositoryException;

    /**
     * Fully qualified CREATE INDEX statements for all indexes on this schema.
     * The methods of <code>IIndexStatement</code> return the fully qualified name as well as
     * the create and drop statements.
     * @param schema
     */
    List<IIndexStatement> getCreateIndexStatements(ISchema schema);

    /**
     * Returns fully qualified CREATE INDEX statements for all indexes on this table.
     * The methods of <code>IIndexStatement</code> return the fully qualified name as well as
     * the create and drop statements.
     * 
     * @param table
     */
    List<IIndexStatement> getCreateIndexStatements(ITable table);
    
    /**
     * Returns the GRANT statements for the given schemas and user.
     * 
     * @param schemas
     * @param userId
     * @throws TeamRepositoryException
     */
    List<String> getGrantStatements(List<ISchema> schemas, String userId) throws TeamRepositoryException;

    /**
     * Returns the <code>IIndexStatement</code> instance to drop an index.
     * The methods of <code>IIndexStatement</code> return the fully qualified name as well as
     * the create and drop statements.
     * 
     * @param index
     */
    IIndexStatement getDropIndexStatement(IIndex index);
    
    /**
     * Allows implementations to clear any caches that they may have of the index metadata.
     * @param index
     */
    void clearIndexMetadataCache(IIndex index);
    
    /**
     * All the DROP INDEX statements for a schema.
     * @param schema
     */
    List<IIndexStatement> getDropIndexStatements(ISchema schema);
    
    /**
     * Prepares the connected database for initialization.
     * 
     * @param conn
     * @throws TeamRepositoryException
     */
    void prepareDbForInitialization(Connection conn) throws TeamRepositoryException;
    
    /**
     * Drops the entire schema.
     * 
     * @param schemaName The schema
     * @param connection an active non-null <code>Connection</code>
     * @throws TeamRepositoryException
     */
    void dropSchema(final String schemaName, Connection connection, boolean prepareAndCommit) throws TeamRepositoryException;
    
    /**
     * Drops a table.
     *  
     * @param schemaName
     * @param tableName
     * @param connection an active non-null <code>Connection</code>
     * @throws TeamRepositoryException
     */
    void dropTable(String schemaName, final String tableName, Connection connection) throws TeamRepositoryException;
    
    /**
     * Drops a table.
     * @param table
     * @param connection
     * @throws TeamRepositoryException
     */
    void dropTable(final ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Drops a view.
     * @param schemaName
     * @param viewName
     * @param connection an active non-null <code>Connection</code>
     * @throws TeamRepositoryException
     */
    void dropView(String schemaName, final String viewName, Connection connection) throws TeamRepositoryException;
    

    /**
     * Returns the size of the given table as an int, read through the given connection.
     */
    int getTableSize(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns true if this provider uses a single schema, otherwise false.
     */
    boolean useSingleSchema();
    
    /**
     * Name of the one schema used when useSingleSchema returns true.
     */
    String getSingleSchemaName();
    
    /**
     * Returns the names of the columns the table has in the database, read through the given
     * connection.
     */
    List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Adds a new column to a table.
     * @param column
     * @param fromColumn
     * @throws TeamRepositoryException
     */
    void addColumn(IColumn column, Object fromColumn, String fromType, boolean isNullable, Connection connection) throws TeamRepositoryException;
    
    /**
     * Modifies the SQL definition of the column's type.
     * @param column
     * @throws TeamRepositoryException
     */
    void modifyColumnType(IColumn column, Connection connection) throws TeamRepositoryException;
    
    /**
     * Changes nullable column to be non-nullable
     * @param column
     * @param connection
     * @throws TeamRepositoryException
     */
    void modifyColumnNonNullable(IColumn column, Connection connection) throws TeamRepositoryException;

    /**
     * Sets values in all rows to a new value
     * @param column
     * @param value
     * @param connection
     * @throws TeamRepositoryException
     */
    void updateAllValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException;

    void changeColumnNullability(IColumn column, boolean nullable, Connection connection) throws TeamRepositoryException;
    
    /**
     * Sets null values to new value
     * @param column
     * @param value
     * @param connection
     * @throws TeamRepositoryException
     */
    int updateNullValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns true if column is nullable
     * 
     * @param column
     * @param connection
     * @throws TeamRepositoryException
     */
    boolean isColumnNullable(Column column, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns the name used to refer to this table in the database.
     * 
     * @param table
     */
    String getQualifiedName(ITable table);
    
    /**
     * Returns the name used to refer to this index in the database.
     * 
     * @param index the index to qualify
     * @return the qualified name of the index
     */
    String getQualifiedName(IIndex index);
    
    /**
     * Returns the unqualified machine-generated index name for 
     * the combination of the schemaName and table.
     * 
     * @param schemaName
     * @param table
     */
    String getUnqualifiedNameForIndex(String schemaName, ITable table);
    
    /**
     * Returns the name used to refer to this view in the database.
     * 
     * @param view
     */
    String getQualifiedName(IView view);

    /**
     * Returns whether or not this table exists in the database.
     * 
     * @param table
     * @param connection
     * @throws TeamRepositoryException
     */
    boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException;
    
    
    /**
     * Returns whether or not this table or view exists in the database.
     * 
     * @param table
     * @param connection
     * @throws TeamRepositoryException
     */
    boolean doesTableOrViewExist(ITable table, Connection connection, boolean allowTables) throws TeamRepositoryException;
    

    /**
     * Determines whether specified index exists, assumes index is in the schema of the engine.
     * @param index the index definition of the index in question
     * @param connection
     * @return whether a matching index exists
     * @throws TeamRepositoryException
     */
    boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException;
    
    /**
     * Determines whether specified index is defined as unique, assumes index is already defined in the database
     * under the same name.
     * @param index
     * @param connection
     * @throws TeamRepositoryException
     */
    boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException ;
    
    /**
     * Whether the given primary key index already exists in the database.
     */
    boolean doesPrimaryKeyIndexExist(IPrimaryKey index, Connection connection) throws TeamRepositoryException;
    /**
     * Create the 'statement' for adding a primary key constraint
     * @param primaryKeyIndex
     * @return SQL string of the statement for adding the primary key constraint
     */
    String createPK(IPrimaryKey primaryKeyIndex);

    /**
     * Answers a yes or no capability question used by callers to pick a code path; the flag is
     * provider specific.
     */
    boolean canUseTableTable();

    /**
     * @return the queries used to lock tables
     */
    String[] getLockTableQueries();
    
    /**
     * Answer type of whenAreContraintsValidated: constraints are checked either after every row or
     * once per batch.
     */
    public enum ConstraintValidation { 
        onEachRow, onEachBatch 
    }
    
    /**
     * Whether the constraints are validated on a per-row or per-batch basis.
     */
    ConstraintValidation whenAreContraintsValidated();
    
    /**
     * Whether the failed operation behind this SQLException may be attempted again.
     */
    boolean isRetryable(SQLException e);
    
    /**
     * Whether this SQLException reports an integrity constraint violation.
     */
    boolean isIntegrityConstraintViolationException(SQLException e);
    
    /**
     * Whether this SQLException means the connection to the database was lost.
     */
    boolean isDisconnectedException(SQLException e);


    /**
     * Get a human readable message for an exception to help 
     * resolve an issue
     * @param e
     * @param connection nullable <code>Connection</code>
     * @return may be empty but never null
     */
    String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException;
    
    /**
     * Whether this exception indicates an issue with authorization
     * @param e
     */
    boolean isInsufficientAuthorityException(SQLException e);

    /**
     * Returns the set of reserved words in the DB.
     * @return set of reserved words
     */
    Set<String> getReservedWords();

    /**
     * Column type for the specified number of characters
     * @param length the size in characters
     * @return String containing the columnType for the specified length
     */
    public String getColumnType(int length);
        
    /**
     * Column type for the specified number of characters, must return same type as getVariableStringTypeName()
     * 
     * @param length the size in characters
     * @return String containing the columnType for the specified length
     */
    public String getVariableStringColumnType(int length);
    
    
    /**
     * Returns the size of the column used by getVariableStringColumnType.
     * 
     * @param length the size in characters
     * @return the size of the column needed to accommodate a string with the specified length in characters
     */
    public int getVariableStringColumnSize(int length);



    /**
     * Some providers may not allow certain columns (e.g. large strings) to be indexed.
     * 
     * @param typeName
     */
    boolean okToIndex(String typeName);
    
    
    /**
     * Return the size of a VARCHAR of the given type
     * @param typeName
     */
    int getVarcharTypeSize(String typeName);

    /**
     * @param column
     * @param connection
     * @return the size of the VARCHAR column
     * @throws SQLException
     */
    int getVarcharColumnSize(IColumn column, Connection connection) throws SQLException;
    
    /**
     * Column type for the specified number of characters
     * @param length the size in characters
     * @return String containing the columnType for the specified length
     */
    public String getFixedStringColumnType(int length);
        
    /**
     * The maximum length of the name of an index
     */
    int getMaxIndexNameLength();
    
    /**
     * The maximum length of the name of a column.
     */
    int getMaxColumnNameLength();
    
    /**
     * The maximum length of the name of a table 
     */
    int getMaxTableNameLength();
    
    
    /**
     * The maximum length of the name of a schema
     */
    int getMaxSchemaNameLength();

    
    
    
    /**
     * @param connection nullable <code>Connection</code>
     * @param schemaName non-nullable 
     * @return non-null set of table names in the schema. May be case-insensitive
     * @throws SQLException
     */
    public Set<String> tablesInSchema(Connection connection, String schemaName) throws SQLException;
    
    /**
     * @return the isolation level ensuring dirty reads are allowed
     */
    public int readUncommitted();
    
    /**
     * @return the isolation level ensuring no dirty reads are allowed, but unrepeatable reads 
     * and phantoms are still allowed
     */
    public int readCommitted();
    
    /**
     * @return the isolation level which will not allow any anomalies except for phantoms
     */
    public int repeatableRead();
    
    /**
     * @return the isolation level which will not allow any of the anomalies
     */
    public int serializable();
    
    
    /**
     * Whether blob values are bound with setBytes rather than another binding method.
     */
    boolean usesSetBytesForBlobTypes();
    
    /**
     * Determine whether this provider supports the JDBC batch update methods (addBatch, executeBatch)
     * which return an array of detailed row counts.
     * 
     * @param connection
     * @return true if it is okay to use the newer API.
     */
    boolean supportsBatchUpdatesWithRowCounts(final Connection connection) throws SQLException;
    
   
    /**
     * Determine whether this provider supports the JDBC batch update methods (addBatch, executeBatch).
     * 
     * @param connection
     * @return true if it is okay to use the batch update operations.
     * 
     * @throws SQLException
     */
    boolean supportsBatchUpdates(final Connection connection) throws SQLException;
    
    
    /**
     * Convert data read from JDBC into a string data member.  Only needed on some providers
     * 
     * @param data
     */
    String convertOutputStringData(String data);
    
    /**
     * Convert data from a string data member into the data which is sent to JDBC
     * 
     * @param inputstringData
     */
    String convertInputStringData(String inputstringData);

    /**
     * Whether timestamps are stored as long values instead of a native timestamp type;
     * setTimestampArg and getTimestamp must agree with this choice.
     */
    boolean storesLongsForTimestamps();


    /**
     * Sets a Date argument on the prepared statement.
     */
    public void setDateArg(PreparedStatement stmt, int idx, Date date) throws SQLException;
    

    /**
     * Reads a Date from the result set.
     * 
     * @param result
     * @param idx
     */
    public Date getDate(ResultSet result, int idx) throws SQLException;
    

    /**
     * Sets a Timestamp argument on the prepared statement.
     * 
     * @param stamp
     * @throws SQLException
     */
    void setTimestampArg(PreparedStatement stmt, int idx, Timestamp stamp) throws SQLException;
    
    
    /**
     * Reads a Timestamp from the result set.
     * 
     * @param result
     * @param idx
     * @return the timestamp read
     */
    Timestamp getTimestamp(ResultSet result, int idx) throws SQLException;
    
    /*
     * Returns the SQL literal for the given timestamp.
     */
    String getTimestampLiteral(Timestamp stamp);
    
    
    
    /**
     * Sets a BigDecimal argument on the prepared statement.
     * 
     * @param stmt
     * @param idx
     * @param value
     * @throws SQLException
     */
    void setBigDecimalArg(PreparedStatement stmt, int idx, BigDecimal value) throws SQLException;
    

    /**
     * Gather statistics for the schema. 
     * 
     * @param schema
     * @param connection nullable 
     */
    void collectStatistics(ISchema schema, Connection connection);

    
    /**
     * Determine whether this provider requires closing a prepared statement
     * after each call to executeUpdate().
     */
    boolean closePreparedStatementAfterEachExecuteUpdate();
    
    
    /** 
     * @return the number of rows that should be inserted with each block
     */
    int getBlockSize();
    

    /**
     * @return Properties to connect to the database. Might be empty, but never null.
     */
    Properties dbConnectionProperties();
    

    /**
     * Returns a form of the database location that can be logged.
     * 
     * @param webcontextTarget 
     * @return the loggable database location
     */
    String getLoggableDatabaseLocation(String webcontextTarget);

    /**
     * Maximum number of logically concurrent users on the system.
     * 
     * @return a positive number.
     */
    int getMaximumUserCount();
    
    /**
     * What is the column type used for representing UUIDs?
     * 
     * @return a non-null non-empty String.
     */
    String getUuidTypeName();
    
    /**
     * Creates a location for the database with the given name.
     * 
     * @param location
     * @return new IJDBCLocation
     * @throws TeamRepositoryException
     */
    IJDBCLocation createLocation(String location) throws TeamRepositoryException;

    /**
     * Return an SQL that must be executed before database table updates might be performed using ResultSet.updateRow.
     * May be null if there is no such SQL that needs to be executed. 
     * 
     * @return an SQL statement to execute before updating rows in a table through a ResultSet
     */
    String getUpdateItemCurrentRowStmt();

    /**
     * Sets the auto-commit mode of the connection for read transactions.
     * 
     * @param connection
     * @throws SQLException
     */
    void setAutoCommitForReadTransactions(Connection connection) throws SQLException;

    /**
     * Determine whether to override check of database version
     * 
     * @param override
     */
    void overrideDbVersionCheck(boolean override);

    /**
     * Check that the database version is supported
     * 
     * @param connection An active connection
     * @throws TeamRepositoryException, SQLException
     */
    void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * Check that the database version is supported
     * 
     * @param connection An active connection
     * @param logFailure Determine whether to log error as warning
     * @throws TeamRepositoryException, SQLException
     */
    void checkDbVersion(Connection connection, boolean logFailure) throws TeamRepositoryException, SQLException;

    /**
     * Check that the JDBC Driver version is supported
     * 
     * @param connection An active connection
     * @throws TeamRepositoryException, SQLException
     */
    void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    /**
     * Get the DB version
     * 
     * @param connection An active connection
     * @return database version string
     * @throws TeamRepositoryException, SQLException
     */
    String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException;
    
    /**
     * Get the JDBC Driver version
     * 
     * @param connection An active connection
     * @return the JDBC Driver version
     * @throws TeamRepositoryException, SQLException
     */
    String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * @return whether "set current schema" is supported
     */
    boolean supportsSetSchema();
    
    /**
     * Enum with valid values for IN clause source.
     */
    public enum IN_LIST_SOURCE_TYPE {
        /**
         * The temp table holds string values.
         */
        STRING,
        /**
         * The temp table holds UUID values.
         */
        UUID,
        /**
         * The temp table holds int values.
         */
        INT
    };
    
    /**
     * Creates new temp table to store IN clause values.
     * Specify the Type for the table as string, UUID or int.
     * @param type of values to be inserted in each row of the temp table.
     * @param maxSize maximum number of values that temp table is expected to hold
     * @return name of the temp table
     * @throws SQLException
     * @throws TeamRepositoryException
     */
    public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE type, int maxSize, Connection connection) throws SQLException, TeamRepositoryException;
    
    /**
     * Drops the temp table.
     * @param tableName name of the temp table
     * @throws TeamRepositoryException
     */
    public void dropTempTable(String tableName, Connection connection) throws TeamRepositoryException;
    
    /**
     * Returns insert statement template for specified temp table
     * @param tempTableName
     */
    public String createInsertForInLargeListTempTable(String tempTableName);
    
    /**
     * Prepares connection for creating and using IN clause temp tables.
     * @param conn connection on which temp table(s) are to be used
     * @return indication whether original auto-commit state is now saved or not.
     * @throws SQLException
     */
    public boolean prepareConnectionForLargeInListValueTempTable(Connection conn) throws SQLException;
    /**
     * Reset connection to original settings made previously using
     * prepareConnectionForLargeInListValueTempTable
     * @param conn
     * @param restoreAutoCommitState
     * @throws SQLException
     */
    public void resetConnectionForLargeInListValueTempTable(Connection conn, boolean restoreAutoCommitState) throws SQLException;
    
    /**
     * Some RDBMS require a periodic access to an open connection.
     * This method will do that.
     * @param conn the Connection
     * @throws SQLException
     */
    public void performKeepAliveOperation(Connection conn) throws SQLException;



    /**
     * Returns the type name used for variable strings in this provider.
     *  
     * @return type name
     */
    String getVariableStringTypeName();
    
    
    /**
     * Checks if this schema has row versioning enabled
     * 
     * @param connection An active connection.
     * @return true if this schema has row versioning enabled
     * @throws SQLException
     */
    boolean isRowVersioned(Connection connection)
            throws SQLException;
    

    /**
     * Post processing after all database objects have been dropped.
     * 
     * @param connection
     * @throws TeamRepositoryException
     */
    void postDropAllObjects(Connection connection) throws TeamRepositoryException;
    
    
    /**
     * Executes the prepared statement.
     * @param stmt prepared SQL query statement
     * @return integer representing the number of rows updated by this operation.
     * @throws SQLException
     */
    int executeUpdate(PreparedStatement stmt) throws SQLException;

    /**
     * Collects the index descriptors and key mappings for the schema into the given maps.
     */
    void getIndexDescriptorAndKeyMapForSchema(Connection connection, String schemaName, String tableName,
            String indexName, String indexType, Map<String, Map<IndexDescriptor, String>> indexDescriptors,
            Map<String, String> keys) throws SQLException;

    /**
     * Returns the IndexStatement instance for an index.
     * The methods of IndexStatement return the fully qualified name as well as 
     * the create and drop statements.
     * 
     * @param index
     */
    IndexStatement createIndex(IIndex index);
    
    /**
     * Obtains the location of the JDBC driver JAR.
     * @return path in the file directory of the driver.
     */
    String getJDBCDriverFilePath();
    
    /**
     * Creates the connection URL representing the specified database name.
     * @param id non-nullable database name
     * @return valid connection URL
     */
    String getConnectionURL(String id);

    /**
     * pass in the Schemas that the GEN SCHEMAS contributed. Some databases (Oracle!) have difficulty finding 
     * indexes and table locks in relation to Schemas that are not owned by the user.  Pass in this info to helps 
     * patch the partial information that is returned. 
     */
    void fixDatabaseMetadataForContributedSchemas(Connection cnx, String cat, String schema, String tableName, String column, String indexName, String constraintName) throws SQLException;
    
    
    /**
     * Determines whether a pending drop needs a commit before any 
     * subsequent create.
     * 
     * @return true if drop needs to be committed
     */
    boolean requiresCommitToClearPendingDrop();

    /**
     * Sets the specified connection property
     * @param key non-empty name of the property
     * @param value value of the property
     */
    void setConnectionProperty(String key, String value);
    
    
    /**
     * Determines whether the connection is affected by the given service property.
     * @param experimentalPropertyName
     * @return whether the connection is affected by this property
     */
    boolean isConnectionAffectedByServiceProperties(String experimentalPropertyName);
    
    
    
    /**
     * Returns a map from ISO 639 languages to the collation names
     * used by the database for those languages.
     *
     * @throws TeamRepositoryException
     */
    Map<String, String> getISO639LanguageToCollationNames() throws TeamRepositoryException;
    
    

    /**
     * Whether a table can be placed in a cluster
     */
    boolean isAllowedInCluster();

    /**
     * Returns a template statement to insert queryable mappings.
     * @param schemaName
     * @param mappingTableName
     * @param multiColumnName
     */
    String getTemplateStmtToInsertQueryableMappings(String schemaName, String mappingTableName, String multiColumnName);
    
    
    /**
     * Return a template select statement to insert queryable mappings.
     * @param mappingTableName
     */
    public String getTemplateSelectStmtToInsertQueryableMappings(String schemaName, String mappingTableName, String multiColumnName);


    /**
     * Returns a series of statements to update queryable mappings.
     * 
     * @param multiColumnName non-nullable multiColumn name
     * @param mappingTableName non-nullable mapping table
     * @param keyName names the primary key column on the mapping table
     * @param valueName names the value column on the mapping table
     * @param collationSortStrings comma-delimited list of values to update
     */
    public List<String> getStatementsToUpdateQueryableMappings(String schemaName, String mappingTableName, String multiColumnName, String keyName, String valueName, String collationSortStrings);

    
    /**
     * Return the select statements used to update queryable mappings.
     * @param mappingTableName
     */
    public List<String> getSelectStatementsToUpdateQueryableMappings(String mappingTableName);
    
    /**
     * Returns an insert statement for a queryable mapping.
     * @param mappingTableName
     * @param template
     * @param key
     * @param keys
     */
    public String getStatementToInsertQueryableMapping(String mappingTableName, String template, String key, String keys);
    

    /**
     * Returns a template insert statement for URL to URL queryable mappings.
     * @param mappingTableName
     */
    public String getTemplateStmtToInsertURLToURLQueryableMappings(String mappingTableName);
    

    
    /**
     * Returns a template select statement for inserting URL to URL queryable mappings.
     * @param mappingTableName
     */
    public String getTemplateSelectStmtToInsertURLToURLQueryableMappings(String mappingTableName);

    
    /**
     * Returns fully qualified, parameterized insert statement with given content.
     * @param mappingTableName the table name
     * @return fully parameterized statement
     */
    public String getStatementToInsertURLToURLQueryableMappings(String schemaName, String mappingTableName, String foreignKeyName, String foreignKeyParameterized);

    /**
     * Return a query for rows in which a column value starts with another column value.
     * @param schemaName
     * @param mappingTableName
     * @param keyColumnName
     * @param keys
     */
    public String getColumnValueStartsWithAnotherColumnValueQuery(String schemaName, String mappingTableName, String keyColumnName, String keys);

    /**
     * Returns the SQL text for string concatenation in this database's dialect.
     */
    public String getConcatOperator();
    /**
     * Returns the SQL text of the length function in this dialect.
     */
    public String getLengthOperator();
    /**
     * Returns the SQL text of the length function to use on variable string columns.
     */
    public String getLengthOperatorForVariableString();
    /**
     * Returns the operator giving the length in bytes.
     */
    public String getByteLengthOperator();
    /**
     * Returns the SQL text of the substring function in this dialect.
     */
    public String getSubstringOperator();
    /**
     * Returns the SQL text of the trim function in this dialect.
     */
    public String getTrimOperator();
    /**
     * Returns the SQL type name used for big integer columns.
     */
    public String getBigIntType();
    /**
     * Returns the SQL text of the coalesce function in this dialect.
     */
    public String getCoalesceOperator();
    
    /**
     * Builds a table expression from rows of values; each inner list is one row.
     */
    public String getValuesTableExpression(List<List<String>> values);

    
    /**
     * Return a select statement for a table expression of the given values.
     */
    public String selectValuesTableExpression(List<List<String>> values);
    
    
    
    /**
     * Returns the statement that must be executed to drop constraints
     * before dropping the index.
     * 
     * @param connection nullable Connection
     * @param index non-nullable index object
     * @return  the statement that must be executed before dropping the index,
     *              or the empty string "" if the drop is unneeded.
     * @throws SQLException 
     */
    public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex index) throws SQLException;

    /**
     * Builds a select that needs no real table, taking a count of tables.
     */
    String getPseudoSelect(int tableCount);
    
    /**
     * Whether URL columns are stored together with hash values.
     */
    boolean needsUrlHashes();

    /**
     * Wraps the SQL expression in this provider's hash conversion; the isURL flag selects how URL
     * values are hashed.
     */
    String getSqlConvertToHash(String expression, boolean isURL);
    
    /**
     * @return the limit for the max length of the first isString column in a queryable index
     */
    int getQueryableStringColumnTruncationLimit();
    
    /**
     * Gets a list of all of the indices on this table.
     * <br/>
     * 
     * @param table a valid database table
     * @param connection an active connection to the database
     * @return a list of all of the indices on this table
     * @throws TeamRepositoryException
     */
    List<IndexDescriptor> getIndices(ITable table, Connection connection) throws TeamRepositoryException;

    /**
     * Drops this index from the database.
     * <br/>
     * 
     * @param schemaName the database schema
     * @param tableName the table
     * @param index the index in question
     * @param connection an active connection to the database
     * @throws TeamRepositoryException
     */
    void dropIndex(String schemaName, String tableName, IIndex index, Connection connection) throws TeamRepositoryException;

    /**
     * Drops this list of indices from the database.
     * <br/>
     * 
     * @param schemaName the database schema
     * @param tableName the table
     * @param indexNames the names of the indices in question
     * @param connection an active connection to the database
     * @throws TeamRepositoryException
     */
    void dropIndices(String schemaName, String tableName, List<String> indexNames, Connection connection) throws TeamRepositoryException;

    /**
     * Drops this list of indices from the database.
     * <br/>
     * <br/>
     * @param schemaName
     * @param table
     * @param indexNames
     * @param connection
     * @throws TeamRepositoryException
     */
    void dropIndices(String schemaName, ITable table, List<String> indexNames, Connection connection) throws TeamRepositoryException;
    
    /** 
     * Drops the primary key index on a table.
     * 
     * @param schemaName
     * @param tableName
     * @param indexName
     * @param connection
     * @throws TeamRepositoryException
     */
    void dropPrimaryKeyIndex(String schemaName, String tableName, String indexName, Connection connection) throws TeamRepositoryException;
    
    /**
     * Creates a primary key on this table.
     * 
     * @param table
     * @param connection
     * @throws TeamRepositoryException
     */
    void setPrimaryKey(final ITable table, final Connection connection) throws TeamRepositoryException;
    
    /**
     * Determines if there is any data in the column longer than maxDataLength
     */
    boolean isExistingDataLengthGreaterThan(final int maxDataLength, final IColumn column, final Connection connection) throws TeamRepositoryException;
    
    /**
     * Builds a statement for the given schema and table; checkOnly selects a checking form of the
     * statement.
     */
    String getStatementForPotentialJPIs(String schemaName, String tableName, boolean checkOnly);

    /**
     * Returns the SQL statements that update the heartbeat.
     */
    String[] getHeartBeatUpdateSql();
   
    /**
     * Returns an SQL query to select the heartbeat value.
     * 
     * @return an SQL query
     */
    String getHeartBeatQuerySql();
    
    /**
     * Provides that the number of rows selected is limited.
     * 
     * @param rowLimit the number of rows that may be returned
     * @return part of a SELECT statement to place just after the SELECT keyword
     */
    String topNClause(int rowLimit);

    /**
     * 
     * @param rowLimit the number of rows that may be returned
     * @return part of a SELECT statement to place at the end of the query for limiting to the first N rows.
     */
    String fetchFirstNRowsClause(int rowLimit);
    
    /**
     * @param n the number of rows that may be returned
     * @return part of a SELECT statement for limiting to the first N rows.
     */
    String maxRowNumClause(int n);
    
    /**
     * Yes or no setting for this provider, used when casting input arguments.
     */
    boolean isAddForMixedDataOn32kCastOnInputArgs();
    
    /**
     * @return true if this database provides a way to disable logging 
     */
    boolean supportsDisablingLoggingOnCurrentTransaction();
    
    /**
     * Disables logging for the table on the current transaction.
     */
    boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException;
    
    /**
     * Re-enables logging for the table.
     * @param tableName
     * @param connection
     */
    boolean reenableLogging(String tableName, Connection connection) throws SQLException;

    /**
     * Returns the argument, wrapped in a cast when this provider requires one.
     */
    String getArgumentWithCastIfNecessary(String argument);
    
    /**
     * Returns a NULL select item for the named column, wrapped in a cast when this provider
     * requires one.
     */
    String getNullForSelectWithCastIfNecessary(String columnName);

    /** 
     * Returns the primary key column names of a table.
     * 
     * @param schemaName
     * @param tableName
     * @param connection an active database connection
     * @return Collection of the primary key column names for the specified table
     */
    Collection<String> getPrimaryKeyColumns(String schemaName, String tableName, Connection connection) throws SQLException;
    
    /**
     * Drops primary key for a table.
     * 
     * @param table
     * @param connection
     * @throws TeamRepositoryException
     */
    void dropPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException;
    
    /**
     * Checks to see if primary key exists
     * @param table
     * @param connection
     */
    boolean doesPrimaryKeyExist(ITable table,Connection connection) throws TeamRepositoryException;

    /**
     * @return Returns whether the provider supports reducing the size of columns
     */
    boolean canNarrowColumns();
    
    /** 
     * @return Returns whether the provider supports making columns non-nullable
     */
    boolean canMakeColumnsNonNullable();

    /**
     * Return whether a column contains any null values in any row in its table.
     * 
     * @param column
     * @param connection
     * @throws TeamRepositoryException
     */
    boolean isExistingNullValue(final IColumn column, Connection connection) throws TeamRepositoryException;

    /*
     * Sets DB TimeZone to be used with timestamps
     */
    public abstract void setTimeZone(String timeZone) throws TeamRepositoryException;

}
