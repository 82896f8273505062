package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.ItemHandleSet;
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
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.Delta;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

@Service(requiredServices = {ICounterService.class, IRepositoryItemService.class, IServerQueryService.class,
				ITransactionService.class, IInternalTransactionService.class, IContributorService.class, 
				IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
				IConfigurationManagementService.class, 
				IComponentMetadataProviderManagerService.class, IDeliveredChangeService.class,
				IInternalRepositoryItemService.class },
		configProperties ={
		@ConfigProperty(
				name = "repairHistoricVersionMode423843",
				type = "BOOLEAN",
				defaultValue = "false",
				required = false,
				accessPolicy = AccessPolicy.RESTRICTED,
				updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
				displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
				description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");

	private LocalConfigMgmtCacheManager cacheManager;
	
	enum Type {
		Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable
	}

	@Override
	public void computeChangeSetDependencies(final Collection<String> changeSetIds) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			if(changeSetIds == null){
				throw new TeamRepositoryException("changeSetIds cannot be null or empty");
			}
			if(changeSetIds.isEmpty()){
				return;
			}
			List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);
			if(changeSetHandles.isEmpty()){
				return;
			}
			for(IChangeSetHandle changeSetHandle : changeSetHandles) {
				Set<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);
				final ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
				if(changeSet == null){
					error("Changeset does not exist. Cannot update the dependencies: %s", changeSetHandle);
				}
				// Skips change sets whose dependencies are already stored, so the dependents list
				// is written at most once per change set by this method.
				if(changeSet.isDependenciesComputed()){
					continue;
				}
				final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();
				changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
				changeSetWorkingCopy.setDependenciesComputed(true);
				// Carries the modified stamp of the fetched copy so that a concurrent save in
				// between makes this save fail with StaleDataException instead of overwriting it.
				changeSetWorkingCopy.setRequestedModified(changeSet.getModified());
				try {
					runInTransaction(5, false, false, new ITransactionRunnable<Void>() {

						@Override
						public Void run() throws TeamRepositoryException {
							final ChangeSet updatedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSetWorkingCopy);
							// The cache is updated inside the transaction with the saved item, so
							// it holds the new modified stamp and the computed flag.
							cacheManager.handleReplaceChangeSet(updatedChangeSet);
							return null;
						}
					});
				} catch(StaleDataException e){
					debug(e, "I lost the race saving dependencies for change set %s", changeSetWorkingCopy);
				} catch(TeamRepositoryException e){
					error(e, "Changeset dependencies could not be saved for change set %s", changeSetWorkingCopy);
					throw e;
				}
			}
		} finally {
			updateInternalCounter("computeChangeSetDependencies", startTime);
		}
	}

	// Returns the change sets of the non-ignored previous versions of the given change set's
	// versions. Ignored previous versions are looked through: their own previous versions are
	// followed until a non-ignored one is reached, so an ignored version never becomes a
	// dependency itself. Internal versions and internal previous versions are excluded at every
	// step.
	private Set<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
		List<VersionHandle> ignoredVersions = null;
		Set<IChangeSetHandle> dependencies = new ItemHandleSet();

		final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

		long startTime = startCounter();
		try {
			final IDataQuery query = IDataQuery.FACTORY.newInstance(model);
			final IPredicate predicate = model.changeSet()._eq(query.newItemHandleArg())
					._and(model.internal()._isFalse())
					._and(model.previousVersion()._isNull()._not())
					._and(model.previousVersion().internal()._isFalse());
			query.filter(predicate);

			// Select the change set, ignored flag and ID of each distinct
			// previous version
			query.distinct();
			query.select(model.previousVersion().changeSet().itemId(),
					model.previousVersion().ignored(),
					model.previousVersion().itemId());

			ignoredVersions = new ArrayList<VersionHandle>();

			// Get the previous versions of the change set
			IDataQueryResult result = getServerQueryService().queryData(query, new Object[] {changeSet});
			try {
				while(result.hasNext()) {
					IDataRow row = result.nextDataRow();
					// Column indexes follow the select order: 0 is the previous version's change
					// set ID, 1 its ignored flag, 2 its own item ID.
					boolean ignored = row.getBoolean(1);
					if(ignored) {
						// Remember ignored versions. They will be included in a
						// future query.
						UUID uuid = row.getUUID(2);
						VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
						ignoredVersions.add(versionHandle);
					} else {
						// The change set of a non-ignored previous version is a
						// dependency.
						UUID uuid = row.getUUID(0);
						IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
						dependencies.add(changeSetHandle);
					}
				}
			} finally {
				result.close();
			}
		} finally {
			updateInternalCounter("calculateDependencies (direct)", startTime);
		}

		// The direct and indirect phases are timed under separate counters, so their costs can be
		// told apart.
		debug("Found %d direct dependencies, %d ignored versions for change set %s", //$NON-NLS-1$
				dependencies.size(),
				ignoredVersions.size(),
				changeSet);

		// Examine ignored versions iteratively
		startTime = startCounter();
		int iterations = 0;
		try {
			// Each pass queries the previous versions of the ignored versions found in the last
			// pass. The loop ends only when a pass finds no further ignored previous versions. For
			// example, a chain A (ignored) then B (ignored) then C takes two passes and adds only
			// C's change set.
			while(!ignoredVersions.isEmpty()) {

				final IDataQuery query = IDataQuery.FACTORY.newInstance(model);
				final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.itemId(), query, ignoredVersions);
				final IPredicate predicate = inHandleList.predicate
						._and(model.internal()._isFalse())
						._and(model.previousVersion()._isNull()._not())
						._and(model.previousVersion().internal()._isFalse());
				query.filter(predicate);

				// Select the change set, ignored flag and ID of each distinct
				// previous version
				query.distinct();
				query.select(model.previousVersion().changeSet().itemId(),
						model.previousVersion().ignored(),
						model.previousVersion().itemId());

				// Discard the examined versions; the results refill the list
				ignoredVersions.clear();

				// Get the previous versions of the listed ignored versions
				IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
				try {
					while(result.hasNext()) {
						IDataRow row = result.nextDataRow();
						boolean ignored = row.getBoolean(1);
						if(ignored) {
							// Remember ignored versions. They will be included in a
							// future query.
							UUID uuid = row.getUUID(2);
							VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, uuid, null);
							ignoredVersions.add(versionHandle);
						} else {
							// The change set of a non-ignored previous version is a
							// dependency.
							UUID uuid = row.getUUID(0);
							IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
							dependencies.add(changeSetHandle);
						}
					}
				} finally {
					result.close();
				}

				debug("Found %d total dependencies, %d ignored versions in iteration %d for change set %s", //$NON-NLS-1$
						dependencies.size(),
						ignoredVersions.size(),
						iterations,
						changeSet);
				iterations++;
			}
		} finally {
			updateInternalCounter("calculateDependencies (indirect)", startTime);
		}

		debug("Found %d total dependencies after %d iterations for change set %s", //$NON-NLS-1$
				dependencies.size(),
				iterations,
				changeSet);

		return dependencies;
	}

	public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, true, null);
		} finally {
			updateExternalCounter("commitHistoricalChangeSet", startTime);
		}
	}
	
	public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalCommitThatReturnsBackgroundJobData(changeSetId, false, null);
		} finally {
			updateExternalCounter("commitChangeSet", startTime);
		}
	}
	
	@Override
	public void commitChangeSetDuringDelivery (String changeSetId, Set<String> conceptsToIgnore,
			DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			internalDeliverThatReturnsBackgroundJobData(changeSetId, false, conceptsToIgnore, deliverSession, deltas);				
		} finally {
			updateInternalCounter("commitChangeSetDuringDelivery", startTime);
		}
	}

	@Override
	public UnReferencedVersionsToConsider internalDeliverThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical,
			Set<String> conceptsToIgnore, DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
    	// Delivery and plain commit share one implementation; the delivery session and deltas are
    	// what set them apart.
    	return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, deliverSession, deltas);				
	}
	

	@Override
	public UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical, Set<String> conceptsToIgnore)
			throws TeamRepositoryException {
		// A null delivery session and null deltas mark a commit that is not part of a delivery.
		return internalCommitThatReturnsBackgroundJobData(changeSetId, isHistorical, conceptsToIgnore, null, null);				
	}

	private UnReferencedVersionsToConsider internalCommitThatReturnsBackgroundJobData(String changeSetId, boolean isHistorical, Set<String> conceptsToIgnore,
			DeliverSession deliverSession,
			Collection<Delta> deltas)
					throws TeamRepositoryException {
		long startTime = startCounter();

		try {
			if (changeSetId == null) {
				throw new TeamRepositoryException("changeSetId is null");
			}

			// Historical commits are accepted only while the server reports migration in progress;
			// otherwise the call fails before anything is read or written.
			if (isHistorical && !isMigrationInProgress()) {
				throw new TeamRepositoryException(
						"This API should be invoked during migration only. Server is not in migration mode");
			}

			// The change set's configuration is read before the transaction. The change set item
			// itself is read again inside the transaction, so the committed-state check is made on
			// the data the update runs against.
			final Configuration configuration = getConfigurationFromCache(changeSetId, "change set configuration", true, false, null);
			UnReferencedVersionsToConsider update = runInTransaction(5, false, false, new ITransactionRunnable<UnReferencedVersionsToConsider>() {

				@Override
				public UnReferencedVersionsToConsider run() throws TeamRepositoryException {
					ChangeSet changeSet = getInternalChangeSet(changeSetId);
					if (changeSet == null) {
						throw new ItemNotFoundException("Change set does not exist: " + changeSetId);
					}
					else if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
						throw new TeamRepositoryException("Change set is already committed: " + changeSet);
					}

					final Configuration parentConfiguration = getConfigurationFromCache(changeSet.getParentStream(),
							"change set parent configuration", true, false, Type.Stream);
					
					UnReferencedVersionsToConsider update = handleParentUpdateForChangeSetDelivery(changeSet, parentConfiguration, configuration, isHistorical, conceptsToIgnore, deliverSession, deltas);
					return update;
				}
			});
			return update;
		} finally {
			updatePrivateCounter("internalCommitThatReturnsBackgroundJobData", startTime);
		}
	}
	
	public String reverseChangeSets(String streamId, Collection<String> changeSetIds, String title) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration stream = getConfigurationFromCache(streamId, "streamId", true, false, Type.Stream);
			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);
			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);

			// Expands the selection's dependers level by level. Every change set that depends,
			// directly or transitively, on a selected one must itself be selected, otherwise the
			// reversal is refused before anything is created.
			while (!dependers.isEmpty()) {
				for (String depender : dependers) {
					if (!validatedChangeSetIds.contains(depender)) {
						throw new TeamRepositoryException("Missing depender: " + depender);
					}
				}
				dependers = getDirectDependers(stream, dependers);
			}

			// For each concept touched by the selected change sets, this holds the version it had
			// before them. A null entry or null version means the concept did not exist before.
			Map<String, VersionInfoInternal> previousVersions = getPreviousVersions(validatedChangeSetIds);

			// Without a title, the current date and time become the title of the reversal change
			// set.
			if (title == null) {
				title = new Date().toString();
			}
			// A new change set is created on the stream to carry the reversal; the selected change
			// sets themselves are left unchanged.
			ChangeSet changeSet = internalCreateChangeSet(streamId, title, null, null, null);
			Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(streamId, previousVersions.keySet(), true, false, true);

            Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
            Set<String> removedConcepts = new HashSet<String>();
            Set<String> ignoredConcepts = new HashSet<String>();

			// Compares each concept's earlier version with the stream's current version. No
			// earlier version but a current one means the concept is removed. An earlier version
			// that differs from the current one, or has no current one, is restored. If both
			// match, nothing is written for that concept.
			for (Map.Entry<String, VersionInfoInternal> previousEntry : previousVersions.entrySet()) {
				String concept = previousEntry.getKey();
				VersionInfoInternal previousVersion = previousEntry.getValue();
				VersionInfoInternal currentVersion = currentVersions.get(concept);
				if (previousVersion == null || previousVersion.version == null) {
					if (currentVersion != null && currentVersion.version != null) {
						removedConcepts.add(concept);
					}
				} else if (currentVersion == null || currentVersion.version == null || !currentVersion.version.equals(previousVersion.version)) {
					addedVersions.put(concept, new VersionInfo(previousVersion.version, previousVersion.storage));
					// A restored version that was ignored keeps that state through the concept
					// filter passed with the update.
					if (previousVersion.ignored) {
						ignoredConcepts.add(concept);
					}
				}
			}

			ConceptFilters conceptFilter = new ConceptFilters(ignoredConcepts, null);
			String changeSetId = internalUpdateConfiguration(changeSet.getId(), addedVersions, removedConcepts, conceptFilter, null);
             
			assert changeSet.getId().equals(changeSetId);
			return changeSetId;
		} finally {
			updateExternalCounter("reverseChangeSets", startTime);
		}
	}
	
	public Collection<String> getDependingChangeSets(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		long startTime = startCounter();
		try {
			Configuration stream = this.getConfigurationFromCache(streamId, "streamId", true, false, Type.Stream);
			Set<String> validatedChangeSetIds = validateChangeSetIds(stream, changeSetIds);
			Set<String> dependers = getDirectDependers(stream, validatedChangeSetIds);
			if (recursive) {
				// With recursive set, dependers are followed to the end of the chain and gathered
				// into one set. Change sets that are part of the input are never reported as
				// dependers.
				for (Set<String> directDependers = dependers; !directDependers.isEmpty(); directDependers = getDirectDependers(stream, directDependers)) {
					for (String directDepender : directDependers) {
						if (!validatedChangeSetIds.contains(directDepender)) {
							dependers.add(directDepender);
						}
					}
				}
			}
			return dependers;
		} finally {
			updateExternalCounter("getDependingChangeSets", startTime);
		}
	}

	// Requires a non-empty collection, no null IDs, change sets that exist, all targeting the
	// given stream, and no duplicates. The first violation throws; nothing is partly accepted.
	private Set<String> validateChangeSetIds(Configuration stream, Collection<String> changeSetIds) throws TeamRepositoryException {
		assert stream != null && stream.isStream();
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
			// Compares item IDs only, so the stream item is not fetched again.
			if (!changeSet.getParentStream().getItemId().equals(stream.getItemId())) {
				throw new TeamRepositoryException("changeSetIds contains the ID of a change set that does not target the stream: " + changeSet);
			}
			// Duplicates are detected on the change set's own ID from the cache, not on the string
			// passed in.
			if (!validatedChangeSetIds.add(changeSet.getId())) {
				throw new TeamRepositoryException("changeSetIds contains a duplicate: " + changeSetId);
			}
		}

		return validatedChangeSetIds;
	}

}
