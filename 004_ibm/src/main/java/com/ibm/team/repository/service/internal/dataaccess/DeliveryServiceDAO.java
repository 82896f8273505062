/*
 * Reads and writes the change set primal and stream primal tables through plain JDBC on a
 * connection the caller supplies. It also answers which change sets make up a configuration, which
 * change sets differ between two configurations, and which streams a change set has reached. Every
 * SQL text is written with braced table and column names and passes through the query rewriter
 * before it is prepared. Most reads first call getParentConfigurations to collect the ancestor
 * chain as stream id and cutoff time pairs, then add one appendAncestorSQL clause per pair and
 * bind an id and a timestamp for each. Each SQLException is wrapped into a
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.primitives.Ints;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.vvc.ItemHandleSet;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DeliveryServiceDAO
{
    final static JazzLog logger = JazzLog.getLog(DeliveryServiceDAO.class);

    /**
     * Supplied by the caller and used for every statement; statements and result sets are closed
     * here, but the connection itself is never closed.
     */
    private Connection connection;

    /**
     * Database provider that decides batch support, binds and reads timestamps, and gives the name
     * used for the Oracle-specific union handling.
     */
    private IDbProvider provider;

    /**
     * Built over the vvc and repository schemas; every braced SQL text is passed through it before
     * prepareStatement.
     */
    private RepositoryQueryRewriter queryRewriter;

    /**
     * Upper bound on placeholders in one IN list; callers split larger inputs into chunks of this
     * size and inArgList rejects anything larger.
     */
    private static final int MAX_IN_CLAUSE_LENGTH = 1000;

    public DeliveryServiceDAO(Connection connection, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException
    {
        this.connection = connection;
        // The provider and rewriter both come from the metadata service, so the DAO is fully set
        // up once the constructor returns.
        provider = cmpms.getDbProvider();
        queryRewriter = new RepositoryQueryRewriter(new Schema[] { cmpms.getSchema("com.ibm.team.vvc"), cmpms.getSchema("com.ibm.team.repository") });
    }

    private final void debug(String format, Object... args)
    {
        // The message is formatted only when debug logging is on, so the cost of String.format is
        // not paid otherwise.
        if (logger.isDebugEnabled()) logger.debug(String.format(format, args));
    }

    @SuppressWarnings("unused")
    public int addChangeSetPrimals(UUID changeSetId, UUID primalChangeSetId, UUID configId) throws TeamRepositoryException
    {
        // Records one link from a change set to a primal change set within a configuration.
        String insertStmt = "insert into {vvcmodel.change_set_primal} ({change_set_id}, {primal_change_set_id}, {config_id}) VALUES (?, ?, ?)";
        insertStmt = queryRewriter.rewriteQuery(insertStmt);
        debug("addChangeSetPrimals: " + insertStmt);
        debug("addChangeSetPrimals changeSet: %s, primal: %s, configId: %s", changeSetId, primalChangeSetId, configId);
        try (PreparedStatement stmt = connection.prepareStatement(insertStmt);)
        {
            stmt.setString(1, changeSetId.getUuidValue());
            stmt.setString(2, primalChangeSetId.getUuidValue());
            stmt.setString(3, configId.getUuidValue());
            // Returns the JDBC update count for the single inserted row.
            return stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @SuppressWarnings("unused")
    public int[] addChangeSetPrimals(UUID changeSetId, Set<UUID> primalChangeSetIds, UUID configId) throws TeamRepositoryException
    {
        try
        {
            // With batch support, all rows go through one prepared statement and a single
            // executeBatch; otherwise each row is inserted by the single-row overload.
            if (provider.supportsBatchUpdates(connection))
            {
                String insertStmt = "insert into {vvcmodel.change_set_primal} ({change_set_id}, {primal_change_set_id}, {config_id}) VALUES (?, ?, ?)";
                insertStmt = queryRewriter.rewriteQuery(insertStmt);
                debug("addChangeSetPrimals batched: " + insertStmt);
                try (PreparedStatement stmt = connection.prepareStatement(insertStmt))
                {
                    for (UUID primalChangeSetId : primalChangeSetIds)
                    {
                        debug(" batch changeSet: %s, primal: %s, configId: %s", changeSetId, primalChangeSetId, configId);
                        stmt.setString(1, changeSetId.getUuidValue());
                        stmt.setString(2, primalChangeSetId.getUuidValue());
                        stmt.setString(3, configId.getUuidValue());
                        stmt.addBatch();
                    }
                    // Returns one update count per batched row, in the iteration order of the set.
                    return stmt.executeBatch();
                }
            }

            // Fallback path that prepares and runs one statement per primal; an empty set gives an
            // empty array.
            List<Integer> values = new ArrayList<>();
            for (UUID primalChangeSetId : primalChangeSetIds)
            {
                int val = addChangeSetPrimals(changeSetId, primalChangeSetId, configId);
                values.add(val);
            }
            // Unboxes the collected counts with Guava, keeping the same order as the inserts.
            return Ints.toArray(values);
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    @SuppressWarnings("unused")
    public Collection<IChangeSetHandle> getChangeSetsDelta(IConfiguration source, IConfiguration target, boolean includeEffective)
            throws TeamRepositoryException
    {
        Set<IChangeSetHandle> handles = new HashSet<>();
        // The source and target ancestor chains are looked up separately, so each side can
        // contribute a different number of ancestor clauses and parameters.
        Map<String, Timestamp> srcParentConfigs = getParentConfigurations(source);
        Map<String, Timestamp> tgtParentConfigs = getParentConfigurations(target);
        String sql = "";

        // Selects the change sets of the source (and of its ancestor baselines) that are not in the target.
        // With includeEffective, change sets are compared by their primal instead of their own id.
        if (includeEffective)
        {
            // Effective mode: the inner query pairs each source change set with its primal, or
            // with itself when it has no row in change_set_primal. It keeps only those whose
            // primal is not among the target's primals. So if source change set X has primal P and
            // a target change set Y also has primal P, X is left out even though X itself never
            // reached the target.
            sql = "select distinct T.ITEM_ID from ( " +
                "select distinct {a.itemId} ITEM_ID, " +
                "case when {d.primal_change_set_id} is null then {a.itemId} else {d.primal_change_set_id} end PRIMAL " +
                "from {vvcmodel.changeSet a} left outer join {vvcmodel.change_set_primal d} on ({d.change_set_id} = {a.itemId}) where ({a.parentStream.itemId} = ? and {a.state} = 2 " +
                (source.isBaseline() ? "and {a.committed} <= ?" : "") + appendAncestorSQL(srcParentConfigs.size(), "a") + " )) T where T.PRIMAL not in (" +
                    " select distinct case when {d.primal_change_set_id} is null then {b.itemId} else {d.primal_change_set_id} end PRIMAL from {vvcmodel.changeSet b}" +
                    " left outer join {vvcmodel.change_set_primal d} on ({d.change_set_id} = {b.itemId})" +
                    " where ({b.parentStream.itemId} = ? and {b.state} = 2" + appendAncestorSQL(tgtParentConfigs.size(), "b") + " ))";

        }
        else
        {
            // Plain mode compares the change set ids themselves, so only change sets whose own id
            // is missing from the target are returned.
            sql = "select T.ITEM_ID from ( " +
                "select distinct {a.itemId} ITEM_ID " +
                "from {vvcmodel.changeSet a} where ({a.parentStream.itemId} = ? and {a.state} = 2 " +
                (source.isBaseline() ? "and {a.committed} <= ?" : "") + appendAncestorSQL(srcParentConfigs.size(), "a") + " )) T where T.ITEM_ID not in (" +
                    " select distinct {b.itemId} from {vvcmodel.changeSet b}" +
                    " where ({b.parentStream.itemId} = ? and {b.state} = 2" + appendAncestorSQL(tgtParentConfigs.size(), "b") + " ))";
        }
        // Both branches use the same placeholder layout, so the binding code below serves either
        // one.
        sql = queryRewriter.rewriteQuery(sql);
        debug("getChangeSetsDelta: " + sql);

        try (PreparedStatement getChangeSetsDeltaStmt = connection.prepareStatement(sql))
        {
            // The binding order must follow the placeholder order in the SQL: source id, then the
            // optional source cutoff, then source ancestor pairs, then target id, then target
            // ancestor pairs. For a baseline source with two ancestors and a target with one, that
            // gives 1 + 1 + 4 + 1 + 2 = 9 parameters.
            int index = 1;
            getChangeSetsDeltaStmt.setString(index++, source.getItemId().getUuidValue());

            // a baseline only holds change sets committed up to its creation time
            if (source.isBaseline()) provider.setTimestampArg(getChangeSetsDeltaStmt, index++, source.getCreationTime());

            // ancestor baselines of the source
            for (Entry<String, Timestamp> entry : srcParentConfigs.entrySet())
            {
                // Each ancestor entry fills one appendAncestorSQL clause, an id followed by its
                // cutoff. The clauses are identical, so the HashMap iteration order does not
                // matter as long as key and value stay together.
                getChangeSetsDeltaStmt.setString(index++, entry.getKey());
                provider.setTimestampArg(getChangeSetsDeltaStmt, index++, entry.getValue());
            }

            // The target's own change sets are matched on parent stream and state only; there is
            // no commit time placeholder on this side.
            getChangeSetsDeltaStmt.setString(index++, target.getItemId().getUuidValue());

            // ... and of the target
            for (Entry<String, Timestamp> entry : tgtParentConfigs.entrySet())
            {
                getChangeSetsDeltaStmt.setString(index++, entry.getKey());
                provider.setTimestampArg(getChangeSetsDeltaStmt, index++, entry.getValue());
            }

            try (ResultSet rs = getChangeSetsDeltaStmt.executeQuery();)
            {
                while (rs.next())
                {
                    UUID itemId = UUID.valueOf(rs.getString(1));
                    // The result is a HashSet, so duplicate ids that come back from the query
                    // collapse to one handle.
                    handles.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(itemId, itemId));
                }
            }
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        return handles;
    }

    @SuppressWarnings("unused")
    public Collection<IChangeSetHandle> getChangeSetsIn(IConfiguration configuration, boolean includeEffective) throws TeamRepositoryException
    {
        Map<String, Timestamp> parentConfigs = getParentConfigurations(configuration);
        // baselines are limited by commit time; all configurations include their ancestor baselines
        final String COMMON_EXPR = ((configuration.isBaseline()) ? " and {cs.committed} <= ?" : "") + appendAncestorSQL(parentConfigs.size(), "cs");

        String sql = null;

        if (includeEffective)
        {
            // Oracle uses union all; the outer distinct removes the duplicates
            final boolean isOracle = provider.getName().toUpperCase(Locale.ENGLISH).equals("ORACLE");
            final String UNION = isOracle ? " union all " : " union";

            // primals of the change sets delivered directly to this configuration
            final String PRIMAL_SQL =
                " select distinct {a.primal_change_set_id} ID from {vvcmodel.changeSet cs} inner join {vvcmodel.change_set_primal a} on {a.change_set_id} = {cs.itemId} " +
                    "or {a.primal_change_set_id} = {cs.itemId}\twhere ({cs.parentStream.itemId} = ? and {cs.state} = 2 " + COMMON_EXPR + ")";

            // The union has three parts. The first is the configuration's own change sets. The
            // second is their primals. The third is non-primal change sets linked to one of those
            // primals whose every other primal is also among them. The outer distinct collapses
            // duplicates that the Oracle union all keeps.
            sql = "select distinct T.ID from ( " +
                // 1. - the change sets delivered directly to the configuration
                "select distinct {cs.itemId} ID from {vvcmodel.changeSet cs}\twhere ({cs.parentStream.itemId} = ? and {cs.state} = 2 " + COMMON_EXPR + ")" + UNION +
                // 2. - their primals
                PRIMAL_SQL + UNION +
                // 3. - change sets with one of those primals that are not primals themselves
                //      and have no primal outside of that set
                " select distinct {b.change_set_id} ID from {vvcmodel.change_set_primal b} " +
                " where {b.primal_change_set_id} in (" + PRIMAL_SQL + ")" +
                " and not exists (" +
                " select 1 from {vvcmodel.change_set_primal p} where {p.primal_change_set_id} = {b.change_set_id}" +
                " ) and not exists (" +
                "\tselect 1 from {vvcmodel.change_set_primal p} where {p.change_set_id} = {b.change_set_id}" +
                "\tand {p.primal_change_set_id} != {b.change_set_id}" +
                "\tand {p.primal_change_set_id} not in ( " + PRIMAL_SQL + " )" +
                "\t)" +
                " ) T";
        }
        else
        {
            // Without effective mode, only change sets whose parent stream is the configuration or
            // an ancestor within its cutoff are returned.
            sql = " select distinct {cs.itemId} from {vvcmodel.changeSet cs}  where ({cs.parentStream.itemId} = ? and {cs.state} = 2 " + COMMON_EXPR + ")";
        }

        // ItemHandleSet is used here instead of a HashSet, unlike the other methods that collect
        // handles.
        Set<IChangeSetHandle> handles = new ItemHandleSet();
        sql = queryRewriter.rewriteQuery(sql);
        debug("getChangeSetsIn: " + sql);

        try (PreparedStatement deliverableChangeSetStmt = connection.prepareStatement(sql))
        {
            int paramIndex = 1;

            // In effective mode the configuration's condition block appears four times: once in
            // part one, once in part two, and twice more inside part three through PRIMAL_SQL.
            // Each block takes the same parameter group, so the group is bound four times in
            // sequence.
            final int loopCount = (includeEffective) ? 4 : 1;
            for (int loopNumber = 1; loopNumber <= loopCount; loopNumber++)
            {
                // One group is the configuration id, then its creation time when it is a baseline,
                // then an id and a cutoff per ancestor. This matches the placeholders in
                // COMMON_EXPR.
                deliverableChangeSetStmt.setString(paramIndex++, configuration.getItemId().getUuidValue());

                if (configuration.isBaseline())
                {
                    provider.setTimestampArg(deliverableChangeSetStmt, paramIndex++, configuration.getCreationTime());
                }
                for (Entry<String, Timestamp> entry : parentConfigs.entrySet())
                {
                    deliverableChangeSetStmt.setString(paramIndex++, entry.getKey());
                    provider.setTimestampArg(deliverableChangeSetStmt, paramIndex++, entry.getValue());
                }
            }

            try (ResultSet rs = deliverableChangeSetStmt.executeQuery();)
            {
                while (rs.next())
                {
                    UUID itemId = UUID.valueOf(rs.getString(1));
                    handles.add((IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(itemId, itemId));
                }
            }
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        return handles;
    }

    @SuppressWarnings("unused")
    public Set<UUID> getChangeSetPrimals(List<IChangeSetHandle> changeSets, IConfiguration configuration) throws TeamRepositoryException
    {
        // Works on a copy, so the sublists passed to the chunk query are views of this copy and
        // not of the caller's list.
        List<IChangeSetHandle> totalChangeSets = new ArrayList<>(changeSets);
        Set<UUID> primals = new HashSet<>();

        // the in clause takes at most 1000 ids, so query in chunks
        for (int i = 0; i < changeSets.size(); i += MAX_IN_CLAUSE_LENGTH)
        {
            int end = Math.min(changeSets.size(), i + MAX_IN_CLAUSE_LENGTH);
            List<IChangeSetHandle> subChangeSets = totalChangeSets.subList(i, end);
            Set<UUID> list = getChangeSetPrimalsInternal(subChangeSets, configuration);
            primals.addAll(list);
        }

        return primals;
    }

    @SuppressWarnings("unused")
    private Set<UUID> getChangeSetPrimalsInternal(List<IChangeSetHandle> changeSets, IConfiguration configuration) throws TeamRepositoryException
    {
        Set<UUID> primals = new HashSet<>();

        // An empty or null chunk returns at once, which keeps inArgList from building a
        // placeholder that would never be bound.
        if (changeSets == null || changeSets.isEmpty()) return primals;

        Map<String, Timestamp> parentConfigs = getParentConfigurations(configuration);

        // For each given change set in the configuration: its primal, or the change set itself when it has none
        String sql =
            "select distinct case when {d.primal_change_set_id} is null then {cs.itemId} else {d.primal_change_set_id} end from {vvcmodel.changeSet cs} " +
                "left outer join {vvcmodel.change_set_primal d} on {cs.itemId} = {d.change_set_id} " +
                "where ({cs.parentStream.itemId} = ? and {cs.state} = 2 " +
                (configuration.isBaseline() ? "and {cs.committed} <= ?" : "") + appendAncestorSQL(parentConfigs.size(), "cs") + ") and {cs.itemId}" + inArgList(changeSets.size());
        sql = queryRewriter.rewriteQuery(sql);
        debug("getChangeSetPrimalsInternal: " + sql);

        try (PreparedStatement stmt = connection.prepareStatement(sql))
        {
            int index = 1;
            stmt.setString(index++, configuration.getItemId().getUuidValue());
            if (configuration.isBaseline())
            {
                provider.setTimestampArg(stmt, index++, configuration.getCreationTime());
            }
            for (Entry<String, Timestamp> entry : parentConfigs.entrySet())
            {
                stmt.setString(index++, entry.getKey());
                provider.setTimestampArg(stmt, index++, entry.getValue());
            }

            // Binds the change set ids to match the shape inArgList chose: a single equality for
            // one id, otherwise one placeholder per id in list order.
            if (changeSets.size() == 1)
            {
                IChangeSetHandle changeSetId = changeSets.iterator().next();
                stmt.setString(index++, changeSetId.getItemId().getUuidValue());
            }
            else if (changeSets.size() <= MAX_IN_CLAUSE_LENGTH)
            {
                for (IChangeSetHandle changeSetId : changeSets)
                {
                    stmt.setString(index++, changeSetId.getItemId().getUuidValue());
                }
            }
            try (ResultSet rs = stmt.executeQuery();)
            {
                while (rs.next())
                {
                    UUID primalChangeSetId = UUID.valueOf(rs.getString(1));
                    primals.add(primalChangeSetId);
                }
            }

        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        return primals;
    }

    /**
     * Copies the primals of the change sets in the parent baseline into the stream primal table for the new stream.
     */
    public void copyPrimalsToChildStream(IConfigurationHandle newStream, IConfiguration parentBaseline) throws TeamRepositoryException
    {
        // For a baseline this map starts with the baseline's own parent stream. That stream is
        // removed here because it is bound explicitly as the first condition below, so only the
        // further ancestors become or-clauses.
        Map<String, Timestamp> parentConfigs = getParentConfigurations(parentBaseline);
        parentConfigs.remove(parentBaseline.getParent().getItemId().getUuidValue());
        // Inserts one row per distinct primal into stream_primal for the new stream. A change set
        // with no primal row stands in as its own primal. The join also matches rows where the
        // change set is itself the primal.
        String sql =
            "insert into {vvcmodel.stream_primal} ({primal_change_set_id}, {stream_id}) " +
                " select distinct case when {d.primal_change_set_id} is null then {cs.itemId} else {d.primal_change_set_id} end, '%s' " +
                "from {vvcmodel.changeSet cs} left outer join {vvcmodel.change_set_primal d} on {cs.itemId} = {d.change_set_id} or {cs.itemId} = {d.primal_change_set_id} " +
                "where ({cs.parentStream.itemId} = ? and {cs.state} = 2 and {cs.committed} <= ?) %s";

        // Two format slots are filled before rewriting: the new stream id goes in as a quoted
        // literal in the select list, and the ancestor clauses are added after the base condition.
        sql = queryRewriter.rewriteQuery(String.format(sql, newStream.getItemId().getUuidValue(), appendAncestorSQL(parentConfigs.size(), "cs")));
        try (PreparedStatement stmt = connection.prepareStatement(sql))
        {
            int index = 1;
            // The base condition uses the parent baseline's stream and the baseline's creation
            // time, so only change sets committed up to the baseline count.
            stmt.setString(index++, parentBaseline.getParent().getItemId().getUuidValue());
            provider.setTimestampArg(stmt, index++, parentBaseline.getCreationTime());
            for (Entry<String, Timestamp> entry : parentConfigs.entrySet())
            {
                stmt.setString(index++, entry.getKey());
                provider.setTimestampArg(stmt, index++, entry.getValue());
            }
            // The insert count is not returned; callers get no indication of how many primals were
            // copied.
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    public Collection<IConfigurationHandle> getAllStreamsChangeSetWasDeliveredTo(IChangeSetHandle changeSetHandle) throws TeamRepositoryException
    {
        Set<IConfigurationHandle> streamHandles = new HashSet<>();

        // Oracle gets union all with a distinct on the outer select, while other databases rely on
        // union to drop duplicates; both give distinct stream ids.
        final boolean isOracle = provider.getName().toUpperCase(Locale.ENGLISH).equals("ORACLE");
        final String DISTINCT = isOracle ? "distinct" : "";
        final String UNION = isOracle ? " union all " : " union ";
        // Every primal of the given change set, including the change set itself when it appears as
        // a primal. It takes two placeholders.
        final String PRIMAL_SQL = " select distinct {p.primal_change_set_id} from {vvcmodel.change_set_primal p}  where {p.change_set_id} = ? or {p.primal_change_set_id} = ?";
        // Number of those primals, used to keep only groups that contain all of them. It takes two
        // placeholders.
        final String PRIMAL_SQL_COUNT = " select COUNT(distinct {p.primal_change_set_id}) from {vvcmodel.change_set_primal p}  where {p.change_set_id} = ? or {p.primal_change_set_id} = ?";

        // Finds the streams holding all primals of the change set, either through the change set primal table
        // or through the stream primal table, leaving out the change set's own stream.
        String sql = "select " + DISTINCT + " T.streamId from (" +
            " select distinct {cs.parentStream.itemId} streamId from {vvcmodel.change_set_primal a} " +
            " inner join (" +
            " select distinct {b.config_id} from {vvcmodel.change_set_primal b}" +
            " where {b.primal_change_set_id} in (" +
            PRIMAL_SQL +
            ")" +
            " group by {b.config_id} having count(distinct {b.primal_change_set_id}) = (" +
            PRIMAL_SQL_COUNT +
            ")" +
            " ) /* {vvcmodel.change_set_primal p} */ P on {a.config_id} = {p.config_id}" +
            " inner join {vvcmodel.changeSet cs} on {cs.itemId} = {a.change_set_id} or {cs.parentStream.itemId} = {p.config_id}" +
            " where {a.primal_change_set_id} in (" +
            PRIMAL_SQL +
            ")" +
            UNION +
            " select distinct Z.sid streamId from (" +
            // streams listed in the stream primal table
            " select distinct {c.primal_change_set_id} csid, {c.stream_id} sid from {vvcmodel.stream_primal c}" +
            " where {c.primal_change_set_id} in (" +
            PRIMAL_SQL +
            ")" +
            // configurations of the primals that also appear in the stream primal table
            UNION +
            " select distinct {p.primal_change_set_id} csid, {p.config_id} sid from {vvcmodel.change_set_primal p}" +
            " inner join {vvcmodel.stream_primal sp} on {sp.stream_id} = {p.config_id}" +
            " where {p.primal_change_set_id} in (" +
            PRIMAL_SQL +
            ")" +
            " ) /* {vvcmodel.stream_primal z} */ Z group by Z.sid having count(distinct Z.csid) = (" +
            PRIMAL_SQL_COUNT +
            ")" +
            " ) T where T.streamId not in (" +
            " select {cs2.parentStream.itemId} from {vvcmodel.changeSet cs2} where {cs2.itemId} = ?)";
        sql = queryRewriter.rewriteQuery(sql);
        debug("getAllStreamsChangeSetWasDeliveredTo: " + sql);

        try (PreparedStatement stmt = connection.prepareStatement(sql))
        {
            int index = 1;

            // every placeholder takes the change set id
            for (int i = 0; i < 12; i++)
            {
                stmt.setString(index++, changeSetHandle.getItemId().getUuidValue());
            }

            // The thirteenth and last placeholder is the change set id in the exclusion
            // sub-select.
            stmt.setString(index++, changeSetHandle.getItemId().getUuidValue());

            try (ResultSet rs = stmt.executeQuery();)
            {
                while (rs.next())
                {
                    // Stream handles are created from the id alone, with null as the second
                    // argument.
                    streamHandles.add((IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(rs.getString(1)), null));
                }
            }
        }
        catch (SQLException e)
        {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        return streamHandles;
    }

    private Map<String, Timestamp> getParentConfigurations(IConfiguration configuration) throws TeamRepositoryException
    {
        Map<String, Timestamp> parentConfigs = new HashMap<>();

        // For configuration b, returns b's parent, b's creation time and the parent of b's parent.
        // Walking this step by step gives stream id and cutoff pairs up the ancestry.
        String sql = queryRewriter.rewriteQuery("select {b.parent.itemId}, {b.creationTime}, {a.parent.itemId} from {vvcmodel.configuration a} inner join {vvcmodel.configuration b} " +
            "on {b.parent.itemId} = {a.itemId} where {b.itemId} = ?");

        // Start from the configuration itself when it is a baseline, otherwise from its parent,
        // then walk up the chain of ancestor baselines.
        String baseline = configuration.isBaseline() ? configuration.getItemId().getUuidValue() : (configuration.getParent() != null) ? configuration.getParent().getItemId().getUuidValue() : null;

        while (baseline != null)
        {
            try (PreparedStatement getParentConfigStmt = connection.prepareStatement(sql))
            {
                getParentConfigStmt.setString(1, baseline);
                // Cleared before the query so the loop ends when no row comes back or the next
                // parent column is null, such as at a root stream.
                baseline = null;

                try (ResultSet rs = getParentConfigStmt.executeQuery())
                {
                    while (rs.next())
                    {
                        // The key is the baseline's parent stream and the value is the baseline's
                        // creation time. That stream only counts for change sets committed up to
                        // that moment.
                        parentConfigs.put(rs.getString(1), provider.getTimestamp(rs, 2));
                        // The grandparent becomes the next baseline to look up. If several rows
                        // came back, the last one read would decide where the walk continues.
                        baseline = rs.getString(3);
                    }
                }

            }
            catch (SQLException e)
            {
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        }

        return parentConfigs;
    }

    /**
     * Builds the comparison that follows a column: one id gives "= ?", three give " IN (?, ?, ?)",
     * and more than 1000 throw. A size of zero would still yield one placeholder, so callers must
     * not pass an empty list.
     */
    private String inArgList(int size) throws TeamRepositoryException
    {
        if (size == 1)
        {
            return "= ?";
        }
        else if (size <= MAX_IN_CLAUSE_LENGTH)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(" IN (?");
            for (int i = 1; i < size; i++)
            {
                sb.append(", ?");
            }
            sb.append(")");
            return sb.toString();
        }
        else
        {
            throw new TeamRepositoryException("More than 1k elements is not supported.");
        }
    }

    /**
     * Returns one or-clause per ancestor, each adding an id and a cutoff placeholder. For level 2
     * and alias cs it gives two clauses and four parameters, or an empty string for level 0. The
     * %1$s reuses the alias for the later columns.
     */
    private String appendAncestorSQL(int level, String alias)
    {
        StringBuffer buffer = new StringBuffer("");

        // The post-decrement counts level down to zero, so exactly level clauses are appended.
        while (level-- > 0)
        {
            buffer.append(String.format(" or ({%s.parentStream.itemId} = ? and {%1$s.state} = 2 and {%1$s.committed} <= ?)", alias));
        }

        return buffer.toString();
    }

    /**
     * Maps each given change set id to the primal ids recorded for it. Change sets with no row are
     * absent from the map rather than mapped to an empty list.
     */
    public Map<UUID, List<UUID>> queryChangeSetPrimalsTable(List<IChangeSetHandle> changeSetIds) throws TeamRepositoryException
    {
        Map<UUID, List<UUID>> map = new HashMap<UUID, List<UUID>>();

        // Uses the same 1000-id chunking as getChangeSetPrimals but takes sublists of the caller's
        // list directly, so the list must not change during the call. An empty list runs no query.
        for (int i = 0; i < changeSetIds.size(); i += MAX_IN_CLAUSE_LENGTH)
        {
            int end = Math.min(changeSetIds.size(), i + MAX_IN_CLAUSE_LENGTH);
            List<IChangeSetHandle> subChangeSets = changeSetIds.subList(i, end);

            // Only the bare columns are braced here, with no alias, unlike the aliased queries
            // above.
            String sql = "select distinct {change_set_id}, {primal_change_set_id} from {VVCMODEL.CHANGE_SET_PRIMAL} where {change_set_id} " + inArgList(subChangeSets.size());

            sql = queryRewriter.rewriteQuery(sql);
            int index = 1;

            try (PreparedStatement stmt = connection.prepareStatement(sql);)
            {
                // Binding follows the shape inArgList produced for this chunk.
                if (subChangeSets.size() == 1)
                {
                    stmt.setString(index++, subChangeSets.get(0).getItemId().getUuidValue());
                }
                else if (subChangeSets.size() <= MAX_IN_CLAUSE_LENGTH)
                {
                    for (IChangeSetHandle handle : subChangeSets)
                    {
                        stmt.setString(index++, handle.getItemId().getUuidValue());
                    }
                }

                try (ResultSet rs = stmt.executeQuery();)
                {
                    while (rs.next())
                    {
                        UUID key = UUID.valueOf(rs.getString(1));
                        // Creates each change set's list on its first row. The distinct in the
                        // query keeps a primal from being listed twice for one change set.
                        List<UUID> primals = map.get(key);
                        if (primals == null)
                        {
                            primals = new ArrayList<UUID>();
                            map.put(key, primals);
                        }
                        primals.add(UUID.valueOf(rs.getString(2)));
                    }
                }
            }
            catch (SQLException e)
            {
                // The stack trace is printed to standard error before the wrapped exception is
                // thrown, unlike the other methods, which only wrap.
                e.printStackTrace();
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        }
        return map;
    }
}
