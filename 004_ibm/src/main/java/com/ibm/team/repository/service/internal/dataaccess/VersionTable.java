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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.db.provider.ITable;
import java.util.Set;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import java.util.Arrays;
import com.ibm.team.repository.service.db.provider.internal.DbProviderInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.ItemHandleMap;
import com.ibm.team.repository.service.cm.ISkewInfo;
import com.ibm.team.repository.service.cm.internal.SkewInfo;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.Collections;
import java.util.LinkedList;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.dataaccess.composite.CompositeTables;
import org.eclipse.emf.ecore.EClass;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp;
import com.ibm.team.repository.service.internal.vvc.InvalidConfigurationException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ItemHistoryRecord;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.util.Comparator;
import java.util.TreeMap;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.util.Collection;
import java.util.HashSet;
import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.vvc.VersionSkewException;
import java.util.HashMap;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.cm.IConfigurationAwareItemChange;
import com.ibm.team.repository.service.cm.internal.ConfigurationAwareItemChange;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ConfigurationChangesScope;
import java.util.Formatter;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.model.IEditableConfigurationAwareItem;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.vvc.StateHandleMap;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.internal.vvc.StateHandleSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import java.sql.Statement;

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


    /**
     * Matches case-insensitively on the database column name. Returns null on a null table, a null
     * name or no match, so callers must check the result.
     */
    public static Column getTableColumnFromDbName(Table table, String dbName) {
        if( table == null || dbName == null ) {
            return null;
        }
        for( Column column : table.getColumns() ) {
            if( dbName.equalsIgnoreCase(column.getDbName()) ) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns null for a null name or no match. Unlike the lookup by database name, a null table
     * is not guarded and fails while iterating.
     */
    public static Column getTableColumnFromLogicalName(Table table, String logicalName) {
        if( logicalName == null ) { return null;}
        for( Column column : table.getColumns() ) {
            if( logicalName.equalsIgnoreCase(column.getLogicalName()) ) {
                return column;
            }
        }
        return null;
    }


    /**
     * Generates the list of all columns for the version table in proper order.
     * @param versionTable The version table
     */
    public static String generateAllColumns(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < COLUMNCOUNT; i++ ) {
            sb.append(versionTable.findColumn(COLUMNNAMES[i]).getName());
            if( COLUMNCOUNT > (i+1) ) { sb.append(", "); }
        }
        if( log.isDebugEnabled() ) {
            log.debug("generateAllColumns: "+sb);
        }
        return sb.toString();
    }


    /**
     * Generates the list of all column default query values for the version table in proper order.
     */
    public static String generateAllDefaultQueryValues() {
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < COLUMNCOUNT; i++ ) {
            sb.append(COLUMNDEFAULTQUERYVALUES[i]);
            if( COLUMNCOUNT > (i+1) ) { sb.append(", "); }
        }
        if( log.isDebugEnabled() ) {
                log.debug("generateAllDefaultQueryValues: "+sb);
            }
        return sb.toString();
    }


    /**
     * Generates the SQL insert query for the version table: uses the queries default values as the table column values
     * @param newVersionTable the version table
     */
    public static String getInsertVersionTableSqlWithDefaults(ITable newVersionTable) {
        // The cast requires the provider's table to be an rdbmodel Table; any other ITable
        // implementation throws ClassCastException.
        Table versionTable = (Table)newVersionTable;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(versionTable.getQualifiedName())
          .append(" (").append(generateAllColumns(versionTable)).append(") ")
          .append("values (").append(generateAllDefaultQueryValues()).append(")");
        if( log.isDebugEnabled() ) {
                log.debug("getInsertVersionTableSqlWithDefaults: "+sb);
            }
        return sb.toString();
    }


    /**
     * Every one of the 12 columns is a bind parameter here, so callers bind all values in
     * COLUMNNAMES order.
     */
    public static String getInsertVersionTableSqlAllValues(ITable newVersionTable)
    {
        Table versionTable = (Table)newVersionTable;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(versionTable.getQualifiedName())
          .append(" (").append(generateAllColumns(versionTable)).append(") ")
          .append("values (");
        for( int i = 0; i < COLUMNCOUNT; i++ ) {
            sb.append("?");
            if( COLUMNCOUNT > (i+1) ) { sb.append(", "); }
        }
        sb.append(")");

        return sb.toString();
    }



    /**
     * The item type id is the DBID mapped from the handle's item type, and it is what fills the
     * ITEM_TYPE_DBID parameters below.
     */
    private static int getItemTypeDbid( IItemHandle itemHandle ) throws InternalRepositoryException {
        return ItemTypesToDBIDs.INSTANCE.getDBID( itemHandle.getItemType() );
    }


    /**
     * Sets the current flag to false. The SQL Query doing the work is:
     * update {repository.VERSION} set {IS_CURRENT} = 0, {CURRENT_UUID} = ?
     * where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {IS_CURRENT} = 1
     *
     * Only used during stream/change set management.
     *
     * SQL parameters are:
     * 1. CURRENT_UUID value for this column
     * 2. ITEM_ID value aka the item we're looking at
     * 3. ITEM_TYPE_DBID value aka the item_type_dbid we're looking at
     * 4. CONFIG_ID value for this column match up against
     */
    private String getSqlUpdateCurrentFlag() {
        if( sqlUpdateCurrentFlag == null ) {
            sqlUpdateCurrentFlag =
                rewriteQuery(
                     "update {repository.VERSION} set {IS_CURRENT} = 0, {CURRENT_UUID} = ?\n"+
                     "where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {IS_CURRENT} = 1");
        }
        return sqlUpdateCurrentFlag;
    }


    /**
     * Returns the row for an item in the stream specified by the config id.
     * The SQL Query doing the work is:
     * select <<ALLCOLS>> from {REPOSITORY.VERSION}
     * where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {IS_CURRENT} = 1
     * SQL Parameter mapping:
     * 1. The value for the ITEM_ID column
     * 2. The value for the ITEM_TYPE_DBID column
     * 3. The value for the CONFIG_ID column aka the parentId of the stream we're querying
     */
    private String getSqlRowForItemInStreamOrChangeSet() {
        if( sqlRowForItemInStreamOrChangeSet == null ) {
               sqlRowForItemInStreamOrChangeSet =
                   rewriteQuery(
                        "select "+this.sqlGenRowDataAllColumnsForSelect()+" from {REPOSITORY.VERSION}\n"+
                        "where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {IS_CURRENT} = 1");
           }
           return sqlRowForItemInStreamOrChangeSet;
    }


    /**
     * Creates a new stream row for insertion. The SQL Query doing the work is:
     * %s represent the tablename to use: eg. REPOSITORY.VERSION
     * insert into %s
     * (ITEM_ID, STATE_ID, CONFIG_ID, CHANGE_SET_ID, CONTRIBUTOR_ID, IS_CURRENT, CURRENT_UUID, CREATED, PREV_CONFIG_ID, IGNORED, INTERNAL, ITEM_TYPE_DBID)
     * values (?, ?, ?, ?, ?, 1, '<<CURRENT_UUID_MARKER>>', ?, ?, ?, ?, ?)
     * SQL Parameter mapping:
     * 1. The itemId of the version table row
     * 2. The stateId of the version table row
     * 3. The configId of the version table row aka parentId of the stream we're adding to
     * 4. The changeSetId
     * 5. The contributor id
     * 6. The created timestamp
     * 7. The previous config id for row to be inserted.
     * 8. ignored
     * 9. internal
     * 10. The item type dbid
     *
     * Only used during stream/change set management.
     */
    private String getSqlInsertStreamRow() {
        // The column order here differs from COLUMNNAMES, so the parameters follow the order in
        // the doc comment above. IS_CURRENT and CURRENT_UUID are written as literals, so every new
        // row starts as the current row carrying CURRENT_UUID_MARKER.
        if( sqlInsertStreamRow == null  ) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into %s (")
              .append(getTableColumnName("ITEM_ID")).append(", ")
              .append(getTableColumnName("STATE_ID")).append(", ")
              .append(getTableColumnName("CONFIG_ID")).append(", ")
              .append(getTableColumnName("CHANGE_SET_ID")).append(", ")
              .append(getTableColumnName("CONTRIBUTOR_ID")).append(", ")
              .append(getTableColumnName("IS_CURRENT")).append(", ")
              .append(getTableColumnName("CURRENT_UUID")).append(", ")
              .append(getTableColumnName("CREATED")).append(", ")
              .append(getTableColumnName("PREV_CONFIG_ID")).append(", ")
              .append(getTableColumnName("IGNORED")).append(", ")
              .append(getTableColumnName("INTERNAL")).append(", ")
              .append(getTableColumnName("ITEM_TYPE_DBID"))
              .append(") values (?, ?, ?, ?, ?, 1, '"+CURRENT_UUID_MARKER.getUuidValue()+"', ?, ?, ?, ?, ?)");

              sqlInsertStreamRow = sb.toString();
        }
        // The table name is formatted in on every call, while the cached text keeps its %s.
        return String.format(sqlInsertStreamRow, versionTable.getQualifiedName());
    }


    /**
     * Deletes rows for a configuration. The SQL Query doing the work is:
     * delete from {repository.VERSION} where {CONFIG_ID} = ?
     * SQL Parameters:
     * 1. The CONFIG_ID value for the version table rows
     */
    private String getSqlDeleteRowsForConfiguration() {
        if( sqlDeleteRowsForConfiguration == null ) {
            sqlDeleteRowsForConfiguration = rewriteQuery("delete from {repository.VERSION} where {CONFIG_ID} = ?");
        }
        return sqlDeleteRowsForConfiguration;
    }


    /**
     * Deletes rows for a configuration for the specified item type. THe SQL Query doing the work is:
     * delete from {repository.VERSION} where {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?
     * SQL Parameters:
     * 1. The ITEM_TYPE_DBID for which rows should be deleted
     * 2. The CONFIG_ID value for the version table rows
     */
    private String getSqlDeleteRowsForTypeInConfiguration() {
        if( sqlDeleteRowsForTypeInConfiguration == null ) {
            sqlDeleteRowsForTypeInConfiguration = rewriteQuery("delete from {repository.VERSION} where {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
        }
        return sqlDeleteRowsForTypeInConfiguration;
    }


    /**
     * Get the ITEM_ID and STATE_ID for the item type and config.
     * SQL Parameters:
     * 1. The ITEM_TYPE_DBID for which column values should be returned
     * 2. The CONFIG_ID value for the version table rows
     */
    private String getSqlSelectRowsForConfiguration() {
        if ( sqlSelectRowsForConfiguration == null ) {
            sqlSelectRowsForConfiguration = rewriteQuery("select {ITEM_ID}, {STATE_ID} from {repository.VERSION} where {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
        }
        return sqlSelectRowsForConfiguration;
    }


    /**
     * Returns a formatted SQL count row query for stream/change set configurations. The SQL Query is:
     *
     * select count(*) from %s where <<CONFIG_ID_QUOTED>>=? and <<IS_CURRENT_QUOTED>>=1
     * 1 - The versionTable (for use during formatting: generally REPOSITORY.VERSION)
     * 2 - The quoted CONFIG_ID column name
     * 3 - The quoted IS_CURRENT column name
     *
     * SQL Parameter mapping:
     * 1. The CONFIG_ID to filter the query on.
     *
     * Only used during stream/change set management
     */
    private String getSqlCountRowsInStreamOrChangeSet() {
        if( sqlCountRowsInStreamOrChangeSet == null ) {
            StringBuilder sb =  new StringBuilder();
            sb.append("select count(*) from %s where ").append(getTableColumnName("CONFIG_ID")).append("=? and ")
              .append(getTableColumnName("IS_CURRENT")).append("=1");
            sqlCountRowsInStreamOrChangeSet = sb.toString();
        }
        return String.format(sqlCountRowsInStreamOrChangeSet, versionTable.getQualifiedName());
    }


    /**
     * Returns the count of all rows matching a given config predicate. Unlike getSqlCountRowsInStreamOrChangeSet
     * the sql generated by this method will make no assumption about the IS_CURRENT column.
     */
    private String getAllSqlCountRowsInStreamOrChangeSet()
    {
        if (sqlCountAllRowsInStreamOrChangeSet == null)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) from %s where ").append(getTableColumnName("CONFIG_ID")).append("=?");
            sqlCountAllRowsInStreamOrChangeSet = sb.toString();
        }
        return String.format(sqlCountAllRowsInStreamOrChangeSet, versionTable.getQualifiedName());
    }


    /**
     * Returns a formatted SQL count row query for all row in the version table. The SQL Query is:
     *
     * select count(*) from %s
     * 1 - The versionTable (for use during formatting: generally REPOSITORY.VERSION)
     *
     */
    private String getSqlCountRowsInVersionTable() {
        if( sqlCountAllRowsInVersionTable == null ) {
            StringBuilder sb =  new StringBuilder();
            sb.append("select count(*) from %s");
            sqlCountAllRowsInVersionTable = sb.toString();
        }
        return String.format(sqlCountAllRowsInVersionTable, versionTable.getQualifiedName());
    }


    /**
     * Returns a SQL query string for a count row query for baseline configurations.
     * @param dbIdsToExclude List of item type DBIDs to restrict from the count, null for no restrictions
     * @return SQL query string
     */
    private String getSqlCountRowsInBaseline( List<Integer> dbIdsToExclude ) {
        // The cached template keeps %n and two %s slots, one for the join and one for the where
        // clause, and these are filled on each call.
        if( sqlCountRowsInBaseline == null ) {
            StringBuilder sb =  new StringBuilder();
            sb.append("select count({v.ITEM_ID}) from {repository.VERSION v} %n")
              .append("%s %n")
              .append("where {v.CONFIG_ID} = ? %n")
              .append("and {v.IS_CURRENT} in (0,1) %n")
              .append("and {v.CREATED} <= ? %n")
              .append("and not exists (select 1 from {repository.VERSION} where {ITEM_ID} = {v.ITEM_ID} and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= ?) %n")
              .append("%s");
            sqlCountRowsInBaseline = sb.toString();
        }

        String joinString = "";
        String whereClause = "";
        // A null or empty exclusion list leaves both slots empty, so no join to ITEM_TYPES is
        // added and no type is excluded.
        if ( dbIdsToExclude != null && dbIdsToExclude.size() > 0 ) {
            joinString = "inner join {REPOSITORY.ITEM_TYPES t} on {v.ITEM_ID} = {t.ITEM_UUID}";
            // The number of markers in the exclusion clause equals the list size, so the caller
            // binds that many type ids after the other parameters.
            whereClause = new StringBuilder("and {t.ITEM_TYPE_DBID} ").append(generateTypesToExcludeClause(dbIdsToExclude.size())).toString();
            return rewriteQuery(sqlCountRowsInBaseline, joinString, whereClause);
        }

        return rewriteQuery(sqlCountRowsInBaseline, joinString, whereClause);
    }


    /**
     * Whether fine grained components are enabled is read only once, when the query is first
     * built. A later change to that setting has no effect on the cached text. When the setting is
     * on, the third parameter is matched against the subconfiguration parent instead of CONFIG_ID.
     */
    private String getSqlFetchPreviousConfigIdForStateOnStream() {
        if( sqlFetchPreviousConfigIdForStateOnStream == null ) {
            // The results are ordered newest first, so the first row holds the most recent
            // previous config id.
            boolean fgc = SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled();
            sqlFetchPreviousConfigIdForStateOnStream =
                rewriteQuery(
                    "select {v.PREV_CONFIG_ID}, {v.CREATED} from {REPOSITORY.VERSION v}\n"+
                    (fgc? "join {VVCMODEL.Subconfigurations s} on {s.itemId} = {v.CONFIG_ID}\n" : "") +
                    "where {v.STATE_ID} = ? and {v.ITEM_TYPE_DBID} = ? "+
                    "and "+(fgc? "{s.JZ_PARENT_ID}" : "{v.CONFIG_ID}")+" = ? "+
                    "and {v.IS_CURRENT} in (0,1)\n"+
                    "order by {v.CREATED} desc"
                );
        }
        return sqlFetchPreviousConfigIdForStateOnStream;
    }


    /**
     * Fetch the previous config id for an item in a baseline
     */
    private String getSqlFetchPreviousConfigIdForStateOnBaseline() {
        if( sqlFetchPreviousConfigIdForStateOnBaseline == null ) {
            sqlFetchPreviousConfigIdForStateOnBaseline =
                rewriteQuery("select {PREV_CONFIG_ID}, {CREATED} from {REPOSITORY.VERSION}\n"+
                             "where {STATE_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {CREATED} < ? and {IS_CURRENT} in (0,1)\n"+
                             "order by {CREATED} desc");
        }
        return sqlFetchPreviousConfigIdForStateOnBaseline;
    }


    /**
     * Parameters: STATE_ID, ITEM_TYPE_DBID, the first config id, a second config id, and a third
     * config id. Rows match in the first configuration, or in the second configuration when they
     * were created before the earliest row for the same item in the third configuration.
     */
    private String getSqlFetchPreviousConfigIdForStateOnChangeSet() {
        if( sqlFetchPreviousConfigIdForStateOnChangeSet == null ) {
            // Upper bound used when no later row exists in the second configuration
            String timestampCatchAll;
            // When timestamps are stored as longs, Long.MAX_VALUE serves as the "no later row"
            // bound. Otherwise CURRENT_TIMESTAMP does, so the coalesce never yields null and the
            // comparison with the second configuration still holds.
            if (provider.storesLongsForTimestamps()) {
                timestampCatchAll = Long.toString(Long.MAX_VALUE);
            } else {
                timestampCatchAll = "CURRENT_TIMESTAMP";
            }

            sqlFetchPreviousConfigIdForStateOnChangeSet =
                rewriteQuery("select {v.PREV_CONFIG_ID}, {v.CREATED} from {REPOSITORY.VERSION v}\n"+
                             "where {v.STATE_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.IS_CURRENT} in (0,1)\n"+
                             "and ({v.CONFIG_ID} = ?\n"+
                             "     or ({v.CONFIG_ID} = ?\n"+
                             "         and {v.CREATED} < coalesce((select min({CREATED}) from {REPOSITORY.VERSION}\n"+
                             "                                     where {ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {CONFIG_ID} = ?\n"+
                             "                                     and {ITEM_ID} = {v.ITEM_ID} and {IS_CURRENT} in (0,1)), "+timestampCatchAll+")))\n"+
                             "order by {v.CREATED} desc");
        }
        return sqlFetchPreviousConfigIdForStateOnChangeSet;
    }


    /**
     * The {c.type} = 0 condition limits results to one configuration type, and the rows come
     * oldest first, so the first CONFIG_ID returned is the earliest match.
     */
    private String getSqlEarliestStreamForState() {
        if( sqlEarliestStreamForState == null ) {
            sqlEarliestStreamForState =
                rewriteQuery("select {v.CONFIG_ID} from {REPOSITORY.VERSION v}\n"+
                             "join {VVCMODEL.Configuration c} on {c.itemId} = {v.CONFIG_ID}\n"+
                             "where {v.ITEM_TYPE_DBID} = ? and {v.STATE_ID} = ? and {c.type} = 0\n"+
                             "order by {v.CREATED}");
        }
        return sqlEarliestStreamForState;
    }


    /**
     * Fetches the history of an item in streams or change sets.
     * SQL parameters:
     * 1. The ITEM_ID for the row
     * 2. The ITEM_TYPE_DBID for the row
     * 3..n. The configuration ids (bound to the in markers)
     * @param subconfigurationTable the subconfiguration table, joined when fine grained components are enabled
     * @param configurationCount number of in markers for the configuration ids
     */
    private String getSqlGetItemHistoryInStreamsOrChangeSets( Table subconfigurationTable, int configurationCount ) {
        if( sqlGetItemHistoryInStreamOrChangeSet == null ) {
            boolean fgc = SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled();
            StringBuilder sb = new StringBuilder();
            sb.append("select")
              .append(" v.").append(getTableColumnName("CONFIG_ID"))
              .append(", v.").append(getTableColumnName("STATE_ID"))
              .append(", v.").append(getTableColumnName("IS_CURRENT"))
              .append(", v.").append(getTableColumnName("CREATED"))
              .append(", v.").append(getTableColumnName("PREV_CONFIG_ID"))
              .append(", v.").append(getTableColumnName("CHANGE_SET_ID"))
              .append(", v.").append(getTableColumnName("CONTRIBUTOR_ID"))
              .append(", v.").append(getTableColumnName("ITEM_ID"))
              .append(" from %s v");
            if( fgc ) {
                sb.append(" join ").append(subconfigurationTable.getQualifiedName())
                  .append(" s on v.").append(getTableColumnName("CONFIG_ID"))
                  .append("=s.").append(subconfigurationTable.getColumnName("itemId"))
                  .append(" where v.").append(getTableColumnName("ITEM_ID")).append("=?")
                  .append(" and v.").append(getTableColumnName("ITEM_TYPE_DBID")).append("=?")
                  .append(" and s.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append(" in %s");
            } else {
                sb.append(" where v.").append(getTableColumnName("ITEM_ID")).append("=?")
                  .append(" and v.").append(getTableColumnName("ITEM_TYPE_DBID")).append("=?")
                  .append(" and v.").append(getTableColumnName("CONFIG_ID")).append(" in %s");
            }
            sb.append(" order by v.").append(getTableColumnName("CREATED")).append(" desc");
            sqlGetItemHistoryInStreamOrChangeSet = sb.toString();
        }
        String tablename = versionTable.getQualifiedName();
        // For example, configurationCount 3 fills the in slot with a list of three markers, and
        // the caller binds the three config ids after ITEM_ID and ITEM_TYPE_DBID.
        return String.format(sqlGetItemHistoryInStreamOrChangeSet, tablename, inArgList(configurationCount));
    }


    /**
     * Fetches the history of an item in baselines.
     * SQL parameters:
     * 1. The ITEM_TYPE_DBID for the row
     * 2. The ITEM_ID for the row
     * 3..n. The baseline ids (bound to the in markers)
     * @param baselineCount number of baselines to search
     */
    private String getSqlGetItemHistoryInBaselines(int baselineCount) {
        if( sqlGetItemHistoryInBaseline == null ) {
            sqlGetItemHistoryInBaseline =
                rewriteQuery("select {c.itemId}, {v.STATE_ID}, {v.IS_CURRENT}, {v.CREATED}, {v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}\n"+
                             "from {REPOSITORY.VERSION v}\n"+
                             "join {VVCMODEL.Configuration c} on {c.parent.itemId} = {v.CONFIG_ID}\n"+
                             "where {v.ITEM_TYPE_DBID} = ? and {v.ITEM_ID} = ? and {v.CREATED} <= {c.creationTime} and {c.itemId} in %%s\n"+
                             "order by {v.CREATED} desc");
        }
        return String.format(sqlGetItemHistoryInBaseline, inArgList(baselineCount));
    }


    /**
     * Returns a formatted SQL query string to fetch config ids for a given item type and item id.
     * SQL parameters:
     * 1. The ITEM_TYPE_DBID for the row
     * 2. The ITEM_ID for the row
     * @return Formatted SQL string
     */
    private String getSqlStreamsAndChangeSetsContainingItemHistory(Set<ConfigurationQueryType> configurationQueryTypes) {
        if( sqlStreamsAndChangeSetsContainingItemHistory == null ) {
            sqlStreamsAndChangeSetsContainingItemHistory =
                    rewriteQuery("select distinct {v.CONFIG_ID} from {REPOSITORY.VERSION v} join {VVCMODEL.CONFIGURATION c} on {c.itemId} = {v.CONFIG_ID} where {v.ITEM_TYPE_DBID} = ? and {v.ITEM_ID} = ? and {c.type}");
           }
        return sqlStreamsAndChangeSetsContainingItemHistory+getSqlValuesConfigurationTypesForStreamAndChangeSet(configurationQueryTypes);
    }


    private String getSqlBaselinesContainingItemHistory() {
        if( sqlBaselinesContainingItemHistory == null ) {
               sqlBaselinesContainingItemHistory =
                       rewriteQuery("select distinct {c.itemId} from {VVCMODEL.CONFIGURATION c} join {REPOSITORY.VERSION v} on {v.CONFIG_ID} = {c.parent.itemId} where {v.ITEM_TYPE_DBID} = ? and {c.type} = 1 and {v.ITEM_ID} = ? and {v.CREATED} <= {c.creationTime}");
           }
        return sqlBaselinesContainingItemHistory;
    }


    /**
     * Returns a formatted SQL query string to fetch config ids for a given item type and item id.
     * SQL parameters:
     * 1.  The ITEM_ID for the row
     * 2.  The ITEM_TYPE_DBID for the row
     * @return Formatted SQL string
     */
    private String getSqlStreamsAndChangeSetsContainingItem(Set<ConfigurationQueryType> configurationQueryTypes)
    {
        if (sqlStreamsAndChangeSetsContainingItem == null)
        {
            sqlStreamsAndChangeSetsContainingItem = rewriteQuery("select distinct {v.CONFIG_ID} from {repository.VERSION v}\n"+
                "join {vvcmodel.Configuration c} on {c.itemId} = {v.CONFIG_ID}\n"+
                "where {v.ITEM_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.IS_CURRENT} = 1 and {c.type}%%s");
        }
        // The same %%s approach as above fills in the type condition, which is either " = n" or "
        // in (...)".
        return String.format(sqlStreamsAndChangeSetsContainingItem, getSqlValuesConfigurationTypesForStreamAndChangeSet(configurationQueryTypes));
    }


    /**
     * Constructs a formatted query string with the string values for the requested configuration query types that are allowed
     * to contain stream and change set revisions of a state. The formatted SQL query string is of the form " = <<streamValue>>"
     * or " in (<<changeSetValue>>,<<streamValue>>)".
     *
     * @param configurationQueryTypes The configuration types to include in the query.
     * @return The restricted configuration types as a formatted string.
     */
    private String getSqlValuesConfigurationTypesForStreamAndChangeSet(Set<ConfigurationQueryType> configurationQueryTypes) {
        List<Integer> queryTypes = new ArrayList<Integer>(configurationQueryTypes.size());
        for (ConfigurationQueryType configurationQueryType : configurationQueryTypes)
        {
            if (!configurationQueryType.equals(ConfigurationQueryType.STREAM) && !configurationQueryType.equals(ConfigurationQueryType.CHANGE_SET))
                continue;

            queryTypes.addAll(getDataModelIntegers(configurationQueryType));
        }

        if (queryTypes.isEmpty()) throw new IllegalArgumentException("Invalid configurationQueryTypes");

        if (queryTypes.size() == 1) return new StringBuilder(" = ").append(Integer.toString(queryTypes.get(0).intValue())).toString();

        StringBuilder result = new StringBuilder();
        result.append(" in (");
        for (int i = 0; i < queryTypes.size(); i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(queryTypes.get(i));
        }
        result.append(')');

        return result.toString();
    }


    /**
     * This uses IS_CURRENT = 1, so it returns only configurations that currently hold the state,
     * not those where it appears only in history.
     */
    private String getSqlStreamsAndChangeSetsContainingState(Set<ConfigurationQueryType> configurationQueryTypes) {
        if (sqlStreamsAndChangeSetsContainingState == null) {
            sqlStreamsAndChangeSetsContainingState = rewriteQuery("select distinct {v.CONFIG_ID} from {repository.VERSION v}\n"+
                "join {vvcmodel.Configuration c} on {c.itemId} = {v.CONFIG_ID}\n"+
                "where {v.STATE_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.IS_CURRENT} = 1\n"+
                "and {c.type}%%s");
        }
           return String.format(sqlStreamsAndChangeSetsContainingState, getSqlValuesConfigurationTypesForStreamAndChangeSet(configurationQueryTypes));
    }


    private String getSqlComponentsContainingItemInStreamsAndChangeSets(final Set<ConfigurationQueryType> configurationQueryTypes) {
        if (sqlComponentsContainingItemInStreamsAndChangeSets == null) {
            // The placeholder is written as %%s so that a single %s remains in the cached text for
            // the String.format call below. The configuration-type condition is then filled in on
            // every call, while the rest of the text is built only once. Bind order is item type
            // dbid, then item id.
            sqlComponentsContainingItemInStreamsAndChangeSets = rewriteQuery("select distinct {o.itemId}\n" +
                                                                            "from {VVCMODEL.Configuration c}\n" +
                                                                            "inner join {VVCMODEL.Component o} on {o.itemId} = {c.component.itemId}\n" +
                                                                            "inner join {REPOSITORY.VERSION v} on {v.CONFIG_ID} = {c.itemId}\n" +
                                                                            "where {v.ITEM_TYPE_DBID} = ? and {c.type} %%s and {v.ITEM_ID} = ? and {v.IS_CURRENT} = 1");
        }
        // The cached text does not depend on configurationQueryTypes. Only the condition
        // substituted here changes from call to call.
        return String.format(sqlComponentsContainingItemInStreamsAndChangeSets, getSqlValuesConfigurationTypesForStreamAndChangeSet(configurationQueryTypes));
    }


    private String getSqlComponentsContainingStateInStreamsAndChangeSets(final Set<ConfigurationQueryType> configurationQueryTypes) {
        if (sqlComponentsContainingStateInStreamsAndChangeSets == null) {
            // This is the state-based counterpart of the item query above and shares the same %%s
            // placeholder. Here the item type dbid is bound in the join, before the state id.
            sqlComponentsContainingStateInStreamsAndChangeSets = rewriteQuery("select distinct {c.component.itemId}\n" +
                                                                            "from {VVCMODEL.Configuration c}\n" +
                                                                            "inner join {VVCMODEL.Component o} on {o.itemId} = {c.component.itemId}\n" +
                            "inner join {REPOSITORY.VERSION v} on {v.CONFIG_ID} = {c.itemId} and {v.ITEM_TYPE_DBID} = ?\n" +
            "where {c.type} %%s and {v.STATE_ID} = ? and {v.IS_CURRENT} = 1");
        }
        return String.format(sqlComponentsContainingStateInStreamsAndChangeSets, getSqlValuesConfigurationTypesForStreamAndChangeSet(configurationQueryTypes));
    }


    private String getSqlComponentsContainingItemInBaselines() {
        if (sqlComponentsContainingItemInBaselines == null) {
            // Baselines (c.type = 1) hold no VERSION rows of their own. Their content is read from
            // the parent configuration as of the baseline's creationTime. The not-exists clause
            // keeps only the latest version of each item created at or before that time, so a
            // later change in the parent is not seen.
            sqlComponentsContainingItemInBaselines = rewriteQuery("select distinct {o.itemId} from {VVCMODEL.CONFIGURATION c}\n" +
                                                                  "inner join {REPOSITORY.VERSION v} on {v.CONFIG_ID} = {c.parent.itemId} and {v.ITEM_TYPE_DBID} = ?\n" +
                                                                  "inner join {VVCMODEL.COMPONENT o} on {o.itemId} = {c.component.itemId}\n" +
                                                                  "where {c.type} = 1 and {v.ITEM_ID} = ? and {v.CREATED} <= {c.creationTime}\n" +
                                                                  "and not exists (select 1 from {REPOSITORY.VERSION}\n" +
                                                                  "                where {ITEM_ID} = {v.ITEM_ID} and {ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID}\n" +
                                                                  "                and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= {c.creationTime})\n" +
                                                                  "and {v.IS_CURRENT} in (0,1)");
        }
        return sqlComponentsContainingItemInBaselines;
    }


    private String getSqlComponentsContainingStateInBaselines() {
        if (sqlComponentsContainingStateInBaselines == null) {
            // This uses the same as-of-creationTime rule as the item query above, but matches on
            // STATE_ID. A state that was replaced in the parent before the baseline was created is
            // therefore not matched.
            sqlComponentsContainingStateInBaselines = rewriteQuery("select distinct {c.component.itemId} from {VVCMODEL.Configuration c}\n" +
                                                                  "inner join {REPOSITORY.VERSION v} on {v.CONFIG_ID} = {c.parent.itemId}\n" +
                                                                  "inner join {VVCMODEL.Component o} on {o.itemId} = {c.component.itemId}\n" +
                                                                  "where {v.ITEM_TYPE_DBID} = ? and {c.type} = 1 and {v.STATE_ID} = ?\n" +
                                                                  "and {v.CREATED} <= {c.creationTime}\n" +
                                                                  "and not exists (select 1 from {REPOSITORY.VERSION} where {ITEM_ID} = {v.ITEM_ID} and {ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= {c.creationTime})\n" +
                                                                  "and {v.IS_CURRENT} in (0,1)");
        }
        return sqlComponentsContainingStateInBaselines;
    }


    private String getSqlStateIdForEarliestState() {
        if(sqlConfigIdForEarliestState == null) {
            StringBuilder sb = new StringBuilder();
            // The two %s placeholders are left for the qualified table name, which is filled in on
            // each call.
            sb.append("select ").append(getTableColumnName("STATE_ID")).append(" from %s");
            sb.append(" where ").append(getTableColumnName("ITEM_ID")).append("=? and ");

            // If several rows of the item share the earliest CREATED, the state of each of them is
            // returned.
            sb.append(getTableColumnName("CREATED")).append("= (select min(");
            sb.append(getTableColumnName("CREATED")).append(") from %s where ");
            sb.append(getTableColumnName("ITEM_ID")).append("=?)");

            sqlConfigIdForEarliestState = sb.toString();
        }

        return String.format(sqlConfigIdForEarliestState, versionTable.getQualifiedName(),versionTable.getQualifiedName());
    }

    private String sqlStatesInConfigurations1k1k = null;

    private String getSqlStatesInConfigurations(int stateIdsInArgSize, int configsInArgSize) {
        // Only the 1000 x 1000 shape is kept. Every other pair of sizes is rebuilt on each call,
        // because the IN lists are built into the text.
        if (stateIdsInArgSize == 1000 && configsInArgSize == 1000) {
            if (sqlStatesInConfigurations1k1k == null) {
                sqlStatesInConfigurations1k1k = buildSqlStatesInConfigurations(stateIdsInArgSize, configsInArgSize);
            }
            return sqlStatesInConfigurations1k1k;
        }
        return buildSqlStatesInConfigurations(stateIdsInArgSize, configsInArgSize);
    }


    private String buildSqlStatesInConfigurations(int stateIdsInArgSize, int configsInArgSize) {
        String stateIdsInArgList = inArgList(stateIdsInArgSize);
        String configsInArgList = inArgList(configsInArgSize);
        String wColumns = "", cColumns = ""; // alias columnsPart only used in sql server

        // Derby gets the same logic with inline subqueries in place of the "with" blocks, so any
        // change to one variant has to be repeated in the other. The first branch covers
        // configurations of type 0, 2 and 3. Type 2 and 3 also accept a state that is current in
        // the parent, unless the configuration has its own version of that item. The second branch
        // covers baselines through their parent, as of creationTime.
        if (isDerby()) { // Derby variant uses subqueries instead of "with" blocks
            return rewriteQuery( "select distinct {x.STATE_ID} from (\n" +
                    "  select {v.state_id} from (select {w.config_id}, {w.item_id}, {w.state_id}, {w.is_current}, {w.created} from {repository.VERSION w} where {w.state_id} in " + stateIdsInArgList + ") V /*{repository.VERSION v}*/\n" +
                    "  inner join (select {d.itemId}, {d.type}, {d.creationTime}, {d.parent.itemId} from {vvcmodel.Configuration d} where {d.itemId} in " + configsInArgList + ") C /*{vvcmodel.Configuration c}*/ on {c.itemId} = {v.config_id} and {c.type} in (0,2,3)\n" +
                    "  where (({c.type} = 0 and {v.IS_CURRENT} = 1)\n" +
                    "         or\n" +
                    "         ({c.type} in (2,3)\n" +
                    "         and ({v.IS_CURRENT} = 1\n" +
                    "              or (exists (select 1 from {repository.VERSION p} where {p.CONFIG_ID} = {c.parent.itemId} and {p.STATE_ID} = {v.STATE_ID} and {p.IS_CURRENT} = 1)\n" +
                    "                  and not exists (select 1 from {repository.VERSION s} where {s.CONFIG_ID} = {c.itemId} and {s.ITEM_ID} = {v.ITEM_ID} and {s.IS_CURRENT} in (0,1))))))\n" +
                    "  union all\n" +
                    "  select {v.state_id} from (select {w.config_id}, {w.item_id}, {w.state_id}, {w.is_current}, {w.created} from {repository.VERSION w} where {w.state_id} in "+ stateIdsInArgList + ") V\n" +
                    "  inner join (select {d.itemId}, {d.type}, {d.creationTime}, {d.parent.itemId} from {vvcmodel.Configuration d} where {d.itemId} in " + configsInArgList + ") C on {c.parent.itemId} = {v.config_id} and {c.type} = 1\n" +
                    "  where {v.CREATED} <= {c.creationTime}\n" +
                    "  and not exists (select 1 from {repository.VERSION}\n" +
                    "                  where {ITEM_ID} = {v.ITEM_ID} and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= {c.creationTime})\n" +
                    "  and {v.IS_CURRENT} in (0,1)\n" +
                    ") X /*{repository.VERSION x}*/");
        }

        // The column lists are given to the "with" aliases only on SQL Server; on other databases
        // they stay empty.
        if(isSqlServer()) {
            wColumns = isSqlServer() ? rewriteQuery("({config_id}, {item_id}, {state_id}, {is_current}, {created}) /*{repository.VERSION}*/") : "";
            cColumns = isSqlServer() ? rewriteQuery("({itemId}, {type}, {creationTime}, {parent.itemId})           /*{vvcmodel.Configuration}*/") : "";
        }

        // The state id IN list is bound before the configuration id IN list, because V is declared
        // before C. Callers must bind values in that order.
        return rewriteQuery( "with /*{repository.VERSION v}*/     V" + wColumns + " as (select {w.config_id}, {w.item_id}, {w.state_id}, {w.is_current}, {w.created} from {repository.VERSION w} where {w.state_id} in " + stateIdsInArgList + "),\n" +
                "     /*{vvcmodel.Configuration c}*/ C" + cColumns + " as (select {d.itemId}, {d.type}, {d.creationTime}, {d.parent.itemId} from {vvcmodel.Configuration d} where {d.itemId} in " + configsInArgList + ")\n" +
                "select distinct {x.STATE_ID} from (\n" +
                "  select {v.state_id} from V\n" +
                "  inner join C on {c.itemId} = {v.config_id} and {c.type} in (0,2,3)\n" +
                "  where (({c.type} = 0 and {v.IS_CURRENT} = 1)\n" +
                "         or\n" +
                "         ({c.type} in (2,3)\n" +
                "         and ({v.IS_CURRENT} = 1\n" +
                "              or (exists (select 1 from {repository.VERSION p} where {p.CONFIG_ID} = {c.parent.itemId} and {p.STATE_ID} = {v.STATE_ID} and {p.IS_CURRENT} = 1)\n" +
                "                  and not exists (select 1 from {repository.VERSION s} where {s.CONFIG_ID} = {c.itemId} and {s.ITEM_ID} = {v.ITEM_ID} and {s.IS_CURRENT} in (0,1))))))\n" +
                "  union all\n" +
                "  select {v.state_id} from V\n" +
                "  inner join C on {c.parent.itemId} = {v.config_id} and {c.type} = 1\n" +
                "  where {v.CREATED} <= {c.creationTime}\n" +
                "  and not exists (select 1 from {repository.VERSION}\n" +
                "                  where {ITEM_ID} = {v.ITEM_ID} and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= {c.creationTime})\n" +
                "  and {v.IS_CURRENT} in (0,1)\n" +
                ") X /*{repository.VERSION x}*/");
    }


    /**
     * Each of the four since/before combinations has its own cached text. The %s in that text is
     * filled with the qualified table name on every call.
     */
    private String getSqlStatesInStream(boolean modifiedSince, boolean modifiedBefore) {
        String sql;
        if(modifiedSince) {
            if(modifiedBefore) {
                if (sqlStatesInStreamModifiedBetween == null) {
                    sqlStatesInStreamModifiedBetween = buildSqlStatesInStream(modifiedSince, modifiedBefore);
                }
                sql = sqlStatesInStreamModifiedBetween;
            } else {
                if (sqlStatesInStreamModifiedSince == null) {
                    sqlStatesInStreamModifiedSince = buildSqlStatesInStream(modifiedSince, modifiedBefore);
                }
                sql = sqlStatesInStreamModifiedSince;
            }
        } else {
            if(modifiedBefore) {
                if (sqlStatesInStreamModifiedBefore == null) {
                    sqlStatesInStreamModifiedBefore = buildSqlStatesInStream(modifiedSince, modifiedBefore);
                }
                sql = sqlStatesInStreamModifiedBefore;
            } else {
                if (sqlStatesInStream == null) {
                    sqlStatesInStream = buildSqlStatesInStream(modifiedSince, modifiedBefore);
                }
                sql = sqlStatesInStream;
            }
        }
        return String.format(sql, versionTable.getQualifiedName());
    }


    private String buildSqlStatesInStream(boolean modifiedSince, boolean modifiedBefore) {
        // The fine-grained flag is read only when the text is first built. Because the result is
        // cached, a later change to the flag is not reflected in this instance.
        boolean isFineGrainedComponentsEnabled = SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled();
        // Bind order is item id, item type dbid, config or parent id, then the optional "since"
        // time and the optional "before" time. Both time bounds are exclusive. Rows come newest
        // first.
        return rewriteQuery("select {v.STATE_ID} from {REPOSITORY.VERSION v}\n" +
                (isFineGrainedComponentsEnabled ? "join {vvcmodel.Subconfigurations s} on {v.CONFIG_ID} = {s.ITEM_ID}\n" : "") +
                                    "where {v.ITEM_ID} = ? and {v.ITEM_TYPE_DBID} = ? " +
                                    "and " + (isFineGrainedComponentsEnabled ? "{s.JZ_PARENT_ID}" : "{v.CONFIG_ID}") + " = ? " +
                                    "and {v.IS_CURRENT} in (0,1) " +
                                    (modifiedSince ? " and {v.CREATED} > ? " : "") +
                                    (modifiedBefore ? " and {v.CREATED} < ? " : "") +
                                    "order by {v.CREATED} desc");
    }


    private String getSqlStatesInBaseline(boolean modifiedSince) {
        if(modifiedSince) {
            if (sqlStatesInBaselineModifiedSince == null) {
                sqlStatesInBaselineModifiedSince = buildSqlStatesInBaseline(modifiedSince);
            }
            return sqlStatesInBaselineModifiedSince;
        }
        else {
            if (sqlStatesInBaseline == null) {
                sqlStatesInBaseline = buildSqlStatesInBaseline(modifiedSince);
            }
            return sqlStatesInBaseline;
        }
    }


    private String buildSqlStatesInBaseline(boolean modifiedSince) {
        boolean isFineGrainedComponentsEnabled = SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled();
        // Bind order is item id, item type dbid, config or parent id, the optional "since" time,
        // then the baseline time. The "since" bound is exclusive and the baseline time is
        // inclusive. Rows come newest first.
        return rewriteQuery("select {v.STATE_ID} from {REPOSITORY.VERSION v}\n" +
            (isFineGrainedComponentsEnabled ? "join {vvcmodel.Subconfigurations s} on {s.itemId} = {v.CONFIG_ID}\n" : "") +
            "where {v.ITEM_ID} = ? and {v.ITEM_TYPE_DBID} = ? " +
            "and " + (isFineGrainedComponentsEnabled ? "{s.JZ_PARENT_ID}" : "{v.CONFIG_ID}") + " = ? " +
            (modifiedSince ? "and {v.CREATED} > ? " : "") +
                "and {v.CREATED} <= ? and {v.IS_CURRENT} in (0,1)\n" +
                "order by {v.CREATED} desc");
    }


    private String sqlSelectPushedStatesAndTypeIds;


    public String buildSqlSelectMultipleInBaseline(String itemIdInArgList) {
        // A null itemIdInArgList drops the item filter. Otherwise the caller supplies the complete
        // fragment that follows the column, including the operator. The cutoff time is bound
        // twice: once for v.CREATED and once inside the not-exists clause.
        return rewriteQuery("select {v.ITEM_ID}, {v.STATE_ID} from {repository.VERSION v}\n" +
                "where {v.ITEM_TYPE_DBID} = ? and {v.CONFIG_ID} = ?\n" +
                "and {v.CREATED} <= ?\n" +
                "and not exists (select 1 from {repository.VERSION} where {ITEM_ID} = {v.ITEM_ID} and {CONFIG_ID} = {v.CONFIG_ID} and {CREATED} > {v.CREATED} and {CREATED} <= ?)\n" +
                (itemIdInArgList == null ? "" : " and {v.ITEM_ID} " + itemIdInArgList) + "\n" +
                "and {v.IS_CURRENT} in (0,1)");
    }


    public String buildSqlSelectSingleInBaseline(String... columnNames) {
        // A null or empty column list would produce an empty select list, so it is rejected here.
        // Bind order is item id, item type dbid, config id (or parent id when fine-grained
        // components are on), then the cutoff time.
        Preconditions.checkArgument(columnNames != null && columnNames.length > 0, "columnNames must not be null or empty");
        String vColumns = Joiner.on("}, {v.").appendTo(new StringBuilder("{v."), columnNames).append("}").toString();
        Iterable<String> wColumnNames = Arrays.asList(columnNames);
        // The outer query filters on v.IS_CURRENT, so the inner select must expose that column
        // even when the caller did not ask for it. For columnNames {"ITEM_ID", "STATE_ID"},
        // vColumns is "{v.ITEM_ID}, {v.STATE_ID}" and wColumns is "{w.ITEM_ID}, {w.STATE_ID},
        // {w.IS_CURRENT}". If IS_CURRENT is already requested, it is not added twice.
        if (!Iterables.contains(wColumnNames, "IS_CURRENT")) {
            wColumnNames = Iterables.concat(wColumnNames, Arrays.asList("IS_CURRENT"));
        }
        String wColumns = Joiner.on("}, {w.").appendTo(new StringBuilder("{w."), wColumnNames).append("}").toString();
        if (isOracle()) {
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                // The row_number ranking picks the newest version at or before the given time
                // first, and IS_CURRENT is tested only afterwards. So when that newest row has an
                // IS_CURRENT other than 0 or 1, no row is returned and no older version is used in
                // its place.
                return rewriteQuery("select /*+ FIRST_ROWS(1) */ %s from (\n" +
                    "  select %s, row_number() over(order by {w.CREATED} desc) RN from {repository.VERSION w}\n" +
                    "join {vvcmodel.Subconfigurations} s on {w.CONFIG_ID}={s.ITEM_ID} " +
                    " where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {s.JZ_PARENT_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where V.RN=1 and {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            } else {
                return rewriteQuery("select /*+ FIRST_ROWS(1) */ %s from (\n" +
                    "  select %s, row_number() over(order by {w.CREATED} desc) RN from {repository.VERSION w}\n" +
                    "  where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {w.CONFIG_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where V.RN=1 and {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            }
        } else if (isAnyDB2() || isDerby()) {
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                // "fetch first 1 rows only" limits the inner select to the newest row. The
                // IS_CURRENT filter is applied after that limit, just as in the Oracle variant.
                return rewriteQuery("select %s from (\n" +
                    "  select %s from {repository.VERSION w}\n" +
                    "join {vvcmodel.Subconfigurations} s on {w.CONFIG_ID}={s.ITEM_ID} " +
                    " where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {s.JZ_PARENT_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc\n" +
                    "  fetch first 1 rows only) V /*{repository.VERSION v}*/\n" +
                    "where {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            } else {
                return rewriteQuery("select %s from (\n" +
                    "  select %s from {repository.VERSION w}\n" +
                    "  where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {w.CONFIG_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc\n" +
                    "  fetch first 1 rows only) V /*{repository.VERSION v}*/\n" +
                    "where {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            }
        } else if (isSqlServer()) {
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                // "top 1" limits the inner select to the newest row. The IS_CURRENT filter is
                // applied after that limit, just as in the other variants.
                return rewriteQuery("select %s from (\n" +
                    "  select top 1 %s from {repository.VERSION w}\n" +
                    "join {vvcmodel.Subconfigurations} s on {w.CONFIG_ID}={s.ITEM_ID} " +
                    " where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {s.JZ_PARENT_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            } else {
                return rewriteQuery("select %s from (\n" +
                    "  select top 1 %s from {repository.VERSION w}\n" +
                    "  where {w.ITEM_ID}=? and {w.ITEM_TYPE_DBID}=? and {w.CONFIG_ID}=? and {w.CREATED}<=?\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where {v.IS_CURRENT} in (0,1)", vColumns, wColumns);
            }
        } else {
            // Only Oracle, DB2, Derby and SQL Server have a variant here. Any other provider fails
            // on every call.
            throw new IllegalStateException("Unexpectedly unsupported provider "+provider);
        }
    }


    /**
     * Retrieves the latest-created version of a state in a configuration whose creation time is up to, and including,
     * a given time.
     *
     * @param columnNames List of columns to be returned.
     * @return SQL to select the given columns of the matching version.
     */
    public String buildSqlSelectSingleStateInBaseline(String... columnNames) {
        Preconditions.checkArgument((columnNames != null) && (columnNames.length > 0), "columnNames must not be null or empty");
        String columns = "{v." + Joiner.on("}, {v.").appendTo(new StringBuilder(), columnNames).append("}").toString();

        String sql;
        if (isOracle()) {
            // the inner select uses alias w; row_number() picks the newest row
            String repetitiveColumns = "{w." + Joiner.on("}, {w.").appendTo(new StringBuilder(), columnNames).append("}").toString();
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                // Rows are ranked newest first by CREATED and only rank 1 is kept, matching the
                // "fetch first 1 rows" and "top 1" forms used for the other providers.
                sql = rewriteQuery("select /*+ FIRST_ROWS(1) */ %s from (\n" +
                    "  select %s, row_number() over(order by {w.CREATED} desc) RN from {repository.VERSION w}\n" +
                    "join {vvcmodel.Subconfigurations} s on {w.CONFIG_ID}={s.ITEM_ID}\n" +
                    "  where {w.ITEM_ID}=? and {w.STATE_ID}=? and {w.JZ_PARENT_ID}=? and {w.CREATED}<=? and {w.IS_CURRENT} in (0,1)\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where V.RN=1",
                    columns, repetitiveColumns);
            } else {
                sql = rewriteQuery("select /*+ FIRST_ROWS(1) */ %s from (\n" +
                    "  select %s, row_number() over(order by {w.CREATED} desc) RN from {repository.VERSION w}\n" +
                    "  where {w.ITEM_ID}=? and {w.STATE_ID}=? and {w.CONFIG_ID}=? and {w.CREATED}<=? and {w.IS_CURRENT} in (0,1)\n" +
                    "  order by {w.CREATED} desc) V /*{repository.VERSION v}*/\n" +
                    "where V.RN=1",
                    columns, repetitiveColumns);
            }
        } else if (isAnyDB2() || isDerby()) {
            // With fine-grained components the third parameter is matched against the
            // subconfiguration's parent rather than the version's own configuration, so callers
            // pass a parent id instead of a configuration id.
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                sql = rewriteQuery("select %s from {repository.VERSION v}\n" +
                    "join {vvcmodel.Subconfigurations} s on {v.CONFIG_ID}={s.ITEM_ID}\n" +
                    "where {v.ITEM_ID}=? and {v.STATE_ID}=? and {s.JZ_PARENT_ID}=? and {v.CREATED}<=? and {v.IS_CURRENT} in (0,1)\n" +
                    "order by {v.CREATED} desc\n" +
                    "fetch first 1 rows only",
                    columns);
            } else {
                sql = rewriteQuery("select %s from {repository.VERSION v}\n" +
                    "where {v.ITEM_ID}=? and {v.STATE_ID}=? and {v.CONFIG_ID}=? and {v.CREATED}<=? and {v.IS_CURRENT} in (0,1)\n" +
                    "order by {v.CREATED} desc\n" +
                    "fetch first 1 rows only",
                    columns);
            }
        } else if (isSqlServer()) {
            if (SimpleServerDescription.INSTANCE.isFineGrainedComponentsEnabled()) {
                sql = rewriteQuery("select top 1 %s from {repository.VERSION v}\n" +
                    "join {vvcmodel.Subconfigurations} s on {v.CONFIG_ID}={s.ITEM_ID}\n" +
                    "where {v.ITEM_ID}=? and {v.STATE_ID}=? and {s.JZ_PARENT_ID}=? and {v.CREATED}<=? and {v.IS_CURRENT} in (0,1)\n" +
                    "order by {v.CREATED} desc",
                    columns);
            } else {
                sql = rewriteQuery("select top 1 %s from {repository.VERSION v}\n" +
                    "where {v.ITEM_ID}=? and {v.STATE_ID}=? and {v.CONFIG_ID}=? and {v.CREATED}<=? and {v.IS_CURRENT} in (0,1)\n" +
                    "order by {v.CREATED} desc",
                    columns);
            }
        } else {
            // Reached only when the provider is none of Oracle, DB2 or Derby, and SQL Server;
            // adding a provider requires a branch here.
            throw new IllegalStateException("Unexpectedly unsupported provider " + provider);
        }
        return sql;
    }


    /**
     * Retrieve data from specific version states in a change set.
     *
     * @param columnNames List of columns to be returned.
     * @param itemIdCondition Match items and the condition to represent them. Null to match all items. MUST BE TRUSTED USER-INDEPENDENT INPUT TO
     *            AVOID SQL INJECTION!!!
     * @return SQL to select the underlying basic data list for the given version states.
     */
    public String buildSqlSelectInChangeSet(final String itemIdCondition, String... columnNames) {
        Preconditions.checkArgument((columnNames != null) && (columnNames.length > 0), "columnNames must not be null or empty");
        String columns = "{v." + Joiner.on("}, {v.").appendTo(new StringBuilder(), columnNames).append("}").toString();

        // A version in the change set counts when it matches the given item type, or when it is
        // current and no version of the same item in the configuration given by the fourth
        // parameter has IS_CURRENT 1 or 2. The four placeholders are item type, config, config,
        // then the config checked by the subquery.
        String sql =
                rewriteQuery("select %s from {repository.VERSION v}\n" +
                     "where (({v.ITEM_TYPE_DBID}=? and {v.CONFIG_ID}=? and {v.IS_CURRENT}=1)\n" +
                     "       or ({v.CONFIG_ID}=? and {v.IS_CURRENT}=1\n" +
                     "           and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.ITEM_TYPE_DBID}={v.ITEM_TYPE_DBID} and {w.CONFIG_ID}=? and {w.IS_CURRENT} in (1,2))))" +
                    (itemIdCondition == null ? "" : ("\nand {v.ITEM_ID} " + itemIdCondition)),
                    columns);
        return sql;
    }


    /**
     * Retrieve data from specific version states in a changeset. This method will only inspect the change set provided. It will not consider any past history in prior change sets
     * @param itemIdCondition Match items and the condition to represent them. Null to match all items. MUST BE TRUSTED USER-INDEPENDENT INPUT TO
     *          AVOID SQL INJECTION!!!
     * @param columnNames List of columns to be returned.
     * @return SQL to select the given columns of the version states in the change set.
     */    
    public String buildSqlSelectInChangeSetOnly(final String itemIdCondition, String... columnNames) {
        Preconditions.checkArgument((columnNames != null) && (columnNames.length > 0), "columnNames must not be null or empty");
        String columns = "{v." + Joiner.on("}, {v.").appendTo(new StringBuilder(), columnNames).append("}").toString();

        // A row with IS_CURRENT 2 is kept only when no later-created version of the same item
        // exists in the same configuration, so only the newest such row per item survives; rows
        // with IS_CURRENT 0 are never returned.
        String sql =
                rewriteQuery("select %s from {repository.VERSION v}\n" +
                             "where {v.ITEM_TYPE_DBID}=? and {v.CONFIG_ID}=? and ({v.IS_CURRENT} = 1 \n" +
                             "or ({v.IS_CURRENT} = 2 and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.ITEM_TYPE_DBID}={v.ITEM_TYPE_DBID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED} > {v.CREATED})))" +
                    (itemIdCondition == null ? "" : ("\n and {v.ITEM_ID} " + itemIdCondition)),
                    columns);
        return sql;
    }


    /**
     * Looks up the states of an item in a change set, optionally bounded in time. If a lower bound is needed, then a match must be newer than it.
     * Likewise if an upper bound is needed then a match must have been created before it.
     *
     * @param needModifiedSince Whether the query takes a lower time bound.
     * @param needModifiedBefore Whether the query takes an upper time bound.
     * @return SQL to retrieve the requested state versions. Ordered so that the first row returned
     *         will be the newest and the last row returned will be the oldest.
     */
    private String getSqlStatesInChangeSet(boolean needModifiedSince, boolean needModifiedBefore) {
        String sql;
        // Each of the four bound combinations has its own cached template, because the number of
        // "?" placeholders differs: three with no bounds, four with one bound, five with both.
        if (needModifiedSince) {
            if (needModifiedBefore) {
                if (sqlStatesInChangeSetModifiedBetween == null)
                    sqlStatesInChangeSetModifiedBetween = buildSqlStatesInChangeSet(needModifiedSince, needModifiedBefore);
                sql = sqlStatesInChangeSetModifiedBetween;
            } else {
                if (sqlStatesInChangeSetModifiedSince == null)
                    sqlStatesInChangeSetModifiedSince = buildSqlStatesInChangeSet(needModifiedSince, needModifiedBefore);
                sql = sqlStatesInChangeSetModifiedSince;
            }
        } else {
            if (needModifiedBefore) {
                if (sqlStatesInChangeSetModifiedBefore == null)
                    sqlStatesInChangeSetModifiedBefore = buildSqlStatesInChangeSet(needModifiedSince, needModifiedBefore);
                sql = sqlStatesInChangeSetModifiedBefore;
            } else {
                if (sqlStatesInChangeSet == null)
                    sqlStatesInChangeSet = buildSqlStatesInChangeSet(needModifiedSince, needModifiedBefore);
                sql = sqlStatesInChangeSet;
            }
        }

        // substitute the table
        sql = String.format(sql, versionTable.getQualifiedName());
        return sql;
    }



    /**
     * @return SQL to retrieve the requested state versions. Ordered so that the first row returned
     *         will be the newest and the last row returned will be the oldest.
     */
    private String buildSqlStatesInChangeSet(boolean needSince, boolean needBefore) {
        // Time bounds are strict on both sides: a row created exactly at the lower or upper bound
        // is excluded. Parameter order is item, type, config, then the lower bound if present,
        // then the upper bound.
        return rewriteQuery("" + 
                "select {v.STATE_ID}, {v.CREATED} from {REPOSITORY.VERSION v}\n" + 
                "where {v.ITEM_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.CONFIG_ID} = ? and {v.IS_CURRENT} in (0,1) " +
                (needSince ? " and {v.CREATED} > ? " : "") + (needBefore ? " and {v.CREATED} < ? " : "") +
                "order by {v.CREATED} desc");
    }



    /**
     * Tests whether a particular state is in a stream or component.
     * 
     * @return SQL to retrieve 1 if there is a row corresponding to the specified key in the stream, else return no rows.
     */
    private String getSqlIsStateInStream() {
        if (sqlIsStateInStream == null) {
            sqlIsStateInStream =
                    rewriteQuery("select 1 from {REPOSITORY.VERSION} where {STATE_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
        }
        return sqlIsStateInStream;
    }


    /**
     * Determine whether a particular state is in either of two given configurations.
     *
     * @return SQL that returns 1 for each matching entry, else no rows.
     */
    private String getSqlIsStateInChangeSet() {
        if (sqlIsStateInChangeSet == null) {
            sqlIsStateInChangeSet = rewriteQuery(
                    "select 1 from {REPOSITORY.VERSION} where {STATE_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} in (?,?)");
        }
        return sqlIsStateInChangeSet;
    }


    /**
     * Determine whether a particular state is in a stream/component explicitly -- i.e. without considering its ancestors.
     */
    private String getSqlIsStateInChangeSetExplicitly() {
        if (sqlIsStateInChangeSetExplicitly == null) {
            sqlIsStateInChangeSetExplicitly = rewriteQuery(
                "select 1 from {REPOSITORY.VERSION} where {STATE_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
        }
        return sqlIsStateInChangeSetExplicitly;
    }


    /**
     * Determine whether a state is in a configuration at or before a given time.
     *
     * @return SQL that returns a row if the state is in the baseline else no rows.
     */
    private String getSqlIsStateInBaseline() {
        if (sqlIsStateInBaseline == null) {
            // The bound is inclusive (<=), so a version created exactly at the baseline time
            // counts as in the baseline; the change-set time bounds are strict instead.
            String sql = "" +
                "select 1 from {REPOSITORY.VERSION} where {STATE_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {CREATED} <= ?";

            sqlIsStateInBaseline = rewriteQuery(sql);
        }
        return sqlIsStateInBaseline;
    }


    /**
     * @return A query that, when given an item id and item type id, will return the ITEM_ID of the baselines that contain versions of the
     *         specified item.
     */
    private String getSqlBaselinesContainingItem() {
        if (sqlBaselinesContainingItem == null) {
            // A baseline (type 1) contains an item when the newest version in its parent
            // configuration created at or before the baseline's creation time belongs to that
            // item; the not-exists clause drops every older version so each baseline is reported
            // once per latest match.
            sqlBaselinesContainingItem = rewriteQuery(
                "select distinct {c.itemId} from {vvcmodel.Configuration c}\n" +
                "join {repository.VERSION v} on {v.CONFIG_ID} = {c.parent.itemId}\n" +
                "where {c.type} = 1 and {v.ITEM_ID}=? and {v.ITEM_TYPE_DBID} = ? and {v.CREATED} <= {c.creationTime}\n" +
                "and not exists (select 1 from {repository.VERSION}\n" +
                "                where {ITEM_ID} = {v.ITEM_ID} and {ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {CONFIG_ID} = {v.CONFIG_ID}\n" +
                "                and {CREATED} <= {c.creationTime} and {CREATED} > {v.CREATED})\n" +
                "and {v.IS_CURRENT} in (0,1)"
                );
        }
        return sqlBaselinesContainingItem;
    }


    /**
     * @return A query that, when given an item state and item type id, will return the ITEM_ID of the baselines that contain that state.
     */
    private String getSqlBaselinesContainingState() {
        if (sqlBaselinesContainingState == null) {
            // Same baseline rule as for items, but starting from a state: a baseline is returned
            // only if this state is the newest version of its item in the parent at the baseline's
            // creation time.
            sqlBaselinesContainingState = rewriteQuery(
                "select distinct {c.itemId} from {vvcmodel.Configuration c}\n" +
                "join {repository.VERSION v} on {v.CONFIG_ID} = {c.parent.itemId}\n" +
                "where {c.type} = 1 and {v.STATE_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.CREATED} <= {c.creationTime}\n" +
                "and not exists (select 1 from {repository.VERSION}\n" +
                "                where {ITEM_ID} = {v.ITEM_ID} and {ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {CONFIG_ID} = {v.CONFIG_ID}\n" +
                "                and {CREATED} <= {c.creationTime} and {CREATED} > {v.CREATED})\n" +
                "and {v.IS_CURRENT} in (0,1)"
                );
        }
        return sqlBaselinesContainingState;
    }


    private String getSqlShouldPreserveQueryableRow() {
        if (sqlShouldPreserveQueryableRow == null) {
            // %pseudoFrom% is replaced during rewriting; Oracle needs a FROM clause even for a
            // constant select. Parameters, in order: state, type, config, parent config for the
            // max creation time, state key, configuration, then state, type, config twice more for
            // the two last clauses.
            sqlShouldPreserveQueryableRow = rewriteQuery(
                "select 1 %pseudoFrom%\n" +  // FROM DUAL in oracle to make Oracle be parseable
                "where exists (select 1 from {REPOSITORY.VERSION v}\n" +
                "              where {v.STATE_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.CONFIG_ID} = ?\n" +
                "              and ({v.PREV_CONFIG_ID} is not null\n" +
                "                   or (select max({c.creationTime}) from {VVCMODEL.Configuration c} where {c.parent.itemId} = ?) > {v.CREATED}))\n" +
                "or (select {s.MODIFIED} from {REPOSITORY.ITEM_STATES s} where {s.KEY_UUID} = ?) < (select {c2.creationTime} from {VVCMODEL.Configuration c2} where {c2.itemId} = ?)\n" +
                "or not exists (select 1 from {REPOSITORY.VERSION v2} where {v2.STATE_ID} = ? and {v2.ITEM_TYPE_DBID} = ? and {v2.CONFIG_ID} = ? and {v2.IS_CURRENT} = 1)\n" +
                "or exists (select 1 from {REPOSITORY.VERSION v3} where {v3.STATE_ID} = ? and {v3.ITEM_TYPE_DBID} = ? and {v3.CONFIG_ID} != ? and {v3.IS_CURRENT} = 1)"
                );
        }
        return sqlShouldPreserveQueryableRow;
    }


    /**
     * The template shares its cache field with getSqlCheckForVersionSkew, so whichever of the two
     * runs first fixes the SQL both return afterwards.
     */
    private String getSqlCheckForVersionSkewCurrentsOnly(int numConfigs) {
        if (sqlCheckForVersionSkew == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(getTableColumnName("ITEM_ID")).append(" from %s where ").append(getTableColumnName("CONFIG_ID")).append(" in %s and ")
                    .append(getTableColumnName("IS_CURRENT")).append("=1 ").append("group by ").append(getTableColumnName("ITEM_ID"))
                    .append(" having (count(").append(getTableColumnName("ITEM_ID")).append(") > 1)");
            sqlCheckForVersionSkew = sql.toString();
        }
        // Checked only when assertions are enabled; larger lists must be split by the caller.
        assert (numConfigs <= MAX_IN_CLAUSE_LENGTH); // Oracle limit for in-clause
        return String.format(sqlCheckForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }


    /**
     * An item counted more than once across the distinct item/config pairs exists in more than one
     * of the given configurations; e.g. an item in configs A and B gives a count of 2 and is
     * returned.
     */
    private String getSqlCheckForVersionSkew(int numConfigs) {
        if (sqlCheckForVersionSkew == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(getTableColumnName("ITEM_ID")).
                append(" from (").
                    append("select distinct ").append(getTableColumnName("ITEM_ID")).append(", ").
                    append(getTableColumnName("CONFIG_ID")).append(" from %s)");
            // Some providers reject an inline select without an alias, so TMP is added only where
            // the provider requires it.
            if (DbProviderInfo.CURRENT.requiresAliasesForInlineSelects()) {
                sql.append(" as TMP");
            }
            sql.append(" where ").append(getTableColumnName("CONFIG_ID")).append(" in %s ")
                .append("group by ").append(getTableColumnName("ITEM_ID"))
                    .append(" having (count(").append(getTableColumnName("ITEM_ID")).append(") > 1)");
            sqlCheckForVersionSkew = sql.toString();
        }
        assert (numConfigs <= MAX_IN_CLAUSE_LENGTH); // Oracle limit for in-clause
        return String.format(sqlCheckForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }


    private String getSqlCheckBaselinesForVersionSkewFilterItems(int numConfigs, int numItemIds) {
        if (sqlCheckBaselinesForVersionSkewFilterItems == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(getTableColumnName("ITEM_ID")).append(", ").append(getTableColumnName("CONFIG_ID")).append(", ").
                append(getTableColumnName("IS_CURRENT")).append(", ").append(getTableColumnName("CREATED")).append(" from %s ").
                append("where ").append(getTableColumnName("ITEM_ID")).append(" in %s and ").
                    append(getTableColumnName("CONFIG_ID")).append(" in %s and ").append(getTableColumnName("CREATED")).append(" < ? order by ").
                append(getTableColumnName("ITEM_ID")).append(", ").append(getTableColumnName("CREATED"));
            sqlCheckBaselinesForVersionSkewFilterItems = sql.toString();
        }
        // The sum counts both in-lists plus the CREATED bind, e.g. 900 configs and 99 items plus 1
        // reaches the limit of 1000.
        assert ((numConfigs + numItemIds + 1) <= MAX_IN_CLAUSE_LENGTH); // Oracle limit for in-clause
        // Item ids fill the first "in %s" and configurations the second, in the order they appear
        // in the template.
        return String.format(sqlCheckBaselinesForVersionSkewFilterItems,
            versionTable.getQualifiedName(), inArgList(numItemIds), inArgList(numConfigs));
    }


    private String getSqlCheckBaselinesForVersionSkew(int numConfigs) {
        if (sqlCheckBaselinesForVersionSkew == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append(getTableColumnName("ITEM_ID")).append(", ").append(getTableColumnName("CONFIG_ID")).append(", ").
                append(getTableColumnName("IS_CURRENT")).append(", ").append(getTableColumnName("CREATED")).append(" from %s ").
                append("where ").append(getTableColumnName("CONFIG_ID")).append(" in %s and ").append(getTableColumnName("CREATED")).append(" < ? order by ").
                append(getTableColumnName("ITEM_ID")).append(", ").append(getTableColumnName("CREATED"));
            sqlCheckBaselinesForVersionSkew = sql.toString();
        }
        // The extra one is the CREATED bind; rows are ordered by item then creation time so each
        // item's history can be read in sequence.
        assert ((numConfigs + 1) <= MAX_IN_CLAUSE_LENGTH); // Oracle limit for in-clause
        return String.format(sqlCheckBaselinesForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    
    /**
     * The subconfiguration table is read only on the first call; the cached SQL keeps whichever
     * table was passed then.
     */
    private String getSqlSubconfigurationForItemInStream(Table subconfigurationTable) {
        if (sqlGetSubconfigurationForItemInStream == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append("v.").append(getTableColumnName("CONFIG_ID")).append(" from %s v ")
                    .append("join ").append(subconfigurationTable.getQualifiedName()).append(" s ")
                            .append("on v.").append(getTableColumnName("CONFIG_ID")).append("=s.").append(subconfigurationTable.getColumnName("itemId")).append(" ")
                    .append("where v.").append(getTableColumnName("ITEM_ID")).append("=? ").append("and s.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append("=? ")
                    .append("and v.").append(getTableColumnName("IS_CURRENT")).append("=1");
            sqlGetSubconfigurationForItemInStream = sql.toString();
        }
        return String.format(sqlGetSubconfigurationForItemInStream, versionTable.getQualifiedName());
    }

    
    /**
     * Picks the version whose creation time equals the latest one strictly before the given time
     * for the item under the parent; parameters are item, parent, time, item, parent.
     */
    private String getSqlSubconfigurationForItemInBaseline(Table subconfigurationTable) {
        if (sqlGetSubconfigurationForItemInBaseline == null) {
            StringBuilder sql = new StringBuilder();
            sql.append("select ").append("v.").append(getTableColumnName("CONFIG_ID")).append(" from %s v ")
                    .append("join ").append(subconfigurationTable.getQualifiedName()).append(" s ")
                            .append("on v.").append(getTableColumnName("CONFIG_ID")).append("=s.").append(subconfigurationTable.getColumnName("itemId")).append(" ")
                    .append("where v.").append(getTableColumnName("ITEM_ID")).append("=? ").append("and s.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append("=? ")
                    .append("and v.").append(getTableColumnName("IS_CURRENT")).append(" in (0,1) ")
                    .append("and v.").append(getTableColumnName("CREATED")).append("=")
                        .append("(select max(v1.").append(getTableColumnName("CREATED")).append(") ")
                            .append("from %s v1 ")
                            .append("join ").append(subconfigurationTable.getQualifiedName()).append(" s1 ")
                                    .append("on v1.").append(getTableColumnName("CONFIG_ID")).append("=s1.").append(subconfigurationTable.getColumnName("itemId")).append(" ")
                            .append("where v1.").append(getTableColumnName("CREATED")).append("<? ")
                            .append("and v1.").append(getTableColumnName("ITEM_ID")).append("=? ")
                            .append("and s1.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append("=?").append(")");
            sqlGetSubconfigurationForItemInBaseline = sql.toString();
        }
        // The version table is substituted twice, once for the outer query and once for the max
        // subquery.
        return String.format(sqlGetSubconfigurationForItemInBaseline, versionTable.getQualifiedName(), versionTable.getQualifiedName());
    }

    /**
     * Finds configurations where one item has two different states sharing the same CREATED value,
     * which makes "newest version" ambiguous.
     */
    private String getSqlConfigsWithItemVersionsWithIdenticalTimestamp() {
        if(sqlConfigsWithItemVersionsWithIdenticalTimestamp == null) {
            // %1$s lets one argument fill both references to the version table in the self-join.
            StringBuilder sql = new StringBuilder()
                .append("select distinct")
                .append(" v1.").append(getTableColumnName("CONFIG_ID")).append(" from %1$s v1")

                .append(" join %1$s v2 on")
                .append(" v1.").append(getTableColumnName("CONFIG_ID")).append("=v2.").append(getTableColumnName("CONFIG_ID")).append(" and")
                .append(" v1.").append(getTableColumnName("ITEM_ID")).append("=v2.").append(getTableColumnName("ITEM_ID")).append(" and")
                .append(" v1.").append(getTableColumnName("CREATED")).append("=v2.").append(getTableColumnName("CREATED")).append(" and")
                .append(" v1.").append(getTableColumnName("STATE_ID")).append("!=v2.").append(getTableColumnName("STATE_ID"))
            ;
            sqlConfigsWithItemVersionsWithIdenticalTimestamp = sql.toString();
        }
        return String.format(sqlConfigsWithItemVersionsWithIdenticalTimestamp, versionTable.getQualifiedName() );
    }

    /**
     * Finds configurations in which one item has more than one row with IS_CURRENT 1.
     */
    private String getSqlConfigsWithItemHavingMultipleVersionsAsCurrent() {
        if (sqlConfigsWithItemsHavingMultipleVersionsAsCurrent == null) {
            StringBuilder sql = new StringBuilder()
                .append("select distinct ").append(getTableColumnName("CONFIG_ID"))
                .append(" from %s where ").append(getTableColumnName("IS_CURRENT")).append("=1")
                .append(" group by ").append(getTableColumnName("CONFIG_ID")).append(",").append(getTableColumnName("ITEM_ID"))
                .append(" having count(").append(getTableColumnName("ITEM_ID")).append(")>1")
            ;
           sqlConfigsWithItemsHavingMultipleVersionsAsCurrent = sql.toString();
        }
        return String.format(sqlConfigsWithItemsHavingMultipleVersionsAsCurrent, versionTable.getQualifiedName());
    }


    /**
     * Builds a bind list with one placeholder per value, such as "(?, ?, ?)" for a size of 3. A
     * size below 1 is rejected.
     */
    private String inArgList(int size) {
        Preconditions.checkArgument(size > 0, "size must be at least 1");
        StringBuilder sb = new StringBuilder();
        sb.append("(?");
        for (int i = 1; i < size; i++) {
            sb.append(", ?");
        }
        sb.append(")");
        return sb.toString();
    }


    /**
     * A single excluded type uses "<> ?". Larger counts use NOT IN with that many placeholders.
     * The caller must not pass 0, since inArgList rejects it.
     */
    private String generateTypesToExcludeClause(int totalTypesToExclude) {
        if (totalTypesToExclude == 1) {
            return " <> ? ";
        }
        return new StringBuilder(" NOT IN ").append(inArgList(totalTypesToExclude)).toString();
    }


    /**
     * Copies the parent stream's version rows, as of the baseline timestamp, into the child stream
     * using parallel batch inserts that each commit on their own. Returns the total number of rows
     * inserted. Cancels and errors roll back the caller's connection and delete the child's rows
     * as described below.
     */
    public int duplicateRowsForStream(final Connection connection, final boolean isNew,
            final Timestamp baselineTimestamp, final UUID childStreamId, final Timestamp duplicatedRowTimestamp,
            final UUID parentStreamId, final IProgressMonitor finalProgressMonitor,
            final List<Integer> dbIdsToExclude, final IInternalTransactionService internalTransactionService)
            throws TeamRepositoryException {
        return CounterHelper.call(this.counterService, "VersionTable", "duplicateRowsForStream",
                new CounterHelper.Callable<Integer, TeamRepositoryException>() {
                    @Override
                    public Integer call(CounterHelper helper) throws TeamRepositoryException {

                        log.debug("duplicateRowsForStream: Inserting rows for version table for {0} stream {1}.",
                                new Object[] { isNew ? "new" : "existing", childStreamId });

                        long tableStartTime = System.currentTimeMillis();

                        String childStreamIdString = childStreamId.getUuidValue();
                        String parentStreamIdString = parentStreamId.getUuidValue();

                        // With no monitor, a NullProgressMonitor is used and no sub task is shown.
                        // With a monitor, a cancel is checked both before and after the work-unit
                        // query.
                        final IProgressMonitor progressMonitor;
                        final String subTaskNamePattern;
                        if (finalProgressMonitor == null) {
                            progressMonitor = new NullProgressMonitor();
                            subTaskNamePattern = null;
                        } else {
                            progressMonitor = finalProgressMonitor;
                            if (progressMonitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }

                            // -1 is kept when counting fails, so the task still begins, just
                            // without a known total of work units.
                            int totalWorkUnits = -1;
                            try {
                                long workUnitStartTime = System.currentTimeMillis();
                                totalWorkUnits = computeWorkUnitsForDuplicatingRowsForStream(connection,
                                        parentStreamIdString, baselineTimestamp, dbIdsToExclude);
                                long workUnitTime = System.currentTimeMillis() - workUnitStartTime;
                                log.debug("duplicateRowsForStream: Computed {0} work units in {1} ms.", new Object[] {
                                        Integer.valueOf(totalWorkUnits), Long.valueOf(workUnitTime) });
                            } catch (SQLException e) {
                                log.debug("duplicateRowsForStream: Could not compute work units.", e);
                            }

                            String mainTaskKey;
                            String subTaskNamePatternKey;
                            if (isNew) {
                                mainTaskKey = "VersionTable.duplicateRowsProgressMainTask.new";
                                subTaskNamePatternKey = "VersionTable.duplicateRowsProgressSubTask.new";
                            } else {
                                mainTaskKey = "VersionTable.duplicateRowsProgressMainTask.existing";
                                subTaskNamePatternKey = "VersionTable.duplicateRowsProgressSubTask.existing";
                            }

                            progressMonitor.beginTask(Messages.getClientString(mainTaskKey), totalWorkUnits);

                            subTaskNamePattern = Messages.getClientString(subTaskNamePatternKey);
                            if (progressMonitor.isCanceled()) {
                                throw new OperationCanceledException();
                            }

                        }

                        // Generate the UUID for non-current versions when
                        // duplicating into an existing configuration
                        String nonCurrentIdString = (isNew) ? null : UUID.generate().getUuidValue();

                        long totalStartNanoTime = System.nanoTime();
                        log.debug("duplicateRowsForStream: Inserting rows for version table {0}.",
                                new Object[] { versionTable.getLogicalName() });

                        if (subTaskNamePattern != null) {
                            progressMonitor.subTask(
                                    NLS.bind(subTaskNamePattern, versionTable.getLogicalName(), new Object[0]));
                        }

                        // Validation runs before any insert, so a failure here leaves nothing to
                        // clean up.
                        duplicateRowsForStream_ValidateExistingRows(connection, childStreamIdString,
                                duplicatedRowTimestamp, isNew);

                        int tableBatchCount = 0;
                        int tableRowCount = 0;

                        /*
                         * Used for debugging to include the last SQL
                         * statement run.
                         */
                        String sqlForSelect = null;
                        String sqlForInsert = null;

                        int batchSize = getBatchSize();

                        try {
                            long sqlForSelectStartTime = System.currentTimeMillis();

                            sqlForSelect = getSqlSelectForDuplicatingVersionRows();

                            try (PreparedStatement psItemIds = connection.prepareStatement(sqlForSelect);) {
                                // A fetch size is only set when the provider gives a positive one,
                                // so the driver default applies otherwise.
                                if (provider.getFetchSize() > 0) {
                                    psItemIds.setFetchSize(provider.getFetchSize());
                                }

                                // Parameter order must match the select built by
                                // getSqlSelectForDuplicatingVersionRows: the parent stream id,
                                // then the baseline timestamp twice.
                                psItemIds.setString(1, parentStreamIdString);

                                provider.setTimestampArg(psItemIds, 2, baselineTimestamp);
                                provider.setTimestampArg(psItemIds, 3, baselineTimestamp);
                                try (ResultSet resultItemIds = psItemIds.executeQuery();) {
                                    long sqlForSelectTime = System.currentTimeMillis() - sqlForSelectStartTime;

                                    log.debug("duplicateRowsForStream: Query to get all item_ids took {0} ms.",
                                            new Object[] { Long.valueOf(sqlForSelectTime) });

                                    // The insert SQL is built once and shared by all batch tasks.
                                    // Each task prepares its own statement on its own connection.
                                    sqlForInsert = getSqlInsertSelectForDuplicatingVersionRows(isNew, dbIdsToExclude,
                                            true);
                                    final String insertSQL = sqlForInsert;

                                    ExecutorService executorService = Executors
                                            .newFixedThreadPool(VersionTable.THREAD_COUNT);
                                    List<Future<Integer>> futures = new ArrayList<Future<Integer>>();
                                    boolean operationCanceledFlag = false;
                                    // Reads item ids from the select in chunks of up to batchSize
                                    // and submits one insert task per chunk. Only the first and
                                    // last id of each chunk are passed on, so the insert picks its
                                    // rows by that id range. This relies on the select returning
                                    // ids in a sorted order. With batchSize 500 and 1200 ids,
                                    // three tasks are made, covering 500, 500 and 200 ids.
                                    while (true) {

                                        // On cancel, stop the pool right away, but finish the wait
                                        // below before throwing. shutdownNow() interrupts the
                                        // running batches, and each one checks for that interrupt
                                        // before it runs its insert.
                                        if (progressMonitor.isCanceled()) {
                                            executorService.shutdownNow();
                                            operationCanceledFlag = true;
                                            break;
                                        }

                                        String fItemId = null;
                                        String lItemId = null;
                                        int numOfItemsInBatch = 0;
                                        // Once next() returns false, the loop below sees fItemId
                                        // still null and stops.
                                        if (!resultItemIds.isClosed()) {
                                            if (resultItemIds.next()) {
                                                fItemId = resultItemIds.getString(1);
                                                lItemId = fItemId;
                                                numOfItemsInBatch++;

                                                while ((numOfItemsInBatch < batchSize) && resultItemIds.next()) {
                                                    lItemId = resultItemIds.getString(1);
                                                    numOfItemsInBatch++;
                                                }
                                            }

                                        }
                                        if (fItemId != null) {
                                            final String firstItemId = fItemId;
                                            final String lastItemId = lItemId;
                                            tableBatchCount++;
                                            final int iterationCount = tableBatchCount;
                                            // Each batch runs in its own new transaction on a
                                            // different connection than the caller's, so it
                                            // commits on its own. Rows committed by batches are
                                            // not undone by rolling back the caller's connection.
                                            // That is why the cancel and error paths also delete
                                            // by child stream id.
                                            try {
                                                futures.add(executorService.submit(new Callable<Integer>() {

                                                    @Override
                                                    public Integer call() throws TeamRepositoryException {
                                                        return internalTransactionService.runInNewTransaction(false,
                                                                new ITransactionRunnable<Integer>() {
                                                                    @Override
                                                                    public Integer run() throws TeamRepositoryException {
                                                                        return internalTransactionService
                                                                                .runInTransaction(false,
                                                                                        new IRepositoryRunnable<Integer>() {
                                                                                            @Override
                                                                                            public Integer run(
                                                                                                    IRepositoryDataMediator txMediator)
                                                                                                    throws TeamRepositoryException {
                                                                                                Connection conn = ((IRdbRepositoryDataMediator) txMediator)
                                                                                                        .getTxConnection();
                                                                                                int batchRowCount = 0;
                                                                                                long batchInsertStartTime = System
                                                                                                        .currentTimeMillis();
                                                                                                try (PreparedStatement insertPS = conn
                                                                                                        .prepareStatement(
                                                                                                                insertSQL);) {
                                                                                                    setParamsForDuplicatingVersionRows(
                                                                                                            insertPS,
                                                                                                            parentStreamIdString,
                                                                                                            baselineTimestamp,
                                                                                                            childStreamIdString,
                                                                                                            isNew,
                                                                                                            firstItemId,
                                                                                                            lastItemId,
                                                                                                            duplicatedRowTimestamp,
                                                                                                            nonCurrentIdString,
                                                                                                            dbIdsToExclude);
                                                                                                    // A cancel seen inside a worker stops the whole
                                                                                                    // pool. The interrupt check that follows then stops
                                                                                                    // this batch before its insert runs.
                                                                                                    if (progressMonitor
                                                                                                            .isCanceled()) {
                                                                                                        executorService
                                                                                                                .shutdownNow();
                                                                                                    }
                                                                                                    // Set by shutdownNow() from cancel handling. The
                                                                                                    // batch throws instead of inserting, so no more rows
                                                                                                    // are committed after a cancel.
                                                                                                    if (Thread
                                                                                                            .currentThread()
                                                                                                            .isInterrupted()) {
                                                                                                        throw new OperationCanceledException(
                                                                                                                "Thread interrupted due to executor shutDownNow.");
                                                                                                    }
                                                                                                    batchRowCount = insertPS
                                                                                                            .executeUpdate();
                                                                                                } catch (SQLException e) {
                                                                                                    duplicateRowsForStream_DebugSqlException(
                                                                                                            e,
                                                                                                            connection,
                                                                                                            iterationCount,
                                                                                                            parentStreamIdString,
                                                                                                            baselineTimestamp,
                                                                                                            childStreamIdString,
                                                                                                            isNew,
                                                                                                            firstItemId,
                                                                                                            lastItemId,
                                                                                                            duplicatedRowTimestamp,
                                                                                                            nonCurrentIdString,
                                                                                                            dbIdsToExclude);
                                                                                                    throw TeamRepositoryExceptionHelper
                                                                                                            .wrapInternalException(
                                                                                                                    e);
                                                                                                }
                                                                                                long batchInsertTime = System
                                                                                                        .currentTimeMillis()
                                                                                                        - batchInsertStartTime;
                                                                                                log.debug(
                                                                                                        "duplicateRowsForStream: committed batch insert {0}: inserted {1} rows in {2} ms.",
                                                                                                        new Object[] {
                                                                                                                Integer.valueOf(
                                                                                                                        iterationCount),
                                                                                                                Integer.valueOf(batchRowCount),
                                                                                                                Long.valueOf(
                                                                                                                        batchInsertTime) });
                                                                                                // One unit per committed batch. With a monitor, the
                                                                                                // total comes from
                                                                                                // computeWorkUnitsForDuplicatingRowsForStream, or
                                                                                                // stays -1 if that query failed.
                                                                                                progressMonitor
                                                                                                        .worked(1);
                                                                                                return batchRowCount;
                                                                                            }
                                                                                        });
                                                                    }
                                                                });
                                                    }

                                                }));
                                            } catch (RejectedExecutionException e) {

                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                    boolean awaitTerminationDone = false;
                                    try {
                                        executorService.shutdown();
                                        awaitTerminationDone = executorService.awaitTermination(
                                                VersionTable.AWAIT_TERMINATION_TIMEOUT, TimeUnit.MINUTES);
                                    } catch (InterruptedException e) {

                                    }
                                    if (operationCanceledFlag) {
                                        throw new OperationCanceledException();
                                    }
                                    // Row counts are only summed from finished futures. An
                                    // unfinished future means the wait timed out or was
                                    // interrupted, and either case ends in
                                    // OperationCanceledException. That exception leads the outer
                                    // handler to roll back and delete the child stream's rows.
                                    for (Future<Integer> future : futures) {
                                        try {
                                            if (future.isDone()) {
                                                tableRowCount += future.get();
                                            } else {
                                                // If the pool reports full termination, a future
                                                // that is not done can only be one that was never
                                                // run, so this is treated as a cancel.
                                                if (awaitTerminationDone) {
                                                    throw new OperationCanceledException();
                                                }
                                                // Stop the batches still running and give them up to
                                                // five more minutes to stop before failing with a
                                                // timeout message.
                                                executorService.shutdownNow();
                                                executorService.awaitTermination(5, TimeUnit.MINUTES);
                                                throw new OperationCanceledException(
                                                        "Timeout occured while duplication of rows for child stream.");
                                            }
                                        } catch (ExecutionException e) {
                                            if (e.getCause() instanceof OperationCanceledException) {
                                                throw (OperationCanceledException) e.getCause();
                                            } else if (e.getCause() instanceof InternalRepositoryException) {
                                                if (e.getCause().getCause() != null
                                                        && e.getCause().getCause() instanceof SQLException) {
                                                    throw (SQLException) e.getCause().getCause();
                                                }
                                                throw new OperationCanceledException(e.getMessage());
                                            } else {
                                                throw new OperationCanceledException(e.getMessage());
                                            }
                                        } catch (InterruptedException e) {
                                            throw new OperationCanceledException(e.getMessage());
                                        }
                                    }

                                }
                            }

                        } catch (OperationCanceledException e) {
                            /*
                             * Operation was cancelled. Delete rows.
                             */
                            log.debug("duplicateRowsForStream: Cancelled.");
                            DbUtil.rollback(connection);

                            // Regardless of "isNew", we will call the delete on
                            // the child streamId.
                            deleteRowsForConfiguration(connection, childStreamIdString);

                            log.debug("duplicateRowsForStream: Cleanup complete.");

                            throw e;
                        } catch (SQLException se) {

                            /*
                             * If there is a SQLException, print out all the
                             * values so we can debug it.
                             */

                            log.debug("START duplicateRowsForStream SQLException report");
                            log.debug("   isNew: " + isNew);
                            log.debug("   versionTable: " + versionTable.getQualifiedName());
                            log.debug("   batchesDone: " + tableBatchCount + ", batchSize: " + batchSize);
                            log.debug("   streamIdString: " + childStreamIdString);
                            log.debug("   duplicatedRowTimestamp: " + duplicatedRowTimestamp + " ("
                                    + duplicatedRowTimestamp.getTime() + ")");
                            log.debug("   parentStreamIdString: " + parentStreamIdString);
                            log.debug("   baselineTimestamp: " + baselineTimestamp.toString() + " ("
                                    + baselineTimestamp.getTime() + ")");
                            log.debug("   nonCurrentIdString: " + nonCurrentIdString);
                            log.debug("   SQL (for select): " + sqlForSelect);
                            log.debug("   SQL (for insert): " + sqlForInsert);
                            log.debug("   SQLException: ", se);
                            log.debug("END duplicateRowsForStream SQLException report");
                            /*
                             * Operation was aborted due to an SQLException.
                             * Delete the rows of a new stream.
                             */

                            log.debug("duplicateRowsForStream: Aborted due to exception.");
                            DbUtil.rollback(connection);

                            if (isNew) {
                                deleteRowsForConfiguration(connection, childStreamIdString);

                                log.debug("duplicateRowsForStream: Cleanup complete.");
                            }
                            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
                        }
                        long tableTime = System.currentTimeMillis() - tableStartTime;
                        // Using "n/a" avoids dividing by zero when no rows or no batches were
                        // done.
                        Object rowTime = (tableRowCount == 0) ? "n/a" : Double.valueOf(tableTime / (double) tableRowCount);
                        Object batchTime = (tableBatchCount == 0) ? "n/a"
                                : Double.valueOf(tableTime / (double) tableBatchCount);
                        log.debug(
                                "duplicateRowsForStream: Finished inserting {0} rows for version table {1} in {2} ms ({3} ms/row, {4} batches, {5} ms/batch).",
                                new Object[] { Integer.valueOf(tableRowCount), versionTable.getLogicalName(),
                                        Long.valueOf(tableTime), rowTime, Integer.valueOf(tableBatchCount), batchTime });

                        double totalMilliTime = (System.nanoTime() - totalStartNanoTime) / 1000000.0D;
                        log.debug(
                                "duplicateRowsForStream: Finished inserting {0} rows for version table for {1} stream {2} in {3} ms.",
                                new Object[] { Integer.valueOf(tableRowCount), isNew ? "new" : "existing", childStreamId,
                                        Double.valueOf(totalMilliTime) });

                        progressMonitor.done();
                        return tableRowCount;

                    }
                });
    }


    /**
     * Checks the child stream's VERSION rows before copying into it and throws
     * IllegalStateException if any are unexpected. For a new stream any row is unexpected; for an
     * existing one, rows created on or before the baseline are. Matching rows are logged first,
     * ordered by ITEM_ID and CREATED, so the failure can be traced.
     */
    private void duplicateRowsForStream_ValidateExistingRows(Connection c, String newChildStreamId, Timestamp baseline, boolean isNew)
    {
        if (isNew) {
            // This is a new child stream that does not yet have any VERSION rows;
            // the version rows existing with CONFIG_ID == newChildStreamId are unexpected and a sign of a problem.
            // Log any unexpected pre-existing rows for this new child stream and fail.
            String query = rewriteQuery("select {ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, "
                    + "{CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID} "
                    + "from {repository.VERSION} where {CONFIG_ID} = ? "
                    + "order by {ITEM_ID} asc, {CREATED} asc");
            boolean foundUnexpectedVersionRowsForChildStream = false;
            // An SQLException here is only logged; the exception below is thrown only if at least
            // one row was read before the failure, so a query that fails outright lets the caller
            // go ahead.
            try (PreparedStatement stmt = c.prepareStatement(query)) {
                stmt.setString(1, newChildStreamId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {

                        // The header is written once, just before the first bad row, so a clean
                        // stream produces no error lines.
                        if (!foundUnexpectedVersionRowsForChildStream) {
                            log.error("duplicateRowsForStream: Found unexpected pre-existing rows for new child stream {0}:", new Object[]{newChildStreamId});
                            // Put labels on a separate log line from the values, since values vary
                            // in size and may not line up perfectly with the labels.
                            log.error(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %23s %10s %23s %7s %8s %14s", "ITEM_ID", "STATE_ID",
                                    "CHANGE_SET_ID", "CONTRIBUTOR_ID", "CONFIG_ID", "CREATED", "IS_CURRENT", "CURRENT_UUID", "IGNORED",
                                    "INTERNAL", "ITEM_TYPE_DBID"));
                            foundUnexpectedVersionRowsForChildStream = true;
                        }

                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String csId = rs.getString(3);
                        String contributorId = rs.getString(4);
                        String configId = rs.getString(5);
                        Timestamp created = provider.getTimestamp(rs, 6);
                        int isCurrent = rs.getInt(7);
                        String currentUUID = rs.getString(8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbId = rs.getInt(11);

                        log.error(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %-23s %10d %23s %7s %8s %14s", itemId, stateId,
                                csId, contributorId, configId, created, isCurrent, currentUUID, ignored, internal, itemTypeDbId));
                    }
                }
            } catch (SQLException e) {
                log.error("duplicateRowsForStream: Could not log child stream rows.", e);
            }
            // Throwing only after every row has been logged gives the whole set in the log, not
            // just the first row.
            if (foundUnexpectedVersionRowsForChildStream) {
                String msg = "Found unexpected pre-existing rows for new child stream " + newChildStreamId;
                throw new IllegalStateException(msg);
            } else
                log.debug("duplicateRowsForStream: Found no unexpected pre-existing rows for new child stream {0}.", new Object[]{newChildStreamId});
        } else {
            // This is an existing child stream.
            // The version rows existing with CONFIG_ID == newChildStreamId and created on or before the baseline timestamp are unexpected and a sign of a problem.
            // Log any unexpected rows created on or before the baseline for this existing child stream and fail.
            String query = rewriteQuery("select {ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, "
                    + "{CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID} "
                    + "from {repository.VERSION} where {CONFIG_ID} = ? "
                    + "and {CREATED} <= ? "
                    + "order by {ITEM_ID} asc, {CREATED} asc");
            // Same check as the new-stream case, but limited to rows created on or before the
            // baseline; rows created after it are allowed.
            boolean foundUnexpectedVersionRowsOnOrBeforeBaseline = false;
            try (PreparedStatement stmt = c.prepareStatement(query)) {
                stmt.setString(1, newChildStreamId);
                // The timestamp is set through the provider, the same way the rows are written, so
                // the comparison behaves the same on each database.
                provider.setTimestampArg(stmt, 2, baseline);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {

                        if (!foundUnexpectedVersionRowsOnOrBeforeBaseline) {
                            log.error("duplicateRowsForStream: Found unexpected pre-existing rows on or before {0} for existing child stream {1}:", new Object[]{baseline.toString(), newChildStreamId});
                            // Put labels on a separate log line from the values, since values vary
                            // in size and may not line up perfectly with the labels.
                            log.error(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %23s %10s %23s %7s %8s %14s", "ITEM_ID", "STATE_ID",
                                    "CHANGE_SET_ID", "CONTRIBUTOR_ID", "CONFIG_ID", "CREATED", "IS_CURRENT", "CURRENT_UUID", "IGNORED",
                                    "INTERNAL", "ITEM_TYPE_DBID"));
                            foundUnexpectedVersionRowsOnOrBeforeBaseline = true;
                        }

                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String csId = rs.getString(3);
                        String contributorId = rs.getString(4);
                        String configId = rs.getString(5);
                        Timestamp created = provider.getTimestamp(rs, 6);
                        int isCurrent = rs.getInt(7);
                        String currentUUID = rs.getString(8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbId = rs.getInt(11);

                        log.error(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %-23s %10d %23s %7s %8s %14s", itemId, stateId,
                                csId, contributorId, configId, created, isCurrent, currentUUID, ignored, internal, itemTypeDbId));
                    }
                }
            } catch (SQLException e) {
                log.error("duplicateRowsForStream: Could not log child stream rows.", e);
            }
            if (foundUnexpectedVersionRowsOnOrBeforeBaseline) {
                String msg = "Found unexpected pre-existing rows on or before " + baseline + " for existing child stream " + newChildStreamId;
                throw new IllegalStateException(msg);
            } else
                log.debug("duplicateRowsForStream: Found no unexpected pre-existing rows on or before {0} for existing child stream {1}.", new Object[]{baseline.toString(), newChildStreamId});
        }
    }


    /**
     * Used only to help diagnose a failed batch insert. It logs the rows the batch tried to
     * insert, then the parent's rows, then the child's rows within the same ITEM_ID range. Each
     * query catches its own SQLException, so one failure doesn't stop the rest, and the original
     * exception e is never rethrown here.
     */
    private void duplicateRowsForStream_DebugSqlException(SQLException e, Connection c,
            int numBatch,
            String parentStreamId, Timestamp baseline,
            String newChildStreamId, boolean isNew,
            String firstItemId, String lastItemId,
            Timestamp newCreated,
            String nonCurrentUUID,
            List<Integer> dbIdsToExclude
            ) {
        // Returning early keeps the extra queries from running when debug logging is off.
        if (!log.isDebugEnabled())
            return;

        log.debug("START duplicateRowsForStream: SQLException in batch insert {0} (ITEM_ID range {1} - {2}): {3}", new Object[]{numBatch, firstItemId, lastItemId, e.getMessage()});
        try {
            if (isDerby()) {
                // The debugging queries tend to hang and then fail with a lock timeout on Derby, so skip them there.
                log.debug("duplicateRowsForStream: Skipping the rest of this on Derby because the queries needed typically hang for about 20 sec. and then fail with SQLException \"A lock could not be obtained within the time requested\".");
                return;
            }
            // Log rows to be inserted.
            log.debug("duplicateRowsForStream: Attempted to insert the following rows:");
            // Put column names on a separate line from the values, since values vary in size
            // and may not line up perfectly with the labels.
            log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %23s %10s %23s %7s %8s %14s", "ITEM_ID", "STATE_ID", "CHANGE_SET_ID",
                    "CONTRIBUTOR_ID", "CONFIG_ID", "CREATED", "IS_CURRENT", "CURRENT_UUID", "IGNORED", "INTERNAL", "ITEM_TYPE_DBID"));
            // Runs the same SELECT the batch insert uses, with false as the last argument, and
            // binds the same parameters so it shows the exact rows the failed batch would have
            // inserted.
            try (PreparedStatement stmt = c.prepareStatement(getSqlInsertSelectForDuplicatingVersionRows(isNew, dbIdsToExclude, false))) {
                setParamsForDuplicatingVersionRows(stmt,
                        parentStreamId, baseline,
                        newChildStreamId, isNew,
                        firstItemId, lastItemId,
                        newCreated, nonCurrentUUID,
                        dbIdsToExclude);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String csId = rs.getString(3);
                        String contributorId = rs.getString(4);
                        String configId = rs.getString(5);
                        Timestamp created = provider.getTimestamp(rs, 6);
                        int isCurrent = rs.getInt(7);
                        String currentUUID = rs.getString(8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbId = rs.getInt(11);

                        log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %-23s %10d %23s %7s %8s %14s", itemId, stateId,
                                csId, contributorId, configId, created, isCurrent, currentUUID, ignored, internal, itemTypeDbId));
                    }
                }
            } catch (SQLException e2) {
                log.debug("duplicateRowsForStream: Could not log attempted rows to insert.", e2);
            }
            // Log rows from parent stream that match this ITEM_ID range.
            log.debug("duplicateRowsForStream: Parent stream rows for this ITEM_ID range that were created on or before the baseline:");
            // Put column names on a separate line from the values, since values vary in size
            // and may not line up perfectly with the labels.
            log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %23s %10s %23s %7s %8s %14s", "ITEM_ID", "STATE_ID", "CHANGE_SET_ID",
                    "CONTRIBUTOR_ID", "CONFIG_ID", "CREATED", "IS_CURRENT", "CURRENT_UUID", "IGNORED", "INTERNAL", "ITEM_TYPE_DBID"));
            // The column and the placeholder are both wrapped, so on Oracle the firstItemId and
            // lastItemId bounds are compared in binary order, the same order used to split the
            // batches.
            final String queryItemIdOrdered = getSqlForOrderedItemId("{ITEM_ID}");
            final String paramItemIdOrdered = getSqlForOrderedItemId("?");
            String query = rewriteQuery(
                    "select {ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, "
                            + "{CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID} "
                            + "from {repository.VERSION} where {CONFIG_ID} = ? "
                            + "and {CREATED} <= ? "
                            + "and %s >= %s and %s <= %s "
                            + "order by %s asc, {CREATED} asc",
                    queryItemIdOrdered, paramItemIdOrdered, queryItemIdOrdered, paramItemIdOrdered, queryItemIdOrdered);
            try (PreparedStatement stmt = c.prepareStatement(query)) {
                stmt.setString(1, parentStreamId);
                provider.setTimestampArg(stmt, 2, baseline);
                // Parameters 3 and 4 are the inclusive lower and upper ITEM_ID bounds of the
                // failed batch.
                stmt.setString(3, firstItemId);
                stmt.setString(4, lastItemId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String csId = rs.getString(3);
                        String contributorId = rs.getString(4);
                        String configId = rs.getString(5);
                        Timestamp created = provider.getTimestamp(rs, 6);
                        int isCurrent = rs.getInt(7);
                        String currentUUID = rs.getString(8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbId = rs.getInt(11);

                        log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %-23s %10d %23s %7s %8s %14s", itemId, stateId,
                                csId, contributorId, configId, created, isCurrent, currentUUID, ignored, internal, itemTypeDbId));
                    }
                }
            } catch (SQLException e2) {
                log.debug("duplicateRowsForStream: Could not log parent stream rows.", e2);
            }
            // Log rows from target child stream that match this ITEM_ID range.
            log.debug("duplicateRowsForStream: Child stream rows for this ITEM_ID range:");
            // Put column names on a separate line from the values, since values vary in size
            // and may not line up perfectly with the labels.
            log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %23s %10s %23s %7s %8s %14s", "ITEM_ID", "STATE_ID", "CHANGE_SET_ID",
                    "CONTRIBUTOR_ID", "CONFIG_ID", "CREATED", "IS_CURRENT", "CURRENT_UUID", "IGNORED", "INTERNAL", "ITEM_TYPE_DBID"));
            // Unlike the parent query, this one has no CREATED cutoff, so it shows every child row
            // in the range that could have clashed with the insert.
            query = rewriteQuery(
                    "select {ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, "
                            + "{CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID} "
                            + "from {repository.VERSION} where {CONFIG_ID} = ? "
                            + "and %s >= %s and %s <= %s "
                            + "order by %s asc, {CREATED} asc",
                    queryItemIdOrdered, paramItemIdOrdered, queryItemIdOrdered, paramItemIdOrdered, queryItemIdOrdered);
            try (PreparedStatement stmt = c.prepareStatement(query)) {
                stmt.setString(1, newChildStreamId);
                stmt.setString(2, firstItemId);
                stmt.setString(3, lastItemId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        String csId = rs.getString(3);
                        String contributorId = rs.getString(4);
                        String configId = rs.getString(5);
                        Timestamp created = provider.getTimestamp(rs, 6);
                        int isCurrent = rs.getInt(7);
                        String currentUUID = rs.getString(8);
                        boolean ignored = rs.getBoolean(9);
                        boolean internal = rs.getBoolean(10);
                        int itemTypeDbId = rs.getInt(11);

                        log.debug(String.format("duplicateRowsForStream: %23s %23s %23s %23s %23s %-23s %10d %23s %7s %8s %14s", itemId, stateId,
                                csId, contributorId, configId, created, isCurrent, currentUUID, ignored, internal, itemTypeDbId));
                    }
                }
            } catch (SQLException e2) {
                log.debug("duplicateRowsForStream: Could not log child stream rows.", e2);
            }
        } finally {
            log.debug("END duplicateRowsForStream: SQLException in batch insert {0}. SQLException report follows.", new Object[]{numBatch});
        }
    }


    /**
     * Parameter order must match the statement built by
     * getSqlInsertSelectForDuplicatingVersionRows with the same isNew and dbIdsToExclude; any
     * change to one side needs the same change to the other. With isNew false the statement takes
     * three extra leading parameters, and each excluded type id adds one at the end. Example:
     * isNew false with two excluded ids gives 2 + 3 + 5 + 2 = 12 parameters.
     */
    private void setParamsForDuplicatingVersionRows(
            PreparedStatement stmt,
            String parentStreamId, Timestamp baseline,
            String newChildStreamId, boolean isNew,
            String firstItemId, String lastItemId,
            Timestamp newCreated,
            String nonCurrentUUID,
            List<Integer> dbIdsToExclude
            ) throws SQLException
    {
        // Set the statement parameters for the query that duplicates VERSION rows from the parent stream.
        int paramCount = 1;
        stmt.setString(paramCount++, newChildStreamId);
        provider.setTimestampArg(stmt, paramCount++, newCreated);
        // These three parameters are bound only when the child stream already exists, so the
        // placeholder count differs between the new and existing cases.
        if (!isNew) {
            // For NOT isNew only.
            stmt.setString(paramCount++, newChildStreamId);
            stmt.setString(paramCount++, newChildStreamId);
            stmt.setString(paramCount++, nonCurrentUUID);
        }
        stmt.setString(paramCount++, parentStreamId);
        stmt.setString(paramCount++, firstItemId);
        stmt.setString(paramCount++, lastItemId);
        // The baseline is bound twice in a row, so the statement must use it at two consecutive
        // placeholders.
        provider.setTimestampArg(stmt, paramCount++, baseline);
        provider.setTimestampArg(stmt, paramCount++, baseline);
        // A null or empty list binds nothing here, so the statement must then have no exclusion
        // placeholders.
        if (dbIdsToExclude != null && dbIdsToExclude.size() > 0) {
            for (Integer itemTypeDbId : dbIdsToExclude) {
                // Exclude VERSION rows with these ITEM_TYPE_DBIDs from being copied from the parent stream to the child stream.
                stmt.setInt(paramCount++, itemTypeDbId);
            }
        }
    }


    /**
     * Wraps an ITEM_ID expression so comparisons and ordering use binary order on Oracle; on other
     * databases the expression is returned unchanged. Range predicates and ORDER BY clauses that
     * must agree on item order should all pass through this, e.g. both the column and the "?"
     * placeholder, or a range check could disagree with the sort that produced firstItemId and
     * lastItemId.
     */
    private String getSqlForOrderedItemId(final String queryItemId) {
        // On Oracle, wrap the item id so that it is compared and sorted in binary order.
        return isOracle()
                ? String.format("NLSSORT(%s,'NLS_SORT=BINARY')", queryItemId)
                : queryItemId;
    }


    /**
     * Builds the query for the distinct ITEM_IDs of a stream's rows created on or before a cutoff,
     * keeping only an item's latest such row (no later row for the same item and stream exists up
     * to the same cutoff). Both "?" take the stream id and then the cutoff timestamp twice.
     * Results are sorted with getSqlForOrderedItemId, so item ranges taken from this order match
     * the range checks used elsewhere.
     */
    private String getSqlSelectForDuplicatingVersionRows() {
        return rewriteQuery("select distinct {v.ITEM_ID} "
                + "from {repository.VERSION v} %n"
                + "where {v.CONFIG_ID} = ? %n"
                + "and {v.IS_CURRENT} in (0,1) %n"
                + "and {v.CREATED} <= ? %n"
                + "and not exists (select 1 from {repository.VERSION w} "
                + "where {w.ITEM_ID} = {v.ITEM_ID} "
                + "and {w.CONFIG_ID} = {v.CONFIG_ID} "
                + "and {w.CREATED} > {v.CREATED} "
                + "and {w.CREATED} <= ?"
                + ") %n"
                + "order by " + getSqlForOrderedItemId("{v.ITEM_ID}"));
    }

	
	/**
	 * Constructs the SQL statement that will duplicate rows for each item that has a 'current' and inserts them into the new table.
	 * @param isNew true iff the row should be inserted with IS_CURRENT = 1, meaning the new config is the owner of this version
	 *              of the item.
	 * @param dbIdsToExclude DBIDs of the item types whose rows should not be selected; null or empty to select all types
	 * @param forInsert true iff this query should be wrapped in an insert, false, if it should not be (used for inserts in batches)
	 * @return the rewritten SQL statement
	 */
	private String getSqlInsertSelectForDuplicatingVersionRows(boolean isNew, List<Integer> dbIdsToExclude, boolean forInsert) {
		// A join to ITEM_TYPES is added only when there are types to exclude; null and empty lists
		// both select every type.
		boolean addDBIDCondition = (dbIdsToExclude != null && dbIdsToExclude.size() > 0);
		String itemTypesJoinString = "";
		String typesToExcludeString = "";
		if (addDBIDCondition) {
			itemTypesJoinString = "inner join {REPOSITORY.ITEM_TYPES t} on {v.ITEM_ID} = {t.ITEM_UUID}"; //$NON-NLS-1$
			typesToExcludeString = new StringBuilder("and {t.ITEM_TYPE_DBID} ").append(generateTypesToExcludeClause(dbIdsToExclude.size())).toString(); //$NON-NLS-1$
		}
		StringBuilder builder = new StringBuilder();
		if (forInsert) {
			builder.append("insert"); 
			// The PARALLEL hint is added only for Oracle and only when the select is wrapped in an
			// insert.
			if (isOracle()) { 
				// Oracle hint to run the insert in parallel
				builder.append(" /*+ PARALLEL({repository.VERSION},10) */");
			}
			builder.append(" into {repository.VERSION} ({ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, {CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID}) %n"); //$NON-NLS-1$
		}
		if (isNew) {
			builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, %s, %s, %n"); //$NON-NLS-1$
			builder.append("       1, %n"); //$NON-NLS-1$
			builder.append("       '%s', %n"); //$NON-NLS-1$
			builder.append("       {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n"); //$NON-NLS-1$
			builder.append("from {repository.VERSION v} %n"); //$NON-NLS-1$
			builder.append("       ").append(itemTypesJoinString).append(" %n"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.append("where {v.CONFIG_ID} = ? %n"); //$NON-NLS-1$
			// Range over ordered item ids so the work can be split into batches by item id bounds;
			// both bounds are inclusive.
			builder.append("and %s >= %s and %s <= %s %n"); //$NON-NLS-1$
			builder.append("and {v.IS_CURRENT} in (0,1) %n"); //$NON-NLS-1$
			builder.append("and {v.CREATED} <= ? %n"); //$NON-NLS-1$
			// Keeps only the newest row per item in the source configuration at or before the
			// baseline time; together with the CREATED bound this selects one version per item as
			// of that moment.
			builder.append("and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID} = {v.ITEM_ID} and {w.CONFIG_ID} = {v.CONFIG_ID} and {w.CREATED} > {v.CREATED} and {w.CREATED} <= ?) %n"); //$NON-NLS-1$
			builder.append(typesToExcludeString);
		} else {
			builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, %s, %s, %n"); //$NON-NLS-1$
			// IS_CURRENT is 1 only when the target configuration has no row yet for this item, so
			// the copied row becomes its current version; otherwise it is inserted as 0.
			builder.append("        case when not exists (select 1 from {repository.VERSION} where {CONFIG_ID}=? and {ITEM_ID}={v.ITEM_ID}) then 1 else 0 end as {IS_CURRENT}, %n"); //$NON-NLS-1$
			// This case repeats the test from the IS_CURRENT case, so a row marked current gets
			// the marker UUID and any other row takes the bound parameter.
			builder.append("        case when not exists (select 1 from {repository.VERSION} where {CONFIG_ID}=? and {ITEM_ID}={v.ITEM_ID}) then '%s' else ? end as CURRENT_UUID, %n"); //$NON-NLS-1$
			builder.append("       {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n"); //$NON-NLS-1$
			builder.append("from {repository.VERSION v} %n"); //$NON-NLS-1$
			builder.append("       ").append(itemTypesJoinString).append(" %n"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.append("where {v.CONFIG_ID} = ? %n"); //$NON-NLS-1$
			builder.append("and %s >= %s and %s <= %s %n"); //$NON-NLS-1$
			builder.append("and {v.IS_CURRENT} in (0,1) %n"); //$NON-NLS-1$
			builder.append("and {v.CREATED} <= ? %n"); //$NON-NLS-1$
			builder.append("and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID} = {v.ITEM_ID} and {w.CONFIG_ID} = {v.CONFIG_ID} and {w.CREATED} > {v.CREATED} and {w.CREATED} <= ?) %n"); //$NON-NLS-1$
			builder.append(typesToExcludeString);
		}
		String childStreamIdArg = provider.getArgumentWithCast(versionTable.findColumn("CONFIG_ID").getDbType()); //$NON-NLS-1$
		String duplicatedTimestampArg = provider.getArgumentWithCast(versionTable.findColumn("CREATED").getDbType()); //$NON-NLS-1$
		
		// Ordered forms of the item id column and parameter, used in the item id range condition
		String itemIdColumn = getSqlForOrderedItemId("{v.ITEM_ID}"); //$NON-NLS-1$
		String itemIdParam = getSqlForOrderedItemId("?"); //$NON-NLS-1$
		// The format arguments fill the %s slots in order: config id cast, created-timestamp cast,
		// the marker UUID literal, then column and parameter twice for the two item id bounds.
		// Reordering the select text shifts which value lands where.
		return rewriteQuery(builder.toString(), childStreamIdArg, duplicatedTimestampArg, CURRENT_UUID_MARKER.getUuidValue(),
				itemIdColumn, itemIdParam, itemIdColumn, itemIdParam);
	}

	
	public boolean checkForVersionSkewComposite(Connection connection, UUID compositeId) throws TeamRepositoryException {
		// Returns true as soon as one item resolves to more than one distinct state across the
		// composite's contributions. CONFIG_TYPE 0 takes current rows, except those an overriding
		// type 2 or 3 child already supplies. Type 1 takes the latest row at or before the
		// contribution's creation time. Types 2 and 3 take current rows.
		String sql = 
			"select 1 %pseudoFrom% where exists\n" + //$NON-NLS-1$
			" (select {v.ITEM_ID}, count(distinct {v.STATE_ID}) from {repository.VERSION v}\n" + //$NON-NLS-1$
			"  inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  left outer join\n" + //$NON-NLS-1$
			"    (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"     inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"    ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"  where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"       or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"           and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"           and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"           and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t      or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"  group by {v.ITEM_ID}\n" + //$NON-NLS-1$
			"  having count(distinct {v.STATE_ID})>1)\n"; //$NON-NLS-1$
		sql = rewriteQuery(sql);
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// All three placeholders take the same composite id; the rewritten query must keep
				// exactly three.
				ps.setString(1, compositeId.getUuidValue());
				ps.setString(2, compositeId.getUuidValue());
				ps.setString(3, compositeId.getUuidValue());
				ResultSet resultSet = ps.executeQuery();
				try {
					// Only whether a row exists matters; the select yields nothing when there is
					// no skew.
					return resultSet.next();
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}

	
	/**
	 * Get a data description of the skew that the given composite hits in the repository. This method
	 * assumes that {@link #checkForVersionSkewComposite(Connection, UUID)} returned <code>true</code> earlier.
	 *
	 * @param connection
	 * @param compositeId
	 * @return a map, empty if no skew is found. Each entry maps an item handle to a list of skew info objects,
	 *         each holding one state of the item and the configuration it comes from.
	 * @throws TeamRepositoryException
	 */
	public Map<IConfigurationAwareItemHandle, List<ISkewInfo>> getSkewInfo(Connection connection, UUID compositeId) throws TeamRepositoryException {
		ItemHandleMap handleMap = null;
		// The inner IV query repeats the skew test to find the skewed items. The outer query then
		// lists every contributing state of those items along with the contribution's
		// configuration, ordered by contribution ORDERING.
		String sql =
			"select {v.ITEM_ID}, {v.STATE_ID}, {c.CONFIG_ID}, {t.ITEM_TYPE_DBID} from {repository.VERSION v}\n" + //$NON-NLS-1$
			"  inner join (select {v.ITEM_ID} from {repository.VERSION v}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"     left outer join\n" + //$NON-NLS-1$
			"       (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"        inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"        inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"        where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"       ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"     and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"          or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"              and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"              and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"              and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t         or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"     group by {v.ITEM_ID}\n" + //$NON-NLS-1$
			"     having count(distinct {v.STATE_ID})>1\n" + //$NON-NLS-1$
			"    ) IV ON IV.ITEM_ID={v.ITEM_ID} \n" + //$NON-NLS-1$
			"   inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  left outer join\n" + //$NON-NLS-1$
			"    (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"     inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"    ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"  inner join {repository.ITEM_TYPES t} on {t.ITEM_UUID}={v.ITEM_ID}\n" + //$NON-NLS-1$
			"  where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"       or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"           and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"           and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"           and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t      or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"order by {c.ORDERING} asc"; //$NON-NLS-1$
		sql = rewriteQuery(sql);
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// Six placeholders, all bound to the composite id; adding or removing one in the
				// SQL means changing these lines.
				ps.setString(1, compositeId.getUuidValue());
				ps.setString(2, compositeId.getUuidValue());
				ps.setString(3, compositeId.getUuidValue());
				ps.setString(4, compositeId.getUuidValue());
				ps.setString(5, compositeId.getUuidValue());
				ps.setString(6, compositeId.getUuidValue());
				ResultSet resultSet = ps.executeQuery();
				try {
					while (resultSet.next()) {
						UUID itemId = UUID.valueOf(resultSet.getString(1));
						UUID stateId = UUID.valueOf(resultSet.getString(2));
						UUID configId = UUID.valueOf(resultSet.getString(3));
						int dbId = resultSet.getInt(4);
						ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(dbId);
						// The key handle has no state id, so all states of one item are grouped
						// under a single entry, while each SkewInfo carries the state-specific
						// handle.
						IConfigurationAwareItemHandle itemHandle = (IConfigurationAwareItemHandle) itemType.createItemHandle(itemId, null);
						IConfigurationAwareItemHandle stateHandle = (IConfigurationAwareItemHandle) itemType.createItemHandle(itemId, stateId);
						IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configId, null);
						// The map is created lazily, so a query with no rows returns an immutable
						// empty map rather than an ItemHandleMap.
						if (handleMap == null) {
							handleMap = new ItemHandleMap();
						}
						// The raw Map casts let ItemHandleMap be used with handle keys and list
						// values.
						List<ISkewInfo> list = (List<ISkewInfo>) ((Map) handleMap).get(itemHandle);
						if (list == null) {
							list = new LinkedList<ISkewInfo>();
							((Map) handleMap).put(itemHandle, list);
						}
						// LinkedList keeps the rows in query order, so each list follows
						// contribution ORDERING.
						list.add(new SkewInfo(stateHandle, configurationHandle));
					}
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return (handleMap == null ? Collections.<IConfigurationAwareItemHandle, List<ISkewInfo>>emptyMap() : (Map) handleMap);
	}

	
	private String rewriteQuery(String query, Object... args) {
		return rewriteQuery(query, queryRewriter, provider, args);
	}

	
	/** 
	 * Computes work units for duplicating rows in the version table. A work unit is a batch of rows for which an insert
	 * is performed to duplicate those rows.
	 * @param connection
	 * @param parentStreamUUID - the parent stream for which we're computing work units
	 * @param baselineTimestamp - the timestamp of the duplication baseline
	 * @param dbIdsToExclude - a list of DBIDs which correspond to item types that should be excluded from this copy.
	 * @return number of work units for the given table & streams
	 */
	private int computeWorkUnitsForDuplicatingRowsForStream(Connection connection, String parentStreamUUID, Timestamp baselineTimestamp, List<Integer> dbIdsToExclude) throws SQLException {		
		int numItemsInTable = getTotalVersionsInBaselineForTable(connection, parentStreamUUID, baselineTimestamp, dbIdsToExclude);
		
		// One work unit per batch of rows, rounded up
		return (numItemsInTable == 0) ? 0 : ((numItemsInTable - 1) / getBatchSize()) + 1;
	}

	
	/**
	 * Deletes all rows for a specific configuration.
	 * @param connection Open DB connection
	 * @param configurationUUID UUID of the configuration to delete rows for
	 */
	public int deleteRowsForConfiguration(final Connection connection, final String configurationUUID) {
		Preconditions.checkArgument(connection != null, "Connection must not be null"); //$NON-NLS-1$
		return CounterHelper.call(counterService, "VersionTable", "deleteRowsForConfiguration(String)", //$NON-NLS-1$ //$NON-NLS-2$ 
				new CounterHelper.Callable<Integer, RuntimeException>() {
					@Override
					public Integer call(CounterHelper helper) throws RuntimeException {
						int rowsDeleted = 0;
						
						try {
							try {
								PreparedStatement ps = connection.prepareStatement(getSqlDeleteRowsForConfiguration());
								try {
									ps.setString(1, configurationUUID);
									rowsDeleted = ps.executeUpdate();
									
									// Only commit if we actually deleted rows
									if (rowsDeleted > 0) {
										connection.commit();
									}
								} finally {
									if (ps != null) {
										ps.close();
									}
								}
							} catch (SQLException e) {
								log.warn(e);
							}
							
							return rowsDeleted;
						} catch (Throwable t) {
							throw rethrow(t);
						}
					}
	
					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
						throw (T) t;
					}
			});
	}


    /**
     * Removes every version row of the given item type in one configuration and returns handles
     * for the removed rows; the list is empty when there were none.
     */
    public List<IConfigurationAwareItemHandle> deleteRowsForConfiguration(final Connection connection, final String configurationUUID,
            final EClass itemClass)
            throws InternalRepositoryException {
        // Fail fast here rather than inside the counter callback.
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "deleteRowsForConfiguration(String, EClass)",
                new CounterHelper.Callable<List<IConfigurationAwareItemHandle>, InternalRepositoryException>() {
            @Override
            public List<IConfigurationAwareItemHandle> call(CounterHelper counter) throws InternalRepositoryException {
            	List<IConfigurationAwareItemHandle> itemHandles = new ArrayList<IConfigurationAwareItemHandle>();

            	Integer itemTypeDbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemClass);
                try (PreparedStatement ps = connection.prepareStatement(getSqlSelectRowsForConfiguration())) {
                    ps.setInt(1, itemTypeDbid);
                    ps.setString(2, configurationUUID);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            UUID itemId = UUID.valueOf(rs.getString(1));
                            UUID stateId = UUID.valueOf(rs.getString(2));
                            IConfigurationAwareItemHandle itemHandle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, itemId, stateId);
                            itemHandles.add(itemHandle);
                        }
                    }
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapInternalException(e);
                }
                // Rows are read before they are deleted so the returned handles describe exactly
                // the rows removed; reversing the order would leave nothing to read.
                int deletedRows = 0;
                try (PreparedStatement ps = connection.prepareStatement(getSqlDeleteRowsForTypeInConfiguration())) {
                    ps.setInt(1, itemTypeDbid);
                    ps.setString(2, configurationUUID);
                    deletedRows = ps.executeUpdate();
                    // Commit only when something was deleted; with no matching rows the
                    // connection's transaction is left as it was.
                    if (deletedRows > 0) {
                        connection.commit();
                    }
                } catch (SQLException e) {
                    // A failed delete is logged rather than rethrown so that the count check below
                    // reports it; deletedRows stays 0 then, which fails the check whenever any row
                    // was selected.
                    log.warn(e);
                }
                // The select and the delete use the same type id and configuration, so their
                // counts should match; a mismatch means rows changed between the two statements or
                // the delete failed and was only logged, and either way the caller gets an
                // exception instead of a handle list that does not reflect what was removed.
                if (deletedRows != itemHandles.size()) {
                    throw new InternalRepositoryException(String.format("Expected row count of %d but got %d",itemHandles.size(),deletedRows));
                }

                return itemHandles;
            }
        });
    }


    /**
     * Copies the row from the given baseline to the given target state and configuration
     * @return true if an update was made in the stream
     */
    public boolean copyRowFromBaselineToStreamOrChangeSet(Connection connection,
            IConfigurationAwareItemHandle stateHandle,
            Timestamp timestamp,
            UUID baselineParentStreamId,
            UUID targetConfigurationId, UUID contributor,
            UUID baselineId,
            IConfigurationData configData)
            throws TeamRepositoryException, ItemNotFoundException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        try {
            RowData state = getRowDataForCurrentItemInStreamOrChangeSet(connection, stateHandle, targetConfigurationId.getUuidValue());
            String versionId = stateHandle.getStateId().getUuidValue();
            int itemTypeDbid;

            if (state != null) {
                // The target already has this state as its current row, so nothing is written and
                // no new timestamp is taken; callers rely on false meaning the configuration is
                // unchanged.
                if (state.stateId.equals(versionId)) {
                    return false;
                }

                // The old current row must lose its current flag before the new row is inserted,
                // otherwise the lookup by item and configuration would find two rows and throw.
                removeCurrentFlagFromState(stateHandle, targetConfigurationId, connection);
                // Reuse the type id from the existing row rather than looking it up again from the
                // handle.
                itemTypeDbid = state.itemTypeDbid;
            } else {
                itemTypeDbid = getItemTypeDbid(stateHandle);
            }

            String itemId = stateHandle.getItemId().getUuidValue();
            String configId = targetConfigurationId.getUuidValue();
            // A configuration without a change set is stored with this fixed marker string instead
            // of SQL null.
            String localChangeSetId = (configData.getChangeSetId() == null) ? "__________________NULLA" : configData.getChangeSetId().getUuidValue();
            boolean ignored = configData.isIgnored();
            boolean internal = configData.isInternal();
            String contributorId = contributor.getUuidValue();
            // The timestamp comes from a per-configuration provider so that rows for one
            // configuration get distinct creation times and "latest row" ordering stays well
            // defined.
            insertStreamOrChangeSetRow(connection, itemId, versionId, configId, localChangeSetId, contributorId,
                    UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(targetConfigurationId),
                    baselineId.getUuidValue(), ignored, internal, itemTypeDbid);
            return true;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }


    /**
     * Copies the row from one configuration to another
     * @return true if an update was made in the stream
     */
    public boolean copyRowFromStreamToStreamOrChangeSet(Connection connection,
            IConfigurationAwareItemHandle stateHandle,
            UUID parentStreamId,
            UUID targetConfigurationId, UUID contributor,
            IConfigurationData configData)
            throws TeamRepositoryException, ItemNotFoundException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        try {
            String itemId = stateHandle.getItemId().getUuidValue();
            RowData state = getRowDataForCurrentItemInStreamOrChangeSet(connection, stateHandle, targetConfigurationId.getUuidValue());
            String versionId = stateHandle.getStateId().getUuidValue();
            int itemTypeDbid;

            if (state != null) {
                // Same short-cut as for baselines: an unchanged current state means no write.
                if (state.stateId.equals(versionId)) {
                    return false;
                }

                removeCurrentFlagFromState(stateHandle, targetConfigurationId, connection);
                itemTypeDbid = state.itemTypeDbid;
            } else {
                itemTypeDbid = getItemTypeDbid(stateHandle);
            }

            String configId = targetConfigurationId.getUuidValue();
            String changeSetId = (configData.getChangeSetId() == null) ? "__________________NULLA" : configData.getChangeSetId().getUuidValue();
            boolean ignored = configData.isIgnored();
            boolean internal = configData.isInternal();
            String contributorId = contributor.getUuidValue();
            // The source stream is recorded as the previous configuration of the new row.
            insertStreamOrChangeSetRow(connection, itemId, versionId, configId, changeSetId, contributorId,
                    UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(targetConfigurationId),
                    parentStreamId.getUuidValue(), ignored, internal, itemTypeDbid);
            return true;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }


    /**
     * Returns the single current row for an item in a stream or change set, or null when the item
     * has none there.
     */
    private RowData getRowDataForCurrentItemInStreamOrChangeSet(Connection connection,
            IConfigurationAwareItemHandle itemHandle,
            String configurationIdStr)
            throws SQLException, InternalRepositoryException {
        String sql = getSqlRowForItemInStreamOrChangeSet();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, itemHandle.getItemId().getUuidValue());
            ps.setInt(2, getItemTypeDbid(itemHandle));
            ps.setString(3, configurationIdStr);
            try (ResultSet rs = ps.executeQuery()) {
                RowData currCurRowData = getRowDataFromSingleResultSet(rs);
                try {
                    // More than one matching row means the one-current-row rule is broken, so this
                    // is reported rather than picking one.
                    if (currCurRowData != null && rs.next()) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Query should have only returned one row");
                        msg.append(" for ").append(itemHandle); //$NON-NLS-1$
                        msg.append(" in configuration ").append(configurationIdStr); //$NON-NLS-1$
                        throw new InternalRepositoryException(msg.toString());
                    }
                } catch (SQLException e) {
                    //NOP: other than checking that nothing follows
                }
                return currCurRowData;
            }
        }
    }


    /**
     * Finds the row that was current in the baseline's parent stream as of the baseline timestamp:
     * the latest row created at or before that time.
     */
    private RowData getRowDataForCurrentItemInBaseline(Connection connection,
            IConfigurationAwareItemHandle itemHandle,
            String baselineParentStreamIdStr, Timestamp baselineTimestamp
            )
            throws SQLException, InternalRepositoryException {
        String sql = rewriteQuery("select {v.ITEM_ID}, {v.STATE_ID}, {v.CONFIG_ID}, {v.IS_CURRENT}, {v.CREATED}, {v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CURRENT_UUID}, {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID}\n" +
                "from {REPOSITORY.VERSION v}\n" +
                "where {v.ITEM_ID} = ? and {v.ITEM_TYPE_DBID} = ? and {v.CONFIG_ID} = ?\n" +
                "and {v.CREATED} <= ?\n" +
                "and not exists (select 1 from {repository.VERSION} where {ITEM_ID} = {v.ITEM_ID} and " +
                        "{CONFIG_ID} = {v.CONFIG_ID} and " +
                        "{CREATED} > {v.CREATED} and {CREATED} <= ?)\n" +
                "and {v.IS_CURRENT} in (0,1)");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, itemHandle.getItemId().getUuidValue());
            ps.setInt(2, getItemTypeDbid(itemHandle));
            ps.setString(3, baselineParentStreamIdStr);
            // The same timestamp bounds both the outer row and the inner subquery, so both
            // parameters must stay equal.
            provider.setTimestampArg(ps, 4, baselineTimestamp);
            provider.setTimestampArg(ps, 5, baselineTimestamp);
            try (ResultSet rs = ps.executeQuery()) {
                RowData currCurRowData = getRowDataFromSingleResultSet(rs);
                try {
                    if (currCurRowData != null && rs.next()) {
                        StringBuilder msg = new StringBuilder();
                        msg.append("Query should have only returned one row");
                        msg.append(" for ").append(itemHandle); //$NON-NLS-1$
                        msg.append(" in baseline parent ").append(baselineParentStreamIdStr); //$NON-NLS-1$
                        msg.append(" and timestamp ").append(baselineTimestamp); //$NON-NLS-1$
                        throw new InternalRepositoryException(msg.toString());
                    }
                } catch (SQLException e) {
                    //NOP: other than checking that nothing follows
                }
                return currCurRowData;
            }
        }
    }


    /**
     * Looks up the item's current row within a composite; the parameter order must match the
     * statement built by CompositeTables.
     */
    private RowData getRowDataForCurrentItemInComposite(Connection connection,
            IConfigurationAwareItemHandle itemHandle, String compositeId)
            throws InternalRepositoryException, SQLException {
        CompositeTables composites = CompositeTables.getInstance();
        String sql = composites.buildSqlSelectInComposite("= ?",  //$NON-NLS-1$
                getItemTypeDbid(itemHandle),
                getLogicalColumnNames());
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, compositeId);
            ps.setInt(2, getItemTypeDbid(itemHandle));
            ps.setString(3, itemHandle.getItemId().getUuidValue());
            try (ResultSet rs = ps.executeQuery()) {
                return getRowDataFromSingleResultSet(rs);
            }
        }
    }


    /**
     * Like the composite lookup above but matched by state id instead of item id.
     */
    private RowData getRowDataForItemStateInComposite(Connection connection,
            IConfigurationAwareItemHandle itemHandle, String compositeId)
            throws InternalRepositoryException, SQLException {
        CompositeTables composites = CompositeTables.getInstance();
        String sql = composites.buildSqlSelectStatesInComposite("= ?",  //$NON-NLS-1$
                getItemTypeDbid(itemHandle),
                getLogicalColumnNames());
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, compositeId);
            ps.setInt(2, getItemTypeDbid(itemHandle));
            ps.setString(3, itemHandle.getStateId().getUuidValue());
            try (ResultSet rs = ps.executeQuery()) {
                return getRowDataFromSingleResultSet(rs);
            }
        }
    }


    private RowData getRowDataForItemStateInStreamOrChangeSet(Connection connection,
            IConfigurationAwareItemHandle stateHandle,
            String configIdStr)
            throws SQLException, InternalRepositoryException {
        // If more than one row for a state, pick latest timestamp
        String topN = provider.topNClause(1);
        String smallN = provider.fetchFirstNRowsClause(1);
        // Ordering by creation time descending with a limit of one returns the newest row when the
        // same state appears several times.
        String sql = String.format("select %s%s from %s where %s=? and %s=? and %s=? and %s=? and %s in (0,1) order by %s desc %s", //$NON-NLS-1$
                topN,
                sqlGenRowDataAllColumnsForSelect(),
                versionTable.getQualifiedName(),
                getTableColumnName("ITEM_ID"), //$NON-NLS-1$
                getTableColumnName("STATE_ID"), //$NON-NLS-1$
                getTableColumnName("ITEM_TYPE_DBID"), //$NON-NLS-1$
                getTableColumnName("CONFIG_ID"), //$NON-NLS-1$
                getTableColumnName("IS_CURRENT"), //$NON-NLS-1$
                getTableColumnName("CREATED"), //$NON-NLS-1$
                smallN);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, stateHandle.getItemId().getUuidValue());
            ps.setString(2, stateHandle.getStateId().getUuidValue());
            ps.setInt(3, getItemTypeDbid(stateHandle));
            ps.setString(4, configIdStr);
            try (ResultSet rs = ps.executeQuery()) {
                return getRowDataFromSingleResultSet(rs);
            }
        }
    }


	/**
	 * Finds the version row for the given item state that was visible in the baseline of the given
	 * parent stream at the given time.
	 */
	private RowData getRowDataForItemStateInBaseline(Connection conn, IConfigurationAwareItemHandle stateHandle, String parentStreamId, Timestamp timestamp)
			throws SQLException, InternalRepositoryException {
		// Each provider supplies its own way of limiting rows, either a top-N hint after "select"
		// or a fetch-first clause at the end; both are placed in the query and at most one is
		// expected to be non-empty.
		String hint = provider.topNClause(1);
		String fetchFirstNRowsClause = provider.fetchFirstNRowsClause(1);
		// Selects the newest row for this item state in the parent stream created at or before the
		// baseline time; ordering by CREATED descending with a single-row limit makes that row the
		// one in effect at the baseline.
		String getExistingRowSQL = String.format(
				"select %s%s from %s where %s=? and %s=? and %s=? and %s=? and %s<=? and %s in (0,1) order by %s desc %s",
				hint, sqlGenRowDataAllColumnsForSelect(), versionTable.getQualifiedName(),
				getTableColumnName("ITEM_ID"),
				getTableColumnName("STATE_ID"),
				getTableColumnName("ITEM_TYPE_DBID"),
				getTableColumnName("CONFIG_ID"),
				getTableColumnName("CREATED"),
				getTableColumnName("IS_CURRENT"),
				getTableColumnName("CREATED"),
				fetchFirstNRowsClause);
		try (PreparedStatement ps = conn.prepareStatement(getExistingRowSQL);) {
			ps.setString(1, stateHandle.getItemId().getUuidValue());
			ps.setString(2, stateHandle.getStateId().getUuidValue());
			ps.setInt(3, getItemTypeDbid(stateHandle));
			ps.setString(4, parentStreamId);
			// The timestamp is set through the provider rather than directly so that each database
			// gets the timestamp form it expects.
			provider.setTimestampArg(ps, 5, timestamp);
			try (ResultSet rs = ps.executeQuery();) {
				// Expects at most one row because of the single-row limit.
				return getRowDataFromSingleResultSet(rs);
			}
		}
	}


	/**
	 * Inserts one version row for a stream or change set.
	 */
	private void insertStreamOrChangeSetRow(Connection conn, String itemId, String stateId, String streamId,
			String changeSetId, String contributorId, Timestamp created, String currentRowId, boolean isCurrent,
			boolean isDeleted, int itemTypeDbid) throws SQLException, TeamRepositoryException {
		String insertSql = getSqlInsertStreamRow();
		try (PreparedStatement ps = conn.prepareStatement(insertSql);) {
			// Parameter order must match the column order in the insert statement from
			// getSqlInsertStreamRow.
			int index = 1;
			ps.setString(index++, itemId);
			ps.setString(index++, stateId);
			ps.setString(index++, streamId);
			ps.setString(index++, changeSetId);
			ps.setString(index++, contributorId);
			provider.setTimestampArg(ps, index++, created);
			ps.setString(index++, currentRowId);
			ps.setBoolean(index++, isCurrent);
			ps.setBoolean(index++, isDeleted);
			ps.setInt(index++, itemTypeDbid);
			int rowCount = ps.executeUpdate();
			// Exactly one row must be inserted; any other count is reported as an error rather
			// than being ignored.
			if (rowCount != 1) {
				throw new TeamRepositoryException("Unexpected row count: " + rowCount);
			}
		}
	}


	/**
	 * Clears the current flag on the item's current row in the given stream. Returns true when one
	 * row was changed and false when none was; SQL errors are wrapped as internal exceptions.
	 */
	private boolean removeCurrentFlagFromState(IConfigurationAwareItemHandle stateHandle, UUID streamId,
			Connection conn) throws InternalRepositoryException {
		// A fresh row id is written in the same update that clears the current flag, so the
		// cleared row gets an id of its own.
		String newRowId = UUID.generate().getUuidValue();
		try (PreparedStatement s = conn.prepareStatement(getSqlUpdateCurrentFlag())) {
			int index = 1;
			s.setString(index++, newRowId);
			s.setString(index++, stateHandle.getItemId().getUuidValue());
			s.setInt(index++, getItemTypeDbid(stateHandle));
			s.setString(index++, streamId.getUuidValue());
			int rowCount = s.executeUpdate();
			// A count of 0 means the item had no current row in the stream, and the method returns
			// false. More than one means the table broke the rule that each item has one current
			// row per stream.
			switch (rowCount) {
			case 0:
				return false;
			case 1:
				break;
			default:
				throw new InternalRepositoryException("Should not be two current states; found " + rowCount);
			}
		} catch (SQLException ex) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
		}
		return true;
	}


	/**
	 * Gets the total number of versions in the configuration.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of versions in the configuration.
	 * @throws TeamRepositoryException repository exception
	 * @throws InvalidConfigurationException if the configuration is not a supported type.
	 */
	public int getTotalVersionsInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		// Runs inside CounterHelper so the call is recorded under this class and method name in
		// the counter service.
		return CounterHelper.call(counterService, "VersionTable", "getTotalVersionsInConfiguration", new CounterHelper.Callable<Integer, TeamRepositoryException>() {
			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int totalVersions = 0;

				try {
					totalVersions = getTotalVersionsInConfigurationForTable(connection, configuration);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				return totalVersions;
			}
		});
	}


	/**
	 * Gets the total number of versions in the configuration by querying
	 * the version table.
	 * @param connection The connection.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of versions in the configuration.
	 * @throws SQLException database exception
	 * @throws InvalidConfigurationException if the configuration is not a supported type.
	 */
	private int getTotalVersionsInConfigurationForTable(Connection connection, IConfiguration configuration) throws SQLException, InvalidConfigurationException {

		int totalVersions = 0;

		// A baseline has no rows of its own; its versions are counted from the parent stream's
		// rows up to the baseline's creation time.
		if (configuration.isBaseline()) {
			totalVersions = getTotalVersionsInBaselineForTable(connection, configuration);
		} else if (configuration.isStream() || configuration.isChangeSet()) {
			// For stream and change set configurations, we use an SQL query against the
			// version table.
			totalVersions = getTotalVersionsInStreamOrChangeSetForTable(connection, configuration);
		} else {
			// Not supported
			throw InvalidConfigurationException.unsupportedType(configuration);
		}


		return totalVersions;
	}


	/**
	 * Gets the earliest timestamp in the configuration.
	 * @param connection Connection, must not be null.
	 * @param configuration Configuration, must not be null.
	 * @return the earliest timestamp, or null if the configuration is empty.
	 * @throws IllegalArgumentException If the configuration type is not supported.
	 * @throws TeamRepositoryException repository exception
	 */
	public Timestamp getEarliestTimestampInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getEarliestTimestampInConfiguration", new CounterHelper.Callable<Timestamp, TeamRepositoryException>() {
			@Override
			public Timestamp call(CounterHelper helper) throws TeamRepositoryException {
				// Only the connection is checked before the counted call; the configuration is
				// checked here, inside it.
				Preconditions.checkArgument(configuration != null, "configuration must not be null");

				try {
					if (configuration.isStream() || configuration.isChangeSet()) {
						return getEarliestTimestampInStreamOrChangeSet(connection, configuration);
					} else if (configuration.isBaseline()) {
						return getEarliestTimestampInBaseline(connection, configuration);
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				// Reached only when the configuration is none of stream, change set or baseline;
				// the branches above return for those types.
				throw new IllegalArgumentException("configuration must be a stream, baseline, or change set configuration");
			}
		});
	}


	/**
	 * Gets the earliest timestamp in the stream or change set.
	 * @param connection Connection, must not be null.
	 * @param streamOrChangeSet Stream or change set, must not be null.
	 * @return the earliest timestamp, or null if the configuration is empty.
	 * @throws SQLException database exception
	 * @throws IllegalArgumentException If the configuration is not a stream or change set.
	 */
	private Timestamp getEarliestTimestampInStreamOrChangeSet(Connection connection, IConfiguration streamOrChangeSet) throws SQLException {
		Preconditions.checkArgument(streamOrChangeSet != null, "streamOrChangeSet must not be null");
		Preconditions.checkArgument(streamOrChangeSet.isStream() || streamOrChangeSet.isChangeSet());

		try (PreparedStatement statement = connection.prepareStatement(rewriteQuery("select min({CREATED}) from {repository.VERSION} where {CONFIG_ID} = ?"));) {
			statement.setString(1, streamOrChangeSet.getItemId().getUuidValue());

			try (ResultSet result = statement.executeQuery();) {
				// min() always yields one row, so an empty configuration gives a SQL NULL there,
				// and the provider is expected to return that as null.
				if (result.next()) {
					return provider.getTimestamp(result, 1);
				}
			}
		}

		return null;
	}


	/**
	 * Gets the earliest time stamp in the baseline.
	 * @param connection Connection, must not be null.
	 * @param baseline Baseline, must not be null.
	 * @return the earliest timestamp in the baseline.
	 * @throws SQLException database exception
	 * @throws IllegalArgumentException If the configuration is not a baseline.
	 */
	private Timestamp getEarliestTimestampInBaseline(Connection connection, IConfiguration baseline) throws SQLException {
		Preconditions.checkArgument(baseline != null, "baseline must not be null");
		Preconditions.checkArgument(baseline.isBaseline());

		try (PreparedStatement statement = connection.prepareStatement(rewriteQuery("select min({CREATED}) from {repository.VERSION} where {CONFIG_ID} = ? and {CREATED} <= ?"));) {
			// A baseline is read from its parent stream's rows created at or before the baseline's
			// creation time.
			statement.setString(1, baseline.getParent().getItemId().getUuidValue());
			provider.setTimestampArg(statement, 2, baseline.getCreationTime());

			try (ResultSet result = statement.executeQuery();) {
				if (result.next()) {
					return provider.getTimestamp(result, 1);
				}
			}
		}

		return null;
	}


	/**
	 * Gets the total number of non-deleted and deleted versions in the configuration.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of non-deleted and deleted versions in the configuration.
	 * @throws TeamRepositoryException repository exception
	 */
	public int getActiveAndInactiveVersionsInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getActiveAndInactiveVersionsInConfiguration", new CounterHelper.Callable<Integer, TeamRepositoryException>() {

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int allVersions = 0;

				try {
					// Unlike getTotalVersionsInConfiguration, an unsupported configuration type is
					// not rejected here and gives 0.
					if (configuration.isBaseline()) {
						allVersions = getTotalVersionsInBaselineForTable(connection, configuration);
					}

					if (configuration.isStream() || configuration.isChangeSet()) {
						// Uses the count query that includes deleted rows, whereas
						// getTotalVersionsInConfiguration counts with
						// getSqlCountRowsInStreamOrChangeSet.
						String sql = getAllSqlCountRowsInStreamOrChangeSet();
						allVersions = queryCount(connection, sql, configuration.getItemId().getUuidValue());
					}
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return allVersions;
			}
		});
	}


	/**
	 * Gets the total number of versions in the repository.
	 * @return the total number of versions in the repository.
	 * @throws TeamRepositoryException repository exception
	 */
	public int getTotalVersionsInRepository(final Connection connection) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getTotalVersionsInRepository", new CounterHelper.Callable<Integer, TeamRepositoryException>() {

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int totalVersions = 0;

				try {
					// A null argument leaves the statement without parameters, which matches a
					// whole-table count.
					totalVersions = queryCount(connection, getSqlCountRowsInVersionTable(), null);
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return totalVersions;
			}
		});
	}



	/**
	 * @param connection The connection.
	 * @param configuration The configuration to check.
	 * @return the total number of versions in the baseline.
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInBaselineForTable(Connection connection, IConfiguration configuration) throws SQLException {
		Timestamp baselineTimestamp = configuration.getCreationTime();

		return getTotalVersionsInBaselineForTable(connection, configuration.getParent().getItemId().getUuidValue(), baselineTimestamp, null);
	}


	/**
	 * @param connection The connection.
	 * @param configuration The configuration to check.
	 * @return the total number of versions in the stream or change set.
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInStreamOrChangeSetForTable(Connection connection, IConfiguration configuration) throws SQLException {
		String sql = getSqlCountRowsInStreamOrChangeSet();
		return queryCount(connection, sql, configuration.getItemId().getUuidValue());
	}


	/**
	 * Queries the count of rows
	 * @param connection the connection
	 * @param sql the query
	 * @param arg1 the UUID to query for.
	 * @return the count of all rows in the table for the UUID.
	 * @throws SQLException database exception
	 */
	private int queryCount(Connection connection, String sql, String arg1) throws SQLException {
		try (PreparedStatement s = connection.prepareStatement(sql);) {
			// A null arg1 means the query takes no parameter.
			if (arg1 != null) {
				s.setString(1, arg1);
			}
			try (ResultSet rs = s.executeQuery();) {
				// An aggregate count always returns one row, so the result of next() is not
				// checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}


	/**
	 * @param connection  The connection.
	 * @param parentStreamUUID the stream for the baseline
	 * @param timestamp the timestamp of the baseline
	 * @param itemTypesDbidsToExclude a list of item type dbids whose rows are excluded
	 *
	 * @return total number of rows for the baseline excluding rows matching the item type dbids
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInBaselineForTable(Connection connection, String parentStreamUUID, Timestamp timestamp, List<Integer> itemTypesDbidsToExclude) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(getSqlCountRowsInBaseline(itemTypesDbidsToExclude));) {
			int index = 1;
			ps.setString(index++, parentStreamUUID);
			// The baseline count query uses the baseline timestamp twice, so it is bound twice in
			// a row. The excluded item type dbids follow in list order.
			provider.setTimestampArg(ps, index++, timestamp);
			provider.setTimestampArg(ps, index++, timestamp);
			// A null or empty exclusion list binds nothing further, which must match the SQL built
			// by getSqlCountRowsInBaseline for the same list.
			if (itemTypesDbidsToExclude != null && !itemTypesDbidsToExclude.isEmpty()) {
				for (int itemTypeDbId : itemTypesDbidsToExclude) {
					ps.setInt(index++, itemTypeDbId);
				}
			}

			try (ResultSet rs = ps.executeQuery();) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}


	/**
	 * Returns the predecessor configurations for the given state, each paired with a timestamp which represents
	 * when the state got into that configuration. Rows without a predecessor configuration are skipped.
	 * @param connection The connection
	 * @param stateHandle The state
	 * @param configuration The configuration to search
	 * @return a list of configurations, containing the configuration and a timestamp.
	 * @throws TeamRepositoryException repository exception; an ItemNotFoundException if the state was not found
	 * in the configuration
	 */
	public List<ConfigurationAndTimestamp> getPredecessorConfigurations(final Connection connection, final IConfigurationAwareItemHandle stateHandle, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getPredecessorConfigurations", new CounterHelper.Callable<List<ConfigurationAndTimestamp>, TeamRepositoryException>() {

			@Override
			public List<ConfigurationAndTimestamp> call(CounterHelper helper) throws TeamRepositoryException {
				String sql;
				if (configuration.isBaseline()) {
					sql = getSqlFetchPreviousConfigIdForStateOnBaseline();
				} else if (configuration.isStreamOrAggregateStream()) {
					sql = getSqlFetchPreviousConfigIdForStateOnStream();
				} else if (configuration.isChangeSet()) {
					sql = getSqlFetchPreviousConfigIdForStateOnChangeSet();
				} else {
					throw InvalidConfigurationException.unsupportedType(configuration);
				}

				// Predecessor lists are expected to be short, so a small starting capacity is
				// used.
				List<ConfigurationAndTimestamp> configList = new ArrayList<ConfigurationAndTimestamp>(4);

				try {
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						int index = 1;
						ps.setString(index++, stateHandle.getStateId().getUuidValue());
						ps.setInt(index++, getItemTypeDbid(stateHandle));

						if (configuration.isBaseline()) {
							ps.setString(index++, configuration.getParent().getItemId().getUuidValue());
							provider.setTimestampArg(ps, index++, configuration.getCreationTime());
						} else if (configuration.isStreamOrAggregateStream()) {
							ps.setString(index++, configuration.getItemId().getUuidValue());
						} else {
							// Change sets bind their own id, then the parent's id, then their own
							// id again, matching the placeholders in the change-set query.
							assert configuration.isChangeSet();
							ps.setString(index++, configuration.getItemId().getUuidValue());
							ps.setString(index++, configuration.getParent().getItemId().getUuidValue());
							ps.setString(index++, configuration.getItemId().getUuidValue());
						}

						try (ResultSet rs = ps.executeQuery();) {
							// Tracks whether any row matched, separately from the result list,
							// because rows with a null predecessor add nothing to the list but
							// still show that the state is present.
							boolean foundAResult = false;
							while (rs.next()) {
								foundAResult = true;
								String prevConfigId = rs.getString(1);
								// A null predecessor means this row has no earlier configuration;
								// it is skipped rather than added.
								if (prevConfigId == null) {
									continue;
								}
								Timestamp ts = provider.getTimestamp(rs, 2);
								ConfigurationHandle handle = getHandleForConfigId(prevConfigId);
								ConfigurationAndTimestamp entry = new ConfigurationAndTimestamp(handle, ts);
								configList.add(entry);
							}
							// No rows at all means the state is not in the configuration; this
							// differs from an empty list, which means the state was found but has
							// no predecessors.
							if (!foundAResult) {
								throw new ItemNotFoundException("The state " + stateHandle + " was not found in the configuration " + configuration);
							}
						}
					}
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return configList;
			}
		});
	}


    /**
     * Records the predecessor by replacing the item's current row in the given stream or change
     * set with a new row that names the predecessor. The new row gets a fresh timestamp keyed to
     * the current configuration.
     */
    public void setPredecessorConfiguration(final Connection connection, final IConfigurationAwareItemHandle itemHandle, final IConfigurationHandle currentConfiguration, final IConfigurationHandle predecessorConfiguration)
    	throws TeamRepositoryException
    {
    	Preconditions.checkArgument(connection != null, "Connection must not be null");
    	// The work runs through CounterHelper so the call is counted under this class and method
    	// name.
    	CounterHelper.run(counterService, "VersionTable", "setPredecessorConfiguration", new CounterHelper.Runnable<TeamRepositoryException>() {
    		public void run(CounterHelper counterHelper) throws TeamRepositoryException {
                try {
                    String currentConfigurationIdString = currentConfiguration.getItemId().getUuidValue();
                    RowData rowDataForCurrentState = getRowDataForCurrentItemInStreamOrChangeSet(connection, itemHandle, currentConfigurationIdString);
                    // A missing current row ends the call before anything is changed, so no flag
                    // is cleared without a row being inserted.
                    if (rowDataForCurrentState == null)
                        throw new ItemNotFoundException(itemHandle); 
                    // The current row is located before its current flag is cleared, so the
                    // replacement row copies the same state, change set, contributor, ignored,
                    // internal and type values; reversing these steps would leave nothing to find.
                    removeCurrentFlagFromState(itemHandle, currentConfiguration.getItemId(), connection);
                    String itemIdString = itemHandle.getItemId().getUuidValue();
                    // Insert a new row for the current state that records the predecessor configuration
                    insertStreamOrChangeSetRow(connection, itemIdString,
                        rowDataForCurrentState.stateId,
                        currentConfigurationIdString,
                        rowDataForCurrentState.changeSetId,
                        rowDataForCurrentState.contributorId,
                        UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(currentConfiguration.getItemId()),
                        predecessorConfiguration.getItemId().getUuidValue(),
                        rowDataForCurrentState.ignored,
                        rowDataForCurrentState.internal,
                        rowDataForCurrentState.itemTypeDbid);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapInternalException(e);
                }	
    		}
    	});
    }


    /**
     * Returns the configuration from the first row of the earliest-stream query for this state,
     * which binds the type dbid and then the state id. If the query returns no rows,
     * ItemNotFoundException is thrown.
     */
    public IConfigurationHandle getOriginalStreamForState(final Connection connection, final IConfigurationAwareItemHandle stateHandle)
    	throws TeamRepositoryException
    {
    	Preconditions.checkArgument(connection != null, "Connection must not be null");
    	return CounterHelper.call(counterService, "VersionTable", "getOriginalStreamForState", new CounterHelper.Callable<IConfigurationHandle, TeamRepositoryException>() {
    		public IConfigurationHandle call(CounterHelper counterHelper) throws TeamRepositoryException {
    	        try {
    	            try (PreparedStatement ps = connection.prepareStatement(getSqlEarliestStreamForState())) {
    	                ps.setInt(1, getItemTypeDbid(stateHandle));
    	                ps.setString(2, stateHandle.getStateId().getUuidValue());
    	                try (ResultSet rs = ps.executeQuery()) {
		                    if (rs.next()) {
		                        String configIdString = rs.getString(1);
		                        return getHandleForConfigId(configIdString);
		                    }
		                    throw new ItemNotFoundException("State not found in version table " + versionTable.getQualifiedName(), stateHandle); //$NON-NLS-1$
    	                }
    	            }
    	        } catch (SQLException e) {
    	            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
    	        }
    		}
    	});
    }


    @SuppressWarnings("unchecked")
    public <T extends IConfigurationAwareItemHandle> Map<IConfigurationHandle, List<ItemHistoryRecord<T>>> getItemHistory(final Connection connection, final T itemHandle, final IConfiguration[] configurations, final Table configurationTable, final Table subconfigurationTable)
    throws TeamRepositoryException {
    	Preconditions.checkArgument(connection != null, "Connection must not be null");
        return CounterHelper.call(counterService, "VersionTable", "getItemHistory", new CounterHelper.Callable<Map<IConfigurationHandle,List<ItemHistoryRecord<T>>>,TeamRepositoryException>() {

			@Override
			public Map<IConfigurationHandle, List<ItemHistoryRecord<T>>> call(CounterHelper helper) throws TeamRepositoryException {
		        // At most 1000 configurations are expected, since each one adds a placeholder to
		        // the IN lists below. This is checked only when assertions are enabled.
		        assert configurations.length <= MAX_IN_CLAUSE_LENGTH;
		        helper.setValueSize("configurations", configurations);
		        List<IConfiguration> streamsAndChangeSets = null;
		        List<IConfiguration> baselines = null;
		        // Configurations are split into baselines and streams or change sets because each
		        // group is read from a different table. Any other kind stops the whole call before
		        // a query runs.
		        for (IConfiguration configuration : configurations) {
		            if (configuration.isBaseline()) {
		                if (baselines == null)
		                    baselines = new LinkedList<IConfiguration>();
		                baselines.add(configuration);
		            }
		            else if (configuration.isStream() || configuration.isChangeSet()) {
		                if (streamsAndChangeSets == null)
		                    streamsAndChangeSets = new LinkedList<IConfiguration>();
		                streamsAndChangeSets.add(configuration);
		            }
		            else
		                throw InvalidConfigurationException.unsupportedType(configuration);
		        }
		
		        
		// Return value
		        Map<IConfigurationHandle, List<ItemHistoryRecord<T>>> histories = 
		                new TreeMap<IConfigurationHandle, List<ItemHistoryRecord<T>>>(new Comparator<IConfigurationHandle>() {
		                   public int compare(IConfigurationHandle o1, IConfigurationHandle o2) {
		                    return o1.getItemId().compareTo(o2.getItemId());
		                }});
		        int historyCount = 0;
		        // A group with no members issues no query, so an empty array returns an empty map.
		        if (streamsAndChangeSets != null) {
		            try {
		                try (PreparedStatement ps = connection.prepareStatement(getSqlGetItemHistoryInStreamsOrChangeSets(subconfigurationTable, streamsAndChangeSets.size()))) {
		                    // Set query args - item
		                    int i = 1;
		                    ps.setString(i++, itemHandle.getItemId().getUuidValue());
		                    // Streams and change sets bind the item id first and the type dbid
		                    // second. The baseline query below binds them the other way round, so
		                    // each order must match its own SQL.
		                    ps.setInt(i++, getItemTypeDbid(itemHandle));
		                    // subselect args
		                    for (IConfiguration streamOrChangeSet : streamsAndChangeSets) {
		                        // One placeholder is bound per stream or change set, after the two
		                        // item arguments, matching the count passed when the SQL was
		                        // built.
		                        ps.setString(i++, streamOrChangeSet.getItemId().getUuidValue());
		                    }
		                    try (ResultSet rs = ps.executeQuery()) {
		                        // Read result set       
		                        while (rs.next()) {
		                            // Process next row
		                            String configId = rs.getString(1);
		                            IConfigurationHandle configuration = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(configId), null);
		                            String stateId = rs.getString(2);
		                            T stateHandle = (T) createHandleWithState(itemHandle, UUID.valueOf(stateId));
		                            int isCurrent = rs.getInt(3);
		                            // A current-flag value of 2 marks the state as deleted at that
		                            // point in the history; any other value counts as not deleted.
		                            boolean isDeleted = isCurrent == 2;
		                            Timestamp timestamp = provider.getTimestamp(rs, 4);
		                            String prevConfigId = rs.getString(5);
		                            // A null predecessor column means the row records no
		                            // predecessor configuration.
		                            ConfigurationHandle previousConfiguration = prevConfigId == null ? null : getHandleForConfigId(prevConfigId);
		                            
		                            // Add to history
		                            List<ItemHistoryRecord<T>> history = histories.get(configuration);
		                            // The list for a configuration is created the first time a row
		                            // for it appears, so configurations with no rows have no entry
		                            // in the map.
		                            if (history == null) {
		                                history = new ArrayList<ItemHistoryRecord<T>>();
		                                histories.put(configuration, history);
		                            }
		                            String changeSetId = rs.getString(6);
		                            // The change set column holds the marker string instead of SQL
		                            // null when there is no change set; the marker maps to a null
		                            // handle. A real SQL null here would throw, because equals is
		                            // called on the value read.
		                            IChangeSetHandle changeSetHandle = changeSetId.equals("__________________NULLA") ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetId), null);
		                            String contributorId = rs.getString(7);
		                            // The contributor column uses the same marker string as the
		                            // change set column for "none" and maps it to a null handle.
		                            IContributorHandle contributorHandle = contributorId.equals("__________________NULLA") ? null : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorId), null);
		                            ItemHistoryRecord<T> itemHistoryRecord = new ItemHistoryRecord<T>(stateHandle, configuration, changeSetHandle, contributorHandle, timestamp, isDeleted, previousConfiguration);
		                            history.add(itemHistoryRecord);
		                            historyCount++;
		                        } 
		                    }
		                }
		            } catch (SQLException e) {
		                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		            }
		        }
		        if (baselines != null) {
		            try {
		                try (PreparedStatement ps = connection.prepareStatement(getSqlGetItemHistoryInBaselines(baselines.size()))) {
		                    // Set query args - item
		                    int i = 1;
		                    // The type dbid comes before the item id here, the reverse of the
		                    // stream and change set query.
		                    ps.setInt(i++, getItemTypeDbid(itemHandle));
		                    ps.setString(i++, itemHandle.getItemId().getUuidValue());
		                    // subselect args
		                    for (IConfiguration baseline : baselines) {
		                        // One placeholder is bound per baseline, in list order, after the
		                        // two item arguments; the SQL is built for baselines.size()
		                        // placeholders.
		                        ps.setString(i++, baseline.getItemId().getUuidValue());
		                    }
		                    try (ResultSet rs = ps.executeQuery()) {
		                        // Read result set
		                        while (rs.next()) {
		                            // Process next row
		                            String baselineId = rs.getString(1);                    
		                            IConfigurationHandle baselineHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(baselineId), null);
		                            String stateId = rs.getString(2);
		                            T stateHandle = (T) createHandleWithState(itemHandle, UUID.valueOf(stateId));
		                            int isCurrent = rs.getInt(3);
		                            boolean isDeleted = isCurrent == 2;
		                            Timestamp timestamp = provider.getTimestamp(rs, 4);
		                            String prevConfigId = rs.getString(5);
		                            ConfigurationHandle previousConfiguration = prevConfigId == null ? null : getHandleForConfigId(prevConfigId);
		                            
		                            // Add to history
		                            List<ItemHistoryRecord<T>> history = histories.get(baselineHandle);
		                            if (history == null) {
		                                history = new ArrayList<ItemHistoryRecord<T>>();
		                                histories.put(baselineHandle, history);
		                            }
		                            String changeSetId = rs.getString(6);
		                            IChangeSetHandle changeSetHandle = changeSetId.equals("__________________NULLA") ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetId), null);
		                            String contributorId = rs.getString(7);
		                            IContributorHandle contributorHandle = contributorId.equals("__________________NULLA") ? null : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorId), null);
		                            ItemHistoryRecord<T> itemHistoryRecord = new ItemHistoryRecord<T>(stateHandle, baselineHandle, changeSetHandle, contributorHandle, timestamp, isDeleted, previousConfiguration);
		                            history.add(itemHistoryRecord);
		                            historyCount++;
		                        }
		                    }
		                }
		            } catch (SQLException e) {
		                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		            }
		        }
		        helper.setValue("historyCount", historyCount);
		        return histories;
			}
        	
        });
    }

    
    /**
     * Results list streams and change sets first, then baselines, each in database order; a
     * configuration found by both queries appears twice.
     */
    public List<IConfigurationHandle> getConfigurationsContainingItemHistory(final Connection connection, final IConfigurationAwareItemHandle itemHandle, final Set<ConfigurationQueryType> configurationQueryTypes, final Table configTable)
    	throws TeamRepositoryException 
    {
    	Preconditions.checkArgument(connection != null, "Connection must not be null");
    	return CounterHelper.call(counterService, "VersionTable", "getConfigurationsContainingItemHistory", new CounterHelper.Callable<List<IConfigurationHandle>, TeamRepositoryException>() {
    		public List<IConfigurationHandle> call(CounterHelper counterHelper) throws TeamRepositoryException {
    	        // With Preconditions, an empty or null set already fails here, so the explicit
    	        // check below never throws for such input.
    	        Preconditions.checkArgument(configurationQueryTypes != null && !configurationQueryTypes.isEmpty(), "configurationQueryTypes must not be null or empty");
    	        if (configurationQueryTypes == null || configurationQueryTypes.isEmpty())
    	        	throw new IllegalArgumentException("null or empty configurationQueryTypes");
    	        counterHelper.setValueSize("configurationQueryTypes", configurationQueryTypes);
    	        try {
    	            String itemId = itemHandle.getItemId().getUuidValue();
    	            int itemTypeDbid = getItemTypeDbid(itemHandle);
    	            List<IConfigurationHandle> result = new LinkedList<IConfigurationHandle>();
    	            // Both the stream query and the change set query run through one statement,
    	            // whose SQL depends on which of the two types the set requests.
    	            if (includesStreamsOrChangeSets(configurationQueryTypes)) {
    	            	try (PreparedStatement ps = connection.prepareStatement(getSqlStreamsAndChangeSetsContainingItemHistory(configurationQueryTypes))) {
    	                    // Set query args - item
    	                    ps.setInt(1, itemTypeDbid);
    	                    ps.setString(2, itemId);
    	                    try (ResultSet rs = ps.executeQuery()) {
    	                        while (rs.next()) {
    	                            String configIdString = rs.getString(1);
    	                            result.add(getHandleForConfigId(configIdString));
    	                        }
    	                    }
    	            	}
    	            }
    	            if (configurationQueryTypes.contains(ConfigurationQueryType.BASELINE)) {
    	            	try (PreparedStatement ps = connection.prepareStatement(getSqlBaselinesContainingItemHistory())) {
    	                    // Set query args - item
    	                    ps.setInt(1, itemTypeDbid);
    	                    ps.setString(2, itemId);
    	                    try (ResultSet rs = ps.executeQuery()) {
    	                        while (rs.next()) {
    	                            String configIdString = rs.getString(1);
    	                            result.add(getHandleForConfigId(configIdString));
    	                        }
    	                    }
    	            	}
    	            }
    	            return result;
    	        } catch (SQLException e) {
    	            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
    	        }
    		}
    	});
    }


    /**
     * True when the set asks for streams, change sets, or both.
     */
    private boolean includesStreamsOrChangeSets(Set<ConfigurationQueryType> configurationQueryTypes) {
        if (!configurationQueryTypes.contains(ConfigurationQueryType.STREAM) &&!configurationQueryTypes.contains(ConfigurationQueryType.CHANGE_SET))
            return false;
        return true;
    }


	public List<IConfigurationHandle> getConfigurationsContainingItem(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
			final Set<ConfigurationQueryType> configurationQueryTypes,
			final boolean findState,
			final Table configTable) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        return CounterHelper.call(this.counterService, "VersionTable", "getConfigurationsContainingItem", new CounterHelper.Callable<List<IConfigurationHandle>, TeamRepositoryException>() {
            @Override
            public List<IConfigurationHandle> call(CounterHelper counter) throws TeamRepositoryException {
		// Checked inside the counter callback, so the failure happens within the counted call.
		if (configurationQueryTypes == null || configurationQueryTypes.isEmpty()) {
			throw new IllegalArgumentException("null or empty configurationQueryTypes"); //$NON-NLS-1$
		}
                counter.setValueSize("configurationQueryTypes", configurationQueryTypes);
		List<IConfigurationHandle> result = new LinkedList<IConfigurationHandle>();
		// findState chooses the query family: by state id, the configurations holding that exact
		// state; by item id, those holding any state of the item.
		final String itemIdOrStateId = findState ? itemHandle.getStateId().getUuidValue() : itemHandle.getItemId().getUuidValue();
		try {
			// Get the streams and change sets that contain the item
			if (includesStreamsOrChangeSets(configurationQueryTypes)) {
				final String sql;
				if (findState) {
					sql = getSqlStreamsAndChangeSetsContainingState(configurationQueryTypes);
				} else {
					sql = getSqlStreamsAndChangeSetsContainingItem(configurationQueryTypes);
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					// This SQL takes the item or state id first, then the item type dbid.
					st.setString(columnIndex++, itemIdOrStateId);
					st.setInt(columnIndex++, getItemTypeDbid(itemHandle));
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							// The results are not deduplicated, so a configuration returned by
							// both queries appears twice.
							result.add(getHandleForConfigId(rs.getString(1)));
						}
					}
				}
			}
			// Get the baselines that contain the item
			if (configurationQueryTypes.contains(ConfigurationQueryType.BASELINE)) {
				final String sql;
				if (findState) {
					sql = getSqlBaselinesContainingState();
				} else {
					sql = getSqlBaselinesContainingItem();
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					st.setString(columnIndex++, itemIdOrStateId);
					st.setInt(columnIndex++, getItemTypeDbid(itemHandle));
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							result.add(getHandleForConfigId(rs.getString(1)));
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return result;
            }});
	}


	public List<IComponentHandle> getComponentsContainingItem(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
			final Set<ConfigurationQueryType> configurationQueryTypes,
			final boolean findState,
			final Table configTable,
			final Table componentTable) throws TeamRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getComponentsContainingItem", new CounterHelper.Callable<List<IComponentHandle>, TeamRepositoryException>() {
	        @Override
	        public List<IComponentHandle> call(CounterHelper counter) throws TeamRepositoryException {
		Preconditions.checkArgument(configurationQueryTypes != null && !configurationQueryTypes.isEmpty(),
				"configurationQueryTypes must not be null or empty"); //$NON-NLS-1$
		counter.setValueSize("configurationQueryTypes", configurationQueryTypes);
		Set<String> componentItemIds = new HashSet<String>();
		List<IComponentHandle> result = new LinkedList<IComponentHandle>();
		final String itemIdOrStateId = findState ? itemHandle.getStateId().getUuidValue() : itemHandle.getItemId().getUuidValue();
		final int itemTypeDbId = getItemTypeDbid(itemHandle);
		try {
			// Get the components of the streams and change sets that contain the item
			if (includesStreamsOrChangeSets(configurationQueryTypes)) {
				final String sql;
				if (findState) {
					sql = getSqlComponentsContainingStateInStreamsAndChangeSets(configurationQueryTypes);
				} else {
					sql = getSqlComponentsContainingItemInStreamsAndChangeSets(configurationQueryTypes);
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					// This SQL takes the type dbid first and the id second, the reverse of the
					// configuration queries above; the order must match the generated SQL.
					st.setInt(columnIndex++, itemTypeDbId);
					st.setString(columnIndex++, itemIdOrStateId);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							final String componentIdString = rs.getString(1);
							componentItemIds.add(componentIdString);
							result.add(getHandleForComponentId(componentIdString));
						}
					}
				}
			}
			// Get the components of the baselines that contain the item
			if (configurationQueryTypes.contains(ConfigurationQueryType.BASELINE)) {
				final String sql;
				if (findState) {
					sql = getSqlComponentsContainingStateInBaselines();
				} else {
					sql = getSqlComponentsContainingItemInBaselines();
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					st.setInt(columnIndex++, itemTypeDbId);
					st.setString(columnIndex++, itemIdOrStateId);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							final String componentIdString = rs.getString(1);
							// Skip components already found in the streams or change sets
							if (!componentItemIds.contains(componentIdString)) {
								result.add(getHandleForComponentId(componentIdString));
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return result;
	        }});
	}


	public IConfigurationAwareItemHandle getOriginalState(final Connection connection, final IConfigurationAwareItemHandle handle) throws TeamRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getOriginalState", new CounterHelper.Callable<IConfigurationAwareItemHandle, TeamRepositoryException>() {
	        @Override
	        public IConfigurationAwareItemHandle call(CounterHelper counter) throws TeamRepositoryException {
		final String sql = getSqlStateIdForEarliestState();
		final String itemId = handle.getItemId().getUuidValue();
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
				// The earliest-state SQL uses the item id in two places, so the same value is
				// bound to both parameters.
				st.setString(1, itemId);
                st.setString(2, itemId);
				try (ResultSet rs = st.executeQuery()) {
					if (rs.next()) {
						final String stateId = rs.getString(1);
						return createHandleWithState(handle, UUID.valueOf(stateId));
					}
					// Returns null when the item has no stored state.
					return null;
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	        }});
	}


	private ConfigurationHandle getHandleForConfigId(String configIdString) {
		ConfigurationHandle configurationHandle = VvcmodelFactory.eINSTANCE.createConfigurationHandle();
		configurationHandle.setItemId(UUID.valueOf(configIdString));
		return configurationHandle;
	}


	private ComponentHandle getHandleForComponentId(String componentIdString) {
		ComponentHandle componentHandle = VvcmodelFactory.eINSTANCE.createComponentHandle();
		componentHandle.setItemId(UUID.valueOf(componentIdString));
		return componentHandle;
	}


	private IConfigurationAwareItemHandle createHandleWithState(IConfigurationAwareItemHandle handle, UUID stateId) {
		// The handle must adapt to EObject; its EClass decides what type of handle is built.
		EObject eHandle = (EObject) handle.getAdapter(EObject.class);
		IConfigurationAwareItemHandle newHandle = (IConfigurationAwareItemHandle) eHandle.eClass().getEPackage().getEFactoryInstance().create(
				eHandle.eClass());
		newHandle.setItemId(handle.getItemId());
		newHandle.setStateId(stateId);
		// A new handle of the same EMF class is made through that class's own factory so the
		// subtype stays the same. If the created object is a full item, its state handle is
		// returned in place of the item.
		return (IConfigurationAwareItemHandle) (newHandle instanceof IItem ? ((IItem) newHandle).getStateHandle() : newHandle);
	}


	public Set<UUID> getStatesInConfigurations(final Connection connection,
			final Collection<UUID> stateIds, final Collection<UUID> configIds) throws InternalRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getStatesInConfigurations", new CounterHelper.Callable<Set<UUID>, InternalRepositoryException>() {
	        @Override
	        public Set<UUID> call(CounterHelper counter) throws InternalRepositoryException {
	    Preconditions.checkArgument(stateIds != null, "stateIds must not be null");
	    // Each id becomes its own bind parameter, so both lists are capped at 1000 to keep the
	    // statement within database parameter and IN-list limits.
	    Preconditions.checkArgument(stateIds.size() <= MAX_IN_CLAUSE_LENGTH, "stateIds is too large");
	    Preconditions.checkArgument(configIds != null, "configIds must not be null");
	    Preconditions.checkArgument(configIds.size() <= MAX_IN_CLAUSE_LENGTH, "configIds is too large");
        // Empty input returns an empty set before any SQL is built, so the SQL builder never gets
        // a zero-sized list.
        if (stateIds.isEmpty() || configIds.isEmpty()) {
            return Collections.emptySet();
        }

		// Returns those of the given state ids that belong to the given configurations
		final String sql = getSqlStatesInConfigurations(stateIds.size(), configIds.size());
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
				// set the state id values
				int idx = 1;
				for (UUID stateId : stateIds) {
					// Nulls are found only while binding, so a null id stops the call after the
					// statement has been prepared but before it runs.
					Preconditions.checkArgument(stateId != null, "all stateIds must be non-null");
					st.setString(idx++, stateId.getUuidValue());
				}
				// set the config id values
				for (UUID configId : configIds) {
					Preconditions.checkArgument(configId != null, "all configIds must be non-null");
					st.setString(idx++, configId.getUuidValue());
				}
				// The Derby SQL repeats both id lists, so the parameters are bound in the same
				// order twice; with 3 state ids and 2 config ids, indexes 1 to 5 are set, then 6
				// to 10 again. Other providers bind only indexes 1 to 5.
				if (isDerby()) {
					// On Derby, set the state id values and config id values a second time
					for (UUID stateId : stateIds) {
						st.setString(idx++, stateId.getUuidValue());
					}
					for (UUID configId : configIds) {
						st.setString(idx++, configId.getUuidValue());
					}
				}
				try (ResultSet rs = st.executeQuery()) {
					// When there are no rows, the shared empty set is returned, so callers must
					// not modify it.
					if (!rs.next()) {
						return Collections.emptySet();

					}
					final Set<UUID> stateIdsInConfigurations = new HashSet<UUID>();
					do {
						stateIdsInConfigurations.add(UUID.valueOf(rs.getString(1)));
					} while (rs.next());
					return stateIdsInConfigurations;
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	        }});
	}


	public LinkedList<UUID> getStatesInConfiguration(final Connection connection, final UUID itemId, final IConfiguration config, final Timestamp modifiedSince, final Timestamp finalModifiedBefore,
			final int itemTypeDbid, final Timestamp[] earliest) throws InternalRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getStatesInConfiguration", new CounterHelper.Callable<LinkedList<UUID>, InternalRepositoryException>() {
	        @Override
	        public LinkedList<UUID> call(CounterHelper counter) throws InternalRepositoryException {
		final String sql;
		// A copy that can be changed, because the baseline branch below may tighten the upper
		// bound.
		Timestamp modifiedBefore = finalModifiedBefore;
		if (config.isStreamOrAggregateStream()) {
			sql = getSqlStatesInStream(modifiedSince != null, modifiedBefore != null);
		} else if (config.isBaselineOrAggregateBaseline()) {
			sql = getSqlStatesInBaseline(modifiedSince != null);
		} else if (config.isChangeSet()) {
			sql = getSqlStatesInChangeSet(modifiedSince != null, modifiedBefore != null);
		} else {
			// Any configuration kind other than stream, baseline or change set is rejected before
			// a statement is opened.
			throw InvalidConfigurationException.unsupportedType(config);
		}

		LinkedList<UUID> stateIdList = new LinkedList<UUID>();
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
			        int col = 1;
				st.setString(col++, itemId.getUuidValue());
				st.setInt(col++, itemTypeDbid);
				// The third parameter is the configuration itself for streams and change sets, but
				// the parent's id for baselines, which the baseline SQL matches on.
				if (config.isStreamOrAggregateStream() || config.isChangeSet()) {
					st.setString(col++, config.getItemId().getUuidValue());
				} else {
					assert config.isBaselineOrAggregateBaseline();
					st.setString(col++, config.getParent().getItemId().getUuidValue());
				}
				// Timestamp parameters are bound only when their bound is present, in the same
				// order the SQL builder added them: since first, then before.
				if (modifiedSince != null) {
				        VersionTable.this.provider.setTimestampArg(st, col++, modifiedSince);
				}
				// A baseline has no later states: its creation time caps the upper bound,
				// replacing a caller bound only when the creation time is earlier. A bound is
				// bound even when the caller passed null, so the baseline SQL takes no
				// modifiedBefore flag and must always end with this parameter.
				if (config.isBaselineOrAggregateBaseline() && (modifiedBefore == null || config.getCreationTime().before(modifiedBefore))) {
					modifiedBefore = config.getCreationTime();
				}
				if (modifiedBefore != null) {
				        VersionTable.this.provider.setTimestampArg(st, col++, modifiedBefore);
				}
				try (ResultSet rs = st.executeQuery()) {
					boolean isChangesetWithEarliest = config.isChangeSet() && earliest != null && earliest.length > 0;
					while (rs.next()) {
						String stateIdString = rs.getString(1);
						UUID stateId = UUID.valueOf(stateIdString);
						stateIdList.add(stateId);
						if (isChangesetWithEarliest) {
							// Every row overwrites the slot, so the caller gets the timestamp from
							// the last row returned, not the smallest value unless the SQL orders
							// rows that way. A null or empty array turns this off.
							earliest[0] = VersionTable.this.provider.getTimestamp(rs, 2);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return stateIdList;
	        }});
	}

	
	/**
	 * Returns true if the query for a stream or a baseline yields at least one row. A baseline is
	 * looked up through its parent stream and its creation time, so config.getParent() must not be
	 * null when config is not a stream.
	 */
	public boolean isStateInStreamOrBaseline(final Connection connection, 
			           final IConfigurationAwareItemHandle stateHandle,
			           final IConfiguration config) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "isStateInStreamOrBaseline", new CounterHelper.Callable<Boolean, TeamRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws TeamRepositoryException {
				try {
					try (PreparedStatement ps = connection.prepareStatement(config.isStream() ? getSqlIsStateInStream() :
													                                             getSqlIsStateInBaseline());
						 ) {
					ps.setString(1, stateHandle.getStateId().getUuidValue());
					ps.setInt(2, getItemTypeDbid(stateHandle));
					if (config.isStream()) {
						ps.setString(3, config.getItemId().getUuidValue());
					} else {
						// A baseline binds its parent stream's id plus its own creation time as
						// argument 4. The stream query takes only three arguments, so the two
						// branches must stay in step with their SQL.
						ps.setString(3, config.getParent().getItemId().getUuidValue());
						provider.setTimestampArg(ps, 4, config.getCreationTime());
					}
					// Only whether a first row exists matters; the rows themselves are never read.
					try (ResultSet rs = ps.executeQuery()) { return rs.next(); } 
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}

	
	/**
	 * Returns true if the given state is in the change set, optionally checking only for
	 * versions explicitly in the change set. The configuration parameter must be a change set - stream and baselines
	 * are not supported in this API.
	 * 
	 * @param connection the JDBC connection to use
	 * @param stateHandle the state to look for
	 * @param changeSetConfiguration the change set to look in
	 * @param explicit whether to look only for versions explicitly in the change set
	 * @return true if it was found
	 */
	public boolean isStateInChangeSet(final Connection connection, final IConfigurationAwareItemHandle stateHandle, 
						              final IConfiguration changeSetConfiguration, final boolean explicit)
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "isStateInChangeSet", new CounterHelper.Callable<Boolean, InternalRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws InternalRepositoryException {
				// This check runs inside the counter callback, so the IllegalArgumentException
				// leaves through CounterHelper rather than before it.
				if (changeSetConfiguration.isChangeSet() == false)
					throw new IllegalArgumentException("changeSetConfiguration parameter must be a change set configuration");
				String sql = explicit ? getSqlIsStateInChangeSetExplicitly() :
										getSqlIsStateInChangeSet();
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					ps.setString(1, stateHandle.getStateId().getUuidValue());
					ps.setInt(2, getItemTypeDbid(stateHandle));
					ps.setString(3, changeSetConfiguration.getItemId().getUuidValue());
					// Only the non-explicit query takes a fourth argument, the parent
					// configuration's id. The explicit query must therefore have exactly three
					// placeholders.
					if (explicit == false)
						ps.setString(4, changeSetConfiguration.getParent().getItemId().getUuidValue());
					try (ResultSet rs = ps.executeQuery()) { return rs.next(); } 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}				
			}
		});
	}


	/**
	 * Removes the version for the specified item from the change set, if present.
	 * 
	 * @param connection the JDBC connection to use
	 * @param itemHandle the item to remove
	 * @param configurationItemId the change set to remove it from
	 * @throws InternalRepositoryException if the database access fails
	 */
	public void removeFromChangeSet(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
						            final UUID configurationItemId) 
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "removeFromChangeSet", new CounterHelper.Runnable<InternalRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws InternalRepositoryException {
				try {
					// Deleting a version that is not in the change set is not an error. The row
					// count may then be 0, and it is only recorded on the counter.
					String sql = rewriteQuery("delete from {REPOSITORY.VERSION} where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						ps.setString(1, itemHandle.getItemId().getUuidValue());
						ps.setInt(2, getItemTypeDbid(itemHandle));
						ps.setString(3, configurationItemId.getUuidValue());
						int rowCount = ps.executeUpdate();
						helper.setValue("rowCount", rowCount);
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}


	/**
	 * Returns true if the specified row should be preserved when the
	 * queryable table is populated for the given configuration.
	 * 
	 * @param connection the JDBC connection to use
	 * @param currentState the state of a queryable row
	 * @param config the configuration where the population operation is being performed
	 * @return true if state should be preserved
	 */
	public boolean shouldPreserveQueryableRow(final Connection connection, 
								              final Item currentState,
								              final IConfigurationHandle config)
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "shouldPreserveQueryableRow", new CounterHelper.Callable<Boolean, InternalRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws InternalRepositoryException {
				try {
					String sql = getSqlShouldPreserveQueryableRow();
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						// Set query parameters: state, item type and configuration for each part of the query
						int i = 1;
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}


	/**
	 * Returns the versions of items of the given type, modified in the queryable table between begin and end,
	 * whose states have no entry in the queryable table.
	 *   
	 * @param connection the JDBC connection to use
	 * @param queryableTable the queryable table to check the states against
	 * @param dbid the item type dbid
	 * @param begin start of the time range
	 * @param end end of the time range
	 * @param itemClass the item class used to create the handles
	 * @return List of the versions not referenced by the queryable table.
	 * @throws TeamRepositoryException
	 */
	public List<IConfigurationAwareItemHandle> getUnreferencedVersions(final Connection connection, final Table queryableTable, final int dbid, final Timestamp begin, final Timestamp end, final EClass itemClass) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "getUnreferencedVersions", new CounterHelper.Callable<List<IConfigurationAwareItemHandle>, TeamRepositoryException>() {
			@Override
			public List<IConfigurationAwareItemHandle> call(CounterHelper helper) throws TeamRepositoryException {
				// An inverted range gives an empty list without touching the database. Equal begin
				// and end still run the query.
				if (begin.after(end))
					return Collections.emptyList();
				helper.setValue("(end - begin) in milliseconds", end.getTime() - begin.getTime());
				// %s.%s, and %1$s.%2$s in the not-exists subquery, are both filled with the
				// queryable table's schema and table name. Besides versions created in [begin,
				// end), the query also takes, for each item, the latest version created before
				// begin. Versions whose state already has a row in the queryable table are
				// dropped.
				String sql = "select DISTINCT {v.ITEM_ID}, {v.STATE_ID}, {v.CREATED} from {repository.VERSION v} inner join {%s.%s a} on {a.itemId} = {v.ITEM_ID}  "  +
							 "where {a.modified} between ? and ? and {v.ITEM_TYPE_DBID} = ? and (({v.CREATED} >= ? and {v.CREATED} < ?)" +
							 "     or {v.CREATED} = (select max({w.CREATED}) from {repository.VERSION w} where {w.ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {w.ITEM_ID} = {v.ITEM_ID} and {w.CREATED} < ?)) and " +
							 "not exists (select 1 from {%1$s.%2$s q} where {q.stateId} = {v.STATE_ID}) order by {v.CREATED} desc";
				// The queryable table's schema is registered with the rewriter before rewriting,
				// so its logical names can be resolved.
				queryRewriter.addSchema(queryableTable.getSchema());
				sql = rewriteQuery(sql, queryableTable.getSchema().getLogicalName(), queryableTable.getLogicalName());
				
				List<IConfigurationAwareItemHandle> unreferencedStates = new LinkedList<IConfigurationAwareItemHandle>();
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					// Arguments 1 to 6 are, in order: the modified range (begin, end), the type
					// dbid, the created range (begin, end), and the cutoff for the pre-begin
					// maximum (begin).
					provider.setTimestampArg(ps, 1, begin);
					provider.setTimestampArg(ps, 2, end);
					ps.setInt(3, dbid);
					provider.setTimestampArg(ps, 4, begin);
					provider.setTimestampArg(ps, 5, end);
					provider.setTimestampArg(ps, 6, begin);
					try (ResultSet rs = ps.executeQuery()) {
						// rows come newest first; stop after the first one created before begin
						while (rs.next()) {
								UUID itemId = UUID.valueOf(rs.getString(1));  // itemId
								UUID stateId = UUID.valueOf(rs.getString(2)); // stateId							
								IConfigurationAwareItemHandle handle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, itemId, stateId );
								unreferencedStates.add(handle);
								Timestamp created = provider.getTimestamp(rs, 3);
								// Rows come newest first. So the first row created before begin is
								// the pre-begin version of some item; it is added, then reading
								// stops. Any older rows for other items are not returned.
								if (created.compareTo(begin) < 0)
									break;
						}
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}
				return unreferencedStates;
			}
		});
	}


    /**
     * Checks the given stream configurations for version skew.
     * 
     * @param connection the JDBC connection to use
     * @param configurationHandles the stream configurations to check for version skew
     * @throws TeamRepositoryException if there are skewed items or a database problem
     */
    public void checkForVersionSkewStreams(final Connection connection, final List<IConfigurationHandle> configurationHandles) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "checkForVersionSkewStreams", new CounterHelper.Runnable<TeamRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				helper.setValueSize("configurationHandles", configurationHandles);
				// Skew needs at least two configurations, so null or a single one returns without
				// querying.
				if (configurationHandles == null || configurationHandles.size() < 2)
					return /* nothing */;
				
				List<UUID> skewedItemIds = new LinkedList<UUID>();
				// The generated SQL has one placeholder per configuration. The loop binds each
				// stream's item id in list order, e.g. 3 streams bind arguments 1 to 3.
				String sql = getSqlCheckForVersionSkewCurrentsOnly(configurationHandles.size());
				try {
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						int i = 1;
						for (IConfigurationHandle componentConfig : configurationHandles) {
							ps.setString(i, componentConfig.getItemId()
														  .getUuidValue());
							i++;
						}
						
						try (ResultSet rs = ps.executeQuery()) {
							// each row holds the id of a skewed item
							while (rs.next()) {
								// the item id
								String itemIdString = rs.getString(1);
								UUID itemId = UUID.valueOf(itemIdString);
								skewedItemIds.add(itemId);
							} // while current rows
						} 
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
				
				// All skewed items are collected first, so one VersionSkewException reports every
				// one of them.
				if (!skewedItemIds.isEmpty()) {
					// throw an exception to signal version skew.
					throw new VersionSkewException(
												   skewedItemIds);
				}
			}
		});
	}

	
    /**
     * This variant of {@link #checkForVersionSkewStreams(Connection, List)} performs checks when reading data across
     * multiple baselines of possibly different streams.
     * A quicker check first finds the items that may be skewed; only those are then checked exhaustively
     * against the baselines.
     */
    public void checkForVersionSkewBaselines(final Connection connection, final List<IConfiguration> configurationHandles) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "checkForVersionSkewBaselines", new CounterHelper.Runnable<TeamRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				helper.setValueSize("configurationHandles", configurationHandles);
				if (configurationHandles == null || configurationHandles.size() < 2)
					return /* nothing */;
				
				List<UUID> skewedItemIds = new LinkedList<UUID>();
				try {
					// first find the items that may be skewed.
					List<UUID> possibleSkewedItemIds = computePossibleSkewedItemIdsInBaselines(connection, configurationHandles);
					
					if (!possibleSkewedItemIds.isEmpty()) {
						// exhaustive check
						findActualSkewedItemIdsInBaselines(connection,
														  configurationHandles,
														  possibleSkewedItemIds,
														  skewedItemIds);
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				if (!skewedItemIds.isEmpty()) {
					// throw an exception to signal version skew.
					throw new VersionSkewException(skewedItemIds);
				}
			}
		});
	}

	
	/**
	 * Binds the parent stream id of every baseline, one argument per baseline in list order.
	 * Returns the item ids of the rows, which are only candidates for skew. Baselines sharing a
	 * stream bind that stream once per baseline.
	 */
	private List<UUID> computePossibleSkewedItemIdsInBaselines(final Connection connection,
															   final List<IConfiguration> configs) throws SQLException {
		String sql = getSqlCheckForVersionSkew(configs.size());
		List<UUID> possibleSkewedItemIds = new LinkedList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// one argument per baseline: the id of its stream
			int i = 1;
			for (IConfiguration componentConfig : configs) {
				ps.setString(i, componentConfig.getParent()
											   .getItemId().getUuidValue());
				i++;
			}
			
			try (ResultSet rs = ps.executeQuery()) {
				
				// each row holds the id of an item that may be skewed
				while (rs.next()) {
					// the item id
					String itemIdString = rs.getString(1);
					UUID itemId = UUID.valueOf(itemIdString);
					possibleSkewedItemIds.add(itemId);
				} 
			}
		}
		return possibleSkewedItemIds;
	}


	/**
	 * Groups the baselines by parent stream. Then, for each item, it works out which baselines
	 * hold that item's current version, and adds the item to skewedItemIds when more than one
	 * distinct baseline does. Rows must come ordered by item id, because an item is settled when
	 * its id changes.
	 */
	private void findActualSkewedItemIdsInBaselines(final Connection connection,
													final List<IConfiguration> configs,
													final List<UUID> possibleSkewedItemIds,
													final List<UUID> skewedItemIds) throws SQLException {
		// set up baselines of same stream lookup
		Map<UUID, List<IConfiguration>> baselinesForStreams = new HashMap<>();
		for (IConfiguration config : configs) {
			// add the baselines of this stream
			UUID streamId = config.getParent().getItemId();
			List<IConfiguration> baselines = baselinesForStreams.get(streamId);
			if (baselines == null) {
				baselines = new LinkedList<>();
				baselinesForStreams.put(streamId,
										baselines);
			}
			baselines.add(config);
		}
		
		// filter by the possible skewed item ids only while the number of arguments stays below 1000
		boolean limitItemIds = (configs.size() + possibleSkewedItemIds.size()) < 1000;
		String sql = limitItemIds ? getSqlCheckBaselinesForVersionSkewFilterItems(configs.size(), possibleSkewedItemIds.size()) :
			                        getSqlCheckBaselinesForVersionSkew(configs.size());
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			int argNum = 1;
			
			// When filtering, candidate ids take the first arguments, and the stream ids follow.
			// Without filtering, stream ids start at argument 1.
			if (limitItemIds) {
				for (UUID possibleSkewedItemId : possibleSkewedItemIds) {
					ps.setString(argNum, possibleSkewedItemId.getUuidValue());
					argNum++;
				}
			}
			
			// Starts at the epoch and becomes the newest baseline creation time. It is bound as
			// the last argument, after all stream ids.
			Timestamp latestCreationTime = new Timestamp(0);
			for (IConfiguration componentConfig : configs) {
				// bind the stream of each baseline and track the latest baseline creation time
				ps.setString(argNum, componentConfig.getParent()
											   .getItemId().getUuidValue());
				argNum++;
				Timestamp creationTime = componentConfig.getCreationTime();
				if (creationTime.after(latestCreationTime))
					latestCreationTime = creationTime;
			}
			provider.setTimestampArg(ps, argNum, latestCreationTime);
			
			try (ResultSet rs = ps.executeQuery()) {
				// Starts with a value no item id can equal, so the first row always starts a new
				// item. At that point the empty set adds nothing.
				String currentId = "not a UUID";
				Set<UUID> baselineIds = new HashSet<>();
				
				// we need to compute whether the current version of an item is part of the desired baseline set
				// the baselines that it comes in are stored in baselineIds.
				while (rs.next()) {
					// the item id
					String itemIdString = rs.getString(1);
					String streamIdString = rs.getString(2);
					int isCurrent = rs.getInt(3);
					Timestamp created = provider.getTimestamp(rs, 4);
					
					if (!itemIdString.equals(currentId)) {
						// check at end of block, but not first time around
						if (baselineIds.size() > 1) {
							skewedItemIds.add(UUID.valueOf(currentId));
						}
						baselineIds.clear();
						currentId = itemIdString;
					}
					
					UUID streamId = UUID.valueOf(streamIdString);
					// The stream id in the row is expected to be one of the bound streams. If it
					// is not, baselines is null and the loop throws a NullPointerException.
					List<IConfiguration> baselines = baselinesForStreams.get(streamId);
					for (IConfiguration baseline : baselines) {
						// A version created after a baseline cannot be in that baseline. Rows for
						// the same item are applied in result order: a row with isCurrent 2
						// removes the baseline, any other value adds it.
						if (created.after(baseline.getCreationTime())) {
							// version was created after the baseline's creation time, ignore
						} else if (isCurrent == 2) {
							baselineIds.remove(baseline.getItemId());
						} else {
							baselineIds.add(baseline.getItemId());
						}
					}
				}
				// Settles the last item, which the loop cannot settle because no later id change
				// follows it.
				if (baselineIds.size() > 1) {
					skewedItemIds.add(UUID.valueOf(currentId));
				}
			}
		}
	}


    /**
     * Gets the configuration for the given item handle in the given composite.  If it cannot get one without version skew,
     * throws.  Returns {@code null} if no result.
     * 
     * @param connection A connection to the database.  Must not be {@code null}
     * @param itemHandle Must not be {@code null}
     * @param composite either a composite stream or baseline.  Must not be {@code null} and must be composite
     * @return the configuration handle for the item in the given composite, or {@code null} if there is none
     * @throws TeamRepositoryException if an error occurred accessing the database.
     */
    public IConfigurationHandle getConfigurationForItemInComposite(final Connection connection, final IItemHandle itemHandle, final IConfiguration composite ) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        Preconditions.checkArgument(itemHandle != null, "itemHandle must not be null");
        Preconditions.checkArgument(composite != null && composite.isComposite(), "composite must not be null and must be a composite");
        
        return CounterHelper.call(counterService, "VersionTable", "getConfigurationForItemInComposite",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<IConfigurationHandle,TeamRepositoryException>() {

                @Override
                public IConfigurationHandle call(CounterHelper helper) throws TeamRepositoryException {
                    // find the configurations for the item, ordered by contribution ordering.  if more than one, there was version skew, so throw.
                    String sql = 
                        "select {v.CONFIG_ID} from {repository.VERSION v}\n" +
                        "join {REPOSITORY.CONTRIBUTIONS d} on {v.CONFIG_ID}={d.CONFIG_ID}\n" +
                        "where {v.ITEM_ID} = ? and {d.COMPOSITE_ID} = ? and {v.IS_CURRENT} = 1\n" +
                        "order by {d.ORDERING} asc";
                    
                    // The braced table and column names must be rewritten into real SQL before the
                    // statement is prepared.
                    sql = rewriteQuery(sql);
                    
                    try {
                        PreparedStatement ps = connection.prepareStatement(sql);
                        try {
                            ps.setString(1, itemHandle.getItemId().getUuidValue());
                            ps.setString(2, composite.getItemId().getUuidValue());
                            
                            ResultSet rs = ps.executeQuery();
                            try {
                                // No row means the item has no current version in any contributor
                                // of the composite.
                                if (!rs.next())
                                    return null;
                                
                                String configIdString = rs.getString(1);
                                // A second row means two contributors both hold a current version
                                // of the item. This is reported as version skew rather than
                                // picking the first by ordering.
                                if (rs.next())
                                    throw new TeamRepositoryException("Probable version skew in composite: " + composite);
                                
                                return getHandleForConfigId(configIdString);
                            } finally {
                                if (rs != null)
                                    rs.close();
                            }
                        } finally {
                            if (ps != null)
                                ps.close();
                        }
                    } catch (SQLException e) {
                        throw TeamRepositoryExceptionHelper.wrapInternalException(e);
                    }
                }
            });
    }


    
    /**
     * Gets the subconfiguration in the given aggregate for the given item, or {@code null} if there isn't one.
     * @param connection Must not be {@code null}
     * @param itemHandle
     * @param aggregateConfiguration Must be an aggregate stream or an aggregate baseline.
     * @param subconfigurationTable 
     * @return the subconfiguration handle or {@code null} if there isn't one
     * @throws TeamRepositoryException if an error occurred accessing the database.
     */
    public IConfigurationHandle getSubconfigurationForItem(final Connection connection, final IItemHandle itemHandle, final IConfiguration aggregateConfiguration, final Table subconfigurationTable) throws TeamRepositoryException {
        
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "getSubconfigurationForItem",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<IConfigurationHandle,TeamRepositoryException>() {

                @Override
                public IConfigurationHandle call(CounterHelper helper) throws TeamRepositoryException {
                    
                    // Streams are checked before baselines. Anything that is neither fails at call
                    // time, not in the precondition check.
                    if (aggregateConfiguration.isAggregateStream()) {
                        return getSubconfigurationForItemInStream(connection, itemHandle, aggregateConfiguration, subconfigurationTable);
                    }
                    if (aggregateConfiguration.isAggregateBaseline()) {
                        return getSubconfigurationForItemInBaseline(connection, itemHandle, aggregateConfiguration, subconfigurationTable);
                    }
                    throw new TeamRepositoryException("aggregateConfiguration parameter must be an aggregate stream or an aggregate baseline");
                }
        });
    }

    
    /**
     * Gets the subconfiguration in the given aggregate stream for the given item.
     * Assumes precondition checks have been performed
     */
    private IConfigurationHandle getSubconfigurationForItemInStream(Connection connection, IItemHandle itemHandle, IConfiguration aggregateStream, Table subconfigurationTable) throws TeamRepositoryException {
        
        // the subselect should only return one result
        String sql = getSqlSubconfigurationForItemInStream(subconfigurationTable);
        
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {    
                ps.setString(1, itemHandle.getItemId().getUuidValue());
                ps.setString(2, aggregateStream.getItemId().getUuidValue());
                
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) 
                        return null;
                    
                    String subconfigIdString = rs.getString(1);
                    if (rs.next())
                        throw new TeamRepositoryException("Should not be two results.  Possible version skew.");
                    
                    return getHandleForConfigId(subconfigIdString);
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } finally {
                if (ps != null)
                    ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    
    /**
     * Gets the subconfiguration in the given aggregate baseline for the given item.
     * Assumes precondition checks have been performed
     */
    private IConfigurationHandle getSubconfigurationForItemInBaseline(Connection connection, IItemHandle itemHandle, IConfiguration aggregateBaseline, Table subconfigurationTable) throws TeamRepositoryException {
        
        // the sql takes the baseline's parent stream as the aggregate id argument
        IConfigurationHandle parentStream = aggregateBaseline.getParent();  
        
        String sql = getSqlSubconfigurationForItemInBaseline(subconfigurationTable);
        
        try {
            PreparedStatement ps = connection.prepareStatement(sql);
            try {    
                // Arguments 1 and 2 and arguments 4 and 5 repeat the item and the parent stream.
                // The statement text refers to each pair twice, and the baseline's creation time
                // (argument 3) places the lookup at that point in the stream's history.
                ps.setString(1, itemHandle.getItemId().getUuidValue());
                ps.setString(2, parentStream.getItemId().getUuidValue());
                provider.setTimestampArg(ps, 3, aggregateBaseline.getCreationTime());
                ps.setString(4, itemHandle.getItemId().getUuidValue());
                ps.setString(5, parentStream.getItemId().getUuidValue());                
                ResultSet rs = ps.executeQuery();
                try {
                    if (!rs.next()) 
                        return null;
                    
                    String subconfigIdString = rs.getString(1);
                    if (rs.next())
                        throw new TeamRepositoryException("Should not be two results.  Possible version skew.");
                    
                    return getHandleForConfigId(subconfigIdString);
                } finally {
                    if (rs != null)
                        rs.close();
                }
            } finally {
                if (ps != null)
                    ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }


	/**
	 * Answers the question - is this a Microsoft SQL Server database?
	 */
	private boolean isSqlServer() {
		return "sqlserver".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
	}

    private boolean isOracle() {
        return "oracle".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
    }

    private boolean isAnyDB2() {
        return provider.getName().toLowerCase().startsWith("db2"); //$NON-NLS-1$
    }


	/**
	 * Answers the question - is this the Derby embedded SQL database?
	 */
	private boolean isDerby() {
		return "derby".equalsIgnoreCase(provider.getName()); //$NON-NLS-1$
	}

	
	
    private String getSqlSelectPushedStates() {
        // The query is built lazily once and cached. Concurrent first calls may each build it,
        // which only produces equal strings.
        if (sqlSelectPushedStatesAndTypeIds == null) {
            sqlSelectPushedStatesAndTypeIds = 
            	rewriteQuery("select {v.ITEM_ID}, {v.STATE_ID}, {v.ITEM_TYPE_DBID} from {REPOSITORY.VERSION v} " +  
                    "where {v.CONFIG_ID} = ? and {v.CREATED} = ?"); //$NON-NLS-1$
        }
        return sqlSelectPushedStatesAndTypeIds;
    }


	public static final UUID	DELETE_MARKER							= UUID.valueOf("_m1Ht8C4bEeSKoLkWde670w");


    private String sqlInsertChangeSetCurrentsAndDeletedIntoStream;

    private String sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream;


    /**
     * Insert copying the change set's currents and latest deletions into the target stream,
     * using the target stream id and the push time for the CONFIG_ID and CREATED columns.
     */
    private String getSqlInsertChangeSetCurrentsAndDeletedIntoStream() {
        if (sqlInsertChangeSetCurrentsAndDeletedIntoStream == null) {
        	// The argument text for CONFIG_ID and CREATED may carry a cast for the column's
        	// database type. It is placed in the select list, where some databases cannot infer a
        	// bare parameter's type.
        	String configIdArg = provider.getArgumentWithCastIfNecessary(versionTable.findColumn("CONFIG_ID").getDbType());
        	String createdArg = provider.getArgumentWithCastIfNecessary(versionTable.findColumn("CREATED").getDbType());
			sqlInsertChangeSetCurrentsAndDeletedIntoStream =
        			rewriteQuery("insert into {repository.VERSION} %n"+
   							"select distinct {v.ITEM_ID}, {v.STATE_ID}, %s, {v.IS_CURRENT}, %s, " +
								"{v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CURRENT_UUID}, {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n" +
    						"from  {repository.VERSION v} %n" +
    						"where {v.CONFIG_ID}=? and ( %n" + 
    							"( %n" +
       								"{v.IS_CURRENT}=1 %n" +
       								" and not exists ( %n" +
        							    "select 1 from {repository.VERSION w} where {w.CONFIG_ID}=? and {w.ITEM_ID}={v.ITEM_ID} and {w.IS_CURRENT}=1 %n" +
       							     ") %n" +
    							") or ( %n" +
    							    // items whose stream currents were replaced by this push
    							    "exists ( %n" +
        								"select 1 from {repository.VERSION u} where {u.CONFIG_ID}=? and {u.CURRENT_UUID}=? and {u.ITEM_ID}={v.ITEM_ID} and ( %n" + 
            								"( %n" +
                								"{v.IS_CURRENT}=1 and {u.STATE_ID}!={v.STATE_ID} %n" + // where the states don't match
            								") or ( %n" +
                    							"\t{v.IS_CURRENT}=2 %n" +            // or belongs to a deleted item,
                    	                        "and {v.CREATED} = ( %n" +           // at its latest deletion in the change set
        			                                "select max( {x.CREATED} ) from {repository.VERSION x} where " +
        			                                "({x.CONFIG_ID}=? and {x.ITEM_ID}={v.ITEM_ID} and {x.IS_CURRENT}=2) %n" +
            							        ") %n" +
            							    ") %n" +
            							") %n" +
    								") %n" + 
    							") %n" + 
    						")"); //$NON-NLS-1$
        }
        return sqlInsertChangeSetCurrentsAndDeletedIntoStream;
    }

    
    // Marks the stream currents of items that the change set replaces or deletes as no longer current,
    // tagging them with the marker given as the first argument.
	private String getSqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream() {
        if (sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream == null) {
			sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream = 
                rewriteQuery("update {repository.VERSION} \n" +
                     "set \n" +
                            "{IS_CURRENT}=0, \n" +
        			        "{CURRENT_UUID}=? \n" +
			         "where {CONFIG_ID}=? \n" +
			         "and {IS_CURRENT}=1 \n" +
			         "and {ITEM_ID} in ( \n" +
			                    // stream currents whose state differs from the change set's latest entry, or whose item it deletes
			            "select distinct {v.ITEM_ID} from {repository.VERSION v} \n" +
				        "inner join ( \n" +   // latest entry time per item in the change set configuration
				                       "select {x.ITEM_ID} as iid, {x.CONFIG_ID} as changeconf, max({x.CREATED}) as maxcreated from {repository.VERSION x} \n" +
				                       "where {x.CONFIG_ID} = ? \n" +
				                       "and {x.IS_CURRENT} in (1,2) \n" + 
				                       "group by {x.ITEM_ID},{x.CONFIG_ID} \n" +
				            ") z \n" +
			             "on {v.ITEM_ID} = z.iid \n" +
			             "inner join ( \n" + // states and current flags of the change set entries
			                       "select {a.ITEM_ID} as itemid, {a.STATE_ID} as stateid, {a.IS_CURRENT} as iscurrent, {a.created} as created from {repository.VERSION a} \n" +
                                   "where {a.CONFIG_ID} = ? \n" +
                                   "and {a.IS_CURRENT} in (1, 2) \n" +
                           ") b \n" +
			             "on z.iid = b.itemid and z.maxcreated = b.created \n" +
					     "where {v.CONFIG_ID} = ? and {v.IS_CURRENT} = 1 and ( (b.iscurrent=1 and {v.STATE_ID} != b.stateid) or b.iscurrent = 2)\n"+
                    ") \n");
                    
		}
        return sqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream;
	}


    /** 
     * Pushes the current and deleted item states of a change set configuration into the target stream.<br>
     * Stream currents replaced by the push are first marked as no longer current, tagged with a newly generated
     * marker; then the change set's states are inserted into the stream with the given timestamp.
     * @return the number of item states inserted into the target stream
     * @throws TeamRepositoryException
     */
    public Integer pushChangeSetStatesToStream(final Connection connection, final UUID changeSetConfigurationId, final UUID targetStreamId, final Timestamp timestamp) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "pushChangeSetStatesToStream",  //$NON-NLS-1$//$NON-NLS-2$
            new CounterHelper.Callable<Integer,TeamRepositoryException>() {
                @Override
                public Integer call(final CounterHelper helper) throws TeamRepositoryException{
                    
                    // Zero is returned when the change set adds nothing new; the update may still
                    // have retired currents in that case.
                    int pushCount = 0;
                    
                    debug("pushChangeSetStatesToStream Pushing change set states in version table %s from change set configuration %s to stream %s at time %s", versionTable.getQualifiedName(), changeSetConfigurationId, targetStreamId, timestamp); 
                    final String targetStreamUuid = targetStreamId.getUuidValue();
                    final String changeSetConfigurationUuid = changeSetConfigurationId.getUuidValue();
                    // a fresh marker identifies the stream currents replaced by this push; the insert uses it to find them.
                    final UUID nonCurrentMarkerId = UUID.generate();
                    final String nonCurrentMarkerUuid = nonCurrentMarkerId.getUuidValue();
                    debug("pushChangeSetStatesToStream Using marker %s to replace currents in target stream configuration %s for change set configuration %s", nonCurrentMarkerUuid, targetStreamUuid, changeSetConfigurationUuid); 
                    // Mark existing current states as no longer current.
                    
                    int targetStreamCurrentsChanged = 0;
                    String sqlUpdateCurrentsInStreamStatement = getSqlUpdateCurrentsInStreamToPushChangeSetStatesOverStream();
                    // This must run before the insert. The insert's "not exists" check looks for
                    // stream rows still current (IS_CURRENT=1), so replaced currents have to be
                    // flagged 0 first, or changed items would be treated as already present and
                    // left out.
                    try (PreparedStatement ps = connection.prepareStatement(sqlUpdateCurrentsInStreamStatement)) {
                        // Argument order follows the placeholders in the update text: marker,
                        // target stream, change set configuration twice (subqueries z and b), then
                        // target stream for the outer v filter. Reordering the SQL means
                        // reordering these.
                        ps.setString(1, nonCurrentMarkerUuid);
                        ps.setString(2, targetStreamUuid);
                        ps.setString(3, changeSetConfigurationUuid);
                        ps.setString(4, changeSetConfigurationUuid);
                        ps.setString(5, targetStreamUuid);
                        targetStreamCurrentsChanged = ps.executeUpdate();
                    } catch (SQLException sqle ) {
                    		String message = String.format("SQL usage to update stream item state currents ->{ %n %s %n }<- resulted in an error. ", sqlUpdateCurrentsInStreamStatement); //$NON-NLS-1$
                    		debug("pushChangeSetStatesToStream %s. message:\t %n %s %n ", message, sqle.getMessage()); //$NON-NLS-1$
                    		throw TeamRepositoryExceptionHelper.wrapInternalException(message, sqle);
                    }
                    
                    debug("pushChangeSetStatesToStream Removed %d item state currents in target stream %s for change set configuration %s", targetStreamCurrentsChanged, targetStreamUuid, changeSetConfigurationUuid); //$NON-NLS-1$
                    
                    // The counter records the number of retired stream currents, not the number
                    // pushed.
                    helper.setValue("itemIds", targetStreamCurrentsChanged); //$NON-NLS-1$
                    
                    // Insert the change set's currents and deletions into the stream.
                    String sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement = getSqlInsertChangeSetCurrentsAndDeletedIntoStream();
                    try (PreparedStatement ps = connection.prepareStatement(sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement)) {
                    	// The insert reads the marker written by the update: rows matched through
                    	// {u.CURRENT_UUID}=? are exactly the stream currents this push replaced.
                    	// Running the insert first, or with a different marker, would skip items
                    	// whose stream state changed.
                    	ps.setString(1, targetStreamUuid);
                        // Arguments 1 and 2 fill the two %s slots in the select list, so the
                        // copied rows take the target stream as CONFIG_ID and the push timestamp
                        // as CREATED. The rest follow the placeholders in order: source
                        // configuration, stream for the "not exists" check, stream and marker for
                        // the "exists" check, source configuration for the max(CREATED) subquery.
                        provider.setTimestampArg(ps, 2, timestamp);
                        ps.setString(3, changeSetConfigurationUuid);
                        ps.setString(4, targetStreamUuid);
                        ps.setString(5, targetStreamUuid);
                        ps.setString(6, nonCurrentMarkerUuid);
                        ps.setString(7, changeSetConfigurationUuid);
                        pushCount = ps.executeUpdate();
                    } catch (SQLException sqle ) {
                		String message = String.format("SQL usage to push change set to stream  ->{ %n %s %n }<- resulted in an error. ", sqlInsertChangeSetCurrentsAndDeletedIntoStreamStatement); //$NON-NLS-1$
                		debug("pushChangeSetStatesToStream %s message:\t %n %s %n ", message, sqle.getMessage()); //$NON-NLS-1$
                		throw TeamRepositoryExceptionHelper.wrapInternalException(message, sqle);
                    } 
                    
                    debug("pushChangeSetStatesToStream Pushed %d change set item states into target stream %s for change set configuration %s", pushCount, targetStreamUuid, changeSetConfigurationUuid); //$NON-NLS-1$

                    
                    return pushCount;
                }
        });
    }

    
    /**
     * Builds the query selecting the changes of the given change sets, optionally together with
     * the previous state of each changed item.
     *
     * @param changeSetCount
     * @param itemHandleCount
     * @param scope
     * @param includePrevious
     * @param coverage
     * @param tempTable temporary table holding the change set ids, or {@code null} to bind them as arguments
     * @return the rewritten query
     */
    private String getSqlGetChangesInChangeSets(int changeSetCount, int itemHandleCount, IChangeSetService.ChangesScope scope, boolean includePrevious, ChangesCoverage coverage, String tempTable) {
        
        StringBuilder builder = new StringBuilder();

        // With one change set, "= ?" is used; otherwise an IN list with one placeholder per change
        // set. For example, 3 change sets bind 3 arguments here and again in the outer where
        // clause when the earliest or latest scope is used.
        String changeSetCondition = changeSetCount == 1 ? " = ?" : " in " + inArgList(changeSetCount) ;

        builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CREATED}, {v.IS_CURRENT}, {v.IGNORED}, {v.INTERNAL} \n");
        
        if (includePrevious) {
            builder.append(", {w.ITEM_ID}, {w.STATE_ID}, {w.CONFIG_ID}, {w.CHANGE_SET_ID}, {w.CONTRIBUTOR_ID}, {w.CREATED}, {w.IS_CURRENT}, {w.IGNORED}, {w.INTERNAL} \n");
        }
        builder.append(", {t.ITEM_TYPE_DBID} \nfrom {repository.VERSION v} \n"); 
        builder.append("inner join {vvcmodel.CHANGESET s} on {v.CHANGE_SET_ID}={s.itemId} \n");
        if (coverage == ChangesCoverage.PARENT_CHANGES) {
	        // delivered change sets: entries in the parent stream
	        builder.append("and {s.state} = 2 and {v.CONFIG_ID} = {s.parentStream.itemId} \n");
        } else if (coverage == ChangesCoverage.STATE_BASED) {
	        // here, the ChangesCoverage.STATE_BASED, we get the state of the change set, whether in the parent stream (for delivered change sets)
		    // or in the change set itself
            builder.append("and ( ({s.state} = 2 and {v.CONFIG_ID} = {s.parentStream.itemId}) or ({s.state} in (0, 1) and {v.CONFIG_ID} = {s.configuration.itemId} ) ) \n");
        } else {
        	// by the change set's own configuration
        	builder.append("and {v.CONFIG_ID} = {s.configuration.itemId} \n");
        }
        
        builder.append("inner join {repository.ITEM_TYPES t} on {v.ITEM_ID} = {t.ITEM_UUID} \n");
        
        if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
            
            // condition to select the earliest/latest change, restricted to the selected change sets of course.
            
            if (tempTable != null) {           
                // For earliest or latest scope, each item and configuration pair is reduced to its
                // min or max CREATED among the selected change sets, and the join keeps only the
                // row with that time. Ties on CREATED keep every tied row.
                builder.append(" inner join ( select {vx.ITEM_ID}, {vx.CONFIG_ID}, ").append(scope == IChangeSetService.ChangesScope.earliest ? "min" : "max").append("({vx.CREATED}) as {~vx.CREATED} from {repository.VERSION vx} \n")
                    .append(" where  exists (select 1 from ").append(tempTable).append(" X1 where X1.INPUT_ARG_COL = {vx.CHANGE_SET_ID} and X1.ID_COLUMN = ?)")
                    .append(" group by {vx.ITEM_ID}, {vx.CONFIG_ID}) z \n on {v.ITEM_ID} = z.{~vx.ITEM_ID} and {v.CONFIG_ID} = z.{~vx.CONFIG_ID} and {v.CREATED} = z.{~vx.CREATED} \n");
            } else { 
                builder.append(" inner join ( select {vx.ITEM_ID}, {vx.CONFIG_ID}, ").append(scope == IChangeSetService.ChangesScope.earliest ? "min" : "max").append("({vx.CREATED}) as {~vx.CREATED} from {repository.VERSION vx} \n")
                    .append(" where {vx.CHANGE_SET_ID}").append(changeSetCondition)
                    .append(" group by {vx.ITEM_ID}, {vx.CONFIG_ID}) z \n on {v.ITEM_ID} = z.{~vx.ITEM_ID} and {v.CONFIG_ID} = z.{~vx.CONFIG_ID} and {v.CREATED} = z.{~vx.CREATED} \n");
            }
        }
        
        if (includePrevious) {
            builder.append("join {vvcmodel.CHANGESET c} on {v.CHANGE_SET_ID}={c.itemId} \n");
            // A left join keeps changes that have no earlier entry; their w columns come back
            // null.
            builder.append("left join {repository.VERSION w} on {v.ITEM_ID} = {w.ITEM_ID} \n");
            // For undelivered change sets (state 0 or 1), the previous state may also come from
            // the parent stream.
            builder.append("and ({v.CONFIG_ID} = {w.CONFIG_ID} or ({c.state} in (0,1) and {c.parentStream.itemId} = {w.CONFIG_ID})) \nand {w.CREATED}<{v.CREATED} \n");
        }
        
        if (tempTable != null) {
            builder.append(" where  exists (select 1 from ").append(tempTable)
            .append(" X2 where X2.INPUT_ARG_COL = {v.CHANGE_SET_ID} and X2.ID_COLUMN = ?)").append(" \n");
        } else {
            builder.append(" where {v.CHANGE_SET_ID} ").append(changeSetCondition).append(" \n");
        }
        
        // Zero item handles means no item filter, so all items are returned.
        if (itemHandleCount > 0) {
            String itemCondition = itemHandleCount == 1 ? " = ?" : " in " + inArgList(itemHandleCount) ;
            builder.append(" and {t.ITEM_UUID}").append(itemCondition).append("\n");
        }
        
        if (includePrevious) {
        	// the previous state is the latest entry of the same item and configuration created before the change
            builder.append(" and not exists (select 1 from {repository.VERSION u} \n" +
                           " where {u.ITEM_ID} = {w.ITEM_ID} and {u.CONFIG_ID} = {w.CONFIG_ID} and {u.CREATED} > {w.CREATED} and {u.CREATED} < {v.CREATED})\n");
        }
        
        // Newest changes come first.
        builder.append(" order by {v.CREATED} desc");

        return rewriteQuery(builder.toString());
    }


    /**
     * Load changes from change sets.
     * 
     * If itemHandles is not null, limit the changes to the given items; an empty itemHandles yields an empty result.
     * 
     * If includePrevious is true, also load the previous change for each item.
     * 
     * returns a Collection of all of the changes
     * 
     * @throws IllegalArgumentException if changeSetHandles is empty or null, or holds more than the allowed number of change sets
     */
    public Collection<IConfigurationAwareItemChange> getChangesInChangeSets(final Connection connection,
    		final Collection<? extends IChangeSetHandle> changeSetHandles, final Collection<? extends IConfigurationAwareItemHandle> itemHandles, final IChangeSetService.ChangesScope scope, final boolean includePrevious,
    		final Collection<IConfigurationAwareItemHandle> missingStates, final ChangesCoverage coverage) throws InternalRepositoryException
    {
        Preconditions.checkArgument(connection != null, "Connection must not be null");

        return CounterHelper.call(counterService, "VersionTable", "getChangesInChangeSets", //$NON-NLS-1$ //$NON-NLS-2$
                new CounterHelper.Callable<Collection<IConfigurationAwareItemChange>, InternalRepositoryException>() {
            @Override
			public Collection<IConfigurationAwareItemChange> call(CounterHelper helper) throws InternalRepositoryException
			{
                String tempTable = null;
                boolean isReadOnlyFlag = false;

                try
				{                 
                    debug(" VT.getChangesInChangeSets total change set allowed = %s", maxChangeSetsAllowed);  //$NON-NLS-1$
					int itemHandleCount = 0;

                    validateChangeSetHandles(changeSetHandles);

                    if (itemHandles != null) {
                        itemHandleCount = itemHandles.size();
                        // An empty but non-null item list means no items are requested, so nothing
                        // is queried; null means no item restriction.
                        if (itemHandleCount == 0)
                            return Collections.emptyList();
                    }
                   
					helper.setValueSize("changeSetHandles", changeSetHandles); //$NON-NLS-1$
					helper.setValueSize("itemHandles", itemHandles); //$NON-NLS-1$
					
				    String tempTableIdColumnData = null;
                    // From 1000 change sets upward the ids go into a temp table instead of being
                    // bound one by one as in-list parameters; below that tempTable stays null and
                    // the SQL uses bound values.
                    if (changeSetHandles.size() >= 1000) {
                        // use larger temp table
                        // prepare the connection
                        isReadOnlyFlag = provider.prepareConnectionForLargeInListValueTempTable(connection);
                        try {
                            // create the table
                            tempTable = provider.newLargeInListValueTempTable(IDbProvider.IN_LIST_SOURCE_TYPE.UUID,
                                    23, connection);
                            // A fresh id is written beside every row, so the query reads back only
                            // this call's rows through a single bound parameter.
                            tempTableIdColumnData = UUID.generate().getUuidValue();

                            // insert data in to it
                            int rowsInsertedInTempTable = 0;
                            if (provider.supportsBatchUpdates(connection)) {
                                // use batch update whenever we can
                                rowsInsertedInTempTable = loadTableBatch(tempTable, changeSetHandles, connection, tempTableIdColumnData);
                            } else {
                                rowsInsertedInTempTable = loadTableNonBatch(tempTable, changeSetHandles, connection, tempTableIdColumnData);
                            }
                            debug(" VT.getChangesInChangeSets total change set data inserted in temp table = %s", rowsInsertedInTempTable);  //$NON-NLS-1$
                        } catch (SQLException e) {
                            throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_BUILD_TEMP_TABLE_MSG, e);
                        } catch (TeamRepositoryException e) {
                            throw new InternalRepositoryException(e);
                        }
                    }
					
                    List<IConfigurationAwareItemChange> changes;
					if (itemHandles!=null) {
					    changes = new ArrayList<IConfigurationAwareItemChange>();
					    List<IConfigurationAwareItemHandle> itemHandleList = new ArrayList<IConfigurationAwareItemHandle>(itemHandles);
					    int startIndex = 0;
					    // Item handles are queried in slices of at most 1000, e.g. 2500 handles
					    // run three queries of 1000, 1000 and 500 rows, and their results are
					    // joined in order.
					    while (startIndex < itemHandleCount) {
					        int end = startIndex + 1000;
                            if (end > itemHandleCount) {
                                end = itemHandleCount;
                            }
					        // The full itemHandleCount is passed, not the slice size, so it must
					        // be only a non-zero flag for building the SQL; the slice itself is
					        // bound below.
					        changes.addAll(doGetChangesInChangeSets(connection, changeSetHandles, itemHandleList.subList(startIndex, end), scope, 
					                includePrevious, missingStates, itemHandleCount, coverage, tempTable, tempTableIdColumnData));
					        startIndex = end;
					    }
					} else {
	                    changes = doGetChangesInChangeSets(connection, changeSetHandles, null, scope, includePrevious, missingStates, 
	                            itemHandleCount, coverage, tempTable, tempTableIdColumnData);

					}
                    return changes;
                }
				catch (SQLException ex)
				{
                    throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
                }
                finally
                {
					// The temp table is dropped and the connection restored even when the query
					// fails; a failure during cleanup replaces any exception already in flight.
					if (tempTable != null) {
						try {
							provider.dropTempTable(tempTable, connection);
							provider.resetConnectionForLargeInListValueTempTable(connection, isReadOnlyFlag);
						} catch (TeamRepositoryException e) {
							throw new InternalRepositoryException(e);
                        } catch (SQLException e) {
                            throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_DROP_TEMP_TABLE_MSG, e);
                        }
					}
                }
            }
        });
    }


    private void validateChangeSetHandles(Collection<? extends IChangeSetHandle> changeSetHandles) {
        if (changeSetHandles == null || (changeSetHandles != null && changeSetHandles.size() == 0))
            throw new IllegalArgumentException("changeSetHandles must not be null or empty"); //$NON-NLS-1$
        // maxChangeSetsAllowed is unboxed here, so it must be set before any call or this throws
        // NullPointerException.
        if (changeSetHandles.size() > maxChangeSetsAllowed)
            throw new IllegalArgumentException("changeSetHandles size should not be more than " + maxChangeSetsAllowed); //$NON-NLS-1$
    }


    /**
     * Used by getChangesInChangeSets() to execute the SQL query, with the change sets either bound as in-list values or read from the temp table
     * @param connection Database connection to use
     * @param changeSetHandles the change sets to read changes from
     * @param itemHandles the 1000 or less in-list entries
     * @param scope the change set data SQL scope parameter
     * @param includePrevious true if caller wants to include previous change data in the results
     * @param missingStates receives the handles of states that do not exist
     * @param itemHandleCount total count of itemHandles size
     * @param tempTable The name of the temp table to use in the in-list, or null
     * @param tempTableIdColumnData the id marking this call's rows in the temp table
     * @return the changes requested 
     * @throws InternalRepositoryException
     */
    private List<IConfigurationAwareItemChange> doGetChangesInChangeSets(Connection connection, Collection<? extends IChangeSetHandle> changeSetHandles,
            Collection<? extends IConfigurationAwareItemHandle> itemHandles, final IChangeSetService.ChangesScope scope, final boolean includePrevious,
            Collection<IConfigurationAwareItemHandle> missingStates, int itemHandleCount, ChangesCoverage coverage
            , String tempTable, String tempTableIdColumnData) throws InternalRepositoryException
    {
        try
        {
            List<IConfigurationAwareItemChange> changes = new ArrayList<IConfigurationAwareItemChange>();
            String sqlString = getSqlGetChangesInChangeSets(changeSetHandles.size(), itemHandleCount, scope, includePrevious, coverage, tempTable);
            
        	try (PreparedStatement ps= connection.prepareStatement(sqlString))
        	{
                int i=1;
                if (tempTable == null) {
    				// For the earliest and latest scopes the SQL holds the change set in-list
    				// twice, once in the min/max subquery and once in the outer where clause, so
    				// the ids are bound twice in the same order.
    				if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
    				    // once for the min/max subquery
        				for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                            if (changeSetHandle == null) {
                            	throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                        	}
    					    ps.setString(i++, changeSetHandle.getItemId().getUuidValue());  
        				}
    				}
    				
                    for (IChangeSetHandle changeSetHandle : changeSetHandles) {
            			if (changeSetHandle == null) {
                        	throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                    	}
                        ps.setString(i++, changeSetHandle.getItemId().getUuidValue());               
                    }
                } else {
                    // TempTable version
                    if (scope == IChangeSetService.ChangesScope.earliest || scope == IChangeSetService.ChangesScope.latest) {
                        //in-list appears twice
                        ps.setString(i++, tempTableIdColumnData);
                    }
                    //final where in-list
                    ps.setString(i++, tempTableIdColumnData);
                }

                // Item ids are bound last, after all change set parameters, matching their place
                // in the SQL.
                if (itemHandleCount > 0)
                {
                    for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
                    	if (itemHandle == null) {
                        	throw new IllegalArgumentException("itemHandles must not contain null"); //$NON-NLS-1$
                    	}
                    	ps.setString(i++, itemHandle.getItemId().getUuidValue());               
                    }
                }
                
				try (ResultSet rs = ps.executeQuery())
				{
					while(rs.next()) {
						// The item type DB id sits after the selected change columns: column 10
						// when only the change is read, column 19 when the nine previous-change
						// columns are appended as well.
						int dbid = rs.getInt(includePrevious ? 19 : 10);
						ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(dbid);
						EClass concreteItemHandleClass = ItemUtil.getHandleEClass(itemType);
						changes.add(getChange(rs, concreteItemHandleClass, includePrevious, missingStates));
					}
				}
						
            }
        	catch (SQLException ex)
        	{
        		throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
            }
            return changes;
        }
        catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    
    
    /*
     * Loads the change set data into the temp table, sending the inserts in batches of up to 5000 rows.
     */
    private int loadTableBatch(String tableName, Collection<? extends IChangeSetHandle> changeSetHandles, Connection c,
           String tempTableIdColumnData) throws SQLException {
       PreparedStatement ps = null;
       int count = 0;
       int batchCount = 0;
       int maxBatchSize = 5000;
       
       try {
           // insert statement
           ps = c.prepareStatement(provider.createInsertForInLargeListTempTable(tableName));
           
           for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSetHandle == null) {
                    throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                }
                // set the parameter values
                ps.setString(1, changeSetHandle.getItemId().getUuidValue());
                ps.setString(2, tempTableIdColumnData);
                ps.addBatch();
               count++;
               batchCount++;

               // Inserts are sent in batches of 5000; e.g. 12000 change sets give batches of 5000,
               // 5000 and a final 2000.
               if (batchCount == maxBatchSize) {
                    ps.executeBatch();
                    batchCount = 0;
                }
            }
            // Sends the remaining partial batch; batchCount is always below maxBatchSize here, so
            // only the non-zero check matters.
            if (batchCount != 0 && batchCount < maxBatchSize) {
                ps.executeBatch();
            }
       } finally {
           if (ps != null) {
                ps.close();
            }
       }
       // The count is the number of rows added to the batch, not the update counts the driver
       // reports.
       return count;
    }


	private int loadTableNonBatch(String tableName, Collection<? extends IChangeSetHandle> changeSetHandles, Connection c,
			String tempTableIdColumnData) throws SQLException {
		int numInserts = 0;
		
		try (PreparedStatement ps = c.prepareStatement(provider.createInsertForInLargeListTempTable(tableName))) {
           // insert one row at a time
           for (IChangeSetHandle changeSetHandle : changeSetHandles) {
                if (changeSetHandle == null) {
                    throw new IllegalArgumentException("changeSetHandles must not contain null"); //$NON-NLS-1$
                }
                // set the parameter values
                ps.setString(1, changeSetHandle.getItemId().getUuidValue());
                ps.setString(2, tempTableIdColumnData);
                
                // Adds up the update counts the provider returns, so the total is the rows
                // actually inserted.
                int rc = provider.executeUpdate(ps);
                numInserts += rc;
                
            }
       } 
       return numInserts;
    }


    private IConfigurationAwareItemChange getChange(ResultSet rs, EClass itemHandleClass, boolean includePrevious, Collection<IConfigurationAwareItemHandle> missingStates) throws SQLException {
        // next() already called
        int i = 1;
        // Column order is fixed by the query: item, state, configuration, change set, contributor,
        // timestamp, isCurrent, isIgnored, isInternal; the previous change, when requested,
        // repeats the same nine columns.
        UUID itemId = UUID.valueOf(rs.getString(i++));
        UUID stateId = UUID.valueOf(rs.getString(i++));
        UUID configId = UUID.valueOf(rs.getString(i++));
        UUID changeSetId = UUID.valueOf(rs.getString(i++));
        UUID contributorId = UUID.valueOf(rs.getString(i++));
        Timestamp timestamp = provider.getTimestamp(rs, i++);
        int isCurrentInt = rs.getInt(i++);
        boolean isIgnored = rs.getBoolean(i++);
        boolean isInternal = rs.getBoolean(i++);
        // wasNull reports on the isInternal column just read; a null there is taken to mean the
        // state row is absent, so the handle is later reported in missingStates.
        boolean isStateMissing = rs.wasNull();
                    
        IConfigurationAwareItemChange previous;
        if (includePrevious) {
            // A null previous item id means the item has no earlier change, so previous stays null
            // rather than PREVIOUS_NOT_SET, and the remaining eight previous columns are not read.
            String previousItemIdUuidString = rs.getString(i++);
            if (previousItemIdUuidString == null) {
                previous = null;
            } else {                             
                UUID previousItemId = UUID.valueOf(previousItemIdUuidString);
                UUID previousStateId = UUID.valueOf(rs.getString(i++));
                UUID previousConfigId = UUID.valueOf(rs.getString(i++));
                UUID previousChangeSetId = UUID.valueOf(rs.getString(i++));
                UUID previousContributorId = UUID.valueOf(rs.getString(i++));
                Timestamp previousTimestamp = provider.getTimestamp(rs, i++);
                int previousIsCurrentInt = rs.getInt(i++);
                boolean previousIsIgnored = rs.getBoolean(i++);
                boolean previousIsInternal = rs.getBoolean(i++);
                boolean isPreviousStateMissing = rs.wasNull();
                
                assert previousItemId.equals(itemId);
                // The previous change must be for the same item in the same configuration, come
                // from a different change set, be strictly older, and not both rows can be marked
                // current (isCurrent value 1).
                assert previousConfigId.equals(configId);
                assert !previousChangeSetId.equals(changeSetId);
                assert previousTimestamp.before(timestamp);
                assert !(previousIsCurrentInt == 1 && isCurrentInt == 1);
                previous = newChange(itemHandleClass, itemId, previousStateId, configId, 
                                     previousChangeSetId, 
                                     previousContributorId, 
                                     previousTimestamp,
                                     previousIsCurrentInt,
                                     previousIsIgnored,
                                     previousIsInternal,
                                     ConfigurationAwareItemChange.PREVIOUS_NOT_SET);
                // Only handles that carry a state id are reported missing; a deletion has no state
                // id and is never reported.
                if (isPreviousStateMissing && previous.getStateHandle().hasStateId()) {
                    missingStates.add(previous.getStateHandle());
                }
            }
        } else {
            previous = ConfigurationAwareItemChange.PREVIOUS_NOT_SET;
        }

        IConfigurationAwareItemChange change = newChange(itemHandleClass, itemId, stateId, configId, changeSetId, contributorId, timestamp, 
                isCurrentInt, isIgnored, isInternal, previous);
        if (isStateMissing && change.getStateHandle().hasStateId()) {
            missingStates.add(change.getStateHandle());
        }
        return change;
    }

    
    private IConfigurationAwareItemChange newChange(EClass itemHandleClass, UUID itemId, UUID stateId, UUID configId, UUID changeSetId, UUID contributorId, Timestamp timestamp, 
            int isCurrentInt, boolean isIgnored, boolean isInternal, IConfigurationAwareItemChange previous) {
        // A DELETE_MARKER state id becomes a handle with no state id, which marks the change as a
        // deletion of the item.
        IConfigurationAwareItemHandle itemStateHandle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemHandleClass, itemId, stateId.equals(DELETE_MARKER) ? null : stateId);
        // NULL_DEFAULT_VALUE_OBJECT is stored in place of SQL null, so it maps back to a null
        // change set or contributor handle.
        IChangeSetHandle changeSetHandle = changeSetId.equals(NULL_DEFAULT_VALUE_OBJECT) ? null : (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(changeSetId, null);
        IContributorHandle contributorHandle = ((contributorId.equals(NULL_DEFAULT_VALUE_OBJECT))?null:(IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(contributorId, null));
        IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configId, null);
        // isCurrent column encoding: 1 means current, 2 means deleted, any other value means
        // neither.
        boolean isCurrent = isCurrentInt == 1;
        boolean isDeleted = isCurrentInt == 2;
        IConfigurationAwareItemChange change = new ConfigurationAwareItemChange(itemStateHandle, configurationHandle, changeSetHandle, 
                contributorHandle, timestamp, isCurrent, isDeleted, isIgnored, isInternal, previous);
        
        return change;
    }

    

    /**
     * Gets the SQL for finding the changes of the given items in a configuration.
     */
    private String getSqlGetChangesInConfiguration(final boolean isBaseline, final int itemHandleCount, final ConfigurationChangesScope scope, final boolean includePrevious) {
        final String vtTableName = versionTable.getQualifiedName();
        final String vtItemIdColumnName = versionTable.getColumnName("ITEM_ID");
        final String vtStateIdColumnName = versionTable.getColumnName("STATE_ID");
        final String vtConfigIdColumnName = versionTable.getColumnName("CONFIG_ID");
        final String vtChangeSetIdColumnName = versionTable.getColumnName("CHANGE_SET_ID");
        final String vtContributorColumnName = versionTable.getColumnName("CONTRIBUTOR_ID");
        final String vtCreatedColumnName = versionTable.getColumnName("CREATED");
        final String vtIsCurrentColumnName = versionTable.getColumnName("IS_CURRENT");
        final String vtIgnoredColumnName = versionTable.getColumnName("IGNORED");
        final String vtInternalColumnName = versionTable.getColumnName("INTERNAL");
        final String vtItemTypeDbidColumnName = versionTable.getColumnName("ITEM_TYPE_DBID");
        
        StringBuilder sb = new StringBuilder();
        try (Formatter f = new Formatter(sb)) {
            f.format("select v.%s, v.%s, v.%s, v.%s, v.%s, v.%s, v.%s, v.%s, v.%s%n",
                vtItemIdColumnName, vtStateIdColumnName, vtConfigIdColumnName, vtChangeSetIdColumnName, vtContributorColumnName,
                vtCreatedColumnName, vtIsCurrentColumnName, vtIgnoredColumnName, vtInternalColumnName);
            if (includePrevious) {
                // The last two columns here repeat v's IGNORED and INTERNAL rather than w's, so
                // the previous-version block has 9 columns but only 7 of them come from w.
                f.format(", w.%s, w.%s, w.%s, w.%s, w.%s, w.%s, w.%s, v.%s, v.%s%n",
                    vtItemIdColumnName, vtStateIdColumnName, vtConfigIdColumnName, vtChangeSetIdColumnName,
                    vtContributorColumnName, vtCreatedColumnName, vtIsCurrentColumnName, vtIgnoredColumnName, vtInternalColumnName);
            }
            f.format(", v.%s", vtItemTypeDbidColumnName);
            f.format(" from %s v%n", vtTableName);
            if (includePrevious) {
                // The left join pairs each version v with earlier versions w of the same item
                // type, configuration and item, so a v without a predecessor still appears with
                // null w columns.
                f.format(" left join %s w on w.%s=v.%s and w.%s=v.%s and w.%s=v.%s and w.%s<v.%s%n",
                    vtTableName,
                    vtItemTypeDbidColumnName, vtItemTypeDbidColumnName,
                    vtConfigIdColumnName, vtConfigIdColumnName,
                    vtItemIdColumnName, vtItemIdColumnName,
                    vtCreatedColumnName, vtCreatedColumnName);
            }
            f.format(" where v.%s=?%n", vtConfigIdColumnName);
            
            if (scope == ConfigurationChangesScope.current || scope == ConfigurationChangesScope.all) {
                f.format(" and v.%s in %s%n", vtItemIdColumnName, inArgList(itemHandleCount));
            }
            else {
                // Any scope other than current or all is treated as states: the handles are
                // matched by state id.
                assert scope == ConfigurationChangesScope.states;

                f.format(" and v.%s in %s%n", vtStateIdColumnName, inArgList(itemHandleCount));
            }
            if (isBaseline) {
                // Versions of a baseline are read from its parent configuration, restricted to
                // those created strictly before the baseline's creation time.
                f.format(" and v.%s<?%n", vtCreatedColumnName);
                if (scope == ConfigurationChangesScope.current) {
                    // For a baseline, "current" means the latest version created before the
                    // baseline's timestamp: keep v only if no later version of the same item also
                    // falls before that timestamp.
                    f.format(" and not exists (select 1 from %s%n", vtTableName);
                    f.format(" where %s=v.%s and %s=v.%s and %s=v.%s%n",
                            vtItemTypeDbidColumnName, vtItemTypeDbidColumnName, vtConfigIdColumnName, vtConfigIdColumnName, vtItemIdColumnName, vtItemIdColumnName);
                    f.format(" and %s>v.%s and %s<?)%n", vtCreatedColumnName, vtCreatedColumnName, vtCreatedColumnName);
                }
            }
            else if (scope == ConfigurationChangesScope.current) {
                // Outside a baseline, the current version is taken from the IS_CURRENT flag, and
                // both values 1 and 2 count as current.
                f.format(" and v.%s in (1,2)%n", vtIsCurrentColumnName);
            }
            if (includePrevious) {
                f.format(" and not exists (select 1 from %s%n", vtTableName);
                // Drop w unless it is the latest earlier version of the same item: no row of the
                // same type, config and item may fall strictly between w's and v's creation times.
                f.format("                 where %s=w.%s and %s=w.%s and %s=w.%s%n",
                    vtItemTypeDbidColumnName, vtItemTypeDbidColumnName, vtConfigIdColumnName, vtConfigIdColumnName, vtItemIdColumnName, vtItemIdColumnName);
                f.format("                 and %s>w.%s and %s<v.%s)%n", vtCreatedColumnName, vtCreatedColumnName, vtCreatedColumnName, vtCreatedColumnName);
            }
            // Newest versions come first, so callers that read the rows in order see the latest
            // change for an item before older ones.
            f.format(" order by v.%s desc", vtCreatedColumnName);            
        }
        return sb.toString();
    }

    
    /**
     * Gets all versions in the specified configuration.
     * @param connection
     * @param configuration
     * @param itemHandles constrains the result set to particular items, list can be of itemHandles
     *      or stateHandles depending on the value of the scope parameter
     * @param scope constrains the result set to:<ul>
     *      <li>the versions in the specified list<li>if only an itemHandle, then the latest version of that item
     *      <li>if only a stateHandle, then exactly the versions in the list</ul>
     * @param includePrevious
     * @param missingStates will be populated with any contributions that could not be resolved to real objects.
     */
    public List<IConfigurationAwareItemChange> getChangesInConfiguration(Connection connection, final IConfiguration configuration,
            final Collection<? extends IConfigurationAwareItemHandle> itemHandles,
            final ConfigurationChangesScope scope,
            final boolean includePrevious, final Collection<IConfigurationAwareItemHandle> missingStates) throws InternalRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "getChangesInConfiguration", 
            new CounterHelper.Callable<List<IConfigurationAwareItemChange>, InternalRepositoryException>() {
                @Override
                public List<IConfigurationAwareItemChange> call(CounterHelper counterHelper) throws InternalRepositoryException {
                    // These checks run inside the counter callback, so they are raised while the
                    // call is being measured, after the connection check.
                    if (itemHandles == null) {
                        throw new IllegalArgumentException("itemHandles must not be null");
                    }
                    if (scope == null) {
                        throw new IllegalArgumentException("scope must not be null");
                    }
                    counterHelper.setValueSize("itemHandles", itemHandles);
                    final List<IConfigurationAwareItemChange> changes = new ArrayList<>();
                    
                    // Handles are queried in batches of at most 1000, because each handle becomes
                    // one placeholder in an IN list. For example, 2500 handles make three queries
                    // of 1000, 1000 and 500, and all their results go into the same list in batch
                    // order.
                    if (itemHandles.size()>MAX_IN_CLAUSE_LENGTH) {
                        // The collection is copied to a list so it can be sliced with subList. The
                        // sublists are views over this copy.
                        final List<? extends IConfigurationAwareItemHandle> itemHandlesList = new ArrayList<>(itemHandles);
                        for (int idx=0; idx<itemHandlesList.size(); idx+=MAX_IN_CLAUSE_LENGTH) {
                            final int batchSize = Math.min(itemHandlesList.size()-idx,MAX_IN_CLAUSE_LENGTH);
                            final List<? extends IConfigurationAwareItemHandle> itemHandlesSubList = itemHandlesList.subList(idx, idx + batchSize);
                            getChangesInConfiguration_Batch(connection, changes, itemHandlesSubList, configuration, scope, includePrevious, missingStates);
                        }
                    }
                    else {
                        getChangesInConfiguration_Batch(connection, changes, itemHandles, configuration, scope, includePrevious, missingStates);
                    }
                    return changes;
                }
            }
        );
    }

    
    /**
     * Queries the changes for a set of at most 1000 itemHandles and adds them to the given list.
     */
    private void getChangesInConfiguration_Batch(Connection connection, final List<IConfigurationAwareItemChange> changes,
            final Collection<? extends IConfigurationAwareItemHandle> itemHandles,
            final IConfiguration configuration, 
            final ConfigurationChangesScope scope, 
            final boolean includePrevious,
            final Collection<IConfigurationAwareItemHandle> missingStates) throws InternalRepositoryException {
        // This repeats the batching limit, so a direct call with an oversized collection fails
        // before any SQL is built.
        if (itemHandles.size()>MAX_IN_CLAUSE_LENGTH) { throw new IllegalArgumentException("itemHandles is too large"); }
        // The placeholder count in the SQL comes from itemHandles.size(), so the loop below must
        // bind exactly one value per handle.
        try (PreparedStatement statement = connection.prepareStatement(getSqlGetChangesInConfiguration(configuration.isBaseline(), itemHandles.size(), scope, includePrevious))) {
            int idx=1;
            // A baseline has no rows of its own, so the query runs against its parent's
            // configuration id and filters by the baseline's creation time.
            final UUID configId = (configuration.isBaseline() ? configuration.getParent() : configuration).getItemId();
            statement.setString(idx++, configId.getUuidValue());
            for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
                // A null element is rejected while binding, so an earlier batch may already have
                // added its rows to the caller's list before this exception is thrown.
                if (itemHandle == null) {
                    throw new IllegalArgumentException("itemHandles must not contain null");
                }
                // The "states" scope matches on STATE_ID and the other scopes match on ITEM_ID,
                // mirroring the IN clause chosen in the SQL builder.
                if (scope == ConfigurationChangesScope.states) {
                    if (itemHandle.getStateId() == null) {
                        throw new IllegalArgumentException("itemHandles must be state handles if ConfigurationChangesScope is states");
                    }
                    statement.setString(idx++, itemHandle.getStateId().getUuidValue());
                }
                else {
                    assert scope == ConfigurationChangesScope.current || scope == ConfigurationChangesScope.all;
                    
                    if (itemHandle.getItemId() == null) {
                        throw new IllegalArgumentException("itemHandles must have itemIds if ConfigurationChangesScope is current or all");
                    }
                    statement.setString(idx++, itemHandle.getItemId().getUuidValue());
                }
            }
            // The timestamp parameters must be bound after all the item parameters and in this
            // order, to match the placeholders the SQL builder emits: one for the creation cutoff,
            // and a second only for the "current" scope subquery.
            if (configuration.isBaseline()) {
                provider.setTimestampArg(statement,idx++, configuration.getCreationTime());
                if (scope == ConfigurationChangesScope.current) {
                    // The same creation time bounds the not-exists subquery, so a later version
                    // counts only if it is also older than the baseline.
                    provider.setTimestampArg(statement,idx++, configuration.getCreationTime());
                }
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // the item type dbid is the last selected column
                    final int dbid = resultSet.getInt(includePrevious?19:10);
                    ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(dbid);
                    EClass concreteItemHandleClass = ItemUtil.getHandleEClass(itemType);
                    changes.add(getChange(resultSet, concreteItemHandleClass, includePrevious, missingStates));
                }
            }
        }
        catch(SQLException se) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
        }
    }


    /**
     * Formatting is skipped unless debug logging is on, so arguments cost nothing beyond their
     * evaluation.
     */
    private void debug(String format,Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(format,args));
        }
    }

    
    /**
     * The header line is logged first, then each element is logged on its own indented line.
     */
    private void debug(Iterable<?> collection,String format,Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(String.format(format,args));
            for (Object o : collection) {
                log.debug(String.format("  %s",o));
            }
        }
    }


    /**
     * Returns the data model integers for the given ConfigurationQueryType.
     */
    private List<Integer> getDataModelIntegers(ConfigurationQueryType configurationQueryType) {
        if (configurationQueryType.equals(ConfigurationQueryType.STREAM)) {
            return Arrays.asList(0);
        } else if (configurationQueryType.equals(ConfigurationQueryType.CHANGE_SET)) {
            return Arrays.asList(2, 3);
        } else if (configurationQueryType.equals(ConfigurationQueryType.BASELINE)) {
            return Arrays.asList(1);
        }

        // The query type must be STREAM, CHANGE_SET or BASELINE. Any other value is rejected
        // rather than mapped to an empty list.
        throw new IllegalArgumentException("Invalid configurationQueryType");
    }


    /**
     * Gets the total number of rows within the Version table. 
     * <p>
     * returns the total number of rows in the Version table.
     */
    public Integer getVtableRowCount(Connection connection)
            throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null,
                "Connection must not be null");

        return CounterHelper
                .call(counterService, "VersionTable", "getVtablesRowCount",
                        new CounterHelper.Callable<Integer, TeamRepositoryException>() {
                            @Override
                            public Integer call(CounterHelper counterHelper)
                                    throws TeamRepositoryException {
                                int totalRowCount = 0;
                                String sql = new StringBuilder(
                                        "select count(1) from ")
                                        .append(versionTable
                                                .getQualifiedName()).toString();
                                try (final PreparedStatement ps = connection
                                        .prepareStatement(sql);
                                        final ResultSet rs = ps.executeQuery()) {
                                    // Count always returns one row, so the guard only keeps the
                                    // result at 0 if no row comes back.
                                    if (rs.next()) {
                                        totalRowCount = rs.getInt(1);
                                    }
                                      
                                    counterHelper.setValue("totalRowCount", totalRowCount);
                                    return totalRowCount;
                                } catch (SQLException se) {
                                    throw TeamRepositoryExceptionHelper
                                            .wrapInternalException(se);
                                }
                            }
                        });
    }

    
    /**
     * Get the current {@link UUID}, if any, for the given item in a configuration.
     */
    public UUID getCurrentUuidValue(Connection connection, final UUID itemId, final UUID stateId,
                        final int itemTypeDbid, final UUID configId) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        
        return CounterHelper.call(counterService, "VersionTable", "getCurrentUuidValue", 
            new CounterHelper.Callable<UUID, TeamRepositoryException>() {
                @Override
                public UUID call(CounterHelper counterHelper) throws TeamRepositoryException {
                    String sql = rewriteQuery("select {CURRENT_UUID} from {repository.VERSION}\n" +
                        "where {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ? and {ITEM_ID} = ? and {STATE_ID} = ?\n" +
                        "order by {CREATED} desc");
                    try (PreparedStatement statement = connection.prepareStatement(sql)) {
                        statement.setInt(1, itemTypeDbid);
                        statement.setString(2, configId.getUuidValue());
                        statement.setString(3, itemId.getUuidValue());
                        statement.setString(4, stateId.getUuidValue());
                        try (ResultSet rs = statement.executeQuery()) {
                            if (rs.next()) {
                                String currentUuid = rs.getString(1);
                                // A row whose column is null gives the same null result as no
                                // match at all.
                                if (currentUuid != null) {
                                    return UUID.valueOf(currentUuid);
                                }
                            }
                            return null;
                        }
                    } catch (SQLException se) {
                        throw TeamRepositoryExceptionHelper.wrapException(se);
                    }
                }
            }
        );
    }


    /**
     * Gets the state ids of the versions of the given item in the configuration.
     */
    public List<UUID> getCurrentVersionStates(Connection connection, IConfigurationAwareItemHandle itemHandle, UUID configId) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        return CounterHelper.call(counterService, "VersionTable", "getCurrentVersionStates", 
            new CounterHelper.Callable<List<UUID>, TeamRepositoryException>() {
                @Override
                public List<UUID> call(CounterHelper counterHelper) throws TeamRepositoryException {
                    try (PreparedStatement statement = connection.prepareStatement(getSqlRowForItemInStreamOrChangeSet())) {
                        statement.setString(1, itemHandle.getItemId().getUuidValue());
                        statement.setInt(2, getItemTypeDbid(itemHandle));
                        statement.setString(3, configId.getUuidValue());
                        try (ResultSet rs = statement.executeQuery()) {
                            final List<UUID> stateIds = new ArrayList<>();
                            while (rs.next()) {
                                // Only the state column (the second column of the shared query) is
                                // read, and null state ids are skipped. With no matching rows the
                                // list is empty rather than null.
                                String stateId = rs.getString(2);
                                if (stateId != null) {
                                    stateIds.add(UUID.valueOf(stateId));
                                }
                            }
                            return stateIds;
                        }
                    } catch (SQLException se) {
                        throw TeamRepositoryExceptionHelper.wrapException(se);
                    }
                }
            }
        );
    }


    public Collection<? extends UUID> getConfigsWithMultipleVersionsWithSameTimestamp(Connection connection)
            throws TeamRepositoryException {
        return getConfigsWithItemVersionsWithIdenticalTimestamp(connection);
    }


    /**
     * Returns the ids in the first column of each row of the identical-timestamp query, in result
     * order. An empty list means no row matched.
     */
    private List<UUID> getConfigsWithItemVersionsWithIdenticalTimestamp(Connection connection)
            throws TeamRepositoryException
    {
        // Capacity 1 because a single offending configuration is the expected case. The list still
        // grows if more rows come back.
        List<UUID> configIds = new ArrayList<UUID>(1); // most likely contains 1
                                                       // element

        String sql = getSqlConfigsWithItemVersionsWithIdenticalTimestamp();

        try
        {
            PreparedStatement ps = connection.prepareStatement(sql);
            try
            {
                ResultSet rs = ps.executeQuery();
                try
                {
                    // Each row's first column must hold a parseable UUID string. Rows are appended
                    // without removing duplicates.
                    while (rs.next())
                        configIds.add(UUID.valueOf(rs.getString(1)));
                }
                finally
                {
                    // The closes sit in nested finally blocks so the result set closes before its
                    // statement, even when reading throws.
                    rs.close();
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            // Any JDBC failure reaches callers only as a wrapped internal repository exception.
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return configIds;
    }


    /**
     * Public entry point for callers that only need the collection. It returns the private query's
     * list unchanged.
     */
    public Collection<? extends UUID> getConfigsWithMultipleVersionsAsCurrent(Connection connection)
            throws TeamRepositoryException
    {
        return getConfigsWithMultipleVersionsOfAnItemAsCurrent(connection);
    }


    private List<UUID> getConfigsWithMultipleVersionsOfAnItemAsCurrent(Connection connection)
            throws TeamRepositoryException
    {
        List<UUID> configIds = new ArrayList<UUID>(1); // most likely contains 1
                                                       // element

        String sql = getSqlConfigsWithItemHavingMultipleVersionsAsCurrent();

        try
        {
            PreparedStatement ps = connection.prepareStatement(sql);
            try
            {
                ResultSet rs = ps.executeQuery();
                try
                {
                    // Same row handling as the identical-timestamp query: the first column becomes
                    // a UUID, with no de-duplication.
                    while (rs.next())
                        configIds.add(UUID.valueOf(rs.getString(1)));
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return configIds;
    }


    /**
     * Fetch the handles of the item states pushed to the target stream, as
     * selected by the pushed-states query for the given stream and timestamp.
     *
     * @param connection
     * @param targetStreamId
     * @param timestamp
     * @return
     * @throws InternalRepositoryException
     */
    public List<IConfigurationAwareItemHandle> fetchUpdatedItemHandles(Connection connection, UUID targetStreamId,
            Timestamp timestamp) throws InternalRepositoryException
    {
        // A null connection fails fast with IllegalArgumentException rather than failing later
        // inside JDBC. targetStreamId has no such check, so a null one fails at getUuidValue.
        Preconditions.checkArgument(connection != null, "Connection must not be null"); //$NON-NLS-1$

        // Cache of item type dbid to EClass, kept for this call only. For example, 100 pushed rows
        // spread over 2 item types cost 2 type lookups instead of 100.
        Map<Integer, EClass> knownEClasses = new HashMap<Integer, EClass>();

        List<IConfigurationAwareItemHandle> updatedItemHandles = new ArrayList<IConfigurationAwareItemHandle>();

        try
        {
            String sql = getSqlSelectPushedStates();

            try (PreparedStatement ps = connection.prepareStatement(sql))
            {
                ps.setString(1, targetStreamId.getUuidValue());
                // The timestamp goes through the provider so each database binds it in its own
                // way. Parameter 1 is the stream and parameter 2 the timestamp, matching the
                // pushed-states SQL.
                provider.setTimestampArg(ps, 2, timestamp);

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        UUID itemId = UUID.valueOf(rs.getString(1));
                        UUID stateId = UUID.valueOf(rs.getString(2));
                        // Column 3 is the item type dbid. It is the cache key and the input for
                        // resolving the EClass.
                        Integer itemTypeDbid = rs.getInt(3);

                        EClass eClass = knownEClasses.get(itemTypeDbid);
                        if (eClass == null)
                        {
                            ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(itemTypeDbid);
                            eClass = ItemUtil.getItemEClass(itemType);

                            knownEClasses.put(itemTypeDbid, eClass);
                        }

                        // The cast assumes every item type returned by the pushed-states query is
                        // configuration aware.
                        updatedItemHandles.add((IConfigurationAwareItemHandle) ItemUtil.createItemHandle(eClass, itemId,
                                stateId));
                    }
                }
            }
        }
        catch (SQLException exception)
        {
            throw TeamRepositoryExceptionHelper.wrapInternalException(exception);
        }

        return updatedItemHandles;
    }


    /**
     * Update the item with information about is Config id and parent data so
     * that this we know if it has been ignored or internal
     *
     * @param connection
     * @param item
     * @param configuration
     * @return
     * @throws InternalRepositoryException
     */
    public IConfigurationAwareItem updateConfigurationAwareItemCurrentWithConfigurationRowData(Connection connection,
            IConfigurationAwareItem item, IConfiguration configuration) throws InternalRepositoryException
    {
        Preconditions.checkArgument(connection != null, "Connection must not be null"); //$NON-NLS-1$
        RowData row = null;
        // These values are read null-safely only so the entry and exit debug lines can print them.
        // A null item or configuration skips the lookup and returns the item unchanged.
        IItemHandle stateHandle = (item != null) ? item.getStateHandle() : null;
        IConfigurationData configurationData = (item != null) ? item.getConfigurationData() : null;
        IItemHandle itemHandle = (configuration != null) ? configuration.getItemHandle() : null;

        debug(" VT.updateConfigurationAwareItemWithRowData entry item = %s (configurationData = %s) and configuration = %s", //$NON-NLS-1$
                stateHandle, configurationData, itemHandle);

        if ((item != null) && (configuration != null))
        {
            // row is null if not found.
            row = getConfigurationAwareItemCurrentRowData(connection, item, configuration);

            debug(" VT.updateConfigurationAwareItemCurrentWithConfigurationRowData row = %s", row); //$NON-NLS-1$

            // When no row is found, the item keeps its existing configuration data and is not
            // cleared.
            if (row != null)
                item = updateConfigurationAwareItemWithRowData(item, row);
        }

        // Logs the state handle captured at entry, not one taken from the returned item.
        debug(" VT.updateConfigurationAwareItemWithRowData exit item = %s", stateHandle); //$NON-NLS-1$

        return item;
    }


    /**
     * Update the state with information about is Config id and parent data so
     * that this we know if it has been ignored or internal
     *
     * @param connection
     * @param item
     * @param configuration
     * @return
     * @throws InternalRepositoryException
     */
    public IConfigurationAwareItem updateConfigurationAwareItemStateWithConfigurationRowData(Connection connection,
            IConfigurationAwareItem item, IConfiguration configuration) throws InternalRepositoryException
    {
        Preconditions.checkArgument(connection != null, "Connection must not be null"); //$NON-NLS-1$
        RowData row = null;
        IItemHandle stateHandle = (item != null) ? item.getStateHandle() : null;
        IConfigurationData configurationData = (item != null) ? item.getConfigurationData() : null;
        IItemHandle itemHandle = (configuration != null) ? configuration.getItemHandle() : null;

        debug(" VT.updateConfigurationAwareItemStateWithConfigurationRowData entry item = %s (configurationData = %s) and configuration = %s", //$NON-NLS-1$
                stateHandle, configurationData, itemHandle);

        // The same flow as the current-row variant, but the lookup is keyed by the item's state
        // when it has one.
        if ((item != null) && (configuration != null))
        {
            row = getConfigurationAwareItemStateRowData(connection, item, configuration);

            debug(" VT.updateConfigurationAwareItemStateWithConfigurationRowData row = %s", row); //$NON-NLS-1$

            if (row != null)
                item = updateConfigurationAwareItemWithRowData(item, row);
        }

        debug(" VT.updateConfigurationAwareItemStateWithConfigurationRowData exit item = %s", stateHandle); //$NON-NLS-1$

        return item;
    }


    private String getSqlRowDataForCurrentItemInChangeSetConfiguration()
    {
        if (sqlRowDataForCurrentItemInChangeSetConfiguration == null)
        {

            // Returns the current row from the change set configuration itself. If that
            // configuration has no current row for the item, it falls back to the parent stream's
            // current row. Placeholders in order are item id, type dbid, change set id, parent
            // stream id, and change set id again.
            sqlRowDataForCurrentItemInChangeSetConfiguration = rewriteQuery(
                    "select {v.ITEM_ID}, {v.STATE_ID}, {v.CONFIG_ID}, {v.IS_CURRENT}, {v.CREATED}, {v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CURRENT_UUID}, {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n" + //$NON-NLS-1$
                            "from {repository.VERSION v} %n" + //$NON-NLS-1$
                            "where {v.ITEM_ID}=? and {v.ITEM_TYPE_DBID}=? and {v.IS_CURRENT}=1 %n" + //$NON-NLS-1$
                            "and ({v.CONFIG_ID}=? %n" + //$NON-NLS-1$
                            "     or ({v.CONFIG_ID}=? %n" + //$NON-NLS-1$
                            "         and not exists (select 1 from {repository.VERSION} %n" + //$NON-NLS-1$
                            "                         where {ITEM_ID}={v.ITEM_ID} and {ITEM_TYPE_DBID}={v.ITEM_TYPE_DBID} %n" + //$NON-NLS-1$
                            "                         and {CONFIG_ID}=? and {IS_CURRENT}=1)))"); //$NON-NLS-1$
        }
        return sqlRowDataForCurrentItemInChangeSetConfiguration;
    }


    private RowData getRowDataForCurrentItemInChangeSetConfiguration(Connection connection,
            IConfigurationAwareItemHandle itemHandle, String changeSetConfigId, String parentStreamId)
                    throws SQLException, InternalRepositoryException
    {
        String sql = getSqlRowDataForCurrentItemInChangeSetConfiguration();

        RowData rowData = null;
        try (PreparedStatement ps = connection.prepareStatement(sql))
        {
            // Binding order must match the five placeholders. The change set id is bound twice, at
            // positions 3 and 5.
            ps.setString(1, itemHandle.getItemId().getUuidValue());
            ps.setInt(2, getItemTypeDbid(itemHandle));
            ps.setString(3, changeSetConfigId);
            ps.setString(4, parentStreamId);
            ps.setString(5, changeSetConfigId);

            try (ResultSet rs = ps.executeQuery())
            {
                rowData = getRowDataFromSingleResultSet(rs);
                // A second row after the first one raises an exception. A SQLException thrown
                // while checking for it is dropped, and the first row is returned.
                try
                {
                    // check that there is only one row
                    if (rowData != null && rs.next())
                    {
                        throw new InternalRepositoryException(
                                "Query should have only returned one row.  itemHandle=" + itemHandle + //$NON-NLS-1$
                                        ", configId=" + changeSetConfigId //$NON-NLS-1$
                        );
                    }
                }
                catch (SQLException e)
                {
                    // ignore
                }
            }
        }

        return rowData;
    }


    private RowData getConfigurationAwareItemCurrentRowData(Connection connection,
            IConfigurationAwareItemHandle itemHandle, IConfiguration configuration) throws InternalRepositoryException
    {
        RowData row = null;

        debug("VT.getConfigurationAwareItemCurrentRowData entry - ( %s, %s) ", itemHandle, configuration); //$NON-NLS-1$

        try
        {
            // Each configuration kind needs different keys. A baseline is looked up in its parent
            // stream as of the baseline's creation time, and a change set is looked up with its
            // parent stream id for the fallback. Any other kind raises
            // InvalidConfigurationException.
            if (configuration.isStream())
                row = getRowDataForCurrentItemInStreamOrChangeSet(connection, itemHandle,
                        configuration.getItemId().getUuidValue());
            else if (configuration.isBaseline())
                row = getRowDataForCurrentItemInBaseline(connection, itemHandle,
                        configuration.getParent().getItemId().getUuidValue(), configuration.getCreationTime());
            else if (configuration.isChangeSet())
                row = getRowDataForCurrentItemInChangeSetConfiguration(connection, itemHandle,
                        configuration.getItemId().getUuidValue(), configuration.getParent().getItemId().getUuidValue());
            else if (configuration.isComposite())
                row = getRowDataForCurrentItemInComposite(connection, itemHandle,
                        configuration.getItemId().getUuidValue());
            else
                throw new InvalidConfigurationException("Unsupported configuration type: " + configuration); //$NON-NLS-1$
        }
        catch (SQLException se)
        {
            // Only SQLException is wrapped here. InvalidConfigurationException and the internal
            // exception from the row-count check pass through unchanged.
            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
        }

        debug("VT.getConfigurationAwareItemCurrentRowData exit -( %s, %s, ) with row = %s ", //$NON-NLS-1$
                itemHandle, configuration.getItemHandle(), row);

        return row;
    }


    private String getSqlRowDataForItemStateInChangeSetConfiguration()
    {
        if (sqlRowDataForItemStateInChangeSetConfiguration == null)
        {

            // Keyed by state id, and accepts both current (1) and non-current (0) rows. The change
            // set's own rows win over the parent stream's, and the order by places the most recent
            // CREATED row first.
            sqlRowDataForItemStateInChangeSetConfiguration = rewriteQuery(
                    "select {v.ITEM_ID}, {v.STATE_ID}, {v.CONFIG_ID}, {v.IS_CURRENT}, {v.CREATED}, {v.PREV_CONFIG_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, {v.CURRENT_UUID}, {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n" + //$NON-NLS-1$
                            "from {repository.VERSION v} %n" + //$NON-NLS-1$
                            "where {v.STATE_ID}=? and {v.ITEM_TYPE_DBID}=? and {v.IS_CURRENT} in (0,1) %n" + //$NON-NLS-1$
                            "and ({v.CONFIG_ID}=? %n" + //$NON-NLS-1$
                            "     or ({v.CONFIG_ID}=? %n" + //$NON-NLS-1$
                            "         and not exists (select 1 from {repository.VERSION} %n" + //$NON-NLS-1$
                            "                         where {STATE_ID}={v.STATE_ID} and {ITEM_TYPE_DBID}={v.ITEM_TYPE_DBID}" + //$NON-NLS-1$
                            "                         and {CONFIG_ID}=? and {IS_CURRENT} IN (0,1))))" + //$NON-NLS-1$
                            "order by {CREATED} desc"); //$NON-NLS-1$
        }

        return sqlRowDataForItemStateInChangeSetConfiguration;
    }


    private RowData getRowDataForItemStateInChangeSetConfiguration(Connection connection,
            IConfigurationAwareItemHandle stateHandle, String changeSetConfigId, String parentStreamId)
                    throws SQLException, InternalRepositoryException
    {

        RowData rowData = null;

        // Uses the same five-placeholder binding order as the current-row variant, with the state
        // id in place of the item id. No check is made for extra rows.
        try (PreparedStatement ps = connection.prepareStatement(getSqlRowDataForItemStateInChangeSetConfiguration()))
        {
            ps.setString(1, stateHandle.getStateId().getUuidValue());
            ps.setInt(2, getItemTypeDbid(stateHandle));
            ps.setString(3, changeSetConfigId);
            ps.setString(4, parentStreamId);
            ps.setString(5, changeSetConfigId);

            try (ResultSet rs = ps.executeQuery())
            {
                rowData = getRowDataFromSingleResultSet(rs);
            }
        }

        return rowData;
    }


    private RowData getConfigurationAwareItemStateRowData(Connection connection,
            IConfigurationAwareItemHandle itemHandle, IConfiguration configuration) throws InternalRepositoryException
    {
        Preconditions.checkArgument(itemHandle != null, "itemHandle must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(itemHandle.isSetItemId(), "itemHandle must have an itemId"); //$NON-NLS-1$
        Preconditions.checkArgument(configuration != null, "configuration must not be null"); //$NON-NLS-1$
        Preconditions.checkArgument(configuration.getItemId() != null, "configuration must have an itemId"); //$NON-NLS-1$

        RowData row = null;

        debug("VT.getConfigurationAwareItemStateRowData entry: ( %s, %s )", itemHandle, configuration.getItemHandle()); //$NON-NLS-1$

        // A handle without a state id cannot use the state queries, so it falls back to the
        // current row of the item in this configuration. In that case the entry preconditions have
        // already run but the exit debug line does not.
        if (!itemHandle.hasStateId())
        {
            // without a state id, use the current row data of the item
            return getConfigurationAwareItemCurrentRowData(connection, itemHandle, configuration);
        }

        try
        {
            if (configuration.isStream())
                row = getRowDataForItemStateInStreamOrChangeSet(connection, itemHandle,
                        configuration.getItemId().getUuidValue());
            else if (configuration.isBaseline())
                row = getRowDataForItemStateInBaseline(connection, itemHandle,
                        configuration.getParent().getItemId().getUuidValue(), configuration.getCreationTime());
            else if (configuration.isChangeSet())
                row = getRowDataForItemStateInChangeSetConfiguration(connection, itemHandle,
                        configuration.getItemId().getUuidValue(), configuration.getParent().getItemId().getUuidValue());
            else if (configuration.isComposite())
                row = getRowDataForItemStateInComposite(connection, itemHandle,
                        configuration.getItemId().getUuidValue());
            else
                throw new InvalidConfigurationException("Unsupported configuration type: " + configuration); //$NON-NLS-1$
        }
        catch (SQLException se)
        {
            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
        }

        debug("VT.getConfigurationAwareItemStateRowData exist: ( %s, %s ) row: %s", itemHandle, //$NON-NLS-1$
                configuration.getItemHandle(), row);

        return row;
    }


    private static IConfigurationAwareItem updateConfigurationAwareItemWithRowData(IConfigurationAwareItem item,
            RowData rowData)
    {
        if ((item != null) && (rowData != null))
        {
            IEditableConfigurationAwareItem itemEdit = (IEditableConfigurationAwareItem) item;

            String changeSetIdString = rowData.changeSetId;
            // A null change set column goes through the sentinel and then back to null via
            // isNullUUID. So both a SQL null and a stored null UUID end up as "no change set".
            UUID changeSetId = (changeSetIdString != null) ? UUID.valueOf(changeSetIdString)
                    : NULL_DEFAULT_VALUE_OBJECT;
            if (isNullUUID(changeSetId))
                changeSetId = null;

            // Unlike the change set id, a missing configuration id stays as the sentinel rather
            // than becoming null.
            UUID configId = (rowData.configId != null) ? UUID.valueOf(rowData.configId) : NULL_DEFAULT_VALUE_OBJECT;

            // The factory receives each of the ignored and internal flags twice, in that order.
            IConfigurationData configData = IConfigurationData.FACTORY.make(changeSetId, rowData.ignored, rowData.ignored,
                    rowData.internal, rowData.internal, configId);

            itemEdit.setConfigurationData(configData);
        }

        return item;
    }


    public static boolean isVersionTable(ITable aTable)
    {
        boolean result = false;
        // Only rdbmodel Table instances can match. Schema "repository" and table "VERSION" are
        // compared case-insensitively.
        if (aTable instanceof Table)
        {
            Table table = ((Table) aTable);
            result = table.getSchema().getLogicalName().equalsIgnoreCase("repository") //$NON-NLS-1$
                    && table.getLogicalName().equalsIgnoreCase("VERSION"); //$NON-NLS-1$
        }
        return result;
    }


    public int getRowsCountFromChildTable(Connection connection, Table table, String columnName, UUID columnVal) throws TeamRepositoryException
    {
        // The table's qualified name and the column name are concatenated into the SQL text, and
        // only the value is bound. Callers must therefore pass real schema identifiers.
        String sql = new StringBuilder("select count(1) from ").append(table.getQualifiedName()).append(" where ").append(columnName).append(" = ?").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        debug("getRowsCountFromChildTable SQL: %s, UUID: %s", sql,columnVal); //$NON-NLS-1$

        try
        {
            try (PreparedStatement ps = connection.prepareStatement(sql);)
            {
                ps.setString(1, columnVal.getUuidValue());

                try (ResultSet rs = ps.executeQuery();)
                {
                    // count(1) always yields one row. The fall-through return of 0 applies only if
                    // no row comes back.
                    if (rs.next())
                    {
                        return rs.getInt(1);
                    }
                }
            }
            return 0;
        }
        catch (SQLException se)
        {
            throw TeamRepositoryExceptionHelper.wrapInternalException(se);
        }
    }


	/**
	 * Returns the value of a column from the version table given the values of two other columns on the
	 * version table.
	 *
	 * @param connection
	 *            a connection
	 * @param table
	 *            version table
	 * @param collectionalColumn
	 *            the column out of which the value is read
	 * @param columnName1
	 *            the name of the first column used in the predicate
	 * @param columnName2
	 *            the name of the second column used in the predicate
	 * @param columnVal1
	 *            the value for the first column used in the predicate
	 * @param columnVal2
	 *            the value for the second column used in the predicate
	 * @return the value of the column from the first row found for the given column values whose value is not
	 *         null. Null is returned if no such row is found
	 * @throws TeamRepositoryException
	 */
	public UUID getCollectionIdValue(Connection connection, Table table, ColumnMap collectionalColumn,
			String columnName1, String columnName2, UUID columnVal1, UUID columnVal2) throws TeamRepositoryException {
		StringBuilder sbSql = new StringBuilder("select ");
		// Column names are concatenated into the SQL unescaped, so callers must pass real column
		// names; only the two values are bound as parameters.
		sbSql.append(collectionalColumn.getDbName()).append(" from ").append(table.getQualifiedName()).append(" where ").append(columnName1)
				.append(" = ? and ").append(columnName2).append(" = ? and ").append(collectionalColumn.getDbName()).append(" is not null");
		String sql = sbSql.toString();
		debug("getCollectionIdValue SQL: %s column1: %s, column2: %s", sql, columnVal1, columnVal2);
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, columnVal1.getUuidValue());
			ps.setString(2, columnVal2.getUuidValue());
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first non-null row is read; if several rows match, which one is
				// returned depends on the database.
				if (rs.next()) {
					return UUID.valueOf(rs.getString(1));
				}
			}
		} catch (SQLException se) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(se);
		}
		return null;
	}


	/**
	 * Finds the items of the queryable table whose latest modified time lies between minModified and
	 * minModified plus the given number of days, and returns all their states found in the queryable table
	 * that are joined with a version row whose current flag is not 2, together with the configuration id of
	 * each state.
	 *
	 * @param parent
	 *            the queryable table to use
	 * @return {@link Map}<{@link UUID}, {@link Map}<{@link ItemHandle}, {@link UUID}>> the states found, keyed
	 *         by item id, each mapped to its configuration id.
	 * @throws TeamRepositoryException
	 *
	 */
	public Map<UUID, Map<ItemHandle, UUID>> getItemStatesByModifiedTime(Connection connection, Table parent,
			Timestamp minModified, int numOfDays) throws TeamRepositoryException {
		// The long literal keeps the multiplication in long arithmetic; with int math, 25 days
		// already exceeds the int range. For example, 2 days gives 172800000 ms.
		long numOfMills = 1000L * 60 * 60 * 24 * numOfDays;
		Timestamp maxModified = new Timestamp(minModified.getTime() + numOfMills);
		// BETWEEN is inclusive at both ends, so an item whose newest modified time equals
		// maxModified is included. Only the newest modified time per item is tested, but every
		// state of a matching item is returned.
		String sql = rewriteQuery(String.format(
				"SELECT Q.%s, Q.%s, {V.ITEM_TYPE_DBID}, {V.CONFIG_ID} FROM %s Q" + "\tINNER JOIN {REPOSITORY.VERSION V} "
						+ "ON {V.STATE_ID} = Q.%2$s AND {V.IS_CURRENT} != 2 WHERE EXISTS ("
						+ "\tSELECT 1 FROM (" + "\t\tSELECT DISTINCT %1$s ID, MAX(%s) MT FROM %3$s GROUP BY %1$s"
						+ "\t) R WHERE R.ID = Q.%1$s AND R.MT BETWEEN ? AND ?) ORDER BY {V.CREATED}",
				getTableColumnName(parent, "itemId"), getTableColumnName(parent, "stateId"),
				parent.getQualifiedName(), getTableColumnName(parent, "modified")));
		Map<UUID, Map<ItemHandle, UUID>> toReturn = new HashMap<UUID, Map<ItemHandle, UUID>>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			provider.setTimestampArg(ps, 1, minModified);
			provider.setTimestampArg(ps, 2, maxModified);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID itemId = UUID.valueOf(rs.getString(1));
					UUID stateId = UUID.valueOf(rs.getString(2));
					int dbId = rs.getInt(3);
					UUID configId = UUID.valueOf(rs.getString(4));
					ItemType type = ItemTypesToDBIDs.INSTANCE.getType(dbId);
					ItemHandle hd = ItemUtil.createItemHandle(type, itemId, stateId);
					// Rows arrive ordered by creation time, so each item's map receives its states
					// in that order.
					Map<ItemHandle, UUID> map = toReturn.get(itemId);
					if (map == null) {
						map = new StateHandleMap();
					}
					map.put(hd, configId);
					// Putting the map back each time also stores a newly created map; for an
					// existing map the call is redundant but harmless.
					toReturn.put(itemId, map);
				}
			}
		} catch (SQLException se) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(se);
		}
		return toReturn;
	}


	/**
	 * Holds the distinct item count and the modified-time range over non-deleted version rows, as
	 * read by getQueryableTableStats.
	 */
	public static class QTableStats {
		private long itemCount;
		private Timestamp minModified;
		private Timestamp maxModified;

		public QTableStats(long itemsCount, Timestamp minModified, Timestamp maxModified) {
			super();
			this.itemCount = itemsCount;
			this.minModified = minModified;
			this.maxModified = maxModified;
		}

		public long getItemsCount() {
			return itemCount;
		}

		public Timestamp getMinModified() {
			return minModified;
		}

		public Timestamp getMaxModified() {
			return maxModified;
		}
	}


    public QTableStats getQueryableTableStats(Connection connection, Table table) throws TeamRepositoryException {
        String sql = rewriteQuery(String.format(
                "select count(distinct Q.%s), min(Q.%s), max(Q.%2$s) from %s Q inner join {repository.version v} on {v.state_id} = Q.%s and {v.is_current} != 2",
                getTableColumnName(table, "itemId"), getTableColumnName(table, "modified"), table.getQualifiedName(),
                getTableColumnName(table, "stateId")));

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // count is read with getInt although the field is long, so counts above the
                    // int range cannot be represented. With no matching rows the aggregate row
                    // still exists, with count 0 and null timestamps, so null is returned only if
                    // the driver yields no row.
                    return new QTableStats(rs.getInt(1), provider.getTimestamp(rs, 2), provider.getTimestamp(rs, 3));
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return null;
    }


    /**
     * Given a component handle, this method returns the handles of the other components that have versions of at
     * least one of the items that have versions in configurations of the given component.
     */
    public Set<IComponentHandle> getOverlapSet(Connection connection, IComponentHandle component)
            throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null);
        Preconditions.checkArgument(component != null);

        Set<UUID> itemIds = new HashSet<UUID>();
        Set<UUID> componentIds = new HashSet<UUID>();
        // Seeding the component's own id excludes it from the first batch query onward.
        componentIds.add(component.getItemId());

        String sql = rewriteQuery("select distinct {v.item_id} from {repository.version v}\n" +
				"join {vvcmodel.configuration c} on {v.config_id} = {c.itemId}\n" +
				"where {c.component.itemId} = ?");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, component.getItemId().getUuidValue());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					itemIds.add(UUID.valueOf(rs.getString(1)));

				// Look up the containing components in batches of 1000 items
				if (itemIds.size() == 1000) {
						// This runs while the outer result set is still open on the same
						// connection, so the driver must allow a second open statement.
						addComponentsContainingItemsBatch(connection, itemIds, componentIds);
						itemIds.clear();
					}
				}
			}
            // Flushes the remainder left after the last full batch; with no versions for the
            // component, no batch query runs at all.
            if (!itemIds.isEmpty()) {
				addComponentsContainingItemsBatch(connection, itemIds, componentIds);
				itemIds.clear();
            }
		} catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }


        // The given component was seeded into the set only to keep it out of the "not in" results;
        // it is removed so that it never appears in its own overlap set.
        componentIds.remove(component.getItemId());
        Set<IComponentHandle> componentHandles = new ItemHandleSet(componentIds.size());
        for (UUID uuid : componentIds) {
            componentHandles.add((IComponentHandle)(IComponent.ITEM_TYPE.createItemHandle(uuid, null)));
        }

        return componentHandles;
    }

    
    private void addComponentsContainingItemsBatch(Connection connection, Set<UUID> itemIds, Set<UUID> componentIds)
            throws SQLException, InternalRepositoryException {
        Preconditions.checkArgument(connection != null);
        // The 1000 caps match the callers' batch size; both sets are bound as parameters of one
        // statement, so together they allow at most 2000 placeholders.
        Preconditions.checkArgument(itemIds != null && itemIds.size() <= 1000);
        Preconditions.checkArgument(componentIds != null && componentIds.size() <= 1000);
        
        // Zero leaves out the "not in" clause entirely, because an empty IN list would be invalid
        // SQL.
        int componentIdsSize = (componentIds != null && !componentIds.isEmpty()) ? componentIds.size() : 0;
        
        // With debug logging the configuration and item ids are also selected, so "distinct" then
        // yields one row per component, configuration and item triple rather than one row per
        // component.
        String sql =
                new StringBuilder("select distinct {o.itemId}")
                        .append(log.isDebugEnabled() ? ", {c.itemId}, {v.item_id}" : "")
                        .append("%n")
                        .append("from {vvcmodel.configuration c}%n")
                        .append("join {vvcmodel.component o} on {c.component.itemId} = {o.itemId}%n")
                        .append("join {repository.version v} on {c.itemId} = {v.config_id}%n")
                        .append("where {v.item_id} in %s")
                        .append(componentIdsSize > 0 ? " and {o.itemId} not in %s" : "").append("%n")
                        .toString();
        
        // Each %s becomes a placeholder list, item ids first, then component ids; the binding loop
        // below sets values in that same order.
        sql = componentIdsSize > 0
				? String.format(sql, inArgList(itemIds.size()), inArgList(componentIds.size()))
                : String.format(sql, inArgList(itemIds.size()));
        
        sql = queryRewriter.rewriteQuery(sql);

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            for (UUID itemId : itemIds) {
                ps.setString(i++, itemId.getUuidValue());
            }
            if (componentIds != null) {
                for (UUID itemId : componentIds) {
                    ps.setString(i++, itemId.getUuidValue());
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID componentId = UUID.valueOf(rs.getString(1));
					// Adding to componentIds here also excludes each found component from later
					// batches, since the set is bound into their "not in" clause.
					boolean added = componentIds.add(componentId);
					if (added && log.isDebugEnabled()) {
						UUID configurationId = UUID.valueOf(rs.getString(2));
						UUID itemId = UUID.valueOf(rs.getString(3));
						debug("  Found component %s with concept %s in configuration %s.", componentId, itemId, configurationId);

					}
				}
			}
		}
	}


	private void addComponentsContainingItems(Connection connection, Set<UUID> itemIds, Set<UUID> componentIds)
			throws SQLException, InternalRepositoryException {
        Preconditions.checkArgument(connection != null);
        Preconditions.checkArgument(itemIds != null);
        Preconditions.checkArgument(componentIds != null && componentIds.size() <= 1000);

        // A set that already fits in one batch is passed on as is, with no copying.
        if (itemIds.size() <= 1000) {
            addComponentsContainingItemsBatch(connection, itemIds, componentIds);
            return;
        }

        Set<UUID> itemIdsBatch = new HashSet<UUID>(1000);
        for (UUID itemId : itemIds) {
            itemIdsBatch.add(itemId);
            // componentIds grows as batches find components, so it can exceed the 1000 limit
            // checked by the batch method on a later call.
            if (itemIdsBatch.size() == 1000) {
                addComponentsContainingItemsBatch(connection, itemIdsBatch, componentIds);
                itemIdsBatch.clear();
            }
        }
        if (!itemIdsBatch.isEmpty()) {
            addComponentsContainingItemsBatch(connection, itemIdsBatch, componentIds);
        }
    }


    private Set<UUID> getItemIds(Collection<? extends IItemHandle> itemHandles) {
        // Empty input returns an immutable shared set, so callers must not add to the result.
        if (itemHandles.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> itemIds = new HashSet<UUID>(itemHandles.size());
        for (IItemHandle itemHandle : itemHandles) {
            itemIds.add(itemHandle.getItemId());
        }
        return itemIds;
    }


    private Set<IComponentHandle> getComponentHandles(Collection<UUID> componentItemIds) {
        // Like getItemIds, an empty input gives an immutable set; otherwise a new mutable
        // ItemHandleSet is returned.
        if (componentItemIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<IComponentHandle> componentHandles = new ItemHandleSet(componentItemIds.size());
        for (UUID componentItemid : componentItemIds) {
            componentHandles.add((IComponentHandle)(IComponent.ITEM_TYPE.createItemHandle(componentItemid, null)));
        }
        return componentHandles;
    }


    /**
     * Given a set of item handles, this method returns a subset of the set, whose items are not in the component
     * passed as parameter. The items are checked in batches of 1000.
     * 
     * @param component the component that defines the scope for the query.
     * @param itemHandles the set of items being asked about.
     * @return a {@link Set} of the given item handles whose items are not in the component
     * @throws TeamRepositoryException
     */
    public Set<IConfigurationAwareItemHandle> getItemsNotInComponent(Connection connection, IComponentHandle component,
                                                                        Set<IConfigurationAwareItemHandle> itemHandles)
                                                                                throws TeamRepositoryException {

        // An empty input returns an immutable empty set without querying the database.
        if (itemHandles.isEmpty()) {
            debug("Calculating item handles not in component %s: <none>; returning empty set", component);
            return Collections.emptySet();
        }

        debug(itemHandles, "Calculating concepts not in component %s:", component);

        // Up to 1000 handles run as one batch and return its result directly; larger sets are
        // split into chunks of 1000 and their results are merged.
        if (itemHandles.size() <= 1000) {
            Set<IConfigurationAwareItemHandle> itemsNotInComponent =
                    getItemsNotInComponentBatch(connection, component, itemHandles);
            debug(itemsNotInComponent, "Calculated items:");
            return itemsNotInComponent;
        }

        Set<IConfigurationAwareItemHandle> allItemsNotInComponent = new ItemHandleSet();

        Set<IConfigurationAwareItemHandle> batchItemsNotInComponent =
                new ItemHandleSet(1000);
        for (IConfigurationAwareItemHandle iConfigurationAwareItemHandle : itemHandles) {
            batchItemsNotInComponent.add(iConfigurationAwareItemHandle);
            if (batchItemsNotInComponent.size() == 1000) {
                allItemsNotInComponent.addAll(getItemsNotInComponentBatch(connection, component, batchItemsNotInComponent));
                batchItemsNotInComponent.clear();
            }
        }
        if (!batchItemsNotInComponent.isEmpty()) {
            allItemsNotInComponent.addAll(getItemsNotInComponentBatch(connection, component, batchItemsNotInComponent));
            batchItemsNotInComponent.clear();
        }
        debug(allItemsNotInComponent, "Calculated concepts:");
        return allItemsNotInComponent;
    }


    /*
     * Returns those of the given item handles (at most 1000) that have no version row
     * in any configuration of the given component.
     */
    private Set<IConfigurationAwareItemHandle> getItemsNotInComponentBatch(Connection connection,
                                                         IComponentHandle componentHandle,
                                                         Set<IConfigurationAwareItemHandle> itemHandles)
	throws TeamRepositoryException {
        // Each handle becomes one placeholder in the IN list, so callers must split larger sets
        // into batches of at most 1000.
        Preconditions.checkArgument(itemHandles.size() <= MAX_IN_CLAUSE_LENGTH);

        if (itemHandles.isEmpty()) {
            // nothing to do
            return Collections.emptySet();
        }

        String sql = rewriteQuery(
            "select distinct {v.item_id} from {vvcmodel.configuration c}%n" +
            "join {repository.version v} on {c.itemId} = {v.config_id}%n" +
            "where {c.component.itemId} = ?%n" +
            "and {v.item_id} in %s",
            inArgList(itemHandles.size()));

        // Keyed by item id, so handles that share an item id collapse into one entry. Ids returned
        // by the query are removed, and whatever is left is the result.
        Map<UUID, IConfigurationAwareItemHandle> itemsNotInComponent =
            new HashMap<UUID, IConfigurationAwareItemHandle>(itemHandles.size());
        for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
            itemsNotInComponent.put(itemHandle.getItemId(), itemHandle);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int argIndex = 1;
            // Binding order must match the placeholders: the component id first, then one item id
            // per handle in iteration order.
            ps.setString(argIndex++, componentHandle.getItemId().getUuidValue());
            for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
                ps.setString(argIndex++, itemHandle.getItemId().getUuidValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID itemId = UUID.valueOf(rs.getString(1));
                    itemsNotInComponent.remove(itemId);

                    // every item was found in the component, no need to read further rows
                    if (itemsNotInComponent.isEmpty()) {
                        return Collections.emptySet();
                    }
                }
                // the items not found in the component remain
                return new ItemHandleSet(itemsNotInComponent.values());
            }
        }
        catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }


    /**
     * Returns the components having at least one configuration with a version row for any of the
     * given items. An empty input returns an empty set without touching the database.
     */
    public Set<IComponentHandle> getComponentsContainingItems(Connection connection, Set<IConfigurationAwareItemHandle> itemHandles)
		throws TeamRepositoryException 
	{
		Preconditions.checkArgument(connection != null);
		Preconditions.checkArgument(itemHandles != null);

		// validate and prepare the argument
		if (itemHandles.isEmpty()) {
			debug("Calculating components containing items: <none>; returning empty set");
			return Collections.emptySet();
		}
		// The query works on item ids only; state ids in the handles are not considered.
		Set<UUID> itemIds = getItemIds(itemHandles);

		Set<UUID> componentIds = new HashSet<UUID>();
 		try {
 		    debug(itemHandles, "Calculating components containing items:");
 			addComponentsContainingItems(connection, itemIds, componentIds);
 			debug(componentIds, "Calculated components:");
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		// The component ids found are turned back into handles; if no item is in any component,
		// the set is empty.
		return getComponentHandles(componentIds);
    }


    /**
     * Verifies that the given state handles are states of their items in the specified configuration.
     * @param connection
     * @param stateHandles The elements must not be null and must have both an item id and a state id.
     * @param configuration
     * @throws ItemNotFoundException for a state handle that is not found in the configuration
     * @throws IllegalArgumentException if an argument is invalid or the configuration type is not supported
     * @throws TeamRepositoryException
     */
    public <H extends IConfigurationAwareItemHandle> void verifyStateHandlesInConfiguration(Connection connection,
                                                                                     Collection<H> stateHandles,
                                                                                     Configuration configuration)
	throws TeamRepositoryException
	{
		Preconditions.checkArgument(connection != null, "connection must not be null");
		Preconditions.checkArgument(stateHandles != null, "stateHandles must not be null");
		Preconditions.checkArgument(configuration != null, "configuration must not be null");

		if (stateHandles.isEmpty()) {
	        return;
	    }

	    // Handles found by the query are removed; any that remain were not found.
	    StateHandleSet<H> expectedStateHandles = new StateHandleSet<H>();
	    for (H result : stateHandles) {
	    	Preconditions.checkArgument(result != null, "stateHandles must not contain null");
			Preconditions.checkArgument(result.getItemId() != null, "All stateHandles must have an itemId");
			Preconditions.checkArgument(result.hasStateId(), "All stateHandles must have a stateId");
	        expectedStateHandles.add(result);
	    }

	    String sql;
		// The configuration type picks the query text here and the argument binding below. The two
		// switches must list the same cases and bind in the same order as the placeholders.
		int configurationType = configuration.getType().getValue();
		switch (configurationType) {
		case 0:
			sql = rewriteQuery(
			    "select distinct {item_id}, {state_id}, {item_type_dbid} from {repository.version}\n" +
			    "where {config_id} = ? and {is_current} in (0,1) and {state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
		// Type 1 reads the parent configuration's rows, not its own, so the parent's id is bound
		// together with this configuration's creation time.
		case 1:
			// Only rows created up to the configuration's creation time in the parent configuration count.
			sql = rewriteQuery(
			    "select distinct {item_id}, {state_id}, {item_type_dbid} from {repository.version}\n" +
			    "where {config_id} = ? and {created} <= ? and {is_current} in (0,1) and {state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
		case 2:
		// Three ids are bound for this query, in order: this configuration, its parent, and this
		// configuration again for the not-exists subquery.
		case 3:
			// Rows of the configuration itself, plus rows of the parent configuration for items
			// that have no earlier row in the configuration.
			sql = rewriteQuery(
			    "select {v.item_id}, {v.state_id}, {v.item_type_dbid} from (\n" +
			    "    select distinct {vc.item_id}, {vc.state_id}, {vc.item_type_dbid} from {repository.version vc}\n" +
			    "    where {vc.config_id} = ? and {vc.is_current} in (0,1)\n" +
			    "  union\n" +
			    "    select distinct {vs.item_id}, {vs.state_id}, {vs.item_type_dbid} from {repository.version vs}\n" +
			    "    where {vs.config_id} = ? and {vs.is_current} in (0,1)\n" +
			    "    and not exists (select 1 from {repository.version vc}\n" +
			    "                    where {vc.config_id} = ? and {vc.item_id} = {vs.item_id} and {vc.created} < {vs.created})\n" +
			    ") V /*{repository.version v}*/\n" +
			    "where {v.state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
        default:
            throw new IllegalArgumentException("Invalid configuration: " + configuration);
		}

		// By this point the first switch has already rejected unknown types, so the default below
		// only fires if the two switches drift apart.
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			int argIndex = 1;
			switch (configurationType) {
			case 0:
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				break;
			case 1:
				ps.setString(argIndex++, configuration.getParent().getItemId().getUuidValue());
				provider.setTimestampArg(ps, argIndex++, configuration.getCreationTime());
				break;
			case 2:
			case 3:
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				ps.setString(argIndex++, configuration.getParent().getItemId().getUuidValue());
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				break;
	        default:
	            throw new IllegalStateException("Invalid configuration: " + configuration);
			}
		    // One state id is bound per handle, so the number of bound values equals
		    // inArgList(stateHandles.size()). Duplicate handles still take a placeholder each.
		    for (IItemHandle result : stateHandles) {
			    ps.setString(argIndex++, result.getStateId().getUuidValue());
            }
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID itemId = UUID.valueOf(rs.getString(1));
					UUID stateId = UUID.valueOf(rs.getString(2));
                    ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(3));

					// The handle is rebuilt from the row's item type, item id and state id so that
					// it matches an expected handle in the StateHandleSet and can be removed.
					IItemHandle stateHandle = itemType.createItemHandle(itemId, stateId);
                    expectedStateHandles.remove(stateHandle);
				}
            }

		}
		catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}

		// Only the first handle that was not found is reported, even if several are missing.
		if (!expectedStateHandles.isEmpty()) {
	        Object notFoundItem = expectedStateHandles.iterator().next();
	        throw new ItemNotFoundException((IItemHandle)notFoundItem);
	    }
    }


    /**
     * Finds change sets whose creation time is later than their earliest version row, or earlier
     * than the creation time of their parent stream's configuration. With failfast, the list
     * returned holds at most one id.
     */
    public List<UUID> getChangeSetsWithIncorrectCreationTime(Connection connection, boolean failfast)
		throws TeamRepositoryException
    {
        List<UUID> changeSetIds = new ArrayList<UUID>();
        // If a change set has no version rows, or its parent stream has no configuration row, that
        // subquery yields null. The comparison is then not true, and that side of the or does not
        // flag the change set.
        String sql = rewriteQuery(
            "select distinct {cs.itemId} from {vvcmodel.changeSet cs}" +
            " where {cs.creationTime} > (" +
                "\tselect min({v.created}) from {repository.version v} where {v.change_set_id} = {cs.itemId})" +
            " or {cs.creationTime} < (" +
                "\tselect {c.creationTime} from {vvcmodel.configuration c}" +
                " where {c.itemId} = {cs.parentStream.itemId})");

		try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    UUID changeSetId = UUID.valueOf(resultSet.getString(1));
					debug("Changeset itemId %s with incorrect creation timestamp", changeSetId);
                    changeSetIds.add(changeSetId);
                    if (failfast) {
                        return changeSetIds;
					}
                }
                return changeSetIds;
            }
        }
        catch (SQLException exception) {
            throw TeamRepositoryExceptionHelper.wrapException(exception);
        }
    }


	/**
	 * Returns every version row that belongs to an (item type, configuration, item, created) group
	 * in which more than one distinct state id shares the same created value. The caller owns the
	 * returned QueryFetchRows and its underlying statement.
	 */
	public QueryFetchRows getVersionsWithIdenticalTimestamps(Connection connection) throws SQLException {
    	String sql =
    		rewriteQuery(
    			"select {a.config_id}, {a.item_id}, {a.state_id}, {a.item_type_dbid}, {a.created}, {a.is_current} " +
    			  "from {repository.version a} where exists ( " +
    		      "select 1 from {repository.version b} " +
    		      "where {b.item_id} = {a.item_id} " +
    		        "and {b.config_id} = {a.config_id} " +
    		        "and {a.item_type_dbid} = {b.item_type_dbid} " +
    		        "and {a.created} = {b.created} " +
    		      "group by {b.item_type_dbid}, {b.config_id}, {b.item_id}, {b.created} " +
    		      "having count(distinct {b.state_id}) > 1 )");
    	Object[] parameters = new Object[]{};
    	int[] parameterTypes = new int[]{};
    	// Six output slots, one per selected column; entries left unset keep the default value 0.
    	int[] outputTypes = new int[6];
    	outputTypes[0] = java.sql.Types.INTEGER;
    	outputTypes[1] = java.sql.Types.INTEGER;
    	outputTypes[2] = java.sql.Types.INTEGER;
    	outputTypes[4] = 3;
		return new QueryFetchRows(connection, sql, parameterTypes, parameters, outputTypes, provider);
	}


	/**
	 * Deletes only rows that match all six column values exactly, and returns how many were
	 * removed (0 if none). dbid is unboxed, so it must not be null.
	 */
	public int deleteVersion(Connection conn, UUID itemId, UUID stateId, UUID configId, Integer dbid, Timestamp created, int isCurrent)
		throws TeamRepositoryException
	{
    	String sql = rewriteQuery(
			"delete from {repository.version} " +
			"where {item_id} = ? " + 
			"and {state_id} = ? " +
			"and {config_id} = ? " +
			"and {item_type_dbid} = ? " +
		    "and {created} = ? " +
			"and {is_current} = ?");
    	try (PreparedStatement ps = conn.prepareStatement(sql)) {
    		int col = 1;
			ps.setString(col++, itemId.getUuidValue());
			ps.setString(col++, stateId.getUuidValue());
			ps.setString(col++, configId.getUuidValue());
			ps.setInt(col++, dbid);
			// created must equal the stored value exactly for the row to match.
			provider.setTimestampArg(ps, col++, created);
			ps.setInt(col++, isCurrent);
			return ps.executeUpdate();
    	} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);    	    	
    	}
	}

	
	/**
	 * Moves the created value of the rows that match all six columns to newCreatedTimestamp, and
	 * returns the number of rows updated. dbid must not be null.
	 */
	public int updateVersion(Connection conn, Timestamp newCreatedTimestamp, UUID itemId, UUID stateId, UUID configId,
							 Integer dbid, Timestamp created, int isCurrent)
		throws TeamRepositoryException
	{
    	String sql = rewriteQuery(
			"update {repository.VERSION} set {created} = ? " +
			"where {item_id} = ? " + 
			"and {state_id} = ? " +
			"and {config_id} = ? " +
			"and {item_type_dbid} = ? " +
		    "and {created} = ? " +
			"and {is_current} = ?");
    	try (PreparedStatement ps = conn.prepareStatement(sql)) {
    		int col = 1;
			// The new timestamp is the first placeholder because the set clause comes before the
			// where clause.
			provider.setTimestampArg(ps, col++, newCreatedTimestamp);
			ps.setString(col++, itemId.getUuidValue());
			ps.setString(col++, stateId.getUuidValue());
			ps.setString(col++, configId.getUuidValue());
			ps.setInt(col++, dbid);
			provider.setTimestampArg(ps, col++, created);
			ps.setInt(col++, isCurrent);
			return ps.executeUpdate();
    	} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);    	    	
    	}
	}

	
	/**
	 * True when at least one version row of the item in the configuration has exactly this created
	 * value.
	 */
	public boolean doesVersionExistWithGivenTimestampInConfiguration(Connection connection, UUID itemId, Timestamp created, UUID configId)
		throws TeamRepositoryException
	{
		String sql =rewriteQuery(
			"select 1 from {repository.version a} " +
			"where {a.item_id} = ? and {a.created} = ? and {a.config_id} = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
		    ps.setString(1, itemId.getUuidValue());
		    provider.setTimestampArg(ps, 2, created);
		    ps.setString(3, configId.getUuidValue());
		    try (ResultSet rs = ps.executeQuery()) {
		        if (rs.next()) {
		            return true;
		        }
		        else {
		            return false;
		        }
		    }
		}
        catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
	}


	/**
	 * Returns all version rows for one item in one configuration, newest first by created.
	 */
	public QueryFetchRows getVersions(Connection connection, UUID configId, UUID itemId)
		throws SQLException
    {
    	String sql =
    	    rewriteQuery(
    	        "select {a.config_id}, {a.item_id}, {a.state_id}, {a.item_type_dbid}, " +
    	            "{a.created}, {a.is_current}, {a.prev_config_id}, "+
    	            " {a.change_set_id}, {a.contributor_id}, {a.current_uuid}, {a.ignored}, {a.internal} from {repository.version a}  " +
    	          "where {a.config_id} = ? and {a.item_id} = ? order by {a.created} desc");
    	Object[] parameters = new Object[]{configId, itemId};
    	int[] parameterTypes = new int[]{4, 4};
    	// Twelve output slots, one per selected column; slots that are not set stay 0.
    	int[] outputTypes = new int[12];
    	outputTypes[0] = java.sql.Types.INTEGER;
    	outputTypes[1] = java.sql.Types.INTEGER;
    	outputTypes[2] = java.sql.Types.INTEGER;
    	outputTypes[4] = 3;
    	outputTypes[6] = java.sql.Types.INTEGER;
    	outputTypes[7] = java.sql.Types.INTEGER;
    	outputTypes[8] = java.sql.Types.INTEGER;
    	outputTypes[9] = java.sql.Types.INTEGER;
    	return new QueryFetchRows(connection, sql, parameterTypes, parameters, outputTypes, provider);
    }
}
