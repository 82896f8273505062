/*
 * Adapts the shared DB2 provider to a DB2 variant whose objects live in one configured database,
 * named by db.db2.dsn.dbname. Most overrides either switch a base feature off (schema creation,
 * row versioning, logging control, temp tablespaces, batch row counts) or swap in catalog queries
 * against SYSIBM tables. Statistics and table reorganisation run through the SYSPROC utility
 * procedures on the tablespace found for each table. Checks on version, encoding and buffer pool
 * run against the configured database. Schema statement generation parses the inline-length
 * mapping once and then uses it when writing the BLOB column clauses.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2z;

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
import com.ibm.team.repository.service.db.provider.PartitionRange;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.query.crud.util.LegacyCollectionUtilities;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.schemagen.util.DBStringBuffer;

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
 * Provider used for this DB2 variant; every catalog lookup filters on the database name read from
 * configuration, so that property must be set before any of these methods run.
 */
@SuppressWarnings("nls")
public class Db2zProvider extends Db2Provider {

	// error messages
    private static final String NLS_ERROR_BUFFERPPOL_PAGESIZE           = "Db2zProvider.ErrorWithBufferPoolPageSize"; //$NON-NLS-1$
    /**
     * Message keys resolved through Messages.getString; the spelling of each key must match the
     * resource bundle entry exactly.
     */
    private static final String NLS_ERROR_VALIDATING_PAGE_SIZE          = "Db2zProvider.ErrorValidatingPageSize"; //$NON-NLS-1$
    private static final String NLS_ERROR_FAILED_TO_COMMIT          	= "Db2zProvider.FailedToCommit"; //$NON-NLS-1$
    private static final String NLS_ERROR_FAILED_TO_FIND_TABLESPACE     = "Db2zProvider.FailedToFindTablespace"; //$NON-NLS-1$
    private static final String NLS_ERROR_FAILED_TO_FIND_LOB_TABLESPACE = "Db2zProvider.FailedToFindLobTablespace"; //$NON-NLS-1$
    private static final String NLS_ERROR_STATISTIC_COLLECTION_FAILED = "Db2zProvider.StatisticCollectionFailed"; //$NON-NLS-1$

    private static final String NLS_ERROR_WRONG_CODE_PAGE	= "Db2zProvider.CodePageIsWrong"; //$NON-NLS-1$
    private static final String NLS_ERROR__CODE_PAGE_NOT_DETECTED = "Db2zProvider.CodePageCouldNotBeDetected"; //$NON-NLS-1$
    private static final String NLS_ERROR_DB_VERSION_INCORRECT = "Db2zProvider.DBVersionIncorrect"; //$NON-NLS-1$
    private static final String NLS_ERROR_FAILED_TO_CHECK_SCHEMA = "Db2zProvider.FailedToCheckSchema"; //$NON-NLS-1$
    private static final String NLS_ERROR_SCHEMA_AND_DATABASE_NAME_DONT_MATCH = "Db2zProvider.SchemaAndDatabaseNameDontMatch"; //$NON-NLS-1$
    private static final String NLS_WARNING_PAGE_SIZE_LOWER_16K  = "DB2zProvider.DbPageSize16KWarn"; //$NON-NLS-1$
    private static final String NLS_ERROR_DB_DOES_NOT_EXISTS = "DB2zProvider.DbDoesNotExist"; //$NON-NLS-1$
    private static final String NLS_ERROR_CANNOT_PARSE_MAPPING = "DB2zProvider.InvalidColumnMapping"; //$NON-NLS-1$
    /**
     * Configuration keys read through getStringConfigProperty; the first names the target
     * database, the second holds the inline-length mapping parsed by parseColumntoLengthMapping.
     */
    private static final String CONFIG_PROPERTY_DB_DB2_DSN_DBNAME              = "db.db2.dsn.dbname"; //$NON-NLS-1$
    private static final String CONFIG_PROPERTY_DB_DB2_COLUMN_LENGTH_MAPPING   = "db.db2.columns.inline.length"; //$NON-NLS-1$
    
    /**
     * Location templates passed to ICLocation; the parse template has no schema placeholder, so
     * the schema is never read from the URL, while the unique and masked forms add
     * ${dB2zSchemaName}, the same name ICLocation's getter exposes.
     */
    private static final String PARSE_STRING_TEMPLATE = "${0}//${address}/${1}password=${password};${2}"; //$NON-NLS-1$
    private static final String JDBC_STRING_TEMPLATE = null;
    private static final String UNIQUE_STRING_TEMPLATE = "db2z:/${address}/${dB2zSchemaName}"; //$NON-NLS-1$
    private static final String MASKED_STRING_TEMPLATE = "${0}//${address}/${dB2zSchemaName}/${1}password=xxxxx;${2}"; //$NON-NLS-1$
    
    /**
     * Value that SYSIBM.SYSDATABASE.ENCODING_SCHEME must hold, compared ignoring case, for
     * assertUTF8Encoding to pass.
     */
    private static final String REQUIRED_CODEPAGE = "U"; //$NON-NLS-1$
    /**
     * Prefix and suffix wrapped around the column list in createInputArgTempTableStatement; the
     * suffix keeps the temporary rows across commits within the session.
     */
    private static final String DECLARE_TEMP_TABLE = "DECLARE GLOBAL TEMPORARY TABLE "; //$NON-NLS-1$
    
    private static final String PRESERVE_ROWS = " ON COMMIT PRESERVE ROWS"; //$NON-NLS-1$
    
