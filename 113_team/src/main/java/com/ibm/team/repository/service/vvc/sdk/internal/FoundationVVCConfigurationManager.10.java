package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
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
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

@Service(requiredServices = { ICounterService.class,
		IInternalVVCConfigurationCacheService.class, IVVCConfigurationCacheService.class, IRepositoryItemService.class,
		IServerQueryService.class, ITransactionService.class, IInternalTransactionService.class,
		IContributorService.class,
		IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
		IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class,
		IInternalRepositoryItemService.class }, configProperties = {
				@ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService
		implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
	private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");
	private LocalConfigMgmtCacheManager cacheManager;

	enum Type {
		Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable
	};

	/**
	 * Calculate dependencies that <code>changeSet</code> has.
	 */
	private Set<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
		// Stays null until the query is set up; the debug call after the first block reads its
		// size.
		List<VersionHandle> ignoredVersions = null;
		// ItemHandleSet is used so the same change set reached through several versions or
		// iterations is stored once.
		Set<IChangeSetHandle> dependencies = new ItemHandleSet<IChangeSetHandle>();
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		long start = startCounter();
		try {
			// calculate dependencies on this change set
			IDataQuery query = IDataQuery.FACTORY.newInstance(model);
			// Only versions of this change set that have a non-internal predecessor count;
			// versions created from nothing add no dependency.
			IPredicate predicate = // predicates based directly on versions
					model.changeSet()._eq(query.newItemHandleArg())

							// filter out internal versions
							._and(model.internal()._isFalse())

							// filter out versions that derived from nothing
							._and(model.previousVersion()._isNull()._not())
							// filter out dependencies to internal version
							._and(model.previousVersion().internal()._isFalse());

			query.filter(predicate);
			query.distinct();
			// Column order is relied on below: 0 is the change set of the predecessor, 1 its
			// ignored flag, 2 the predecessor version itself.
			query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId(),
					model.previousVersion().ignored(), model.previousVersion().itemId() });
			ignoredVersions = new ArrayList<VersionHandle>();
			IDataQueryResult result = getServerQueryService().queryData(query, new Object[] { changeSet });
			try {
				while (result.hasNext()) {
					IDataRow row = result.nextDataRow();
					// previousVersion.ignored

					boolean ignored = row.getBoolean(1);
					// An ignored predecessor is not a dependency on its change set; its version
					// handle is kept so the loop below can follow it back to the first non-ignored
					// predecessor.
					if (ignored) {
						UUID uuid = row.getUUID(2);
						VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid,
								null);
						ignoredVersions.add(versionHandle);
					} else {
						UUID uuid = row.getUUID(0);
						IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS,
								uuid, null);
						dependencies.add(changeSetHandle);
					}
				}
			} finally {
				result.close();
			}
		} finally {
			updateInternalCounter("calculateDependencies (direct)", start);
		}

		debug("Found %d direct dependencies, %d ignored versions for change set %s", dependencies.size(),
				ignoredVersions.size(), changeSet);

		// The loop below walks back through chains of ignored versions: an ignored previous
		// version does not count as a dependency itself, so its own predecessor is queried next,
		// until a round finds no more ignored versions.
		start = startCounter();
		int iterations = 0;
		try {
			// follow ignored versions back to the change sets they depend on
			while (!ignoredVersions.isEmpty()) {
				IDataQuery query = IDataQuery.FACTORY.newInstance(model);
				LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.itemId(), query,
						ignoredVersions);

				IPredicate predicate = inHandleList.predicate;

				// filter out internal versions
				predicate = predicate._and(model.internal()._isFalse())

						// filter out versions that derived from nothing
						._and(model.previousVersion()._isNull()._not())

						// filter out dependencies to internal version
						._and(model.previousVersion().internal()._isFalse());

				query.filter(predicate);
				query.distinct();
				query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId(),
						model.previousVersion().ignored(), model.previousVersion().itemId() });

				// Cleared only after the query is built, because the IN clause arguments were
				// taken from this list; the rows read below refill it for the next round.
				ignoredVersions.clear();

				IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
				try {
					while (result.hasNext()) {
						IDataRow row = result.nextDataRow();
						// previousVersion.ignored
						boolean ignored = row.getBoolean(1);
						if (ignored) {
							UUID uuid = row.getUUID(2);
							VersionHandle versionHandle = (VersionHandle) ItemUtil
									.createItemHandle(VERSION_ECLASS, uuid, null);
							ignoredVersions.add(versionHandle);
						} else {
							UUID uuid = row.getUUID(0);
							IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil
									.createItemHandle(CHANGESET_ECLASS, uuid, null);
							dependencies.add(changeSetHandle);
						}
					}
				} finally {
					result.close();
				}

				debug("Found %d total dependencies, %d ignored versions in iteration %d for change set %s",
						dependencies.size(), ignoredVersions.size(), iterations, changeSet);

				iterations++;
			}
		} finally {
			updateInternalCounter("calculateDependencies (indirect)", start);
		}

		debug("Found %d total dependencies after %d iterations for change set %s", dependencies.size(), iterations,
				changeSet);

		return dependencies;
	}

	@Override
	public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, true, null);
		} finally {
			updateExternalCounter("commitHistoricalChangeSet", start);
		}
	}

	@Override
	public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, false, null);
		} finally {
			updateExternalCounter("commitChangeSet", start);
		}
	}

	@Override
	public void commitChangeSetDuringDelivery(String changeSetId, Set<String> conceptsToIgnore, DeliverSession session,
			Collection<Delta> deltas) throws TeamRepositoryException {
		long start = startCounter();
		try {
			internalDeliverThatReturnsBackgroundJobData(changeSetId, false, conceptsToIgnore, session, deltas);
		} finally {
			updateInternalCounter("commitChangeSetDuringDelivery", start);
		}
	}

	@Override
	public UnReferencedVersionsToConsider internalDeliverThatReturnsBackgroundJobData(String changeSetId,
			boolean isHistorical, Set<String> conceptsToIgnore, DeliverSession session, Collection<Delta> deltas)
			throws TeamRepositoryException {
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, session, deltas);
	}

	@Override
	public UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId,
			boolean isHistorical, Set<String> conceptsToIgnore) throws TeamRepositoryException {
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, null, null);
	}

	/**
	 * This API commits the given change set. During commit it updates the
	 * parent stream of the change set.
	 * <p>
	 * The operation is allowed for historical change sets only while the
	 * server is in migration mode.
	 * </p>
	 */
	private UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(final String changeSetId,
			final boolean isHistorical, final Set<String> conceptsToIgnore, final DeliverSession session,
			final Collection<Delta> deltas) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			// Historical commits are refused unless migration is in progress.
			if (isHistorical && !isMigrationInProgress()) {
				throw new TeamRepositoryException(
						"This API should be invoked during migration only. Server is not in migration mode");
			}

			// The change set's configuration is looked up before the transaction starts; the
			// change set and its parent stream are read again inside it.
			final Configuration configuration = getConfigurationFromCache(changeSetId, "change set configuration", true,
					false, null);

			// The transaction body may run more than once, so it reloads the change set and
			// repeats the state checks on every attempt.
			UnReferencedVersionsToConsider update = runInTransaction(5, false, false,
					new ITransactionRunnable<UnReferencedVersionsToConsider>() {

						@Override
						public UnReferencedVersionsToConsider run() throws TeamRepositoryException {
							ChangeSet changeSet = getInternalChangeSet(changeSetId);
							if (changeSet == null) {
								throw new ItemNotFoundException("Change set does not exist: " + changeSetId); //$NON-NLS-1$
							} else if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
								throw new TeamRepositoryException("Change set is already committed: " + changeSet); //$NON-NLS-1$
							}

							// The parent must resolve to a stream.
							Configuration parentConfiguration = getConfigurationFromCache(changeSet.getParentStream(),
									"change set parent configuration", true, false,
									Type.Stream);
							return handleParentUpdateForChangeSetDelivery(changeSet, parentConfiguration,
									configuration, isHistorical, conceptsToIgnore, session, deltas);
						}
					});
			return update;
		} finally {
			updatePrivateCounter("internalCommitThatReturnsBackgroundJobData", start);
		}
	}

	@Override
	public String reverseChangeSets(String streamId, Collection<String> changeSetIds, String title)
			throws TeamRepositoryException {
		long start = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false,
					Type.Stream);

			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);

			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			// every depender must itself be among the change sets to reverse
			while (!dependers.isEmpty()) {
				for (String depender : dependers) {
					if (!validatedChangeSetIds.contains(depender)) {
						throw new TeamRepositoryException("Missing depender: " + depender);
					}
				}
				// getDirectDependers leaves out its own input ids, so each round moves outward and
				// the loop ends once a round finds nothing new.
				dependers = getDirectDependers(stream, dependers);
			}

			Map<String, VersionInfoInternal> previousVersions = getPreviousVersions(validatedChangeSetIds);

			// Create result change set.
			if (title == null) {
				// A missing title falls back to the current date and time as text.
				title = new Date().toString();
			}
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, null, null, null);

			// Previous versions that were ignored are applied again and their
			// concepts are marked as ignored in the resulting change set.

			Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(streamId, previousVersions.keySet(), true,
					false, true);

			Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
			Set<String> removedConcepts = new HashSet<String>();
			Set<String> ignoredConcepts = new HashSet<String>();

			for (Map.Entry<String, VersionInfoInternal> previousEntry : previousVersions.entrySet()) {
				String concept = previousEntry.getKey();
				VersionInfoInternal previousVersion = previousEntry.getValue();
				VersionInfoInternal currentVersion = currentVersions.get(concept);

				// Note that currentVersion will be null if the concept is
				// removed by the previousVersion.
				if (previousVersion == null || previousVersion.version == null) {
					// The concept did not exist before, so remove it.
					if (currentVersion != null && currentVersion.version != null) {
						removedConcepts.add(concept);
					}
				} else {
					// If the stream already holds the previous version, nothing is added for the
					// concept.
					if (currentVersion != null && currentVersion.version != null
							&& currentVersion.version.equals(previousVersion.version)) {
						// No net change for this concept.
					} else {
						addedVersions.put(concept, new VersionInfo(previousVersion.version, previousVersion.storage));
						// A previous version that was itself ignored is applied again, and its
						// concept is marked ignored in the result so the ignore carries over.
						if (previousVersion.ignored) {
							ignoredConcepts.add(concept);
						}
					}
				}
			}

			ConceptFilters conceptFilter = new ConceptFilters(ignoredConcepts, null);
			String changeSetId = internalUpdateConfiguration(changeSet.getId(), addedVersions, removedConcepts,
					conceptFilter, null);

			assert changeSet.getId().equals(changeSetId);
			return changeSetId;
		} finally {
			updateExternalCounter("reverseChangeSets", start);
		}

	}

	@Override
	public Collection<String> getDependingChangeSets(String streamId, Collection<String> changeSetIds,
			boolean recursive) throws TeamRepositoryException {
		long start = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false,
					Type.Stream);

			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);

			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			if (recursive) {
				// keep calculating the dependers until no new change sets are found
				for (Set<String> directDependers = dependers; !directDependers.isEmpty(); directDependers = getDirectDependers(stream,
						directDependers)) {
					for (String directDepender : directDependers) {
						if (!validatedChangeSetIds.contains(directDepender)) {
							dependers.add(directDepender);
						}
					}
				}
			}

			return dependers;
		} finally {
			updateExternalCounter("getDependingChangeSets", start);
		}
	}

	private Set<String> validateChangeSetIds(Configuration stream, Collection<String> changeSetIds)
			throws TeamRepositoryException {
		assert stream != null && stream.isStream();
		// A null or empty list, a null entry or an unknown id each fail the whole call before any
		// work is done.
		if (changeSetIds == null || changeSetIds.isEmpty()) {
			throw new TeamRepositoryException("changeSetIds is null or empty");
		}

		Set<String> validatedChangeSetIds = new HashSet<String>(changeSetIds.size());
		for (String changeSetId : changeSetIds) {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetIds contains null");
			}

			ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);

			if (changeSet == null) {
				throw new ItemNotFoundException("changeSetIds contains a non-existent change set ID: " + changeSetId);
			}

			// Ensure that each change set is targeted at this stream.

			if (!changeSet.getParentStream().getItemId().equals(stream.getItemId())) {
				throw new TeamRepositoryException(
						"changeSetIds contains the ID of a change set that does not target the stream: " + changeSet);
			}

			// Check for duplicates.

			if (!validatedChangeSetIds.add(changeSet.getId())) {
				throw new TeamRepositoryException("changeSetIds contains a duplicate: " + changeSetId);
			}
		}
		return validatedChangeSetIds;
	}

	private Set<String> getDirectDependers(Configuration stream, Set<String> changeSetIds)
			throws TeamRepositoryException {
		BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inStringList(model.dependents().id(), query, changeSetIds);

		// Only change sets that target the same stream count as dependers.
		IPredicate predicate = inHandleList.predicate._and(model.parentStream()._eq(stream));

		query.filter(predicate);
		query.select(new ISelectionElement[] { model.id() });
		query.distinct();

		IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
		try {
			// Returns the shared immutable empty set when nothing matches; callers here only read
			// or iterate the set in that case.
			if (!result.hasNext()) {
				return Collections.emptySet();
			}

			Set<String> dependers = new HashSet<String>();
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				String depender = row.getString(0);
				// Input ids are left out, so a change set that depends on another in the same
				// input is not reported as a depender of it.
				if (!changeSetIds.contains(depender)) {
					dependers.add(depender);
				}
			}
			return dependers;
		} finally {
			result.close();
		}
	}

	private Map<String, VersionInfoInternal> getPreviousVersions(Collection<String> changeSetIds)
			throws TeamRepositoryException {
		// Only committed change sets are considered; if none of the given ones are committed, an
		// empty map is returned and the reversal has nothing to apply.
		List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true /* onlyCommitted */,
				null /* dependenciesComputed */);
		if (changeSetHandles.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, VersionInfoInternal> versions = new HashMap<String, VersionInfoInternal>();

		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(model);

		// results are sorted by creation time ascending; the first row found
		// for a concept is the one used
		LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), query, changeSetHandles);

		IPredicate filter = // predicates based directly on versions
				inHandleList.predicate

						// filter out internal versions
						._and(model.internal()._isFalse());

		query.filter(filter);
		query.distinct();
		// Ascending creation time together with the containsKey check below keeps the earliest
		// version per concept, so the previous version taken is the one before the first of the
		// reversed change sets touched the concept. For example, if change sets A then B both
		// change concept c, the predecessor of A's version wins.
		query.orderByAsc(model.creationTime());
		query.select(new ISelectionElement[] { model.concept(), model.previousVersion().version(),
				model.previousVersion().storage(), model.previousVersion().creationTime(),
				model.previousVersion().itemId(), model.previousVersion().internal(),
				model.previousVersion().ignored() });

		IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
		try {
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				String concept = row.getString(0);
				// Later rows for a concept that is already present are skipped; reordering the
				// query or dropping this check would pick a later predecessor.
				if (!versions.containsKey(concept)) {
					String version = row.getString(1);
					String storage = row.getString(2);
					Timestamp creationTime = row.getTimestamp(3);
					UUID uuid = row.getUUID(4);
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
					VersionInfoInternal prev = new VersionInfoInternal(version, storage, creationTime, uuid,
							null, null, internal, ignored);
					versions.put(concept, prev);
				}
			}
			return versions;
		} finally {
			result.close();
		}
	}

}
