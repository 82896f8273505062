package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

public class VersionTable {

    private static final JazzLog log = JazzLog.getLog(VersionTable.class);

    private final IDbProvider provider;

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
}