    /**
     * Space-separated pairs of a two-letter language code and a collation name, with UNKNOWN as
     * the fallback entry; defaultISO639LanguageToCollationNames hands this string to
     * LegacyCollectionUtilities.getSymbolLookupMap.
     */
    public static final String ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_NAMES =   //This list covers languages with icu collation files for db2
        "UNKNOWN UCA400R1_LEN" + //$NON-NLS-1$
        " AF UCA400R1_LAF" + //$NON-NLS-1$
        " AM UCA400R1_LAM" + //$NON-NLS-1$
        " AR UCA400R1_LAR" + //$NON-NLS-1$
        " BE UCA400R1_LBE" + //$NON-NLS-1$
        " BG UCA400R1_LBG" + //$NON-NLS-1$
        " BN UCA400R1_LBN" + //$NON-NLS-1$
        " CA UCA400R1_LCA" + //$NON-NLS-1$
        " CS UCA400R1_LCS" + //$NON-NLS-1$
        " DA UCA400R1_LDA" + //$NON-NLS-1$
        " DE UCA400R1_LDE" + //$NON-NLS-1$
        " EL UCA400R1_LEL" + //$NON-NLS-1$
        " EN UCA400R1_LEN" + //$NON-NLS-1$
        " EO UCA400R1_LEO" + //$NON-NLS-1$
        " ES UCA400R1_LES" + //$NON-NLS-1$
        " ET UCA400R1_LET" + //$NON-NLS-1$
        " EU UCA400R1_LEU" + //$NON-NLS-1$
        " FA UCA400R1_LFA" + //$NON-NLS-1$
        " FI UCA400R1_LFI" + //$NON-NLS-1$
        " FO UCA400R1_LFO" + //$NON-NLS-1$
        " FR UCA400R1_LFR" + //$NON-NLS-1$
        " GA UCA400R1_LGA" + //$NON-NLS-1$
        " GL UCA400R1_LGL" + //$NON-NLS-1$
        " GU UCA400R1_LGU" + //$NON-NLS-1$
        " GV UCA400R1_LGV" + //$NON-NLS-1$
        " HE UCA400R1_LHE" + //$NON-NLS-1$
        " HI UCA400R1_LHI" + //$NON-NLS-1$
        " HR UCA400R1_LHR" + //$NON-NLS-1$
        " HU UCA400R1_LHU" + //$NON-NLS-1$
        " HY UCA400R1_LHY" + //$NON-NLS-1$
        " ID UCA400R1_LID" + //$NON-NLS-1$
        " IS UCA400R1_LIS" + //$NON-NLS-1$
        " IT UCA400R1_LIT" + //$NON-NLS-1$
        " IW UCA400R1_LIW" + //$NON-NLS-1$
        " JA UCA400R1_LJA" + //$NON-NLS-1$
        " KL UCA400R1_LKL" + //$NON-NLS-1$
        " KN UCA400R1_LKN" + //$NON-NLS-1$
        " KO UCA400R1_LKO" + //$NON-NLS-1$
        " KW UCA400R1_LKW" + //$NON-NLS-1$
        " LT UCA400R1_LLT" + //$NON-NLS-1$
        " LV UCA400R1_LLV" + //$NON-NLS-1$
        " MK UCA400R1_LMK" + //$NON-NLS-1$
        " MR UCA400R1_LMR" + //$NON-NLS-1$
        " MT UCA400R1_LMT" + //$NON-NLS-1$
        " NB UCA400R1_LNB" + //$NON-NLS-1$
        " NL UCA400R1_LNL" + //$NON-NLS-1$
        " NN UCA400R1_LNN" + //$NON-NLS-1$
        " OM UCA400R1_LOM" + //$NON-NLS-1$
        " PL UCA400R1_LPL" + //$NON-NLS-1$
        " PT UCA400R1_LPT" + //$NON-NLS-1$
        " RO UCA400R1_LRO" + //$NON-NLS-1$
        " RU UCA400R1_LRU" + //$NON-NLS-1$
        " SH UCA400R1_LSH" + //$NON-NLS-1$
        " SK UCA400R1_LSK" + //$NON-NLS-1$
        " SL UCA400R1_LSL" + //$NON-NLS-1$
        " SO UCA400R1_LSO" + //$NON-NLS-1$
        " SQ UCA400R1_LSQ" + //$NON-NLS-1$
        " SR UCA400R1_LSR" + //$NON-NLS-1$
        " SV UCA400R1_LSV" + //$NON-NLS-1$
        " SW UCA400R1_LSW" + //$NON-NLS-1$
        " TA UCA400R1_LTA" + //$NON-NLS-1$
        " TE UCA400R1_LTE" + //$NON-NLS-1$
        " TH UCA400R1_LTH" + //$NON-NLS-1$
        " TI UCA400R1_LTI" + //$NON-NLS-1$
        " TR UCA400R1_LTR" + //$NON-NLS-1$
        " UK UCA400R1_LUK" + //$NON-NLS-1$
        " VI UCA400R1_LVI" + //$NON-NLS-1$
        " ZH UCA400R1_LZH"; //$NON-NLS-1$

	/**
	 * Same layout as the list above with the other collation family names and one extra K1 entry;
	 * nothing in this class reads it.
	 */
	public static final String ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_1_NAMES =   //This list covers languages with icu collation files for db2 ; 
			"UNKNOWN UCA410_LEN" + //$NON-NLS-1$
			" AF UCA410_LAF" + //$NON-NLS-1$
			" AM UCA410_LAM" + //$NON-NLS-1$
			" AR UCA410_LAR" + //$NON-NLS-1$
			" BE UCA410_LBE" + //$NON-NLS-1$
			" BG UCA410_LBG" + //$NON-NLS-1$
			" BN UCA410_LBN" + //$NON-NLS-1$
			" CA UCA410_LCA" + //$NON-NLS-1$
			" CS UCA410_LCS" + //$NON-NLS-1$
			" DA UCA410_LDA" + //$NON-NLS-1$
			" DE UCA410_LDE" + //$NON-NLS-1$
			" EL UCA410_LEL" + //$NON-NLS-1$
			" EN UCA410_LEN" + //$NON-NLS-1$
			" EO UCA410_LEO" + //$NON-NLS-1$
			" ES UCA410_LES" + //$NON-NLS-1$
			" ET UCA410_LET" + //$NON-NLS-1$
			" EU UCA410_LEU" + //$NON-NLS-1$
			" FA UCA410_LFA" + //$NON-NLS-1$
			" FI UCA410_LFI" + //$NON-NLS-1$
			" FO UCA410_LFO" + //$NON-NLS-1$
			" FR UCA410_LFR" + //$NON-NLS-1$
			" GA UCA410_LGA" + //$NON-NLS-1$
			" GL UCA410_LGL" + //$NON-NLS-1$
			" GU UCA410_LGU" + //$NON-NLS-1$
			" GV UCA410_LGV" + //$NON-NLS-1$
			" HE UCA410_LHE" + //$NON-NLS-1$
			" HI UCA410_LHI" + //$NON-NLS-1$
			" HR UCA410_LHR" + //$NON-NLS-1$
			" HU UCA410_LHU" + //$NON-NLS-1$
			" HY UCA410_LHY" + //$NON-NLS-1$
			" ID UCA410_LID" + //$NON-NLS-1$
			" IS UCA410_LIS" + //$NON-NLS-1$
			" IT UCA410_LIT" + //$NON-NLS-1$
			" IW UCA410_LIW" + //$NON-NLS-1$
			" JA UCA410_LJA" + //$NON-NLS-1$
			" KL UCA410_LKL" + //$NON-NLS-1$
			" KN UCA410_LKN" + //$NON-NLS-1$
			" KO UCA410_LKO" + //$NON-NLS-1$
			" K1 UCA410_LK1" + //$NON-NLS-1$
			" KW UCA410_LKW" + //$NON-NLS-1$
			" LT UCA410_LLT" + //$NON-NLS-1$
			" LV UCA410_LLV" + //$NON-NLS-1$
			" MK UCA410_LMK" + //$NON-NLS-1$
			" MR UCA410_LMR" + //$NON-NLS-1$
			" MT UCA410_LMT" + //$NON-NLS-1$
			" NB UCA410_LNB" + //$NON-NLS-1$
			" NL UCA410_LNL" + //$NON-NLS-1$
			" NN UCA410_LNN" + //$NON-NLS-1$
			" OM UCA410_LOM" + //$NON-NLS-1$
			" PL UCA410_LPL" + //$NON-NLS-1$
			" PT UCA410_LPT" + //$NON-NLS-1$
			" RO UCA410_LRO" + //$NON-NLS-1$
			" RU UCA410_LRU" + //$NON-NLS-1$
			" SH UCA410_LSH" + //$NON-NLS-1$
			" SK UCA410_LSK" + //$NON-NLS-1$
			" SL UCA410_LSL" + //$NON-NLS-1$
			" SO UCA410_LSO" + //$NON-NLS-1$
			" SQ UCA410_LSQ" + //$NON-NLS-1$
			" SR UCA410_LSR" + //$NON-NLS-1$
			" SV UCA410_LSV" + //$NON-NLS-1$
			" SW UCA410_LSW" + //$NON-NLS-1$
			" TA UCA410_LTA" + //$NON-NLS-1$
			" TE UCA410_LTE" + //$NON-NLS-1$
			" TH UCA410_LTH" + //$NON-NLS-1$
			" TI UCA410_LTI" + //$NON-NLS-1$
			" TR UCA410_LTR" + //$NON-NLS-1$
			" UK UCA410_LUK" + //$NON-NLS-1$
			" VI UCA410_LVI" + //$NON-NLS-1$
			" ZH UCA410_LZH"; //$NON-NLS-1$
	
