package com.ibm.team.repository.jdbcdriver.internal.h2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.jdbcdriver.internal.db2.DeadlockEvent;
import com.ibm.team.repository.jdbcdriver.internal.db2.Db2Provider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * The repository on an H2 database (vendor <code>h2</code>), run in H2's DB2 compatibility mode so
 * the DB2 dialect of {@link Db2Provider} applies: the types, casts, FETCH FIRST, VALUES rows,
 * sysibm.sysdummy1 and CURRENT TIMESTAMP. What H2 does not have is left out or done the H2 way:
 * no table spaces, buffer pools, event monitors, REORG or SYSPROC.ADMIN_CMD; the catalog is read
 * through the JDBC metadata instead of SYSCAT; the in-list tables are local temporary tables; no
 * clustered indexes; no language-aware collations.
 * <p>
 * A location is an H2 database name as in an H2 URL without the prefix, e.g.
 * <code>./repository/db</code>, <code>~/jazz/repo</code>, <code>mem:test</code> or
 * <code>tcp://host/~/repo</code>; settings may follow after <code>;</code>. The JDBC URL is
 * <code>jdbc:h2:</code> + location + <code>;MODE=DB2;DATABASE_TO_UPPER=TRUE</code>.
 */
public class H2Provider extends Db2Provider {

    /** the vendor name of the provider (extension point dbProvider) */
    public static final String VENDOR = "h2"; //$NON-NLS-1$

    private static final String JDBC_URL_PREFIX = "jdbc:h2:"; //$NON-NLS-1$
    private static final String DRIVER_CLASS = "org.h2.Driver"; //$NON-NLS-1$
    private static final String COMPATIBILITY_SETTINGS = ";MODE=DB2;DATABASE_TO_UPPER=TRUE"; //$NON-NLS-1$
    private static final String SESSION_SCHEMA = "SESSION."; //$NON-NLS-1$

    private static final String PARSE_STRING_TEMPLATE = "${0}:h2:${database};${1}"; //$NON-NLS-1$
    private static final String UNIQUE_STRING_TEMPLATE = "h2:/${database}"; //$NON-NLS-1$

    private static final int MINIMUM_MAJOR_VERSION = 2;

    /** H2 error codes: deadlock, lock timeout */
    private static final int H2_DEADLOCK = 40001;
    private static final int H2_LOCK_TIMEOUT = 50200;

    public H2Provider() {
        super();
    }

    @Override
    public String getName() {
        String name = super.getName();
        // Falls back to the vendor name when the superclass gives none.
        return name == null ? VENDOR : name;
    }

    // ---------------------------------------------------------------------------------------------
    // location and connections

    @Override
    protected String getDriverClassname() {
        return DRIVER_CLASS;
    }

    /**
     * The driver comes from the class path.
     */
    @Override
    public String getJDBCDriverFilePath() {
        return null;
    }

    /**
     * The compatibility settings are added unless the location names a mode itself.
     */
    @Override
    public String getConnectionURL(String location) {
        // A full JDBC URL is taken as it stands, with no settings added, so it must ask for
        // MODE=DB2 itself.
        if (location.startsWith("jdbc:")) { //$NON-NLS-1$
            return location;
        }
        String url = JDBC_URL_PREFIX + location;
        // The check is upper-cased in English so it ignores case under any default locale. A mode
        // the caller sets also drops DATABASE_TO_UPPER: "mem:test" gives
        // "jdbc:h2:mem:test;MODE=DB2;DATABASE_TO_UPPER=TRUE", but "mem:test;mode=Oracle" gives
        // "jdbc:h2:mem:test;mode=Oracle".
        if (!location.toUpperCase(Locale.ENGLISH).contains(";MODE=")) { //$NON-NLS-1$
            url += COMPATIBILITY_SETTINGS;
        }
        return url;
    }

    @Override
    protected IJDBCLocation createLocationFromUrl(String url) throws TeamRepositoryException {
        return new BasicJDBCLocation(url, PARSE_STRING_TEMPLATE, null, UNIQUE_STRING_TEMPLATE, null);
    }

    // ---------------------------------------------------------------------------------------------
    // checks

