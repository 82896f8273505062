package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ConfigurationChangesScope;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.cm.IConfigurationAwareItemChange;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import org.eclipse.emf.ecore.EClass;

public class VersionTable {
    private final static JazzLog log = JazzLog.getLog(VersionTable.class);
    private final IDbProvider provider;
    private final Table versionTable;
    private final ICounterService counterService;
    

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
                    if (itemHandles.size()>1000) {
                        // The collection is copied to a list so it can be sliced with subList. The
                        // sublists are views over this copy.
                        final List<? extends IConfigurationAwareItemHandle> itemHandlesList = new ArrayList<>(itemHandles);
                        final int maxsize = 1000;
                        for (int idx=0; idx<itemHandlesList.size(); idx+=maxsize) {
                            final int batchSize = Math.min(itemHandlesList.size()-idx,maxsize);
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
        if (itemHandles.size()>1000) { throw new IllegalArgumentException("itemHandles is too large"); }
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
}
