package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data access for the repository's VERSION table: its constants, the row data holder and the
 * helpers that read, convert and name version table rows.
 */
public class VersionTable {
    /**
     * Sentinel written in place of SQL NULL. The _SQL form below is the same text quoted as a
     * string literal, so the two must change together.
     */
    public static final String NULL_DEFAULT_VALUE = "__________________NULLA";
    public static final String NULL_DEFAULT_VALUE_SQL = "'__________________NULLA'";

    public enum ChangesCoverage {
        CHANGE_SET,
        PARENT_CHANGES,
        STATE_BASED
    }

    public static final UUID NULL_DEFAULT_VALUE_OBJECT = UUID.valueOf(NULL_DEFAULT_VALUE);
    public static final String ARG = "?";
    public static final String COMMA_SPACE = ", ";
    /**
     * Values stored in IS_CURRENT: 0 not current, 1 current, 2 deleted. The _STRING forms are for
     * splicing into SQL text.
     */
    public static final int INT_DELETED = 2;
    public static final int INT_CURRENT = 1;
    public static final int INT_NOTCURRENT = 0;
    public static final String INT_DELETED_STRING = Integer.toString(INT_DELETED);
    public static final String INT_CURRENT_STRING = Integer.toString(INT_CURRENT);
    public static final String INT_NOTCURRENT_STRING = Integer.toString(INT_NOTCURRENT);
    public static final int INT_TRUE = 1;
    public static final int INT_FALSE = 0;
    public static final String INT_TRUE_STRING = Integer.toString(INT_TRUE);
    public static final String INT_FALSE_STRING = Integer.toString(INT_FALSE);
    public static final String COLUMN_ITEM_ID = "ITEM_ID";
    public static final String COLUMN_STATE_ID = "STATE_ID";
    public static final String COLUMN_CONFIG_ID = "CONFIG_ID";
    public static final String COLUMN_IS_CURRENT = "IS_CURRENT";
    public static final String COLUMN_CREATED = "CREATED";
    public static final String COLUMN_PREV_CONFIG_ID = "PREV_CONFIG_ID";
    public static final String COLUMN_CHANGE_SET_ID = "CHANGE_SET_ID";
    public static final String COLUMN_CONTRIBUTOR_ID = "CONTRIBUTOR_ID";
    public static final String COLUMN_CURRENT_UUID = "CURRENT_UUID";
    public static final String COLUMN_IGNORED = "IGNORED";
    public static final String COLUMN_INTERNAL = "INTERNAL";
    public static final String COLUMN_TYPE_DBID = "ITEM_TYPE_DBID";
    /**
     * Positions follow the order of COLUMNNAMES, which is the select order produced by
     * sqlGenRowDataAllColumnsForSelect, so the positional readers depend on that order.
     */
    private static final int COLUMNPOSITION_ITEM_ID = 1;
    private static final int COLUMNPOSITION_STATE_ID = 2;
    private static final int COLUMNPOSITION_CONFIG_ID = 3;
    private static final int COLUMNPOSITION_IS_CURRENT = 4;
    private static final int COLUMNPOSITION_CREATED = 5;
    private static final int COLUMNPOSITION_PREV_CONFIG_ID = 6;
    private static final int COLUMNPOSITION_CHANGE_SET_ID = 7;
    private static final int COLUMNPOSITION_CONTRIBUTOR_ID = 8;
    private static final int COLUMNPOSITION_CURRENT_UUID = 9;
    private static final int COLUMNPOSITION_IGNORED = 10;
    private static final int COLUMNPOSITION_INTERNAL = 11;
    private static final int COLUMNPOSITION_ITEM_TYPE_DBID = 12;
    private static final String[] COLUMNNAMES = {COLUMN_ITEM_ID, COLUMN_STATE_ID, COLUMN_CONFIG_ID, COLUMN_IS_CURRENT,
            COLUMN_CREATED, COLUMN_PREV_CONFIG_ID, COLUMN_CHANGE_SET_ID, COLUMN_CONTRIBUTOR_ID, COLUMN_CURRENT_UUID,
            COLUMN_IGNORED, COLUMN_INTERNAL, COLUMN_TYPE_DBID};
    /**
     * Must stay index-aligned with COLUMNNAMES: entry i is the insert value for column i. "?"
     * marks a bound parameter, and the other entries are literals. So IS_CURRENT is always
     * inserted as 1, CHANGE_SET_ID as the quoted null sentinel, and IGNORED and INTERNAL as 0.
     */
    private static final String[] COLUMNDEFAULTQUERYVALUES = {ARG, ARG, ARG, INT_CURRENT_STRING, ARG, ARG,
            NULL_DEFAULT_VALUE_SQL, ARG, ARG, INT_FALSE_STRING, INT_FALSE_STRING, ARG};
    /**
     * Twelve columns. The string-array conversions reject any array whose length differs from
     * this, so adding a column means extending COLUMNNAMES, this array and the COLUMNPOSITION
     * constants together.
     */
    private static final int COLUMNCOUNT = COLUMNDEFAULTQUERYVALUES.length;
    // Result set columns are numbered from 1, string array entries from 0
    private static final int COLUMNNAME_OFFSET = -1;
    public static final String COLUMN_COMPONENT_ITEM_ID_LOGICAL = "component.itemId";
    public static final String COLUMN_PARENT_ITEM_ID_LOGICAL = "parent.itemId";
    public static final String COLUMN_ITEM_ID_LOGICAL = "itemId";
    public static final String COLUMN_STATE_ID_LOGICAL = "stateId";
    public static final String COLUMN_TYPE_ID_LOGICAL = "type";
    public static final String COLUMN_CREATION_TIME_LOGICAL = "creationTime";
    public static final String COLUMN_CHANGE_SET_ID_LOGICAL = "changeSetId";
    public static final String COLUMN_ARCHIVED_LOGICAL = "archived";
    static final String UNABLE_TO_BUILD_TEMP_TABLE_MSG = Messages.getServerString("VersionTable.unableToBuildTempTable");
    static final String UNABLE_TO_DROP_TEMP_TABLE_MSG = Messages.getServerString("VersionTable.unableToDropTempTable");
    private static final int BATCHLIMIT = 5000;
    public static final int MAX_IN_CLAUSE_LENGTH = 1000;

