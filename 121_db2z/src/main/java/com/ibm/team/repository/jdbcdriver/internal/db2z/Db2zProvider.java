/*
 * Adapts the DB2 provider to a z/OS database whose name comes from the db.db2.dsn.dbname
 * configuration property. Catalog queries on SYSIBM tables, filtered by that name, back the
 * table-ownership check, the tablespace lookups used for RUNSTATS, and the encoding and
 * buffer-pool validation. During schema generation, generateStatements(ISchema) first parses the
 * inline-length configuration, once, into _columnLengthMapping. getColumnInlineStatementToAppend
 * then reads that map for each BLOB column. Many base hooks are overridden to return false, null
 * or empty values, which switches those features off. The inner ICLocation exposes the configured
 * database name to the location templates.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2z;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jdbcdriver.internal.db2.Db2Provider;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.IPrimaryKey;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.query.crud.util.LegacyCollectionUtilities;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An implementation of IDbProvider specific to DB2 - z/OS
 * 
 */
public class Db2zProvider extends Db2Provider {
	

	public Db2zProvider() {
		super();
	}

	@Override
	public IDbProviderInfo getProviderInfo() {
		// A new info object is built on every call; nothing is cached.
		return new Db2zProviderInfo();
	}
	/**
	 * Message keys, resolved through Messages.getString and then filled in with NLS.bind, where
	 * the first argument and the Object[] supply the placeholders.
	 */
	private static final String NLS_ERROR_BUFFERPPOL_PAGESIZE = "Db2zProvider.ErrorWithBufferPoolPageSize"; //$NON-NLS-1$
	private static final String NLS_ERROR_VALIDATING_PAGE_SIZE = "Db2zProvider.ErrorValidatingPageSize"; //$NON-NLS-1$
	private static final String NLS_ERROR_FAILED_TO_COMMIT = "Db2zProvider.FailedToCommit"; //$NON-NLS-1$
	private static final String NLS_ERROR_FAILED_TO_FIND_TABLESPACE = "Db2zProvider.FailedToFindTablespace"; //$NON-NLS-1$
	private static final String NLS_ERROR_FAILED_TO_FIND_LOB_TABLESPACE = "Db2zProvider.FailedToFindLobTablespace"; //$NON-NLS-1$
	private static final String NLS_ERROR_STATISTIC_COLLECTION_FAILED = "Db2zProvider.StatisticCollectionFailed"; //$NON-NLS-1$
	private static final String NLS_ERROR_WRONG_CODE_PAGE = "Db2zProvider.CodePageIsWrong"; //$NON-NLS-1$
	private static final String NLS_ERROR__CODE_PAGE_NOT_DETECTED = "Db2zProvider.CodePageCouldNotBeDetected"; //$NON-NLS-1$
	private static final String NLS_ERROR_DB_VERSION_INCORRECT = "Db2zProvider.DBVersionIncorrect"; //$NON-NLS-1$
	private static final String NLS_ERROR_FAILED_TO_CHECK_SCHEMA = "Db2zProvider.FailedToCheckSchema"; //$NON-NLS-1$
	private static final String NLS_ERROR_SCHEMA_AND_DATABASE_NAME_DONT_MATCH = "Db2zProvider.SchemaAndDatabaseNameDontMatch"; //$NON-NLS-1$
	private static final String NLS_WARNING_PAGE_SIZE_LOWER_16K = "DB2zProvider.DbPageSize16KWarn";//$NON-NLS-1$
	private static final String NLS_ERROR_DB_DOES_NOT_EXISTS = "DB2zProvider.DbDoesNotExist";//$NON-NLS-1$
	private static final String NLS_ERROR_CANNOT_PARSE_MAPPING = "DB2zProvider.InvalidColumnMapping";//$NON-NLS-1$

    /**
     * Both properties are read through getStringConfigProperty on every access, so each call sees
     * the current configuration value.
     */
    private static final String CONFIG_PROPERTY_DB_DB2_DSN_DBNAME = "db.db2.dsn.dbname"; //$NON-NLS-1$
    /**
     * Expected format is whitespace-separated "name:length" pairs, where name is matched as a
     * suffix of schema.table.column; see parseColumntoLengthMapping.
     */
    private static final String CONFIG_PROPERTY_DB_DB2_COLUMN_LENGTH_MAPPING = "db.db2.columns.inline.length"; //$NON-NLS-1$

	/**
	 * The four templates are handed unchanged to ICLocation. The masked form replaces the password
	 * with xxxxx, so the location can be shown without it. The ${dB2zSchemaName} placeholder
	 * shares its name with ICLocation.getDB2zSchemaName.
	 */
	private static final String PARSE_STRING_TEMPLATE = "${0}//${address}/${1}password=${password};${2}"; //$NON-NLS-1$
	private static final String JDBC_STRING_TEMPLATE = null;
	private static final String UNIQUE_STRING_TEMPLATE = "db2z:/${address}/${dB2zSchemaName}"; //$NON-NLS-1$
	private static final String MASKED_STRING_TEMPLATE = "${0}//${address}/${dB2zSchemaName}/${1}password=xxxxx;${2}";//$NON-NLS-1$

	/**
	 * Compared case-insensitively against SYSIBM.SYSDATABASE.ENCODING_SCHEME in
	 * assertUTF8Encoding.
	 */
	private static final String REQUIRED_CODEPAGE = "U"; //$NON-NLS-1$

	// templates for executing DECLARE
	private static final String DECLARE_TEMP_TABLE = "DECLARE GLOBAL TEMPORARY TABLE "; //$NON-NLS-1$
	/**
	 * ON COMMIT PRESERVE ROWS keeps the declared temporary table's rows across commits, instead of
	 * emptying them at each commit.
	 */
	private static final String PRESERVE_ROWS = " ON COMMIT PRESERVE ROWS"; //$NON-NLS-1$

