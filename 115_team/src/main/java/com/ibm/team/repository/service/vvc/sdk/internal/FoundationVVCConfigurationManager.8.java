package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService,
		ILocalConfigurationManagementService {

	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + '.';

	public static final String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + '.';

	private LocalConfigMgmtCacheManager cacheManager;

	/**
	 * Maps each requested change set's id to the change sets it depends on. Rejects a null or
	 * empty id collection before any lookup. With a stream id, dependencies already delivered to
	 * that stream are dropped from each list; without one, every dependency is kept.
	 */
	private Map<String, Collection<ChangeSet>> internalGetAllChangeSetDependencies(String streamId,
			Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		if (changeSetIds == null || changeSetIds.isEmpty()) {
			throw new TeamRepositoryException("changeSetIds cannot be null or empty");
		}

		// Runs before the handles are resolved, so the dependent lists read from the fetched
		// change sets are the ones this call has just computed.
		computeChangeSetDependencies(changeSetIds);

		Map<String, Collection<ChangeSet>> changeSetInfo = new HashMap<String, Collection<ChangeSet>>(1);

		List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, true);
		// No matching change sets gives an empty map, not an exception; ids that resolve to
		// nothing are left out of the result.
		if (changeSetHandles.isEmpty()) {
			return changeSetInfo;
		}

		IItem[] allChangeSetsToConsider = fetchItems(changeSetHandles.toArray(new IItemHandle[changeSetHandles.size()]),
				IRepositoryItemService.COMPLETE);

		Set<UUID> streamChangeSetIds = new HashSet<UUID>(1);

		// A stream id that names a missing configuration or a baseline is an error, but a null
		// stream id just turns off the delivered-change filter.
		if (streamId != null) {
			Configuration stream = cacheManager.getConfigurationFromCache(streamId);
			if (stream != null && stream.isStream()) {
				List<UUID> deliveredChangeSetsToStream = getChangeSetsDeliveredToSpecifiedStream(stream);
				streamChangeSetIds.addAll(deliveredChangeSetsToStream);
			} else {
				throw new TeamRepositoryException("Specified configuration is not a valid stream: " + streamId);
			}
		}

		for (IItem item : allChangeSetsToConsider) {
			// The visited list is rebuilt for every top-level change set, so a shared dependency
			// is walked again under each requester and each map entry is computed independently.
			List<UUID> listOfChangesetsWhoseDependenciesHaveBeenComputed = new ArrayList<UUID>(1);
			List<UUID> dependencyChangeSets = new ArrayList<UUID>(1);
			List<IChangeSetHandle> dependencyChangeSetHandles = new ArrayList<IChangeSetHandle>(1);
			ChangeSet changeSet = (ChangeSet) item;
			if (changeSet != null) {
				// Marks the root as visited first so a cycle back to it ends the walk.
				listOfChangesetsWhoseDependenciesHaveBeenComputed.add(changeSet.getItemId());
				getChangeSetDependencies(changeSet, dependencyChangeSets, dependencyChangeSetHandles, recursive,
						listOfChangesetsWhoseDependenciesHaveBeenComputed);
				if (!dependencyChangeSetHandles.isEmpty()) {
					IItem[] allDependencies = fetchItems(
							dependencyChangeSetHandles.toArray(new IItemHandle[dependencyChangeSetHandles.size()]),
							IRepositoryItemService.COMPLETE);
					ArrayList<ChangeSet> dependencies = new ArrayList<ChangeSet>(1);
					for (IItem dependency : allDependencies) {
						// An empty delivered set means either no stream was given or nothing was
						// delivered to it; in both cases every dependency is kept.
						if (!streamChangeSetIds.isEmpty()) {
							if (!streamChangeSetIds.contains(dependency.getItemId())) {
								dependencies.add((ChangeSet) dependency);
							}
						} else {
							dependencies.add((ChangeSet) dependency);
						}
					}

					changeSetInfo.put(changeSet.getId(), dependencies);
				} else {
					// A change set with no dependents still gets an entry, mapped to an empty
					// list, so callers can tell "no dependencies" from "not found".
					changeSetInfo.put(changeSet.getId(), new ArrayList<ChangeSet>());
				}
			}
		}

		return changeSetInfo;
	}

	/**
	 * Depth-first walk over the dependents of a change set. dependencyChangeSets deduplicates the
	 * collected handles by item id. The visited list stops any change set being expanded twice,
	 * which ends cycles such as A depending on B depending on A. Both lists are filled in place by
	 * the caller.
	 */
	private void getChangeSetDependencies(ChangeSet changeSet, List<UUID> dependencyChangeSets,
			List<IChangeSetHandle> dependencyChangeSetHandles, boolean recursive,
			List<UUID> listOfChangesetsWhoseDependenciesHaveBeenComputed) throws TeamRepositoryException {

		List<IChangeSetHandle> dependents = changeSet.getDependents();
		if (dependents == null || dependents.isEmpty()) {
			return;
		}
		List<IChangeSetHandle> dependentsToWalk = new ArrayList<IChangeSetHandle>(1);
		for (Iterator iterator = dependents.iterator(); iterator.hasNext();) {
			IChangeSetHandle dependentHandle = (IChangeSetHandle) iterator.next();
			UUID itemId = dependentHandle.getItemId();
			// A dependent reached through two paths is collected once, though it may still be
			// checked against the visited list again.
			if (!dependencyChangeSets.contains(itemId)) {
				dependencyChangeSets.add(itemId);
				dependencyChangeSetHandles.add(dependentHandle);
			}
			if (!listOfChangesetsWhoseDependenciesHaveBeenComputed.contains(itemId)) {
				dependentsToWalk.add(dependentHandle);
			}
		}

		// only walk further down when recursive and there are unvisited dependents
		if (!recursive || dependentsToWalk.isEmpty())
			return;

		// Fetches all unvisited dependents at this level in one repository call instead of one
		// call per handle.
		IItem[] allChangeSetsToConsider = fetchItems(
				dependentsToWalk.toArray(new IItemHandle[dependentsToWalk.size()]),
				IRepositoryItemService.COMPLETE);
		for (IItem item : allChangeSetsToConsider) {
			ChangeSet changeSet2 = (ChangeSet) item;
			if (changeSet2 != null) {
				// Marked visited before recursing so deeper levels do not expand this one again.
				listOfChangesetsWhoseDependenciesHaveBeenComputed.add(changeSet2.getItemId());
				getChangeSetDependencies(changeSet2, dependencyChangeSets, dependencyChangeSetHandles, recursive,
						listOfChangesetsWhoseDependenciesHaveBeenComputed);
			}
		}
	}

	/**
	 * Delta is computed from the source's own change sets only. The target side also counts change
	 * sets delivered to it, so work that already reached the target by delivery is not reported as
	 * missing.
	 */
	@Override
	public Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(String sourceId, String targetId)
			throws TeamRepositoryException {
		long start = startCounter();
		boolean sourceIncludeEffective = false;
		boolean targetIncludeEffective = true;
		try {
			return calculateDeltaChangeSets(sourceId, sourceIncludeEffective, targetId, targetIncludeEffective);
		} finally {
			updateCounter(PRIVATE_CLASS_NAME + "calculateDeltaChangeSetsBetweenStreams", start); //$NON-NLS-1$
		}
	}

	/**
	 * Both sides include delivered change sets, so the delta covers everything effectively visible
	 * in the source.
	 */
	@Override
	public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(String sourceId, String targetId)
			throws TeamRepositoryException {
		long start = startCounter();
		boolean sourceIncludeEffective = true;
		boolean targetIncludeEffective = true;
		try {
			return calculateDeltaChangeSets(sourceId, sourceIncludeEffective, targetId, targetIncludeEffective);
		} finally {
			updateCounter(PRIVATE_CLASS_NAME + "calculateEffectiveDeltaChangeSetsBetweenStreams", start); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the change sets matched by the source predicate and not by the target predicate.
	 * Each side must be an existing stream or baseline; anything else raises an exception before
	 * any query runs.
	 */
	private Collection<ChangeSet> calculateDeltaChangeSets(String sourceId, boolean sourceIncludeEffective,
			String targetId, boolean targetIncludeEffective) throws TeamRepositoryException {
		// input validation
		if (sourceId == null)
			throw new TeamRepositoryException("sourceId is null");
		if (targetId == null)
			throw new TeamRepositoryException("targetId is null");

		Configuration source = cacheManager.getConfigurationFromCache(sourceId);
		if (source == null)
			throw new TeamRepositoryException("source does not exist: " + sourceId);
		if (!(source.isStream() || source.isBaseline()))
			throw new TeamRepositoryException("source is not a stream or baseline: " + source);

		Configuration target = cacheManager.getConfigurationFromCache(targetId);
		if (target == null)
			throw new TeamRepositoryException("target does not exist: " + targetId);
		if (!(target.isStream() || target.isBaseline()))
			throw new TeamRepositoryException("target is not a stream or baseline: " + target);

		// input handling
		ArrayList<ChangeSet> changeSets = new ArrayList<ChangeSet>();

		IPredicate sourcePredicate = getPredicateChangeSetsInConfiguration(source, sourceIncludeEffective);
		IPredicate targetPredicate = getPredicateChangeSetsInConfiguration(target, targetIncludeEffective);
		IPredicate deltaPredicate = sourcePredicate._and(targetPredicate._not());
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT);
		query.filter(deltaPredicate);
		IItemQueryResult result = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);

		try {
			while (result.hasNext()) {
				// Handles are pulled and fetched in pages of at most 2048 to bound the size of
				// each fetch.
				IItemHandle[] changeSetHandles = result.nextHandles(2048);
				IItem[] changeSetItems = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
				for (IItem changeSetItem : changeSetItems) {
					changeSets.add((ChangeSet) changeSetItem);
				}
			}
		} finally {
			// Closed in finally so the query result is released even when a fetch fails partway.
			result.close();
		}

		return changeSets;
	}

	/**
	 * Builds the change-set predicate for a configuration. A stream matches its own change sets.
	 * The walk then follows the parent chain: stream, parent baseline, the baseline's stream, and
	 * so on. Each baseline adds the change sets of its parent stream created at or before the
	 * baseline's creation time. For example, with stream S whose parent is baseline B1 on stream
	 * P, S matches change sets in S, plus those in P created no later than B1.
	 */
	@Override
	public IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean includeEffective)
			throws TeamRepositoryException {
		// configuration must not be null
		assert configuration != null;
		assert configuration.isStream() || configuration.isBaseline();

		IPredicate configPredicate = null;
		BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

		// predicate for base stream
		if (configuration.isStream()) {
			configPredicate = csModel.parentStream()._eq(configuration);
		}

		// predicate for baseline and ancestor streams
		Configuration baseline = configuration.isBaseline() ? configuration : cacheManager
				.getConfigurationFromCache(configuration.getParent());
		// Ends when a stream has no parent baseline. Each step relies on a baseline's parent being
		// a stream, which the assertion below checks.
		while (baseline != null) {
			IPredicate baselinePredicate = csModel.parentStream()
					._eq(baseline.getParent())
					._and(csModel.creationTime()._ltOrEq(baseline.getCreationTime()));
			configPredicate = configPredicate == null ? baselinePredicate : configPredicate._or(baselinePredicate);
			Configuration parentStream = cacheManager.getConfigurationFromCache(baseline.getParent());
			assert parentStream != null && parentStream.isStream();
			baseline = cacheManager.getConfigurationFromCache(parentStream.getParent());
		}

		// Only change sets whose state equals 2 are counted, on top of the configuration match.
		IPredicate csPredicate = csModel.state()._eq(2)._and(configPredicate);

		if (!includeEffective) {
			return csPredicate;
		}

		// also include change sets delivered to the configuration
		BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
		// A baseline takes deliveries made to its parent stream up to the baseline's creation
		// time, the same cut-off used for its own change sets.
		IPredicate dcPredicate = configuration.isStream() ? dcModel.targetStream()._eq(configuration)
				: dcModel.targetStream()._eq(configuration.getParent()).
					 _and(dcModel.creationTime()._ltOrEq(configuration.getCreationTime()));
		IPredicate csDeliveredChangeExistsPredicate = csModel._exists(dcModel, csModel.itemId(), dcModel.changeSet()
				.itemId(), dcPredicate);
		return csDeliveredChangeExistsPredicate._or(csPredicate);
	}

	private IItem[] fetchItems(final IItemHandle[] handles, final String[] properties) throws TeamRepositoryException {
		return LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, properties);
	}

	/**
	 * A missing item gives null instead of an ItemNotFoundException, so callers check for null
	 * themselves.
	 */
	private <I extends IItem, H extends IItemHandle> I fetchItem(final H handle) throws TeamRepositoryException {
		try {
			return (I) getRepositoryItemService().fetchItem(handle, RepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			return null;
		}
	}

	/**
	 * Records one DeliveredChange per source change set into the target stream, all in a single
	 * transaction. A source change set that is missing or not committed aborts the whole batch, so
	 * none of them is saved.
	 */
	@Override
	public void handleDeliverySessionUpdates(final Collection<IChangeSetHandle> sourceChangeSetHandles,
			final String targetStreamId) throws TeamRepositoryException {
		// input validation
		if (sourceChangeSetHandles == null) {
			throw new TeamRepositoryException("Source changeset ids cannot be null");
		}

		if (targetStreamId == null) {
			throw new TeamRepositoryException("Target stream cannot be null");
		}

		final Configuration targetStream = getConfiguration(targetStreamId);
		if (targetStream != null && targetStream.isStream()) {
			// Taken once, outside the loop, so every record from one call shares the same creation
			// time. The baseline predicates compare against this time.
			final Timestamp creationTime = getNextTimestamp();

			getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {

					for (IChangeSetHandle sourceChangeSetHandle : sourceChangeSetHandles) {
						ChangeSet sourceChangeSet = (ChangeSet) fetchItem(sourceChangeSetHandle);
						if (sourceChangeSet == null
								|| !sourceChangeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL)) {
							throw new TeamRepositoryException("Source changeset is not in a valid state: "
									+ sourceChangeSetHandle);
						}

						IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(
								VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						DeliveredChange deliverChangeWorkingCopy = (DeliveredChange) deliverChangeItemType
								.createItem();

						deliverChangeWorkingCopy.setChangeSet(sourceChangeSet);
						deliverChangeWorkingCopy.setTargetStream(targetStream);
						deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
						deliverChangeWorkingCopy.setCreationTime(creationTime);

						getRepositoryItemService().saveItemInTxn(deliverChangeWorkingCopy);
					}

					return null;
				}
			});
		} else {
			throw new TeamRepositoryException("Target configuration is not a valid stream: " + targetStreamId);
		}
	}

	/**
	 * Implementation of ILocalConfigurationManagementService#getChildren(String,
	 * boolean).
	 */
	@Override
	public Collection<String> getChildren(String configurationId, boolean excludeArchived)
			throws TeamRepositoryException {
		long start = startCounter();

		ArrayList<String> children = new ArrayList<String>(1);

		if (configurationId == null) {
			throw new IllegalArgumentException("configId must not be null");
		}

		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId);
		}
		if (!configuration.isBaseline() && !configuration.isStream()) {
			throw new TeamRepositoryException("Input configuration should be a stream or a baseline only: "
					+ configurationId);
		}

		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.parent()._eq(query.newItemHandleArg());
		if (excludeArchived) {
			predicate = predicate._and(model.archived()._isFalse());
		}
		query.filter(predicate);
		query.select(model.id());

		IDataQueryResult queryResult = getServerQueryService().queryData(query,
				new Object[] { configuration.getItemHandle() });
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				children.add(row.getString(0));
			}
		} finally {
			queryResult.close();
		}

		// Only reached on success; a failed call is not counted.
		updateCounter(PUBLIC_CLASS_NAME + "getChildren", start);
		return children;
	}

	@Override
	public Map<String, IConfigurationDetails> getConfigurationDetails(Collection<String> configurationIds)
			throws TeamRepositoryException {
		long start = startCounter();

		if (configurationIds == null) {
			throw new IllegalArgumentException("configurationIds must not be null");
		}
		if (configurationIds.isEmpty()) {
			throw new IllegalArgumentException("configurationIds must not be empty");
		}

		Map<String, IConfigurationDetails> result = new HashMap<String, IConfigurationDetails>(configurationIds.size());
		BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		// predicate
		Collection<Configuration> configs = new ArrayList<Configuration>(configurationIds.size());
		LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.id(),
				query, configurationIds);
		query.filter(inStringList.predicate);
		// Asks the query for distinct results, so each matched configuration is returned once.
		query.distinct();

		// query result processing
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
		try {
			while (queryResult.hasNext()) {
				IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
				IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
						IRepositoryItemService.COMPLETE);
				for (IItem configurationItem : allConfigurations) {
					Configuration configuration = (Configuration) configurationItem;
					if (configuration != null) {
						configs.add(configuration);
					}
				}
			}
		} finally {
			queryResult.close();
		}

		// information about configurations
		for (Configuration config : configs) {
			// 1. parent config id
			// 2. baseline id, if the config is a stream
			// 3. stream id, from the parent baseline or the parent stream
			String parentId = null;
			String parentStreamId = null;
			String parentBaselineId = null;
			Collection<String> dependencies = null;
			String componentId = null;
			String projectAreaId = null;
			Contributor contributor = null;
			Contributor creatorContributor = null;
			try {
				IConfigurationHandle parentHandle = config.getParent();

				if (parentHandle != null) {
					Configuration parentConfig = cacheManager.getConfigurationFromCache(parentHandle);
					if (parentConfig != null) {
						parentId = parentConfig.getId();
						// A stream's parent is a baseline, so the stream id comes from the
						// grandparent. A baseline's parent is the stream itself.
						if (config.isStream()) {
							parentBaselineId = parentId;
							Configuration grandparent = cacheManager.getConfigurationFromCache(parentConfig.getParent());
							if (grandparent != null) {
								parentStreamId = grandparent.getId();
							}
						} else if (config.isBaseline()) {
							parentStreamId = parentId;
						}
					}
				}

				dependencies = getDependencies(config.getId());

				Component component = cacheManager.getComponentFromCache(config.getComponent());
				if (component != null) {
					componentId = component.getId();

					if (component.getProjectAreaId() != null) {
						projectAreaId = component.getProjectAreaId().getUuidValue();
					}
				}

				IContributorHandle handle = config.getCreator();
				if (handle != null) {
					creatorContributor = (Contributor) getRepositoryItemService().fetchItem(handle,
							IRepositoryItemService.COMPLETE);
				}

				IContributorHandle modifiedByHandle = config.getModifiedBy();
				if (modifiedByHandle != null) {
					contributor = (Contributor) getRepositoryItemService().fetchItem(modifiedByHandle,
							IRepositoryItemService.COMPLETE);
				}

				result.put(
						config.getId(),
						new ConfigurationDetails(config, (IContributor) creatorContributor, parentId, parentStreamId,
								parentBaselineId, componentId, projectAreaId, (IContributor) contributor, dependencies));
			} catch (ItemNotFoundException e) {
				// configurations whose referenced items are missing are skipped
			}
		}

		updateCounter(PUBLIC_CLASS_NAME + "getConfigurationDetails", start);
		return result;
	}

}
