package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.JazzLog;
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
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo2;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Service(requiredServices = { 
		ICounterService.class,
		IInternalVVCConfigurationCacheService.class,
		IVVCConfigurationCacheService.class,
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
		IInternalRepositoryItemService.class },
		configProperties = { @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false",
				required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
				displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
				description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. " +
		"The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. " +
		"See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and " +		
		"<link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends
		AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE
			.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(),
					"com.ibm.team.vvc"); //$NON-NLS-1$

	private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

	private LocalConfigMgmtCacheManager cacheManager;

	private ConfigurationUpdateLockManager lockManager;

	// The query returns current versions of one configuration created at or after a given time.
	// The selected columns, in order, are: concept, version, storage, change set id and deleted
	// flag; queryForRecentVersions reads them by these positions.
	private  IDataQuery getDataQueryVersionsByConfigurationAndModified() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		query.filter(model.configuration()._eq(query.newItemHandleArg())
						._and(model.creationTime()._gtOrEq(query
								.newDateTimeArg())).
								_and(model.current()._isTrue()));
		query.select(new ISelectionElement[] {
		model.concept(),
		model.version(),
		model.storage(),
		model.changeSet().id(),
		model.deleted() });
		return query;
	}

	// Maps each concept to its most recent current version since sinceTimestamp, a millisecond
	// epoch value. If several rows share a concept, the last row read wins. The result is closed
	// even when reading a row fails.
	private Map<String, IVersionInfo2> queryForRecentVersions(Configuration configuration, long sinceTimestamp)
			throws TeamRepositoryException {

		Timestamp since = new Timestamp(sinceTimestamp);

		IDataQueryResult result = getServerQueryService().queryData(
				getDataQueryVersionsByConfigurationAndModified(),
				new Object[] { configuration.getItemHandle(), since  });
		try {
			Map<String, IVersionInfo2> conceptMap = new HashMap<String, IVersionInfo2>();
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();
				boolean deleted = row.getBoolean(4);
				if (LOGGER.isDebugEnabled()) {
					debug("VersionsByConfigurationAndModified - concept: %s | version: %s | storage: %s | changeSet: %s | isDeleted: %s", 
							row.getString(0), row.getString(1), row.getString(2), row.getString(3), deleted);
				}
				
				// A deleted row keeps only its change set id; version and storage are null.
				VersionInfo2 versionInfo = new VersionInfo2(deleted ? null : row.getString(1),
						deleted ? null : row.getString(2), row.getString(3)); // version and storage are null when deleted
				conceptMap.put(row.getString(0), versionInfo);
			}

			return conceptMap;
		} finally {
			result.close();
		}
	}
	
	// Returns the change set handle for this update and writes its id into changeSetId[0], which
	// works as an output parameter. A change set configuration must already have its change set in
	// the cache, or the call fails. Any other configuration gets a new committed change set,
	// titled with the creation time when no title is given.
	private IChangeSetHandle handleChangeSet(Configuration configuration, String title,
			Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
		
		IChangeSetHandle changeSetHandle = null;
		
		if (configuration.isChangeSet()) {
			// find changeset by configuration id
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
			if (changeSet == null) {
				throw new TeamRepositoryException(
						"There is no explicit changeset associated with this change set configuration: " //$NON-NLS-1$
								+ configuration.getId());
			}
			changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
			changeSetId[0] = changeSet.getId();

		} else {
			String changeSetTitle = null;
			if (title == null) {
				changeSetTitle = "Implicit changeset generated by system " + creationTime.toString(); //$NON-NLS-1$
			} else {
				changeSetTitle = title;
			}

			ChangeSet changeSet = (ChangeSet) (ChangeSet.ITEM_TYPE.createItem());
			// The change set id is the public repository URL followed by "cm/changeset/" and the
			// new item's UUID.
			String id = getPublicRepositoryURL()+"cm/changeset/"+changeSet.getItemId().getUuidValue(); //$NON-NLS-1$
			changeSet.setId(id);
			changeSetId[0]=changeSet.getId();
			changeSet.setCreationTime(creationTime);
			if (creator != null) {
				changeSet.setCreator(creator);
			}
			
			changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
		}

		return changeSetHandle;
	}

	@SuppressWarnings("nls")
	private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime,
			Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions,
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, 
			Timestamp oldestTime)
			throws TeamRepositoryException {

		// handle added
		if (addedVersions != null && !addedVersions.isEmpty()) {
			// Holds the oldest time reported by handlePreviousVersion across all added concepts;
			// it is returned unchanged when nothing is added.
			Timestamp resultOldestTime = oldestTime;
			
			//Since we are going to update the configuration, first we need to acquire the locks for the concepts we want
			//to update
			Map<String, ConfigurationUpdateLockManager.ConceptConfigTuple> locks =
				lockManager.acquireLocks(addedVersions.keySet(), configuration.getId());				
			
			// Each lock is removed from the map as soon as its concept is saved, so the outer
			// finally releases only the locks still held after a skip, continue or exception.
			try{
				//We already have the lock for all of the concepts we will lock in this transaction
				Map<String, VersionInfoInternal> latestCurrentVersions = Collections.emptyMap();
				if (!addedVersions.isEmpty()) {
					/* Get current versions from the cache manager for the concepts
					   not yet updated in this session.
					 */

					Set<String> concepts = new HashSet<String>(addedVersions.size() / 2);

					// Concepts already written earlier in this session are looked up in
					// localUpdatesInConfig instead, so the cache is queried only for concepts not
					// yet touched.
					for (String concept : addedVersions.keySet()) {
						// exclude those already dealt with in the same session
						if (localUpdatesInConfig.get(concept) == null)
							concepts.add(concept);
					}

					if (!concepts.isEmpty()) {
						Map<String, VersionInfoInternal> tempCurrentVersions =
							cacheManager.getInternalCurrentVersionsForConcepts(configuration.getId(), concepts, true, false, true);
						// The cache lookup can return null values for concepts with no current
						// version; those are dropped so a missing entry and a null entry mean the
						// same thing below.
						if (!tempCurrentVersions.isEmpty()) {
							/* filter out null entries */
							latestCurrentVersions = new HashMap<String, VersionInfoInternal>(tempCurrentVersions.size() / 2);
							for (Map.Entry<String, VersionInfoInternal> currentVersionEntry : tempCurrentVersions.entrySet()) {
								VersionInfoInternal versionInfo = currentVersionEntry.getValue();
								if (versionInfo != null) {
									latestCurrentVersions.put(currentVersionEntry.getKey(), versionInfo);
								}
							}
						}
					}
				}

				// go
				for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {
					String concept = addedVersionEntry.getKey();
					IVersionInfo versionInfo = addedVersionEntry.getValue();

					// Null concepts and incomplete version infos are logged and skipped rather
					// than failing the whole update.
					if (concept == null) {
						error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
						continue;
					}

					if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
						error("The added version info received in update configuration is null"); //$NON-NLS-1$
						continue;
					}

					VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);
					// In a change set configuration, re-adding the version that is already active
					// is skipped, but only if the concept is also found in the
					// concept-to-configuration cache; otherwise a new version row is still
					// written.
					if (configuration.isChangeSet() && currentVersionForConcept != null
							&& currentVersionForConcept.version.equals(versionInfo.getVersion())) {
						// the add version does not change the active version; skip it if the concept is already in the configuration
						
						// we use conceptToConfigVersionCache to check if a concept is in the configuration. 
						VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(concept, configuration);
						
						if( versionInfoInternal != null){
							if (LOGGER.isDebugEnabled()) {
								debug(" The concept %s is already up to date", concept);//$NON-NLS-1$
								debug(" The current active version is %s", currentVersionForConcept.getVersion());//$NON-NLS-1$
							}

							continue;
						}
					}

					Version version = (Version) (VERSION_ITEM_TYPE.createItem());
					version.setContextId(IContext.PUBLIC);
					version.setConfiguration(configuration);
					version.setConcept(concept);
					version.setCurrent(true);
					version.setInternal(false);
					version.setIgnored(false);
					
					// Migration version infos carry their own creation time, creator and
					// unreferenced and deleted flags; a deleted one stores the deleted marker's
					// version and storage instead of the values passed in.
					if (versionInfo instanceof MigrationVersionInfo) {
						MigrationVersionInfo imvi = (MigrationVersionInfo) versionInfo;
						
						// creation time and creator come from the migration version info
						version.setCreationTime(imvi.getCreationTime());
						version.setCreator(imvi.getCreator());
						
						// copy over unreferenced flag
						version.setUnreferenced(imvi.isUnreferenced());
						
						// copy over deleted flag
						boolean deleted = imvi.isDeleted();
						version.setDeleted(deleted);
						if (deleted) {
							// if deleted, set deleted marker
							version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
							version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
						} else {
							// not deleted
							version.setVersion(versionInfo.getVersion());
							version.setStorage(versionInfo.getStorage());
						}
						
					} else {
						// creation time and creator come from server information for "normal" version event flow
						version.setVersion(versionInfo.getVersion());
						version.setStorage(versionInfo.getStorage());
						version.setCreationTime(creationTime);
						version.setCreator(getAuthenticatedContributor());
						version.setDeleted(false);
					}
					
					// Without a concept filter every version stays non-internal and non-ignored,
					// as set above.
					if (conceptFilter != null) {
						version.setInternal(conceptFilter.isConceptInternal(concept));
						version.setIgnored(conceptFilter.isConceptIgnored(concept));
					}
					// do not attach the changeset if it's an internal concept
					if (!version.isInternal() && changeSetHandle != null) {
						version.setChangeSet(changeSetHandle);
					}

					VersionHandle newVersionHandle = null;
					try {
						// A concept updated earlier in this session takes its previous version
						// from the session map, because the cache may not yet reflect that write.
						VersionInfoInternal prevVersion = localUpdatesInConfig.get(concept);
						if (prevVersion != null) {
							// concept has already received an add or update (within the current session)
							currentVersionForConcept = prevVersion;
						} else {
							// first update of this concept in the session: use the version fetched above
							currentVersionForConcept = latestCurrentVersions.get(concept);
						}
						Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(concept);
						resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);

						newVersionHandle = saveVersion(version);
					} finally {
						//Release the lock so that update configuration on other addedConcepts can have the lock
						ConfigurationUpdateLockManager.ConceptConfigTuple lock = locks.remove(concept);
						lockManager.releaseLock(lock);
					}

					// add to update map
					localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(),
							version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));
				}
				return resultOldestTime;
			}finally{
				lockManager.releaseLocks(locks.values());
			}
		}
		return oldestTime;
	}

	// Marks the version as current and saves it. A database integrity constraint violation during
	// the save is turned into a StaleDataException, so that runInTransaction can treat it as stale
	// data and retry when stale data retries are enabled; other failures are rethrown as they are.
	private Version saveVersion(Version version) throws TeamRepositoryException {
		version.setCurrentUuid();
		try {
			return getRepositoryItemService().saveItem(version);
		} catch (InternalRepositoryException exception) {
			// An integrity constraint violation is reported as a stale data exception.
			Throwable cause = exception.getCause();
			if (isSQLIntegrityConstraintViolationException(cause)) {
				throw new StaleDataException(cause);
			} else {
				throw exception;
			}
		}
	}
	
	// Only SQL exceptions are checked, and the database provider decides whether the error is a
	// constraint violation.
	private boolean isSQLIntegrityConstraintViolationException(Throwable exception) {
		if (exception instanceof SQLException){
			IDbProvider dbProvider = getService(IComponentMetadataProviderManagerService.class).getDbProvider();
			return dbProvider.isIntegrityConstraintViolationException((SQLException)exception);
		}
		return false;
	}

	@SuppressWarnings("unused")
	private VersionHandle saveVersionInTxn(Version version)
			throws TeamRepositoryException {
		version.setCurrentUuid();
		return (VersionHandle) getRepositoryItemService().saveItemInTxn(
				version);
	}

	// Writes a deleted-marker version for each removed concept and returns the oldest time
	// reported by handlePreviousVersion, or oldestTime when there is nothing to remove.
	private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions,
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle,
			Timestamp oldestTime)
			throws TeamRepositoryException {
		if (removedConcepts != null && !removedConcepts.isEmpty()) {

			Timestamp resultOldestTime = oldestTime;
			for (String removedConcept : removedConcepts) {
				if (removedConcept == null) {
					error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
					continue;
				}

				VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
				// In a change set configuration, removing a concept that is already deleted is
				// skipped only when the concept is also found in the concept-to-configuration
				// cache.
				if (configuration.isChangeSet()) {
					if (LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept)) {
						// the remove does not change the active version; skip it if the concept is already in the configuration
						 
						// we use conceptToConfigVersionCache to check if a concept is in the configuration. 
						VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(removedConcept, configuration);
						
						if( versionInfoInternal != null)
							continue;
					}					
				}

				Version version = (Version) (VERSION_ITEM_TYPE.createItem());
				version.setContextId(IContext.PUBLIC);
				version.setConfiguration(configuration);
				version.setConcept(removedConcept);
				version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
				version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
				version.setCurrent(true);
				version.setDeleted(true);
				version.setCreationTime(creationTime);
				version.setCreator(getAuthenticatedContributor());
				version.setInternal(false);
				version.setIgnored(false);
				if (conceptFilter != null) {
					version.setInternal(conceptFilter.isConceptInternal(removedConcept));
					version.setIgnored(conceptFilter.isConceptIgnored(removedConcept));
				}
				// do not attach the changeset if it's an internal concept
				if (!version.isInternal() && changeSetHandle != null) {
					version.setChangeSet(changeSetHandle);
				}
				VersionHandle newVersionHandle = null;
				// Unlike the add path, each removed concept is locked on its own, and its current
				// version is read again under the lock, replacing the value checked above.
				ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(removedConcept, configuration.getId());
				try{
					// fetch the current version of the concept while holding the lock
					currentVersionForConcept = 
						cacheManager.getCurrentVersionForConcept(configuration.getId(), removedConcept);

					Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(removedConcept);

					resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
					newVersionHandle = saveVersion(version);
				}finally{
					lockManager.releaseLock(key);
				}

				// add the update configuration in current session to a map
				localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), 
						version.isInternal(), version.isIgnored()));
			}
			return resultOldestTime;
		}
		return oldestTime;
	}

    /**
     * Updates the configuration.
     *
     * @return the id of the change set used, or null
     */
	@Override
	public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			String title) throws TeamRepositoryException {

		// Times the call and updates the counter even when the update throws.
		long start = startCounter();
		try {
			return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
		} finally {
			updateInternalCounter("internalUpdateConfiguration", start); //$NON-NLS-1$
		}
	}

	private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions,
			Collection<String> removedConcepts, ConceptFilters conceptFilter,
			String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {

		UnReferencedVersionsToConsider result = internalUpdateThatReturnsBackgroundJobData(configurationId,
				addedVersions, removedConcepts, conceptFilter, null, title, false, changeSetCreationTime, changeSetCreator);
		// A null result means no change set id is reported.
		return result!=null ? result.changeSetId : null;
	}

    /**
     * Updates the configuration and returns the data for the background job.
     */
	@Override
	public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
			Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter,
			Map<String, Version> previousMergeVersions, String title,
			boolean isUpdateDuringDelivery) throws TeamRepositoryException {

		long start = startCounter();
		try {
			return internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, previousMergeVersions, title, isUpdateDuringDelivery, null, null);
		} finally {
			updateInternalCounter("internalUpdateThatReturnsBackgroundJobData", start); //$NON-NLS-1$
		}
	}

    // Runs the runnable in a transaction, retrying up to maxRetries times on retryable database
    // failures, and on stale data only when retryOnStaleData is set. retryCount starts at -1, so
    // the first failure makes it 0; with maxRetries 2 the runnable runs at most three times when
    // rethrowIfMaxRetriesReached stops once the count reaches the limit. A negative limit is
    // rejected before any attempt.
    private <T> T runInTransaction(int maxRetries, boolean retryOnStaleData,
            boolean readOnly, ITransactionRunnable<T> runnable)
            throws TeamRepositoryException {
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be at least 0"); //$NON-NLS-1$
        }

        int retryCount = -1;
        while (true) {
            try {
                return getTransactionService().runInTransaction(
                        readOnly, runnable);
            } catch (StaleDataException e) {
                if (!retryOnStaleData) {
                    debug("Rethrowing after %d retries: %s", retryCount + 1, e); //$NON-NLS-1$
                    throw e;
                }
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, e);
            } catch (RetryableDatabaseException e) {
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, e);
            } catch (UncheckedRepositoryException e) {
                // A retryable database failure can arrive wrapped in an
                // UncheckedRepositoryException; only its cause decides whether to retry, and any
                // non-retryable cause is rethrown unwrapped at once.
                TeamRepositoryException cause = e.getCause();
                if (cause == null) {
                    throw new TeamRepositoryException(
                            "UncheckedRepositoryException has no cause", e); //$NON-NLS-1$
                }
                if (!(cause instanceof RetryableDatabaseException)) {
                    debug("Rethrowing non-retryable after %d retries: %s", //$NON-NLS-1$
                            retryCount + 1, cause);
                    throw cause;
                }
                rethrowIfMaxRetriesReached(++retryCount, maxRetries, cause);
            }
        }
    }

}