	// ISO 639 language codes mapped to DB2 z/OS UCA 4.0.0 collation names
	public static final String ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_NAMES =
		"UNKNOWN UCA400R1_LEN " + //$NON-NLS-1$
		"AF UCA400R1_LAF " + //$NON-NLS-1$
		"AM UCA400R1_LAM " + //$NON-NLS-1$
		"AR UCA400R1_LAR " + //$NON-NLS-1$
		"BE UCA400R1_LBE " + //$NON-NLS-1$
		"BG UCA400R1_LBG " + //$NON-NLS-1$
		"BN UCA400R1_LBN " + //$NON-NLS-1$
		"CA UCA400R1_LCA " + //$NON-NLS-1$
		"CS UCA400R1_LCS " + //$NON-NLS-1$
		"DA UCA400R1_LDA " + //$NON-NLS-1$
		"DE UCA400R1_LDE " + //$NON-NLS-1$
		"EL UCA400R1_LEL " + //$NON-NLS-1$
		"EN UCA400R1_LEN " + //$NON-NLS-1$
		"EO UCA400R1_LEO " + //$NON-NLS-1$
		"ES UCA400R1_LES " + //$NON-NLS-1$
		"ET UCA400R1_LET " + //$NON-NLS-1$
		"EU UCA400R1_LEU " + //$NON-NLS-1$
		"FA UCA400R1_LFA " + //$NON-NLS-1$
		"FI UCA400R1_LFI " + //$NON-NLS-1$
		"FO UCA400R1_LFO " + //$NON-NLS-1$
		"FR UCA400R1_LFR " + //$NON-NLS-1$
		"GA UCA400R1_LGA " + //$NON-NLS-1$
		"GL UCA400R1_LGL " + //$NON-NLS-1$
		"GU UCA400R1_LGU " + //$NON-NLS-1$
		"GV UCA400R1_LGV " + //$NON-NLS-1$
		"HE UCA400R1_LHE " + //$NON-NLS-1$
		"HI UCA400R1_LHI " + //$NON-NLS-1$
		"HR UCA400R1_LHR " + //$NON-NLS-1$
		"HU UCA400R1_LHU " + //$NON-NLS-1$
		"HY UCA400R1_LHY " + //$NON-NLS-1$
		"ID UCA400R1_LID " + //$NON-NLS-1$
		"IS UCA400R1_LIS " + //$NON-NLS-1$
		"IT UCA400R1_LIT " + //$NON-NLS-1$
		"IW UCA400R1_LIW " + //$NON-NLS-1$
		"JA UCA400R1_LJA " + //$NON-NLS-1$
		"KL UCA400R1_LKL " + //$NON-NLS-1$
		"KN UCA400R1_LKN " + //$NON-NLS-1$
		"KO UCA400R1_LKO " + //$NON-NLS-1$
		"KW UCA400R1_LKW " + //$NON-NLS-1$
		"LT UCA400R1_LLT " + //$NON-NLS-1$
		"LV UCA400R1_LLV " + //$NON-NLS-1$
		"MK UCA400R1_LMK " + //$NON-NLS-1$
		"MR UCA400R1_LMR " + //$NON-NLS-1$
		"MT UCA400R1_LMT " + //$NON-NLS-1$
		"NB UCA400R1_LNB " + //$NON-NLS-1$
		"NL UCA400R1_LNL " + //$NON-NLS-1$
		"NN UCA400R1_LNN " + //$NON-NLS-1$
		"OM UCA400R1_LOM " + //$NON-NLS-1$
		"PL UCA400R1_LPL " + //$NON-NLS-1$
		"PT UCA400R1_LPT " + //$NON-NLS-1$
		"RO UCA400R1_LRO " + //$NON-NLS-1$
		"RU UCA400R1_LRU " + //$NON-NLS-1$
		"SH UCA400R1_LSH " + //$NON-NLS-1$
		"SK UCA400R1_LSK " + //$NON-NLS-1$
		"SL UCA400R1_LSL " + //$NON-NLS-1$
		"SO UCA400R1_LSO " + //$NON-NLS-1$
		"SQ UCA400R1_LSQ " + //$NON-NLS-1$
		"SR UCA400R1_LSR " + //$NON-NLS-1$
		"SV UCA400R1_LSV " + //$NON-NLS-1$
		"SW UCA400R1_LSW " + //$NON-NLS-1$
		"TA UCA400R1_LTA " + //$NON-NLS-1$
		"TE UCA400R1_LTE " + //$NON-NLS-1$
		"TH UCA400R1_LTH " + //$NON-NLS-1$
		"TI UCA400R1_LTI " + //$NON-NLS-1$
		"TR UCA400R1_LTR " + //$NON-NLS-1$
		"UK UCA400R1_LUK " + //$NON-NLS-1$
		"VI UCA400R1_LVI " + //$NON-NLS-1$
		"ZH UCA400R1_LZH" //$NON-NLS-1$
		;
		
	
    /**
     * Same layout as the table above: space-separated pairs of a language code and a collation
     * name. This table also contains a K1 entry.
     */
    public static final String ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_1_NAMES = 
    	"UNKNOWN UCA410_LEN " + //$NON-NLS-1$
    	"AF UCA410_LAF " + //$NON-NLS-1$
    	"AM UCA410_LAM " + //$NON-NLS-1$
    	"AR UCA410_LAR " + //$NON-NLS-1$
    	"BE UCA410_LBE " + //$NON-NLS-1$
    	"BG UCA410_LBG " + //$NON-NLS-1$
    	"BN UCA410_LBN " + //$NON-NLS-1$
    	"CA UCA410_LCA " + //$NON-NLS-1$
    	"CS UCA410_LCS " + //$NON-NLS-1$
    	"DA UCA410_LDA " + //$NON-NLS-1$
    	"DE UCA410_LDE " + //$NON-NLS-1$
    	"EL UCA410_LEL " + //$NON-NLS-1$
    	"EN UCA410_LEN " + //$NON-NLS-1$
    	"EO UCA410_LEO " + //$NON-NLS-1$
    	"ES UCA410_LES " + //$NON-NLS-1$
    	"ET UCA410_LET " + //$NON-NLS-1$
    	"EU UCA410_LEU " + //$NON-NLS-1$
    	"FA UCA410_LFA " + //$NON-NLS-1$
    	"FI UCA410_LFI " + //$NON-NLS-1$
    	"FO UCA410_LFO " + //$NON-NLS-1$
    	"FR UCA410_LFR " + //$NON-NLS-1$
    	"GA UCA410_LGA " + //$NON-NLS-1$
    	"GL UCA410_LGL " + //$NON-NLS-1$
    	"GU UCA410_LGU " + //$NON-NLS-1$
    	"GV UCA410_LGV " + //$NON-NLS-1$
    	"HE UCA410_LHE " + //$NON-NLS-1$
    	"HI UCA410_LHI " + //$NON-NLS-1$
    	"HR UCA410_LHR " + //$NON-NLS-1$
    	"HU UCA410_LHU " + //$NON-NLS-1$
    	"HY UCA410_LHY " + //$NON-NLS-1$
    	"ID UCA410_LID " + //$NON-NLS-1$
    	"IS UCA410_LIS " + //$NON-NLS-1$
    	"IT UCA410_LIT " + //$NON-NLS-1$
    	"IW UCA410_LIW " + //$NON-NLS-1$
    	"JA UCA410_LJA " + //$NON-NLS-1$
    	"KL UCA410_LKL " + //$NON-NLS-1$
    	"KN UCA410_LKN " + //$NON-NLS-1$
    	"KO UCA410_LKO " + //$NON-NLS-1$
    	"K1 UCA410_LK1 " + //$NON-NLS-1$
    	"KW UCA410_LKW " + //$NON-NLS-1$
    	"LT UCA410_LLT " + //$NON-NLS-1$
    	"LV UCA410_LLV " + //$NON-NLS-1$
    	"MK UCA410_LMK " + //$NON-NLS-1$
    	"MR UCA410_LMR " + //$NON-NLS-1$
    	"MT UCA410_LMT " + //$NON-NLS-1$
    	"NB UCA410_LNB " + //$NON-NLS-1$
    	"NL UCA410_LNL " + //$NON-NLS-1$
    	"NN UCA410_LNN " + //$NON-NLS-1$
    	"OM UCA410_LOM " + //$NON-NLS-1$
    	"PL UCA410_LPL " + //$NON-NLS-1$
    	"PT UCA410_LPT " + //$NON-NLS-1$
    	"RO UCA410_LRO " + //$NON-NLS-1$
    	"RU UCA410_LRU " + //$NON-NLS-1$
    	"SH UCA410_LSH " + //$NON-NLS-1$
    	"SK UCA410_LSK " + //$NON-NLS-1$
    	"SL UCA410_LSL " + //$NON-NLS-1$
    	"SO UCA410_LSO " + //$NON-NLS-1$
    	"SQ UCA410_LSQ " + //$NON-NLS-1$
    	"SR UCA410_LSR " + //$NON-NLS-1$
    	"SV UCA410_LSV " + //$NON-NLS-1$
    	"SW UCA410_LSW " + //$NON-NLS-1$
    	"TA UCA410_LTA " + //$NON-NLS-1$
    	"TE UCA410_LTE " + //$NON-NLS-1$
    	"TH UCA410_LTH " + //$NON-NLS-1$
    	"TI UCA410_LTI " + //$NON-NLS-1$
    	"TR UCA410_LTR " + //$NON-NLS-1$
    	"UK UCA410_LUK " + //$NON-NLS-1$
    	"VI UCA410_LVI " + //$NON-NLS-1$
    	"ZH UCA410_LZH" //$NON-NLS-1$
    	;