	/**
	 * System property that getJDBCDriverFilePath reads for the driver file path; it returns null
	 * when the property is unset.
	 */
	private static final String DB2Z_JDBC_PROPERTY_NAME = "DB2Z_JDBC"; //$NON-NLS-1$
    /**
     * Padded with spaces so it can be appended straight after FROM in
     * getIndividualValuesExpression.
     */
    private static final String SYSDUMMY1 = " sysibm.sysdummy1 "; //$NON-NLS-1$
    /**
     * Suffix that getColumnInlineStatementToAppend matches to give this one BLOB column a fixed,
     * larger inline length.
     */
    private static final String CONTENT_BYTES_COLUMN = "REPOSITORY.CONTENT_STORAGE.CONTENT_BYTES"; //$NON-NLS-1$
    
    /**
     * Pattern.pattern() hands back the source regex, so these are the plain strings "\\s" and ":"
     * passed to String.split in parseColumntoLengthMapping.
     */
    private static final String _whitespace = Pattern.compile("\\s").pattern(); //$NON-NLS-1$
    private static final String _colon = Pattern.compile(":").pattern(); //$NON-NLS-1$
    
    /**
     * Set on the first generateStatements(ISchema) call so the mapping is parsed once per provider
     * instance; later changes to the property are not seen.
     */
    private boolean _columnMappingInitialized = false;
    /**
     * Keys are column-name suffixes as written in the configuration and values are inline lengths
     * in the range 2 to 32000.
     */
    private final Map<String, Integer> _columnLengthMapping = new HashMap<String, Integer>();
    
    /**
     * Option tails appended to the RUNSTATS TABLESPACE command; the first two begin with a space
     * because the format already puts a space before them.
     */
    private static final String TABLE_ALL_PARAM = " TABLE(ALL)"; //$NON-NLS-1$
    private static final String INDEX_ALL_PARAM = " INDEX(ALL)"; //$NON-NLS-1$
    private static final String INDEX_PARAM = "INDEX"; //$NON-NLS-1$
    
	/**
	 * Each call builds a new info object.
	 */
	@Override
	public IDbProviderInfo getProviderInfo() { 
		return new Db2zProviderInfo();
	}

	/**
	 * Generate the schema creation statements for the given schema. 
	 * 
	 * @param schema The schema to generate the creation statements for.
	 * @return the list of statements to execute to create the schema.
	 */
	@Override
	protected List<String> generateSchemaCreateStatements(ISchema schema) {
		// Returns no statements, so this provider issues no CREATE SCHEMA.
		return Collections.emptyList();
	}

	/**
	 * Return the statement to drop a schema.
	 * 
	 * @param {@link String} - the qualified name of the schema to drop.
	 * 
	 * @return {@link String} - the statement to drop the schema.
	 * 
	 * @throws SQLException upon error.
	 */
	@Override
	protected String getDropSchemaStatement(String aName) throws SQLException {
		// Null means no drop statement is produced for a schema.
		return null;
	}

	/**
	 * Determine if a table or view with the given schema and name exists. 
	 */
	@Override
	public boolean doesTableOrViewExist(ITable table, Connection connection, boolean includeViews) throws TeamRepositoryException {
		// The superclass check runs first; the database membership query runs only when the table
		// was found.
		final boolean result = super.doesTableOrViewExist(table, connection, includeViews);
		if (result) {
			// A table that exists under a schema with no tables in the configured database is
			// treated as an error, logged and thrown, not reported as missing.
			if ( ! doesSchemaBelongToDatabase(table.getSchema().getName(), connection)) {
				final String msg = NLS.bind(Messages.getString(NLS_ERROR_SCHEMA_AND_DATABASE_NAME_DONT_MATCH),table.getSchema().getName(), new Object[]{getDBName()} );
				error(msg);
				throw new TeamRepositoryException(msg);
			}
		}
		return result;
	}

	/**
	 * checks if the a given schema name belongs to the current database name
	 * @param schema - the schema name 
	 * @param connection - connection to the DB
	 * @return true in case the schema belong to the database
	 * @throws TeamRepositoryException - any error during validation
	 */
	private boolean doesSchemaBelongToDatabase(final String schema,final Connection connection) throws TeamRepositoryException {
    	// Any single row with this creator in the configured database counts as membership; the
    	// DBNAME column is only selected to have something to fetch.
    	final String query = "Select DBNAME from SYSIBM.SYSTABLES where (CREATOR = ? AND DBNAME = ?)"; //$NON-NLS-1$
    	try {
    		final PreparedStatement statement = connection.prepareStatement(query);
    		try {
    			statement.setString(1,schema);
    			statement.setString(2,getDBName());
    			final ResultSet set = statement.executeQuery();
    			if (set.next()) {
    				return true;
    			}
    			return false;
    		} finally {
    			statement.close();
    		}
    	} catch (SQLException e) {
			final String errMsg = Messages.getString(NLS_ERROR_FAILED_TO_CHECK_SCHEMA);
			throw TeamRepositoryExceptionHelper.wrapException(errMsg, e);
		}
	}
	
	/**
	 * 
	 * @return the database name configured in configuration property {@value #CONFIG_PROPERTY_DB_DB2_DSN_DBNAME}
	 */
	private String getDBName() {
		// May be null when the property is unset; callers bind it straight into catalog queries
		// and string-build it into tablespace names.
		return getStringConfigProperty(CONFIG_PROPERTY_DB_DB2_DSN_DBNAME);
	}
	
	/**
	 * Raw mapping text such as "REPOSITORY.ITEMS.DATA:8000 OTHER.COL:12000", or null when the
	 * property is unset.
	 */
	private String getColumnLengthMapping() {
		return getStringConfigProperty(CONFIG_PROPERTY_DB_DB2_COLUMN_LENGTH_MAPPING);
	}

	/**
	 * Returns the tablespace clause for a table; on DB2z this is the configured database.
	 * @param table the table to identify the tablespace for
	 * @return the name of tablespace to be used, never null
	 */
	@Override
	protected String getTablespaceForTable(ITable table) {
		// The same clause is returned for every table, e.g. "DATABASE MYDB" when the configured
		// name is MYDB.
		return String.format("DATABASE %s", getDBName()); //$NON-NLS-1$ 
	}
	
	/**
	 * Generate statements for the specified primary key.
	 * 
	 * @param key the primary key to generate statements for
	 * @return a list of statements defining the provided key
	 */
	@Override
	protected List<String> generateStatements(IPrimaryKey key, boolean enablePartitioning) {
		// The list from the superclass must accept add, because the index statement is inserted
		// into it at index 0.
		final List<String> statements = super.generateStatements(key, enablePartitioning);
		final String indexString = getIndexName(key);
		final String qualifiedTableName = getQualifiedName(key.getTable());
		final String schemaName = getSchemaName(key.getTable().getSchema());
		
		final List<? extends IColumn> columns = key.getColumns();
		// Starting capacity is a size guess of ten characters per column; the buffer grows if
		// names are longer.
		final StringBuffer columnList = new StringBuffer(10*columns.size());
		for (int i = 0; i < columns.size(); i++) {
			if (i != 0) {
				columnList.append(", "); //$NON-NLS-1$
			}
			columnList.append(columns.get(i).getName());
		}
		// For key PK1 on columns A and B of table T in schema S this yields "CREATE UNIQUE INDEX
		// S.PK1_CUSTOM_PRIMARY_KEY_INDEX ON <qualified T>(A, B)".
		final String createIndexStatement = new StringBuilder("CREATE UNIQUE INDEX ").append(schemaName).append(".").append(indexString).append(" ON ") //$NON-NLS-1$ //$NON-NLS-2$
		          .append(qualifiedTableName).append('(').append(columnList).append(')').toString();
		// Putting it first makes the unique index exist before any of the superclass statements
		// for the key are executed.
		statements.add(0, createIndexStatement);
		
		return statements;
	}

