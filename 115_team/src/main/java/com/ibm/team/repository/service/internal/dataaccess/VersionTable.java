/*
 * Reads and writes the version tables, which record which state of each item each configuration
 * holds: one row per item, state, configuration and time, with a current flag and an optional
 * previous configuration. An instance wraps one JDBC connection, a database provider and one or
 * more version tables that share column names. Every SQL text is built lazily, once per instance,
 * from the first table's column names, and is then formatted with each table's qualified name
 * before it is prepared. Streams are read through their current rows, while a baseline is read
 * through its parent stream's rows created before the baseline's time. Public operations copy a
 * baseline into a new stream in committed batches, move single states into streams or change sets,
 * answer predecessor, containment and original-state queries, detect version skew and repair rows
 * wrongly marked current; several of them accept only an instance that holds exactly one table.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.vvc.VersionSkewException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Routines for managing the version tables.  These are the tables that
 * store configuration-qualified states.
 */
public class VersionTable {
    /**
     * Logical column names. getVersionTableColumnName maps each one to the physical column of the
     * first version table, and RowData mirrors them in this order.
     */
    public static final String COLUMN_ITEM_ID = "ITEM_ID";
    public static final String COLUMN_STATE_ID = "STATE_ID";
    public static final String COLUMN_CONFIG_ID = "CONFIG_ID";
    public static final String COLUMN_IS_CURRENT = "IS_CURRENT";
    public static final String COLUMN_CREATED = "CREATED";
    public static final String COLUMN_PREV_CONFIG_ID = "PREV_CONFIG_ID";

    private static final JazzLog log = JazzLog.getLog(VersionTable.class);
    /**
     * Property key made of the class name plus ".batchSize". getBatchSize reads it, with 1000 as
     * the default. It sets the row limit of each stream-copy insert and also feeds the work-unit
     * estimate and the error log.
     */
    private static final String BATCH_SIZE_PROPERTY =
        VersionTable.class.getName() + ".batchSize";
    private static final int BATCH_SIZE_DEFAULT = 1000;

    /**
     * Names for the two integral range counters that updateCounters records after a successful
     * stream copy: elapsed milliseconds and row count, under one group and one counter name.
     */
    private static final String COUNTER_GROUP = "Configuration aware functionality";
    private static final String STREAM_CREATION_COUNTER = "Stream creation";
    private static final String ELAPSED_TIME_FACET = "Creation time (ms)";
    private static final String ROW_COUNT_FACET = "Rows created";

    /**
     * Lazily built SQL templates, one per kind of statement. Each holds %s where a table name, and
     * for some an in-list, goes. Once built, a template is reused for every table through
     * String.format, so its column names always come from the first version table.
     */
    private String sqlRowDataForItemInBaseline;
    private String sqlInsertStreamRow;
    private String sqlInsertStreamBatch;
    private String sqlUpdateCurrentFlag;
    private String sqlRowForItemInStream;
    private String sqlDeleteRowsForStream;
    private String sqlCountRowsInStream;
    private String sqlCountRowsInBaseline;
    private String sqlFetchPreviousConfigId;
    private String sqlFetchPreviousConfigIdForState;
    private String sqlFetchPreviousConfigIdForStateOnBaseline;
    private String sqlUpdatePreviousConfigId;
    private String sqlEarliestStreamForState;
    private String sqlStreamsContainingItem;
    private String sqlStreamsContainingState;
    private String sqlConfigIdForEarliestState;
    private String sqlStatesInStream;
    private String sqlStatesInBaseline;
    private String sqlStatesInStreamModifiedSince;
    private String sqlStatesInBaselineModifiedSince;
    private String sqlIsStateInStream;
    private String sqlIsStateInBaseline;
    private String sqlBaselinesContainingItem;
    private String sqlBaselinesContainingState;
    private String sqlShouldPreserveQueryableRow;
    private String sqlUnreferencedVersions;
    private String sqlCheckForVersionSkewCurrentsOnly;
    private String sqlCheckForVersionSkew;
    private String sqlCheckBaselinesForVersionSkewFilterItems;
    private String sqlCheckBaselinesForVersionSkew;
    private String sqlSelectRowsForConfiguration;
    private String sqlCurrentVersions;
    private String sqlConfigsWithMultipleVersionsAsCurrent;
    private String sqlClearCurrentFlagOfRow;
    private String sqlChangeSetCurrentsAndDeleted;
    private String sqlInsertRow;
    private String sqlSubconfigurationForItemInBaseline;

    /** Arguments an in-list may take (the limit of some databases). */
    private static final int MAX_IN_CLAUSE_ARGUMENTS = 1000;

    /**
     * Connection, provider and tables are fixed for the life of the instance. Every statement runs
     * on this connection, and only duplicateRowsForStream commits or rolls back on it.
     */
    private Connection connection;
    private IDbProvider provider;
    private List<Table> versionTables;
    /**
     * May be null; updateCounters then records nothing.
     */
    private final ICounterService counterService;

    /**
     * The columns of one version table row.
     */
    public static class RowData {
        public String itemId;
        public String stateId;
        public String configId;
        /**
         * 1 marks the current row of the item in its configuration. 2 is a deletion mark, which
         * callers treat as the item being absent. 0 is what the clearing updates write when a row
         * stops being current.
         */
        public int isCurrent;
        public Timestamp created;
        public String prevConfigId;
    }

    /**
     * An item and a configuration in which the item has more than one current row.
     */
    public static class ItemConfigTuple {
        public final ItemHandle itemHandle;
        public final String configId;

        public ItemConfigTuple(ItemHandle itemHandle, String configId) {
            this.itemHandle = itemHandle;
            this.configId = configId;
        }
    }

    /**
     * The list must hold at least one table, because column names and cast types are always looked
     * up on the first one.
     */
    public VersionTable(Connection conn, IDbProvider p, List<Table> versionTablesArg, ICounterService counterSvc) {
        if (versionTablesArg.isEmpty()) {
            throw new IllegalArgumentException("versionTablesArg must not be empty");
        }
        this.connection = conn;
        this.provider = p;
        // The list is kept by reference. The single-table operations further down reject instances
        // whose list holds more than one table.
        this.versionTables = versionTablesArg;
        this.counterService = counterSvc;
    }

    /**
     * Resolves a logical column name against the first version table only. The other tables in the
     * list must use the same physical names for the shared templates to fit them.
     */
    private String getVersionTableColumnName(String logicalName) {
        return versionTables.get(0).getColumnName(logicalName);
    }

    /**
     * Asks the provider for the placeholder text of a parameter of that column's database type,
     * with a cast where the provider adds one. It is used where a parameter sits in a select list
     * and so has no target column to take its type from.
     */
    private String getArgumentWithCastIfNecessary(String logicalName) {
        Column column = versionTables.get(0).findColumn(logicalName);
        return provider.getArgumentWithCastIfNecessary(column.getDbType());
    }