    /**
     * JVM system property read by getJDBCDriverFilePath to locate the driver jar.
     */
    private static final String DB2Z_JDBC_PROPERTY_NAME = "DB2Z_JDBC"; //$NON-NLS-1$

	/**
	 * Padded with spaces so it can be concatenated straight after FROM; sysibm.sysdummy1 has
	 * exactly one row, so each SELECT from it yields one row.
	 */
	private static final String SYSDUMMY1 = " sysibm.sysdummy1 "; //$NON-NLS-1$

	/**
	 * Matched as a suffix of schema.table.column in getColumnInlineStatementToAppend; a match gets
	 * a fixed inline length of 20000.
	 */
	private static final String CONTENT_BYTES_COLUMN="REPOSITORY.CONTENT_STORAGE.CONTENT_BYTES"; //$NON-NLS-1$
	/**
	 * Pattern.pattern() returns the source regex, so these are just the strings "\\s" and ":",
	 * used as String.split arguments.
	 */
	private static final String _whitespace = Pattern.compile("\\s").pattern(); //$NON-NLS-1$
	private static final String _colon = Pattern.compile(":").pattern(); //$NON-NLS-1$

	/**
	 * Makes the mapping get parsed once per provider instance, on the first
	 * generateStatements(ISchema) call.
	 */
	private boolean _columnMappingInitialized = false;
	/**
	 * Column-name suffix to inline length; only lengths from 2 to 32000 are stored.
	 */
	private final Map<String,Integer> _columnLengthMapping = new HashMap<String,Integer>();
	@Override
	protected List<String> generateSchemaCreateStatements(ISchema schema) {
		// not used
		return Collections.emptyList();
	}

	@Override
	protected String getDropSchemaStatement(String schemaName)
			throws SQLException {
		// not used
		return null;
	}

	@Override
	public boolean doesTableOrViewExist(ITable table, Connection connection, boolean includeViews) throws TeamRepositoryException {
		// When the base check reports that the table is missing, no ownership check runs and false
		// is returned.
		boolean result = super.doesTableOrViewExist(table, connection, includeViews);
		// an existing table must also belong to the configured database
		if (result && !doesSchemaBelongToDatabase(table.getSchema().getName(),connection)) {
			// An existing table whose schema has no table in the configured database is treated as
			// an error rather than as "not found".
			String msg = NLS.bind(Messages.getString(NLS_ERROR_SCHEMA_AND_DATABASE_NAME_DONT_MATCH), table.getSchema().getName(), new Object[]{getDBName()});
			logger.error(msg);
			throw new TeamRepositoryException(msg);
		}
		return result;
	}
	
	/**
	 * Returns true if SYSTABLES holds at least one table created by schemaName in the configured
	 * database. It checks the schema as a whole, not the specific table. SQL failures are wrapped
	 * in a TeamRepositoryException.
	 */
	private boolean doesSchemaBelongToDatabase(String schemaName,Connection connection) throws TeamRepositoryException {
		String sql="Select DBNAME from SYSIBM.SYSTABLES where (CREATOR = ? AND DBNAME = ?)";//$NON-NLS-1$
		try {
			PreparedStatement queryStmt = connection.prepareStatement(sql);
			try {
				queryStmt.setString(1, schemaName);
				queryStmt.setString(2, getDBName());
				ResultSet ret = queryStmt.executeQuery();
				if (!ret.next()) {
					return false;
				}
				
			} finally {
				// Closing the statement also closes its ResultSet under JDBC rules, so ret needs
				// no separate close.
				queryStmt.close();
			}
			// Reached only when the query found a row, because the empty case returned inside the
			// try.
			return true;
		} catch (SQLException e) {
			String msg = Messages.getString(NLS_ERROR_FAILED_TO_CHECK_SCHEMA);
			throw TeamRepositoryExceptionHelper.wrapException(msg, e);
		}
	}

	private String getDBName() {
		return getStringConfigProperty(CONFIG_PROPERTY_DB_DB2_DSN_DBNAME);
	}

	private String getColumnLengthMapping() {
		return getStringConfigProperty(CONFIG_PROPERTY_DB_DB2_COLUMN_LENGTH_MAPPING);
	}
	
	/**
	 * With db.db2.dsn.dbname set to JAZZDB, this yields "DATABASE JAZZDB" instead of a named
	 * tablespace.
	 */
	protected String getTablespaceForTable(ITable table) {
		return String.format("DATABASE %s", getDBName()); //$NON-NLS-1$
	}
	