    public static VersionTable activate(IComponentMetadataProviderManagerService cmpms, Integer maxChangeSetsAllowed)
            throws InternalRepositoryException {
        // Rejects a null manager up front, because the constructor dereferences it immediately for
        // the provider, counters, schemas and version table.
        Preconditions.checkArgument(cmpms != null, "cmpms must not be null");
        return new VersionTable(cmpms, maxChangeSetsAllowed);
    }

    private VersionTable(IComponentMetadataProviderManagerService cmpms, Integer maxChangeSetsAllowed)
            throws InternalRepositoryException {
        provider = cmpms.getDbProvider();
        counterService = cmpms.getMediatorDependencies().getCounterService();
        versionTable = getVersionTable(cmpms);
        Schema repositorySchema = cmpms.getSchema("com.ibm.team.repository");
        Schema vvcModelSchema = cmpms.getSchema("com.ibm.team.vvc");
        // The rewriter resolves names against both the repository and the VVC schemas, so queries
        // may refer to tables from either.
        queryRewriter = new RepositoryQueryRewriter(new Schema[] {repositorySchema, vvcModelSchema});
        this.maxChangeSetsAllowed = maxChangeSetsAllowed;
    }

    public static String[] getLogicalColumnNames() {
        // Returns a copy, so callers cannot reorder or alter the shared column order that the
        // positional readers rely on.
        return COLUMNNAMES.clone();
    }

    /**
     * Read once from system properties when the class loads; 30 threads and a 120-minute wait
     * unless overridden.
     */
    private static final int THREAD_COUNT = Integer.getInteger("VERSIONTABLE_THREAD_POOL_COUNT", 30);
    private static final int AWAIT_TERMINATION_TIMEOUT = Integer.getInteger("VERSIONTABLE_EXECUTORSERVICE_AWAIT_TERMINATION_TIMEOUT_IN_MINUTES",
            120);

    public static Object getDefaultValue(Column column) {
        return column == null ? null : getDefaultValue(column.getLogicalName());
    }