	/** Generate the name of the index used by the given primary key. 
	 * 
	 * @param index the primary key to generate an index name for
	 * @return the generated index name
	 */
	protected String getIndexName(final IPrimaryKey index)
	{
	    // String.valueOf turns a null key name into "null" and avoids a NullPointerException,
	    // giving "null_CUSTOM_PRIMARY_KEY_INDEX".
	    return new StringBuilder(String.valueOf(index.getName())).append("_CUSTOM_PRIMARY_KEY_INDEX").toString(); //$NON-NLS-1$
	}

	/**
	 * Apply any necessary preparations to the database before it has been initialized.
	 */
	@Override
	public void prepareDbForInitialization(Connection connection)
			throws TeamRepositoryException {
        super.prepareDbForInitialization(connection);
        // A failed commit only logs a warning; initialization goes on with whatever locks are
        // still held.
        try {
        	/* 
        	 * commit any changes that have been made so far to release any locks
        	 */
        	connection.commit();
		} catch (SQLException e) {
			warn(e,Messages.getString(NLS_ERROR_FAILED_TO_COMMIT));
		}
	}
	
	/**
	 * No new data tablespace is created; tables are placed by the DATABASE clause from
	 * getTablespaceForTable.
	 */
	@Override
	protected boolean shouldCreateNewDataTablespace(Connection txConnection) throws TeamRepositoryException {
		return false;
	}
	
	@Override
	protected void updateDatabaseConfig(Connection connection, String key,
			int value) throws SQLException {
		//NOP for db2z
	}
	
	/**
	 * Reports no deadlock monitor support, so nothing monitor-related is set up for this database.
	 */
	@Override
	protected boolean supportsDeadlockMonitor(Connection connection){
		return false;
	}
	
	
	/**
	 * Calls SYSPROC.DSNUTILS with 41 positional parameters; only the utility id, the RUNSTATS
	 * command and the task name carry values, and every other slot is an empty string or zero in
	 * the fixed string, string, int pattern the call expects.
	 */
	private void runRunstatsProcedure(Connection connection, String tablespaceName, String parameters) throws SQLException {
		final String empty = ""; //$NON-NLS-1$
        // The placeholder count must stay at 41 to match the setter calls below; a mismatch fails
        // when the call is executed.
        final String statementString = "CALL SYSPROC.DSNUTILS(?, ?,?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )"; //$NON-NLS-1$
        final CallableStatement cstmt = connection.prepareCall(statementString);
        
        cstmt.setString(1, "JAZZRUNSTAT"); //$NON-NLS-1$
        cstmt.setString(2, empty);
        // With tablespace MYDB.TS1 and TABLE_ALL_PARAM this gives "RUNSTATS TABLESPACE MYDB.TS1
        // TABLE(ALL)", with two spaces because the parameter starts with one.
        final String command = String.format("RUNSTATS TABLESPACE %s %s", tablespaceName, parameters); //$NON-NLS-1$
        cstmt.setString(3, command);
        cstmt.setInt(4, 0);
        cstmt.setString(5, "RUNSTATS TABLESPACE"); //$NON-NLS-1$
        cstmt.setString(6, empty);
        cstmt.setString(7, empty);
        
        cstmt.setInt(8, 0);
        cstmt.setString(9, empty);
        cstmt.setString(10, empty);
        
        cstmt.setInt(11, 0);
        cstmt.setString(12, empty);
        cstmt.setString(13, empty);
        
        cstmt.setInt(14, 0);
        cstmt.setString(15, empty);
        cstmt.setString(16, empty);
        
        cstmt.setInt(17, 0);
        cstmt.setString(18, empty);
        cstmt.setString(19, empty);
        
        cstmt.setInt(20, 0);
        cstmt.setString(21, empty);
        cstmt.setString(22, empty);
        
        cstmt.setInt(23, 0);
        cstmt.setString(24, empty);
        cstmt.setString(25, empty);
        
        cstmt.setInt(26, 0);
        cstmt.setString(27, empty);
        cstmt.setString(28, empty);
        
        cstmt.setInt(29, 0);
        cstmt.setString(30, empty);
        cstmt.setString(31, empty);
        
        cstmt.setInt(32, 0);
        cstmt.setString(33, empty);
        cstmt.setString(34, empty);
        
        cstmt.setInt(35, 0);
        cstmt.setString(36, empty);
        cstmt.setString(37, empty);
        
        cstmt.setInt(38, 0);
        cstmt.setString(39, empty);
        cstmt.setString(40, empty);
        
        cstmt.setInt(41, 0);
        
        try {
        	// The statement is closed in finally whether or not the utility call throws.
        	cstmt.executeQuery();
		} finally {
			cstmt.close();
		}
	}
	
	/**
	 * Returns the tablespace name from the database or null if no table space exists.
	 */
	private String getTablespaceName(Connection connection, ISchema schema, ITable table) throws SQLException{
		// Looks the table up by name, schema and configured database; when there is no row an
		// error is logged and null is returned, and callers skip the utility call for that table.
		final String query = "Select TSNAME from SYSIBM.SYSTABLES where (NAME=? and CREATOR=? and DBNAME=?)"; //$NON-NLS-1$
		final PreparedStatement statement = connection.prepareStatement(query);
		try {
			statement.setString(1, table.getName());
			statement.setString(2, schema.getName());
			statement.setString(3, getDBName());
			final ResultSet set = statement.executeQuery();
			if (set.next()) {
				return set.getString(1);
			}
			error(Messages.getString(NLS_ERROR_FAILED_TO_FIND_TABLESPACE), getQualifiedName(table));
		} finally {
			statement.close();
		}
		return null;
	}
	
	/**
	 * Finds the auxiliary table that holds the given LOB column through SYSAUXRELS, then that
	 * table's tablespace; no row gives only a warning and null.
	 */
	private String getLOBTablespaceName(Connection connection, ISchema schema, ITable table, IColumn column) throws SQLException{
		final String query = "Select TSNAME from SYSIBM.SYSTABLES where NAME=(SELECT AUXTBNAME from SYSIBM.SYSAUXRELS where (TBOWNER = ? and TBNAME=? and COLNAME=?))"; //$NON-NLS-1$
		final PreparedStatement statement = connection.prepareStatement(query);
		try {
			statement.setString(1, schema.getName());
			statement.setString(2, table.getName());
			statement.setString(3, column.getName());
			final ResultSet set = statement.executeQuery();
			if (set.next()) {
				return set.getString(1);
			}
			warn(Messages.getString(NLS_ERROR_FAILED_TO_FIND_LOB_TABLESPACE), getQualifiedName(table), column.getName());
		} finally {
			statement.close();
		}
		return null;
	}
	
	/**
	 * Commits before statistics are gathered; a failed commit is logged as a statistics error but
	 * super.collectStatistics still runs.
	 */
	@Override
	public void collectStatistics(ISchema schema, Connection connection) {
		try {
			connection.commit();
		} catch (SQLException e) {
			error(e, Messages.getString(NLS_ERROR_STATISTIC_COLLECTION_FAILED), schema.getName());
		}
		super.collectStatistics(schema, connection);
	}

