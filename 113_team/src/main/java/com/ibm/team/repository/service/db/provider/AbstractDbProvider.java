/*
 * Supplies the database behaviour that plain SQL and JDBC metadata can answer, so a concrete
 * provider only has to add its URL parsing, temp-table DDL, keep-alive statement and version and
 * encoding checks, and override the dialect pieces where its database differs. Connections take a
 * copy of the shared connection properties and use either a driver loaded once from the driver
 * file path or the DriverManager. DDL is built as text from the schema model and run through
 * executeStatement, with SQLExceptions wrapped into TeamRepositoryException. Metadata lookups
 * normalise names with metaName first. The configured time zone governs every date and timestamp
 * binding and read.
 */
package com.ibm.team.repository.service.db.provider;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.schemagen.ISchemaGenConstants;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the database providers: the parts of {@link IDbProvider} that standard SQL and the JDBC
 * metadata answer the same way for every database. A provider supplies its location format
 * ({@link #createLocationFromUrl(String)}), the statement of its temporary tables, its keep-alive
 * statement and its version and encoding checks, and overrides the SQL dialect where its database
 * differs.
 * <p>
 * Providers are extension services (extension point <code>dbProvider</code>); the connection pool
 * service names them after the configured vendor.
 */
public abstract class AbstractDbProvider extends AbstractService implements IDbProvider, ISchemaGenConstants {

    /**
     * Created with getClass(), so messages are logged under the concrete provider's class name,
     * not this base class.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Replaces the values of user and password settings in getLoggableDatabaseLocation.
     */
    private static final String PASSWORD_MASK = "xxxxxxxx"; //$NON-NLS-1$
    /**
     * Case-insensitive. Group 1 is the start of the text or a ';' or ':', group 2 is the key, and
     * group 3 is the value up to the next ';'. A key glued to other text, such as "dbuser=", does
     * not match.
     */
    private static final Pattern CREDENTIALS = Pattern.compile("(?i)(^|[;:])(user|password)=([^;]*)"); //$NON-NLS-1$
    /**
     * Millisecond precision only; getTimestampLiteral formats with Locale.ROOT and the provider's
     * time zone.
     */
    private static final String TIMESTAMP_LITERAL_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"; //$NON-NLS-1$

    /** Length of the string column of an in-list temporary table. */
    protected static final int IN_LIST_STRING_LENGTH = 1024;

    /**
     * Static, so every provider instance in the JVM draws from the same sequence and temp table
     * names never repeat within the process. The first name gets 1 because incrementAndGet runs
     * before use.
     */
    private static final AtomicLong tempTableCounter = new AtomicLong();

    /**
     * Set by the provider framework through setName and returned unchanged by getName.
     */
    private String name;
    /**
     * When true, checkDbVersion returns at once and checkJDBCDriverVersion only logs the driver
     * version at debug level.
     */
    private boolean overrideDbVersionCheck;
    /**
     * Volatile, so a zone set by setTimeZone is seen by threads that bind or read dates
     * afterwards; starts as the JVM default zone.
     */
    private volatile TimeZone timeZone = TimeZone.getDefault();
    /**
     * A live object shared by all callers of dbConnectionProperties; getConnection copies it for
     * each new connection, so later changes affect only connections opened afterwards.
     */
    private final Properties connectionProperties = new Properties();
    /**
     * Built lazily on the first call of getISO639LanguageToCollationNames and read and written
     * only under that method's lock.
     */
    private Map<String, String> collationNames;
    /**
     * Set once a driver has been loaded from the driver file path, and reused from then on;
     * guarded by the lock of getExternalDriver.
     */
    private Driver externalDriver;

    protected AbstractDbProvider() {
        super();
    }

    // ---------------------------------------------------------------------------------------------
    // what each provider supplies

    /**
     * @return the statement that keeps a connection alive, or null when none is needed
     */
    protected abstract String keepAliveSql();

    /**
     * @return the statement that creates the temporary table of an in-list: one column
     *         {@link ISchemaGenConstants#INPUT_ARG_COL} of the given type
     */
    protected abstract String createInputArgTempTableStatement(String tableName, String columnType) throws TeamRepositoryException;

    /**
     * @return the location of the given JDBC URL
     */
    protected abstract IJDBCLocation createLocationFromUrl(String url) throws TeamRepositoryException;

    /**
     * Fails unless the database stores strings in UTF-8.
     */
    protected abstract void assertUTF8Encoding(Connection connection) throws TeamRepositoryException;

    /**
     * Fails unless the version of the database is supported.
     */
    public abstract void assertRequiredVersion(Connection connection) throws TeamRepositoryException, SQLException;

    /**
     * Fails unless the version of the JDBC driver is supported; by default it is only logged.
     */
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The default never fails, whatever the driver version is; a provider that must reject
        // drivers overrides this.
        logDebugJDBCDriverVersionMessage(connection);
    }

    /**
     * Fails unless strings compare with regard to case.
     */
    protected void assertCaseSensitivity(Connection connection) throws TeamRepositoryException {
        // A new validator is made for each call and receives this provider.
        new CaseSensitivityValidator(this).testCaseSensitivity(connection);
    }

    /**
     * @return the JDBC driver class, or null when the driver registers itself
     */
    protected String getDriverClassname() {
        // With null, getExternalDriver returns null at once and getConnection goes straight to
        // DriverManager.
        return null;
    }

    /**
     * @return the ISO 639 language to collation map when none is configured
     */
    protected Map<String, String> defaultISO639LanguageToCollationNames() {
        // getISO639LanguageToCollationNames wraps this map unmodifiable and caches it, so this
        // hook is read only once per provider instance.
        return Collections.emptyMap();
    }

    // ---------------------------------------------------------------------------------------------
    // identity and connections

    /**
     * No exception is taken for a full transaction log, and there is no table to select
     * constants from.
     */
    @Override
    public IDbProviderInfo getProviderInfo() {
        // A new info object is made on each call. getPseudoSelect and getHeartBeatQuerySql ask for
        // it every time, so an override here changes both of them.
        return new IDbProviderInfo() {
            @Override
            public boolean isPossibleTransactionLogOverflowException(SQLException e) {
                return false;
            }

            @Override
            public String getDummyTable() {
                // Null tells getPseudoSelect and getHeartBeatQuerySql to write their selects
                // without any FROM clause.
                return null;
            }
        };
    }

    @Override
    public String getDefaultConnectionLocation() {
        // Null: the base provider has no default location.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getConnectionURL(String location) {
        // The location is taken as the JDBC URL itself; both createLocation and getConnection go
        // through this method, so an override changes both.
        return location;
    }

    @Override
    public String getJDBCDriverFilePath() {
        return null;
    }

    @Override
    public IJDBCLocation createLocation(String location) throws TeamRepositoryException {
        // Turns the location into a URL first, then lets the subclass parse that URL.
        return createLocationFromUrl(getConnectionURL(location));
    }

    /**
     * Connects with the driver class of the provider; a driver that is not on the class path is
     * loaded from {@link #getJDBCDriverFilePath()} (a jar, or a folder of jars).
     */
    @Override
    public Connection getConnection(final String location) throws SQLException {
        // Resolved on every call, so an override of getConnectionURL takes effect for new
        // connections at once.
        String url = getConnectionURL(location);
        Properties properties = new Properties();
        // A fresh Properties per connection, so the driver never sees later edits of the shared
        // properties.
        properties.putAll(dbConnectionProperties());
        // Null either when no driver class is named or when the class is on the class path; both
        // cases end at DriverManager.
        Driver driver = getExternalDriver();
        if (driver != null) {
            // Driver.connect returns null when the driver does not take the URL. That null becomes
            // an SQLException, and the URL in its message has its credentials masked.
            Connection connection = driver.connect(url, properties);
            if (connection == null) {
                throw new SQLException(NLS.bind("The JDBC driver does not accept the URL \"{0}\"", getLoggableDatabaseLocation(url))); //$NON-NLS-1$
            }
            return connection;
        }
        return DriverManager.getConnection(url, properties);
    }

    /**
     * Synchronized so that concurrent first connections load and cache the driver only once. A
     * cached driver, or a missing class name, returns at once.
     */
    private synchronized Driver getExternalDriver() throws SQLException {
        String className = getDriverClassname();
        if (className == null || externalDriver != null) {
            return externalDriver;
        }
        try {
            // Loading the class runs its static initialiser, where JDBC drivers register with
            // DriverManager. Returning null then sends getConnection to DriverManager; this
            // outcome is not cached, so the lookup repeats on each connection.
            Class.forName(className);
            return null;
        } catch (ClassNotFoundException e) {
            // not on the class path: try the driver file
        }
        // The class is not on the class path. Without a driver file path there is nothing else to
        // try, so the call fails here.
        String path = getJDBCDriverFilePath();
        if (path == null) {
            throw new SQLException(NLS.bind("The JDBC driver {0} cannot be found", className)); //$NON-NLS-1$
        }
        try {
            List<URL> urls = new ArrayList<URL>();
            // Entries are separated by the platform path separator, such as ';' on Windows and ':'
            // elsewhere, so several jars or folders may be listed.
            for (String each : path.split(File.pathSeparator)) {
                File file = new File(each);
                // A folder contributes each file ending in ".jar", ignoring case; any other entry
                // is used as given. listFiles returns null for a folder it cannot read, and the
                // next check skips that case.
                File[] jars = file.isDirectory() ? file.listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar")) : new File[] { file }; //$NON-NLS-1$
                if (jars != null) {
                    for (File jar : jars) {
                        urls.add(jar.toURI().toURL());
                    }
                }
            }
            // The new loader's parent is this class's loader, so with the default parent-first
            // delegation, classes that loader already has are taken from it.
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader());
            // The driver is made directly through its no-argument constructor and kept here.
            // Connections then call it directly instead of looking it up in DriverManager.
            externalDriver = (Driver) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            return externalDriver;
        } catch (MalformedURLException e) {
            // A path that cannot become a URL ends as an SQLException that carries the cause.
            throw new SQLException(e);
        } catch (ReflectiveOperationException e) {
            // This also covers a class absent from the listed jars, including when the path yields
            // no jars at all.
            throw new SQLException(NLS.bind("The JDBC driver {0} cannot be loaded from {1}", className, path), e); //$NON-NLS-1$
        }
    }

    @Override
    public void disconnect(String location) {
        // a server database keeps running
    }

    @Override
    public Properties dbConnectionProperties() {
        // Returns the live object, not a copy; changes made through it or through
        // setConnectionProperty reach every later connection.
        return connectionProperties;
    }

    @Override
    public void setConnectionProperty(String key, String value) {
        // A null value removes the key, because Properties, being a Hashtable, does not accept
        // null values.
        if (value == null) {
            connectionProperties.remove(key);
        } else {
            connectionProperties.setProperty(key, value);
        }
    }

    @Override
    public boolean isConnectionAffectedByServiceProperties(String serviceName) {
        // The base provider's connections do not depend on any service's properties.
        return false;
    }

    /**
     * Hides the values of the user and password settings, e.g.
     * <code>//host:50000/DB:user=xxxxxxxx;password=xxxxxxxx;</code>.
     */
    @Override
    public String getLoggableDatabaseLocation(String location) {
        // A null location comes back as null.
        if (location == null) {
            return null;
        }
        // Groups 1 and 2 are written back, so separators and the key's case stay as they were. For
        // example, ":USER=abc;password=def" becomes ":USER=xxxxxxxx;password=xxxxxxxx".
        return CREDENTIALS.matcher(location).replaceAll("$1$2=" + PASSWORD_MASK); //$NON-NLS-1$
    }

    @Override
    public void setAutoCommitForReadTransactions(Connection connection) throws SQLException {
        // Read transactions also run with auto-commit off, so they end only when the caller
        // commits or rolls back.
        connection.setAutoCommit(false);
    }

    @Override
    public void performKeepAliveOperation(Connection conn) throws SQLException {
        // Providers that return null skip the round trip entirely.
        String sql = keepAliveSql();
        if (sql == null) {
            return;
        }
        // Any result set is closed, then the statement, which is closed in the finally block even
        // when execute fails.
        Statement statement = conn.createStatement();
        try {
            statement.execute(sql);
            ResultSet rs = statement.getResultSet();
            if (rs != null) {
                rs.close();
            }
        } finally {
            statement.close();
        }
    }

    @Override
    public boolean isAllowedInCluster() {
        // No restriction: the base provider allows use in a cluster.
        return true;
    }

    @Override
    public int getMaximumUserCount() {
        // Integer.MAX_VALUE means the provider sets no user limit.
        return Integer.MAX_VALUE;
    }

    // ---------------------------------------------------------------------------------------------
    // versions and preparation

    @Override
    public void overrideDbVersionCheck(boolean override) {
        // Only stored here; the checks read it later, so set it before they run.
        this.overrideDbVersionCheck = override;
    }

    @Override
    public void checkDbVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The strict form: an unsupported version fails instead of being logged.
        checkDbVersion(connection, false);
    }

    /**
     * Skipped when the check is overridden; an unsupported version is logged as a warning when
     * logFailure is set, else it fails.
     */
    @Override
    public void checkDbVersion(Connection connection, boolean logFailure) throws TeamRepositoryException, SQLException {
        // An override skips the version check completely, including reading the version.
        if (overrideDbVersionCheck) {
            return;
        }
        try {
            // Only the TeamRepositoryException of an unsupported version is softened to a warning;
            // an SQLException raised while reading the version always propagates.
            assertRequiredVersion(connection);
        } catch (TeamRepositoryException e) {
            if (!logFailure) {
                throw e;
            }
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    public void checkJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // Even with the override, the driver version is still logged at debug level; it is just
        // not asserted.
        if (overrideDbVersionCheck) {
            logDebugJDBCDriverVersionMessage(connection);
            return;
        }
        assertRequiredJDBCDriverVersion(connection);
    }

    /**
     * Lets subclasses honour the override in checks of their own.
     */
    protected boolean isDbVersionCheckOverridden() {
        return overrideDbVersionCheck;
    }

    @Override
    public String getDbVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The database product version string, exactly as the driver reports it.
        return connection.getMetaData().getDatabaseProductVersion();
    }

    @Override
    public String getJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // The driver version string, exactly as the driver reports it.
        return connection.getMetaData().getDriverVersion();
    }

    protected void logDebugJDBCDriverVersionMessage(Connection connection) throws SQLException {
        // The metadata is read only when debug logging is on, so the call costs nothing otherwise.
        if (logger.isDebugEnabled()) {
            DatabaseMetaData md = connection.getMetaData();
            logger.debug(NLS.bind("JDBC driver {0} version {1}", md.getDriverName(), md.getDriverVersion())); //$NON-NLS-1$
        }
    }

    /**
     * Checks that the database stores UTF-8 and compares strings with regard to case.
     */
    @Override
    public void prepareDbForInitialization(Connection conn) throws TeamRepositoryException {
        // Encoding is checked before case sensitivity; the first check that fails stops the
        // preparation.
        assertUTF8Encoding(conn);
        assertCaseSensitivity(conn);
    }

    @Override
    public void postDropAllObjects(Connection connection) throws TeamRepositoryException {
        // nothing is left behind by the drops
    }

    // ---------------------------------------------------------------------------------------------
    // names

    @Override
    public boolean useSingleSchema() {
        // False, so each schema keeps its own name in getSchemaName and generateStatements emits
        // CREATE SCHEMA for schemas that are not virtual.
        return false;
    }

    @Override
    public String getSingleSchemaName() {
        // Null: only read when useSingleSchema is overridden to return true.
        return null;
    }

    @Override
    public boolean supportsSetSchema() {
        // True: the database can switch the current schema.
        return true;
    }

    /**
     * @return the name the schema has in the database: the single schema where there is one
     */
    protected String getSchemaName(ISchema schema) {
        // A single schema replaces the name of every model schema; a null schema gives null, so
        // qualify leaves names bare.
        if (useSingleSchema()) {
            return getSingleSchemaName();
        }
        return schema == null ? null : schema.getName();
    }

    protected String qualify(String schemaName, String name) {
        // A null or empty schema name leaves the name bare; for example, ("S", "T") gives "S.T"
        // and (null, "T") gives "T".
        if (schemaName == null || schemaName.length() == 0) {
            return name;
        }
        return schemaName + '.' + name;
    }

    @Override
    public String getQualifiedName(ITable table) {
        // Tables are qualified with the database name of their model schema.
        return qualify(getSchemaName(table.getSchema()), table.getName());
    }

    @Override
    public String getQualifiedName(IIndex index) {
        // An index is qualified with the schema of its table, since indexes have no schema of
        // their own in the model.
        return qualify(getSchemaName(index.getTable().getSchema()), index.getName());
    }

    @Override
    public String getQualifiedName(IView view) {
        // Views are qualified the same way as tables.
        return qualify(getSchemaName(view.getSchema()), view.getName());
    }

    /**
     * "IX" followed by as much of the table name as fits and a hash of schema and table.
     */
    @Override
    public String getUnqualifiedNameForIndex(String schemaName, ITable table) {
        // The hash is the uppercase hex of the String hash code of "schema.table". A negative hash
        // code gives 8 hex digits; a positive one can give fewer. A null schema is hashed as the
        // text "null".
        String hash = Integer.toHexString((schemaName + '.' + table.getName()).hashCode()).toUpperCase(Locale.ROOT);
        // Room left after "IX" and the hash. With the default limit of 128 and an 8-digit hash,
        // the table part may be up to 118 characters.
        int room = getMaxIndexNameLength() - 2 - hash.length();
        String tableName = table.getName();
        if (tableName.length() > room) {
            // A longer table name is cut to fit; the max with 0 keeps substring from failing when
            // a subclass's limit leaves no room at all.
            tableName = tableName.substring(0, Math.max(room, 0));
        }
        // For a table named T that fits, the result is "IX" + "T" + hash. The hash keeps names
        // distinct when truncation makes the table parts equal.
        return "IX" + tableName + hash; //$NON-NLS-1$
    }

    /**
     * @return the name of the index that holds the primary key
     */
    protected String getIndexName(IPrimaryKey key) {
        // By default the primary key's index shares the key's name.
        return key.getName();
    }

    @Override
    public int getMaxIndexNameLength() {
        // Also bounds the names made by getUnqualifiedNameForIndex.
        return 128;
    }

    @Override
    public int getMaxColumnNameLength() {
        return 128;
    }

    @Override
    public int getMaxTableNameLength() {
        return 128;
    }

    @Override
    public int getMaxSchemaNameLength() {
        return 128;
    }

    @Override
    public Set<String> getReservedWords() {
        // The base provider treats no word as reserved.
        return Collections.emptySet();
    }

    // ---------------------------------------------------------------------------------------------
    // types

    /**
     * The column type of a JDBC type.
     */
    @Override
    public String getColumnType(int jdbcType) {
        // Maps each JDBC type to the DDL type this provider writes. BIGINT and VARCHAR go through
        // overridable methods, so a subclass can change them in one place. Any type not listed
        // here is rejected with IllegalArgumentException.
        switch (jdbcType) {
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Fixed precision 31 and scale 8 for every decimal column.
            return "DECIMAL(31,8)"; //$NON-NLS-1$
        case Types.INTEGER:
            return "INTEGER"; //$NON-NLS-1$
        case Types.BIGINT:
            return getBigIntType();
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BOOLEAN:
        case Types.BIT:
            // Booleans and bits are stored as small integers, not as a boolean type.
            return "SMALLINT"; //$NON-NLS-1$
        case Types.DATE:
            return "DATE"; //$NON-NLS-1$
        case Types.TIME:
            return "TIME"; //$NON-NLS-1$
        case Types.TIMESTAMP:
            return "TIMESTAMP"; //$NON-NLS-1$
        case Types.DOUBLE:
        case Types.FLOAT:
            return "DOUBLE"; //$NON-NLS-1$
        case Types.REAL:
            return "REAL"; //$NON-NLS-1$
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:
            return "BLOB"; //$NON-NLS-1$
        case Types.LONGVARCHAR:
        case Types.CLOB:
            return "CLOB"; //$NON-NLS-1$
        case Types.CHAR:
            // No length here; getFixedStringColumnType writes CHAR with a length.
            return "CHAR"; //$NON-NLS-1$
        case Types.VARCHAR:
            return getVariableStringTypeName();
        default:
            throw new IllegalArgumentException(NLS.bind("No column type for JDBC type {0}", jdbcType)); //$NON-NLS-1$
        }
    }

    @Override
    public String getVariableStringTypeName() {
        return "VARCHAR"; //$NON-NLS-1$
    }

    @Override
    public String getVariableStringColumnType(int length) {
        // For example, length 200 gives "VARCHAR(200)" by default; both the type name and the size
        // hook can be overridden.
        return getVariableStringTypeName() + '(' + getVariableStringColumnSize(length) + ')';
    }

    @Override
    public int getVariableStringColumnSize(int length) {
        // The default uses the requested length unchanged.
        return length;
    }

    @Override
    public String getFixedStringColumnType(int length) {
        // For example, 23 gives "CHAR(23)".
        return "CHAR(" + length + ')'; //$NON-NLS-1$
    }

    /**
     * The column type holding strings of the given length the way UUIDs are held.
     */
    public String getUuidStringColumnType(int length) {
        // Routes UUID columns through the fixed string type, so an override of
        // getFixedStringColumnType also changes them.
        return getFixedStringColumnType(length);
    }

    /**
     * UUIDs are stored in their 23 character text form.
     */
    @Override
    public String getUuidTypeName() {
        // By default this gives "CHAR(23)".
        return getUuidStringColumnType(23);
    }

    @Override
    public String getBigIntType() {
        return "BIGINT"; //$NON-NLS-1$
    }

    @Override
    public boolean okToIndex(String typeName) {
        // A prefix test, ignoring case: BLOB, CLOB and any type beginning with LONG, such as "LONG
        // VARCHAR", are never indexed; every other type is.
        String upper = typeName.toUpperCase(Locale.ROOT);
        return !upper.startsWith("BLOB") && !upper.startsWith("CLOB") && !upper.startsWith("LONG"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The length in <code>VARCHAR(n)</code>; 0 for a type without one.
     */
    @Override
    public int getVarcharTypeSize(String typeName) {
        // The close parenthesis is searched only after the open one. A name with neither gives 0,
        // and so does a ')' with no '(' before it.
        int open = typeName.indexOf('(');
        int close = typeName.indexOf(')', open + 1);
        if (open < 0 || close < 0) {
            return 0;
        }
        // For "VARCHAR(255)" this gives 255; for "DECIMAL(31,8)" the part before the comma gives
        // 31.
        String size = typeName.substring(open + 1, close).trim();
        int comma = size.indexOf(',');
        if (comma >= 0) {
            size = size.substring(0, comma).trim();
        }
        try {
            // A non-numeric size, such as "VARCHAR(MAX)", yields 0 instead of an exception.
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public int getVarcharColumnSize(IColumn column, Connection connection) throws SQLException {
        ITable table = column.getTable();
        DatabaseMetaData md = connection.getMetaData();
        // Schema, table and column are all normalised with metaName so they match how the database
        // stores unquoted names.
        ResultSet rs = md.getColumns(null, metaName(md, getSchemaName(table.getSchema())), metaName(md, table.getName()), metaName(md, column.getName()));
        try {
            if (rs.next()) {
                // The first matching row wins; a column the metadata does not list gives 0.
                return rs.getInt("COLUMN_SIZE"); //$NON-NLS-1$
            }
            return 0;
        } finally {
            rs.close();
        }
    }

    @Override
    public boolean usesSetBytesForBlobTypes() {
        // True: blob values are bound with setBytes by default.
        return true;
    }

    @Override
    public String convertOutputStringData(String data) {
        // Strings read from the database are returned unchanged.
        return data;
    }

    @Override
    public String convertInputStringData(String inputStringData) {
        // Returned unchanged; getValuesTableExpression passes every cell through here, so an
        // override changes those literals too.
        return inputStringData;
    }

    // ---------------------------------------------------------------------------------------------
    // values

    @Override
    public boolean storesLongsForTimestamps() {
        // False: timestamps are stored as timestamp columns, not as numbers.
        return false;
    }

    @Override
    public void setTimeZone(String timeZoneId) throws TeamRepositoryException {
        // Null restores the JVM default zone. An id that TimeZone does not know yields GMT, since
        // that is what TimeZone.getTimeZone returns for unknown ids.
        this.timeZone = timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId);
    }

    /**
     * The calendar of the database time zone; date and time values are read and written in it.
     */
    protected Calendar getCalendar() {
        // A new calendar on each call, so concurrent binds and reads never share a mutable
        // Calendar object.
        return Calendar.getInstance(timeZone);
    }

    @Override
    public void setDateArg(PreparedStatement stmt, int idx, Date date) throws SQLException {
        // The date is written as seen in the provider's time zone, not the JVM's.
        stmt.setDate(idx, date, getCalendar());
    }

    @Override
    public Date getDate(ResultSet result, int idx) throws SQLException {
        return result.getDate(idx, getCalendar());
    }

    @Override
    public void setTimestampArg(PreparedStatement stmt, int idx, Timestamp stamp) throws SQLException {
        // Null is bound with setNull and the TIMESTAMP type, so the driver knows the SQL type of
        // the missing value.
        if (stamp == null) {
            stmt.setNull(idx, Types.TIMESTAMP);
        } else {
            stmt.setTimestamp(idx, stamp, getCalendar());
        }
    }

    @Override
    public Timestamp getTimestamp(ResultSet result, int idx) throws SQLException {
        // Read in the same zone it is written in, so values keep their instant through a write and
        // a read.
        return result.getTimestamp(idx, getCalendar());
    }

    /**
     * The JDBC escape form <code>yyyy-MM-dd HH:mm:ss.SSS</code> in the database time zone.
     */
    @Override
    public String getTimestampLiteral(Timestamp stamp) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. Sub-millisecond
        // nanoseconds of the Timestamp are dropped, since the pattern stops at milliseconds.
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_LITERAL_FORMAT, Locale.ROOT);
        format.setTimeZone(timeZone);
        return format.format(stamp);
    }

    @Override
    public void setBigDecimalArg(PreparedStatement stmt, int idx, BigDecimal value) throws SQLException {
        // Null is bound as a DECIMAL null.
        if (value == null) {
            stmt.setNull(idx, Types.DECIMAL);
        } else {
            stmt.setBigDecimal(idx, value);
        }
    }

    @Override
    public int executeUpdate(PreparedStatement stmt) throws SQLException {
        // A hook so that providers can wrap every update; update() below runs through it.
        return stmt.executeUpdate();
    }

    @Override
    public boolean closePreparedStatementAfterEachExecuteUpdate() {
        // False: prepared statements are kept open across executeUpdate calls.
        return false;
    }

    @Override
    public int getBlockSize() {
        // The base provider's default of 100.
        return 100;
    }

    @Override
    public boolean supportsBatchUpdates(Connection connection) throws SQLException {
        // Read from the driver's metadata on each call.
        return connection.getMetaData().supportsBatchUpdates();
    }

    @Override
    public boolean supportsBatchUpdatesWithRowCounts(Connection connection) throws SQLException {
        // Assumes that batches report row counts whenever batches are supported at all.
        return supportsBatchUpdates(connection);
    }

    // ---------------------------------------------------------------------------------------------
    // isolation

    @Override
    public int readUncommitted() {
        // Plain JDBC isolation constants; a subclass can map a level to a stronger one its
        // database supports.
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    @Override
    public int readCommitted() {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public int repeatableRead() {
        return Connection.TRANSACTION_REPEATABLE_READ;
    }

    @Override
    public int serializable() {
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    @Override
    public ConstraintValidation whenAreContraintsValidated() {
        // Constraints are taken as checked row by row.
        return ConstraintValidation.onEachRow;
    }

    // ---------------------------------------------------------------------------------------------
    // errors

    /**
     * Statements rolled back by the database (SQL state class 40: deadlock, serialization) may
     * run again.
     */
    @Override
    public boolean isRetryable(SQLException e) {
        // Walks the whole chain of next exceptions; any SQL state of class 40, such as "40001",
        // makes the failure retryable.
        for (SQLException each = e; each != null; each = each.getNextException()) {
            if (hasStateClass(each, "40")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isIntegrityConstraintViolationException(SQLException e) {
        for (SQLException each = e; each != null; each = each.getNextException()) {
            // Any state of class 23 in the chain, such as "23505", counts as a constraint
            // violation.
            if (hasStateClass(each, "23")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDisconnectedException(SQLException e) {
        for (SQLException each = e; each != null; each = each.getNextException()) {
            // Any state of class 08 in the chain, such as "08006", counts as a lost connection.
            if (hasStateClass(each, "08")) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInsufficientAuthorityException(SQLException e) {
        for (SQLException each = e; each != null; each = each.getNextException()) {
            String state = each.getSQLState();
            // Only these two exact states count; other states of class 42 do not.
            if ("42501".equals(state) || "42502".equals(state)) { //$NON-NLS-1$ //$NON-NLS-2$
                return true;
            }
        }
        return false;
    }

    protected static boolean hasStateClass(SQLException e, String stateClass) {
        // A null SQL state never matches; otherwise the state matches when it starts with the
        // two-character class.
        String state = e.getSQLState();
        return state != null && state.startsWith(stateClass);
    }

    /**
     * The messages of the exception and the exceptions chained to it, with their SQL states.
     */
    @Override
    public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException {
        // One line per exception in the chain, each giving its state, vendor code and message,
        // joined by newlines.
        StringBuilder b = new StringBuilder();
        for (SQLException each = e; each != null; each = each.getNextException()) {
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(NLS.bind("SQL state {0}, error code {1}: {2}", each.getSQLState(), each.getErrorCode(), each.getMessage())); //$NON-NLS-1$
            // A chain whose next exception is the exception itself would loop forever without this
            // check.
            if (each.getNextException() == each) {
                break;
            }
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // DDL generation

    @Override
    public String[] getCreateStatements(ISchema schema) throws TeamRepositoryException {
        // The array form of generateStatements(ISchema), with the same statements in the same
        // order.
        List<String> statements = generateStatements(schema);
        return statements.toArray(new String[statements.size()]);
    }

    /**
     * The schema (unless it is virtual), its tables with their primary keys, then its views.
     */
    protected List<String> generateStatements(ISchema schema) throws TeamRepositoryException {
        List<String> result = new ArrayList<String>();
        // CREATE SCHEMA is emitted only for a schema that is not virtual and only when not all
        // schemas share one name.
        if (!schema.isVirtual() && !useSingleSchema()) {
            result.addAll(generateSchemaCreateStatements(schema));
        }
        // Tables come before views, so a view's select can name tables created earlier in the
        // list.
        for (ITable table : schema.getTables()) {
            result.addAll(generateStatements(table));
        }
        for (IView view : schema.getViews()) {
            result.addAll(generateStatements(view));
        }
        return result;
    }

    protected List<String> generateSchemaCreateStatements(ISchema schema) {
        List<String> result = new ArrayList<String>();
        // The schema name comes from getSchemaName, so overrides of the naming apply here as well.
        result.add(CREATE_SCHEMA + ' ' + getSchemaName(schema));
        return result;
    }

    @Override
    public String[] getCreateTableStatements(ITable table) throws TeamRepositoryException {
        List<String> statements = generateStatements(table);
        return statements.toArray(new String[statements.size()]);
    }

    /**
     * CREATE TABLE, then the primary key.
     */
    protected List<String> generateStatements(ITable table) throws TeamRepositoryException {
        List<String> result = new ArrayList<String>();
        result.add(createTableStatement(table));
        IPrimaryKey key = table.getPrimaryKey();
        // A key without columns is skipped, so no empty PRIMARY KEY clause is ever written.
        if (key != null && !key.getColumns().isEmpty()) {
            result.addAll(generateStatements(key));
        }
        return result;
    }

    protected String createTableStatement(ITable table) {
        StringBuilder b = new StringBuilder();
        // Columns are written in the table's own order, separated by ", ".
        b.append(CREATE_TABLE).append(' ').append(getQualifiedName(table)).append(" ("); //$NON-NLS-1$
        boolean first = true;
        for (IColumn column : table.getColumns()) {
            if (!first) {
                b.append(", "); //$NON-NLS-1$
            }
            first = false;
            // The default literal and the nullability come from the column model here; addColumn
            // passes its own values instead.
            b.append(columnDefinition(column, column.getDefaultValueLiteral(), column.isNullable()));
        }
        b.append(')');
        // Null or empty options add nothing after the closing parenthesis.
        String options = getTableOptions(table);
        if (options != null && options.length() > 0) {
            b.append(' ').append(options);
        }
        return b.toString();
    }

    /**
     * @return text written after the column list of CREATE TABLE (e.g. its storage), or null
     */
    protected String getTableOptions(ITable table) {
        return null;
    }

    /**
     * <code>NAME TYPE [DEFAULT literal] [NOT NULL]</code>.
     */
    protected String columnDefinition(IColumn column, String defaultLiteral, boolean nullable) {
        StringBuilder b = new StringBuilder();
        // The stored database type is written as is; any type options follow it, then DEFAULT and
        // last the NOT_NULL constant. For example, a column ID of INTEGER with literal 0 that is
        // not nullable gives "ID INTEGER DEFAULT 0" followed by NOT_NULL.
        b.append(column.getName()).append(' ').append(column.getDbType());
        String extra = getColumnTypeOptions(column);
        if (extra != null && extra.length() > 0) {
            b.append(' ').append(extra);
        }
        if (defaultLiteral != null) {
            b.append(" DEFAULT ").append(defaultLiteral); //$NON-NLS-1$
        }
        if (!nullable) {
            b.append(' ').append(NOT_NULL);
        }
        return b.toString();
    }

    /**
     * @return text written after the type of a column, or null
     */
    protected String getColumnTypeOptions(IColumn column) {
        return null;
    }

    protected List<String> generateStatements(IPrimaryKey key) {
        List<String> result = new ArrayList<String>();
        // setPrimaryKey runs this same list, so an override here changes both table creation and
        // later key creation.
        result.add(createPK(key));
        return result;
    }

    @Override
    public String createPK(IPrimaryKey key) {
        StringBuilder b = new StringBuilder();
        // ALTER TABLE on the qualified table, adding a named PRIMARY KEY constraint over the key
        // columns in the key's order.
        b.append(ALTER_TABLE).append(' ').append(getQualifiedName(key.getTable())).append(' ')
            .append(ADD_CONSTRAINT).append(' ').append(key.getName()).append(' ').append(PRIMARY_KEY).append(" ("); //$NON-NLS-1$
        appendColumnNames(b, key.getColumns());
        b.append(')');
        return b.toString();
    }

    protected static void appendColumnNames(StringBuilder b, List<? extends IColumn> columns) {
        // Names are joined with ", " in list order; an empty list appends nothing.
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                b.append(", "); //$NON-NLS-1$
            }
            b.append(columns.get(i).getName());
        }
    }

    protected List<String> generateStatements(IView view) {
        List<String> result = new ArrayList<String>();
        // The view's select text is embedded exactly as the model holds it.
        result.add(CREATE_VIEW + ' ' + getQualifiedName(view) + ' ' + AS + ' ' + view.getDbSelect());
        return result;
    }

    @Override
    public String[] getCreateViewStatements(IView view) throws TeamRepositoryException {
        List<String> statements = generateStatements(view);
        return statements.toArray(new String[statements.size()]);
    }

    @Override
    public List<IIndexStatement> getCreateIndexStatements(ISchema schema) {
        // Indexes are collected table by table, in the schema's table order.
        List<IIndexStatement> result = new ArrayList<IIndexStatement>();
        for (ITable table : schema.getTables()) {
            result.addAll(getCreateIndexStatements(table));
        }
        return result;
    }

    @Override
    public List<IIndexStatement> getCreateIndexStatements(ITable table) {
        List<IIndexStatement> result = new ArrayList<IIndexStatement>();
        for (IIndex index : table.getIndices()) {
            result.add(createIndex(index));
        }
        return result;
    }

    @Override
    public IndexStatement createIndex(IIndex index) {
        StringBuilder b = new StringBuilder();
        // The unique flag picks CREATE UNIQUE INDEX or CREATE INDEX; the index name is qualified
        // with its table's schema.
        b.append(index.isUnique() ? CREATE_UNIQUE_INDEX : CREATE_INDEX).append(' ').append(getQualifiedName(index))
            .append(' ').append(ON).append(' ').append(getQualifiedName(index.getTable())).append(" ("); //$NON-NLS-1$
        appendColumnNames(b, index.getColumns());
        b.append(')');
        String options = getIndexOptions(index);
        if (options != null && options.length() > 0) {
            b.append(' ').append(options);
        }
        // Each statement is paired with its index, so callers know which index a statement belongs
        // to.
        return new IndexStatement(index, b.toString());
    }

    /**
     * @return text written after the column list of CREATE INDEX, or null
     */
    protected String getIndexOptions(IIndex index) {
        return null;
    }

    @Override
    public IIndexStatement getDropIndexStatement(IIndex index) {
        // The drop names only the qualified index, not its table.
        return new IndexStatement(index, DROP_INDEX + ' ' + getQualifiedName(index));
    }

    @Override
    public List<IIndexStatement> getDropIndexStatements(ISchema schema) {
        List<IIndexStatement> result = new ArrayList<IIndexStatement>();
        for (ITable table : schema.getTables()) {
            // One drop per index of every table of the schema, in table order.
            for (IIndex index : table.getIndices()) {
                result.add(getDropIndexStatement(index));
            }
        }
        return result;
    }

    @Override
    public void clearIndexMetadataCache(IIndex index) {
        // no index metadata is cached
    }

    /**
     * SELECT, INSERT, UPDATE and DELETE on the tables and SELECT on the views of the schemas.
     */
    @Override
    public List<String> getGrantStatements(List<ISchema> schemas, String userId) throws TeamRepositoryException {
        // Each table gets SELECT, INSERT, UPDATE and DELETE; each view gets SELECT only. The user
        // id is appended as given, and the spacing around it comes from the GRANT and TO_USER
        // constants.
        List<String> result = new ArrayList<String>();
        for (ISchema schema : schemas) {
            for (ITable table : schema.getTables()) {
                result.add(GRANT + "SELECT, INSERT, UPDATE, DELETE ON TABLE " + getQualifiedName(table) + TO_USER + userId); //$NON-NLS-1$
            }
            for (IView view : schema.getViews()) {
                result.add(GRANT + "SELECT ON TABLE " + getQualifiedName(view) + TO_USER + userId); //$NON-NLS-1$
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // running DDL

    protected void executeStatement(Connection connection, String sql) throws SQLException {
        // The statement is closed in the finally block even when execute throws.
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } finally {
            statement.close();
        }
    }

    protected void execute(Connection connection, String sql) throws TeamRepositoryException {
        try {
            executeStatement(connection, sql);
        } catch (SQLException e) {
            // The wrapped exception names the failing SQL text, so a failure in a list of DDL
            // statements can be traced to its statement.
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to run \"{0}\"", sql), e); //$NON-NLS-1$
        }
    }

    /**
     * @return the statement dropping an empty schema, or null where schemas are not dropped
     */
    protected String getDropSchemaStatement(String schemaName) throws SQLException {
        // Subclasses may return null; dropSchema then runs no drop statement.
        return DROP_SCHEMA + ' ' + schemaName;
    }

    /**
     * Drops the schema; with prepareAndCommit its views and tables are dropped first and the work
     * is committed. A schema that does not exist is left alone.
     */
    @Override
    public void dropSchema(String schemaName, Connection connection, boolean prepareAndCommit) throws TeamRepositoryException {
        try {
            // Schema names are compared after metaName, matching how the metadata reports them; a
            // schema that is not there makes the call return silently.
            if (!getSchemas(connection).contains(metaName(connection.getMetaData(), schemaName))) {
                return;
            }
            if (prepareAndCommit) {
                DatabaseMetaData md = connection.getMetaData();
                // Views are dropped before tables, because a view may depend on them. A failing
                // drop ends the method with its own TeamRepositoryException, and drops already
                // done are not undone.
                for (String view : namesOf(md, schemaName, "VIEW")) { //$NON-NLS-1$
                    dropView(schemaName, view, connection);
                }
                for (String table : namesOf(md, schemaName, "TABLE")) { //$NON-NLS-1$
                    dropTable(schemaName, table, connection);
                }
            }
            // Without prepareAndCommit, the schema must already be empty for this drop to succeed
            // on most databases.
            String drop = getDropSchemaStatement(schemaName);
            if (drop != null) {
                executeStatement(connection, drop);
            }
            // Commits only when auto-commit is off; with auto-commit on, each statement has
            // already been committed.
            if (prepareAndCommit && !connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to drop the schema {0}", schemaName), e); //$NON-NLS-1$
        }
    }

    @Override
    public void dropTable(String schemaName, String tableName, Connection connection) throws TeamRepositoryException {
        // Takes names as given and qualifies them without changing their case.
        execute(connection, DROP_TABLE + ' ' + qualify(schemaName, tableName));
    }

    @Override
    public void dropTable(ITable table, Connection connection) throws TeamRepositoryException {
        // The model form, qualified through getQualifiedName.
        execute(connection, DROP_TABLE + ' ' + getQualifiedName(table));
    }

    @Override
    public void dropView(String schemaName, String viewName, Connection connection) throws TeamRepositoryException {
        // The view name is qualified with the given schema exactly as written.
        execute(connection, "DROP VIEW " + qualify(schemaName, viewName)); //$NON-NLS-1$
    }

    @Override
    public void dropIndex(String schemaName, String tableName, IIndex index, Connection connection) throws TeamRepositoryException {
        // The index is qualified with the given schema; the table name does not appear in the
        // statement.
        execute(connection, DROP_INDEX + ' ' + qualify(schemaName, index.getName()));
    }

    @Override
    public void dropIndices(String schemaName, String tableName, List<String> indexNames, Connection connection) throws TeamRepositoryException {
        // One statement per name in list order; the first failure stops the loop, and earlier
        // drops stay done.
        for (String indexName : indexNames) {
            execute(connection, DROP_INDEX + ' ' + qualify(schemaName, indexName));
        }
    }

    @Override
    public void dropIndices(String schemaName, ITable table, List<String> indexNames, Connection connection) throws TeamRepositoryException {
        dropIndices(schemaName, table.getName(), indexNames, connection);
    }

    /**
     * Drops the primary key of the table, then the index of that name if one is left.
     */
    @Override
    public void dropPrimaryKeyIndex(String schemaName, String tableName, String indexName, Connection connection) throws TeamRepositoryException {
        // The qualified name serves both the ALTER statement and the error message.
        String table = qualify(schemaName, tableName);
        try {
            DatabaseMetaData md = connection.getMetaData();
            // Any key row counts as an existing key, even one with an empty name.
            if (primaryKeyName(md, schemaName, tableName) != null) {
                executeStatement(connection, ALTER_TABLE + ' ' + table + " DROP " + PRIMARY_KEY); //$NON-NLS-1$
            }
            // The index list is read after the key is dropped, so an index the database removed
            // together with the key is not dropped a second time.
            if (indexName != null && indexNames(md, schemaName, tableName).contains(metaName(md, indexName))) {
                executeStatement(connection, DROP_INDEX + ' ' + qualify(schemaName, indexName));
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to drop the primary key of {0}", table), e); //$NON-NLS-1$
        }
    }

    @Override
    public void setPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException {
        // A table with no primary key needs nothing.
        IPrimaryKey key = table.getPrimaryKey();
        if (key == null) {
            return;
        }
        for (String sql : generateStatements(key)) {
            execute(connection, sql);
        }
    }

    @Override
    public void dropPrimaryKey(ITable table, Connection connection) throws TeamRepositoryException {
        // Drops the key without naming its constraint.
        execute(connection, ALTER_TABLE + ' ' + getQualifiedName(table) + " DROP " + PRIMARY_KEY); //$NON-NLS-1$
    }

    @Override
    public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex index) throws SQLException {
        // An empty string: the base provider drops no constraints before an index.
        return ""; //$NON-NLS-1$
    }

    @Override
    public boolean requiresCommitToClearPendingDrop() {
        // False: pending drops are cleared without a commit.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // columns

    /**
     * Adds the column with its default literal; where only a default value is given, the existing
     * rows get it afterwards.
     */
    @Override
    public void addColumn(IColumn column, Object defaultValue, String defaultLiteral, boolean isNullable, Connection connection) throws TeamRepositoryException {
        String table = getQualifiedName(column.getTable());
        // fillLater holds when a value is given but no literal. The column is then added as
        // nullable, filled, and only afterwards made not nullable if so requested.
        boolean fillLater = defaultLiteral == null && defaultValue != null;
        // For example, a not-nullable column with value 0 and no literal is added without DEFAULT
        // and without NOT NULL, every row is set to 0, and then SET NOT NULL follows.
        execute(connection, ALTER_TABLE + ' ' + table + ' ' + ADD + " COLUMN " + columnDefinition(column, defaultLiteral, isNullable || fillLater)); //$NON-NLS-1$
        // Runs after every alteration, before the new column is written to.
        reorgTable(column, connection);
        if (fillLater) {
            updateAllValuesInColumn(column, defaultValue, connection);
            if (!isNullable) {
                changeColumnNullability(column, false, connection);
            }
        }
    }

    @Override
    public void modifyColumnType(IColumn column, Connection connection) throws TeamRepositoryException {
        // Sets the column to the type now in the model; the data's conversion is left to the
        // database.
        execute(connection, alterColumn(column) + " SET DATA TYPE " + column.getDbType()); //$NON-NLS-1$
        reorgTable(column, connection);
    }

    @Override
    public void modifyColumnNonNullable(IColumn column, Connection connection) throws TeamRepositoryException {
        changeColumnNullability(column, false, connection);
    }

    @Override
    public void changeColumnNullability(IColumn column, boolean nullable, Connection connection) throws TeamRepositoryException {
        // DROP NOT NULL to allow nulls and SET NOT NULL to forbid them, followed by a reorg.
        execute(connection, alterColumn(column) + (nullable ? " DROP NOT NULL" : " SET NOT NULL")); //$NON-NLS-1$ //$NON-NLS-2$
        reorgTable(column, connection);
    }

    protected String alterColumn(IColumn column) {
        // The shared prefix of every column alteration.
        return ALTER_TABLE + ' ' + getQualifiedName(column.getTable()) + " ALTER COLUMN " + column.getName(); //$NON-NLS-1$
    }

    /**
     * Makes the table usable again after its columns were altered, where the database requires
     * it.
     */
    protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
        // nothing to do by default
    }

    @Override
    public void updateAllValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException {
        // No WHERE clause, so every row of the table gets the value.
        update(connection, UPDATE + ' ' + getQualifiedName(column.getTable()) + ' ' + SET + ' ' + column.getName() + " = ?", value); //$NON-NLS-1$
    }

    @Override
    public int updateNullValuesInColumn(IColumn column, Object value, Connection connection) throws TeamRepositoryException {
        // Only rows holding null are changed, and their count is returned.
        return update(connection, UPDATE + ' ' + getQualifiedName(column.getTable()) + ' ' + SET + ' ' + column.getName() + " = ? " //$NON-NLS-1$
                + WHERE + ' ' + column.getName() + " IS NULL", value); //$NON-NLS-1$
    }

    private int update(Connection connection, String sql, Object value) throws TeamRepositoryException {
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                // Timestamps go through setTimestampArg, so they are written in the provider's
                // time zone like any other timestamp; every other value goes to setObject.
                if (value instanceof Timestamp) {
                    setTimestampArg(ps, 1, (Timestamp) value);
                } else {
                    ps.setObject(1, value);
                }
                // Uses the executeUpdate hook so providers that wrap updates also cover these.
                return executeUpdate(ps);
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to run \"{0}\"", sql), e); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isColumnNullable(Column column, Connection connection) throws TeamRepositoryException {
        ITable table = column.getTable();
        try {
            DatabaseMetaData md = connection.getMetaData();
            ResultSet rs = md.getColumns(null, metaName(md, getSchemaName(table.getSchema())), metaName(md, table.getName()), metaName(md, column.getName()));
            try {
                // A column the metadata does not list is an error here, not a "false".
                if (!rs.next()) {
                    throw new TeamRepositoryException(NLS.bind("The column {0} of {1} does not exist", column.getName(), getQualifiedName(table))); //$NON-NLS-1$
                }
                // Only columnNullable counts; columnNullableUnknown is reported as not nullable.
                return rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable; //$NON-NLS-1$
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public boolean isExistingDataLengthGreaterThan(int maxDataLength, IColumn column, Connection connection) throws TeamRepositoryException {
        // SELECT 1 from the table where the length of the column exceeds the bound value. Both
        // row-limit forms are added, and by default only the FETCH FIRST form writes text, so the
        // query stops at one match.
        return exists(connection, SELECT + ' ' + topNClause(1) + " 1 " + FROM + ' ' + getQualifiedName(column.getTable()) + ' ' + WHERE + ' ' //$NON-NLS-1$
                + getLengthOperatorForVariableString() + '(' + column.getName() + ") > ? " + fetchFirstNRowsClause(1), maxDataLength); //$NON-NLS-1$
    }

    @Override
    public boolean isExistingNullValue(IColumn column, Connection connection) throws TeamRepositoryException {
        // No parameter: the query looks for any row with a null in the column.
        return exists(connection, SELECT + ' ' + topNClause(1) + " 1 " + FROM + ' ' + getQualifiedName(column.getTable()) + ' ' + WHERE + ' ' //$NON-NLS-1$
                + column.getName() + " IS NULL " + fetchFirstNRowsClause(1), null); //$NON-NLS-1$
    }

    private boolean exists(Connection connection, String sql, Integer arg) throws TeamRepositoryException {
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {
                // A null argument means the statement has no marker to bind.
                if (arg != null) {
                    ps.setInt(1, arg.intValue());
                }
                ResultSet rs = ps.executeQuery();
                try {
                    // True as soon as one row exists; the rows themselves are not read.
                    return rs.next();
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to run \"{0}\"", sql), e); //$NON-NLS-1$
        }
    }

    @Override
    public int getTableSize(ITable table, Connection connection) throws TeamRepositoryException {
        String sql = SELECT + " COUNT(*) " + FROM + ' ' + getQualifiedName(table); //$NON-NLS-1$
        try {
            Statement statement = connection.createStatement();
            try {
                ResultSet rs = statement.executeQuery(sql);
                try {
                    // COUNT(*) always returns exactly one row, so the result is not checked before
                    // it is read.
                    rs.next();
                    return rs.getInt(1);
                } finally {
                    rs.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(NLS.bind("Failed to run \"{0}\"", sql), e); //$NON-NLS-1$
        }
    }

    // ---------------------------------------------------------------------------------------------
    // the database's metadata

    /**
     * The name as the database's metadata holds an unquoted name.
     */
    protected String metaName(DatabaseMetaData md, String name) throws SQLException {
        // Null passes through, and JDBC metadata calls treat a null pattern as no filter. For
        // example, "items" becomes "ITEMS" when the database stores uppercase identifiers;
        // mixed-case storage leaves names unchanged.
        if (name == null) {
            return null;
        }
        if (md.storesUpperCaseIdentifiers()) {
            return name.toUpperCase(Locale.ROOT);
        }
        if (md.storesLowerCaseIdentifiers()) {
            return name.toLowerCase(Locale.ROOT);
        }
        return name;
    }

    /**
     * @return the names of the schemas of the database
     */
    public Set<String> getSchemas(Connection connection) throws SQLException {
        // Names as the metadata spells them; a HashSet, so no order is kept.
        Set<String> result = new HashSet<String>();
        ResultSet rs = connection.getMetaData().getSchemas();
        try {
            while (rs.next()) {
                result.add(rs.getString("TABLE_SCHEM")); //$NON-NLS-1$
            }
        } finally {
            rs.close();
        }
        return result;
    }

    private List<String> namesOf(DatabaseMetaData md, String schemaName, String type) throws SQLException {
        List<String> result = new ArrayList<String>();
        // A null table pattern lists every object of the given type in the schema.
        ResultSet rs = md.getTables(null, metaName(md, schemaName), null, new String[] { type });
        try {
            while (rs.next()) {
                result.add(rs.getString("TABLE_NAME")); //$NON-NLS-1$
            }
        } finally {
            rs.close();
        }
        return result;
    }

    @Override
    public Set<String> tablesInSchema(Connection connection, String schemaName) throws SQLException {
        // Keeps the metadata's order and drops duplicate names.
        return new LinkedHashSet<String>(namesOf(connection.getMetaData(), schemaName, "TABLE")); //$NON-NLS-1$
    }

    @Override
    public boolean doesTableExist(ITable table, Connection connection) throws TeamRepositoryException {
        // Views do not count here.
        return doesTableOrViewExist(table, connection, false);
    }

    @Override
    public boolean doesTableOrViewExist(ITable table, Connection connection, boolean includeViews) throws TeamRepositoryException {
        try {
            DatabaseMetaData md = connection.getMetaData();
            // Views are included only on request.
            String[] types = includeViews ? new String[] { "TABLE", "VIEW" } : new String[] { "TABLE" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            ResultSet rs = md.getTables(null, metaName(md, getSchemaName(table.getSchema())), metaName(md, table.getName()), types);
            try {
                return rs.next();
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public List<String> getColumnNames(ITable table, Connection connection) throws TeamRepositoryException {
        try {
            DatabaseMetaData md = connection.getMetaData();
            List<String> result = new ArrayList<String>();
            // A null column pattern returns all columns, which JDBC orders by ordinal position
            // within a table.
            ResultSet rs = md.getColumns(null, metaName(md, getSchemaName(table.getSchema())), metaName(md, table.getName()), null);
            try {
                while (rs.next()) {
                    result.add(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
                }
            } finally {
                rs.close();
            }
            return result;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    /**
     * The indexes of the table by name (primary key index and statistics left out), their columns
     * in key order.
     */
    protected Map<String, IndexDescriptor> readIndices(DatabaseMetaData md, String schemaName, String tableName) throws SQLException {
        // Read first so that the index backing the primary key can be left out by name, ignoring
        // case. With no key, the name is null and no index is left out.
        String keyName = primaryKeyName(md, schemaName, tableName);
        Map<String, IndexDescriptor> result = new LinkedHashMap<String, IndexDescriptor>();
        Map<String, TreeMap<Short, String>> columns = new LinkedHashMap<String, TreeMap<Short, String>>();
        // Asks for all indexes, not just the unique ones, and for exact rather than approximate
        // data.
        ResultSet rs = md.getIndexInfo(null, metaName(md, schemaName), metaName(md, tableName), false, false);
        try {
            while (rs.next()) {
                // Statistics rows describe the table, not an index, so they are skipped.
                if (rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) { //$NON-NLS-1$
                    continue;
                }
                String indexName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
                // Rows without an index name are skipped, and so is the index named like the
                // primary key.
                if (indexName == null || indexName.equalsIgnoreCase(keyName)) {
                    continue;
                }
                // The first row of an index creates its descriptor, and its uniqueness is taken
                // from that row.
                IndexDescriptor descriptor = result.get(indexName);
                if (descriptor == null) {
                    descriptor = new IndexDescriptor();
                    descriptor.setName(indexName);
                    descriptor.setUnique(!rs.getBoolean("NON_UNIQUE")); //$NON-NLS-1$
                    result.put(indexName, descriptor);
                    columns.put(indexName, new TreeMap<Short, String>());
                }
                // Columns are keyed by ORDINAL_POSITION, so rows arriving as (position 2, B),
                // (position 1, A) still give the columns A, B.
                columns.get(indexName).put(rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            rs.close();
        }
        // Columns are added only after the scan, so each descriptor receives all of its columns in
        // key order.
        for (Map.Entry<String, IndexDescriptor> e : result.entrySet()) {
            for (String column : columns.get(e.getKey()).values()) {
                e.getValue().addColumn(column);
            }
        }
        return result;
    }

    private Set<String> indexNames(DatabaseMetaData md, String schemaName, String tableName) throws SQLException {
        // Includes every index of the table, the primary key's index too; names are stored as the
        // metadata spells them.
        Set<String> result = new HashSet<String>();
        ResultSet rs = md.getIndexInfo(null, metaName(md, schemaName), metaName(md, tableName), false, false);
        try {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME"); //$NON-NLS-1$
                if (indexName != null) {
                    result.add(indexName);
                }
            }
        } finally {
            rs.close();
        }
        return result;
    }

    protected String primaryKeyName(DatabaseMetaData md, String schemaName, String tableName) throws SQLException {
        // Only the first row is needed, since every row of one key carries the same PK_NAME.
        ResultSet rs = md.getPrimaryKeys(null, metaName(md, schemaName), metaName(md, tableName));
        try {
            if (rs.next()) {
                String keyName = rs.getString("PK_NAME"); //$NON-NLS-1$
                // An unnamed key becomes "", which differs from null, meaning no key at all;
                // doesPrimaryKeyIndexExist relies on that difference.
                return keyName == null ? "" : keyName; //$NON-NLS-1$
            }
            return null;
        } finally {
            rs.close();
        }
    }

    @Override
    public List<IndexDescriptor> getIndices(ITable table, Connection connection) throws TeamRepositoryException {
        try {
            // A new list of the descriptors, in the order the metadata listed the indexes.
            return new ArrayList<IndexDescriptor>(readIndices(connection.getMetaData(), getSchemaName(table.getSchema()), table.getName()).values());
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public boolean doesIndexExist(IIndex index, Connection connection) throws TeamRepositoryException {
        ITable table = index.getTable();
        try {
            DatabaseMetaData md = connection.getMetaData();
            // The model name is normalised with metaName, then compared exactly against the
            // metadata's spelling.
            return indexNames(md, getSchemaName(table.getSchema()), table.getName()).contains(metaName(md, index.getName()));
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public boolean isIndexUnique(IIndex index, Connection connection) throws TeamRepositoryException {
        ITable table = index.getTable();
        try {
            DatabaseMetaData md = connection.getMetaData();
            ResultSet rs = md.getIndexInfo(null, metaName(md, getSchemaName(table.getSchema())), metaName(md, table.getName()), false, false);
            try {
                String indexName = metaName(md, index.getName());
                while (rs.next()) {
                    // The first row with the index's name decides; an index with no row at all
                    // raises TeamRepositoryException.
                    if (indexName.equals(rs.getString("INDEX_NAME"))) { //$NON-NLS-1$
                        return !rs.getBoolean("NON_UNIQUE"); //$NON-NLS-1$
                    }
                }
                throw new TeamRepositoryException(NLS.bind("The index {0} does not exist", getQualifiedName(index))); //$NON-NLS-1$
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public boolean doesPrimaryKeyIndexExist(IPrimaryKey key, Connection connection) throws TeamRepositoryException {
        ITable table = key.getTable();
        try {
            DatabaseMetaData md = connection.getMetaData();
            String existing = primaryKeyName(md, getSchemaName(table.getSchema()), table.getName());
            // True when a key exists and is either unnamed or named like the model key, ignoring
            // case.
            return existing != null && (existing.length() == 0 || existing.equalsIgnoreCase(key.getName()));
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public boolean doesPrimaryKeyExist(ITable table, Connection connection) throws TeamRepositoryException {
        try {
            // Any primary key counts, whatever its name.
            return primaryKeyName(connection.getMetaData(), getSchemaName(table.getSchema()), table.getName()) != null;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @Override
    public Collection<String> getPrimaryKeyColumns(String schemaName, String tableName, Connection connection) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        // Ordered by KEY_SEQ, so the columns come back in key order whatever order the rows arrive
        // in.
        TreeMap<Short, String> columns = new TreeMap<Short, String>();
        ResultSet rs = md.getPrimaryKeys(null, metaName(md, schemaName), metaName(md, tableName));
        try {
            while (rs.next()) {
                columns.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            rs.close();
        }
        return new ArrayList<String>(columns.values());
    }

    /**
     * For each table the map table lists in the schema: its indexes (primary key left out) and
     * the name of its primary key.
     */
    @Override
    public void getIndexDescriptorAndKeyMapForSchema(Connection connection, String schemaName, String tableMapTable,
            String tableMapTableNameCol, String tableMapSchemaNameCol, Map<String, Map<IndexDescriptor, String>> indexMap,
            Map<String, String> keyMap) throws SQLException {
        // The base provider reads everything from the JDBC metadata; providers with catalog
        // queries override this.
        readIndexDescriptorsAndKeysFromMetadata(connection, schemaName, tableMapTable, tableMapTableNameCol, tableMapSchemaNameCol, indexMap, keyMap);
    }

    /**
     * {@link #getIndexDescriptorAndKeyMapForSchema} from the JDBC metadata, for providers whose
     * catalog queries do not apply.
     */
    protected final void readIndexDescriptorsAndKeysFromMetadata(Connection connection, String schemaName, String tableMapTable,
            String tableMapTableNameCol, String tableMapSchemaNameCol, Map<String, Map<IndexDescriptor, String>> indexMap,
            Map<String, String> keyMap) throws SQLException {
        // A null schema is rejected before any query runs.
        if (schemaName == null) {
            throw new IllegalArgumentException();
        }
        List<String> tables = new ArrayList<String>();
        // The map table lists the tables of each schema. Its table and column names are pasted
        // into the SQL, and only the schema value is bound.
        PreparedStatement ps = connection.prepareStatement(SELECT + ' ' + tableMapTableNameCol + ' ' + FROM + ' ' + tableMapTable + ' ' + WHERE + ' ' + tableMapSchemaNameCol + " = ?"); //$NON-NLS-1$
        try {
            ps.setString(1, schemaName);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        DatabaseMetaData md = connection.getMetaData();
        for (String table : tables) {
            // For each listed table, the indexes are inverted to a descriptor-to-name map; tables
            // without indexes get no entry.
            Map<String, IndexDescriptor> indices = readIndices(md, schemaName, table);
            if (!indices.isEmpty()) {
                Map<IndexDescriptor, String> byDescriptor = new LinkedHashMap<IndexDescriptor, String>();
                for (Map.Entry<String, IndexDescriptor> e : indices.entrySet()) {
                    byDescriptor.put(e.getValue(), e.getKey());
                }
                indexMap.put(table, byDescriptor);
            }
            // The key name goes in only when a key exists; an unnamed key is stored as "".
            String keyName = primaryKeyName(md, schemaName, table);
            if (keyName != null) {
                keyMap.put(table, keyName);
            }
        }
    }

    @Override
    public void fixDatabaseMetadataForContributedSchemas(Connection cnx, String cat, String schema, String tableName,
            String column, String indexName, String constraintName) throws SQLException {
        // the metadata of this database is complete
    }

    @Override
    public boolean isRowVersioned(Connection connection) throws SQLException {
        // False: rows carry no version.
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // in-list temporary tables

    /**
     * Creates a temporary table of one column of the type of the values.
     */
    @Override
    public String newLargeInListValueTempTable(IN_LIST_SOURCE_TYPE type, int maxSize, Connection connection) throws SQLException, TeamRepositoryException {
        // The name is taken first and the table is then built with the subclass's statement; the
        // returned name is what inserts and drops use.
        String tableName = newTempTableName();
        String columnType;
        switch (type) {
        // Integers use the INTEGER column type and UUIDs the UUID type; every other source type
        // falls to VARCHAR(1024).
        case INT:
            columnType = getColumnType(Types.INTEGER);
            break;
        case UUID:
            columnType = getUuidTypeName();
            break;
        default:
            columnType = getVariableStringColumnType(IN_LIST_STRING_LENGTH);
            break;
        }
        executeStatement(connection, createInputArgTempTableStatement(tableName, columnType));
        return tableName;
    }

    protected String newTempTableName() {
        // The prefix followed by the next counter value, for example the prefix with 1, then 2.
        // Names stay unique across all providers in this JVM.
        return TABLE_PREFIX + tempTableCounter.incrementAndGet();
    }

    @Override
    public String createInsertForInLargeListTempTable(String tempTableName) {
        // One ARG_MARKER per insert, so a row is added per execution. The spaces between the
        // INSERT, INTO and VALUES parts come from those constants.
        return INSERT + INTO + tempTableName + " (" + INPUT_ARG_COL + ") " + VALUES + " (" + ARG_MARKER + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void dropTempTable(String tableName, Connection connection) throws TeamRepositoryException {
        // The name is used as given, unqualified.
        execute(connection, DROP_TABLE + ' ' + tableName);
    }

    /**
     * Turns auto-commit off while the tables are built.
     * 
     * @return whether auto-commit was on
     */
    @Override
    public boolean prepareConnectionForLargeInListValueTempTable(Connection conn) throws SQLException {
        // Returns true only when it turned auto-commit off itself. The caller passes that flag to
        // resetConnectionForLargeInListValueTempTable.
        if (conn.getAutoCommit()) {
            conn.setAutoCommit(false);
            return true;
        }
        return false;
    }

    @Override
    public void resetConnectionForLargeInListValueTempTable(Connection conn, boolean restoreAutoCommitState) throws SQLException {
        // Only a connection this side switched gets a commit and auto-commit back. When
        // auto-commit was already off, nothing is committed and the caller's transaction stays
        // open.
        if (restoreAutoCommitState) {
            conn.commit();
            conn.setAutoCommit(true);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // SQL dialect

    @Override
    public String getConcatOperator() {
        return "||"; //$NON-NLS-1$
    }

    @Override
    public String getLengthOperator() {
        return "LENGTH"; //$NON-NLS-1$
    }

    @Override
    public String getLengthOperatorForVariableString() {
        // Defaults to LENGTH; isExistingDataLengthGreaterThan uses this form.
        return getLengthOperator();
    }

    @Override
    public String getByteLengthOperator() {
        // Measures bytes, not characters.
        return "OCTET_LENGTH"; //$NON-NLS-1$
    }

    @Override
    public String getSubstringOperator() {
        return "SUBSTR"; //$NON-NLS-1$
    }

    @Override
    public String getTrimOperator() {
        return "TRIM"; //$NON-NLS-1$
    }

    @Override
    public String getCoalesceOperator() {
        return "COALESCE"; //$NON-NLS-1$
    }

    /**
     * <code>VALUES (a, b), (c, d)</code>
     */
    @Override
    public String getValuesTableExpression(List<List<String>> rows) {
        // Rows are separated by ", ", and each cell passes through convertInputStringData and is
        // written as given, with no quoting added. For example, rows [["1","'a'"],["2","'b'"]]
        // give the VALUES keyword followed by "(1, 'a'), (2, 'b')".
        StringBuilder b = new StringBuilder(VALUES).append(' ');
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                b.append(", "); //$NON-NLS-1$
            }
            b.append('(');
            List<String> row = rows.get(i);
            for (int j = 0; j < row.size(); j++) {
                if (j > 0) {
                    b.append(", "); //$NON-NLS-1$
                }
                b.append(convertInputStringData(row.get(j)));
            }
            b.append(')');
        }
        return b.toString();
    }

    @Override
    public String selectValuesTableExpression(List<List<String>> rows) {
        // Wraps the row list in a derived table with alias V, so it can be selected from like a
        // table.
        return SELECT + " * " + FROM + " (" + getValuesTableExpression(rows) + ") " + AS + " V"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * A select of one constant that reads no table, joined as often as asked.
     */
    @Override
    public String getPseudoSelect(int tableCount) {
        // Without a dummy table (the default), this is just "SELECT 1" and the count is ignored.
        StringBuilder b = new StringBuilder(SELECT).append(" 1"); //$NON-NLS-1$
        String dummy = getProviderInfo().getDummyTable();
        if (dummy == null) {
            return b.toString();
        }
        b.append(' ').append(FROM).append(' ');
        // With a dummy table D and a count of 3, this writes "D T1, D T2, D T3"; a count of 0 or
        // less still writes one table.
        for (int i = 1; i <= Math.max(tableCount, 1); i++) {
            if (i > 1) {
                b.append(", "); //$NON-NLS-1$
            }
            b.append(dummy).append(" T").append(i); //$NON-NLS-1$
        }
        return b.toString();
    }

    @Override
    public String topNClause(int rowLimit) {
        // Empty: this dialect limits rows with FETCH FIRST at the end instead.
        return ""; //$NON-NLS-1$
    }

    @Override
    public String fetchFirstNRowsClause(int rowLimit) {
        // For example, 1 gives "FETCH FIRST 1 ROWS ONLY", appended after the query's WHERE clause.
        return "FETCH FIRST " + rowLimit + " ROWS ONLY"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String maxRowNumClause(int n) {
        // Empty: no ROWNUM condition is needed.
        return ""; //$NON-NLS-1$
    }

    @Override
    public String getArgumentWithCastIfNecessary(String dbType) {
        // A bare marker; this database needs no cast for any type.
        return ARG_MARKER;
    }

    @Override
    public String getNullForSelectWithCastIfNecessary(String dbType) {
        // An uncast NULL works for every type here.
        return "NULL"; //$NON-NLS-1$
    }

    @Override
    public boolean isAddForMixedDataOn32kCastOnInputArgs() {
        return false;
    }

    @Override
    public boolean needsUrlHashes() {
        // False: URLs are not hashed.
        return false;
    }

    @Override
    public String getSqlConvertToHash(String expression, boolean isURL) {
        // The expression is returned unchanged, so no hashing happens.
        return expression;
    }

    /**
     * Strings up to this length are compared in full by the queryable indexes.
     */
    @Override
    public int getQueryableStringColumnTruncationLimit() {
        // 1000 characters by default.
        return 1000;
    }

    @Override
    public String getUpdateItemCurrentRowStmt() {
        // Null: no statement for updating the current item row.
        return null;
    }

    @Override
    public boolean canUseTableTable() {
        return true;
    }

    /**
     * No table locks are taken by statements of their own.
     */
    @Override
    public String[] getLockTableQueries() {
        // A new empty array per call, so callers cannot change a shared one.
        return new String[0];
    }

    @Override
    public String[] getHeartBeatUpdateSql() {
        // A single expression giving the database's current time.
        return new String[] { "CURRENT_TIMESTAMP" }; //$NON-NLS-1$
    }

    @Override
    public String getHeartBeatQuerySql() {
        String dummy = getProviderInfo().getDummyTable();
        // FROM and the dummy table are added only when the provider has one; by default it does
        // not.
        return SELECT + " CURRENT_TIMESTAMP" + (dummy == null ? "" : ' ' + FROM + ' ' + dummy); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public boolean supportsDisablingLoggingOnCurrentTransaction() {
        // Logging cannot be disabled here, so both methods below report false and change nothing.
        return false;
    }

    @Override
    public boolean disableLoggingOnCurrentTransaction(String tableName, Connection connection) throws SQLException {
        return false;
    }

    @Override
    public boolean reenableLogging(String tableName, Connection connection) throws SQLException {
        return false;
    }

    @Override
    public boolean canNarrowColumns() {
        // True: columns can be narrowed.
        return true;
    }

    @Override
    public boolean canMakeColumnsNonNullable() {
        // True: columns can be made not nullable.
        return true;
    }

    @Override
    public void collectStatistics(ISchema schema, Connection connection) {
        // the database keeps its own statistics
    }

    @Override
    public synchronized Map<String, String> getISO639LanguageToCollationNames() throws TeamRepositoryException {
        // Built once under the lock and wrapped unmodifiable; later overrides of the default map
        // are not seen after the first call.
        if (collationNames == null) {
            collationNames = Collections.unmodifiableMap(defaultISO639LanguageToCollationNames());
        }
        return collationNames;
    }

    // ---------------------------------------------------------------------------------------------
    // queryable mappings (values are bound to the ? of the statements)

    @Override
    public String getTemplateStmtToInsertQueryableMappings(String schemaName, String mappingTableName, String multiColumnName) {
        // Only the insert prefix; a select is appended to it, as in
        // getStatementToInsertQueryableMapping.
        return INSERT + INTO + qualify(schemaName, mappingTableName) + " (" + multiColumnName + ") "; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getTemplateSelectStmtToInsertQueryableMappings(String schemaName, String mappingTableName, String multiColumnName) {
        // Selects the existing row for the value bound to the marker.
        return SELECT + ' ' + multiColumnName + ' ' + FROM + ' ' + qualify(schemaName, mappingTableName) + ' ' + WHERE + ' ' + multiColumnName + " = ?"; //$NON-NLS-1$
    }

    /**
     * The rows of the mapping table whose URL (the key column) starts with an old URL of the
     * mapping event get the new URL in its place: <code>?</code> is the mapping event id.
     */
    @Override
    public List<String> getStatementsToUpdateQueryableMappings(String urlChangeTable, String oldUrlColumn, String newUrlColumn,
            String parentColumn, String positionColumn, String mappingEventId) {
        // A row matches when its URL equals the old URL, or begins with the old URL plus "/". For
        // example, with old "/a", "/a/b" matches since its first 3 characters are "/a/", while
        // "/ab" does not.
        String matches = "(T2." + oldUrlColumn + " = T1.URL OR " + getSubstringOperator() + "(T1.URL, 1, " + getLengthOperator() + "(T2." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + oldUrlColumn + ") + 1) = T2." + oldUrlColumn + ' ' + getConcatOperator() + " '/')"; //$NON-NLS-1$ //$NON-NLS-2$
        // The new URL followed by the rest of the URL after the old part; for example, new "/x"
        // and URL "/a/b" give "/x" plus "/b", which is "/x/b".
        String newUrl = "T2." + newUrlColumn + ' ' + getConcatOperator() + ' ' + getSubstringOperator() + "(T1.URL, " + getLengthOperator() + "(T2." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + oldUrlColumn + ") + 1)"; //$NON-NLS-1$
        // Among the change rows of the event, the one with the lowest position decides, through
        // ORDER BY and FETCH FIRST 1. EXISTS repeats the match, so rows with no match keep their
        // URL. The same event id must be bound to both markers.
        String update = UPDATE + ' ' + QUERYABLE_JPI_MAPPING + " T1 " + SET + " URL = (" + SELECT + ' ' + newUrl + ' ' + FROM + ' ' + urlChangeTable //$NON-NLS-1$ //$NON-NLS-2$
                + " T2 " + WHERE + " T2." + parentColumn + " = ? AND " + matches + " ORDER BY T2." + positionColumn + ' ' + fetchFirstNRowsClause(1) + ") " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                + WHERE + " EXISTS (" + SELECT + " 1 " + FROM + ' ' + urlChangeTable + " T2 " + WHERE + " T2." + parentColumn + " = ? AND " + matches + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        return Collections.singletonList(update);
    }

    /**
     * The JPIs and their new URLs for the mapping event (<code>?</code>), for updating row by row.
     */
    @Override
    public List<String> getSelectStatementsToUpdateQueryableMappings(String mappingEventId) {
        // Same match and new URL as the update, trimmed, ordered by position. A JPI can come back
        // once for each matching change, lowest position first, and the event id is bound to the
        // one marker.
        String select = SELECT + " T1.JPI, " + getTrimOperator() + "(T2.NEW_URL " + getConcatOperator() + ' ' + getSubstringOperator() //$NON-NLS-1$ //$NON-NLS-2$
                + "(T1.URL, " + getLengthOperator() + "(T2.OLD_URL) + 1)) " + FROM + ' ' + QUERYABLE_JPI_MAPPING + " T1, " + MAPPING_EVENT_URL_CHANGES //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + " T2 " + WHERE + " T2.JZ_PARENT_ID = ? AND (T1.URL = T2.OLD_URL OR " + getSubstringOperator() + "(T1.URL, 1, " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + getLengthOperator() + "(T2.OLD_URL) + 1) = T2.OLD_URL " + getConcatOperator() + " '/') ORDER BY T2.JZ_POSITION"; //$NON-NLS-1$ //$NON-NLS-2$
        return Collections.singletonList(select);
    }

    /**
     * Fixed schema-qualified names, used by both statements above regardless of any schema
     * argument.
     */
    private static final String QUERYABLE_JPI_MAPPING = "REPOSITORY.QUERYABLE_JPI_MAPPING"; //$NON-NLS-1$
    private static final String MAPPING_EVENT_URL_CHANGES = "REPOSITORY.MAPPING_EVENT_URL_CHANGES"; //$NON-NLS-1$

    /**
     * The template followed by a select of the rows whose key is one of the given ones.
     */
    @Override
    public String getStatementToInsertQueryableMapping(String mappingTableName, String template, String key, String keys) {
        // Appends to the insert template a select of the key column for the rows whose key is in
        // the list. The keys text is pasted as given, for example markers or literals.
        return template + SELECT + ' ' + key + ' ' + FROM + ' ' + mappingTableName + ' ' + WHERE + ' ' + key + " IN (" + keys + ')'; //$NON-NLS-1$
    }

    @Override
    public String getTemplateStmtToInsertURLToURLQueryableMappings(String mappingTableName) {
        // The table name is written unqualified.
        return INSERT + INTO + mappingTableName + " (FROM_URL, TO_URL) "; //$NON-NLS-1$
    }

    @Override
    public String getTemplateSelectStmtToInsertURLToURLQueryableMappings(String mappingTableName) {
        return SELECT + " FROM_URL, TO_URL " + FROM + ' ' + mappingTableName + ' ' + WHERE + " FROM_URL = ?"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String getStatementToInsertURLToURLQueryableMappings(String schemaName, String mappingTableName, String foreignKeyName, String foreignKeyParameterized) {
        // The foreign key text is pasted as given, then two markers take FROM_URL and TO_URL.
        return INSERT + INTO + qualify(schemaName, mappingTableName) + " (" + foreignKeyName + ", FROM_URL, TO_URL) " + VALUES + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + foreignKeyParameterized + ", ?, ?)"; //$NON-NLS-1$
    }

    /**
     * The rows whose key column value starts with the key column value of another row among the
     * given keys.
     */
    @Override
    public String getColumnValueStartsWithAnotherColumnValueQuery(String schemaName, String mappingTableName, String keyColumnName, String keys) {
        // Joins the table with itself to pair different keys where T1's key begins with T2's key,
        // and limits T2 to the given keys. For example, keys "/a" and "/a/b" give the pair
        // ("/a/b", "/a"). This is a plain prefix test, so "/ab" also begins with "/a".
        String table = qualify(schemaName, mappingTableName);
        return SELECT + " T1." + keyColumnName + ", T2." + keyColumnName + ' ' + FROM + ' ' + table + " T1, " + table + " T2 " + WHERE + " T1." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                + keyColumnName + " <> T2." + keyColumnName + " AND " + getSubstringOperator() + "(T1." + keyColumnName + ", 1, " + getLengthOperator() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + "(T2." + keyColumnName + ")) = T2." + keyColumnName + " AND T2." + keyColumnName + " IN (" + keys + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * The URLs of the table that can be JPIs; countOnly gives their number.
     */
    @Override
    public String getStatementForPotentialJPIs(String schemaName, String tableName, boolean countOnly) {
        // countOnly chooses COUNT(*) over the URL column; rows with a null URL are left out either
        // way.
        return SELECT + (countOnly ? " COUNT(*) " : " URL ") + FROM + ' ' + qualify(schemaName, tableName) + ' ' + WHERE + " URL IS NOT NULL"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