    public static Object getDefaultValue(String column) {
        // Switching on a null name throws NullPointerException. The Column overload guards only
        // against a null column, not a column whose logical name is null.
        switch (column) {
        case COLUMN_IGNORED:
        case COLUMN_INTERNAL:
            return Boolean.FALSE;
        case COLUMN_CURRENT_UUID:
            // CURRENT_UUID defaults to a fixed UUID, while CHANGE_SET_ID and CONTRIBUTOR_ID
            // default to the null sentinel that isNullUUID recognises.
            return CURRENT_UUID_DEFAULT;
        case COLUMN_CHANGE_SET_ID:
        case COLUMN_CONTRIBUTOR_ID:
            return NULL_DEFAULT_VALUE_OBJECT;
        default:
            return null;
        }
    }

    public static String rewriteQuery(String query, RepositoryQueryRewriter rewriter, IDbProvider provider,
            Object... args) {
        // A new helper is made per call. The batch size is reread from repository properties each
        // time, default 1000.
        RepositoryQueryHelper queryHelper = new RepositoryQueryHelper(provider, getBatchSize(), rewriter);
        return queryHelper.rewriteQuery(query, args);
    }

    private static int getBatchSize() {
        return RepositoryServiceProperties.INSTANCE.getIntegerProperty(BATCH_SIZE_PROPERTY, BATCH_SIZE_DEFAULT);
    }

    private static final JazzLog log = JazzLog.getLog(VersionTable.class);
    private static final String BATCH_SIZE_PROPERTY = "com.ibm.team.repository.service.internal.dataaccess.VersionTable.batchSize";
    private static final int BATCH_SIZE_DEFAULT = 1000;
    public static final String COUNTER_GROUP = "VersionTable";
    public static final UUID CURRENT_UUID_MARKER = UUID.valueOf("_uvhbUCnZEeeRE6hC_eK-Bg");
    public static final UUID CURRENT_UUID_DEFAULT = UUID.valueOf("_7M-rhiuPEeeNw4QcfmNsSg");
    private String sqlRowDataForCurrentItemInChangeSetConfiguration;
    private String sqlRowDataForItemStateInChangeSetConfiguration;
    private String sqlInsertStreamRow;
    private String sqlUpdateCurrentFlag;
    private String sqlRowForItemInStreamOrChangeSet;
    private String sqlDeleteRowsForConfiguration;
    private String sqlDeleteRowsForTypeInConfiguration;
    private String sqlCountRowsInStreamOrChangeSet;
    private String sqlCountRowsInBaseline;
    private String sqlFetchPreviousConfigIdForStateOnStream;
    private String sqlFetchPreviousConfigIdForStateOnBaseline;
    private String sqlFetchPreviousConfigIdForStateOnChangeSet;
    private String sqlEarliestStreamForState;
    private String sqlGetItemHistoryInStreamOrChangeSet;
    private String sqlGetItemHistoryInBaseline;
    private String sqlComponentsContainingItemInStreamsAndChangeSets;
    private String sqlComponentsContainingStateInStreamsAndChangeSets;
    private String sqlComponentsContainingItemInBaselines;
    private String sqlComponentsContainingStateInBaselines;
    private String sqlStreamsAndChangeSetsContainingItem;
    private String sqlStreamsAndChangeSetsContainingState;
    private String sqlStreamsAndChangeSetsContainingItemHistory;
    private String sqlBaselinesContainingItemHistory;
    private String sqlConfigIdForEarliestState;
    private String sqlIsStateInStream;
    private String sqlIsStateInBaseline;
    private String sqlIsStateInChangeSet;
    private String sqlIsStateInChangeSetExplicitly;
    private String sqlBaselinesContainingItem;
    private String sqlBaselinesContainingState;
    private String sqlShouldPreserveQueryableRow;
    private String sqlCheckForVersionSkew;
    private String sqlCheckBaselinesForVersionSkewFilterItems;
    private String sqlCheckBaselinesForVersionSkew;
    private String sqlGetSubconfigurationForItemInStream;
    private String sqlGetSubconfigurationForItemInBaseline;
    private String sqlStatesInChangeSet;
    private String sqlStatesInChangeSetModifiedSince;
    private String sqlStatesInChangeSetModifiedBefore;
    private String sqlStatesInChangeSetModifiedBetween;
    private String sqlStatesInStream;
    private String sqlStatesInStreamModifiedSince;
    private String sqlStatesInStreamModifiedBefore;
    private String sqlStatesInStreamModifiedBetween;
    private String sqlStatesInBaseline;
    private String sqlStatesInBaselineModifiedSince;
    private String sqlSelectRowsForConfiguration;
    private String sqlConfigsWithItemVersionsWithIdenticalTimestamp;
    private String sqlConfigsWithItemsHavingMultipleVersionsAsCurrent;
    private String sqlCountAllRowsInStreamOrChangeSet;
    private String sqlCountAllRowsInVersionTable;