	@Override
	protected List<String> generateStatements(IPrimaryKey key) {
		// The base list is modified in place below, so it must be mutable.
		List<String> statements = super.generateStatements(key);
		String indexName = getIndexName(key);
		String tableName = getQualifiedName(key.getTable());
		String schemaName = getSchemaName(key.getTable().getSchema());
	
		List<? extends IColumn> columns = key.getColumns();
		// The capacity of 10 characters per column is only a sizing hint.
		StringBuffer sb = new StringBuffer(10*columns.size());
		for (int i=0;i<columns.size();i++) {
			if (i!=0) {
				sb.append(", "); //$NON-NLS-1$
			}
			sb.append(columns.get(i).getName());
		}
		// Example: key PK1 of schema S, with columns ITEM_ID and STATE_ID, gives "CREATE UNIQUE
		// INDEX S.PK1_CUSTOM_PRIMARY_KEY_INDEX ON <qualified table>(ITEM_ID, STATE_ID)".
		String indexStmt = new StringBuilder("CREATE UNIQUE INDEX ").append(schemaName).append(".").append(indexName).append(" ON ").append(tableName).append('(').append(sb).append(')').toString(); //$NON-NLS-1$ //$NON-NLS-2$
	    // Inserted at position 0 so the index is created before any of the base statements for the
	    // key run.
	    statements.add(0, indexStmt);
		return statements;
	}

	@Override
	protected String getIndexName(IPrimaryKey index) {
		// Example: key PK_ITEMS becomes PK_ITEMS_CUSTOM_PRIMARY_KEY_INDEX; a null key name becomes
		// "null_CUSTOM_PRIMARY_KEY_INDEX" through String.valueOf.
		return new StringBuilder(String.valueOf(index.getName())).append("_CUSTOM_PRIMARY_KEY_INDEX").toString(); //$NON-NLS-1$
	}
	

	@Override
	public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException {
		// The base preparation runs first, inside the caller's transaction, and the commit below
		// makes its work durable.
		super.prepareDbForInitialization(connection);
		try {
			// commit that transaction
			connection.commit();
		} catch (SQLException e) {
			// A failed commit is only logged as a warning, so initialization continues.
			logger.warn(Messages.getString(NLS_ERROR_FAILED_TO_COMMIT),e);
		}
	}

	protected boolean shouldCreateNewDataTablespace(Connection txConnection)
			throws TeamRepositoryException {
		// Always false: no new data tablespace is ever created.
		return false;
	}

	/**
	 * Intentionally empty; database configuration updates are skipped.
	 */
	protected void updateDatabaseConfig(Connection txConnection, String key,
			int value) throws SQLException {
		// do nothing
	}

	/**
	 * Reporting false keeps callers from setting up a deadlock monitor.
	 */
	protected boolean supportsDeadlockMonitor(Connection txConnection) {
		return false;
	}
	
    /**
     * Runs one RUNSTATS control statement through SYSPROC.DSNUTILS. Position 1 carries the utility
     * id JAZZRUNSTAT, 3 the control statement and 5 the utility name. Every other position from 2
     * to 41 gets an empty string, or 0 at the integer slots 4, 8, 11 and every third one up to 41.
     * SQL errors propagate to collectStatistics.
     */
    private void runRunstatsProcedure(Connection txConnection, String tablespaceName, String runStatsOptions) throws SQLException {
    	String empty = ""; //$NON-NLS-1$
    	// runs the RUNSTATS utility through the DSNUTILS stored procedure (41 parameters)
        String sql = 
        	"CALL SYSPROC.DSNUTILS(?, ?,?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";  //$NON-NLS-1$
        
        CallableStatement cstmt = txConnection.prepareCall(sql);

        cstmt.setString(1, "JAZZRUNSTAT");//$NON-NLS-1$
        cstmt.setString(2, empty);
        // Example: "JAZZDB.TS1" with " TABLE(ALL)" gives "RUNSTATS TABLESPACE JAZZDB.TS1
        // TABLE(ALL)"; the doubled space comes from the option's leading space.
        String parms = String.format("RUNSTATS TABLESPACE %s %s",tablespaceName,runStatsOptions); //$NON-NLS-1$
   
        cstmt.setString(3, parms);
        cstmt.setInt(4, 0);
    	cstmt.setString(5,               "RUNSTATS TABLESPACE"); //$NON-NLS-1$
    	cstmt.setString(6,              empty);
    	cstmt.setString(7,               empty);
          
    	cstmt.setInt(8,                    0);
    	cstmt.setString(9,             empty);
    	cstmt.setString(10,             empty);
    	 
    	cstmt.setInt(11, 0);
    	cstmt.setString(12,empty);
    	cstmt.setString(13,empty);
    	 
    	cstmt.setInt(14,0);
    	cstmt.setString(15,empty);
    	cstmt.setString(16,  empty);
     	 
    	cstmt.setInt(17,0);
    	cstmt.setString(18, empty);
    	cstmt.setString(19, empty);
    	 
    	cstmt.setInt(20,0);
    	cstmt.setString(21, empty);
    	cstmt.setString(22, empty);
           
    	cstmt.setInt(23,0);
    	cstmt.setString(24, empty);
    	cstmt.setString(25,  empty);
    	 
    	cstmt.setInt(26,0);
    	cstmt.setString(27, empty);
    	cstmt.setString(28,  empty);

    	cstmt.setInt(29,0);
    	cstmt.setString(30, empty);
    	cstmt.setString(31, empty);
   
    	cstmt.setInt(32,0);
    	cstmt.setString(33, empty);
    	cstmt.setString(34, empty);
   
    	cstmt.setInt(35,0);
    	cstmt.setString(36, empty);
    	cstmt.setString(37, empty);
         	 
    	cstmt.setInt(38,  0);
    	cstmt.setString(39, empty);
    	cstmt.setString(40, empty);
 
    	cstmt.setInt(41, 0);
    	try {
    		// The returned result set is not read; the call is made only for its side effect, and
    		// the statement is closed either way.
    		cstmt.executeQuery();  
    	} finally {
    		cstmt.close();
    	}
       }

	
	/**
	 * Looks up the tablespace holding the given table of schema in the configured database. With
	 * no catalog row it logs an error and returns null, which makes collectStatistics skip that
	 * table. SQL errors propagate.
	 */
	private String getTablespaceName(Connection connection,ISchema schema,ITable table) throws SQLException {
		String sql="Select TSNAME from SYSIBM.SYSTABLES where (NAME=? and CREATOR=? and DBNAME=?)";//$NON-NLS-1$
		
		PreparedStatement queryStmt = connection.prepareStatement(sql);
		try {
			queryStmt.setString(1, table.getName());
			queryStmt.setString(2, schema.getName());
			queryStmt.setString(3, getDBName());
			ResultSet ret = queryStmt.executeQuery();
			if (ret.next()) {
				return ret.getString(1);
			}
			String msg = NLS.bind(Messages.getString(NLS_ERROR_FAILED_TO_FIND_TABLESPACE),getQualifiedName(table), new Object[0]);
			logger.error(msg);
		} finally {
			queryStmt.close();
		}
		return null;
	}

