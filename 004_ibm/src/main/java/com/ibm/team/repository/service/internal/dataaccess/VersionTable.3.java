package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import java.util.Arrays;
import java.util.Set;

/**
 * This class builds SQL text for queries over the VERSION table and keeps the fixed variants in
 * fields once they have been built.
 */
public class VersionTable {

    private final IDbProvider provider;
    private final Table versionTable;

    private String sqlComponentsContainingItemInStreamsAndChangeSets;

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

    private String sqlComponentsContainingStateInStreamsAndChangeSets;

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

    private String sqlComponentsContainingItemInBaselines;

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

    private String sqlComponentsContainingStateInBaselines;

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

    private String sqlConfigIdForEarliestState;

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

    private String sqlStatesInStream;
    private String sqlStatesInStreamModifiedSince;
    private String sqlStatesInStreamModifiedBefore;
    private String sqlStatesInStreamModifiedBetween;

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

    private String sqlStatesInBaseline;
    private String sqlStatesInBaselineModifiedSince;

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

}