    /**
     * This class represents all of the columns that a row in the version table contains and allows
     * copying the row during a scan.
     *
     */
    private static class RowData {
        // Columns in the Version table
        public String itemId;

        public String stateId;

        public String configId;

        public int isCurrent;

        public int itemTypeDbid;

        public Timestamp created;

        public String previousConfigId;

        public String changeSetId;

        public String contributorId;

        public String currentUUID;

        public boolean ignored;

        public boolean internal;

        @Override
        public String toString() {
            // Starts with Object's class-and-hash text, so two rows with equal values still print
            // differently.
            StringBuffer sb = new StringBuffer(super.toString());
            sb.append("(itemId: ").append(itemId).append(", ");
            sb.append("stateId: ").append(stateId).append(", ");
            sb.append("configId: ").append(configId).append(", ");
            sb.append("isCurrent: ").append(isCurrent).append(", ");
            // Guards null so an incomplete row can still be logged.
            sb.append("created: ").append(created == null ? null : created.toString()).append(", ");
            sb.append("previousConfigId: ").append(previousConfigId).append(", ");
            sb.append("changeSetId: ").append(changeSetId).append(", ");
            sb.append("contributorId: ").append(contributorId).append(", ");
            sb.append("currentUUID: ").append(currentUUID).append(", ");
            sb.append("ignored: ").append(ignored).append(", ");
            sb.append("internal: ").append(internal).append(", ");
            sb.append("itemTypeDbid: ").append(itemTypeDbid).append(")");
            return sb.toString();
        }

        public static RowData getFromAnyResultSet(IDbProvider provider, Table vTable, ResultSet rs) throws SQLException {
            // Moves the cursor to the next row, then reads it by column name. Unlike
            // getFromAnyCurrentResultSet, the caller must not have advanced the cursor already.
            if (!rs.next())
                return null;
            return getFromAnyCurrentResultSet(provider, vTable, rs);
        }

        /**
         * The result set's metadata must have column names that correspond to those in the VERSION table, as that is what
         * the logical names for the VersionTable are drawn from. This is so we can operate with any query that has already
         * rewritten any aliases to match the VersionTable to correspond to the logical names.
         */
        public static RowData getFromAnyCurrentResultSet(IDbProvider provider, Table vTable, ResultSet rs) throws SQLException {
            RowData rowData = new RowData();
            ResultSetMetaData metadata = rs.getMetaData();
            final int resultSetSize = metadata.getColumnCount();

            // Iterate over all columns returned in the result set, but colum numbers in the result set start from 1, not 0
            for (int resultSetColumnNumber = 1; resultSetColumnNumber <= resultSetSize; resultSetColumnNumber++) {
                String columnDbName = metadata.getColumnName(resultSetColumnNumber);
                String columnLogicalName = getLogicalNameFromDbName(vTable, columnDbName);

                // A result column that does not map to a VERSION column yields a null logical
                // name, and switching on null throws NullPointerException. Every selected column
                // must therefore belong to the version table. Columns the query leaves out keep
                // their field defaults: null, 0 or false.
                switch (columnLogicalName) {
                case COLUMN_ITEM_ID:
                    rowData.itemId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_STATE_ID:
                    rowData.stateId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_CONFIG_ID:
                    rowData.configId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_IS_CURRENT:
                    rowData.isCurrent = rs.getInt(resultSetColumnNumber);
                    break;

                case COLUMN_CREATED:
                    rowData.created = provider.getTimestamp(rs, resultSetColumnNumber);
                    break;

                case COLUMN_PREV_CONFIG_ID:
                    rowData.previousConfigId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_CHANGE_SET_ID:
                    rowData.changeSetId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_CONTRIBUTOR_ID:
                    rowData.contributorId = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_CURRENT_UUID:
                    rowData.currentUUID = rs.getString(resultSetColumnNumber);
                    break;

                case COLUMN_IGNORED:
                    rowData.ignored = rs.getBoolean(resultSetColumnNumber);
                    break;

                case COLUMN_INTERNAL:
                    rowData.internal = rs.getBoolean(resultSetColumnNumber);
                    break;

                case COLUMN_TYPE_DBID:
                    rowData.itemTypeDbid = rs.getInt(resultSetColumnNumber);
                    break;
                }
            }
            return rowData;
        }