	/**
	 * Finds the auxiliary table that stores the given LOB column via SYSAUXRELS, then that table's
	 * tablespace. Unlike getTablespaceName, the outer lookup is not filtered by DBNAME. A missing
	 * row is only a warning and yields null.
	 */
	private String getLOBTablespaceName(Connection connection,ISchema schema,ITable table, IColumn column) throws SQLException {
		String sql="Select TSNAME from SYSIBM.SYSTABLES where NAME=(SELECT AUXTBNAME from SYSIBM.SYSAUXRELS where (TBOWNER = ? and TBNAME=? and COLNAME=?))";//$NON-NLS-1$
		PreparedStatement queryStmt = connection.prepareStatement(sql);
		try {
			queryStmt.setString(1, schema.getName());
			queryStmt.setString(2, table.getName());
			queryStmt.setString(3, column.getName());
			ResultSet ret = queryStmt.executeQuery();
			if (ret.next()) {
				return ret.getString(1);
			}
			String msg = NLS.bind(Messages.getString(NLS_ERROR_FAILED_TO_FIND_LOB_TABLESPACE),getQualifiedName(table), new Object[]{column.getName()});
			logger.warn(msg);
		} finally {
			queryStmt.close();
		}
		return null;
	}

	/**
	 * Commits first, then runs table statistics and index statistics on each table's tablespace.
	 * For every column whose type contains LOB, it also runs index statistics on the column's
	 * auxiliary tablespace. The first SQLException ends the whole run, so later tables get no
	 * statistics. The error is logged, never thrown.
	 */
	public void collectStatistics(ISchema schema, Connection connection) {
		String runStatsOptionsColumnStatistics = " TABLE(ALL)";//$NON-NLS-1$
		String runStatsOptionsIndexStatistics = " INDEX(ALL)";//$NON-NLS-1$
		String runStatsOptionsIndexLOBStatistics = "INDEX";//$NON-NLS-1$
		try {
			// commit before collecting statistics
			connection.commit();

			for(ITable table: schema.getTables()) {
				String tablespaceName = getTablespaceName(connection, schema,table);		
				if (tablespaceName!=null) {
					// RUNSTATS needs the database-qualified name, e.g. database JAZZDB and
					// tablespace TS0001 give "JAZZDB.TS0001".
					String fullTablespaceName = new StringBuilder(String.valueOf(getDBName())).append('.').append(tablespaceName).toString();
					runRunstatsProcedure(connection, fullTablespaceName, runStatsOptionsColumnStatistics);
					runRunstatsProcedure(connection, fullTablespaceName, runStatsOptionsIndexStatistics);
					for(IColumn column: table.getColumns()) {
						// The case-insensitive match covers both BLOB and CLOB column types.
						if (column.getDbType().toUpperCase(Locale.ROOT).contains("LOB")) { //$NON-NLS-1$
							String tablespaceName1 = getLOBTablespaceName(connection,schema,table,column);
							if (tablespaceName1!=null) {
								String fullTablespaceName1 = new StringBuilder(String.valueOf(getDBName())).append('.').append(tablespaceName1).toString();
								runRunstatsProcedure(connection, fullTablespaceName1, runStatsOptionsIndexLOBStatistics);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			String msg = NLS.bind(Messages.getString(NLS_ERROR_STATISTIC_COLLECTION_FAILED),schema.getName(), new Object[0]);
			logger.error(msg,e);
		}
	}

	/**
	 * Only logs the JDBC driver version.
	 */
	@Override
	protected void assertRequiredJDBCDriverVersion(Connection c)
			throws TeamRepositoryException, SQLException {
		logDebugJDBCDriverVersionMessage(c);
	}

    @Override
    public void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The plain entry point passes strictChecking=false, so it never checks the version.
        assertRequiredVersion(connection, false);
    }
    
	/**
	 * If strict checking, check for required DB2 z/OS version - either 10, 11 or 12
	 */
    public void assertRequiredVersion(Connection connection,boolean strictChecking) throws TeamRepositoryException, SQLException {
    	if (!strictChecking)
    		return;
        DatabaseMetaData metadata = connection.getMetaData();
        int majorVersion = metadata.getDatabaseMajorVersion();
        // Majors 10, 11 and 12 pass regardless of the minor version; any other major, e.g. 13,
        // throws with both its major and minor in the message.
        if (majorVersion == 12) return;
        if (majorVersion == 11) return;
        if (majorVersion == 10) return;
        int minorVersion = metadata.getDatabaseMinorVersion();
        String message = NLS.bind(Messages.getString(NLS_ERROR_DB_VERSION_INCORRECT), majorVersion, new Object[]{minorVersion});
        throw new TeamRepositoryException(message);
    }

    public boolean supportsBatchUpdatesWithRowCounts(Connection conn) throws SQLException {
        // Callers therefore must not rely on per-row update counts from batch execution.
        return false;
    }

	@Override
	protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
		SQLException e = null;
		PreparedStatement querystatement;
		try {
			querystatement = connection.prepareStatement("SELECT ENCODING_SCHEME FROM SYSIBM.SYSDATABASE WHERE NAME = ?"); //$NON-NLS-1$
			try {
				querystatement.setString(1, this.getDBName());
				ResultSet values = querystatement.executeQuery();
				try {
					if (values.next()) {
						String codeset = values.getString(1);
						// ENCODING_SCHEME "U" denotes Unicode
						if (codeset == null || !codeset.equalsIgnoreCase(REQUIRED_CODEPAGE)) {
							String msg = NLS.bind(Messages.getString(NLS_ERROR_WRONG_CODE_PAGE), codeset, new Object[]{REQUIRED_CODEPAGE});
							// Thrown inside the try, but the catch handles only SQLException, so
							// this exception reaches the caller unchanged.
							throw new TeamRepositoryException(msg);
						}
						return;
					}
					String msg = NLS.bind(Messages.getString(NLS_ERROR_DB_DOES_NOT_EXISTS), this.getDBName(), new Object[0]);
					throw new TeamRepositoryException(msg);
				} finally {
					values.close();
				}
			} finally {
				querystatement.close();
			}
		} catch (SQLException exp) {
			e = exp;
		}
		// Reached only after an SQLException, because every other path above returns or throws.
		throw TeamRepositoryExceptionHelper.wrapException(Messages.getString(NLS_ERROR__CODE_PAGE_NOT_DETECTED), e);
	}

	@Override
	protected IJDBCLocation createLocationFromUrl(String url)
			throws TeamRepositoryException {
		// The null JDBC template is passed on as is to BasicJDBCLocation.
		return new ICLocation(url, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
	}

	/**
	 * A non-static inner class, so each instance reads the database name from the provider that
	 * created it.
	 */
	public class ICLocation extends BasicJDBCLocation {

		public ICLocation() {
			super();
		}

		public ICLocation(String locationString, String parsingTemplate,
				String jdbcStringTemplate, String uniqueLocationTemplate,
				String maskedLocationTemplate) throws TeamRepositoryException {
			super(locationString, parsingTemplate, jdbcStringTemplate,
					uniqueLocationTemplate, maskedLocationTemplate);
		}

		public String getDB2zSchemaName() {
			// Returns the configured database name (db.db2.dsn.dbname), not a schema from the
			// location string.
			return Db2zProvider.this.getDBName();
		}

	}

	protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
		// not checked on DB2 z/OS
	}

	/**
	 * The buffer pool name goes into the warning so the operator can see which pool is below 16K.
	 */
	private void logDatabaseNotUsing16KPageSize(String bpname) {
		final String template = Messages.getString(NLS_WARNING_PAGE_SIZE_LOWER_16K);
		final String errorMsg = NLS.bind(template, bpname, new Object[0]);
		logger.warn(errorMsg);
	}

	@Override
	protected void validateDatabasePageSize(Connection txConnection) throws TeamRepositoryException {
		PreparedStatement querystatement = null;
		String bpname=null;
		try {
			querystatement = txConnection.prepareStatement("SELECT BPOOL FROM SYSIBM.SYSDATABASE WHERE NAME= ?"); //$NON-NLS-1$
			querystatement.setString(1, getDBName());

			ResultSet values = querystatement.executeQuery();
			try {
				if (values.next())
					bpname = values.getString(1);			
			} finally { values.close(); } 
		} catch (SQLException e) {
			String msg = Messages.getString(NLS_ERROR_VALIDATING_PAGE_SIZE);
			throw TeamRepositoryExceptionHelper.wrapException(msg, e);
		} finally {
			try {
				// Close failures are ignored, so they cannot hide the outcome of the query.
				if (querystatement != null)
					querystatement.close();
			} catch (SQLException e) {
				// ignore
			}
		}
		
		String[] acceptableBPPrefixes1 = new String[] { "bp8k" }; //$NON-NLS-1$
		String[]  acceptableBPPrefixes4_rtc = new String[] { "bp16k", "bp32k" }; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (bpname==null) {
			String msg = Messages.getString(NLS_ERROR_VALIDATING_PAGE_SIZE);
			throw new TeamRepositoryException(msg);
		}

		for (String prefix : acceptableBPPrefixes1) {
			if (bpname.toLowerCase().startsWith(prefix)) {
				logDatabaseNotUsing16KPageSize(bpname);
				return;
			}
		}
		for (String prefix : acceptableBPPrefixes4_rtc) {
			if (bpname.toLowerCase(Locale.ROOT).startsWith(prefix)) {
				return;
			}
		}
		String msg = NLS.bind(Messages.getString(NLS_ERROR_BUFFERPPOL_PAGESIZE), bpname, new Object[0]);
		throw new TeamRepositoryException(msg);
	}
	

	/**
	 * Produces a DECLARE GLOBAL TEMPORARY TABLE statement for tempTableName with a single column,
	 * INPUT_ARG_COL, of the given type, followed by ON COMMIT PRESERVE ROWS.
	 */
	protected String createInputArgTempTableStatement(String tempTableName, String jdbcTypeName)  {
		JazzStringBuilder tempTableCreate = new JazzStringBuilder();
		tempTableCreate.append(DECLARE_TEMP_TABLE)
			.append(tempTableName).openParen()
			.append("INPUT_ARG_COL") //$NON-NLS-1$
			.space().append(jdbcTypeName)
			.closeParen()
			.append(PRESERVE_ROWS);

		return tempTableCreate.toString();
	}

	@Override
	public String[] getLockTableQueries() {
		// An empty array rather than null, so callers can loop over it without lock statements
		// being run.
		return new String[0];
	}

	@Override
	protected boolean supportsTempTablespaces() {
		// temp table spaces are not supported on z/OS
		return false;
	}

    @Override
    public String getJDBCDriverFilePath() {
        // System.getProperty returns null when DB2Z_JDBC is not set for the JVM.
        return System.getProperty(DB2Z_JDBC_PROPERTY_NAME);
    }


    @Override
    /**
     * Fills in the index descriptors of all non-primary-key indexes and the primary key names of the Jazz tables in the given schema.
     * 
     */
    public void getIndexDescriptorAndKeyMapForSchema(Connection c, String schema, String jazzTableMapTable, 
						     String tableMapTableNameCol, String tableMapSchemaNameCol, 
						     Map<String, Map<IndexDescriptor,String>> indexMap, Map<String,String> keyMap) throws SQLException {
	// A null schema is rejected before any SQL is built.
	if (schema == null) {
	    throw new IllegalArgumentException();
	}
	// Get all index information
	StringBuilder q = new StringBuilder();
	// The table-map table and its column names are spliced directly into the SQL; only the schema
	// is bound as a parameter.
	q.append("select idx.NAME, idx.TBNAME, idx.UNIQUERULE, idxcol.COLNAME from SYSIBM.SYSINDEXES idx join SYSIBM.SYSKEYS idxcol on idx.NAME = idxcol.IXNAME and idx.CREATOR = idxcol.IXCREATOR join "); //$NON-NLS-1$
	q.append(jazzTableMapTable);
	q.append(" jtm on idx.CREATOR = jtm."); //$NON-NLS-1$
	q.append(tableMapSchemaNameCol);
	q.append(" and idx.TBNAME = jtm."); //$NON-NLS-1$
	q.append(tableMapTableNameCol);
	// Excluding UNIQUERULE 'P' leaves primary-key indexes out. Ordering by table, index and COLSEQ
	// keeps each index's rows together and its columns in key order, which the grouping loop below
	// relies on.
	q.append(" where idx.UNIQUERULE <> 'P' and idx.CREATOR = idx.TBCREATOR and idx.CREATOR = ? order by idx.TBNAME, idx.NAME, idxcol.COLSEQ asc");	 //$NON-NLS-1$
	PreparedStatement ps = c.prepareStatement(q.toString());
	try {
	    ps.setString(1, schema);
	    ResultSet rs = ps.executeQuery();
	    try {
		String curTableName = null;
		HashMap<IndexDescriptor, String> indices = null;
		String curIndexName = null;
		IndexDescriptor curIndexDescriptor = null;
		while (rs.next()) {
		    String indName = rs.getString(1);
		    String tabName = rs.getString(2);
		    String uniqueRule = rs.getString(3);
		    boolean isUnique = false;
		    // U marks a unique index and D a duplicate-allowing one; any other rule aborts with
		    // IllegalArgumentException. With 'P' filtered out, no other value is expected from
		    // this query.
		    if (uniqueRule.equals("U")) { //$NON-NLS-1$
			isUnique = true;
		    } else if (uniqueRule.equals("D")) { //$NON-NLS-1$
			isUnique = false;
		    } else {
			throw new IllegalArgumentException(new StringBuilder("Unknown unique rule ").append(uniqueRule).toString());
		    }

		    String colName = rs.getString(4);
		    
		    // Example rows (IX1,T1,A), (IX1,T1,B), (IX2,T1,C), (IX3,T2,D) give T1 -> {IX1:[A,B],
		    // IX2:[C]} and T2 -> {IX3:[D]}. The index check runs before the table check so that a
		    // finished index is stored in the previous table's map before that map is replaced.
		    if (!indName.equals(curIndexName)) {
			if (curIndexName != null) {
			    indices.put(curIndexDescriptor,curIndexName);
			}
			curIndexName = indName;
			curIndexDescriptor = new IndexDescriptor();
			curIndexDescriptor.setName(indName);
			curIndexDescriptor.setUnique(isUnique);
		    }
		    
		    // On a table change, the previous table's completed map is published to indexMap and a
		    // fresh map is started for the new table.
		    if (!tabName.equals(curTableName)) {
			if (curTableName!=null) {
			    indexMap.put(curTableName,indices);
			}
			curTableName = tabName;
			indices = new HashMap<IndexDescriptor, String>();
		    }
		    
		    // Runs for every row, so each column is added to the descriptor current at this point,
		    // in COLSEQ order.
		    curIndexDescriptor.getColumns().add(colName);
		}
		
		// Flushes the last index and table, which the loop never publishes itself; with no rows at
		// all, indexMap stays untouched.
		if (curIndexName != null) {
		    indices.put(curIndexDescriptor,curIndexName);
		    indexMap.put(curTableName,indices);
		}
		rs.close();
		// Set to null after closing so the finally blocks do not close them a second time.
		rs = null;
		ps.close();
		ps = null;
		
		q.setLength(0);
		// The second query reuses the builder and the ps variable; it maps each mapped table to
		// the name of its primary-key constraint (TYPE 'P') in keyMap.
		q.append("select c.CONSTNAME, c.TBNAME from SYSIBM.SYSTABCONST c join ");
		q.append(jazzTableMapTable);
		q.append(" jtm on c.TBCREATOR = jtm.");
		q.append(tableMapSchemaNameCol);
		q.append(" and c.TBNAME = jtm.");
		q.append(tableMapTableNameCol);
		q.append(" where c.TYPE = 'P' and c.TBCREATOR = ?");
		ps = c.prepareStatement(q.toString());
		ps.setString(1, schema);
		rs = ps.executeQuery();
		while (rs.next()) {
		    String pkName = rs.getString(1);
		    String tbName = rs.getString(2);
		    // A table with more than one row would keep the last constraint name seen.
		    keyMap.put(tbName, pkName);
		}
		rs.close();
		rs = null;

	    } finally {
		// Only non-null when an exception occurred before the explicit close above.
		if (rs != null) {
		    try {
			rs.close();
		    } catch (SQLException ignore) { }
		}
	    }
	    // Closes the second statement on the normal path; the outer finally covers exceptional
	    // exits.
	    ps.close();
	    ps = null;
	} finally {
	    if (ps != null) {
		try {
		    ps.close();
		} catch (SQLException ignore) { }
	    }
	}

    }

    @Override
    public boolean requiresCommitToClearPendingDrop() {
        // True tells callers a commit is required before a pending drop takes effect.
        return true;
    }

	@Override
	protected Map<String, String> defaultISO639LanguageToCollationNames() {
		// The default collation lookup uses the UCA 4.0 table.
		return LegacyCollectionUtilities.getSymbolLookupMap(ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_NAMES);
	}

	@Override
	public boolean isRowVersioned(Connection connnection) throws SQLException {
		// Always false: rows are never treated as versioned.
		return false;
	}

	@Override
	public String getTrimOperator() {
		// STRIP is the trim function name inserted into generated SQL.
		return "STRIP"; //$NON-NLS-1$
	}
	
	/**
	 * Create and return a values table expression using the given values for
	 * the values clause: one SELECT from sysibm.sysdummy1 per row, joined with
	 * UNION. The column values are run through
	 * {@link #convertInputStringData(String)}.
	 */
	@Override
	public String getValuesTableExpression(List<List<String>> rows) {
		// Example: two rows [a1,a2] and [b1,b2] give "SELECT a1', 'a2' FROM  sysibm.sysdummy1
		// UNION SELECT b1', 'b2' FROM  sysibm.sysdummy1  " after conversion. An empty list gives a
		// single space.
		final int rowCount = rows.size();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < rowCount; i++) {
			result.append(getIndividualValuesExpression(rows.get(i)));
			if (i < rowCount - 1) {
				result.append(" "); //$NON-NLS-1$
				result.append("UNION"); //$NON-NLS-1$
				result.append(" "); //$NON-NLS-1$
			}
		}
		result.append(" ");
		return result.toString();
	}
	
	/**
	 * Builds one single-row SELECT from sysibm.sysdummy1, passing each value through
	 * convertInputStringData first. SYSDUMMY1's own padding produces the double space after FROM.
	 */
	protected String getIndividualValuesExpression(List<String> colValues) {
		int colCount = colValues.size();
		StringBuffer result = new StringBuffer();
		result.append("SELECT");
		result.append(" ");
		for (int i = 0; i < colCount; i++) {
			String colValue = colValues.get(i);
			String convertedValue = convertInputStringData(colValue);
			result.append(convertedValue);
			if (i < colCount - 1) {
				result.append(", "); //$NON-NLS-1$
			}
		}
		result.append(" ");
		result.append("FROM");
		result.append(" ");
		result.append(SYSDUMMY1);
		return(result.toString());
	}

	@Override
	public String selectValuesTableExpression(List<List<String>> values) {
		// Same expression as getValuesTableExpression, with no extra wrapping.
		return getValuesTableExpression(values);
	}
	
    @Override
    protected void reorgTable(IColumn column, Connection txConnection)
    throws TeamRepositoryException {
    }

    @Override
    public boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException {
	// False reports that logging was not disabled, so callers must not count on unlogged writes.
	return false;
    }

    @Override
    public boolean reenableLogging(String tableName, Connection connection) throws SQLException {
    	// False matches disableLoggingOnCurrentTransaction: there is never anything to re-enable.
    	return false;
    }

    @Override
    public boolean supportsDisablingLoggingOnCurrentTransaction() {
	return false;
    }

    /**
     * In DB2, we need to cast SQL ARGUMENTS in 'SELECT' clause, like <code>cast(? as varchar(10))</code>.
     * 
     * @param dbType the database type to cast to
     * @return the cast argument expression
     */
    @Override
    public String getArgumentWithCastIfNecessary(String dbType) {
	return new StringBuilder("cast(? as ").append(dbType).append(")").toString();
    }



    @Override
    protected String getIndexTablespaceName() {
        // Null means no separate index tablespace is named.
        return null;
    }

    @Override
    protected String getLOBTablespaceName() {
        // Null means no separate LOB tablespace is named.
        return null;
    }

    @Override
    protected boolean supportColumnInlineStatement() {
        // True makes the base generation ask getColumnInlineStatementToAppend for each column.
        return true;
    }
	/**
	 * Parses the inline-length property into _columnLengthMapping. null or empty input leaves the
	 * map unchanged. Tokens that do not split into exactly one name and one number are logged as
	 * errors and skipped. Lengths outside 2..32000 are skipped silently. Example: "ITEMS.DATA:8000
	 * X.Y:1 Z:abc" stores only ITEMS.DATA -> 8000.
	 */
	private void parseColumntoLengthMapping(String columnLengthSpec)  {
		logger.debug("processing column mapping specs");
		if (columnLengthSpec==null|| columnLengthSpec.length()==0) {
			return;
		}
		// Each single whitespace character is a separator, so two spaces in a row produce an empty
		// token, which fails the pair check and is logged.
		String[] colLenSpecs = columnLengthSpec.split(_whitespace);
		for(String colLenSpec:colLenSpecs) {
			String[] colNameLenPair = colLenSpec.split(_colon);
			if (colNameLenPair==null|| colNameLenPair.length==0 || colNameLenPair.length==1||colNameLenPair.length>2) {
				String msg = NLS.bind(Messages.getString(NLS_ERROR_CANNOT_PARSE_MAPPING), colLenSpec, new Object[]{columnLengthSpec});
				logger.error(msg);
				continue;
			}
			String columnName = colNameLenPair[0];
			if (columnName==null) {
				String msg = NLS.bind(Messages.getString(NLS_ERROR_CANNOT_PARSE_MAPPING), colNameLenPair[0], new Object[]{columnLengthSpec});
				logger.error(msg);
				continue;
			}
			Integer columnLength;
			try {
				columnLength = Integer.parseInt(colNameLenPair[1]);
			} catch (NumberFormatException e) {
				String msg = NLS.bind(Messages.getString(NLS_ERROR_CANNOT_PARSE_MAPPING), colLenSpec, new Object[]{columnLengthSpec});
				logger.error(msg);
				continue;
			}
			if (columnLength==null || columnLength<=1 || columnLength>32000) {
				continue;
			}
			logger.debug("Found column "+columnName+ " length = "+columnLength);
			_columnLengthMapping.put(columnName, columnLength);
		}
	}
	
	protected List<String> generateStatements(ISchema schema)  throws TeamRepositoryException {
		// The flag is set before parsing, so a later configuration change is not picked up by this
		// instance.
		if (!_columnMappingInitialized) {
			_columnMappingInitialized = true;
			parseColumntoLengthMapping(getColumnLengthMapping());
		}
		return super.generateStatements(schema);
	}
	
	@Override
	protected String getColumnInlineStatementToAppend(IColumn column) {
		// Only columns whose type equals the schema's LONGVARBINARY type get an inline clause;
		// every other column gets null, meaning no clause.
		String blobTypeForSchema = getColumnType(Types.LONGVARBINARY);
		if (column.getDbType().equals(blobTypeForSchema)) {
			// Default length 4000
			int columnLengthToUse = 4000;
			String columnName = column.getName();
			String tableName = column.getTable().getName();
			String schemaName = column.getTable().getSchema().getName();
			String fullyQualifiedColumnName = new StringBuilder(String.valueOf(schemaName)).append(".").append(tableName).append(".").append(columnName).toString();//$NON-NLS-1$ //$NON-NLS-2$
			logger.debug("BLOB column is "+schemaName+"."+tableName+"."+columnName); //$NON-NLS-1$ //$NON-NLS-2$
			// The CONTENT_BYTES column always gets 20000, whatever the mapping says.
			if (!fullyQualifiedColumnName.endsWith(CONTENT_BYTES_COLUMN)) {
				for (Map.Entry<String,Integer> e: _columnLengthMapping.entrySet()) {
					String qualifiedColumnName = e.getKey();
					logger.debug("considering entry "+qualifiedColumnName);
					// Matching is by suffix, so key DATA would also match a column such as
					// X.Y.METADATA. When several keys match, the last one in HashMap iteration
					// order wins, and that order is unspecified.
					if (fullyQualifiedColumnName.endsWith(qualifiedColumnName)) {
						logger.debug ("found a match");
						Integer columnLength = e.getValue();
						columnLengthToUse = columnLength;
					}
				}
			} else {
				columnLengthToUse = 20000; //special treatment for CONTENT_BYTES
			}
			logger.debug("Inline length for column "+schemaName+"."+tableName+"."+columnName+" : "+columnLengthToUse); //$NON-NLS-1$ //$NON-NLS-2$
			// Example: mapping ITEMS.DATA:8000 and column REPOSITORY.ITEMS.DATA give "INLINE
			// LENGTH 8000"; with no match the result is "INLINE LENGTH 4000".
			return new StringBuilder("INLINE LENGTH ").append(columnLengthToUse).toString(); //$NON-NLS-1$ 
		}
		return null;
	}
	
    /**
     * Column narrowing is not supported by this provider.
     */
    @Override
    public boolean canNarrowColumns() {
        return false;
    }
    
    /**
     * Columns cannot be made non-nullable by this provider.
     */
	@Override
	public boolean canMakeColumnsNonNullable() {
		return false;
	}

	/**
	 * In DB2, we need to cast SQL NULLs in 'UNION' statements, like <code>cast(null as varchar(10))</code>.
	 * 
	 * @param dbType the database type to cast to
	 * @return the cast null expression
	 */
	
	public String getNullForSelectWithCastIfNecessary(String dbType) {
			return new StringBuilder("cast(null as ").append(dbType).append(")").toString(); //$NON-NLS-2$
	}

	
}
