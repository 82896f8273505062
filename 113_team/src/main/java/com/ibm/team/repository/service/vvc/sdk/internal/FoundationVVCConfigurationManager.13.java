package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.ItemHandleSet;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service(
		requiredServices = { ICounterService.class,
				IInternalVVCConfigurationCacheService.class, // cache service
				IVVCConfigurationCacheService.class, // cache service
				IRepositoryItemService.class,
				IServerQueryService.class,
				ITransactionService.class,
				IInternalTransactionService.class,
				IContributorService.class,
				IServerDescriptionService.class,
				IItemCleanupService.class,
				IJPIMappingService.class,
				IConfigurationManagementService.class,
				IComponentMetadataProviderManagerService.class,
				IInternalRepositoryItemService.class
		},
		configProperties = {
				@ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
	/**
	 * The cache manager used to look up configurations.
	 */
	private LocalConfigMgmtCacheManager cacheManager;

	/**
	 * Fetches a collection of change sets from the database if they have not
	 * previously been fetched. The list of fetched change sets will be returned.
	 *
	 * @param changeSetHandles     The handles of the change sets to fetch
	 * @param changeSetsAlreadyFetched A collection of change sets that have already been fetched. If a change
	 *                             set with the given UUID is in the map, its value will be used and will not be
	 *                             re-fetched. After fetching is done, all newly fetched change sets will be added
	 *                             to the map. If null, then no new map is built (and no old map is used) and
	 *                             all change sets will be fetched.
	 * @return resulting list of fetched change sets
	 * @throws TeamRepositoryException on failure
	 */
	private List<ChangeSet> fetchChangeSets(
			final Collection<IChangeSetHandle> changeSetHandles,
			final Map<UUID, ChangeSet> changeSetsAlreadyFetched)
					throws TeamRepositoryException {

		// An empty input returns the shared immutable empty list, so callers must not add to the
		// result of this method.
		if (changeSetHandles.isEmpty())
			return Collections.emptyList();

		final List<ChangeSet> changeSets = new ArrayList<ChangeSet>(
				changeSetHandles.size());

		Collection<IChangeSetHandle> changeSetHandlesToFetch = null;

		// With a map, only handles missing from it are fetched. Without one, every handle is
		// fetched and nothing is recorded.
		if (changeSetsAlreadyFetched != null) {
			for (final IChangeSetHandle changeSetHandle : changeSetHandles) {
				final ChangeSet changeSet = changeSetsAlreadyFetched
						.get(changeSetHandle.getItemId());
				if (changeSet == null) {
					// The fetch list is created only on the first miss. If every handle is already
					// in the map, no repository fetch happens.
					if (changeSetHandlesToFetch == null) {
						changeSetHandlesToFetch = new ArrayList<>();
					}
					changeSetHandlesToFetch.add(changeSetHandle);
				} else {
					changeSets.add(changeSet);
				}
			}
		} else {
			// The caller's collection is used directly and is only read, not changed.
			changeSetHandlesToFetch = changeSetHandles;
		}

		if (changeSetHandlesToFetch != null) {

			debug("fetching %d change sets", changeSetHandlesToFetch.size()); //$NON-NLS-1$

			// Results are not in input order. Change sets found in the map come first, followed by
			// the fetched ones.
			for (final IItem changeSetItem : fetchItems(
					changeSetHandlesToFetch.toArray(
							new IChangeSetHandle[changeSetHandlesToFetch.size()]),
							IRepositoryItemService.COMPLETE)) {
				// Null entries from the fetch are dropped, so the returned list can be shorter
				// than the number of handles passed in.
				if (changeSetItem != null) {
					final ChangeSet changeSet = (ChangeSet) changeSetItem;
					debug(" fetched %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$
					changeSets.add(changeSet);
					if (changeSetsAlreadyFetched != null) {
						// Storing each fetched change set lets later calls in the same computation
						// reuse it instead of reading the database again.
						changeSetsAlreadyFetched.put(changeSet.getItemId(), changeSet);
					}
				}
			}
		}

		return changeSets;
	}

	/**
	 * For the given change sets, retrieves their direct dependencies or the
	 * full transitive closure of their dependencies, excluding the change sets
	 * that have been delivered to the specified stream. The specified stream
	 * can be null.
	 *
	 * @param streamId             A valid stream ID or null. If this is not
	 *                             null, then the change sets delivered to that
	 *                             stream will be excluded from the results.
	 * @param changeSetIds         The unique collection of change set IDs, on
	 *                             which to compute dependencies
	 * @param recursive            Indicates the transitive closure will be
	 *                             computed if true. Otherwise only the direct
	 *                             dependencies will be returned.
	 * @return                     The non-null map from the ID of each
	 *                             committed change set to its dependencies.
	 * @throws TeamRepositoryException on failure
	 */
	private Map<String, Collection<ChangeSet>> internalGetAllChangeSetDependencies(
			final String streamId, Collection<String> changeSetIds,
			final boolean recursive) throws TeamRepositoryException {

		if ((changeSetIds == null) || changeSetIds.isEmpty())
			throw new TeamRepositoryException(
					"changeSetIds cannot be null or empty"); //$NON-NLS-1$

		debug("internalGetAllChangeSetDependencies: stream %s, %d changeSetIds", //$NON-NLS-1$
				streamId, changeSetIds.size());

		// A Set removes duplicate IDs, so each top-level change set is handled only once and gets
		// one map entry.
		if (!(changeSetIds instanceof Set)) {
			changeSetIds = new HashSet<String>(changeSetIds);
		}

		// Compute the change set dependencies for every change set that has not
		// had them computed
		computeChangeSetDependencies(changeSetIds);

		// Retrieve all the change set handles, filtering out duplicates and
		// ignoring non-COMMITTED change sets.
		final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, true);

		// Handles come back only for committed change sets. When none qualify, the result is an
		// empty immutable map.
		if (changeSetHandles.isEmpty()) {
			return Collections.emptyMap();
		}

		debug(" processing %d unique top-level change sets", changeSetHandles.size()); //$NON-NLS-1$

		// Fetch all the change sets from the database up front and cache off
		// copies for later re-use as we calculate the dependencies.
		final Map<UUID, ChangeSet> changeSetsFetched = new HashMap<UUID, ChangeSet>();
		// This first fetch fills changeSetsFetched. Every later fetch during the traversal reads
		// from that same map.
		final List<ChangeSet> changeSets = fetchChangeSets(changeSetHandles,
				changeSetsFetched);
		// Sort the change sets in order of creation time
		Collections.sort(changeSets, new Comparator<ChangeSet>() {
			@Override
			public int compare(final ChangeSet changeSet1,
					final ChangeSet changeSet2) {
				// Oldest first is what makes the dependenciesMap shortcut in
				// getChangeSetDependencies useful. A change set whose dependencies are also in the
				// input usually finds their results already stored.
				return changeSet1.getCreationTime()
						.compareTo(changeSet2.getCreationTime());
			}
		});

		Set<UUID> streamChangeSetIds = null;

		if (streamId != null) {
			// For a specified stream, output only those change sets that have
			// NOT been already delivered to it.
			final Configuration stream = cacheManager.getConfigurationFromCache(streamId);
			// An ID that is missing or is not a stream fails the whole call, even if the change
			// sets are valid.
			if ((stream == null) || !stream.isStream()) {
				throw new TeamRepositoryException(
						"Specified configuration is not a valid stream: " + streamId); //$NON-NLS-1$
			}
			final List<UUID> deliveredChangeSetsToStream = getChangeSetsDeliveredToSpecifiedStream(
					stream);
			// An empty delivered list leaves streamChangeSetIds null, which turns off the filter
			// in the loop below.
			if (!deliveredChangeSetsToStream.isEmpty()) {
				streamChangeSetIds = new HashSet<UUID>(
						deliveredChangeSetsToStream);
			}
		}

		final Map<String, Collection<ChangeSet>> dependenciesMap = new HashMap<String, Collection<ChangeSet>>(
				changeSets.size());

		// Allocate reusable objects used as scratch space throughout the loop
		// below.
		// Set of UUID change set Ids that have been visited. Populated from the
		// top-down, this set acts as a loop breaker for cycles in the
		// dependency graph.
		final Set<UUID> changeSetsVisited = new HashSet<UUID>();
		final Set<IChangeSetHandle> dependencyChangeSetHandles = new ItemHandleSet<IChangeSetHandle>();

		for (final ChangeSet changeSet : changeSets) {
			debug("  processing %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$

			// Solely for the purpose of this computation, force this change set
			// to be considered visited, so that it is not traversed again.
			changeSetsVisited.clear();
			// The root is marked visited before the traversal. A cycle back to it is still listed
			// as a dependency but is not walked again.
			changeSetsVisited.add(changeSet.getItemId());

			// Traverse the dependency tree and populate dependencyChangeSetHandles
			dependencyChangeSetHandles.clear();
			getChangeSetDependencies(changeSet, dependencyChangeSetHandles,
					recursive, changeSetsVisited, changeSetsFetched,
					dependenciesMap);

			// When there are no dependencies, the fetch and filter steps are skipped entirely.
			if (dependencyChangeSetHandles.isEmpty()) {
				// put an empty list for this change set, so that the consumer does not have to query and
				// later traversals in this call find it in the map.
				dependenciesMap.put(changeSet.getId(), Collections.<ChangeSet> emptyList());
				continue;
			}

			// Fetch the change sets in the database that have not
			// already been fetched
			final List<ChangeSet> allDependencies = fetchChangeSets(
					dependencyChangeSetHandles, changeSetsFetched);
			// The list stays the shared immutable empty list until the first dependency survives
			// the stream filter. If every dependency is filtered out, that immutable empty list is
			// what gets stored.
			List<ChangeSet> dependencies = Collections.emptyList();
			for (final IItem dependency : allDependencies) {
				if (streamChangeSetIds != null) {
					// Change sets already delivered to the given stream are left out. They are
					// still traversed, so their own dependencies can appear.
					if (streamChangeSetIds.contains(dependency.getItemId())) {
						continue;
					}
				}
				if (dependencies.isEmpty())
					dependencies = new ArrayList<>(1);
				dependencies.add((ChangeSet) dependency);
			}

			// The stored list has already been filtered by the stream. Later roots that reuse this
			// entry through the map get the filtered set too.
			dependenciesMap.put(changeSet.getId(), dependencies);
		}

		return dependenciesMap;
	}

	/**
	 * Traverses the supplied change set's dependency graph and adds its
	 * dependency change sets to the specified set. Only unvisited
	 * dependencies are traversed further when recursive. Dependencies for
	 * which we already computed dependencies are taken into account without
	 * traversing the graph.
	 *
	 * @param changeSet                 The change set whose dependencies are
	 *                                  to be computed
	 * @param dependencyChangeSetHandles    The set of change set handles to be
	 *                                  returned to the caller with the
	 *                                  additional dependencies.
	 * @param recursive                 Indicates whether dependencies of the
	 *                                  dependencies should be computed as well.
	 * @param changeSetsVisited         Set of visited change set Ids. Behaves
	 *                                  as the loop breaking set.
	 * @param changeSetsFetched         All change sets fetched during the
	 *                                  caller's processing.
	 * @param dependenciesMap           The dependencies calculated for every
	 *                                  change set.
	 * @throws TeamRepositoryException on failure
	 */
	private void getChangeSetDependencies(final ChangeSet changeSet,
			final Set<IChangeSetHandle> dependencyChangeSetHandles,
			final boolean recursive,
			final Set<UUID> changeSetsVisited,
			final Map<UUID, ChangeSet> changeSetsFetched,
			Map<String, Collection<ChangeSet>> dependenciesMap)
					throws TeamRepositoryException {
		debug("   getting: %s: %s", changeSet.getItemId(), changeSet.getName()); //$NON-NLS-1$
		// check if dependencies have been previously computed and break out if so
		final Collection<ChangeSet> dependenciesInMap = dependenciesMap.get(changeSet.getId());
		if (dependenciesInMap != null) {
			// The stored ChangeSet items are added as handles. They are not marked visited and are
			// not traversed again.
			dependencyChangeSetHandles.addAll(dependenciesInMap);
			debug("     found existing dependencies (win!)");
			return;
		}

		// Process each direct dependent, adding the change set to the
		// appropriate collection as we go.
		final List<IChangeSetHandle> dependencyHandles = changeSet
				.getDependents();
		// A change set with no dependents adds nothing and stores nothing in dependenciesMap at
		// this level.
		if ((dependencyHandles == null) || dependencyHandles.isEmpty()) {
			return;
		}

		// Collect all new change sets that have not been traversed yet.
		Set<IChangeSetHandle> dependencyHandlesToVisit = new ItemHandleSet<IChangeSetHandle>();

		for (final IChangeSetHandle dependencyHandle : dependencyHandles) {
			// Add the change set to the full list of dependencies, regardless
			// of where it is in the traversal.
			final UUID itemId = dependencyHandle.getItemId();
			// Each direct dependency is recorded even when already visited. Only the decision to
			// traverse further depends on the visited set.
			dependencyChangeSetHandles.add(dependencyHandle);
			if (!changeSetsVisited.contains(itemId)) {
				dependencyHandlesToVisit.add(dependencyHandle);
			}
		}

		// In non-recursive mode only direct dependencies are collected, and nothing more is
		// fetched here.
		if (recursive && !dependencyHandlesToVisit.isEmpty()) {
			// The fetch goes through changeSetsFetched, so a change set reached along several
			// paths is read from the database at most once.
			final List<ChangeSet> dependenciesToVisit = fetchChangeSets(
					dependencyHandlesToVisit, changeSetsFetched);
			for (final ChangeSet dependencyToVisit : dependenciesToVisit) {
				debug("    visiting: %s: %s", dependencyToVisit.getItemId(), dependencyToVisit.getName()); //$NON-NLS-1$
				// Mark this dependent as visited
				changeSetsVisited.add(dependencyToVisit.getItemId());
				getChangeSetDependencies(dependencyToVisit, dependencyChangeSetHandles,
						recursive, changeSetsVisited, changeSetsFetched, dependenciesMap);
			}
		}
	}

	@Override
	public Collection<ChangeSet> calculateDeltaChangeSetsBetweenStreams(
			final String sourceId, final String targetId)
					throws TeamRepositoryException {
		// The counter is updated in the finally block, so timing is recorded even when the call
		// throws.
		long start = 0;
		start = startCounter();
		try {
			// The source contributes only change sets in or inherited by its stream or baseline
			// chain. The target side also includes change sets delivered to it.
			return calculateDeltaChangeSets(sourceId, false, targetId, true);
		} finally {
			updateInternalCounter("calculateDeltaChangeSetsBetweenStreams", start);
		}
	}

	@Override
	public Collection<ChangeSet> calculateEffectiveDeltaChangeSetsBetweenStreams(
			final String sourceId, final String targetId)
					throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			// Here both sides include delivered change sets. A change set delivered to both is
			// therefore left out of the delta.
			return calculateDeltaChangeSets(sourceId, true, targetId, true);
		} finally {
			updateInternalCounter("calculateEffectiveDeltaChangeSetsBetweenStreams", start);
		}
	}

	private Collection<ChangeSet> calculateDeltaChangeSets(
			final String sourceId, final boolean sourceIncludeEffective,
			final String targetId, final boolean targetIncludeEffective)
					throws TeamRepositoryException {
		//check the preconditions
		if (sourceId == null) {
			throw new TeamRepositoryException("sourceId is null"); //$NON-NLS-1$
		}
		if (targetId == null) {
			throw new TeamRepositoryException("targetId is null"); //$NON-NLS-1$
		}
		Configuration source = cacheManager.getConfigurationFromCache(sourceId);
		if (source == null) {
			throw new TeamRepositoryException("source does not exist: " + sourceId); //$NON-NLS-1$
		}
		// Only streams and baselines have a predicate. getPredicateChangeSetsInConfiguration
		// asserts this same rule.
		if ((!source.isStream()) && (!source.isBaseline())) {
			throw new TeamRepositoryException("source is not a stream or baseline: " + source); //$NON-NLS-1$
		}
		Configuration target = cacheManager.getConfigurationFromCache(targetId);
		if (target == null) {
			throw new TeamRepositoryException("target does not exist: " + targetId); //$NON-NLS-1$
		}
		if ((!target.isStream()) && (!target.isBaseline())) {
			throw new TeamRepositoryException("target is not a stream or baseline: " + target); //$NON-NLS-1$
		}
		List<ChangeSet> changeSets = new ArrayList<ChangeSet>();

		IPredicate sourcePredicate = getPredicateChangeSetsInConfiguration(source, sourceIncludeEffective);
		IPredicate targetPredicate = getPredicateChangeSetsInConfiguration(target, targetIncludeEffective);
		// The delta is every change set matching the source and not matching the target.
		IPredicate deltaPredicate = sourcePredicate._and(targetPredicate._not());

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT);
		query.filter(deltaPredicate);
		IItemQueryResult result = getServerQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while (result.hasNext()) {
				// Handles are read in batches of at most 2048, so each fetch is bounded in size no
				// matter how large the result is.
				IItemHandle[] changeSetHandles = result.nextHandles(2048);
				IItem[] changeSetItems = fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
				for (IItem changeSetItem : changeSetItems) {
					changeSets.add((ChangeSet) changeSetItem);
				}
			}
		} finally {
			// The query result is closed even when a fetch or cast fails.
			result.close();
		}
		return changeSets;
	}

	@Override
	public IPredicate getPredicateChangeSetsInConfiguration(Configuration configuration, boolean includeEffective) throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			//assert that configuration is not null and is either a stream or a baseline
			assert configuration != null;
			assert configuration.isStream() || configuration.isBaseline();

			//will hold the predicate for change sets that are associated with the configuration or its ancestor baselines
			IPredicate configPredicate = null;

			//get the ChangeSetQueryModel root
			BaseChangeSetQueryModel.ChangeSetQueryModel csModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

			//if the config is a stream then start with an item query on the parent stream
			if (configuration.isStream()) {
				// A stream's own change sets are those whose parent stream is that stream, with no
				// time limit.
				configPredicate = csModel.parentStream()._eq(configuration);
			}

			//walk the ancestor chain for baselines and append item queries for them
			Configuration baseline = configuration.isBaseline() ? configuration : cacheManager.getConfigurationFromCache(configuration.getParent());
			while (baseline != null) {
				IPredicate baselinePredicate = csModel.parentStream()._eq(
						baseline.getParent())._and(csModel.creationTime()._ltOrEq(baseline.getCreationTime()));
				configPredicate = configPredicate == null ? baselinePredicate : configPredicate._or(baselinePredicate);

				// get the parent of the baseline and this should be a stream
				Configuration parent = cacheManager.getConfigurationFromCache(baseline.getParent());
				assert parent != null && parent.isStream();

				//get the parent baseline
				baseline = cacheManager.getConfigurationFromCache(parent.getParent());
			}

			//limit to COMMITTED change sets (state value 2)
			IPredicate csPredicate = csModel.state()._eq(2)._and(configPredicate);
			// Without effective changes, only committed change sets owned through the chain count.
			if (!includeEffective) {
				return csPredicate;
			}

			//limit to delivered change sets
			BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel dcModel = BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel.ROOT;
			// For a stream, every delivery to it counts. For a baseline, only deliveries to its
			// parent stream created up to the baseline's creation time count.
			IPredicate dcPredicate = configuration.isStream()
					? dcModel.targetStream()._eq(configuration)
							: dcModel.targetStream()._eq(configuration.getParent())
							._and(dcModel.creationTime()._ltOrEq(configuration.getCreationTime()));
			// This matches change sets that have a delivered-change record meeting dcPredicate. It
			// joins the change set item ID to the delivered change's change set.
			IPredicate csDeliveredChangeExistsPredicate = csModel._exists(dcModel, csModel.itemId(), dcModel.changeSet().itemId(), dcPredicate);

			//The final result is the OR of the item query on change sets
			//and the item query on delivered changes
			return csDeliveredChangeExistsPredicate._or(csPredicate);
		} finally {
			updateInternalCounter("getPredicateChangeSetsInConfiguration", start);
		}
	}

	/**
	 * Fetches the items for the given handles.
	 *
	 * @param handles
	 *            the non null array of handles to be fetched
	 * @param properties
	 *            the list of properties to fetch
	 * @return the array of items fetched from the server
	 * @throws TeamRepositoryException
	 *             in case of failure.
	 */
	private IItem[] fetchItems(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		return LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), handles, properties);
	}

	/**
	 * Fetches the complete item for the given handle.
	 *
	 * @param handle
	 *            the non null handle to be fetched
	 * @return the item fetched from the server.
	 * @throws TeamRepositoryException
	 *             in case of failure.
	 */
	@SuppressWarnings("unchecked")
	private <I extends IItem,H extends IItemHandle> I fetchItem (H handle) throws TeamRepositoryException {
		return (I) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	@Override
	public void handleDeliverySessionUpdates(
			final Collection<IChangeSetHandle> sourceChangeSetHandles, final String targetStreamId)
					throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			if (sourceChangeSetHandles == null)
				throw new TeamRepositoryException("Source changeset ids cannot be null");
			if (targetStreamId == null)
				throw new TeamRepositoryException("Target stream cannot be null");

			// Validate target configuration is a stream
			final Configuration targetStream = getConfiguration(targetStreamId);
			// Delivering to a configuration that is missing or is not a stream is rejected before
			// any transaction starts.
			if (targetStream == null || !targetStream.isStream()) {
				throw new TeamRepositoryException(
						"Target configuration is not a valid stream: " + targetStreamId); //$NON-NLS-1$
			}

			// One timestamp is taken outside the transaction. Every delivered change in this call
			// shares it, and a rerun of the runnable reuses the same value.
			final Timestamp creationTime = getNextTimestamp();

			runInTransaction(5, false, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					// All deliveries are saved in one transaction. A single invalid change set
					// throws and none of this batch is saved.
					for (final IChangeSetHandle sourceChangeSetHandle : sourceChangeSetHandles) {
						// Validate source object really is a changeset
						final ChangeSet sourceChangeSet = fetchItem(sourceChangeSetHandle);
						// Only allow COMMITTED change sets to be delivered
						if ((sourceChangeSet == null) || !sourceChangeSet.getState().equals(ChangeSetState.COMMITTED_LITERAL))
							throw new TeamRepositoryException(
									"Source changeset is not in a valid state: " + sourceChangeSetHandle); //$NON-NLS-1$

						// Create and save the delivered change
						IItemType deliverChangeItemType = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getDeliveredChange().getName(), "com.ibm.team.vvc");
						DeliveredChange deliverChangeWorkingCopy = (DeliveredChange)deliverChangeItemType.createItem();
						deliverChangeWorkingCopy.setChangeSet(sourceChangeSet);
						deliverChangeWorkingCopy.setTargetStream(targetStream);
						// Delivered changes are always written in the public context.
						deliverChangeWorkingCopy.setContextId(IContext.PUBLIC);
						// Remember the creation time for incremental updates later
						//  of this target stream
						deliverChangeWorkingCopy.setCreationTime(creationTime);
						getRepositoryItemService().saveItemInTxn(
								deliverChangeWorkingCopy);
					}
					return null;
				}
			});
		} finally {
			updateInternalCounter("handleDeliverySessionUpdates", start);
		}
	}

	@Override
	public Collection<String> getChildren(final String configurationId, final boolean excludeArchived)
			throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			// Passing null as the types array, and not an empty one, requests the shared path
			// without a type list.
			return getChildrenCommon(configurationId, excludeArchived, (ConfigurationType[]) null);
		} finally {
			// Public entry points like this one update the external counter, while internal
			// helpers update the internal one.
			updateExternalCounter("getChildren", start);
		}
	}

	@Override
	public List<String> getChildren2(String configurationId, boolean excludeArchived, ConfigurationType... types)
			throws TeamRepositoryException {
		long start = 0;
		start = startCounter();
		try {
			return getChildrenCommon(configurationId, excludeArchived, types);
		} finally {
			updateExternalCounter("getChildren2", start);
		}
	}
}