        /**
         * Assume the result set contains the VERSION table columns in the order returned by {@link VersionTable#sqlGenRowDataAllColumnsForSelect()}
         */
        public RowData populateFromResultSet(IDbProvider provider, ResultSet rs) throws SQLException {
            itemId = rs.getString(COLUMNPOSITION_ITEM_ID);
            stateId = rs.getString(COLUMNPOSITION_STATE_ID);
            configId = rs.getString(COLUMNPOSITION_CONFIG_ID);
            isCurrent = rs.getInt(COLUMNPOSITION_IS_CURRENT);
            created = provider.getTimestamp(rs, COLUMNPOSITION_CREATED);
            previousConfigId = rs.getString(COLUMNPOSITION_PREV_CONFIG_ID);
            changeSetId = rs.getString(COLUMNPOSITION_CHANGE_SET_ID);
            contributorId = rs.getString(COLUMNPOSITION_CONTRIBUTOR_ID);
            currentUUID = rs.getString(COLUMNPOSITION_CURRENT_UUID);
            ignored = rs.getBoolean(COLUMNPOSITION_IGNORED);
            internal = rs.getBoolean(COLUMNPOSITION_INTERNAL);
            itemTypeDbid = rs.getInt(COLUMNPOSITION_ITEM_TYPE_DBID);
            return this;
        }

        public RowData populateFromResultSetStringArray(String[] rs) {
            // Rejects a missing array or one of the wrong length by returning null, leaving this
            // row unchanged.
            if (rs == null || rs.length != COLUMNCOUNT )
                return null;
            itemId = rs[COLUMNPOSITION_ITEM_ID + COLUMNNAME_OFFSET];
            stateId = rs[COLUMNPOSITION_STATE_ID + COLUMNNAME_OFFSET];
            configId = rs[COLUMNPOSITION_CONFIG_ID + COLUMNNAME_OFFSET];
            // Integer.parseInt throws NumberFormatException on null or non-numeric text, so the
            // IS_CURRENT and ITEM_TYPE_DBID entries must hold digits.
            isCurrent = Integer.parseInt(rs[COLUMNPOSITION_IS_CURRENT + COLUMNNAME_OFFSET]);
            // Timestamp.valueOf rejects a null argument. An array whose CREATED entry is null, as
            // toResultSetStringArray produces when created is null, therefore cannot be read back
            // here.
            created = Timestamp.valueOf(rs[COLUMNPOSITION_CREATED + COLUMNNAME_OFFSET]);
            previousConfigId = rs[COLUMNPOSITION_PREV_CONFIG_ID + COLUMNNAME_OFFSET];
            changeSetId = rs[COLUMNPOSITION_CHANGE_SET_ID + COLUMNNAME_OFFSET];
            contributorId = rs[COLUMNPOSITION_CONTRIBUTOR_ID + COLUMNNAME_OFFSET];
            currentUUID = rs[COLUMNPOSITION_CURRENT_UUID + COLUMNNAME_OFFSET];
            // Boolean.parseBoolean returns false for null or any text other than "true"
            // (case-insensitive), so these two fields never throw.
            ignored = Boolean.parseBoolean(rs[COLUMNPOSITION_IGNORED + COLUMNNAME_OFFSET]);
            internal = Boolean.parseBoolean(rs[COLUMNPOSITION_INTERNAL + COLUMNNAME_OFFSET]);
            itemTypeDbid = Integer.parseInt(rs[COLUMNPOSITION_ITEM_TYPE_DBID + COLUMNNAME_OFFSET]);
            return this;
        }



        public static RowData getFromResultSet(IDbProvider provider, ResultSet rs) throws SQLException {
           return (new RowData()).populateFromResultSet(provider, rs);
        }


