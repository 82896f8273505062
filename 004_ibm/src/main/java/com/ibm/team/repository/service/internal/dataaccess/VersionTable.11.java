package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.ConfigurationQueryType;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.InvalidConfigurationException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;

public class VersionTable {

	private final IDbProvider provider;
    private final ICounterService counterService;

	public List<IConfigurationHandle> getConfigurationsContainingItem(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
			final Set<ConfigurationQueryType> configurationQueryTypes,
			final boolean findState,
			final Table configTable) throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null, "Connection must not be null");
        return CounterHelper.call(this.counterService, "VersionTable", "getConfigurationsContainingItem", new CounterHelper.Callable<List<IConfigurationHandle>, TeamRepositoryException>() {
            @Override
            public List<IConfigurationHandle> call(CounterHelper counter) throws TeamRepositoryException {
		// Checked inside the counter callback, so the failure happens within the counted call.
		if (configurationQueryTypes == null || configurationQueryTypes.isEmpty()) {
			throw new IllegalArgumentException("null or empty configurationQueryTypes"); //$NON-NLS-1$
		}
                counter.setValueSize("configurationQueryTypes", configurationQueryTypes);
		List<IConfigurationHandle> result = new LinkedList<IConfigurationHandle>();
		// findState chooses the query family: by state id, the configurations holding that exact
		// state; by item id, those holding any state of the item.
		final String itemIdOrStateId = findState ? itemHandle.getStateId().getUuidValue() : itemHandle.getItemId().getUuidValue();
		try {
			// Get the streams and change sets that contain the item
			if (includesStreamsOrChangeSets(configurationQueryTypes)) {
				final String sql;
				if (findState) {
					sql = getSqlStreamsAndChangeSetsContainingState(configurationQueryTypes);
				} else {
					sql = getSqlStreamsAndChangeSetsContainingItem(configurationQueryTypes);
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					// This SQL takes the item or state id first, then the item type dbid.
					st.setString(columnIndex++, itemIdOrStateId);
					st.setInt(columnIndex++, getItemTypeDbid(itemHandle));
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							// The results are not deduplicated, so a configuration returned by
							// both queries appears twice.
							result.add(getHandleForConfigId(rs.getString(1)));
						}
					}
				}
			}
			// Get the baselines that contain the item
			if (configurationQueryTypes.contains(ConfigurationQueryType.BASELINE)) {
				final String sql;
				if (findState) {
					sql = getSqlBaselinesContainingState();
				} else {
					sql = getSqlBaselinesContainingItem();
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					st.setString(columnIndex++, itemIdOrStateId);
					st.setInt(columnIndex++, getItemTypeDbid(itemHandle));
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							result.add(getHandleForConfigId(rs.getString(1)));
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return result;
            }});
	}

	public List<IComponentHandle> getComponentsContainingItem(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
			final Set<ConfigurationQueryType> configurationQueryTypes,
			final boolean findState,
			final Table configTable,
			final Table componentTable) throws TeamRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getComponentsContainingItem", new CounterHelper.Callable<List<IComponentHandle>, TeamRepositoryException>() {
	        @Override
	        public List<IComponentHandle> call(CounterHelper counter) throws TeamRepositoryException {
		Preconditions.checkArgument(configurationQueryTypes != null && !configurationQueryTypes.isEmpty(),
				"configurationQueryTypes must not be null or empty"); //$NON-NLS-1$
		counter.setValueSize("configurationQueryTypes", configurationQueryTypes);
		Set<String> componentItemIds = new HashSet<String>();
		List<IComponentHandle> result = new LinkedList<IComponentHandle>();
		final String itemIdOrStateId = findState ? itemHandle.getStateId().getUuidValue() : itemHandle.getItemId().getUuidValue();
		final int itemTypeDbId = getItemTypeDbid(itemHandle);
		try {
			// Get the components of the streams and change sets that contain the item
			if (includesStreamsOrChangeSets(configurationQueryTypes)) {
				final String sql;
				if (findState) {
					sql = getSqlComponentsContainingStateInStreamsAndChangeSets(configurationQueryTypes);
				} else {
					sql = getSqlComponentsContainingItemInStreamsAndChangeSets(configurationQueryTypes);
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					// This SQL takes the type dbid first and the id second, the reverse of the
					// configuration queries above; the order must match the generated SQL.
					st.setInt(columnIndex++, itemTypeDbId);
					st.setString(columnIndex++, itemIdOrStateId);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							final String componentIdString = rs.getString(1);
							componentItemIds.add(componentIdString);
							result.add(getHandleForComponentId(componentIdString));
						}
					}
				}
			}
			// Get the components of the baselines that contain the item
			if (configurationQueryTypes.contains(ConfigurationQueryType.BASELINE)) {
				final String sql;
				if (findState) {
					sql = getSqlComponentsContainingStateInBaselines();
				} else {
					sql = getSqlComponentsContainingItemInBaselines();
				}
				try (PreparedStatement st = connection.prepareStatement(sql)) {
					int columnIndex = 1;
					st.setInt(columnIndex++, itemTypeDbId);
					st.setString(columnIndex++, itemIdOrStateId);
					try (ResultSet rs = st.executeQuery()) {
						while (rs.next()) {
							final String componentIdString = rs.getString(1);
							// Skip components already found in the streams or change sets
							if (!componentItemIds.contains(componentIdString)) {
								result.add(getHandleForComponentId(componentIdString));
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return result;
	        }});
	}

	public IConfigurationAwareItemHandle getOriginalState(final Connection connection, final IConfigurationAwareItemHandle handle) throws TeamRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getOriginalState", new CounterHelper.Callable<IConfigurationAwareItemHandle, TeamRepositoryException>() {
	        @Override
	        public IConfigurationAwareItemHandle call(CounterHelper counter) throws TeamRepositoryException {
		final String sql = getSqlStateIdForEarliestState();
		final String itemId = handle.getItemId().getUuidValue();
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
				// The earliest-state SQL uses the item id in two places, so the same value is
				// bound to both parameters.
				st.setString(1, itemId);
                st.setString(2, itemId);
				try (ResultSet rs = st.executeQuery()) {
					if (rs.next()) {
						final String stateId = rs.getString(1);
						return createHandleWithState(handle, UUID.valueOf(stateId));
					}
					// Returns null when the item has no stored state.
					return null;
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	        }});
	}

	private ConfigurationHandle getHandleForConfigId(String configIdString) {
		ConfigurationHandle configurationHandle = VvcmodelFactory.eINSTANCE.createConfigurationHandle();
		configurationHandle.setItemId(UUID.valueOf(configIdString));
		return configurationHandle;
	}

	private ComponentHandle getHandleForComponentId(String componentIdString) {
		ComponentHandle componentHandle = VvcmodelFactory.eINSTANCE.createComponentHandle();
		componentHandle.setItemId(UUID.valueOf(componentIdString));
		return componentHandle;
	}

	private IConfigurationAwareItemHandle createHandleWithState(IConfigurationAwareItemHandle handle, UUID stateId) {
		// The handle must adapt to EObject; its EClass decides what type of handle is built.
		EObject eHandle = (EObject) handle.getAdapter(EObject.class);
		IConfigurationAwareItemHandle newHandle = (IConfigurationAwareItemHandle) eHandle.eClass().getEPackage().getEFactoryInstance().create(
				eHandle.eClass());
		newHandle.setItemId(handle.getItemId());
		newHandle.setStateId(stateId);
		// A new handle of the same EMF class is made through that class's own factory so the
		// subtype stays the same. If the created object is a full item, its state handle is
		// returned in place of the item.
		return (IConfigurationAwareItemHandle) (newHandle instanceof IItem ? ((IItem) newHandle).getStateHandle() : newHandle);
	}

	public Set<UUID> getStatesInConfigurations(final Connection connection,
			final Collection<UUID> stateIds, final Collection<UUID> configIds) throws InternalRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getStatesInConfigurations", new CounterHelper.Callable<Set<UUID>, InternalRepositoryException>() {
	        @Override
	        public Set<UUID> call(CounterHelper counter) throws InternalRepositoryException {
	    Preconditions.checkArgument(stateIds != null, "stateIds must not be null");
	    // Each id becomes its own bind parameter, so both lists are capped at 1000 to keep the
	    // statement within database parameter and IN-list limits.
	    Preconditions.checkArgument(stateIds.size() <= 1000, "stateIds is too large");
	    Preconditions.checkArgument(configIds != null, "configIds must not be null");
	    Preconditions.checkArgument(configIds.size() <= 1000, "configIds is too large");
        // Empty input returns an empty set before any SQL is built, so the SQL builder never gets
        // a zero-sized list.
        if (stateIds.isEmpty() || configIds.isEmpty()) {
            return Collections.emptySet();
        }

		// Returns those of the given state ids that belong to the given configurations
		final String sql = getSqlStatesInConfigurations(stateIds.size(), configIds.size());
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
				// set the state id values
				int idx = 1;
				for (UUID stateId : stateIds) {
					// Nulls are found only while binding, so a null id stops the call after the
					// statement has been prepared but before it runs.
					Preconditions.checkArgument(stateId != null, "all stateIds must be non-null");
					st.setString(idx++, stateId.getUuidValue());
				}
				// set the config id values
				for (UUID configId : configIds) {
					Preconditions.checkArgument(configId != null, "all configIds must be non-null");
					st.setString(idx++, configId.getUuidValue());
				}
				// The Derby SQL repeats both id lists, so the parameters are bound in the same
				// order twice; with 3 state ids and 2 config ids, indexes 1 to 5 are set, then 6
				// to 10 again. Other providers bind only indexes 1 to 5.
				if (isDerby()) {
					// On Derby, set the state id values and config id values a second time
					for (UUID stateId : stateIds) {
						st.setString(idx++, stateId.getUuidValue());
					}
					for (UUID configId : configIds) {
						st.setString(idx++, configId.getUuidValue());
					}
				}
				try (ResultSet rs = st.executeQuery()) {
					// When there are no rows, the shared empty set is returned, so callers must
					// not modify it.
					if (!rs.next()) {
						return Collections.emptySet();

					}
					final Set<UUID> stateIdsInConfigurations = new HashSet<UUID>();
					do {
						stateIdsInConfigurations.add(UUID.valueOf(rs.getString(1)));
					} while (rs.next());
					return stateIdsInConfigurations;
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	        }});
	}

	public LinkedList<UUID> getStatesInConfiguration(final Connection connection, final UUID itemId, final IConfiguration config, final Timestamp modifiedSince, final Timestamp finalModifiedBefore,
			final int itemTypeDbid, final Timestamp[] earliest) throws InternalRepositoryException {
	    Preconditions.checkArgument(connection != null, "Connection must not be null");
	    return CounterHelper.call(this.counterService, "VersionTable", "getStatesInConfiguration", new CounterHelper.Callable<LinkedList<UUID>, InternalRepositoryException>() {
	        @Override
	        public LinkedList<UUID> call(CounterHelper counter) throws InternalRepositoryException {
		final String sql;
		// A copy that can be changed, because the baseline branch below may tighten the upper
		// bound.
		Timestamp modifiedBefore = finalModifiedBefore;
		if (config.isStreamOrAggregateStream()) {
			sql = getSqlStatesInStream(modifiedSince != null, modifiedBefore != null);
		} else if (config.isBaselineOrAggregateBaseline()) {
			sql = getSqlStatesInBaseline(modifiedSince != null);
		} else if (config.isChangeSet()) {
			sql = getSqlStatesInChangeSet(modifiedSince != null, modifiedBefore != null);
		} else {
			// Any configuration kind other than stream, baseline or change set is rejected before
			// a statement is opened.
			throw InvalidConfigurationException.unsupportedType(config);
		}

		LinkedList<UUID> stateIdList = new LinkedList<UUID>();
		try {
			try (PreparedStatement st = connection.prepareStatement(sql)) {
			        int col = 1;
				st.setString(col++, itemId.getUuidValue());
				st.setInt(col++, itemTypeDbid);
				// The third parameter is the configuration itself for streams and change sets, but
				// the parent's id for baselines, which the baseline SQL matches on.
				if (config.isStreamOrAggregateStream() || config.isChangeSet()) {
					st.setString(col++, config.getItemId().getUuidValue());
				} else {
					assert config.isBaselineOrAggregateBaseline();
					st.setString(col++, config.getParent().getItemId().getUuidValue());
				}
				// Timestamp parameters are bound only when their bound is present, in the same
				// order the SQL builder added them: since first, then before.
				if (modifiedSince != null) {
				        VersionTable.this.provider.setTimestampArg(st, col++, modifiedSince);
				}
				// A baseline has no later states: its creation time caps the upper bound,
				// replacing a caller bound only when the creation time is earlier. A bound is
				// bound even when the caller passed null, so the baseline SQL takes no
				// modifiedBefore flag and must always end with this parameter.
				if (config.isBaselineOrAggregateBaseline() && (modifiedBefore == null || config.getCreationTime().before(modifiedBefore))) {
					modifiedBefore = config.getCreationTime();
				}
				if (modifiedBefore != null) {
				        VersionTable.this.provider.setTimestampArg(st, col++, modifiedBefore);
				}
				try (ResultSet rs = st.executeQuery()) {
					boolean isChangesetWithEarliest = config.isChangeSet() && earliest != null && earliest.length > 0;
					while (rs.next()) {
						String stateIdString = rs.getString(1);
						UUID stateId = UUID.valueOf(stateIdString);
						stateIdList.add(stateId);
						if (isChangesetWithEarliest) {
							// Every row overwrites the slot, so the caller gets the timestamp from
							// the last row returned, not the smallest value unless the SQL orders
							// rows that way. A null or empty array turns this off.
							earliest[0] = VersionTable.this.provider.getTimestamp(rs, 2);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return stateIdList;
	        }});
	}

}
