package com.ibm.team.repository.jdbcdriver.internal.db2i;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jdbcdriver.internal.db2.Db2Provider;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.db.provider.PartitionRange;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.schemagen.util.DBStringBuffer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.RandomStringUtils;

@SuppressWarnings("deprecation")
public class Db2iProvider extends Db2Provider {
	
	private static final String PARSE_STRING_TEMPLATE = "${0}//${address};${1}password=${password};${2}";
	
	private static final String JDBC_STRING_TEMPLATE = null;
	
	/**
	 * This template includes the schema name.
	 */
	private static final String UNIQUE_STRING_TEMPLATE = "db2i:/${address}:${dB2iSchemaName};";
	
	private static final String MASKED_STRING_TEMPLATE = "${0}//${address}:${dB2iSchemaName};${1}password=xxxxx;${2}";
	
	static final String CHAR = "CHAR";

	static final String VARCHAR = "VARCHAR";
	
	static final String DB2I_CLOB = "CLOB";
	
	static final String CCSID_1208 = "CCSID 1208";
	
	/**
	 * System property that gives the path to the JDBC driver.
	 */
	private static final String DB2I_JDBC_PROPERTY_NAME = "DB2I_JDBC";
	
	/**
	 * The configuration property which denotes the name of the schema.
	 */
	static final String CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME = "db.db2i.schema.name";
	
	static final String TSP_disableForMixedDataOn32kCastOnInputArgs = "db.db2i.disableForMixedDataOn32kCastOnInputArgs";

	/**
	 * Holds the name of the schema. Is retrieved from a property which denotes the 
	 * name of the schema, through the method {@link #getSingleSchemaName()}, 
	 * which accesses this private attribute. 
	 */
	private String singleSchemaName;
	private static final String SYSDUMMY1 = " sysibm.sysdummy1 ";
	
	/*
	 * The versions accepted by the strict version check. 
	 */
	private static final int BASE_MAJOR_VERSION = 6;
	private static final int BASE_MINOR_VERSION = 1;
	/**
	 * Accepted exact versions are 6.1, 7.1, 7.2 and 7.3.
	 */
	int[] strictMajors = new int[] { BASE_MAJOR_VERSION, 7, 7, 7 };
	int[] strictMinors = new int[] { BASE_MINOR_VERSION, 1, 2, 3};

	protected String getDriverClassname() {
		return "com.ibm.as400.access.AS400JDBCDriver";
	}

	public String getConnectionURL(String location) {
		return String.format("jdbc:as400:%s", location);
	}

	public IDbProviderInfo getProviderInfo() {
		return new Db2iProviderInfo();
	}

