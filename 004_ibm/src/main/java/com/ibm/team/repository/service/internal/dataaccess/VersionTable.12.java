package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.VersionSkewException;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

/**
 * Reads and deletes rows of the REPOSITORY.VERSION table, which maps item states to the
 * configurations (streams, baselines, change sets) they belong to. Every public method rejects a
 * null connection, then runs its body inside CounterHelper under the class name and method name.
 * SQLException is always rethrown through TeamRepositoryExceptionHelper.wrapInternalException.
 */
public class VersionTable {
	private final IDbProvider provider;

	private final ICounterService counterService;

	private final RepositoryQueryRewriter queryRewriter;
	
	/**
	 * Returns true if the query for a stream or a baseline yields at least one row. A baseline is
	 * looked up through its parent stream and its creation time, so config.getParent() must not be
	 * null when config is not a stream.
	 */
	public boolean isStateInStreamOrBaseline(final Connection connection, 
			           final IConfigurationAwareItemHandle stateHandle,
			           final IConfiguration config) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "isStateInStreamOrBaseline", new CounterHelper.Callable<Boolean, TeamRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws TeamRepositoryException {
				try {
					try (PreparedStatement ps = connection.prepareStatement(config.isStream() ? getSqlIsStateInStream() :
													                                             getSqlIsStateInBaseline());
						 ) {
					ps.setString(1, stateHandle.getStateId().getUuidValue());
					ps.setInt(2, getItemTypeDbid(stateHandle));
					if (config.isStream()) {
						ps.setString(3, config.getItemId().getUuidValue());
					} else {
						// A baseline binds its parent stream's id plus its own creation time as
						// argument 4. The stream query takes only three arguments, so the two
						// branches must stay in step with their SQL.
						ps.setString(3, config.getParent().getItemId().getUuidValue());
						provider.setTimestampArg(ps, 4, config.getCreationTime());
					}
					// Only whether a first row exists matters; the rows themselves are never read.
					try (ResultSet rs = ps.executeQuery()) { return rs.next(); } 
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}
	
	/**
	 * Returns true if the given state is in the change set, optionally checking only for
	 * versions explicitly in the change set. The configuration parameter must be a change set - stream and baselines
	 * are not supported in this API.
	 * 
	 * @param connection the JDBC connection to use
	 * @param stateHandle the state to look for
	 * @param changeSetConfiguration the change set to look in
	 * @param explicit whether to look only for versions explicitly in the change set
	 * @return true if it was found
	 */
	public boolean isStateInChangeSet(final Connection connection, final IConfigurationAwareItemHandle stateHandle, 
						              final IConfiguration changeSetConfiguration, final boolean explicit)
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "isStateInChangeSet", new CounterHelper.Callable<Boolean, InternalRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws InternalRepositoryException {
				// This check runs inside the counter callback, so the IllegalArgumentException
				// leaves through CounterHelper rather than before it.
				if (changeSetConfiguration.isChangeSet() == false)
					throw new IllegalArgumentException("changeSetConfiguration parameter must be a change set configuration");
				String sql = explicit ? getSqlIsStateInChangeSetExplicitly() :
										getSqlIsStateInChangeSet();
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					ps.setString(1, stateHandle.getStateId().getUuidValue());
					ps.setInt(2, getItemTypeDbid(stateHandle));
					ps.setString(3, changeSetConfiguration.getItemId().getUuidValue());
					// Only the non-explicit query takes a fourth argument, the parent
					// configuration's id. The explicit query must therefore have exactly three
					// placeholders.
					if (explicit == false)
						ps.setString(4, changeSetConfiguration.getParent().getItemId().getUuidValue());
					try (ResultSet rs = ps.executeQuery()) { return rs.next(); } 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}				
			}
		});
	}

	/**
	 * Removes the version for the specified item from the change set, if present.
	 * 
	 * @param connection the JDBC connection to use
	 * @param itemHandle the item to remove
	 * @param configurationItemId the change set to remove it from
	 * @throws InternalRepositoryException if the database access fails
	 */
	public void removeFromChangeSet(final Connection connection, final IConfigurationAwareItemHandle itemHandle,
						            final UUID configurationItemId) 
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "removeFromChangeSet", new CounterHelper.Runnable<InternalRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws InternalRepositoryException {
				try {
					// Deleting a version that is not in the change set is not an error. The row
					// count may then be 0, and it is only recorded on the counter.
					String sql = rewriteQuery("delete from {REPOSITORY.VERSION} where {ITEM_ID} = ? and {ITEM_TYPE_DBID} = ? and {CONFIG_ID} = ?");
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						ps.setString(1, itemHandle.getItemId().getUuidValue());
						ps.setInt(2, getItemTypeDbid(itemHandle));
						ps.setString(3, configurationItemId.getUuidValue());
						int rowCount = ps.executeUpdate();
						helper.setValue("rowCount", rowCount);
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}

	/**
	 * Returns true if the specified row should be preserved when the
	 * queryable table is populated for the given configuration.
	 * 
	 * @param connection the JDBC connection to use
	 * @param currentState the state of a queryable row
	 * @param config the configuration where the population operation is being performed
	 * @return true if state should be preserved
	 */
	public boolean shouldPreserveQueryableRow(final Connection connection, 
								              final Item currentState,
								              final IConfigurationHandle config)
	throws InternalRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "shouldPreserveQueryableRow", new CounterHelper.Callable<Boolean, InternalRepositoryException>() {
			@Override
			public Boolean call(CounterHelper helper) throws InternalRepositoryException {
				try {
					String sql = getSqlShouldPreserveQueryableRow();
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						// Set query parameters: state, item type and configuration for each part of the query
						int i = 1;
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						ps.setString(i++, currentState.getStateId().getUuidValue());
						ps.setInt(i++, getItemTypeDbid(currentState));
						ps.setString(i++, config.getItemId().getUuidValue());
						try (ResultSet rs = ps.executeQuery()) { return rs.next(); }
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
			}
		});
	}

	/**
	 * Returns the versions of items of the given type, modified in the queryable table between begin and end,
	 * whose states have no entry in the queryable table.
	 *   
	 * @param connection the JDBC connection to use
	 * @param queryableTable the queryable table to check the states against
	 * @param dbid the item type dbid
	 * @param begin start of the time range
	 * @param end end of the time range
	 * @param itemClass the item class used to create the handles
	 * @return List of the versions not referenced by the queryable table.
	 * @throws TeamRepositoryException
	 */
	public List<IConfigurationAwareItemHandle> getUnreferencedVersions(final Connection connection, final Table queryableTable, final int dbid, final Timestamp begin, final Timestamp end, final EClass itemClass) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		return CounterHelper.call(counterService, VersionTable.class.getSimpleName(), "getUnreferencedVersions", new CounterHelper.Callable<List<IConfigurationAwareItemHandle>, TeamRepositoryException>() {
			@Override
			public List<IConfigurationAwareItemHandle> call(CounterHelper helper) throws TeamRepositoryException {
				// An inverted range gives an empty list without touching the database. Equal begin
				// and end still run the query.
				if (begin.after(end))
					return Collections.emptyList();
				helper.setValue("(end - begin) in milliseconds", end.getTime() - begin.getTime());
				// %s.%s, and %1$s.%2$s in the not-exists subquery, are both filled with the
				// queryable table's schema and table name. Besides versions created in [begin,
				// end), the query also takes, for each item, the latest version created before
				// begin. Versions whose state already has a row in the queryable table are
				// dropped.
				String sql = "select DISTINCT {v.ITEM_ID}, {v.STATE_ID}, {v.CREATED} from {repository.VERSION v} inner join {%s.%s a} on {a.itemId} = {v.ITEM_ID}  "  +
							 "where {a.modified} between ? and ? and {v.ITEM_TYPE_DBID} = ? and (({v.CREATED} >= ? and {v.CREATED} < ?)" +
							 "     or {v.CREATED} = (select max({w.CREATED}) from {repository.VERSION w} where {w.ITEM_TYPE_DBID} = {v.ITEM_TYPE_DBID} and {w.ITEM_ID} = {v.ITEM_ID} and {w.CREATED} < ?)) and " +
							 "not exists (select 1 from {%1$s.%2$s q} where {q.stateId} = {v.STATE_ID}) order by {v.CREATED} desc";
				// The queryable table's schema is registered with the rewriter before rewriting,
				// so its logical names can be resolved.
				queryRewriter.addSchema(queryableTable.getSchema());
				sql = rewriteQuery(sql, queryableTable.getSchema().getLogicalName(), queryableTable.getLogicalName());
				
				List<IConfigurationAwareItemHandle> unreferencedStates = new LinkedList<IConfigurationAwareItemHandle>();
				try (PreparedStatement ps = connection.prepareStatement(sql)) {
					// Arguments 1 to 6 are, in order: the modified range (begin, end), the type
					// dbid, the created range (begin, end), and the cutoff for the pre-begin
					// maximum (begin).
					provider.setTimestampArg(ps, 1, begin);
					provider.setTimestampArg(ps, 2, end);
					ps.setInt(3, dbid);
					provider.setTimestampArg(ps, 4, begin);
					provider.setTimestampArg(ps, 5, end);
					provider.setTimestampArg(ps, 6, begin);
					try (ResultSet rs = ps.executeQuery()) {
						// rows come newest first; stop after the first one created before begin
						while (rs.next()) {
								UUID itemId = UUID.valueOf(rs.getString(1));  // itemId
								UUID stateId = UUID.valueOf(rs.getString(2)); // stateId							
								IConfigurationAwareItemHandle handle = (IConfigurationAwareItemHandle) ItemUtil.createItemHandle(itemClass, itemId, stateId );
								unreferencedStates.add(handle);
								Timestamp created = provider.getTimestamp(rs, 3);
								// Rows come newest first. So the first row created before begin is
								// the pre-begin version of some item; it is added, then reading
								// stops. Any older rows for other items are not returned.
								if (created.compareTo(begin) < 0)
									break;
						}
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}
				return unreferencedStates;
			}
		});
	}

    /**
     * Checks the given stream configurations for version skew.
     * 
     * @param connection the JDBC connection to use
     * @param configurationHandles the stream configurations to check for version skew
     * @throws TeamRepositoryException if there are skewed items or a database problem
     */
    public void checkForVersionSkewStreams(final Connection connection, final List<IConfigurationHandle> configurationHandles) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "checkForVersionSkewStreams", new CounterHelper.Runnable<TeamRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				helper.setValueSize("configurationHandles", configurationHandles);
				// Skew needs at least two configurations, so null or a single one returns without
				// querying.
				if (configurationHandles == null || configurationHandles.size() < 2)
					return /* nothing */;
				
				List<UUID> skewedItemIds = new LinkedList<UUID>();
				// The generated SQL has one placeholder per configuration. The loop binds each
				// stream's item id in list order, e.g. 3 streams bind arguments 1 to 3.
				String sql = getSqlCheckForVersionSkewCurrentsOnly(configurationHandles.size());
				try {
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						int i = 1;
						for (IConfigurationHandle componentConfig : configurationHandles) {
							ps.setString(i, componentConfig.getItemId()
														  .getUuidValue());
							i++;
						}
						
						try (ResultSet rs = ps.executeQuery()) {
							// each row holds the id of a skewed item
							while (rs.next()) {
								// the item id
								String itemIdString = rs.getString(1);
								UUID itemId = UUID.valueOf(itemIdString);
								skewedItemIds.add(itemId);
							} // while current rows
						} 
					} 
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper
						.wrapInternalException(e);
				}
				
				// All skewed items are collected first, so one VersionSkewException reports every
				// one of them.
				if (!skewedItemIds.isEmpty()) {
					// throw an exception to signal version skew.
					throw new VersionSkewException(
												   skewedItemIds);
				}
			}
		});
	}
	
    /**
     * This variant of {@link #checkForVersionSkewStreams(Connection, List)} performs checks when reading data across
     * multiple baselines of possibly different streams.
     * A quicker check first finds the items that may be skewed; only those are then checked exhaustively
     * against the baselines.
     */
    public void checkForVersionSkewBaselines(final Connection connection, final List<IConfiguration> configurationHandles) 
	throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null,"Connection must not be null");
		CounterHelper.run(counterService, VersionTable.class.getSimpleName(), "checkForVersionSkewBaselines", new CounterHelper.Runnable<TeamRepositoryException>() {
			@Override
			public void run(CounterHelper helper) throws TeamRepositoryException {
				helper.setValueSize("configurationHandles", configurationHandles);
				if (configurationHandles == null || configurationHandles.size() < 2)
					return /* nothing */;
				
				List<UUID> skewedItemIds = new LinkedList<UUID>();
				try {
					// first find the items that may be skewed.
					List<UUID> possibleSkewedItemIds = computePossibleSkewedItemIdsInBaselines(connection, configurationHandles);
					
					if (!possibleSkewedItemIds.isEmpty()) {
						// exhaustive check
						findActualSkewedItemIdsInBaselines(connection,
														  configurationHandles,
														  possibleSkewedItemIds,
														  skewedItemIds);
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				if (!skewedItemIds.isEmpty()) {
					// throw an exception to signal version skew.
					throw new VersionSkewException(skewedItemIds);
				}
			}
		});
	}
	
	/**
	 * Binds the parent stream id of every baseline, one argument per baseline in list order.
	 * Returns the item ids of the rows, which are only candidates for skew. Baselines sharing a
	 * stream bind that stream once per baseline.
	 */
	private List<UUID> computePossibleSkewedItemIdsInBaselines(final Connection connection,
															   final List<IConfiguration> configs) throws SQLException {
		String sql = getSqlCheckForVersionSkew(configs.size());
		List<UUID> possibleSkewedItemIds = new LinkedList<>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// one argument per baseline: the id of its stream
			int i = 1;
			for (IConfiguration componentConfig : configs) {
				ps.setString(i, componentConfig.getParent()
											   .getItemId().getUuidValue());
				i++;
			}
			
			try (ResultSet rs = ps.executeQuery()) {
				
				// each row holds the id of an item that may be skewed
				while (rs.next()) {
					// the item id
					String itemIdString = rs.getString(1);
					UUID itemId = UUID.valueOf(itemIdString);
					possibleSkewedItemIds.add(itemId);
				} 
			}
		}
		return possibleSkewedItemIds;
	}

	/**
	 * Groups the baselines by parent stream. Then, for each item, it works out which baselines
	 * hold that item's current version, and adds the item to skewedItemIds when more than one
	 * distinct baseline does. Rows must come ordered by item id, because an item is settled when
	 * its id changes.
	 */
	private void findActualSkewedItemIdsInBaselines(final Connection connection,
													final List<IConfiguration> configs,
													final List<UUID> possibleSkewedItemIds,
													final List<UUID> skewedItemIds) throws SQLException {
		// set up baselines of same stream lookup
		Map<UUID, List<IConfiguration>> baselinesForStreams = new HashMap<>();
		for (IConfiguration config : configs) {
			// add the baselines of this stream
			UUID streamId = config.getParent().getItemId();
			List<IConfiguration> baselines = baselinesForStreams.get(streamId);
			if (baselines == null) {
				baselines = new LinkedList<>();
				baselinesForStreams.put(streamId,
										baselines);
			}
			baselines.add(config);
		}
		
		// filter by the possible skewed item ids only while the number of arguments stays below 1000
		boolean limitItemIds = (configs.size() + possibleSkewedItemIds.size()) < 1000;
		String sql = limitItemIds ? getSqlCheckBaselinesForVersionSkewFilterItems(configs.size(), possibleSkewedItemIds.size()) :
			                        getSqlCheckBaselinesForVersionSkew(configs.size());
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			int argNum = 1;
			
			// When filtering, candidate ids take the first arguments, and the stream ids follow.
			// Without filtering, stream ids start at argument 1.
			if (limitItemIds) {
				for (UUID possibleSkewedItemId : possibleSkewedItemIds) {
					ps.setString(argNum, possibleSkewedItemId.getUuidValue());
					argNum++;
				}
			}
			
			// Starts at the epoch and becomes the newest baseline creation time. It is bound as
			// the last argument, after all stream ids.
			Timestamp latestCreationTime = new Timestamp(0);
			for (IConfiguration componentConfig : configs) {
				// bind the stream of each baseline and track the latest baseline creation time
				ps.setString(argNum, componentConfig.getParent()
											   .getItemId().getUuidValue());
				argNum++;
				Timestamp creationTime = componentConfig.getCreationTime();
				if (creationTime.after(latestCreationTime))
					latestCreationTime = creationTime;
			}
			provider.setTimestampArg(ps, argNum, latestCreationTime);
			
			try (ResultSet rs = ps.executeQuery()) {
				// Starts with a value no item id can equal, so the first row always starts a new
				// item. At that point the empty set adds nothing.
				String currentId = "not a UUID";
				Set<UUID> baselineIds = new HashSet<>();
				
				// we need to compute whether the current version of an item is part of the desired baseline set
				// the baselines that it comes in are stored in baselineIds.
				while (rs.next()) {
					// the item id
					String itemIdString = rs.getString(1);
					String streamIdString = rs.getString(2);
					int isCurrent = rs.getInt(3);
					Timestamp created = provider.getTimestamp(rs, 4);
					
					if (!itemIdString.equals(currentId)) {
						// check at end of block, but not first time around
						if (baselineIds.size() > 1) {
							skewedItemIds.add(UUID.valueOf(currentId));
						}
						baselineIds.clear();
						currentId = itemIdString;
					}
					
					UUID streamId = UUID.valueOf(streamIdString);
					// The stream id in the row is expected to be one of the bound streams. If it
					// is not, baselines is null and the loop throws a NullPointerException.
					List<IConfiguration> baselines = baselinesForStreams.get(streamId);
					for (IConfiguration baseline : baselines) {
						// A version created after a baseline cannot be in that baseline. Rows for
						// the same item are applied in result order: a row with isCurrent 2
						// removes the baseline, any other value adds it.
						if (created.after(baseline.getCreationTime())) {
							// version was created after the baseline's creation time, ignore
						} else if (isCurrent == 2) {
							baselineIds.remove(baseline.getItemId());
						} else {
							baselineIds.add(baseline.getItemId());
						}
					}
				}
				// Settles the last item, which the loop cannot settle because no later id change
				// follows it.
				if (baselineIds.size() > 1) {
					skewedItemIds.add(UUID.valueOf(currentId));
				}
			}
		}
	}
}