    /**
     * H2 2 or later (the DB2 mode of the 1.x releases differs).
     */
    @Override
    public void assertRequiredVersion(Connection connection, boolean strictChecking) throws TeamRepositoryException, SQLException {
        int major = connection.getMetaData().getDatabaseMajorVersion();
        // Only the major version counts and strictChecking is not consulted: any 1.x is rejected,
        // any 2.x passes.
        if (major < MINIMUM_MAJOR_VERSION) {
            throw new TeamRepositoryException(NLS.bind("H2 version {0} is not supported; version {1} or later is required", //$NON-NLS-1$
                    connection.getMetaData().getDatabaseProductVersion(), MINIMUM_MAJOR_VERSION));
        }
    }

    /**
     * The driver is the database's own: the same version check.
     */
    @Override
    protected void assertRequiredJDBCDriverVersion(Connection connection) throws TeamRepositoryException, SQLException {
        // Logged before the check, so the driver version shows in the log even when it is
        // rejected.
        logDebugJDBCDriverVersionMessage(connection);
        if (connection.getMetaData().getDriverMajorVersion() < MINIMUM_MAJOR_VERSION) {
            throw new TeamRepositoryException(NLS.bind("The H2 JDBC driver version {0} is not supported", //$NON-NLS-1$
                    connection.getMetaData().getDriverVersion()));
        }
    }