	@Override
	public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException {
		super.prepareDbForInitialization(connection);
		try {
			/* 
			 * The schema has to exist prior to executing CREATE TABLE statements
			 */
			String singleSchemaNameString = getSingleSchemaName();
			
			// CREATE SCHEMA must come before SET SCHEMA, since the later statement names a schema
			// that has to exist already.
			String statement = String.format("CREATE SCHEMA %s", singleSchemaNameString);
			executeStatement(connection, statement);
			/*
			 * We also need to set the schema to use for name resolution.
			 */
			statement = String.format("SET SCHEMA %s", singleSchemaNameString);
			executeStatement(connection, statement);
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
	}
	
	@Override
	protected void executeStatement(Connection connection, String sql) throws SQLException {
		boolean switchAutoCommit = false;
		/*
		 * Before dropping a schema, reset the job's inquiry message reply and run the drop with auto-commit on. 
		 */
		if (sql.startsWith("DROP SCHEMA")) {
			// QCMDEXC takes the command text and its length as a packed decimal; the command
			// string here is padded with spaces to match that length argument.
			String chgReply = "call QSYS.QCMDEXC('CHGJOB INQMSGRPY(*DFT)      ' , 0000000023.00000)";
			executeStatement(connection, chgReply);
			// The drop runs with auto-commit on. Any pending work is committed first, and
			// afterwards the connection goes back to manual commit.
			if (connection.getAutoCommit() == false) {
				connection.commit();
				connection.setAutoCommit(true);
				switchAutoCommit = true;
			}
		}
		// This runs for every statement; only statements that begin exactly with "DROP SCHEMA"
		// take the extra steps above.
		super.executeStatement(connection, sql);
		if (switchAutoCommit) {
			connection.commit();
			connection.setAutoCommit(false);
		}
	}

	/*
	 * Override this Db2 method, since SYS* views must not be dropped for Db2i.
	 */
	protected boolean shouldDropView(String schema, String view)
	{
		/*
		 * Views with names starting with SYS are system views and must not be dropped. 
		 */
		return view.startsWith("SYS") == false;
	}
	
	/*
	 * The deadlock monitor is not supported for Db2i.
	 */
	protected boolean supportsDeadlockMonitor(Connection connection)
	{
		return false;
	}

	/*
	 * False, because Db2i does not use tablespaces.
	 */
	protected boolean shouldCreateNewDataTablespace(Connection txConnection) throws TeamRepositoryException {
		return false;
	}

	/*
	 * Prepends a SET SCHEMA statement for the single schema to the generated statements.
	 */
	@Override
	protected List<String> generateStatements(ISchema schema) throws TeamRepositoryException {
		List<String> allStatements = new ArrayList<String>();
		// Every group of generated DDL starts with SET SCHEMA, so unqualified names resolve to the
		// single schema whatever state the connection was left in.
		allStatements.add(String.format("SET SCHEMA %s", getSingleSchemaName()));
		allStatements.addAll(super.generateStatements(schema));
		return allStatements;
	}
	
	@Override
	protected List<String> generateSchemaCreateStatements(ISchema schema) {
		List<String> results = super.generateSchemaCreateStatements(schema);
		// After the schema create statements, name resolution switches to the newly created
		// schema.
		results.add(String.format("SET SCHEMA %s", schema.getName()));
		return results;
	}

	/*
	 * Tablespaces are not used.
	 */
	@Override
	protected String getTablespaceForTable(ITable table)
	{
		return null;
	}

	@Override
	public int getMaxSchemaNameLength()
	{
		// Schema and table names are limited to 10 characters here.
		return 10; 
	}

	@Override
	public int getMaxTableNameLength()
	{
		return 10;
	}
    
    public String getSingleSchemaName() {
        synchronized (this) {
            if (singleSchemaName == null) {
                 // The value is read once and cached upper-cased; setConnectionProperty can later
                 // overwrite it outside this lock.
                 singleSchemaName = getStringConfigProperty(CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME).toUpperCase(Locale.ROOT); 
            }
        }
        
        return singleSchemaName;
    }
    
    /*
     * We do this at all times for Db2i. 
     */    
    @Override
    public boolean useSingleSchema()
    {
    	return true;
    }
    
    @Override
    protected boolean qualifiesConstraintsWithSingleSchemaName()
    {
    	return true;
    }
    
	@Override
	public boolean supportsBatchUpdatesWithRowCounts(Connection conn) throws SQLException {
		return false;
	}
	
	@Override
	protected boolean internalCollectStatisticsForTable(ITable table, Connection connection) {
		return false;
	}

	public void assertRequiredVersion(Connection connection, boolean strict) throws TeamRepositoryException,
			SQLException {
		if (strict) {
			assertRequiredVersion(connection);
		} else {
			assertAtLeastVersionBaseMajor_BaseMinor(connection);
		}
	}

	
	/*
	 * A strict check: only the exact versions listed in strictMajors/strictMinors are accepted.
	 */
	public void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		int majorVersion = metaData.getDatabaseMajorVersion();
		int minorVersion = metaData.getDatabaseMinorVersion();
		// strictMajors and strictMinors are read as pairs by index, so both arrays must keep the
		// same length and order.
		for (int i = 0; i < strictMajors.length; i++) {
			if (majorVersion == strictMajors[i] && minorVersion == strictMinors[i]) {
				return;
			}
		}
		boolean strict = true;
		String illegalVersionMessage = getIllegalVersionsMessage(metaData, strict);
		throw new TeamRepositoryException(illegalVersionMessage);
	}