	/**
	 * For tablespace TS1 in database MYDB it runs RUNSTATS on MYDB.TS1 with TABLE(ALL), then with
	 * INDEX(ALL), then with INDEX on the tablespace of each LOB column; a SQLException is logged
	 * and true is still returned.
	 */
	@Override
	protected boolean internalCollectStatisticsForTable(ITable table, Connection connection) {
		final ISchema schema = table.getSchema();
		try {
			final String tablespaceName = getTablespaceName(connection, schema, table);
			if (tablespaceName != null) {
				final String qualifiedTablespaceName = new StringBuilder(String.valueOf(getDBName())).append('.').append(tablespaceName).toString();
				runRunstatsProcedure(connection, qualifiedTablespaceName, TABLE_ALL_PARAM);
				runRunstatsProcedure(connection, qualifiedTablespaceName, INDEX_ALL_PARAM);
				for (IColumn column : table.getColumns()) {
					final String columnType = column.getDbType();
					// Any database type whose upper-cased name contains LOB, such as BLOB or CLOB,
					// gets the extra run on its auxiliary tablespace.
					if (columnType.toUpperCase(Locale.ROOT).contains("LOB")) { //$NON-NLS-1$
						final String lobTableSpaceName = getLOBTablespaceName(connection, schema, table, column);
						if (lobTableSpaceName != null) {
							final String qualifiedLobTablespaceName = new StringBuilder(String.valueOf(getDBName())).append('.').append(lobTableSpaceName).toString();
							runRunstatsProcedure(connection, qualifiedLobTablespaceName, INDEX_PARAM);
						}
					}
				}
			}

		} catch (SQLException e) {
			error(e, Messages.getString(NLS_ERROR_STATISTIC_COLLECTION_FAILED), schema.getName());
		}
		return true;
	}
	
	/**
	 * Only logs the driver version at debug level; no driver version is rejected.
	 */
	@Override
	protected void assertRequiredJDBCDriverVersion(Connection c)
			throws TeamRepositoryException, SQLException {
		logDebugJDBCDriverVersionMessage(c);
	}
	
	
	@Override
	public void assertRequiredVersion(Connection connection)
			throws TeamRepositoryException, SQLException {
		// The one-argument form is non-strict, which returns at once, so it never checks the
		// version.
		this.assertRequiredVersion(connection, false);
	}
	
	@Override
	public void assertRequiredVersion(Connection connection, boolean strict)
			throws TeamRepositoryException, SQLException {
		// Only strict calls read metadata; for them major versions 10, 11 and 12 pass and any
		// other throws with the major and minor numbers, e.g. 9 and 1 for version 9.1.
		if ( ! strict) {
			return;
		}
		final DatabaseMetaData metaData = connection.getMetaData();
		int majorVersion = metaData.getDatabaseMajorVersion();
		if (majorVersion == 12) {
		    return;
		}
        if (majorVersion == 11) {
            return;
        }
		if (majorVersion == 10) {
			// accept any version in the DB2 10 line
			return;
		}
		final int minorVersion = metaData.getDatabaseMinorVersion();
		final String pattern = Messages.getString(NLS_ERROR_DB_VERSION_INCORRECT);
		final String message = NLS.bind(pattern, majorVersion, minorVersion);
		throw new TeamRepositoryException(message);
	}
	
	/**
	 * Reporting false tells callers not to rely on per-row counts from batch updates on this
	 * database.
	 */
	@Override
	public boolean supportsBatchUpdatesWithRowCounts(Connection conn) throws SQLException {
		return false;
	}