    /**
     * H2 keeps all strings in Unicode.
     */
    @Override
    protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
        // nothing to check
    }

    /**
     * H2 has no database configuration parameters of DB2's.
     */
    @Override
    protected String getDatabaseConfiguration(Connection connection, String name) throws SQLException {
        // Null for every parameter name.
        return null;
    }

    /**
     * H2 has no page size to choose.
     */
    @Override
    protected void validateDatabasePageSize(Connection connection) throws TeamRepositoryException {
        // nothing to check
    }

    @Override
    protected boolean shouldCreateNewDataTablespace(Connection connection) throws TeamRepositoryException {
        return false;
    }

    @Override
    protected boolean tablespaceExists(Connection connection, String name) throws SQLException {
        // No table space ever exists, whatever the name.
        return false;
    }

    @Override
    protected boolean supportsTempTablespaces() {
        return false;
    }

    @Override
    protected boolean supportsDeadlockMonitor(Connection connection) {
        return false;
    }

    /**
     * The lock timeout (seconds) becomes H2's default lock timeout (milliseconds); H2 has no other
     * of the settings DB2 is given.
     */
    @Override
    protected void updateDatabaseConfig(Connection connection, String key, int value) throws SQLException {
        if ("LOCKTIMEOUT".equalsIgnoreCase(key)) { //$NON-NLS-1$
            // Long arithmetic keeps large values from overflowing int: 30 seconds becomes "SET
            // DEFAULT_LOCK_TIMEOUT 30000". Every other key is ignored without error.
            executeStatement(connection, "SET DEFAULT_LOCK_TIMEOUT " + (value * 1000L)); //$NON-NLS-1$
        }
    }

    /**
     * H2 runs no commands of DB2's command line processor.
     */
    @Override
    protected void adminCommand(Connection connection, String command) throws SQLException {
        // Always fails, so every DB2 administration command ends here with an SQLException that
        // names the command.
        throw new SQLException("H2 has no administration command " + command); //$NON-NLS-1$
    }

    // ---------------------------------------------------------------------------------------------
    // DDL

    @Override
    protected String getTablespaceForTable(ITable table) {
        return null;
    }

    /**
     * H2 has no clustered indexes.
     */
    @Override
    protected String getIndexOptions(IIndex index) {
        return null;
    }

    /**
     * Changed columns need no reorganization in H2.
     */
    @Override
    protected void reorgTable(IColumn column, Connection connection) throws TeamRepositoryException {
        // nothing to do
    }

    /**
     * An index that is the table's primary key (by the metadata) is dropped with the key.
     */
    @Override
    public String dropConstraintsBeforeDroppingIndexIfNecessary(Connection connection, IIndex index) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        String schema = getSchemaName(index.getTable().getSchema());
        // The names are upper-cased because DATABASE_TO_UPPER stores unquoted names in upper case,
        // and ROOT keeps this free of the default locale. A null schema puts no limit on the
        // schema.
        ResultSet rs = md.getPrimaryKeys(null, schema == null ? null : schema.toUpperCase(Locale.ROOT),
                index.getTable().getName().toUpperCase(Locale.ROOT));
        try {
            while (rs.next()) {
                String keyName = rs.getString("PK_NAME"); //$NON-NLS-1$
                // The key name is compared with the index name ignoring case; the first match
                // returns the drop statement.
                if (keyName != null && keyName.equalsIgnoreCase(index.getName())) {
                    return ALTER_TABLE + ' ' + getQualifiedName(index.getTable()) + " DROP " + PRIMARY_KEY; //$NON-NLS-1$
                }
            }
            // No matching key gives an empty string, not null.
            return ""; //$NON-NLS-1$
        } finally {
            // Closed whether a statement or the empty string is returned.
            rs.close();
        }
    }

    /**
     * H2 updates its selectivity statistics with ANALYZE.
     */
    @Override
    public void collectStatistics(ISchema schema, Connection connection) {
        try {
            executeStatement(connection, "ANALYZE"); //$NON-NLS-1$
        } catch (SQLException e) {
            // A failure is only logged; the caller goes on without fresh statistics.
            logger.error("Statistics could not be collected", e); //$NON-NLS-1$
        }
    }

    /**
     * From the JDBC metadata; H2 has no SYSCAT catalog.
     */
    @Override
    public void getIndexDescriptorAndKeyMapForSchema(Connection c, String schema, String jazzTableMapTable,
            String tableMapTableNameCol, String tableMapSchemaNameCol, Map<String, Map<IndexDescriptor, String>> indexMap,
            Map<String, String> keyMap) throws SQLException {
        readIndexDescriptorsAndKeysFromMetadata(c, schema, jazzTableMapTable, tableMapTableNameCol, tableMapSchemaNameCol, indexMap, keyMap);
    }

    // ---------------------------------------------------------------------------------------------
    // temporary tables of in-lists

    /**
     * H2's local temporary tables belong to the connection; they live in no SESSION schema.
     */
    @Override
    protected String newTempTableName() {
        String name = super.newTempTableName();
        // Only a leading "SESSION." is cut, so "SESSION.X" becomes "X"; other names pass
        // unchanged.
        return name.startsWith(SESSION_SCHEMA) ? name.substring(SESSION_SCHEMA.length()) : name;
    }

    /**
     * For example "CREATE LOCAL TEMPORARY TABLE TEMP_1 (INPUT_ARG_COL INTEGER)"; the rows are kept
     * over commits, like those of DB2's declared temporary tables with ON COMMIT PRESERVE ROWS.
     */
    @Override
    protected String createInputArgTempTableStatement(String tempTableName, String jdbcTypeName) throws TeamRepositoryException {
        // Both names go into the SQL as given, without quoting.
        return "CREATE LOCAL TEMPORARY TABLE " + tempTableName + " (" + INPUT_ARG_COL + ' ' + jdbcTypeName + ')'; //$NON-NLS-1$
    }

    // ---------------------------------------------------------------------------------------------
    // transactions and locale

    @Override
    public boolean supportsDisablingLoggingOnCurrentTransaction() {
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

    /**
     * H2 keeps row versions (MVStore): a reader sees the last committed row and does not wait for
     * a writer.
     */
    @Override
    public boolean isRowVersioned(Connection connection) throws SQLException {
        // Answered without asking the connection.
        return true;
    }

    /**
     * H2 has no language collations to order by (the sort order of the database is used).
     */
    @Override
    protected Map<String, String> defaultISO639LanguageToCollationNames() {
        // Empty: no language is mapped to a collation.
        return Collections.emptyMap();
    }

    // ---------------------------------------------------------------------------------------------
    // errors

    /**
     * Deadlocks and lock timeouts of H2 may be retried.
     */
    @Override
    public boolean isRetryable(SQLException e) {
        // H2's own codes are tested before the DB2 rules of the superclass; either one makes the
        // error retryable.
        return hasErrorCode(e, H2_DEADLOCK, H2_LOCK_TIMEOUT) || super.isRetryable(e);
    }

    /**
     * Deadlocks and lock timeouts are named; H2 records no deadlock events.
     */
    @Override
    public String getHumanReadableMessage(SQLException e, Connection connection) throws SQLException {
        String details = super.getHumanReadableMessage(e, null);
        // The lock timeout is tested first, so an exception matching both codes reads as a
        // timeout.
        if (hasErrorCode(e, H2_LOCK_TIMEOUT)) {
            return NLS.bind("The statement waited for a lock longer than the lock timeout.\n{0}", details); //$NON-NLS-1$
        }
        if (hasErrorCode(e, H2_DEADLOCK)) {
            return "The transaction was rolled back because of a deadlock.\n" + details; //$NON-NLS-1$
        }
        return details;
    }

    @Override
    protected DeadlockEvent readLatestDeadlock(Connection connection) {
        // Always null, matching supportsDeadlockMonitor, which is false for every connection.
        return null;
    }
}