	private void assertAtLeastVersionBaseMajor_BaseMinor(Connection connection) throws SQLException,
			TeamRepositoryException {
		DatabaseMetaData metaData = connection.getMetaData();
		int majorVersion = metaData.getDatabaseMajorVersion();
		int minorVersion = metaData.getDatabaseMinorVersion();
		// The non-strict check accepts any later major version, or 6 with minor 1 or above; for
		// example 7.0 passes and 6.0 fails.
		if (majorVersion > BASE_MAJOR_VERSION)
			return;
		if (majorVersion == BASE_MAJOR_VERSION && minorVersion >= BASE_MINOR_VERSION)
			return;
		boolean strict = false;
		String illegalVersionMessage = getIllegalVersionsMessage(metaData, strict);
		throw new TeamRepositoryException(illegalVersionMessage);
	}

	private String getIllegalVersionsMessage(DatabaseMetaData metaData, boolean strict) throws SQLException {
		String productVersion = metaData.getDatabaseProductVersion();
		String message = null;
		if (strict) {
			String pattern = (Messages.getString("DB2iProvider.VersionNotSupported"));
			message = NLS.bind(pattern, productVersion);
		} else {
			String pattern = (Messages.getString("DB2iProvider.VersionNotSupportedNonStrict"));
			// 6 and 1 here must stay equal to BASE_MAJOR_VERSION and BASE_MINOR_VERSION, or the
			// message will report a different minimum from the one checked.
			message = NLS.bind(pattern, productVersion, 6, 1);
		}
		return message;
	} 

	@Override
	protected void assertRequiredJDBCDriverVersion(Connection c) throws TeamRepositoryException, SQLException {
		logDebugJDBCDriverVersionMessage(c);
	}

	/**
	 * @return <code>true</code>, indicating this DB includes character columns in table creation text.
	 * These strings must be converted to the instance CCSID to ensure correctly encoded storage of 
	 * non-ASCII characters.
	 */
	@Override
	protected boolean requiresColumnEncoding() {
		return true;
	}

	/*
	 * Character column types get CCSID 1208 (UTF-8); other types get no encoding.
	 */
	@Override
	protected String getColumnEncodingToAppend(IColumn aCol) {
		String colDbType = aCol.getDbType().toUpperCase(Locale.ROOT);
		// A prefix match on the upper-cased type also covers forms such as VARCHAR(n), CLOB(n) and
		// CHAR(n).
		if (colDbType.startsWith(VARCHAR) || colDbType.startsWith(DB2I_CLOB) || colDbType.startsWith(CHAR)) {
			return CCSID_1208;
		}
		return null;
	}