    /**
     * An unprepared statement creator.  Creates an update statement that clears the
     * current flag of the item given by the first parameter in the configuration
     * given by the second parameter.
     */
    private String getSqlUpdateCurrentFlag(Table versionTable) {
        // Built on the first call only. The single %s becomes the qualified table name below, so
        // one template serves every table.
        if (sqlUpdateCurrentFlag == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("update %s") //$NON-NLS-1$
                .append(" set ").append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)) //$NON-NLS-1$
                .append("=0") //$NON-NLS-1$
                .append(" where ").append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID)) //$NON-NLS-1$
                .append("=?") //$NON-NLS-1$
                .append(" and ").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID)) //$NON-NLS-1$
                .append("=?") //$NON-NLS-1$
                .append(" and ").append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)) //$NON-NLS-1$
                .append("=1"); //$NON-NLS-1$

            sqlUpdateCurrentFlag = sb.toString();
        }

        return String.format(sqlUpdateCurrentFlag, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement selects the row for the item given
     * by the first parameter in the stream given by the second parameter, the row
     * with the latest creation time before the timestamp given by the third parameter.
     */
    private String getSqlRowDataForItemInBaseline(Table versionTable) {
        // Outer parameters 1-2 and inner parameters 4-5 repeat the item and the stream, and
        // parameter 3 bounds the creation time. The subquery finds the newest row time before the
        // bound, and the outer query returns every row with that time, so two rows sharing it come
        // back together and the reader rejects them. Deletion marks are not filtered out here;
        // callers check the flag themselves.
        if (sqlRowDataForItemInBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from %s")
                .append(" where ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_CREATED)).append("=")
                .append("(select max(")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(")")
                .append(" from %s")
                .append(" where ").append(getVersionTableColumnName(COLUMN_CREATED)).append("<?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?")
                .append(")");

            sqlRowDataForItemInBaseline = sb.toString();
        }
        // Both %s slots, outer and inner, take the same table.
        return String.format(sqlRowDataForItemInBaseline,
                versionTable.getQualifiedName(),
                versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement selects the row for the item given by
     * the first parameter that is the current state in the stream specified by the second parameter.
     */
    private String getSqlRowForItemInStream(Table versionTable) {
        if (sqlRowForItemInStream == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from %s") //$NON-NLS-1$
                .append(" where ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?") //$NON-NLS-1$
                .append(" and ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?") //$NON-NLS-1$
                .append(" and ").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1"); //$NON-NLS-1$

            sqlRowForItemInStream = sb.toString();
        }
        return String.format(sqlRowForItemInStream, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement inserts the given item and
     * state IDs into the stream given by the third parameter, with the creation time
     * given by the fourth parameter, and the previous config ID given by the fifth parameter.
     */
    private String getSqlInsertStreamRow(Table versionTable) {
        // The current flag is the literal 1, so every row this inserts becomes the current row.
        // Callers therefore clear the old current row first.
        if (sqlInsertStreamRow == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into %s (")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(", ")
                .append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append(") values (?, ?, ?, 1, ?, ?)");

            sqlInsertStreamRow = sb.toString();
        }

        return String.format(sqlInsertStreamRow, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement inserts one batch of items (up
     * to the configured batch size) from the parent stream given by parameters three
     * and five, as of the timestamp given by parameter four, into the new stream given
     * by parameter one with the creation time given by parameter two.  Items that
     * already exist in the new stream (parameter six) are skipped.
     */
    private String getSqlInsertStreamBatch(Table versionTable) {
        // Parameter order, as bound in duplicateRowsForStream: 1 new stream and 2 copy time fill
        // CONFIG_ID and CREATED of each inserted row. 3 parent stream and 4 baseline time pick
        // each item's newest parent row before that time (v2). 5 parent stream restricts v1 and
        // drops deletion marks. 6 new stream drives the left join, whose null match keeps only
        // items not yet copied. If an item's newest row is a deletion mark, no other row shares
        // its time, so the item is not copied.
        if (sqlInsertStreamBatch == null) {
            StringBuilder sb = new StringBuilder();
            // Read once, when the template is built. This instance keeps that row limit even if
            // the property changes later.
            int batchSize = getBatchSize();
            // The provider supplies three row-limit fragments for the batch size. One is placed
            // right after select, and two are appended at the end of the statement.
            String topNRows = provider.topNClause(batchSize);
            String maxRowNum = provider.maxRowNumClause(batchSize);
            String fetchFirstNRows = provider.fetchFirstNRowsClause(batchSize);

            sb.append("insert into %s (")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(") ")
                .append("select ").append(topNRows).append(" v3.")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", v3.")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(", ")
                .append(getArgumentWithCastIfNecessary(COLUMN_CONFIG_ID)).append(", 1, ") // isCurrent
                .append(getArgumentWithCastIfNecessary(COLUMN_CREATED)).append(" from ")

                .append("(select ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(" from %s v1 where v1.")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" in (")
                .append("select max(v2.")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(") from %s v2 ")
                .append("where v1.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" = v2.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" and v2.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" = ?")
                .append(" and v2.").append(getVersionTableColumnName(COLUMN_CREATED)).append(" < ?)")
                .append(" and v1.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" = ?")
                .append(" and v1.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(" <> 2) v3 ")

                .append("left join (select ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" from %s ").append("where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID))
                .append(" = ?) v4 on v3.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" = v4.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" where v4.").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(" IS NULL ")
                .append(maxRowNum)
                .append(' ')
                .append(fetchFirstNRows);

            sqlInsertStreamBatch = sb.toString();
        }
        String qName = versionTable.getQualifiedName();
        // The four %s slots are the insert target, v1, v2 and v4, all the same table.
        return String.format(sqlInsertStreamBatch, qName, qName, qName, qName);
    }

    /**
     * An unprepared statement creator.  The statement deletes all the rows for a given stream
     * where the stream UUID is given by the first parameter.  This is used to clean
     * up after an aborted stream creation.
     */
    private String getSqlDeleteRowsForStream(Table versionTable) {
        // Removes rows whatever their current flag. deleteRowsForConfiguration also reuses it for
        // any configuration, not only for streams.
        if (sqlDeleteRowsForStream == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("delete from %s where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?");
            
            sqlDeleteRowsForStream = sb.toString();
        }

        return String.format(sqlDeleteRowsForStream, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement selects the number of states in
     * the stream specified by the first parameter.
     */
    private String getSqlCountRowsInStream(Table versionTable) {
        if (sqlCountRowsInStream == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(*) from %s where ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID))
                .append("=? and ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT))
                .append("=1");
            sqlCountRowsInStream = sb.toString();
        }
        return String.format(sqlCountRowsInStream, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement selects the number of states in
     * the baseline of the stream specified by the first and third parameter with the
     * timestamp given by the second parameter.
     */
    private String getSqlCountRowsInBaseline(Table versionTable) {
        // Uses the same newest-row-before-time selection as the batch insert, so the count equals
        // the rows a full copy of this table would insert into an empty new stream. Parameters are
        // the parent stream, the baseline time and the parent stream again.
        if (sqlCountRowsInBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select count(").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(") from %s v1 where v1.")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" in (")
                .append("select max(v2.")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(") from %s v2 ")
                .append("where v1.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" = v2.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" and v2.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" = ?")
                .append(" and v2.").append(getVersionTableColumnName(COLUMN_CREATED)).append(" < ?)")
                .append(" and v1.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" = ?")
                .append(" and v1.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(" <> 2");

            sqlCountRowsInBaseline = sb.toString();
        }
        String qName = versionTable.getQualifiedName();
        return String.format(sqlCountRowsInBaseline, qName, qName);
    }

    /**
     * An unprepared statement creator.  The statement fetches the previous config ID column for
     * the current state of the given item ID in the config ID specified by the second parameter.
     */
    private String getSqlFetchPreviousConfigId(Table versionTable) {
        // Parameters are the item, then the configuration. With at most one current row per item
        // and configuration, this yields at most one value, and that value may be null.
        if (sqlFetchPreviousConfigId == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID)).append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1");
            sqlFetchPreviousConfigId = sb.toString();
        }
        return String.format(sqlFetchPreviousConfigId, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement fetches the previous config ID column for
     * the a state with the given state ID in the order starting from the current state.
     */
    private String getSqlFetchPreviousConfigIdForState(Table versionTable) {
        // Parameters are the state, then the stream. Deletion marks are excluded and the newest
        // row comes first, which is the order getPredecessorConfigurations returns.
        if (sqlFetchPreviousConfigIdForState == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED))
                .append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
                .append("<>2")
                .append(" order by ")
                .append(getVersionTableColumnName(COLUMN_CREATED))
                .append(" desc");
            sqlFetchPreviousConfigIdForState = sb.toString();
        }
        return String.format(sqlFetchPreviousConfigIdForState, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement fetches the previous config ID column for
     * the a state with the given state ID in the order starting from the current state.
     * The config must be a baseline.
     */
    private String getSqlFetchPreviousConfigIdForStateOnBaseline(Table versionTable) {
        // Like the stream variant, but parameter 2 is the baseline's parent stream and parameter 3
        // keeps only rows created before the baseline.
        if (sqlFetchPreviousConfigIdForStateOnBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED))
                .append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append("<? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
                .append("<>2")
                .append(" order by ")
                .append(getVersionTableColumnName(COLUMN_CREATED))
                .append(" desc");

            sqlFetchPreviousConfigIdForStateOnBaseline = sb.toString();
        }
        return String.format(sqlFetchPreviousConfigIdForStateOnBaseline, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement sets the config ID in column
     * {@link #COLUMN_PREV_CONFIG_ID}.
     */
    private String getSqlUpdatePreviousConfigId(Table versionTable) {
        // Parameters are the new previous configuration, the item and the configuration. Only the
        // current row is touched, so the update count tells the caller whether exactly one current
        // row existed.
        if (sqlUpdatePreviousConfigId == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("update %s set ").append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append("=? where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1");
            sqlUpdatePreviousConfigId = sb.toString();
        }
        return String.format(sqlUpdatePreviousConfigId, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the configurations containing a state,
     * earliest row first.
     */
    private String getSqlEarliestStreamForState(Table versionTable) {
        // The parameter is a state ID. Rows come oldest first, over all configurations and flags,
        // and getOriginalStreamForState reads only the first.
        if (sqlEarliestStreamForState == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID))
                .append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID))
                .append("=? order by ")
                .append(getVersionTableColumnName(COLUMN_CREATED));

            sqlEarliestStreamForState = sb.toString();
        }
        return String.format(sqlEarliestStreamForState, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the streams in which an item is
     * currently modified.
     */
    private String getSqlStreamsContainingItem(Table versionTable) {
        // The parameter is the item ID. It yields one configuration ID per current row, so it
        // returns every configuration whose current row holds the item, whatever its state.
        if (sqlStreamsContainingItem == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID))
               .append(" from %s where ")
               .append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID))
               .append("=?")
               .append(" and ")
               .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
               .append("=1");

            sqlStreamsContainingItem = sb.toString();
        }

        return String.format(sqlStreamsContainingItem, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the streams in which a state is
     * the current state.
     */
    private String getSqlStreamsContainingState(Table versionTable) {
        // The parameter is a state ID. Only configurations where that exact state is current are
        // returned.
        if (sqlStreamsContainingState == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID))
                .append(" from %s where ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_STATE_ID))
                .append("=?")
                .append(" and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
                .append("=1");

            sqlStreamsContainingState = sb.toString();
        }

        return String.format(sqlStreamsContainingState, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the FIRST state in which an item has
     * ever been modified.
     * Does not verify that the state was modified in a stream, instead of a baseline.
     */
    private String getSqlStateIdForEarliestState(Table versionTable) {
        // Parameters 1 and 2 are both the item ID. The subquery takes the item's earliest creation
        // time over every configuration and flag, and the outer query returns the state of the row
        // or rows with that time.
        if (sqlConfigIdForEarliestState == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(VersionTable.COLUMN_STATE_ID))
                .append(" from %s where ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID))
                .append("=?")
                .append(" and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append("= (select min(")
                .append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(") from %s where ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID))
                .append("=?)");

            sqlConfigIdForEarliestState = sb.toString();
        }

        // Both %s slots take the same table.
        return String.format(sqlConfigIdForEarliestState, versionTable.getQualifiedName(),
                versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries the state IDs
     * of the modified states of the given item in the given stream in reverse
     * order by creation time.
     */
    private String getSqlStatesInStream(Table versionTable) {
        // Parameters are the item, then the stream. Unlike the current-row queries, this returns
        // every row of the item in the stream that is not a deletion mark, current or superseded.
        if (sqlStatesInStream == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)).append("<> 2")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");

            sqlStatesInStream = sb.toString();
        }
        return String.format(sqlStatesInStream, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries the state IDs
     * of the modified states of the given item in the given stream since the 
     * timestamp specified by the third parameter in reverse
     * order by creation time.
     */
    private String getSqlStatesInStreamModifiedSince(Table versionTable) {
        // Parameter 3 is an exclusive lower bound on creation time.
        if (sqlStatesInStreamModifiedSince == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(">? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)).append("<> 2")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");

            sqlStatesInStreamModifiedSince = sb.toString();
        }
        return String.format(sqlStatesInStreamModifiedSince, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries the state IDs
     * of the modified states of the given item in the given baseline in reverse
     * order by creation time.
     */
    private String getSqlStatesInBaseline(Table versionTable) {
        // Parameter 2 is the baseline's parent stream and parameter 3 the baseline's creation
        // time, used as an exclusive upper bound.
        if (sqlStatesInBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append("<? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)).append("<> 2")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");

            sqlStatesInBaseline = sb.toString();
        }

        return String.format(sqlStatesInBaseline, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries the state IDs
     * of the modified states of the given item in the given baseline since the 
     * timestamp specified by the fourth parameter in reverse
     * order by creation time.
     */
    private String getSqlStatesInBaselineModifiedSince(Table versionTable) {
        // Parameter order: item, parent stream, baseline time as an exclusive upper bound, then
        // the modified-since time as an exclusive lower bound.
        if (sqlStatesInBaselineModifiedSince == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append(" from %s where ")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append("<? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(">? and ")
                .append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT)).append("<> 2")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");

            sqlStatesInBaselineModifiedSince = sb.toString();
        }

        return String.format(sqlStatesInBaselineModifiedSince, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries whether a state is present
     * in a given stream.
     */
    private String getSqlIsStateInStream(Table versionTable) {
        // Any row of the state in the stream counts, whatever its current flag, so a state that
        // was later replaced still tests as present.
        if (sqlIsStateInStream == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select 1 from %s where ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?");

            sqlIsStateInStream = sb.toString();
        }

        return String.format(sqlIsStateInStream, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  The statement queries whether a state is present
     * in a given baseline.
     */
    private String getSqlIsStateInBaseline(Table versionTable) {
        // Parameter 3 is the baseline's creation time. Any earlier row of the state in the parent
        // stream counts, whatever its flag.
        if (sqlIsStateInBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select 1 from %s where ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append("<?");

            sqlIsStateInBaseline = sb.toString();
        }

        return String.format(sqlIsStateInBaseline, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the baselines in which the
     * item specified by the first parameter is found.
     */
    private String getSqlBaselinesContainingItem(Table versionTable, Table configTable) {
        // This must find all baselines where the baseline was created strictly after
        // creation time of the state row, and where the item was not deleted in between
        if (sqlBaselinesContainingItem == null) {
            // Worked case: the item has a row at time 10 in stream S, S has baselines at 15 and
            // 30, and a deletion mark sits at 20. The baseline at 15 passes the not-exists test;
            // the one at 30 fails it. Only the version table is filled in per call; the config
            // table's names are written into the cached template on first build.
            StringBuilder sb = new StringBuilder();

            // Grab all the baselines whose creation times are after the
            // version rows of this item
            sb.append("select distinct c.").append(configTable.getColumnName("itemId"))
              .append(" from ").append(configTable.getQualifiedName())
              .append(" c join %s v on c.").append(configTable.getColumnName("parent.itemId"))
              .append("=v.").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID))
              .append(" where c.").append(configTable.getColumnName("type"))
              .append("=1 and v.").append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID))
              .append("=? and c.").append(configTable.getColumnName("creationTime"))
              .append(" > v.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
              .append(" and v.").append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
              .append(" <> 2 ");

            // Eliminate the baselines in which the item had been deleted
            sb.append("and not exists (select 1 from %s v2 where ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID)).append(" = v.")
                .append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID)).append(" and ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID)).append(" = v.")
                .append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID)).append(" and ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
                .append("=2 and ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(" > v.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(" and v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(" < c.").append(configTable.getColumnName("creationTime"))
              .append(")");

            sqlBaselinesContainingItem = sb.toString();
        }

        // Both %s slots take the version table, once as v and once as v2.
        return String.format(sqlBaselinesContainingItem, versionTable.getQualifiedName(), versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Finds the baselines in which the state specified 
     * by the first parameter is found.
     */
    private String getSqlBaselinesContainingState(Table versionTable, Table configTable) {
        // This must find all baselines where the baseline was created strictly after
        // creation time of the state row, and where there is no later state
        if (sqlBaselinesContainingState == null) {
            // Worked case: the state's row is at time 10 in stream S, another row of the same item
            // is in S at 20, and baselines are at 15 and 25. The baseline at 15 is kept. At 25 the
            // later row excludes it, whether that row is current, superseded or a deletion mark.
            StringBuilder sb = new StringBuilder();

            // Grab all the baselines whose creation times are after the
            // version rows of this state
            sb.append("select distinct c.").append(configTable.getColumnName("itemId"))
              .append(" from ").append(configTable.getQualifiedName())
              .append(" c join %s v on c.").append(configTable.getColumnName("parent.itemId"))
              .append("=v.").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID))
              .append(" where c.").append(configTable.getColumnName("type"))
              .append("=1 and v.").append(getVersionTableColumnName(VersionTable.COLUMN_STATE_ID))
              .append("=? and c.").append(configTable.getColumnName("creationTime"))
              .append(" > v.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
              .append(" and v.").append(getVersionTableColumnName(VersionTable.COLUMN_IS_CURRENT))
              .append(" <> 2 ");

            // Eliminate the baselines with later states of the item
            sb.append("and not exists (select 1 from %s v2 where ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID)).append(" = v.").append(getVersionTableColumnName(VersionTable.COLUMN_ITEM_ID)).append(" and ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID)).append(" = v.").append(getVersionTableColumnName(VersionTable.COLUMN_CONFIG_ID)).append(" and ")
              .append("v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED)).append(" > v.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(" and v2.").append(getVersionTableColumnName(VersionTable.COLUMN_CREATED))
                .append(" < c.").append(configTable.getColumnName("creationTime"))
              .append(")");

            sqlBaselinesContainingState = sb.toString();
        }

        return String.format(sqlBaselinesContainingState, versionTable.getQualifiedName(), versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  If this returns a count of zero for the
     * given (state, config) pair given by parameters 1-2, it is safe to delete
     * the row with those values from the version table.
     */
    private String getSqlShouldPreserveQueryableRow(Table versionTable, Table configTable, Table itemStatesTable) {
        if (sqlShouldPreserveQueryableRow == null) {
            // A row in a version table should be preserved when:
            // 1.  The row has a previous config ID
            // 2.  The state was modified before the configuration was created
            // 3.  A baseline of the configuration was created after the row
            StringBuilder sb = new StringBuilder();
            // Parameters: 1 state and 2 configuration pick the row. 3 state looks up the item
            // state's MODIFIED time, 4 configuration looks up its creation time, and 5
            // configuration finds the latest configuration whose parent it is. A scalar subquery
            // that finds nothing yields null, and a comparison with null is not true, so that
            // condition then adds nothing and the others decide.
            sb.append("select count(*) from %s where ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=? and ")
            .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and (")
            .append("(").append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID)).append(" is not NULL) ")               // case 1
            .append("or ((")
            .append("select ").append(itemStatesTable.getColumnName("MODIFIED")).append(" from ").append(itemStatesTable.getQualifiedName()).append(" where ").append(itemStatesTable.getColumnName("KEY_UUID")).append("=?")
            .append(") < ( ")
            .append("select ").append(configTable.getColumnName("creationTime")).append(" from ").append(configTable.getQualifiedName()).append(" where ").append(configTable.getColumnName("itemId")).append("=?")
            .append("))")   // case 2
            .append(" or ((select MAX(").append(configTable.getColumnName("creationTime")).append(") ")
            .append("from ").append(configTable.getQualifiedName()).append(" where ").append(configTable.getColumnName("parent.itemId")).append("=?")
            .append(") > ").append(getVersionTableColumnName(COLUMN_CREATED))
            .append("))");// case 3

            sqlShouldPreserveQueryableRow = sb.toString();
        }

        return String.format(sqlShouldPreserveQueryableRow, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Selects the version rows of items of the type given
     * by parameter one that were modified between the timestamps given by parameters two
     * and three, whose states have no queryable row, and which were created before the
     * timestamp given by parameter four.
     */
    private String getSqlUnreferencedVersions(Table versionTable, Table itemStatesTable, Table queryableTable) {
        if (sqlUnreferencedVersions == null) {
            StringBuilder sb = new StringBuilder();

            // Parameters: 1 is the item type's database ID, 2 and 3 the inclusive MODIFIED range,
            // and 4 the exclusive upper bound on row creation. Rows come newest first, which
            // getUnreferencedVersions relies on to stop early.
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
              .append(", ").append(getVersionTableColumnName(COLUMN_STATE_ID))
              .append(", ").append(getVersionTableColumnName(COLUMN_CREATED))
              .append(" from %s v where ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
              .append(" in (select distinct ").append(itemStatesTable.getColumnName("ITEM_UUID"))
              .append(" from ").append(itemStatesTable.getQualifiedName())
              .append(" where ").append(itemStatesTable.getColumnName("ITEM_TYPE_DBID"))
              .append("=? and ").append(itemStatesTable.getColumnName("MODIFIED"))
              .append(">=? and ").append(itemStatesTable.getColumnName("MODIFIED")).append("<= ?)")
              .append(" and not exists (select * from %s q where q.")
              .append(queryableTable.getColumnName("stateId"))
              .append("=v.").append(getVersionTableColumnName(COLUMN_STATE_ID))
              .append(")")
              .append(" and ").append(getVersionTableColumnName(COLUMN_CREATED)).append("<?")
              .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");

            sqlUnreferencedVersions = sb.toString();
        }

        // Formats in the version table and the queryable table. The item states table's names
        // enter the template only when it is first built.
        return String.format(sqlUnreferencedVersions, versionTable.getQualifiedName(), queryableTable.getQualifiedName());
    }

    /**
     * Copies into the new stream, table by table, the state each item had in the parent stream at
     * the baseline time, as current rows that all carry one fresh timestamp. Each batch is
     * committed before the next one runs, so on cancellation or an SQL error the earlier batches
     * are already stored. The handlers roll back the open batch, delete every new-stream row in
     * all tables and rethrow.
     */
    public void duplicateRowsForStream(Timestamp baselineTimestamp, UUID newStreamUUID, UUID parentStreamUUID, IProgressMonitor progressMonitor) throws TeamRepositoryException {
        // A null monitor is replaced for cancellation checks and progress reporting. The possibly
        // costly work count below still runs only when the caller passed a monitor.
        IProgressMonitor safeProgressMonitor = progressMonitor == null ? new NullProgressMonitor() : progressMonitor;

        long startTime = System.currentTimeMillis();
        
        long rowCount = 0;
        String newStreamId = newStreamUUID.getUuidValue();
        String parentStreamId  = parentStreamUUID.getUuidValue();
        // One timestamp keyed by the new stream, shared by every row inserted in all tables.
        Timestamp duplicatedRowTimestamp = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(newStreamUUID);
        
        // Checked before any insert, so a request that is already cancelled leaves nothing to
        // clean up.
        if (safeProgressMonitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        if (progressMonitor != null) {
            // Key off the number of items to insert
            int totalWorkUnits;
            
            try {
                // A failure while counting is not fatal: progress then falls back to an unknown
                // amount of work.
                totalWorkUnits = computeWorkUnitsForStreamCreation(parentStreamId, baselineTimestamp);
                log.debug("duplicateRowsForStream computed {0} work units", totalWorkUnits);
            } catch (SQLException e) {
                // Fall back to an unknown amount of work
                log.debug("Error computing total work for progress monitor", e);
                totalWorkUnits = IProgressMonitor.UNKNOWN;
            }

            progressMonitor.beginTask(Messages.getClientString("VersionTable.duplicateRowsProgressMainTask"), totalWorkUnits);
        }
        
        // A second check after the count queries, which may take a while.
        if (safeProgressMonitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        
        // Process each version table
        String subTaskNamePattern = Messages.getClientString("VersionTable.duplicateRowsProgressSubTask");
        for (Table versionTable : versionTables) {
            log.debug("duplicateRowsForStream starting processing for {0}", versionTable.getLogicalName());

            // The subtask name binds the table's logical name into the message pattern.
            String subTaskName = NLS.bind(subTaskNamePattern, versionTable.getLogicalName());
            safeProgressMonitor.subTask(subTaskName);

            // Used only in the error log, to show how far this table got.
            int batchesDone = 0;

            try {
                if (safeProgressMonitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                PreparedStatement insertPS = null;

                try {
                    // One statement per table, executed again and again with the same parameters.
                    insertPS = connection.prepareStatement(getSqlInsertStreamBatch(versionTable));

                    // the index is incremented to avoid forgetting to increment index when adding a parameter.
                    int index = 1;
                    // insert into % (ITEM_ID, STATE_ID, CONFIG_ID, IS_CURRENT, CREATED)
                    // newStreamId (for CONFIG_ID), duplicatedRowTimestamp (for CREATED)
                    insertPS.setString(index++, newStreamId);
                    provider.setTimestampArg(insertPS, index++, duplicatedRowTimestamp);
                    // from % where ...
					// parentStreamId (for CONFIG_ID), baseline time stamp (for CREATED)
                    insertPS.setString(index++, parentStreamId);
                    provider.setTimestampArg(insertPS, index++, baselineTimestamp);
                    // Parameter 5, the parent stream again, restricts the outer rows. The next
                    // parameter, 6, excludes items already in the new stream.
                    insertPS.setString(index++, parentStreamId);
                    // where ...
                    // newStreamId (for CONFIG_ID)
                    insertPS.setString(index++, newStreamId);

                    int inserted = 0;
                    // Runs the same prepared statement until it inserts nothing. Each run adds
                    // rows to the new stream, and the left join then excludes those items, so the
                    // next run picks the next batch. Example with a batch size of 1000 and 2500
                    // rows: the runs insert 1000, 1000, 500 and 0, committing and reporting one
                    // unit of work each time.
                    do {
                        // Insert the next batch
                        inserted = insertPS.executeUpdate();
                        // Checked after the insert but before its commit, so the batch in progress
                        // is rolled back rather than kept.
                        if (safeProgressMonitor.isCanceled()) {
                            throw new OperationCanceledException();
                        }

                        // Commit the batch
                        connection.commit();
                        log.debug("duplicateRowsForStreamBatched committed a batch");

                        // One unit per insert call, matching how computeWorkUnitsForStreamCreation
                        // counted.
                        safeProgressMonitor.worked(1);
                        ++batchesDone;
                    } while (inserted != 0);
                } finally {
                    DbUtil.close(insertPS);
                }
            } catch (OperationCanceledException e) {
                log.debug("duplicateRowsForStream aborted due to cancellation");
                // Rolls back the uncommitted batch before deleting the committed ones.
                DbUtil.rollback(connection);

                cleanupAbortedStreamCreation(newStreamId);
                log.debug("duplicateRowsForStream cleanup complete");
                throw e;
            } catch (SQLException e) {
                log.debug("START Create stream SQL Error");
                log.debug("   version table: " + versionTable.getQualifiedName());
                log.debug("   batches done and size: " + batchesDone + ", " + getBatchSize());
                log.debug("   new stream id: " + newStreamId);
                log.debug("   dup row timestamp: " + duplicatedRowTimestamp.toString());
                log.debug("   parent stream id: " + parentStreamId);
                log.debug("   baseline timestamp: " + baselineTimestamp.toString());
                log.debug("END Create stream SQL Error");

                log.debug("duplicateRowsForStream aborted due to exception");
                DbUtil.rollback(connection);

                cleanupAbortedStreamCreation(newStreamId);
                log.debug("duplicateRowsForStream cleanup complete");
                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
            }
        }
        
        safeProgressMonitor.done();

        // Update the counters
        long elapsedTime = System.currentTimeMillis() - startTime;
        
        updateCounters(elapsedTime, rowCount);
        
        log.debug("duplicateRowsForStream completed successfully");
    }

    /**
     * Does some SELECT COUNT() queries to see how many insert calls are going to be
     * needed.
     */
    private int computeWorkUnitsForStreamCreation(String parentStreamUUID, Timestamp baselineTimestamp) throws SQLException {
        int sum = 0;

        for (Table versionTable : versionTables) {
            // With a batch size of 1000: 0 rows give 1 call, 1000 rows give 2 + 999/1000 = 2, and
            // 2500 rows give 2 + 2499/1000 = 4 (1000, 1000, 500, then the empty call). The count
            // ignores items already in the new stream, so it matches the loop when the new stream
            // starts empty.
            int numItemsInTable = getTotalVersionsInBaselineForTable(parentStreamUUID, baselineTimestamp, versionTable);
            // One call per full or partial batch, plus the final call that finds no more rows left
            int numInsertCallsForTable = numItemsInTable == 0 ? 1 : 2 + (numItemsInTable - 1) / getBatchSize();

            sum += numInsertCallsForTable;
        }

        return sum;
    }

    /**
     * Returns the configured integer, or 1000 when the property service falls back to the default.
     */
    private int getBatchSize() {
        return RepositoryServiceProperties.INSTANCE.getIntegerProperty(
                BATCH_SIZE_PROPERTY, BATCH_SIZE_DEFAULT);
    }

    /**
     * Each table's delete runs on its own, and an SQL error is only logged, so a failure in one
     * table does not stop the others. This method itself does not commit.
     */
    private void cleanupAbortedStreamCreation(String newStreamId) {
        for (Table vTable : versionTables) {
            PreparedStatement ps = null;

            try {
                ps = connection.prepareStatement(getSqlDeleteRowsForStream(vTable));
                ps.setString(1, newStreamId);
                ps.executeUpdate();
            } catch (SQLException e) {
                log.debug(e);
            } finally {
                DbUtil.close(ps);
            }
        }
    }
    
    /**
     * Each counter is requested from the service by group, counter and facet name on every call,
     * then given one sample.
     */
    private void updateCounters(long elapsedTime, long rowCount) {
        if (counterService == null) {
            return;
        }
        
        IIntegralRangeCounter elapsedTimeCounter = counterService.createIntegralRangeCounter(COUNTER_GROUP, STREAM_CREATION_COUNTER,
                        ELAPSED_TIME_FACET);
        counterService.updateIntegralRangeCounter(elapsedTimeCounter, elapsedTime);
        
        IIntegralRangeCounter rowCountCounter = counterService.createIntegralRangeCounter(COUNTER_GROUP, STREAM_CREATION_COUNTER,
                        ROW_COUNT_FACET);
        counterService.updateIntegralRangeCounter(rowCountCounter, rowCount); 
    }

    /**
     * Duplicates the appropriate rows for a given item from the baseline to the given stream.
     */
    public void copyRowFromBaselineToStream(IItemHandle itemHandle, Timestamp baselineTimestamp, UUID parentStreamId, UUID targetStreamId, UUID baselineId) throws TeamRepositoryException, ItemNotFoundException {
        // Uses only the first version table. The baseline's state is the newest parent-stream row
        // before the baseline time. If the target already holds that state, the call does nothing;
        // otherwise the old current row is cleared before the new one is inserted, so the target
        // keeps one current row per item.
        try {
            Table vt = versionTables.get(0);
            RowData rowDataSource = getRowDataForItemInBaseline(vt, itemHandle.getItemId().getUuidValue(), parentStreamId.getUuidValue(), baselineTimestamp);

            // A missing row and a deletion mark are treated alike: the item is not in the
            // baseline.
            if (rowDataSource == null || rowDataSource.isCurrent == 2) {
                throw new ItemNotFoundException("Item not found in baseline.", itemHandle);
            }

            RowData rowDataForCurrentState = getRowDataForCurrentItemInStream(vt, itemHandle.getItemId().getUuidValue(), targetStreamId.getUuidValue());

            if (rowDataForCurrentState != null) {
                // See if it is already there
                if (rowDataForCurrentState.stateId.equals(rowDataSource.stateId)) {
                    // There is nothing to do; the right thing is already there
                    return;
                }

                // Remove old row
                removeCurrentFlagFromState(UUID.valueOf(rowDataForCurrentState.itemId), targetStreamId, vt, connection);
            }

            // Insert row
            insertStreamRow(vt, rowDataSource, targetStreamId.getUuidValue(), UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(targetStreamId), baselineId.getUuidValue());
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    private RowData getRowDataForItemInBaseline(Table versionTable, String itemId, String parentStreamId,
            Timestamp baselineTimestamp) throws SQLException, TeamRepositoryException {
        // Reads by column position, so the table's first five columns must be item, state,
        // configuration, current flag and creation time, in that order.
        PreparedStatement ps = connection.prepareStatement(getSqlRowDataForItemInBaseline(versionTable));
        try {
            ps.setString(1, itemId);
            ps.setString(2, parentStreamId);
            provider.setTimestampArg(ps, 3, baselineTimestamp);
            ps.setString(4, itemId);
            ps.setString(5, parentStreamId);
            ResultSet rs = ps.executeQuery();
            try {
                // No row before the baseline time gives null, which both callers turn into
                // ItemNotFoundException.
                if (!rs.next()) {
                    return null;
                }
                RowData rowData = new RowData();
                rowData.itemId = rs.getString(1);
                rowData.stateId = rs.getString(2);
                rowData.configId = rs.getString(3);
                rowData.isCurrent = rs.getInt(4);
                rowData.created = provider.getTimestamp(rs, 5);

                // A second row means two rows share the newest creation time before the baseline,
                // which leaves the baseline's state ambiguous.
                if (rs.next()) {
                    throw new TeamRepositoryException("Query should have only returned one row.  Duplicate timestamps?  itemId=" + itemId + ", parentStreamId=" + parentStreamId + " timestamp=" + baselineTimestamp);
                }
                return rowData;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * The previous configuration column is not read, so prevConfigId stays null in the result.
     */
    private RowData getRowDataForCurrentItemInStream(Table versionTable, String itemId, String streamId)
            throws SQLException, TeamRepositoryException {
        PreparedStatement ps = connection.prepareStatement(getSqlRowForItemInStream(versionTable));
        try {
            ps.setString(1, itemId);
            ps.setString(2, streamId);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                RowData rowData = new RowData();
                rowData.itemId = rs.getString(1);
                rowData.stateId = rs.getString(2);
                rowData.configId = rs.getString(3);
                rowData.isCurrent = rs.getInt(4);
                rowData.created = provider.getTimestamp(rs, 5);

                // Two current rows for one item and configuration break the one-current-row rule.
                // getConfigsWithMultipleVersionsAsCurrent and repairVersions find and clear such
                // rows.
                if (rs.next()) {
                    throw new TeamRepositoryException("Query should have only returned one row.  itemId=" + itemId + ", streamId=" + streamId);
                }
                return rowData;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Fails unless exactly one row is inserted. The previous configuration column records the
     * baseline the state was taken from.
     */
    private void insertStreamRow(Table versionTable, RowData rowData, String newStreamId, Timestamp duplicatedRowTimestamp, String predecessorBaselineId) throws SQLException,
            TeamRepositoryException {
        PreparedStatement ps = connection.prepareStatement(getSqlInsertStreamRow(versionTable));
        try {
            ps.setString(1, rowData.itemId);
            ps.setString(2, rowData.stateId);
            ps.setString(3, newStreamId);
            provider.setTimestampArg(ps, 4, duplicatedRowTimestamp);
            ps.setString(5, predecessorBaselineId);
            int rowCount = ps.executeUpdate();
            if (rowCount != 1) {
                throw new TeamRepositoryException("Unexpected row count: " + rowCount);
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Clears the current flag of the item's current row in the configuration. It returns true when
     * one row changed and false when there was none, and throws when more than one changed; in
     * that case the update has already run.
     */
    private boolean removeCurrentFlagFromState(UUID itemUUID, UUID configId, Table versionTable, Connection conn) throws InternalRepositoryException {
        try {
            PreparedStatement s = conn.prepareStatement(getSqlUpdateCurrentFlag(versionTable));

            try {
                s.setString(1, itemUUID.getUuidValue());
                s.setString(2, configId.getUuidValue());

                int count = s.executeUpdate();

                if (count == 1) {
                    return true;
                } else if (count != 0) {
                    // Cannot have more than one current state per item per configuration
                    throw new InternalRepositoryException("Should not be two current states");
                } // else, count is zero, this is not an error, merely there wasn't a current state
            } finally {
                s.close();
            }

            return false;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * An SQL error from any table aborts the whole sum and is wrapped as an internal exception.
     */
    public Integer getTotalVersionsInConfiguration(IConfiguration configuration)
            throws TeamRepositoryException {
        int total = 0;

        try {
            for (Table versionTable : versionTables) {
                total += getTotalVersionsInConfigurationForTable(configuration, versionTable);
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return total;
    }

    private int getTotalVersionsInConfigurationForTable(IConfiguration configuration, Table versionTable) throws SQLException {
        // A baseline is counted through its parent stream's rows before its creation time, and a
        // stream through its current rows.
        return configuration.isBaseline() ?
                getTotalVersionsInBaselineForTable(configuration, versionTable)
                : getTotalVersionsInStreamForTable(configuration, versionTable);
    }

    private int getTotalVersionsInBaselineForTable(IConfiguration configuration, Table versionTable) throws SQLException {
        return getTotalVersionsInBaselineForTable(configuration.getParent().getItemId().getUuidValue(), configuration.getCreationTime(), versionTable);
    }

    private int getTotalVersionsInStreamForTable(IConfiguration configuration, Table versionTable) throws SQLException {
        return queryCount(getSqlCountRowsInStream(versionTable), configuration.getItemId().getUuidValue());
    }

    /**
     * A count query without grouping returns exactly one row, so the result of next() is not
     * checked.
     */
    private int queryCount(String sql, String arg) throws SQLException {
        PreparedStatement s = connection.prepareStatement(sql);

        try {
            s.setString(1, arg);
            ResultSet rs = s.executeQuery();

            try {
                rs.next();

                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            s.close();
        }
    }

    /**
     * Parameter order follows the template: parent stream, baseline time, parent stream.
     */
    private int getTotalVersionsInBaselineForTable(String parentStreamUUID, Timestamp baselineTimestamp, Table versionTable) throws SQLException {
        PreparedStatement s = connection.prepareStatement(getSqlCountRowsInBaseline(versionTable));

        try {
            s.setString(1, parentStreamUUID);
            provider.setTimestampArg(s, 2, baselineTimestamp);
            s.setString(3, parentStreamUUID);

            ResultSet rs = s.executeQuery();

            try {
                rs.next();

                return rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            s.close();
        }
    }

    /**
     * Restricted to single-table instances. Throws when the item has no current row in the
     * configuration, and returns null when that row has no previous configuration. Otherwise it
     * returns a handle built only from the stored configuration ID.
     */
    public IConfigurationHandle getPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle currentConfiguration) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        String configurationId;

        try {
            PreparedStatement ps = connection.prepareStatement(getSqlFetchPreviousConfigId(vt));

            try {
                ps.setString(1, itemHandle.getItemId().getUuidValue());
                ps.setString(2, currentConfiguration.getItemId().getUuidValue());

                ResultSet rs = ps.executeQuery();

                try {
                    if (!rs.next()) {
                        throw new ItemNotFoundException("State not found in version table " + vt.getQualifiedName(), itemHandle);
                    }

                    configurationId = rs.getString(1);

                    if (rs.next()) {
                        throw new IllegalStateException("Multiple current rows in version table " + vt.getQualifiedName() + " for item " + itemHandle.toString() + " and configuration " + currentConfiguration.getItemId().getUuidValue());
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        if (configurationId == null) {
            return null;
        } else {
            return getHandleForConfigId(configurationId);
        }
    }

    /**
     * Baselines are searched through the parent stream's rows created before the baseline. A state
     * found only in rows without a previous configuration gives an empty list, not an exception; a
     * state with no row at all throws ItemNotFoundException. Results keep the query's newest-first
     * order.
     */
    public List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle stateHandle,
            IConfiguration configuration) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> results = new ArrayList<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp>(4);
        String sql;

        if (configuration.isBaseline()) {
            sql = getSqlFetchPreviousConfigIdForStateOnBaseline(vt);
        } else {
            sql = getSqlFetchPreviousConfigIdForState(vt);
        }

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, stateHandle.getStateId().getUuidValue());

                // The bindings must follow the chosen template: three parameters for a baseline,
                // two for a stream.
                if (configuration.isBaseline()) {
                    ps.setString(2, configuration.getParent().getItemId().getUuidValue());
                    provider.setTimestampArg(ps, 3, configuration.getCreationTime());
                } else {
                    ps.setString(2, configuration.getItemId().getUuidValue());
                }

                ResultSet rs = ps.executeQuery();

                try {
                    boolean foundAResult = false;

                    while (rs.next()) {
                        foundAResult = true;
                        String prevConfigId = rs.getString(1);

                        if (prevConfigId == null) {
                            // Rows without a previous configuration are skipped
                            continue;
                        }

                        Timestamp timestamp = provider.getTimestamp(rs, 2);
                        ConfigurationHandle handle = getHandleForConfigId(prevConfigId);
                        results.add(new IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp(handle, timestamp));
                    }

                    if (!foundAResult) {
                        throw new ItemNotFoundException("The state " + stateHandle + " was not found in the configuration " + configuration);
                    }

                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return results;
    }

    /**
     * Throws when no current row was updated. When more than one was, the update has already been
     * applied to all of them before the exception.
     */
    public void setPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle currentConfiguration, IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);

        try {
            PreparedStatement ps = connection.prepareStatement(getSqlUpdatePreviousConfigId(vt));

            try {
                ps.setString(1, predecessorConfiguration.getItemId().getUuidValue());
                ps.setString(2, itemHandle.getItemId().getUuidValue());
                ps.setString(3, currentConfiguration.getItemId().getUuidValue());

                int resultCount = ps.executeUpdate();

                if (resultCount == 0) {
                    throw new ItemNotFoundException("State not found in version table " + vt.getQualifiedName(), itemHandle);
                } else if (resultCount > 1) {
                    throw new IllegalStateException("Multiple current rows in version table " + vt.getQualifiedName() + " for item " + itemHandle.toString() + " and configuration " + currentConfiguration.getItemId().getUuidValue());
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Returns the configuration of the state's earliest row, in whatever configuration that row
     * lies.
     */
    public IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);

        try {
            PreparedStatement ps = connection.prepareStatement(getSqlEarliestStreamForState(vt));

            try {
                ps.setString(1, stateHandle.getStateId().getUuidValue());

                ResultSet rs = ps.executeQuery();

                try {
                    if (!rs.next()) {
                        throw new ItemNotFoundException("State not found in version table " + vt.getQualifiedName(), stateHandle);
                    }

                    String configIdString = rs.getString(1);

                    // Only the first row is read; later rows of the state in other configurations
                    // do not matter.
                    return getHandleForConfigId(configIdString);
                } finally {
                    ps.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * First lists the streams whose current row holds the item, or the exact state when findState
     * is set. With includeBaselines it then appends baselines found through the config table.
     * Stream results come before baseline results, and both queries bind the same single
     * parameter.
     */
    public List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemHandle, boolean includeBaselines, boolean findState, Table configTable) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        List<IConfigurationHandle> result = new LinkedList<IConfigurationHandle>();

        String sql = findState ? getSqlStreamsContainingState(vt) : getSqlStreamsContainingItem(vt);
        String itemIdOrStateId = findState ? itemHandle.getStateId().getUuidValue() : itemHandle.getItemId().getUuidValue();

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, itemIdOrStateId);

                ResultSet rs = ps.executeQuery();

                try {
                    while (rs.next()) {
                        String configIdString = rs.getString(1);

                        result.add(getHandleForConfigId(configIdString));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            if (includeBaselines) {
            	sql = findState ? getSqlBaselinesContainingState(vt, configTable) : getSqlBaselinesContainingItem(vt, configTable);

            	ps = connection.prepareStatement(sql);

            	try {
            		ps.setString(1, itemIdOrStateId);

            		ResultSet rs = ps.executeQuery();

            		try {
            			while (rs.next()) {
            				String configIdString = rs.getString(1);

            				result.add(getHandleForConfigId(configIdString));
            			}
            		} finally {
            			rs.close();
            		}
            	} finally {
            		ps.close();
            	}
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return result;
    }

    /**
     * Returns a handle of the same type carrying the state of the item's earliest row, or null
     * when the item has no rows. If several rows share the earliest time, the first row returned
     * wins.
     */
    public IConfigurationAwareItemHandle getOriginalState(IConfigurationAwareItemHandle handle) throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        String sql = getSqlStateIdForEarliestState(vt);
        String itemId = handle.getItemId().getUuidValue();

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, itemId);
                ps.setString(2, itemId);

                ResultSet rs = ps.executeQuery();

                try {
                    if (!rs.next()) {
                        // No version row exists for the item
                        return null;
                    }

                    String stateId = rs.getString(1);

                    // The item ID comes from the passed handle; only the state ID comes from the
                    // table.
                    return createHandleWithState(handle, UUID.valueOf(stateId));
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }


    /**
     * A handle that carries only the item ID; no state or other data is loaded.
     */
    private ConfigurationHandle getHandleForConfigId(String configId) {
        ConfigurationHandle handle = VvcmodelFactory.eINSTANCE.createConfigurationHandle();
        handle.setItemId(UUID.valueOf(configId));
        return handle;
    }

    /**
     * Creates a new handle of the same type as the given one, with the same item ID
     * and the given state ID.
     */
    private IConfigurationAwareItemHandle createHandleWithState(IConfigurationAwareItemHandle handle, UUID stateId) {
        // Creates the new object through the EMF factory of the handle's own class, so the result
        // has the same concrete type. If that class is a full item rather than a handle, the
        // item's state handle is returned instead.
        EObject eHandle = (EObject) handle.getAdapter(EObject.class);
        IConfigurationAwareItemHandle newHandle = (IConfigurationAwareItemHandle)
            eHandle.eClass().getEPackage().getEFactoryInstance().create(eHandle.eClass());
        ((ItemHandle) newHandle).setItemId(handle.getItemId());
        newHandle.setStateId(stateId);
        return (IConfigurationAwareItemHandle) (newHandle instanceof IItem ?
            ((IItem) newHandle).getStateHandle() : newHandle);
    }

    /**
     * Returns the IDs of the states of the given item in the given configuration,
     * newest first.  If modifiedSince is not null, only states created after it are returned.
     */
    public LinkedList<UUID> appendStatesInConfiguration(UUID itemId, IConfiguration config, Timestamp modifiedSince) throws InternalRepositoryException {
        // Parameters follow the chosen template. For a baseline with modifiedSince they are 1
        // item, 2 parent stream, 3 baseline creation time and 4 modifiedSince; for a stream they
        // are 1 item, 2 stream and 3 modifiedSince. Deletion marks are never returned, and each
        // call returns a new list.
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        String sql;

        if (modifiedSince == null) {
            sql = config.isStream() ? getSqlStatesInStream(vt) : getSqlStatesInBaseline(vt);
        } else {
            sql = config.isStream() ? getSqlStatesInStreamModifiedSince(vt) : getSqlStatesInBaselineModifiedSince(vt);
        }

        LinkedList<UUID> stateIdList = new LinkedList<UUID>();

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, itemId.getUuidValue());

                int nextArg;

                // A baseline is read through the parent stream's rows before its creation time,
                // which takes one more parameter, so nextArg becomes 4 instead of 3.
                if (config.isStream()) {
                    ps.setString(2,  config.getItemId().getUuidValue());
                    nextArg = 3;
                } else {
                    // Search the table with the config ID of the parent, but restrict
                    // the timestamp to that of the baseline itself
                    ps.setString(2, config.getParent().getItemId().getUuidValue());
                    provider.setTimestampArg(ps, 3, config.getCreationTime());
                    nextArg = 4;
                }

                if (modifiedSince != null) {
                    provider.setTimestampArg(ps, nextArg, modifiedSince);
                }

                ResultSet rs = ps.executeQuery();

                try {
                    while (rs.next()) {
                        String stateIdString = rs.getString(1);
                        stateIdList.add(UUID.valueOf(stateIdString));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return stateIdList;
    }

    /**
     * Row presence alone decides and the current flag is not checked, so a state later replaced in
     * the configuration still counts.
     */
    public boolean isStateInConfiguration(IConfigurationAwareItemHandle stateHandle, IConfiguration config)
    throws TeamRepositoryException {
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        String sql = config.isStream() ? getSqlIsStateInStream(vt) : getSqlIsStateInBaseline(vt);

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, stateHandle.getStateId().getUuidValue());

                if (config.isStream()) {
                    ps.setString(2, config.getItemId().getUuidValue());
                } else {
                    ps.setString(2, config.getParent().getItemId().getUuidValue());
                    provider.setTimestampArg(ps, 3, config.getCreationTime());
                }

                ResultSet rs = ps.executeQuery();

                try {
                    // Any row answers true; the selected constant is never read.
                    return rs.next();
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * This method answers whether the queryable row corresponding to the current state in the given
     * configuration should be preserved or not.
     */
    public boolean shouldPreserveQueryableRow(Item currentState, IConfigurationHandle config, Table configTable, Table itemStatesTable) throws InternalRepositoryException {
        // Parameters 1 and 3 are the state ID and 2, 4 and 5 the configuration ID, as the three
        // conditions of the template need them. A count above zero means the row meets at least
        // one condition and is preserved.
        if (versionTables.size() != 1) {
            throw new IllegalArgumentException("This call is only valid on one version table");
        }

        Table vt = versionTables.get(0);
        String sql = getSqlShouldPreserveQueryableRow(vt, configTable, itemStatesTable);

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setString(1, currentState.getStateId().getUuidValue());
                ps.setString(2, config.getItemId().getUuidValue());
                ps.setString(3, currentState.getStateId().getUuidValue());
                ps.setString(4, config.getItemId().getUuidValue());
                ps.setString(5, config.getItemId().getUuidValue());

                ResultSet rs = ps.executeQuery();

                try {
                    rs.next();

                    int count = rs.getInt(1);

                    return (count > 0);
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Uses the tables passed in rather than this instance's list, so it serves any version table
     * whose columns match the first one.
     */
    public List<IConfigurationAwareItemHandle> getUnreferencedVersions(Table versionTable, Table queryableTable,
            Table itemStatesTable, int dbid, Timestamp begin, Timestamp end, EClass itemClass)
    throws TeamRepositoryException {
        String sql = getSqlUnreferencedVersions(versionTable, itemStatesTable, queryableTable);
        List<IConfigurationAwareItemHandle> unreferencedStates = new LinkedList<IConfigurationAwareItemHandle>();

        try {
            PreparedStatement ps = connection.prepareStatement(sql);

            try {
                ps.setInt(1, dbid);
                provider.setTimestampArg(ps, 2, begin);
                provider.setTimestampArg(ps, 3, end);
                // Parameter 4 repeats the range end as the exclusive upper bound on row creation.
                provider.setTimestampArg(ps, 4, end);

                ResultSet rs = ps.executeQuery();

                try {
                    // Rows come newest first; the third column is the creation time
                    while (rs.next()) {
                        String itemIdString = rs.getString(1);
                        UUID itemId = UUID.valueOf(itemIdString);
                        String stateIdString = rs.getString(2);
                        UUID stateId = UUID.valueOf(stateIdString);
                        // The handle type comes from itemClass, not from the table.
                        IConfigurationAwareItemHandle handle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, itemId, stateId);
                        unreferencedStates.add(handle);
                        Timestamp created = provider.getTimestamp(rs, 3);

                        // The row is added before this test, so the first row older than begin is
                        // included and ends the scan. Example with begin 100 and rows created at
                        // 150, 120, 90 and 80: the result holds 150, 120 and 90.
                        if (created.compareTo(begin) < 0) {
                            // Stop after the first row created before the start of the range
                            break;
                        }
                    }

                    return unreferencedStates;
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * An unprepared statement creator.  The statement selects the items that are current in
     * more than one of the configurations of the in-list (one argument per configuration).
     */
    private String getSqlCheckForVersionSkewCurrentsOnly(Table versionTable, int numConfigs) {
        // Only the in-list size varies per call; its %s is filled by inArgList. The count is of
        // rows, so two current rows of one item in a single listed configuration also qualify.
        if (sqlCheckForVersionSkewCurrentsOnly == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" from %s where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" in %s and ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1")
                .append(" group by ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" having (count(").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(") > 1)");
            sqlCheckForVersionSkewCurrentsOnly = sb.toString();
        }
        return String.format(sqlCheckForVersionSkewCurrentsOnly, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    /**
     * An unprepared statement creator.  The statement selects the items that have rows in more
     * than one of the configurations of the in-list, whatever the rows' current flags.
     */
    private String getSqlCheckForVersionSkew(Table versionTable, int numConfigs) {
        // count(distinct) over configurations: an item qualifies when it has rows, with any flag,
        // in at least two different listed configurations.
        if (sqlCheckForVersionSkew == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" from %s where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" in %s")
                .append(" group by ").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" having (count(distinct ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(") > 1)");
            sqlCheckForVersionSkew = sb.toString();
        }
        return String.format(sqlCheckForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    /**
     * An unprepared statement creator.  The statement selects item, configuration, current flag and
     * creation time of the rows of the items of the first in-list in the configurations of the second
     * in-list created before the last parameter, ordered by item and creation time.
     */
    private String getSqlCheckBaselinesForVersionSkewFilterItems(Table versionTable, int numConfigs, int numItemIds) {
        // Argument order: the item IDs of the first in-list, then the configuration IDs, then the
        // time bound. Rows are ordered by item and then by time, which lets the replay in
        // findActualSkewedItemIdsInBaselines handle one item at a time in history order.
        if (sqlCheckBaselinesForVersionSkewFilterItems == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" from %s")
                .append(" where ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(" in %s and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" in %s and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" < ?")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED));
            sqlCheckBaselinesForVersionSkewFilterItems = sb.toString();
        }
        // The first in-list slot takes the item IDs and the second the configuration IDs, matching
        // the order in which the arguments are bound.
        return String.format(sqlCheckBaselinesForVersionSkewFilterItems, versionTable.getQualifiedName(),
                inArgList(numItemIds), inArgList(numConfigs));
    }

    /**
     * As {@link #getSqlCheckBaselinesForVersionSkewFilterItems(Table, int, int)} for all items.
     */
    private String getSqlCheckBaselinesForVersionSkew(Table versionTable, int numConfigs) {
        if (sqlCheckBaselinesForVersionSkew == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" from %s")
                .append(" where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" in %s and ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(" < ?")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED));
            sqlCheckBaselinesForVersionSkew = sb.toString();
        }
        return String.format(sqlCheckBaselinesForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    /**
     * An unprepared statement creator.  Selects item and state of all rows of the configuration
     * given by the first parameter.
     */
    private String getSqlSelectRowsForConfiguration(Table versionTable) {
        if (sqlSelectRowsForConfiguration == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID))
                .append(" from %s where ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?");
            sqlSelectRowsForConfiguration = sb.toString();
        }
        return String.format(sqlSelectRowsForConfiguration, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Selects all columns of the current rows of the item given
     * by the first parameter in the configuration given by the second, newest first.
     */
    private String getSqlCurrentVersions(Table versionTable) {
        if (sqlCurrentVersions == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(", ")
                .append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append(" from %s where ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=? and ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1")
                .append(" order by ").append(getVersionTableColumnName(COLUMN_CREATED)).append(" desc");
            sqlCurrentVersions = sb.toString();
        }
        return String.format(sqlCurrentVersions, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Selects item, configuration and item type of every
     * item that has more than one current row in a configuration.
     */
    private String getSqlConfigsWithMultipleVersionsAsCurrent(Table versionTable, Table itemTypesTable) {
        // The join to the item types table supplies each item's type database ID, which the caller
        // maps back to a type for the handle.
        if (sqlConfigsWithMultipleVersionsAsCurrent == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select v.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(", v.").append(getVersionTableColumnName(COLUMN_CONFIG_ID))
                .append(", t.").append(itemTypesTable.getColumnName("ITEM_TYPE_DBID"))
                .append(" from %s v join ").append(itemTypesTable.getQualifiedName())
                .append(" t on t.").append(itemTypesTable.getColumnName("ITEM_UUID"))
                .append("=v.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" where v.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1")
                .append(" group by v.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(", v.").append(getVersionTableColumnName(COLUMN_CONFIG_ID))
                .append(", t.").append(itemTypesTable.getColumnName("ITEM_TYPE_DBID"))
                .append(" having (count(*) > 1)");
            sqlConfigsWithMultipleVersionsAsCurrent = sb.toString();
        }
        return String.format(sqlConfigsWithMultipleVersionsAsCurrent, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Clears the current flag of the one row given by item,
     * state, configuration and creation time (parameters one to four).
     */
    private String getSqlClearCurrentFlagOfRow(Table versionTable) {
        // Matching all four values together with the current flag targets one specific row. A row
        // that was already cleared matches nothing and yields a count of zero.
        if (sqlClearCurrentFlagOfRow == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("update %s set ").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=0")
                .append(" where ").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_STATE_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_CREATED)).append("=?")
                .append(" and ").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1");
            sqlClearCurrentFlagOfRow = sb.toString();
        }
        return String.format(sqlClearCurrentFlagOfRow, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Selects item, state and current flag of the states a
     * change set configuration (first and second parameter) holds: its current rows and the
     * deletion marks that no later row of the item replaced.
     */
    private String getSqlChangeSetCurrentsAndDeleted(Table versionTable) {
        // Parameters 1 and 2 are both the change set configuration. A deletion mark is returned
        // only when no later row of the item exists in the change set, so a delete followed by a
        // re-add yields only the re-added current row.
        if (sqlChangeSetCurrentsAndDeleted == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select v.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(", v.").append(getVersionTableColumnName(COLUMN_STATE_ID))
                .append(", v.").append(getVersionTableColumnName(COLUMN_IS_CURRENT))
                .append(" from %s v where v.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?")
                .append(" and (v.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=1")
                .append(" or (v.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append("=2")
                .append(" and not exists (select 1 from %s w where w.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append("=v.").append(getVersionTableColumnName(COLUMN_ITEM_ID))
                .append(" and w.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=?")
                .append(" and w.").append(getVersionTableColumnName(COLUMN_CREATED))
                .append(">v.").append(getVersionTableColumnName(COLUMN_CREATED)).append(")))");
            sqlChangeSetCurrentsAndDeleted = sb.toString();
        }
        String qName = versionTable.getQualifiedName();
        return String.format(sqlChangeSetCurrentsAndDeleted, qName, qName);
    }

    /**
     * An unprepared statement creator.  Inserts a row given by item, state, configuration, current
     * flag, creation time and previous configuration (parameters one to six).
     */
    private String getSqlInsertRow(Table versionTable) {
        if (sqlInsertRow == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("insert into %s (")
                .append(getVersionTableColumnName(COLUMN_ITEM_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_STATE_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(", ")
                .append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(", ")
                .append(getVersionTableColumnName(COLUMN_CREATED)).append(", ")
                .append(getVersionTableColumnName(COLUMN_PREV_CONFIG_ID))
                .append(") values (?, ?, ?, ?, ?, ?)");
            sqlInsertRow = sb.toString();
        }
        return String.format(sqlInsertRow, versionTable.getQualifiedName());
    }

    /**
     * An unprepared statement creator.  Selects the subconfiguration of the aggregate stream given
     * by parameters two and five that held the item given by parameters one and four at the time
     * given by parameter three.
     */
    private String getSqlSubconfigurationForItemInBaseline(Table versionTable, Table subconfigurationTable) {
        // Parameters: 1 item and 2 aggregate stream for the outer rows, 3 baseline time, 4 item
        // and 5 aggregate stream for the subquery. The subquery finds the newest row of the item
        // in any subconfiguration of the aggregate before the baseline time. The outer query keeps
        // rows at that time that are current or superseded, so a deletion mark at that time yields
        // nothing.
        if (sqlSubconfigurationForItemInBaseline == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select v.").append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append(" from %s v")
                .append(" join ").append(subconfigurationTable.getQualifiedName()).append(" s on v.")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=s.").append(subconfigurationTable.getColumnName("itemId"))
                .append(" where v.").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?")
                .append(" and s.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append("=?")
                .append(" and v.").append(getVersionTableColumnName(COLUMN_IS_CURRENT)).append(" in (0,1)")
                .append(" and v.").append(getVersionTableColumnName(COLUMN_CREATED)).append("=")
                .append("(select max(v1.").append(getVersionTableColumnName(COLUMN_CREATED)).append(") from %s v1")
                .append(" join ").append(subconfigurationTable.getQualifiedName()).append(" s1 on v1.")
                .append(getVersionTableColumnName(COLUMN_CONFIG_ID)).append("=s1.").append(subconfigurationTable.getColumnName("itemId"))
                .append(" where v1.").append(getVersionTableColumnName(COLUMN_CREATED)).append("<?")
                .append(" and v1.").append(getVersionTableColumnName(COLUMN_ITEM_ID)).append("=?")
                .append(" and s1.").append(subconfigurationTable.getColumnName("JZ_PARENT_ID")).append("=?)");
            sqlSubconfigurationForItemInBaseline = sb.toString();
        }
        String qName = versionTable.getQualifiedName();
        return String.format(sqlSubconfigurationForItemInBaseline, qName, qName);
    }

    /**
     * Builds a parenthesised list of placeholders; size 3 gives "(?, ?, ?)". At least one is
     * required, since an empty in-list is not valid SQL.
     */
    private static String inArgList(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("size must be at least 1"); //$NON-NLS-1$
        }
        StringBuilder sb = new StringBuilder("(?"); //$NON-NLS-1$
        for (int i = 1; i < size; i++) {
            sb.append(", ?"); //$NON-NLS-1$
        }
        return sb.append(')').toString();
    }

    /**
     * Checks the given streams for version skew: an item current in more than one of them.
     * Throws a {@link VersionSkewException} listing every such item.
     */
    public void checkForVersionSkewStreams(List<IConfigurationHandle> configurationHandles) throws TeamRepositoryException {
        // Skew needs at least two configurations.
        if (configurationHandles == null || configurationHandles.size() < 2) {
            return;
        }
        List<UUID> skewedItemIds = new LinkedList<UUID>();
        try {
            // Queries each table separately and collects every skewed item before throwing, so one
            // exception lists the items found in all tables.
            for (Table vt : versionTables) {
                PreparedStatement ps = connection.prepareStatement(getSqlCheckForVersionSkewCurrentsOnly(vt, configurationHandles.size()));
                try {
                    int i = 1;
                    // Binds one argument per handle, in list order, to match the in-list built for
                    // the same size.
                    for (IConfigurationHandle config : configurationHandles) {
                        ps.setString(i++, config.getItemId().getUuidValue());
                    }
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            skewedItemIds.add(UUID.valueOf(rs.getString(1)));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        // Thrown only after all tables are checked.
        if (!skewedItemIds.isEmpty()) {
            throw new VersionSkewException(skewedItemIds);
        }
    }

    /**
     * Checks baselines, possibly of different streams, for version skew: an item whose versions in
     * more than one of the baselines differ.  A quick query over the baselines' streams finds the
     * items that may be skewed; only those are then checked against the baselines' times.
     */
    public void checkForVersionSkewBaselines(List<IConfiguration> baselines) throws TeamRepositoryException {
        // Fewer than two baselines cannot be skewed against each other, so the checks are skipped.
        if (baselines == null || baselines.size() < 2) {
            return;
        }
        List<UUID> skewedItemIds = new LinkedList<UUID>();
        try {
            for (Table vt : versionTables) {
                // The quick query runs over the baselines' streams without time limits. Only its
                // candidates go through the exact replay, and the replay is skipped when there are
                // none.
                List<UUID> possibleSkewedItemIds = computePossibleSkewedItemIdsInBaselines(vt, baselines);
                if (!possibleSkewedItemIds.isEmpty()) {
                    findActualSkewedItemIdsInBaselines(vt, baselines, possibleSkewedItemIds, skewedItemIds);
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        if (!skewedItemIds.isEmpty()) {
            throw new VersionSkewException(skewedItemIds);
        }
    }

    /**
     * The items that have rows in more than one of the baselines' streams (one argument per baseline).
     */
    private List<UUID> computePossibleSkewedItemIdsInBaselines(Table vt, List<IConfiguration> baselines) throws SQLException {
        List<UUID> result = new LinkedList<UUID>();
        PreparedStatement ps = connection.prepareStatement(getSqlCheckForVersionSkew(vt, baselines.size()));
        try {
            int i = 1;
            for (IConfiguration baseline : baselines) {
                // Each baseline contributes its parent stream's ID, so two baselines of one stream
                // bind the same ID twice.
                ps.setString(i++, baseline.getParent().getItemId().getUuidValue());
            }
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    result.add(UUID.valueOf(rs.getString(1)));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return result;
    }

    /**
     * Replays the rows of each candidate item (ordered by item and creation time) against the
     * baselines of the row's stream: a row created at or before a baseline puts the baseline in the
     * item's set, a deletion mark takes it out.  An item that ends up in more than one baseline is skewed.
     */
    private void findActualSkewedItemIdsInBaselines(Table vt, List<IConfiguration> baselines, List<UUID> possibleSkewedItemIds,
            List<UUID> skewedItemIds) throws SQLException {
        // Groups the baselines by parent stream, so each row is tested only against the baselines
        // of the stream it belongs to.
        Map<UUID, List<IConfiguration>> baselinesForStreams = new HashMap<UUID, List<IConfiguration>>();
        for (IConfiguration baseline : baselines) {
            UUID streamId = baseline.getParent().getItemId();
            List<IConfiguration> list = baselinesForStreams.get(streamId);
            if (list == null) {
                list = new LinkedList<IConfiguration>();
                baselinesForStreams.put(streamId, list);
            }
            list.add(baseline);
        }

        // Filter by the candidates only while the number of arguments stays below the in-list limit.
        boolean limitItemIds = (baselines.size() + possibleSkewedItemIds.size()) < MAX_IN_CLAUSE_ARGUMENTS;
        // Example: 3 baselines and 996 candidates make 999 arguments, so the filtered query is
        // used. With 997 candidates the unfiltered query reads the rows of every item in the
        // baselines' streams instead; the replay still works because it groups by item.
        String sql = limitItemIds ? getSqlCheckBaselinesForVersionSkewFilterItems(vt, baselines.size(), possibleSkewedItemIds.size())
                : getSqlCheckBaselinesForVersionSkew(vt, baselines.size());
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            int argNum = 1;
            // Item IDs come first because the item in-list precedes the configuration in-list in
            // the template.
            if (limitItemIds) {
                for (UUID itemId : possibleSkewedItemIds) {
                    ps.setString(argNum++, itemId.getUuidValue());
                }
            }
            // Starts at the epoch and rises to the latest baseline time, the single exclusive
            // bound for the query. Rows newer than an individual baseline are filtered again in
            // the replay.
            Timestamp latestCreationTime = new Timestamp(0);
            for (IConfiguration baseline : baselines) {
                ps.setString(argNum++, baseline.getParent().getItemId().getUuidValue());
                if (baseline.getCreationTime().after(latestCreationTime)) {
                    latestCreationTime = baseline.getCreationTime();
                }
            }
            provider.setTimestampArg(ps, argNum, latestCreationTime);

            ResultSet rs = ps.executeQuery();
            try {
                String currentId = null;
                Set<UUID> baselineIds = new HashSet<UUID>();
                while (rs.next()) {
                    String itemIdString = rs.getString(1);
                    String streamIdString = rs.getString(2);
                    int isCurrent = rs.getInt(3);
                    Timestamp created = provider.getTimestamp(rs, 4);

                    // Rows arrive sorted by item, so a change of item ID closes the previous item.
                    // That item is skewed if more than one baseline still holds it, and the set
                    // then restarts empty.
                    if (!itemIdString.equals(currentId)) {
                        if (currentId != null && baselineIds.size() > 1) {
                            skewedItemIds.add(UUID.valueOf(currentId));
                        }
                        baselineIds.clear();
                        currentId = itemIdString;
                    }
                    // Rows of streams with no listed baseline cannot affect any baseline and are
                    // skipped.
                    List<IConfiguration> streamBaselines = baselinesForStreams.get(UUID.valueOf(streamIdString));
                    if (streamBaselines == null) {
                        continue;
                    }
                    // Worked case: baselines B1 at 10 and B2 at 20 of one stream. A current row at
                    // 5 adds both. A deletion mark at 15 comes after B1, so it removes only B2,
                    // leaving {B1}; one baseline, so the item is not skewed. A row in another
                    // listed stream before its baseline would add that baseline and make two.
                    for (IConfiguration baseline : streamBaselines) {
                        if (created.after(baseline.getCreationTime())) {
                            // created after the baseline: not part of it
                        } else if (isCurrent == 2) {
                            baselineIds.remove(baseline.getItemId());
                        } else {
                            baselineIds.add(baseline.getItemId());
                        }
                    }
                }
                // The last item has no following row to close it, so it is checked after the loop.
                if (currentId != null && baselineIds.size() > 1) {
                    skewedItemIds.add(UUID.valueOf(currentId));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Removes every row of the given configuration from the version table(s) and returns handles
     * (of the given item class) of the removed rows; the list is empty when there were none.
     */
    public List<IConfigurationAwareItemHandle> deleteRowsForConfiguration(String configurationUUID, EClass itemClass)
            throws InternalRepositoryException {
        List<IConfigurationAwareItemHandle> itemHandles = new ArrayList<IConfigurationAwareItemHandle>();
        try {
            for (Table vt : versionTables) {
                // Counts the rows read so the delete can be checked against them. A state ID may
                // be null, and the handle then has no state.
                int selected = 0;
                PreparedStatement ps = connection.prepareStatement(getSqlSelectRowsForConfiguration(vt));
                try {
                    ps.setString(1, configurationUUID);
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            UUID itemId = UUID.valueOf(rs.getString(1));
                            String stateIdString = rs.getString(2);
                            UUID stateId = stateIdString == null ? null : UUID.valueOf(stateIdString);
                            itemHandles.add((IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, itemId, stateId));
                            selected++;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                // Rows are read before they are deleted, so the handles describe exactly the rows removed.
                ps = connection.prepareStatement(getSqlDeleteRowsForStream(vt));
                try {
                    ps.setString(1, configurationUUID);
                    int deleted = ps.executeUpdate();
                    // Throws after the delete has run when its count differs from the number of
                    // rows read; the deletes already run are not undone here.
                    if (deleted != selected) {
                        throw new InternalRepositoryException(String.format("Expected row count of %d but got %d", selected, deleted)); //$NON-NLS-1$
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return itemHandles;
    }

    /**
     * Makes the state the given baseline holds for the item the current state of the item in the
     * target stream or change set.  With fine-grained components (a subconfigurations table is
     * given) the baseline's stream is an aggregate, and the row is read from the subconfiguration
     * that held the item at the baseline's time.
     * @return true if the target configuration was changed
     */
    public boolean copyRowFromBaselineToStreamOrChangeSet(IConfigurationAwareItemHandle itemHandle, Timestamp baselineTimestamp,
            UUID parentStreamId, UUID targetConfigurationId, UUID baselineId, Table subconfigurationsTable)
            throws TeamRepositoryException, ItemNotFoundException {
        // Only the first version table is used.
        try {
            Table vt = versionTables.get(0);
            String itemId = itemHandle.getItemId().getUuidValue();
            String sourceConfigId = parentStreamId.getUuidValue();
            // With a subconfigurations table, the source becomes the subconfiguration that held
            // the item at the baseline time. When none is found, the aggregate stream's ID stays
            // the source.
            if (subconfigurationsTable != null) {
                String subconfigId = getSubconfigurationForItemInBaseline(vt, subconfigurationsTable, itemId, sourceConfigId, baselineTimestamp);
                if (subconfigId != null) {
                    sourceConfigId = subconfigId;
                }
            }
            RowData rowDataSource = getRowDataForItemInBaseline(vt, itemId, sourceConfigId, baselineTimestamp);
            if (rowDataSource == null || rowDataSource.isCurrent == 2) {
                throw new ItemNotFoundException("Item not found in baseline.", itemHandle); //$NON-NLS-1$
            }

            // The same replace sequence as copyRowFromBaselineToStream, but it reports whether the
            // target changed: false when the target already holds the baseline's state.
            RowData rowDataForCurrentState = getRowDataForCurrentItemInStream(vt, itemId, targetConfigurationId.getUuidValue());
            if (rowDataForCurrentState != null) {
                if (rowDataForCurrentState.stateId.equals(rowDataSource.stateId)) {
                    // the target already has this state
                    return false;
                }
                // Clears the old current row before inserting, so the target keeps one current row
                // per item.
                removeCurrentFlagFromState(UUID.valueOf(rowDataForCurrentState.itemId), targetConfigurationId, vt, connection);
            }
            insertStreamRow(vt, rowDataSource, targetConfigurationId.getUuidValue(),
                    UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(targetConfigurationId), baselineId.getUuidValue());
            return true;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Returns null when the item had no current or superseded row in any subconfiguration at the
     * newest time before the baseline.
     */
    private String getSubconfigurationForItemInBaseline(Table vt, Table subconfigurationsTable, String itemId, String aggregateStreamId,
            Timestamp baselineTimestamp) throws SQLException, TeamRepositoryException {
        PreparedStatement ps = connection.prepareStatement(getSqlSubconfigurationForItemInBaseline(vt, subconfigurationsTable));
        try {
            ps.setString(1, itemId);
            ps.setString(2, aggregateStreamId);
            provider.setTimestampArg(ps, 3, baselineTimestamp);
            ps.setString(4, itemId);
            ps.setString(5, aggregateStreamId);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }
                String subconfigId = rs.getString(1);
                // Two rows at the newest time mean more than one subconfiguration held the item at
                // once.
                if (rs.next()) {
                    throw new TeamRepositoryException("Should not be two results.  Possible version skew."); //$NON-NLS-1$
                }
                return subconfigId;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Pushes the current and deleted item states of a change set configuration into the target
     * stream: the stream's current rows of those items stop being current, and the change set's
     * states are inserted as the stream's current rows (deletion marks as deletion marks) with the
     * given time and the change set configuration as previous configuration.
     * @return handles (of the given item class) of the items whose state in the stream changed
     */
    public List<IConfigurationAwareItemHandle> pushChangeSetStatesToStream(UUID changeSetConfigurationId, UUID targetStreamId,
            Timestamp timestamp, EClass itemClass) throws TeamRepositoryException {
        List<IConfigurationAwareItemHandle> pushed = new ArrayList<IConfigurationAwareItemHandle>();
        String changeSetConfigId = changeSetConfigurationId.getUuidValue();
        String streamId = targetStreamId.getUuidValue();
        try {
            for (Table vt : versionTables) {
                // All of the change set's rows are read and the result set closed before the
                // stream is changed. The loop below can then run its own statements on the same
                // connection with no result set still open.
                List<RowData> changeSetRows = new ArrayList<RowData>();
                PreparedStatement ps = connection.prepareStatement(getSqlChangeSetCurrentsAndDeleted(vt));
                try {
                    ps.setString(1, changeSetConfigId);
                    ps.setString(2, changeSetConfigId);
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            RowData row = new RowData();
                            row.itemId = rs.getString(1);
                            row.stateId = rs.getString(2);
                            row.isCurrent = rs.getInt(3);
                            changeSetRows.add(row);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                // Example: the change set has X at state s2 and a deletion mark for Y, while the
                // stream has X at s1 and no Y. X's s1 row is cleared and s2 is inserted as
                // current; Y is skipped because there is nothing to delete. Only X is returned.
                for (RowData row : changeSetRows) {
                    // Looks up the stream's current row with one query per change set row.
                    RowData current = getRowDataForCurrentItemInStream(vt, row.itemId, streamId);
                    if (current != null) {
                        if (row.isCurrent == 1 && current.stateId.equals(row.stateId)) {
                            // the stream already has this state
                            continue;
                        }
                        removeCurrentFlagFromState(UUID.valueOf(row.itemId), targetStreamId, vt, connection);
                    } else if (row.isCurrent == 2) {
                        // the item is not in the stream: nothing to delete
                        continue;
                    }
                    ps = connection.prepareStatement(getSqlInsertRow(vt));
                    try {
                        ps.setString(1, row.itemId);
                        ps.setString(2, row.stateId);
                        ps.setString(3, streamId);
                        // The change set row's flag is copied, so a deletion mark stays a deletion
                        // mark in the stream and an ordinary state becomes the current one.
                        ps.setInt(4, row.isCurrent);
                        // All pushed rows share the caller's timestamp and record the change set
                        // as their previous configuration.
                        provider.setTimestampArg(ps, 5, timestamp);
                        ps.setString(6, changeSetConfigId);
                        int count = ps.executeUpdate();
                        if (count != 1) {
                            throw new TeamRepositoryException("Unexpected row count: " + count); //$NON-NLS-1$
                        }
                    } finally {
                        ps.close();
                    }
                    // A deletion mark's state ID may be null, which gives a handle without a
                    // state.
                    UUID stateId = row.stateId == null ? null : UUID.valueOf(row.stateId);
                    pushed.add((IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, UUID.valueOf(row.itemId), stateId));
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return pushed;
    }

    /**
     * The current rows of the item in the configuration, newest first.  More than one means the
     * version data needs repair.
     */
    public List<RowData> getCurrentVersions(UUID itemId, UUID configId) throws TeamRepositoryException {
        // Rows from all tables are appended table by table, and each table's rows come newest
        // first.
        List<RowData> rows = new ArrayList<RowData>();
        try {
            for (Table vt : versionTables) {
                PreparedStatement ps = connection.prepareStatement(getSqlCurrentVersions(vt));
                try {
                    ps.setString(1, itemId.getUuidValue());
                    ps.setString(2, configId.getUuidValue());
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            RowData row = new RowData();
                            row.itemId = rs.getString(1);
                            row.stateId = rs.getString(2);
                            row.configId = rs.getString(3);
                            row.isCurrent = rs.getInt(4);
                            row.created = provider.getTimestamp(rs, 5);
                            row.prevConfigId = rs.getString(6);
                            rows.add(row);
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return rows;
    }

    /**
     * The items (with the configuration) that have more than one current row in a configuration.
     * The item types table gives the type of each item's handle.
     */
    public List<ItemConfigTuple> getConfigsWithMultipleVersionsAsCurrent(Table itemTypesTable) throws TeamRepositoryException {
        List<ItemConfigTuple> result = new ArrayList<ItemConfigTuple>();
        try {
            for (Table vt : versionTables) {
                PreparedStatement ps = connection.prepareStatement(getSqlConfigsWithMultipleVersionsAsCurrent(vt, itemTypesTable));
                try {
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            UUID itemId = UUID.valueOf(rs.getString(1));
                            String configId = rs.getString(2);
                            // The third column is the item type's database ID, mapped back to the
                            // registered type. The handles carry no state.
                            ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(3));
                            result.add(new ItemConfigTuple((ItemHandle) itemType.createItemHandle(itemId, null), configId));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return result;
    }

    /**
     * Clears the current flag of the given rows (rows of one item that are wrongly current).
     * @return handles of the states whose rows were changed
     */
    public List<IItemHandle> repairVersions(List<RowData> rows) throws TeamRepositoryException {
        // Every row is treated as belonging to the first version table's item type. One prepared
        // statement is reused, with new parameters for each row.
        List<IItemHandle> repaired = new ArrayList<IItemHandle>();
        if (rows == null || rows.isEmpty()) {
            return repaired;
        }
        Table vt = versionTables.get(0);
        // Resolved before any update, so an unknown type fails without changing any rows.
        IItemType itemType = getItemTypeOfVersionTable(vt);
        try {
            PreparedStatement ps = connection.prepareStatement(getSqlClearCurrentFlagOfRow(vt));
            try {
                for (RowData row : rows) {
                    ps.setString(1, row.itemId);
                    ps.setString(2, row.stateId);
                    ps.setString(3, row.configId);
                    provider.setTimestampArg(ps, 4, row.created);
                    int count = ps.executeUpdate();
                    // A count of zero means the row was no longer current or did not match, and
                    // such rows are not reported.
                    if (count > 0) {
                        log.debug("repairVersions: cleared current flag of " + row.itemId + " state " + row.stateId //$NON-NLS-1$ //$NON-NLS-2$
                                + " in " + row.configId); //$NON-NLS-1$
                        repaired.add(itemType.createItemHandle(UUID.valueOf(row.itemId), UUID.valueOf(row.stateId)));
                    }
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return repaired;
    }

    /**
     * The current states (deletion marks left out) of the configuration, one per item, from all
     * version tables of this instance.
     */
    public List<IConfigurationAwareItemHandle> getCurrentStatesInConfiguration(UUID configId) throws TeamRepositoryException {
        List<IConfigurationAwareItemHandle> states = new ArrayList<IConfigurationAwareItemHandle>();
        try {
            for (Table vt : versionTables) {
                IItemType itemType = getItemTypeOfVersionTable(vt);
                // Built on every call rather than cached; the column names still come from the
                // first table.
                String sql = String.format("select %s, %s from %s where %s=? and %s=1", //$NON-NLS-1$
                        getVersionTableColumnName(COLUMN_ITEM_ID), getVersionTableColumnName(COLUMN_STATE_ID), vt.getQualifiedName(),
                        getVersionTableColumnName(COLUMN_CONFIG_ID), getVersionTableColumnName(COLUMN_IS_CURRENT));
                PreparedStatement ps = connection.prepareStatement(sql);
                try {
                    ps.setString(1, configId.getUuidValue());
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            // Only rows with the current flag 1 are read, so deletion marks are
                            // left out.
                            states.add((IConfigurationAwareItemHandle) itemType.createItemHandle(UUID.valueOf(rs.getString(1)), UUID.valueOf(rs.getString(2))));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
        return states;
    }

    /**
     * The item type whose version table this is: version tables are named "V" and the name of the
     * configuration-aware item class.
     */
    private static IItemType getItemTypeOfVersionTable(Table versionTable) throws InternalRepositoryException {
        // Example: the logical name "VWidget" looks for a configuration-aware item type named
        // "Widget". A name without the leading V, or one with no matching type, throws.
        String name = versionTable.getLogicalName();
        if (name != null && name.startsWith("V")) { //$NON-NLS-1$
            String className = name.substring(1);
            // Searches all registered item types, and the first configuration-aware ItemType with
            // that name wins.
            for (IItemType type : IItemType.IRegistry.INSTANCE.getAllItemTypes()) {
                if (type.getName().equals(className) && type instanceof ItemType && ((ItemType) type).isConfigurationAware()) {
                    return type;
                }
            }
        }
        throw new InternalRepositoryException("No configuration-aware item type for version table " + name); //$NON-NLS-1$
    }
}