        /**
         * Entries follow COLUMNNAMES order, so populateFromResultSetStringArray can read the
         * result back, apart from a null created value.
         */
        public String[] toResultSetStringArray() {
            return new String[] {
                    itemId,
                    stateId,
                    configId,
                    Integer.toString(isCurrent),
                    (created == null ? null : created.toString()),
                    previousConfigId,
                    changeSetId,
                    contributorId,
                    currentUUID,
                    Boolean.toString(ignored),
                    Boolean.toString(internal),
                    Integer.toString(itemTypeDbid)
            };
        }

        public static RowData getFromResultSetStringArray(String[] rs) {
            if (rs == null || rs.length != COLUMNCOUNT )
                return null;
            return (new RowData()).populateFromResultSetStringArray(rs);
        }

        /**
         * Assume the result set contains the VERSION table columns in the order returned by {@link VersionTable#sqlGenRowDataAllColumnsForSelect()}
         * @param rs
         * @return RowData, converted to a string array.  This is NOT a toString method, it is to pull the data from a result set. The toString method for
         * the RowData is {@link RowData#toString()}
         * @throws SQLException
         */
        public static String[] createResultSetStringArray(IDbProvider dbProvider, ResultSet rs) throws SQLException {
            // Advances the cursor once, returning null when no row is left. The caller must not
            // call next() itself beforehand, or a row is skipped.
            String[] result;
            if (!rs.next())
                return null;
            // The timestamp is read through the provider, as in populateFromResultSet, so
            // database-specific handling applies before it is turned into text.
            Timestamp createdTimestamp = dbProvider.getTimestamp(rs, COLUMNPOSITION_CREATED);
            String createdTimestampString;

            createdTimestampString = (createdTimestamp == null ? null : createdTimestamp.toString());
            result = new String[] {
                    rs.getString(COLUMNPOSITION_ITEM_ID),
                    rs.getString(COLUMNPOSITION_STATE_ID),
                    rs.getString(COLUMNPOSITION_CONFIG_ID),
                    Integer.toString(rs.getInt(COLUMNPOSITION_IS_CURRENT)),
                    createdTimestampString,
                    rs.getString(COLUMNPOSITION_PREV_CONFIG_ID),
                    rs.getString(COLUMNPOSITION_CHANGE_SET_ID),
                    rs.getString(COLUMNPOSITION_CONTRIBUTOR_ID),
                    rs.getString(COLUMNPOSITION_CURRENT_UUID),
                    Boolean.toString(rs.getBoolean(COLUMNPOSITION_IGNORED)),
                    Boolean.toString(rs.getBoolean(COLUMNPOSITION_INTERNAL)),
                    rs.getString(COLUMNPOSITION_ITEM_TYPE_DBID)

            };
            return result;
        }
    };



    private static String sqlForAllColumnsInVersionRowSelect;

    private String sqlGenFormattableRowDataColumnsForSelect(String ... columns) {
        StringBuilder sb = new StringBuilder();
        for (int cCount = 0; cCount < columns.length; cCount++) {
            if (cCount > 0)
                sb.append(',');
            // The "%1$s" placeholder is later filled with the table reference by String.format.
            // For ref "v.", " %1$sITEM_ID, %1$sSTATE_ID" becomes " v.ITEM_ID, v.STATE_ID". The
            // reference must carry its own dot, and an empty reference leaves the bare names.
            sb.append(" %1$s").append(getTableColumnName(columns[cCount]));
        }
        return sb.toString();
    }

    /**
     * Builds the select list of all version table columns, each prefixed with the given table reference.
     * @see #getRowDataFromSingleResultSet(ResultSet)
     * @param ref table reference placed before each column name
     * @return the formatted select list
     */
    private String sqlGenRowDataAllColumnsForSelect(String ref) {
        String formattedSqlSelect;
        // The formattable list is computed once and then shared by all instances through this
        // static field. It is built from the version table of whichever instance calls first.
        if (sqlForAllColumnsInVersionRowSelect == null) {
            sqlForAllColumnsInVersionRowSelect = sqlGenFormattableRowDataColumnsForSelect(COLUMNNAMES);
        }
        formattedSqlSelect = String.format(sqlForAllColumnsInVersionRowSelect, ref);
        return formattedSqlSelect;
    }