	@Override
	protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
	}

	@Override
	protected void updateDatabaseConfig(Connection connection, String key, int value) throws SQLException {
	}
	
	@Override
	protected IJDBCLocation createLocationFromUrl(String location) throws TeamRepositoryException {
		return new ICLocation(location, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
	}
	
	public class ICLocation extends BasicJDBCLocation {
		public ICLocation() {
		}
		
		public ICLocation(String locationString, String parsingTemplate, String jdbcStringTemplate,
				String uniqueLocationTemplate, String maskedLocationTemplate) throws TeamRepositoryException {
			super(locationString, parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
		}
		
		/**
		 * The masked and unique templates resolve their schema name placeholder through this
		 * getter, which returns the provider's single schema name.
		 */
		public String getDB2iSchemaName() {
			return Db2iProvider.this.getSingleSchemaName();
		}
	}
	
	@Override
	protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
	}

	@Override
	protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
	}

	
	@Override
	public Properties dbConnectionProperties() {
		return new Properties();
	}

	@Override
	protected boolean supportsTablespaces() {
		return false;
	}

	@Override
	protected boolean supportsTempTablespaces() {
		return false;
	}
	
	@Override
	public boolean prepareConnectionForLargeInListValueTempTable(Connection c) throws SQLException
	{
		// The temp table work needs a writable connection. The open transaction is committed
		// before the read-only flag changes, and the old flag is returned so it can be given back
		// to the reset call.
		boolean isReadOnlyFlag = c.isReadOnly();
		if (isReadOnlyFlag) {
			c.commit();
			c.setReadOnly(false);
		}
		return isReadOnlyFlag;
	}

	@Override
	public void resetConnectionForLargeInListValueTempTable(Connection c, boolean isReadOnlyFlag) throws SQLException
	{
		// Only a connection that was read-only before gets committed and set read-only again.
		if (isReadOnlyFlag) {
			c.commit();
			c.setReadOnly(isReadOnlyFlag);
		}
	}

	@Override
	public String[] getLockTableQueries() {
		return new String[0];
	}
	
	/**
	 * Prepends a SET SCHEMA statement for the single schema to the generated statements.
	 * 
	 * @param key
	 * @param enablePartitioning
	 * @return
	 */
	@Override
	protected List<String> generateStatements(IPrimaryKey key, boolean enablePartitioning) {
		List<String> allStatements = new ArrayList<String>();
		allStatements.add(String.format("SET SCHEMA %s", getSingleSchemaName()));
		allStatements.addAll(super.generateStatements(key, enablePartitioning));
		return allStatements;
	}

	/**
	 * Prepends a SET SCHEMA statement for the single schema to the generated statements.
	 * 
	 * @param table
	 * @param enablePartitioning
	 * @param includePrimaryKeyStatements
	 * @return
	 * @throws TeamRepositoryException 
	 */
	@Override
	protected List<String> generateStatements(ITable table, boolean enablePartitioning, boolean includePrimaryKeyStatements) throws TeamRepositoryException {
		List<String> allStatements = new ArrayList<String>();
		allStatements.add(String.format("SET SCHEMA %s", getSingleSchemaName()));
		allStatements.addAll(super.generateStatements(table, enablePartitioning, includePrimaryKeyStatements));
		return allStatements;
	}

	/**
	 * Prepends a SET SCHEMA statement for the single schema to the generated statements.
	 * 
	 * @param view
	 * @return
	 */
	@Override
	protected List<String> generateStatements(IView view) {
		List<String> allStatements = new ArrayList<String>();
		allStatements.add(String.format("SET SCHEMA %s", getSingleSchemaName()));
		allStatements.addAll(super.generateStatements(view));
		return allStatements;
	}

	@Override
	public String getJDBCDriverFilePath() {
		// The value is null when the system property is not set.
		return System.getProperty(DB2I_JDBC_PROPERTY_NAME);
	}

	/**
	 * Reads the indexes and primary keys of the tables in the single schema, using the
	 * Db2i catalog views QSYS2.SYSINDEXES, QSYS2.SYSKEYS and QSYS2.SYSCST.
	 */
	@Override
	public void getIndexDescriptorAndKeyMapForSchema(Connection c, String schemaName,
			String jazzTableMapTable, String tableMapTableNameCol,
			String tableMapSchemaNameCol,
			Map<String, Map<IndexDescriptor, String>> indexMap,
			Map<String, String> keyMap) throws SQLException 
	{
		StringBuilder q = new StringBuilder();
		q.append("select idx.INDEX_NAME, idx.TABLE_NAME, idx.IS_UNIQUE, idxcol.COLUMN_NAME from ");
		q.append("QSYS2.SYSINDEXES idx join QSYS2.SYSKEYS idxcol on idx.INDEX_NAME = idxcol.INDEX_NAME "
				+ "and idx.INDEX_SCHEMA = idxcol.INDEX_SCHEMA join ");
		q.append(jazzTableMapTable);
		q.append(" jtm on idx.TABLE_NAME = jtm.");
		q.append(tableMapTableNameCol);
		// The first parameter is always the single schema name; the table map schema filter
		// becomes parameter 2 only when schemaName is not null.
		q.append(" where idx.INDEX_SCHEMA = idx.TABLE_SCHEMA and idx.INDEX_SCHEMA = ? ");
		if (schemaName != null) {
			q.append("and jtm.");
			q.append(tableMapSchemaNameCol);
			q.append(" = ? ");
		}
		q.append("order by idx.TABLE_NAME, idx.INDEX_NAME, idxcol.ORDINAL_POSITION asc");
		/*
		 * The rows are ordered by table and index, so IndexDescriptors are built up
		 * while iterating over them.
		 */
		String singleSchemaNameString = getSingleSchemaName();
		PreparedStatement ps = c.prepareStatement(q.toString());
		try {
			ps.setString(1, singleSchemaNameString);
			if (schemaName != null) {
				ps.setString(2, schemaName);
			}
			ResultSet rs = ps.executeQuery();
			try {
				String curTableName = null;
				Map<IndexDescriptor, String> indices = null;
				String curIndexName = null;
				IndexDescriptor curIndexDescriptor = null;
				// This grouping relies on the ORDER BY above: each change of index or table name
				// closes the previous group, so rows of one index must arrive together and in
				// column order.
				while (rs.next()) {
					String indName = rs.getString(1);
					String tabName = rs.getString(2);
					String uniqueRule = rs.getString(3);
					boolean isUnique;
					// Only the catalog values U and D are recognised; any other value stops the
					// read with an exception rather than guessing uniqueness.
					if (uniqueRule.equals("U")) {
						isUnique = true;
					} else if (uniqueRule.equals("D")) {
						isUnique = false;
					} else {
						throw new IllegalArgumentException("Unknown unique rule " + uniqueRule);
					}
					String colName = rs.getString(4);
					/*
					 * Handle the case when we start a new index descriptor
					 */
					if (!indName.equals(curIndexName)) {
						if (curIndexName != null) {
							indices.put(curIndexDescriptor, curIndexName);
						}
						curIndexName = indName;
						curIndexDescriptor = new IndexDescriptor();
						curIndexDescriptor.setName(indName);
						curIndexDescriptor.setUnique(isUnique);
					}
					/*
					 * Handle the case when we start a new set of indices (on new table)
					 */
					if (!tabName.equals(curTableName)) {
						if (curTableName != null) {
							indexMap.put(curTableName, indices);
						}
						curTableName = tabName;
						indices = new HashMap<IndexDescriptor, String>();
					}
					
					// Columns are appended in ORDINAL_POSITION order, which gives the key order of
					// the index.
					curIndexDescriptor.getColumns().add(colName);
				}
				// curIndexName is still null only when the query returned no rows, and then
				// indexMap is left untouched.
				if (curIndexName != null) {
					/*
					 * Now that the loop is done, we add the indices for the last table
					 */
					indices.put(curIndexDescriptor, curIndexName);
					indexMap.put(curTableName, indices);
				}
				// The first statement and result set are closed and nulled before being reused for
				// the primary key query, so the finally blocks never close an object twice.
				rs.close();
				rs = null;
				ps.close();
				ps = null;
				q.setLength(0);
				/*
				 * Primary key constraints of the tables.
				 */
				q.append("select c.CONSTRAINT_NAME, c.TABLE_NAME from QSYS2.SYSCST c join ");
				q.append(jazzTableMapTable);
				q.append(" jtm on c.TABLE_NAME = jtm.");
				q.append(tableMapTableNameCol);
				q.append(" where c.CONSTRAINT_TYPE = 'PRIMARY KEY' and c.CONSTRAINT_SCHEMA = c.TABLE_SCHEMA "
						+ "and c.CONSTRAINT_SCHEMA = ?");
				if (schemaName != null) {
					q.append(" and jtm.");
					q.append(tableMapSchemaNameCol);
					q.append(" = ?");
				}
				ps = c.prepareStatement(q.toString());
				ps.setString(1, singleSchemaNameString);
				if (schemaName != null) {
					ps.setString(2, schemaName);
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					String pkName = rs.getString(1);
					String tbName = rs.getString(2);
					// One primary key per table is expected; a second row for the same table would
					// replace the first.
					keyMap.put(tbName, pkName);
				}
				rs.close();
				rs = null;
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
					}
				}
			}
			ps.close();
			ps = null;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}
	
	@Override
	public void setConnectionProperty(String key, String value) {
		if ( CONFIG_PROPERTY_DB_DB2I_SCHEMA_NAME.equals(key) ) {
			// Stored in upper case, the same way getSingleSchemaName caches it, so both paths give
			// the same form of the name.
			singleSchemaName = value.toUpperCase(Locale.ROOT);
		}
		else {
			super.setConnectionProperty(key, value);
		}
	}

	@Override
	public boolean isConnectionAffectedByServiceProperties(String serviceClassName) {
		// A service property set under this provider's own class name always counts as affecting
		// the connection.
		if (this.getClass().getName().equals(serviceClassName)) {
			return true;
		}
		return super.isConnectionAffectedByServiceProperties(serviceClassName);
	}

	@Override
	public boolean isRowVersioned(Connection c) throws SQLException {
		return false;
	}

	/*
	 * Db2i uses STRIP for trimming.
	 */
	@Override
	public String getTrimOperator() {
		return "STRIP";
	}

	@Override
	public String getValuesTableExpression(List<List<String>> values) {
		int count = values.size();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			buffer.append(getIndividualValuesExpression(values.get(i)));
			// Rows are joined with UNION, so the result holds no duplicate rows; an empty list
			// gives a single space.
			if (i < count - 1) {
				buffer.append(" ").append("UNION").append(" ");
			}
		}
		buffer.append(" ");
		return buffer.toString();
	}
	
	/*
	 * Generates a SELECT of the given values from sysibm.sysdummy1 for a single row. 
	 */
	protected String getIndividualValuesExpression(List<String> values) {
		int count = values.size();
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT").append(" ");
		for (int i = 0; i < count; i++) {
			String value = values.get(i);
			// Each value goes through convertInputStringData before it is placed in the SELECT
			// list.
			String convertedValue = convertInputStringData(value);
			buffer.append(convertedValue);
			if (i < count - 1) {
				buffer.append(", ");
			}
		}
		buffer.append(" ");
		buffer.append("FROM").append(" ");
		// SYSDUMMY1 already includes spaces on both sides, so nothing more needs to be added
		// around it.
		buffer.append(SYSDUMMY1);
		return buffer.toString();
	}
	
	@Override
	public String selectValuesTableExpression(List<List<String>> values) {
		return getValuesTableExpression(values);
	}
	
	@Override
	protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
	}

	@Override
	public boolean isAddForMixedDataOn32kCastOnInputArgs() {
		// Casting is on by default and is turned off only by setting the disable property to true.
		return !getBooleanConfigProperty(TSP_disableForMixedDataOn32kCastOnInputArgs);
	}

	@Override
	public String getArgumentWithCastIfNecessary(String dbType) {
		return getArgumentWithCast(dbType);
	}

	@Override
	public boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException
	{
		return false;
	}

	@Override
	public boolean reenableLogging(String tableName, Connection connection) throws SQLException
	{
		return false;
	}

	@Override
	public boolean supportsDisablingLoggingOnCurrentTransaction()
	{
		return false;
	}
	
	@Override
	public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection c, IIndex index)
			throws SQLException 
	{
		return null;
	}
	
	/*
	 * We don't use Tablespaces. 
	 */
	@Override
	protected String getIndexTablespaceName()
	{
		return null;
	}
	
	/*
	 * We don't use Tablespaces. 
	 */
	@Override
	protected String getLOBTablespaceName() {
		return null;
	}
	
	@Override
	public void addColumn(IColumn column, DBStringBuffer buffer) {
		// Only the column name and type are emitted; no default or nullability clause is added.
		buffer.add().space().append("COLUMN").space(column.getName()).space(column.getDbType());
	}

	@Override
	public boolean canNarrowColumns() {
		return false;
	}

	@Override
	public boolean canMakeColumnsNonNullable() {
		return false;
	}

	/**
	 * Returns a null cast to the given type.
	 * 
	 * @param dbType The type to cast to.
	 * @return The SQL chunk.
	 */
	@Override
	public String getNullForSelectWithCastIfNecessary(String dbType)
	{
		return new StringBuilder("cast(null as ").append(dbType).append(")").toString();
	}
	
	/**
	 * Checks whether the table is partitioned, using SYSIBM.SYSPARTITIONSTAT.
	 * If the check fails, the table is considered non partitioned.
	 * 
	 *  @throws TeamRepositoryException
	 */
	@Override
	public boolean isTablePartitioned(ITable table, Connection c) throws TeamRepositoryException 
	{
		String schemaName = getSchemaName(table);
		// This cast assumes that every ITable passed in is a Table.
		String tableName = ((Table)table).getDbName();
		// Any SQLException leaves the result false, so a failed check is treated as a
		// non-partitioned table.
		boolean result = false; 
		String sql = "SELECT count(1) FROM SYSIBM.SYSPARTITIONSTAT "
				+ " WHERE TABLE_SCHEMA = ? AND table_name = ? "
				+ " AND PARTITION_TYPE IN ('H', 'R', 'D') ";
	
		debug("In isTablePartitioned. schemaName: {0}, tableName: {1}, sql: {2}",schemaName,tableName,sql);
		try (PreparedStatement st = c.prepareStatement(sql);
			) {
			st.setString(1, schemaName);
			st.setString(2, tableName);
			
			try (ResultSet rs = st.executeQuery();
			) {
				if (rs.next()) {
					if (rs.getInt(1) > 0) {
						result = true;
					}
				}
			}
		} 
		catch (SQLException e) {
			error(e, "Exception occcured while checking whether table is partitioned or not. Will consider it as non Partitioned");
		}
		return result;
	}

	/*
	 * The partition names share a prefix made of "JZ_" and a random string, followed by the partition number. 
	 */
	@Override
	protected List<String> computePartitionNames(ITable table, List<PartitionRange> partitionRanges) {
		
		// An empty or null range list is rejected here rather than yielding an empty name list.
		if(partitionRanges ==null || partitionRanges.isEmpty()) {
			throw new IllegalArgumentException("PartitionRanges cannot be null or empty!");
		}
		int numberOfPartitions = partitionRanges.size();
		
		List<String> partitionNames = new ArrayList<>(numberOfPartitions);
		String prefix = getPartitionNamePrefix(partitionRanges);
		
		// Partition numbers start at 1, and the list keeps the order of partitionRanges, so the
		// n-th name belongs to the n-th range.
		for(int index = 0; index < partitionRanges.size(); index++) {
			partitionNames.add(prefix + (index+1));
		}
		
		return partitionNames;
	}

	/**
	 * The prefix plus the largest partition number stays within 10 characters; e.g. 12 ranges give
	 * a random part of 10 - 3 - 2 = 5 characters, so names run from JZ_XXXXX1 to JZ_XXXXX12. With
	 * 10^7 or more ranges the random part is empty and the prefix is only "JZ_".
	 */
	private String getPartitionNamePrefix(List<PartitionRange> partitionRanges) {
		String jzPrefix = "JZ_";
		int maxNumberOfCharAllowedInPrefix = 10;
		int randomStringLength = maxNumberOfCharAllowedInPrefix - jzPrefix.length() -  String.valueOf(partitionRanges.size()).length() ;

		// The random part is upper-cased so the names match the upper-case form that unquoted
		// identifiers take in the catalog.
		String randomString = randomStringLength > 0 
				? RandomStringUtils.randomAlphanumeric(randomStringLength).toUpperCase()
				: "";
		return jzPrefix + randomString;
	}
	
}
