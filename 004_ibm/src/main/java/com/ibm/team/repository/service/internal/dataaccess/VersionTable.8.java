package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.dataaccess.composite.CompositeTables;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.emf.ecore.EClass;

/**
 * Reads and writes rows of the version table, which records for each item and configuration which
 * state is current, when it was created and which configuration it came from.
 */
public class VersionTable {

    private static final JazzLog log = JazzLog.getLog(VersionTable.class);

    private final IDbProvider provider;
    private final Table versionTable;
    private final ICounterService counterService;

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

}
