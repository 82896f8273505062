package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.IEditableConfigurationAwareItem;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.InvalidConfigurationException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.ecore.EClass;

public class VersionTable
{

    /**
     * Sentinel UUID standing in for an absent change set or configuration id;
     * updateConfigurationAwareItemWithRowData uses it when a row column is null.
     */
    public static final UUID NULL_DEFAULT_VALUE_OBJECT = UUID.valueOf("__________________NULLA");

    private final IDbProvider provider;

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

    /**
     * Built lazily on first use and then reused for the life of this instance, so rewriteQuery
     * runs once per query text.
     */
    private String sqlRowDataForCurrentItemInChangeSetConfiguration;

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

    private String sqlRowDataForItemStateInChangeSetConfiguration;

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

}