    private String sqlGenRowDataAllColumnsForSelect() {
        return sqlGenRowDataAllColumnsForSelect("");
    }

    /**
     *
     * @param rs ResultSet that has rows that contain the columns specified by @link {@link #sqlGenRowDataAllColumnsForSelect()}, generally all columns from the version table.
     * @return RowData, copied from the first row of rs, or null if rs is empty.
     * @see @link {@link #sqlGenRowDataAllColumnsForSelect()}
     * @see @link {@link #getAllRowDataFromAnyAllResultSet(ResultSet)}
     * @throws SQLException Any error cracking the result set
     */
    private RowData getRowDataFromSingleResultSet(ResultSet rs) throws SQLException {
        // Reads at most the first row, and returns null when the result set is empty.
        RowData rowData = null;
        if (rs.next()) {
            rowData = RowData.getFromResultSet(provider, rs);
        }
        return rowData;
    }

    /**
     *
     * @param rs ResultSet that has rows that contain the columns specified by @link {@link #sqlGenRowDataAllColumnsForSelect()}, generally all columns from the version table.
     * @return List<RowData>, copied from every row of rs, or will return an emtpy list if the result set has no rows.
     * @see @link {@link #sqlGenRowDataAllColumnsForSelect()}
     * @see @link {@link #getRowDataFromSingleResultSet(ResultSet)}
     * @throws SQLException Any error cracking the result set
     */
    private List<RowData> getAllRowDataFromAnyAllResultSet(ResultSet rs) throws SQLException {
        // Reads rows by column name, so the query may select any subset or order of version table
        // columns. An empty result gives an empty list.
        List<RowData> allRows = new ArrayList<RowData>();
        RowData rowData;
        while (rs.next()) {
            rowData = RowData.getFromAnyCurrentResultSet(provider, versionTable, rs);
            allRows.add(rowData);
        }
        return allRows;
    }


    private Table getVersionTable(IComponentMetadataProviderManagerService cmpms) throws MappingException{
        IComponentMetadataProvider cmp = cmpms.getProviderForPackage("com.ibm.team.repository");  //$NON-NLS-1$
        Schema schema = cmp.getSchemaMap().getSchema();
        // Returns null if the schema has no VERSION table, and column-name lookups on the instance
        // would then throw.
        Table vt = schema.getTable("VERSION"); //$NON-NLS-1$
        return vt;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append(" (versionTable: ");
        builder.append(versionTable);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Treats both a Java null and the stored sentinel UUID as "no value", since the sentinel
     * stands in for null in these columns.
     */
    public static final boolean isNullUUID(UUID uuid) {
        return uuid == null || NULL_DEFAULT_VALUE_OBJECT.equals(uuid);
    }


    public static String getTableColumnName(Table table, String logicalName) {
        String columnName = null;
        // A null table or logical name yields null rather than an exception.
        if (table == null || logicalName == null)
            return columnName;
        else {
            columnName = table.getColumnName(logicalName);
        }
        return columnName;
    }

    private String getTableColumnName(String logicalName) {
        // The cache is static and keyed only by logical name, so it is shared by every instance.
        // ConcurrentHashMap rejects null values, so a logical name the table cannot resolve makes
        // put throw NullPointerException.
        String dbName = vTableColumnMap.get(logicalName);
        if (dbName == null) {
            dbName = versionTable.getColumnName(logicalName);
            vTableColumnMap.put(logicalName, dbName);
        }
        return dbName;
    }

    public static String getDbNameFromLogicalName(Table table, String logicalName) {
        Column col = getTableColumnFromLogicalName(table, logicalName);
        return (col == null ? null : col.getDbName());
    }

    /**
     * Returns null when no column of the table has this database name. getFromAnyCurrentResultSet
     * then fails on the null switch.
     */
    public static String getLogicalNameFromDbName(Table table, String dbName) {
        Column col = getTableColumnFromDbName(table, dbName);
        return (col == null ? null : col.getLogicalName());
    }




    private final IDbProvider provider;
    private final Table versionTable;
    private final ICounterService counterService;

    private static final Map<String, String> vTableColumnMap = new ConcurrentHashMap<String, String>();

    private final RepositoryQueryRewriter queryRewriter;

    private Integer maxChangeSetsAllowed;


}