	/**
	 * Reads the encoding of the configured database: a null or non-U value throws with the value
	 * found, no row throws that the database does not exist, and any SQLException is wrapped as
	 * the code page not being detectable.
	 */
	@Override
	protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
		SQLException e = null;
		try {
			final PreparedStatement querystatement = connection.prepareStatement("SELECT ENCODING_SCHEME FROM SYSIBM.SYSDATABASE WHERE NAME = ?"); //$NON-NLS-1$
			try {
				querystatement.setString(1, getDBName());
				final ResultSet values = querystatement.executeQuery();
				try {
					if (values.next()) {
						final String codeset = values.getString(1);
						// TeamRepositoryExceptions thrown here are not caught by the SQLException
						// handler below, so they reach the caller unchanged.
						if (codeset == null || ! codeset.equalsIgnoreCase(REQUIRED_CODEPAGE)) {
							throw new TeamRepositoryException(NLS.bind(Messages.getString(NLS_ERROR_WRONG_CODE_PAGE), codeset, new Object[]{REQUIRED_CODEPAGE}));
						}
					} else {
						throw new TeamRepositoryException(NLS.bind(Messages.getString(NLS_ERROR_DB_DOES_NOT_EXISTS), getDBName()));
					}
				} finally {
					values.close();
				}
			} finally {
				querystatement.close();
			}
			// Reaching this return means the check passed; the code after the catch runs only when
			// a SQLException was captured in e.
			return;
		} catch (SQLException exp) {
			e = exp;
		}
		throw TeamRepositoryExceptionHelper.wrapException(Messages.getString(NLS_ERROR__CODE_PAGE_NOT_DETECTED), e);
	}
	
	/**
	 * Each call parses the given location string with the templates above into a new ICLocation.
	 */
	@Override
	protected IJDBCLocation createLocationFromUrl(String location) throws TeamRepositoryException {
		return new ICLocation(location, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
	}

	/**
	 * Declared as an inner class so getDB2zSchemaName can read the enclosing provider's configured
	 * database name.
	 */
	public class ICLocation extends BasicJDBCLocation {

		public ICLocation() {
			super();
		}

		public ICLocation(String locationString, String parsingTemplate, String jdbcStringTemplate, String uniqueLocationTemplate, String maskedLocationTemplate) throws TeamRepositoryException {
			super(locationString, parsingTemplate, jdbcStringTemplate, uniqueLocationTemplate, maskedLocationTemplate);
		}
		
		/**
		 * Supplies the configured database name, not a value parsed from the location string.
		 */
		public String getDB2zSchemaName() {
			return getDBName(); 
		}
	}
	
	/**
	 * Nothing to check beyond the encoding test done by assertUTF8Encoding.
	 */
	@Override
	protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
		//only UTF8 which is handled above.
	}
	
	private  void logDatabaseNotUsing16KPageSize(String bufferPoolName) {
		warn(Messages.getString(NLS_WARNING_PAGE_SIZE_LOWER_16K), bufferPoolName);
	}
	

	/**
	 * Reads the buffer pool of the configured database; a name starting with bp8k logs a warning
	 * and is accepted, bp16k or bp32k is accepted, and no row, a null value or any other pool
	 * throws.
	 */
	@Override
    protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
        PreparedStatement querystatement = null;
        String currentBufferpool = null;
        try {
            querystatement = connection.prepareStatement("SELECT BPOOL FROM SYSIBM.SYSDATABASE WHERE NAME= ?"); //$NON-NLS-1$
            querystatement.setString(1, getDBName());
            final ResultSet values = querystatement.executeQuery();
            try {
                // With no row, currentBufferpool stays null and the null check further down turns
                // that into a page-size error.
                if (values.next()) {
                	currentBufferpool = values.getString(1);
                }
            } finally {
                values.close();
            }
        } catch (SQLException e) {
        	final String message = Messages.getString(NLS_ERROR_VALIDATING_PAGE_SIZE);
        	throw TeamRepositoryExceptionHelper.wrapException(message, e);
        } finally {
            try {
                if (querystatement != null) {
                    querystatement.close();
                }
            } catch (SQLException e) {
                // ignore failure to close
            }
        }

        final String[] toleratedOnlyBufferPools = {"bp8k"}; //$NON-NLS-1$
        final String[] allowedBufferPools = { "bp16k", "bp32k" }; //$NON-NLS-1$ //$NON-NLS-2$
        // Reached both when the database row is missing and when BPOOL is null.
        if (currentBufferpool == null) {
        	final String message = Messages.getString(NLS_ERROR_VALIDATING_PAGE_SIZE);
        	throw new TeamRepositoryException(message);
        }
    	
        // E.g. BP8K0 lower-cases to bp8k0, matches the bp8k prefix, logs the warning and returns
        // before the allowed list is checked.
        for (String bpPrefix: toleratedOnlyBufferPools) {
        	if (currentBufferpool.toLowerCase().startsWith(bpPrefix)) {
        		logDatabaseNotUsing16KPageSize(currentBufferpool);
        		return;
        	}
        }
    	
        // E.g. BP16K1 matches bp16k and returns; BP0 matches neither list and falls through to the
        // error.
        for (String requiredBpPrefix: allowedBufferPools) {
        	if (currentBufferpool.toLowerCase(Locale.ROOT).startsWith(requiredBpPrefix)) {
        		return;
        	}
        }

        final String message = NLS.bind(Messages.getString(NLS_ERROR_BUFFERPPOL_PAGESIZE), currentBufferpool);
        throw new TeamRepositoryException(message);
    }

    /**
     * Builds e.g. "DECLARE GLOBAL TEMPORARY TABLE T1(INPUT_ARG_COL VARCHAR(10) ID_COLUMN <uuid
     * type>) ON COMMIT PRESERVE ROWS", with exact spacing left to JazzStringBuilder.
     */
    @Override
    protected String createInputArgTempTableStatement(String tableName, String columnType){
    	JazzStringBuilder b = new JazzStringBuilder();
    	b.append(DECLARE_TEMP_TABLE)
    	 .append(tableName)
    	 .openParen()
    	 .append("INPUT_ARG_COL") //$NON-NLS-1$
    	 .space()
    	 .append(columnType)
    	 .comma()
    	 .append("ID_COLUMN") //$NON-NLS-1$
    	 .space()
    	 .append(uuidColumnForTempTable())
    	 .closeParen()
    	 .append(PRESERVE_ROWS);
    	
    	return b.toString();
    }
    
    /**
     * An empty array means no lock-table statements are issued for this database.
     */
    @Override
    public String[] getLockTableQueries() {
    	return new String[]{};
    }
    @Override
	protected boolean supportsTempTablespaces(){
    	return false;
    }
    
    /**
     * Returns null when the DB2Z_JDBC system property is not set.
     */
    public String getJDBCDriverFilePath(){
    	return System.getProperty(DB2Z_JDBC_PROPERTY_NAME);
    }
    
    /**
     * Fills indexMap with table name to (index descriptor to index name) for every non-primary
     * index on the schema's mapped tables, then fills keyMap with table name to primary key
     * constraint name; both maps are supplied by the caller and only gain entries.
     */
    @Override
    public void getIndexDescriptorAndKeyMapForSchema(Connection c, String schemaName, String jazzTableMapTable, String tableMapTableNameCol, String tableMapSchemaNameCol, Map<String, Map<IndexDescriptor, String>> indexMap, Map<String, String> keyMap) throws SQLException {
		// A null schema is rejected before any query, since it would be bound as the creator
		// filter.
		if (schemaName == null) throw new IllegalArgumentException();
		StringBuilder query = new StringBuilder();
		query.append("select idx.NAME, idx.TBNAME, idx.UNIQUERULE, idxcol.COLNAME from SYSIBM.SYSINDEXES idx join SYSIBM.SYSKEYS idxcol on idx.NAME = idxcol.IXNAME and idx.CREATOR = idxcol.IXCREATOR join ");  //$NON-NLS-1$
		query.append(jazzTableMapTable);
		query.append(" jtm on idx.CREATOR = jtm.");  //$NON-NLS-1$
		query.append(tableMapSchemaNameCol);
		query.append(" and idx.TBNAME = jtm.");  //$NON-NLS-1$
		query.append(tableMapTableNameCol);
		// The ORDER BY is what the grouping loop relies on: rows of one table arrive together,
		// rows of one index arrive together, and columns come in key order.
		query.append(" where idx.UNIQUERULE <> 'P' and idx.CREATOR = idx.TBCREATOR and idx.CREATOR = ? order by idx.TBNAME, idx.NAME, idxcol.COLSEQ asc");  //$NON-NLS-1$
		PreparedStatement ps = c.prepareStatement(query.toString());
		try {
    		ps.setString(1, schemaName);
    		ResultSet rs = ps.executeQuery();
    		try {
    			String curTableName = null;
    			HashMap<IndexDescriptor, String> indices = null;
    			String curIndexName = null;
    			IndexDescriptor curIndexDescriptor = null;

    			// Builds descriptors one row at a time; e.g. rows (IX1,T,A),(IX1,T,B),(IX2,U,C)
    			// give T with IX1 on A and B, and U with IX2 on C.
    			while (rs.next()) {
    				String indName = rs.getString(1);
    				String tabName = rs.getString(2);
    				String uniqueRule = rs.getString(3);
    				final boolean isUnique;
    				// Primary key indexes ('P') are excluded by the query, so only U (unique) and
    				// D (non-unique) should appear; any other rule throws.
    				if (uniqueRule.equals("U")) {  //$NON-NLS-1$
    					isUnique = true;
    				} else if (uniqueRule.equals("D")) {  //$NON-NLS-1$
    					isUnique = false;
    				} else {
    					throw new IllegalArgumentException("Unknown unique rule " + uniqueRule);  //$NON-NLS-1$
    				}
    				String colName = rs.getString(4);
    				// The finished index is added before the table switch check below, so it still
    				// lands in the previous table's map.
    				if (!indName.equals(curIndexName)) {
    					if (curIndexName != null) {
    						indices.put(curIndexDescriptor, curIndexName);
    					}
    					curIndexName = indName;
    					curIndexDescriptor = new IndexDescriptor();
    					curIndexDescriptor.setName(indName);
    					curIndexDescriptor.setUnique(isUnique);
    				}
    				// On a new table the previous table's map is stored and a fresh one started;
    				// the current index descriptor is unaffected.
    				if (!tabName.equals(curTableName)) {
    					if (curTableName != null) {
    						indexMap.put(curTableName, indices);
    					}
    					curTableName = tabName;
    					indices = new HashMap<IndexDescriptor, String>();
    				}
    				// Columns are added while the descriptor is being built; it is placed into the
    				// map only after its last column.
    				curIndexDescriptor.getColumns().add(colName);
    			}
    			// Flushes the last index and table, which the loop only stores when a later row
    			// starts a new one; with no rows nothing is added.
    			if (curIndexName != null) {
    				indices.put(curIndexDescriptor, curIndexName);
    				indexMap.put(curTableName, indices);
    			}
    			rs.close();
    			rs = null;
    			ps.close();
    			ps = null;

    			// primary keys
    			query.setLength(0);
    			// Second query: primary key constraints of the same mapped tables, keyed by table
    			// name, so a later row for the same table replaces an earlier one.
    			query.append("select c.CONSTNAME, c.TBNAME from SYSIBM.SYSTABCONST c join ");  //$NON-NLS-1$
    			query.append(jazzTableMapTable);
    			query.append(" jtm on c.TBCREATOR = jtm.");  //$NON-NLS-1$
    			query.append(tableMapSchemaNameCol);
    			query.append(" and c.TBNAME = jtm.");  //$NON-NLS-1$
    			query.append(tableMapTableNameCol);
    			query.append(" where c.TYPE = 'P' and c.TBCREATOR = ?");  //$NON-NLS-1$
    			ps = c.prepareStatement(query.toString());
    			ps.setString(1, schemaName);
    			rs = ps.executeQuery();
    			while (rs.next()) {
    				String pkName = rs.getString(1);
    				String tbName = rs.getString(2);
    				keyMap.put(tbName, pkName);
    			}
    			rs.close();
    			rs = null;
    		} finally {
    			// Closes the result set only if the normal path did not already close it and null
    			// the variable; close errors are ignored.
    			if (rs != null) {
    				try {
    					rs.close();
    				} catch (SQLException e) {
    					// tried 
    				}
    			}
    		}
    		// On success ps is closed here and nulled so the outer finally does not close it
    		// again.
    		ps.close();
    		ps = null;
    	} finally {
    		if (ps != null) {
    			try {
    				ps.close();
    			} catch (SQLException e) {
    				// tried
    			}
    		}
    	}
	}
    
    /**
     * Callers must commit after a drop on this database to clear the pending drop.
     */
    @Override
	public boolean requiresCommitToClearPendingDrop() {
    	return true;
    }

	/**
	 * Builds the default language to collation map from the UCA400R1 list only.
	 */
	@Override
	protected Map<String, String> defaultISO639LanguageToCollationNames() {
		return LegacyCollectionUtilities.getSymbolLookupMap(ISO639_LANGUAGE_TO_DB2_ZOS_UCA4_NAMES);
	}
	
	@Override
	public boolean isRowVersioned(Connection c) throws SQLException {
		return false; //no row versioning on db2z
	}
	
	/**
	 * STRIP is the trim function name used when SQL is generated for this database.
	 */
	@Override
	public String getTrimOperator() {
		return "STRIP"; //$NON-NLS-1$
	}
	
	/**
	 * Joins one SELECT per row with UNION, e.g. two rows give "SELECT a, b FROM  sysibm.sysdummy1
	 * UNION SELECT c, d FROM  sysibm.sysdummy1   "; an empty list gives a single space.
	 */
	@Override
	public String getValuesTableExpression(List<List<String>> values) {
		int count = values.size();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i++) {
			List<String> valuesList = values.get(i);
			buffer.append(getIndividualValuesExpression(valuesList));
			// The separator is left out after the last row, so the expression never ends in UNION.
			if (i < count - 1) {
				buffer.append(" ") //$NON-NLS-1$
				.append("UNION")  //$NON-NLS-1$
				.append(" "); //$NON-NLS-1$
			}
		}
		buffer.append(" "); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * Each value is passed through convertInputStringData before being written into the SELECT
	 * list; the FROM clause uses the one-row dummy table so the SELECT returns exactly one row.
	 */
	protected String getIndividualValuesExpression(List<String> values) {
		int count = values.size();
		StringBuffer buffer = new StringBuffer();
		buffer.append("SELECT") //$NON-NLS-1$
			  .append(" "); //$NON-NLS-1$
		for (int i = 0; i < count; i++) {
			
			String value = values.get(i);
			String convertedValue = convertInputStringData(value);
			buffer.append(convertedValue); 
			if (i < count - 1) {
				buffer.append(", ");  //$NON-NLS-1$
			}
		}
		buffer.append(" ") //$NON-NLS-1$
		      .append("FROM") //$NON-NLS-1$
		      .append(" ") //$NON-NLS-1$
		      .append(SYSDUMMY1);
		return buffer.toString();
	}

	/**
	 * Same expression as getValuesTableExpression; no extra wrapping is added here.
	 */
	@Override
	public String selectValuesTableExpression(List<List<String>> values) {
		return getValuesTableExpression(values);
	}
	
	/**
	 * Commits, finds the table's tablespace and runs REORG on it; a missing tablespace skips the
	 * reorg after logging, and any SQLException is wrapped with the qualified table name.
	 */
	@Override
	protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
		final ITable table = column.getTable();
		final ISchema schema = table.getSchema();
		try {
			// Commits first so no uncommitted work on the table is pending when the utility runs.
			connection.commit(); //flush any current work hitting the DB
			
			final String tablespaceName = getTablespaceName(connection, schema, table);
			if (tablespaceName != null) {
				final String qualifiedTablespaceName = new StringBuilder(String.valueOf(getDBName())).append('.').append(tablespaceName).toString();
				runReorgProcedure(connection, qualifiedTablespaceName);
			}

		} catch (SQLException exp) {
			throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(Messages.getString("Db2zProvider.ErrorReorganizingTableAfterNullabilityChange"), getQualifiedName(table)),exp); //$NON-NLS-1$
		} 
	}
	
	/**
	 * Runs a single REORG through SYSPROC.DSNUTILU with a copy template and SHRLEVEL REFERENCE;
	 * the statement and its result set are closed by try-with-resources.
	 */
	private void runReorgProcedure(Connection connection, String tablespaceName) throws SQLException {
		try (CallableStatement cstmt = getDsnUtiluStatement(connection))
		{
			cstmt.setString(1, "JAZZREORG"); //$NON-NLS-1$
			cstmt.setString(2, "CURRENT"); //$NON-NLS-1$
			// The ampersand tokens are utility template variables passed through unchanged, so
			// they must not be reformatted; only the tablespace name is filled in here.
			final String command = String.format("TEMPLATE COP4JAZ DSN( &SS..JAZZ.T&HO.&MI.&SC..&DB..&TS..&UQ. ) DISP=(MOD,DELETE,CATLG) REORG TABLESPACE %s SHRLEVEL REFERENCE COPYDDN( COP4JAZ ) NOSYSREC", tablespaceName); //$NON-NLS-1$
			cstmt.setString(3, command);
			cstmt.setInt(4, 0);
			// After execute, the utility output is read from the result set and the second column
			// of each row is logged at info level.
			cstmt.execute();
			// log the utility output
			try (ResultSet rs = cstmt.getResultSet()) {
				while (rs.next()) {
					info(rs.getString(2));
				}
			}
		}
	}
	
	/**
	 * Prepares the four-parameter DSNUTILU call; the caller owns the statement and must close it.
	 */
	private CallableStatement getDsnUtiluStatement(Connection connection) throws SQLException {
		final String statementString = "CALL SYSPROC.DSNUTILU(?, ?, ?, ?)"; //$NON-NLS-1$
		return connection.prepareCall(statementString);
	}

	/**
	 * Logging cannot be switched off here, so both logging methods report false and change
	 * nothing.
	 */
	@Override
	public boolean disableLoggingOnCurrentTransaction(final String tableName, final Connection connection) throws SQLException {
		return false;
	}

	@Override
	public boolean reenableLogging(final String tableName, final Connection connection) throws SQLException {
		return false;
	}

    public boolean supportsDisablingLoggingOnCurrentTransaction() {
    	return false;
    }

	/**
	 * Null means no constraints need dropping before an index is dropped.
	 */
	@Override
	public String dropConstraintsBeforeDroppingIndexIfNecessary(
			Connection c, IIndex index) throws SQLException {
		return null;
	}
	
	/**
	 * Always wraps the parameter marker, e.g. dbType VARCHAR(256) gives "cast(? as VARCHAR(256))",
	 * and does not check whether a cast is needed.
	 */
	public String getArgumentWithCastIfNecessary(String dbType){
		return new StringBuilder("cast").append("(").append("?").append(" as ").append(dbType).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Null index and LOB tablespace names mean no separate tablespace clause for those objects.
	 */
	@Override
	protected String getIndexTablespaceName() {
		return null;
	}

	@Override
	protected String getLOBTablespaceName() {
		return null;
	}

	/**
	 * Turns on the inline clause produced by getColumnInlineStatementToAppend.
	 */
	@Override
	protected boolean supportColumnInlineStatement() {
		return true;
	}
	
	/**
	 * E.g. "S.T.DATA:8000 X:1 Y:40000 A:B:C" stores S.T.DATA as 8000, skips X and Y because 1 and
	 * 40000 fall outside 2 to 32000, and logs an error for A:B:C; later duplicates overwrite
	 * earlier ones.
	 */
	private void parseColumntoLengthMapping(String columnMappingSpec) {
		debug("processing column mapping specs");  //$NON-NLS-1$
		// A null or empty property leaves the mapping empty, so every BLOB keeps its default
		// length.
		if (columnMappingSpec == null || columnMappingSpec.length() == 0) return;
		// Splitting on single whitespace characters leaves empty tokens between repeated spaces;
		// those fail the two-part check and are logged as errors.
		final String[] specs = columnMappingSpec.split(_whitespace);
		for (String s:specs) {
			final String[] typeSpec = s.split(_colon);
			// Only tokens with exactly one colon, i.e. exactly two parts, are used; any other
			// token logs an error and is skipped.
			if ((typeSpec == null) || (typeSpec.length == 0) || (typeSpec.length == 1) || (typeSpec.length > 2)) { //only 2 parts are allowed
				error(Messages.getString(NLS_ERROR_CANNOT_PARSE_MAPPING), s, columnMappingSpec);
			} else {
				final String columnName = typeSpec[0];
				if (columnName == null) {
					error(Messages.getString(NLS_ERROR_CANNOT_PARSE_MAPPING), typeSpec[0], columnMappingSpec);
				} else {
					// The length is parsed as a decimal int; text that is not a number throws
					// NumberFormatException out of this method.
					final Integer columnLength = Integer.parseInt(typeSpec[1]);
					// Lengths of 1 or less or above 32000 are dropped without any message.
					if ((columnLength == null) || (columnLength <=1) || (columnLength > 32000)) { //32000 max for length
						//skip this entry
					} else {
						debug("Found column {0} length = {1}", columnName, columnLength);
						_columnLengthMapping.put(columnName, columnLength);
					}
				}
			}
		}
	}
	
	/**
	 * Parses the inline-length mapping before the superclass builds the schema statements, so the
	 * mapping is ready when column clauses are written.
	 */
	@Override
	protected List<String> generateStatements(ISchema schema) throws TeamRepositoryException {
		if ( ! _columnMappingInitialized) {
			_columnMappingInitialized = true;
			parseColumntoLengthMapping(getColumnLengthMapping());
		}
		return super.generateStatements(schema);
	}
	
	/**
	 * Only columns whose type equals the LONGVARBINARY type name get a clause; others return null
	 * and get none.
	 */
	@Override
	protected String getColumnInlineStatementToAppend(IColumn aCol){
		//for blobs we need to find the column name and see whether we have an entry in the 
		//configuration 
		final String blobType = getColumnType(Types.LONGVARBINARY);
		if (aCol.getDbType().equals(blobType)){
			// Length used when neither the content-bytes rule nor any mapping entry applies.
			int length = 4000;
			String columnName = aCol.getName();
			final String tableName = aCol.getTable().getName();
			final String schemaName = aCol.getTable().getSchema().getName();
			final String fullyQualifiedColumn = new StringBuilder(String.valueOf(schemaName)).append(".").append(tableName).append(".").append(columnName).toString();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			debug("BLOB column is {0}.{1}.{2}", schemaName, tableName, columnName);
			//we create a special case here, for the content bytes column we set the length to something larger
			//we have to check only the suffix since we have no idea which schema the table resides in,
			//however if we have multiple schemas, the content inlining size will be the same
			boolean contentBytesColumn = fullyQualifiedColumn.endsWith(CONTENT_BYTES_COLUMN);
			// Mapping entries are matched as plain suffixes of schema.table.column, e.g. key
			// ITEMS.DATA matches S.ITEMS.DATA; with several matches the entry iterated last sets
			// the length.
			if ( ! contentBytesColumn) {
				//look for suffix matches in the configured mapping
				for (Map.Entry<String, Integer> e:_columnLengthMapping.entrySet()) {
					final String  qualifiedColumnName = e.getKey();
					debug("considering entry {0}",qualifiedColumnName);
					if (fullyQualifiedColumn.endsWith(qualifiedColumnName)) {
						debug("found a match");
						Integer propertyValue = e.getValue();
						length = propertyValue; 
					}
				}
			} else {
				//this is content bytes
				length = 20000;
			}
			debug("Inline length for column {0}.{1}.{2} : {3}", schemaName, tableName, columnName, length);
			// E.g. a column ending in REPOSITORY.CONTENT_STORAGE.CONTENT_BYTES yields "INLINE
			// LENGTH 20000", while an unmapped BLOB yields "INLINE LENGTH 4000".
			return new StringBuilder("INLINE LENGTH ").append(length).toString(); //$NON-NLS-1$
		}	
		return null;
	}
	/**
	 * Columns are never narrowed or made non-nullable by this provider, so callers must take
	 * another path for those changes.
	 */
	@Override
	public boolean canNarrowColumns() {
		return false;
	}

	@Override
	public boolean canMakeColumnsNonNullable() {
		return false;
	}
	
	/**
	 * E.g. dbType INTEGER gives "cast(null as INTEGER)", so the null has a declared type in the
	 * select list.
	 */
	@Override
	public String getNullForSelectWithCastIfNecessary(String dbType) {
		return new StringBuilder("cast").append("(").append("null").append(" as ").append(dbType).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/**
	 * Builds the ENDING AT clause for one partition, e.g. partition 3 with high value 100 gives
	 * PARTITION 3 ENDING AT (100) INCLUSIVE, plus padding spaces; the partition name is not used.
	 */
	@Override
	protected String constructBoundaryForRange(final PartitionRange range, final String partitionName, int partitionNumber) {
		final DBStringBuffer rangeBoundary = new DBStringBuffer();
		rangeBoundary.append(" PARTITION ").space().append(partitionNumber).space().append(" ENDING AT ").openParen(); //$NON-NLS-1$ //$NON-NLS-2$
		// A range flagged as max-value bounded writes MAXVALUE and ignores its high value, so it
		// should be the last partition.
		if (range.isMaxValueBoundedRange()) {
			rangeBoundary.append(" MAXVALUE "); //$NON-NLS-1$
		}
		else {
			// The cast to Object selects the generic append overload, so the high value is written
			// through its string form.
			rangeBoundary.append((Object) range.getHighValue());
		}
		// INCLUSIVE makes the boundary value itself belong to this partition.
		rangeBoundary.closeParen().space().append(" INCLUSIVE "); //$NON-NLS-1$
		return rangeBoundary.toString();
	}
	
	/**
	 * Counts the table's columns whose PARTKEY_COLSEQ is above zero; any such column means the
	 * table is partitioned, and a SQLException is wrapped into a TeamRepositoryException.
	 */
	@Override
	public boolean isTablePartitioned(final ITable table, final Connection c) throws TeamRepositoryException{
		final String schemaName = getSchemaName(table);
		final String tableName = ((Table)table).getDbName();
		boolean result = false;
		// The inner join drops columns that are not partition keys, so the count is the number of
		// partition key columns.
		String sql = "SELECT count(1) FROM SYSIBM.SYSTABLES t " + //$NON-NLS-1$
				" INNER JOIN SYSIBM.SYSCOLUMNS c ON c.TBNAME=t.NAME AND c.TBCREATOR=t.CREATOR AND c.PARTKEY_COLSEQ > 0 " + //$NON-NLS-1$
				" WHERE t.CREATOR = ? AND t.NAME = ?"; //$NON-NLS-1$
		try (PreparedStatement st = c.prepareStatement(sql)){
			st.setString(1, getSchemaName(schemaName));
			st.setString(2, tableName);
			try (ResultSet rs = st.executeQuery()) {
				// count(1) always returns one row, so only the value above zero decides the
				// result.
				if (rs.next() && rs.getInt(1) > 0) {
					result = true;
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);
		}
		return result;
	}
}
