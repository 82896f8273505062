package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of IDbProvider for DB2 for Linux, UNIX and Windows: its JDBC URL
 * (<code>jdbc:db2://host:port/DATABASE:user=...;password=...;</code>), types and limits, the
 * catalog (SYSCAT), administration through SYSPROC.ADMIN_CMD (configuration, REORG, RUNSTATS),
 * declared global temporary tables for in-lists and a deadlock event monitor whose records are
 * added to the message of a deadlock.
 * <p>
 * Preparing a new database checks that it is UTF-8 and compares strings with regard to case,
 * creates a 16K buffer pool and data table space where the database's page size is smaller, a
 * user temporary table space where there is none, the deadlock event monitor, and sets the lock
 * timeout.
 */
public class Db2Provider extends AbstractDbProvider {

    /**
     * The masked template is the parse template with the password replaced by xxxxx, so a masked
     * location keeps the address, database and other properties but never the password.
     */
    private static final String PARSE_STRING_TEMPLATE = "${0}//${address}/${database}:${1}password=${password};${2}"; //$NON-NLS-1$
    private static final String JDBC_STRING_TEMPLATE = null;
    /**
     * User and password are left out, so two locations that differ only in credentials give the
     * same unique string, e.g. db2:/localhost:50000/JAZZ.
     */
    private static final String UNIQUE_STRING_TEMPLATE = "db2:/${address}/${database}"; //$NON-NLS-1$
    private static final String MASKED_STRING_TEMPLATE = "${0}//${address}/${database}:${1}password=xxxxx;${2}"; //$NON-NLS-1$

    private static final String JDBC_URL_PREFIX = "jdbc:db2:"; //$NON-NLS-1$
    private static final String DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver"; //$NON-NLS-1$
    private static final String DB2_JDBC_PROPERTY_NAME = "DB2_JDBC"; //$NON-NLS-1$

    /** The dummy table of DB2, with the spaces that keep it apart from the text around it. */
    private static final String SYSDUMMY1 = " sysibm.sysdummy1 "; //$NON-NLS-1$

    private static final String DECLARE_TEMP_TABLE = "DECLARE GLOBAL TEMPORARY TABLE "; //$NON-NLS-1$
    /**
     * WITH REPLACE lets the same temporary table be declared again in a session without an error,
     * dropping its earlier rows; PRESERVE ROWS keeps the rows across commits.
     */
    private static final String TEMP_TABLE_OPTIONS = " ON COMMIT PRESERVE ROWS NOT LOGGED WITH REPLACE"; //$NON-NLS-1$
    /**
     * Declared global temporary tables live in the SESSION schema and must be named with it.
     */
    private static final String SESSION_SCHEMA = "SESSION."; //$NON-NLS-1$

    /**
     * The whole command is bound as the one parameter rather than concatenated into the call.
     */
    private static final String ADMIN_CMD = "CALL SYSPROC.ADMIN_CMD(?)"; //$NON-NLS-1$

    /** Page size the repository's rows need. */
    private static final int REQUIRED_PAGE_SIZE = 16384;
    /**
     * These names are written unquoted in DDL, so DB2 stores them in uppercase. They must stay
     * uppercase for exact catalog lookups such as tablespaceExists to find them.
     */
    static final String DATA_BUFFERPOOL = "JAZZ16KBP"; //$NON-NLS-1$
    static final String DATA_TABLESPACE = "JAZZ16KTS"; //$NON-NLS-1$
    static final String USER_TEMP_TABLESPACE = "JAZZUSERTEMP"; //$NON-NLS-1$
    static final String DEADLOCK_MONITOR = "JAZZDEADLOCKS"; //$NON-NLS-1$
    /** Seconds a statement waits for a lock before it is rolled back (SQLCODE -911, reason 68). */
    static final int LOCK_TIMEOUT = 120;

    /** Largest VARCHAR, in bytes. */
    private static final int MAX_VARCHAR = 32672;

    /** The versions (major, minor) the strict check accepts. */
    private static final int[][] SUPPORTED_VERSIONS = { { 10, 5 }, { 11, 1 }, { 11, 5 } };
    /** The oldest version accepted when the check is not strict. */
    private static final int[] MINIMUM_VERSION = { 9, 7 };
    /**
     * Only the driver's major version is compared.
     */
    private static final int MINIMUM_JDBC_MAJOR_VERSION = 4;

    private static final int SQLCODE_ROLLBACK = -911;
    private static final int SQLCODE_ROLLBACK_LOCK_TIMEOUT = -913;
    private static final int SQLCODE_LOG_FULL = -964;

    /**
     * Two-letter ISO 639 language codes; each maps to COLLATION_PREFIX followed by the code.
     */
    private static final String[] COLLATION_LANGUAGES = { "AF", "AM", "AR", "BE", "BG", "BN", "CA", "CS", "DA", "DE", "EL", "EN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "EO", "ES", "ET", "EU", "FA", "FI", "FO", "FR", "GA", "GL", "GU", "GV", "HE", "HI", "HR", "HU", "HY", "ID", "IS", "IT", "IW", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$ //$NON-NLS-18$ //$NON-NLS-19$ //$NON-NLS-20$ //$NON-NLS-21$
        "JA", "KL", "KN", "KO", "KW", "LT", "LV", "MK", "MR", "MT", "NB", "NL", "NN", "OM", "PL", "PT", "RO", "RU", "SH", "SK", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$ //$NON-NLS-17$ //$NON-NLS-18$ //$NON-NLS-19$ //$NON-NLS-20$
        "SL", "SO", "SQ", "SR", "SV", "SW", "TA", "TE", "TH", "TI", "TR", "UK", "VI", "ZH" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
    /** DB2's Unicode Collation Algorithm 5.0 collations: UCA500R1_L followed by the language. */
    private static final String COLLATION_PREFIX = "UCA500R1_L"; //$NON-NLS-1$

    /**
     * Entries are uppercase, and a HashSet lookup is case sensitive.
     */
    private static final Set<String> RESERVED_WORDS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        "ADD", "AFTER", "ALIAS", "ALL", "ALLOCATE", "ALLOW", "ALTER", "AND", "ANY", "AS", "ASENSITIVE", "ASSOCIATE", "ASUTIME", "AT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$
        "AUDIT", "AUX", "AUXILIARY", "BEFORE", "BEGIN", "BETWEEN", "BINARY", "BUFFERPOOL", "BY", "CACHE", "CALL", "CALLED", "CAPTURE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "CARDINALITY", "CASCADED", "CASE", "CAST", "CCSID", "CHAR", "CHARACTER", "CHECK", "CLOSE", "CLUSTER", "COLLECTION", "COLLID", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "COLUMN", "COMMENT", "COMMIT", "CONCAT", "CONDITION", "CONNECT", "CONNECTION", "CONSTRAINT", "CONTAINS", "CONTINUE", "COUNT", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "COUNT_BIG", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_LC_CTYPE", "CURRENT_PATH", "CURRENT_SERVER", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_TIMEZONE", "CURRENT_USER", "CURSOR", "CYCLE", "DATA", "DATABASE", "DAY", "DAYS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "DB2GENERAL", "DB2GENRL", "DB2SQL", "DBINFO", "DECLARE", "DEFAULT", "DEFAULTS", "DEFINITION", "DELETE", "DESCRIPTOR", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
        "DETERMINISTIC", "DISALLOW", "DISCONNECT", "DISTINCT", "DO", "DOUBLE", "DROP", "DSNHATTR", "DSSIZE", "DYNAMIC", "EACH", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "EDITPROC", "ELSE", "ELSEIF", "ENCODING", "END", "END-EXEC", "END-EXEC1", "ERASE", "ESCAPE", "EXCEPT", "EXCEPTION", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "EXCLUDING", "EXECUTE", "EXISTS", "EXIT", "EXTERNAL", "FENCED", "FETCH", "FIELDPROC", "FILE", "FINAL", "FOR", "FOREIGN", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "FREE", "FROM", "FULL", "FUNCTION", "GENERAL", "GENERATED", "GET", "GLOBAL", "GO", "GOTO", "GRANT", "GRAPHIC", "GROUP", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "HANDLER", "HAVING", "HOLD", "HOUR", "HOURS", "IDENTITY", "IF", "IMMEDIATE", "IN", "INCLUDING", "INCREMENT", "INDEX", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "INDICATOR", "INHERIT", "INNER", "INOUT", "INSENSITIVE", "INSERT", "INTEGRITY", "INTERSECT", "INTO", "IS", "ISOBID", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "ISOLATION", "ITERATE", "JAR", "JAVA", "JOIN", "KEY", "LABEL", "LANGUAGE", "LC_CTYPE", "LEAVE", "LEFT", "LIKE", "LINKTYPE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "LOCAL", "LOCALE", "LOCATOR", "LOCATORS", "LOCK", "LOCKMAX", "LOCKSIZE", "LONG", "LOOP", "MAXVALUE", "MICROSECOND", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "MICROSECONDS", "MINUTE", "MINUTES", "MINVALUE", "MODE", "MODIFIES", "MONTH", "MONTHS", "NEW", "NEW_TABLE", "NO", "NOCACHE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "NOCYCLE", "NODENAME", "NODENUMBER", "NOMAXVALUE", "NOMINVALUE", "NOORDER", "NOT", "NULL", "NULLS", "NUMPARTS", "OBID", "OF", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "OLD", "OLD_TABLE", "ON", "OPEN", "OPTIMIZATION", "OPTIMIZE", "OPTION", "OR", "ORDER", "OUT", "OUTER", "OVERRIDING", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "PACKAGE", "PARAMETER", "PART", "PARTITION", "PATH", "PIECESIZE", "PLAN", "POSITION", "PRECISION", "PREPARE", "PRIMARY", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "PRIQTY", "PRIVILEGES", "PROCEDURE", "PROGRAM", "PSID", "QUERYNO", "READ", "READS", "RECOVERY", "REFERENCES", "REFERENCING", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "RELEASE", "RENAME", "REPEAT", "RESET", "RESIGNAL", "RESTART", "RESTRICT", "RESULT", "RESULT_SET_LOCATOR", "RETURN", "RETURNS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
        "REVOKE", "RIGHT", "ROLLBACK", "ROUTINE", "ROW", "ROWS", "RRN", "RUN", "SAVEPOINT", "SCHEMA", "SCRATCHPAD", "SECOND", "SECONDS", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "SECQTY", "SECURITY", "SELECT", "SENSITIVE", "SET", "SIGNAL", "SIMPLE", "SOME", "SOURCE", "SPECIFIC", "SQL", "SQLID", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "STANDARD", "START", "STATIC", "STAY", "STOGROUP", "STORES", "STYLE", "SUBPAGES", "SUBSTRING", "SYNONYM", "SYSFUN", "SYSIBM", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
        "SYSPROC", "SYSTEM", "TABLE", "TABLESPACE", "THEN", "TO", "TRANSACTION", "TRIGGER", "TRIM", "TYPE", "UNDO", "UNION", "UNIQUE", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "UNTIL", "UPDATE", "USAGE", "USER", "USING", "VALIDPROC", "VALUE", "VALUES", "VARIABLE", "VARIANT", "VCAT", "VIEW", "VOLUMES", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$
        "WHEN", "WHERE", "WHILE", "WITH", "WLM", "WRITE", "YEAR", "YEARS"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

    /** Whether the tables go into {@link #DATA_TABLESPACE}; found out on the first connection. */
    private volatile Boolean useDataTablespace;

    public Db2Provider() {
        super();
    }

    @Override
    public IDbProviderInfo getProviderInfo() {
        return new Db2ProviderInfo();
    }

    // ---------------------------------------------------------------------------------------------
    // location and connections

    @Override
    protected String getDriverClassname() {
        return DRIVER_CLASS;
    }

    /**
     * The driver is taken from the class path, else from the file the system property DB2_JDBC
     * names.
     */
    @Override
    public String getJDBCDriverFilePath() {
        // Null when the property is not set.
        return System.getProperty(DB2_JDBC_PROPERTY_NAME);
    }

    /**
     * A location is written without the JDBC prefix, e.g.
     * <code>//localhost:50000/JAZZ:user=db2admin;password={password};</code>.
     */
    @Override
    public String getConnectionURL(String location) {
        // Only a lowercase "jdbc:" prefix counts. A location that carries it is returned
        // unchanged, so it is not prefixed twice.
        if (location.startsWith("jdbc:")) { //$NON-NLS-1$
            return location;
        }
        return JDBC_URL_PREFIX + location;
    }

    @Override
    protected IJDBCLocation createLocationFromUrl(String url) throws TeamRepositoryException {
        return new BasicJDBCLocation(url, PARSE_STRING_TEMPLATE, JDBC_STRING_TEMPLATE, UNIQUE_STRING_TEMPLATE, MASKED_STRING_TEMPLATE);
    }

    /**
     * Settings of this provider's own service configure its connections.
     */
    @Override
    public boolean isConnectionAffectedByServiceProperties(String serviceName) {
        // Compares with the runtime class name, so a subclass answers for its own service name,
        // not for Db2Provider's.
        return getClass().getName().equals(serviceName) || super.isConnectionAffectedByServiceProperties(serviceName);
    }

    @Override
    protected String keepAliveSql() {
        // sysibm.sysdummy1 holds exactly one row, so the query returns one row while the
        // connection works.
        return "SELECT 1 FROM" + SYSDUMMY1; //$NON-NLS-1$
    }

    // ---------------------------------------------------------------------------------------------
    // checks

    @Override
    public void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The public check is always strict.
        assertRequiredVersion(connection, true);
    }

    /**
     * Strict: one of the supported versions (10.5, 11.1, 11.5); else any version from 9.7 on.
     */
    public void assertRequiredVersion(Connection connection, boolean strictChecking) throws TeamRepositoryException, SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        int major = metadata.getDatabaseMajorVersion();
        int minor = metadata.getDatabaseMinorVersion();
        // Strict matching needs both major and minor to match a listed pair exactly, so 11.2 fails
        // even though it is newer than 11.1.
        if (strictChecking) {
            for (int[] supported : SUPPORTED_VERSIONS) {
                if (supported[0] == major && supported[1] == minor) {
                    return;
                }
            }
        } else if (major > MINIMUM_VERSION[0] || (major == MINIMUM_VERSION[0] && minor >= MINIMUM_VERSION[1])) {
            return;
        }
        // Reached both by a strict miss and by a non-strict version older than 9.7.
        throw new TeamRepositoryException(NLS.bind("DB2 version {0}.{1} is not supported", major, minor)); //$NON-NLS-1$
    }

    /**
     * The JCC driver must be a JDBC 4 one.
     */
    @Override
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // Logged before the check, so the driver version shows up even when it is rejected.
        logDebugJDBCDriverVersionMessage(connection);
        DatabaseMetaData metadata = connection.getMetaData();
        // A 3.x driver is rejected; any 4.x or later driver is accepted.
        if (metadata.getDriverMajorVersion() < MINIMUM_JDBC_MAJOR_VERSION) {
            throw new TeamRepositoryException(NLS.bind("The DB2 JDBC driver version {0} is not supported; version {1} or later is required", //$NON-NLS-1$
                    metadata.getDriverVersion(), MINIMUM_JDBC_MAJOR_VERSION));
        }
    }

    @Override
    public void checkDbVersion(Connection connection, boolean logFailure) throws TeamRepositoryException, SQLException {
        // The superclass check runs first. If it throws, useDataTablespace stays unset and is
        // looked up on a later call.
        super.checkDbVersion(connection, logFailure);
        // Looked up once per provider. Two first calls at the same time may both read the catalog
        // and write the same result.
        if (useDataTablespace == null) {
            useDataTablespace = Boolean.valueOf(hasDataTablespace(connection));
        }
    }

    /**
     * Whether the data table space exists; false where the catalog cannot tell.
     */
    private boolean hasDataTablespace(Connection connection) {
        try {
            // A catalog failure reads as false, and checkDbVersion keeps that answer. Tables then
            // go to the default table space unless prepareDbForInitialization creates the data
            // table space.
            return tablespaceExists(connection, DATA_TABLESPACE);
        } catch (SQLException e) {
            logger.debug("The table spaces could not be read from the catalog", e); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * The code set of the database must be UTF-8.
     */
    @Override
    protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
        String codeset;
        try {
            codeset = getDatabaseConfiguration(connection, "codeset"); //$NON-NLS-1$
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException("The code set of the database could not be read", e); //$NON-NLS-1$
        }
        // A missing parameter gives null and fails with "null" in the message. Case and
        // surrounding spaces are ignored, so "utf-8 " passes.
        if (codeset == null || !codeset.trim().equalsIgnoreCase("UTF-8")) { //$NON-NLS-1$
            throw new TeamRepositoryException(NLS.bind("The database uses the code set {0}; it must be created with the code set UTF-8", codeset)); //$NON-NLS-1$
        }
    }

    /**
     * @return the value of a database configuration parameter, or null
     */
    protected String getDatabaseConfiguration(Connection connection, String name) throws SQLException {
        // Names are passed in lowercase, e.g. "codeset", "pagesize" and "cur_commit". Only the
        // first row is read; the result is null when there is no row or its value is SQL NULL.
        PreparedStatement ps = connection.prepareStatement("SELECT VALUE FROM SYSIBMADM.DBCFG WHERE NAME = ?"); //$NON-NLS-1$
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getString(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * A default table space with pages smaller than 16K is accepted (the data table space is
     * made), with a warning.
     */
    protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
        try {
            // A missing page size counts as 0 and so always draws the warning.
            int pageSize = getDefaultPageSize(connection);
            // Only warns; prepareDbForInitialization creates the 16K table space.
            if (pageSize < REQUIRED_PAGE_SIZE) {
                logger.warn(NLS.bind("The page size of the database is {0}; the repository tables are placed in the table space {1} of page size {2}", //$NON-NLS-1$
                        pageSize, new Object[] { DATA_TABLESPACE, REQUIRED_PAGE_SIZE }));
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException("The page size of the database could not be read", e); //$NON-NLS-1$
        }
    }

    private int getDefaultPageSize(Connection connection) throws SQLException {
        String pageSize = getDatabaseConfiguration(connection, "pagesize"); //$NON-NLS-1$
        // E.g. "4096" gives 4096, "16384 " gives 16384, and a missing value gives 0.
        return pageSize == null ? 0 : Integer.parseInt(pageSize.trim());
    }

    /**
     * A new data table space is needed when the database's pages are smaller than 16K and it does
     * not exist yet.
     */
    protected boolean shouldCreateNewDataTablespace(Connection connection) throws TeamRepositoryException {
        try {
            // The catalog is read only when the page size is below 16384. A page size of 4096 with
            // no JAZZ16KTS gives true; a page size of 16384 gives false without a lookup.
            return getDefaultPageSize(connection) < REQUIRED_PAGE_SIZE && !tablespaceExists(connection, DATA_TABLESPACE);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    protected boolean tablespaceExists(Connection connection, String name) throws SQLException {
        // TBSPACE is compared exactly, so the name must be given as the catalog stores it.
        PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM SYSCAT.TABLESPACES WHERE TBSPACE = ?"); //$NON-NLS-1$
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Declared global temporary tables need a user temporary table space.
     */
    protected boolean supportsTempTablespaces() {
        // An override answering false keeps prepareDbForInitialization from creating the user
        // temporary table space.
        return true;
    }

    private boolean userTempTablespaceExists(Connection connection) throws SQLException {
        // Any user temporary table space counts (DATATYPE 'U'), not only JAZZUSERTEMP, so an
        // existing one is reused.
        PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM SYSCAT.TABLESPACES WHERE DATATYPE = ?"); //$NON-NLS-1$
        try {
            ps.setString(1, "U"); //$NON-NLS-1$
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    protected boolean supportsDeadlockMonitor(Connection connection) {
        // An override answering false skips the deadlock event monitor in
        // prepareDbForInitialization.
        return true;
    }

    /**
     * Sets a database configuration parameter.
     */
    protected void updateDatabaseConfig(Connection connection, String key, int value) throws SQLException {
        // E.g. key LOCKTIMEOUT and value 120 give "UPDATE DB CFG USING LOCKTIMEOUT 120"; the key
        // goes into the command as it is.
        adminCommand(connection, "UPDATE DB CFG USING " + key + ' ' + value); //$NON-NLS-1$
    }

    /**
     * Runs a command of the command line processor through SYSPROC.ADMIN_CMD; the command is its
     * parameter.
     */
    protected void adminCommand(Connection connection, String command) throws SQLException {
        // ADMIN_CMD runs command line processor commands such as UPDATE DB CFG, REORG and
        // RUNSTATS, which are not SQL statements and cannot be executed directly.
        CallableStatement cs = connection.prepareCall(ADMIN_CMD);
        try {
            cs.setString(1, command);
            cs.execute();
        } finally {
            cs.close();
        }
    }

    @Override
    public void prepareDbForInitialization(Connection connection) throws TeamRepositoryException {
        // Order matters: the buffer pool must exist before the table space that names it, and the
        // temporary table space must exist before temporary tables are declared. Steps already run
        // before a failing one are not undone here.
        super.prepareDbForInitialization(connection);
        validateDatabasePageSize(connection);
        try {
            if (shouldCreateNewDataTablespace(connection)) {
                // PAGESIZE 16K is REQUIRED_PAGE_SIZE (16384) in DB2's units.
                executeStatement(connection, "CREATE BUFFERPOOL " + DATA_BUFFERPOOL + " SIZE AUTOMATIC PAGESIZE 16K"); //$NON-NLS-1$ //$NON-NLS-2$
                executeStatement(connection, "CREATE TABLESPACE " + DATA_TABLESPACE + " PAGESIZE 16K BUFFERPOOL " + DATA_BUFFERPOOL); //$NON-NLS-1$ //$NON-NLS-2$
                // Set after creation, so the tables created next go into the new table space even
                // where checkDbVersion cached false before.
                useDataTablespace = Boolean.TRUE;
            }
            if (supportsTempTablespaces() && !userTempTablespaceExists(connection)) {
                executeStatement(connection, "CREATE USER TEMPORARY TABLESPACE " + USER_TEMP_TABLESPACE); //$NON-NLS-1$
            }
            updateDatabaseConfig(connection, "LOCKTIMEOUT", LOCK_TIMEOUT); //$NON-NLS-1$
            if (supportsDeadlockMonitor(connection)) {
                createDeadlockMonitor(connection);
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException("The database could not be prepared", e); //$NON-NLS-1$
        }
    }

    private void createDeadlockMonitor(Connection connection) throws SQLException {
        // The monitor is created only when the catalog lacks it, so preparing a database again
        // does not fail on an existing monitor.
        PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM SYSCAT.EVENTMONITORS WHERE EVMONNAME = ?"); //$NON-NLS-1$
        boolean exists;
        try {
            ps.setString(1, DEADLOCK_MONITOR);
            ResultSet rs = ps.executeQuery();
            try {
                exists = rs.next();
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        if (!exists) {
            // The events go to tables that readLatestDeadlock reads as DEADLOCK_, DLCONN_, DLLOCK_
            // and STMTHIST_ followed by DEADLOCK_MONITOR, so both depend on this one name.
            executeStatement(connection, "CREATE EVENT MONITOR " + DEADLOCK_MONITOR + " FOR DEADLOCKS WITH DETAILS HISTORY WRITE TO TABLE"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Runs every time, so an existing but inactive monitor is also switched on.
        executeStatement(connection, "SET EVENT MONITOR " + DEADLOCK_MONITOR + " STATE 1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ---------------------------------------------------------------------------------------------
    // DDL

    @Override
    protected String getDropSchemaStatement(String schemaName) throws SQLException {
        // RESTRICT makes DB2 refuse to drop a schema that still holds objects.
        return DROP_SCHEMA + ' ' + schemaName + " RESTRICT"; //$NON-NLS-1$
    }

    /**
     * @return the table space clause target of the table (<code>IN ...</code>), or null for the
     *         default table space
     */
    protected String getTablespaceForTable(ITable table) {
        // Null while not yet looked up, or when the answer is false; the table then goes to the
        // default table space.
        return Boolean.TRUE.equals(useDataTablespace) ? DATA_TABLESPACE : null;
    }

    /**
     * @return the table space of the indexes, or null for the table's
     */
    protected String getIndexTablespaceName() {
        return null;
    }

    /**
     * @return the table space of the large objects, or null for the table's
     */
    protected String getLOBTablespaceName() {
        return null;
    }

    /**
     * <code>IN data [INDEX IN index] [LONG IN lob]</code>.
     */
    @Override
    protected String getTableOptions(ITable table) {
        // With no data table space, the index and LOB table spaces are left out even when set.
        String tablespace = getTablespaceForTable(table);
        if (tablespace == null) {
            return null;
        }
        // E.g. "IN JAZZ16KTS", or "IN JAZZ16KTS INDEX IN X LONG IN Y" when both hooks name a table
        // space.
        StringBuilder b = new StringBuilder("IN ").append(tablespace); //$NON-NLS-1$
        String indexTablespace = getIndexTablespaceName();
        if (indexTablespace != null) {
            b.append(" INDEX IN ").append(indexTablespace); //$NON-NLS-1$
        }
        String lobTablespace = getLOBTablespaceName();
        if (lobTablespace != null) {
            b.append(" LONG IN ").append(lobTablespace); //$NON-NLS-1$
        }
        return b.toString();
    }

    /**
     * Whether large object columns are given an inline length.
     */
    protected boolean supportColumnInlineStatement() {
        return false;
    }

    /**
     * @return the inline length clause of the column, or null
     */
    protected String getColumnInlineStatementToAppend(IColumn column) {
        return null;
    }

    @Override
    protected String getColumnTypeOptions(IColumn column) {
        // Inline lengths take effect only when both supportColumnInlineStatement and
        // getColumnInlineStatementToAppend are overridden.
        if (supportColumnInlineStatement()) {
            return getColumnInlineStatementToAppend(column);
        }
        return null;
    }

    /**
     * Clustered indexes keep the rows in index order.
     */
    @Override
    protected String getIndexOptions(IIndex index) {
        // Only the rdbmodel Index carries the clustered flag; any other IIndex gets no options.
        if (index instanceof com.ibm.team.repository.service.internal.rdbmodel.Index
                && ((com.ibm.team.repository.service.internal.rdbmodel.Index) index).isClustered()) {
            return "CLUSTER"; //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Altered columns leave the table in reorg pending state: it is reorganized.
     */
    @Override
    protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
        String table = getQualifiedName(column.getTable());
        try {
            // REORG is a command line processor command, so it goes through adminCommand rather
            // than executeStatement.
            adminCommand(connection, "REORG TABLE " + table); //$NON-NLS-1$
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("The table {0} could not be reorganized", table), e); //$NON-NLS-1$
        }
    }

    /**
     * An index that holds the primary key is dropped with the key.
     */
    @Override
    public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex index) throws SQLException {
        // UNIQUERULE is 'P' for the index behind a primary key.
        PreparedStatement ps = connection.prepareStatement("SELECT UNIQUERULE FROM SYSCAT.INDEXES WHERE INDSCHEMA = ? AND INDNAME = ?"); //$NON-NLS-1$
        try {
            // Unquoted names sit in uppercase in the catalog. Locale.ROOT keeps the case mapping
            // independent of the default locale, such as the Turkish dotless i.
            ps.setString(1, getSchemaName(index.getTable().getSchema()).toUpperCase(Locale.ROOT));
            ps.setString(2, index.getName().toUpperCase(Locale.ROOT));
            ResultSet rs = ps.executeQuery();
            try {
                if (rs.next() && "P".equals(rs.getString(1))) { //$NON-NLS-1$
                    return ALTER_TABLE + ' ' + getQualifiedName(index.getTable()) + " DROP " + PRIMARY_KEY; //$NON-NLS-1$
                }
                // An empty string, not null, when nothing needs dropping; this also holds when the
                // catalog has no such index.
                return ""; //$NON-NLS-1$
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    @Override
    public void collectStatistics(ISchema schema, Connection connection) {
        // Tables are processed in the order the schema gives them.
        for (ITable table : schema.getTables()) {
            String name = getQualifiedName(table);
            try {
                adminCommand(connection, "RUNSTATS ON TABLE " + name + " WITH DISTRIBUTION AND DETAILED INDEXES ALL"); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (SQLException e) {
                logger.error(NLS.bind("Statistics could not be collected for {0}", name), e); //$NON-NLS-1$
                // The first failure ends the run, so the tables after it get no statistics.
                return;
            }
        }
    }

    /**
     * The indexes (primary keys left out) and primary key names of the tables the table map lists
     * for the schema, from the catalog.
     */
    @Override
    public void getIndexDescriptorAndKeyMapForSchema(Connection c, String schema, String jazzTableMapTable,
            String tableMapTableNameCol, String tableMapSchemaNameCol, Map<String, Map<IndexDescriptor, String>> indexMap,
            Map<String, String> keyMap) throws SQLException {
        // Rejected before any query is prepared.
        if (schema == null) {
            throw new IllegalArgumentException();
        }
        // The table map's table and column names are put into the SQL as given; only the schema is
        // bound. Primary key indexes are left out. Ordering by COLSEQ gives each index's columns
        // in key order, with the rows of one index adjacent.
        String indexQuery = "SELECT idx.INDNAME, idx.TABNAME, idx.UNIQUERULE, col.COLNAME FROM SYSCAT.INDEXES idx" //$NON-NLS-1$
                + " JOIN SYSCAT.INDEXCOLUSE col ON idx.INDSCHEMA = col.INDSCHEMA AND idx.INDNAME = col.INDNAME" //$NON-NLS-1$
                + " JOIN " + jazzTableMapTable + " jtm ON idx.TABSCHEMA = jtm." + tableMapSchemaNameCol + " AND idx.TABNAME = jtm." + tableMapTableNameCol //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + " WHERE idx.UNIQUERULE <> 'P' AND idx.TABSCHEMA = ? ORDER BY idx.TABNAME, idx.INDNAME, col.COLSEQ"; //$NON-NLS-1$
        PreparedStatement ps = c.prepareStatement(indexQuery);
        try {
            ps.setString(1, schema);
            ResultSet rs = ps.executeQuery();
            try {
                // LinkedHashMap keeps the order in which indexes first appear; a name seen again
                // only adds a column.
                Map<String, IndexDescriptor> descriptors = new LinkedHashMap<String, IndexDescriptor>();
                Map<String, String> tableOfIndex = new HashMap<String, String>();
                while (rs.next()) {
                    String indexName = rs.getString(1);
                    IndexDescriptor descriptor = descriptors.get(indexName);
                    if (descriptor == null) {
                        descriptor = new IndexDescriptor();
                        descriptor.setName(indexName);
                        // UNIQUERULE 'U' marks a unique index; 'D' (duplicates allowed) gives
                        // false.
                        descriptor.setUnique("U".equals(rs.getString(3))); //$NON-NLS-1$
                        descriptors.put(indexName, descriptor);
                        tableOfIndex.put(indexName, rs.getString(2));
                    }
                    // One column per row: an index over three columns gets three calls, in COLSEQ
                    // order.
                    descriptor.addColumn(rs.getString(4));
                }
                for (Map.Entry<String, IndexDescriptor> e : descriptors.entrySet()) {
                    String table = tableOfIndex.get(e.getKey());
                    // Entries are merged into the caller's maps, which are not cleared first.
                    Map<IndexDescriptor, String> indices = indexMap.get(table);
                    if (indices == null) {
                        indices = new HashMap<IndexDescriptor, String>();
                        indexMap.put(table, indices);
                    }
                    indices.put(e.getValue(), e.getKey());
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        // TYPE 'P' is the primary key constraint. A table has at most one, so keyMap holds one
        // name per table.
        String keyQuery = "SELECT c.CONSTNAME, c.TABNAME FROM SYSCAT.TABCONST c JOIN " + jazzTableMapTable //$NON-NLS-1$
                + " jtm ON c.TABSCHEMA = jtm." + tableMapSchemaNameCol + " AND c.TABNAME = jtm." + tableMapTableNameCol //$NON-NLS-1$ //$NON-NLS-2$
                + " WHERE c.TYPE = 'P' AND c.TABSCHEMA = ?"; //$NON-NLS-1$
        // The first statement is closed by now, so the variable is reused.
        ps = c.prepareStatement(keyQuery);
        try {
            ps.setString(1, schema);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    keyMap.put(rs.getString(2), rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // types and dialect

    @Override
    public String getColumnType(int jdbcType) {
        // All binary types become BLOB(1G), so a declared VARBINARY length is not kept; the large
        // character types become CLOB(1G).
        switch (jdbcType) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:
            return "BLOB(1G)"; //$NON-NLS-1$
        case Types.LONGVARCHAR:
        case Types.CLOB:
            return "CLOB(1G)"; //$NON-NLS-1$
        default:
            return super.getColumnType(jdbcType);
        }
    }

    /**
     * Sizes beyond the largest VARCHAR are cut to it.
     */
    @Override
    public int getVariableStringColumnSize(int length) {
        // E.g. 40000 gives 32672, and 255 stays 255.
        return Math.min(length, MAX_VARCHAR);
    }

    @Override
    public Set<String> getReservedWords() {
        return RESERVED_WORDS;
    }

    @Override
    public int getMaxIndexNameLength() {
        return 128;
    }

    @Override
    protected String newTempTableName() {
        return SESSION_SCHEMA + super.newTempTableName();
    }

    /**
     * For example "DECLARE GLOBAL TEMPORARY TABLE SESSION.TEMP_1 (INPUT_ARG_COL INTEGER) ON COMMIT
     * PRESERVE ROWS NOT LOGGED WITH REPLACE".
     */
    @Override
    protected String createInputArgTempTableStatement(String tempTableName, String jdbcTypeName) throws TeamRepositoryException {
        return DECLARE_TEMP_TABLE + tempTableName + " (" + INPUT_ARG_COL + ' ' + jdbcTypeName + ')' + TEMP_TABLE_OPTIONS; //$NON-NLS-1$
    }

    /**
     * In DB2, arguments in a select list need a cast, like <code>cast(? as varchar(10))</code>.
     */
    @Override
    public String getArgumentWithCastIfNecessary(String dbType) {
        return new StringBuilder("cast(? as ").append(dbType).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * In DB2, NULLs in UNIONs need a cast, like <code>cast(null as varchar(10))</code>.
     */
    @Override
    public String getNullForSelectWithCastIfNecessary(String dbType) {
        return new StringBuilder("cast(null as ").append(dbType).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String[] getHeartBeatUpdateSql() {
        // A DB2 special register, evaluated when the statement runs.
        return new String[] { "CURRENT TIMESTAMP" }; //$NON-NLS-1$
    }

    @Override
    public String getHeartBeatQuerySql() {
        // One row from the dummy table gives the server's current time.
        return "SELECT CURRENT TIMESTAMP FROM" + SYSDUMMY1; //$NON-NLS-1$
    }

    /**
     * DB2 stops logging changes of the table until the transaction ends.
     */
    @Override
    public boolean supportsDisablingLoggingOnCurrentTransaction() {
        return true;
    }

    @Override
    public boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException {
        // Changes to the table are not logged until the transaction ends, so DB2 cannot roll them
        // back; a table whose transaction rolls back is marked inaccessible.
        executeStatement(connection, ALTER_TABLE + ' ' + tableName + " ACTIVATE NOT LOGGED INITIALLY"); //$NON-NLS-1$
        return true;
    }

    /**
     * Logging comes back on its own when the transaction ends.
     */
    @Override
    public boolean reenableLogging(String tableName, Connection connection) throws SQLException {
        // Nothing to run, because NOT LOGGED INITIALLY ends with the unit of work.
        return true;
    }

    /**
     * Row versioning is DB2's "currently committed" semantics (configuration CUR_COMMIT).
     */
    @Override
    public boolean isRowVersioned(Connection connection) throws SQLException {
        // Null gives false; case and surrounding spaces are ignored.
        String value = getDatabaseConfiguration(connection, "cur_commit"); //$NON-NLS-1$
        return value != null && value.trim().toUpperCase(Locale.ROOT).startsWith("ON"); //$NON-NLS-1$
    }

    @Override
    protected Map<String, String> defaultISO639LanguageToCollationNames() {
        Map<String, String> result = new HashMap<String, String>();
        // Unknown languages fall back to the English collation; each listed code maps like "DE" to
        // "UCA500R1_LDE".
        result.put("UNKNOWN", COLLATION_PREFIX + "EN"); //$NON-NLS-1$ //$NON-NLS-2$
        for (String language : COLLATION_LANGUAGES) {
            result.put(language, COLLATION_PREFIX + language);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // errors

    /**
     * Statements rolled back for a deadlock or lock timeout (SQLCODE -911, -913) may run again.
     */
    @Override
    public boolean isRetryable(SQLException e) {
        // The whole getNextException chain is searched for -911 and -913 before the superclass is
        // asked.
        return hasErrorCode(e, SQLCODE_ROLLBACK, SQLCODE_ROLLBACK_LOCK_TIMEOUT) || super.isRetryable(e);
    }

    /**
     * Duplicate keys (-803) and violated constraints (-530, -531, -532, -545).
     */
    @Override
    public boolean isIntegrityConstraintViolationException(SQLException e) {
        return hasErrorCode(e, -803, -530, -531, -532, -545) || super.isIntegrityConstraintViolationException(e);
    }

    /**
     * Lost connections (-4499, -30081, -30108, -1224).
     */
    @Override
    public boolean isDisconnectedException(SQLException e) {
        return hasErrorCode(e, -4499, -30081, -30108, -1224) || super.isDisconnectedException(e);
    }

    /**
     * Missing privileges (-551, -552, -1092).
     */
    @Override
    public boolean isInsufficientAuthorityException(SQLException e) {
        return hasErrorCode(e, -551, -552, -1092) || super.isInsufficientAuthorityException(e);
    }

    protected static boolean hasErrorCode(SQLException e, int... codes) {
        // Follows getNextException from the given exception on; an empty code list always gives
        // false.
        for (SQLException each = e; each != null; each = each.getNextException()) {
            for (int code : codes) {
                if (each.getErrorCode() == code) {
                    return true;
                }
            }
            // An exception naming itself as its next would loop forever, so the walk stops after
            // it.
            if (each.getNextException() == each) {
                break;
            }
        }
        return false;
    }

    /**
     * Deadlocks (with the latest deadlock the monitor recorded), lock timeouts and a full
     * transaction log are named; other exceptions give their messages.
     */
    @Override
    public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException {
        // Computed first so every branch appends the same details.
        String details = super.getHumanReadableMessage(e, connection);
        // Checked before the rollback codes, so a chain that has both gets the log message.
        if (hasErrorCode(e, SQLCODE_LOG_FULL)) {
            return "The transaction log of the database is full; increase LOGFILSIZ, LOGPRIMARY or LOGSECOND.\n" + details; //$NON-NLS-1$
        }
        if (hasErrorCode(e, SQLCODE_ROLLBACK) || hasErrorCode(e, SQLCODE_ROLLBACK_LOCK_TIMEOUT)) {
            // String.valueOf turns a null message into "null", so contains never fails. Only the
            // first exception's message is searched.
            String message = String.valueOf(e.getMessage());
            // Reason code 68 is the lock timeout (see LOCK_TIMEOUT); every other reason is
            // reported as a deadlock.
            if (message.contains("SQLERRMC=68")) { //$NON-NLS-1$
                return NLS.bind("The statement waited for a lock longer than the lock timeout and was rolled back.\n{0}", details); //$NON-NLS-1$
            }
            StringBuilder b = new StringBuilder("The transaction was rolled back because of a deadlock.\n").append(details); //$NON-NLS-1$
            // Without a connection the monitor is not read, and the message has no event.
            if (connection != null) {
                DeadlockEvent event = readLatestDeadlock(connection);
                if (event != null) {
                    b.append('\n').append(event);
                }
            }
            return b.toString();
        }
        return details;
    }

    /**
     * The latest deadlock the event monitor wrote to its tables, or null.
     */
    protected DeadlockEvent readLatestDeadlock(Connection connection) {
        try {
            DeadlockEvent event = null;
            long activates = 0;
            // The newest event by START_TIME, one row.
            PreparedStatement ps = connection.prepareStatement("SELECT DEADLOCK_ID, EVMON_ACTIVATES, START_TIME FROM DEADLOCK_" + DEADLOCK_MONITOR //$NON-NLS-1$
                    + " ORDER BY START_TIME DESC " + fetchFirstNRowsClause(1)); //$NON-NLS-1$
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) {
                        return null;
                    }
                    event = new DeadlockEvent(rs.getInt(1), rs.getTimestamp(3));
                    // The queries below match both the id and EVMON_ACTIVATES, so rows of another
                    // activation of the monitor with the same id are not mixed in.
                    activates = rs.getLong(2);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            // Participants are read first. Held locks and statements below attach to them by
            // PARTICIPANT_NO, and rows with an unknown number are dropped.
            ps = connection.prepareStatement("SELECT PARTICIPANT_NO, PARTICIPANT_NO_HOLDING_LK, LOCK_NAME, LOCK_MODE_REQUESTED, LOCK_OBJECT_TYPE, TABSCHEMA, TABNAME FROM DLCONN_" //$NON-NLS-1$
                    + DEADLOCK_MONITOR + " WHERE DEADLOCK_ID = ? AND EVMON_ACTIVATES = ? ORDER BY PARTICIPANT_NO"); //$NON-NLS-1$
            try {
                ps.setInt(1, event.getDeadlockId());
                ps.setLong(2, activates);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        // The lock this participant was waiting for.
                        Lock requested = new Lock(lockName(rs.getObject(3)), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
                        event.addParticipant(new DeadlockParticipant(event, rs.getInt(1), rs.getInt(2), requested));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            ps = connection.prepareStatement("SELECT PARTICIPANT_NO, LOCK_NAME, LOCK_MODE, LOCK_OBJECT_TYPE, TABSCHEMA, TABNAME FROM DLLOCK_" //$NON-NLS-1$
                    + DEADLOCK_MONITOR + " WHERE DEADLOCK_ID = ? AND EVMON_ACTIVATES = ?"); //$NON-NLS-1$
            try {
                ps.setInt(1, event.getDeadlockId());
                ps.setLong(2, activates);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        DeadlockParticipant participant = event.getParticipant(rs.getInt(1));
                        if (participant != null) {
                            participant.addHeldLock(new Lock(lockName(rs.getObject(2)), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6)));
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            ps = connection.prepareStatement("SELECT PARTICIPANT_NO, STMT_TEXT FROM STMTHIST_" + DEADLOCK_MONITOR //$NON-NLS-1$
                    + " WHERE DEADLOCK_ID = ? AND EVMON_ACTIVATES = ? ORDER BY PARTICIPANT_NO, STMT_HISTORY_ID"); //$NON-NLS-1$
            try {
                ps.setInt(1, event.getDeadlockId());
                ps.setLong(2, activates);
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next()) {
                        DeadlockParticipant participant = event.getParticipant(rs.getInt(1));
                        if (participant != null) {
                            participant.appendHistoricStatement(rs.getString(2));
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            return event;
        } catch (SQLException e) {
            logger.debug("The deadlock event monitor could not be read", e); //$NON-NLS-1$
            return null;
        }
    }

    private static String lockName(Object value) {
        if (value instanceof byte[]) {
            // E.g. bytes {2, -96} give "0x02A0"; & 0xff keeps a negative byte to two hex digits. A
            // null value gives "null".
            StringBuilder b = new StringBuilder("0x"); //$NON-NLS-1$
            for (byte each : (byte[]) value) {
                b.append(String.format("%02X", each & 0xff)); //$NON-NLS-1$
            }
            return b.toString();
        }
        return String.valueOf(value);
    }
}
