package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ItemHistoryRecord;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.InvalidConfigurationException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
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
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VersionTable {

    private final IDbProvider provider;
    private final Table versionTable;
    private final ICounterService counterService;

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
		        assert configurations.length <= 1000;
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

}
