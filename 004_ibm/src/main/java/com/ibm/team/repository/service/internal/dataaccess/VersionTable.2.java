package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds and caches the SQL text for the version table, where each row ties an item state to a
 * configuration. Each query string is built on first use and reused after that; the only per-call
 * parts are the table name, the in-list markers and the configuration type values.
 */
public class VersionTable {

    /** Ordered list of column names for proper ordering when performing inserts of new version table records */
    private static final String[] COLUMNNAMES = new String[] {
        "ITEM_ID",
        "STATE_ID",
        "CONFIG_ID",
        "IS_CURRENT",
        "CREATED",
        "PREV_CONFIG_ID",
        "CHANGE_SET_ID",
        "CONTRIBUTOR_ID",
        "CURRENT_UUID",
        "IGNORED",
        "INTERNAL",
        "ITEM_TYPE_DBID",
    };

    /** Ordered list of column default query values for proper ordering when performing inserts of new version table records */
    private static final String[] COLUMNDEFAULTQUERYVALUES = new String[] {
        "?",                // ITEM_ID
        "?",                // STATE_ID
        "?",                // CONFIG_ID
        INT_CURRENT_STRING, // IS_CURRENT
        "?",                // CREATED
        "?",                // PREV_CONFIG_ID
        "'__________________NULLA'",    // CHANGE_SET_ID
        "?",                // CONTRIBUTOR_ID
        "?",                // CURRENT_UUID
        INT_FALSE_STRING,   // IGNORED
        INT_FALSE_STRING,   // INTERNAL
        "?",                // ITEM_TYPE_DBID
    };

    /** The column count to use for getting all columns/values for this table. */
    private static final int COLUMNCOUNT = COLUMNDEFAULTQUERYVALUES.length;

    /** For all of our logging needs. */
    private static final JazzLog log = JazzLog.getLog(VersionTable.class);

    /** The UUID to use when the item is the current version of the item */
    public static final UUID CURRENT_UUID_MARKER = UUID.valueOf("_uvhbUCnZEeeRE6hC_eK-Bg");

    /**
     * This holds a %s placeholder for the qualified table name, which is filled in on every call
     * rather than stored in the cache.
     */
    private String sqlInsertStreamRow;

    /**
     * Only used for stream/change set operations.
     */
    private String sqlUpdateCurrentFlag;

    /**
     * Only used for stream/change set operations.
     */
    private String sqlRowForItemInStreamOrChangeSet;

    private String sqlDeleteRowsForConfiguration;

    private String sqlDeleteRowsForTypeInConfiguration;

    /**
     * Only used for stream/change set operations.
     */
    private String sqlCountRowsInStreamOrChangeSet;

    /**
     * Only used for baseline operations.
     */
    private String sqlCountRowsInBaseline;

    /**
     * Only used for stream/change set operations.
     */
    private String sqlFetchPreviousConfigIdForStateOnStream;

    /**
     * Only used for baseline operations.
     */
    private String sqlFetchPreviousConfigIdForStateOnBaseline;

    /**
     * Only used for change set operations.
     */
    private String sqlFetchPreviousConfigIdForStateOnChangeSet;

    /**
     * Only used for stream/change set operations.
     */
    private String sqlEarliestStreamForState;

    private String sqlGetItemHistoryInStreamOrChangeSet;
    private String sqlGetItemHistoryInBaseline;
    private String sqlStreamsAndChangeSetsContainingItem;

    private String sqlBaselinesContainingItemHistory;
    private String sqlStreamsAndChangeSetsContainingItemHistory;
    private String sqlStreamsAndChangeSetsContainingState;
    private String sqlSelectRowsForConfiguration;

    private String sqlCountAllRowsInStreamOrChangeSet;
    private String sqlCountAllRowsInVersionTable;

    private final IDbProvider provider;
    private final Table versionTable;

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
}
