package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.internal.DbProviderInfo;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

/**
 * SQL builders and cached query-string getters for version table access, which format column names and
 * table names into query templates for the supported database providers.
 */
public class VersionTable {

    private final IDbProvider provider;

    private final Table versionTable;

    private String sqlIsStateInStream;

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
    
    
    private String sqlStatesInChangeSet;

    private String sqlStatesInChangeSetModifiedSince;

    private String sqlStatesInChangeSetModifiedBefore;

    private String sqlStatesInChangeSetModifiedBetween;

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

    private String sqlIsStateInChangeSet;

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

    private String sqlIsStateInChangeSetExplicitly;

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

    private String sqlIsStateInBaseline;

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

    private String sqlBaselinesContainingItem;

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


    private String sqlBaselinesContainingState;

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

    private String sqlShouldPreserveQueryableRow;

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

    private String sqlCheckForVersionSkew;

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
        assert (numConfigs <= 1000); // Oracle limit for in-clause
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
        assert (numConfigs <= 1000); // Oracle limit for in-clause
        return String.format(sqlCheckForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    private String sqlCheckBaselinesForVersionSkewFilterItems;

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
        assert ((numConfigs + numItemIds + 1) <= 1000); // Oracle limit for in-clause
        // Item ids fill the first "in %s" and configurations the second, in the order they appear
        // in the template.
        return String.format(sqlCheckBaselinesForVersionSkewFilterItems,
            versionTable.getQualifiedName(), inArgList(numItemIds), inArgList(numConfigs));
    }

    private String sqlCheckBaselinesForVersionSkew;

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
        assert ((numConfigs + 1) <= 1000); // Oracle limit for in-clause
        return String.format(sqlCheckBaselinesForVersionSkew, versionTable.getQualifiedName(), inArgList(numConfigs));
    }

    private String sqlGetSubconfigurationForItemInStream;
    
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

    private String sqlGetSubconfigurationForItemInBaseline;
    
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
    
    private String sqlConfigsWithItemVersionsWithIdenticalTimestamp;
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
    
    private String sqlConfigsWithItemsHavingMultipleVersionsAsCurrent;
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
}
