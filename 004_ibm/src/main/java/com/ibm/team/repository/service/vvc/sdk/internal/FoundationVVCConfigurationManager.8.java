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
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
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

@SuppressWarnings("deprecation")
@Service(configProperties = {
		@ConfigProperty(displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description", name = "repairHistoricVersionMode423843", accessPolicy = AccessPolicy.RESTRICTED, defaultValue = "false", type = "BOOLEAN", required = false, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED)}, requiredServices = { ICounterService.class, IRepositoryItemService.class, IServerQueryService.class, ITransactionService.class, IInternalTransactionService.class,
IContributorService.class, IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class, IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class, IDeliveredChangeService.class, 
IInternalRepositoryItemService.class})
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
	private final static IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$

	private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

    private LocalConfigMgmtCacheManager cacheManager;
    private ConfigurationUpdateLockManager lockManager;

	
    // The filter matches current versions of one configuration created at or after the given time.
    // The argument order must be configuration handle, then timestamp, and the selection order
    // fixes the column indices read at 110 to 116: 0 concept, 1 version, 2 storage, 3 change set
    // id, 4 deleted.
    private IDataQuery getDataQueryVersionsByConfigurationAndModified() {
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		query.filter(
				model.configuration()._eq(query.newItemHandleArg())
				  ._and(model.creationTime()._gtOrEq(query.newDateTimeArg()))
				  ._and(model.current()._isTrue()));
		query.select(new ISelectionElement[] {
			model.concept(),
			model.version(),
			model.storage(),
			model.changeSet().id(),
			model.deleted()
		});
		return query;
	}
    
    private Map<String, IVersionInfo2> queryForRecentVersions(Configuration configuration, long sinceTimestamp) throws TeamRepositoryException {
		Timestamp since = new Timestamp(sinceTimestamp);
    	IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(), new Object[] { configuration.getItemHandle(), since });
    	try {
    		Map<String, IVersionInfo2> conceptMap = new HashMap<String, IVersionInfo2>();
    		while (result.hasNext()) {
    			IDataRow row = result.nextDataRow();
    			boolean deleted = row.getBoolean(4);
    			if (LOGGER.isDebugEnabled()) {
    				debug("VersionsByConfigurationAndModified - concept: %s | version: %s | storage: %s | changeSet: %s | isDeleted: %s", row.getString(0), row.getString(1), row.getString(2), row.getString(3), deleted); //$NON-NLS-1$
    			}
    			// Versions marked as delete are "invalid"
    			VersionInfo2 versionInfo = new VersionInfo2(deleted ? null : row.getString(1), deleted ? null : row.getString(2), row.getString(3));
    			// Rows are keyed by concept. If a concept appears in more than one row, the last
    			// row read replaces the earlier ones.
    			conceptMap.put(row.getString(0), versionInfo);
    		}
    		return conceptMap;
    	} finally {
    		// Close the result even when reading a row fails.
    		result.close();
    	}
    }


	// The changeSetId array is an output parameter. Its first slot receives the id of the change
	// set used, so it must have length of at least one.
	private IChangeSetHandle handleChangeSet(Configuration configuration, String title, Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
		IChangeSetHandle changeSetHandle = null;
		// A change set configuration must already have its change set in the cache. Any other
		// configuration gets a new implicit change set, saved as committed.
		if (configuration.isChangeSet()) {
			ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
			if (changeSet == null) {
				throw new TeamRepositoryException("There is no explicit changeset associated with this change set configuration: " + configuration.getId());
			}
			changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
			changeSetId[0] = changeSet.getId();
		} else {
			String changeSetTitle = null;
			if (title == null) {
				// With no title, the title is built from the creation time, so creationTime must
				// not be null on this path.
				changeSetTitle = new StringBuilder().append("Implicit changeset generated by system ").append(creationTime.toString()).toString(); //$NON-NLS-1$
			} else {
				changeSetTitle = title;
			}			
			ChangeSet changeSet = (ChangeSet)ChangeSet.ITEM_TYPE.createItem();
			// The id has the form <public repository URL>cm/changeset/<item uuid>, so it is unique
			// per created item.
			String id = new StringBuilder().append(getPublicRepositoryURL()).append("cm/changeset/").append(changeSet.getItemId().getUuidValue()).toString(); //$NON-NLS-1$
			changeSet.setId(id);
			changeSetId[0] = changeSet.getId();
			changeSet.setCreationTime(creationTime);
			// With a null creator, the creator field is left unset.
			if(creator != null) {
				changeSet.setCreator(creator);
			}
			changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
		}
		return changeSetHandle;
	}

	private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime, Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
		// With nothing to add, the given oldest time is returned unchanged and no locks are taken.
		if (addedVersions == null || addedVersions.isEmpty()) {
			return oldestTime;
		}

		Timestamp resultOldestTime = oldestTime;
		// acquire lock for version update to be done
		Map<String, ConfigurationUpdateLockManager.ConceptConfigTuple> locks = lockManager.acquireLocks(addedVersions.keySet(), configuration.getId());
		try {
			Map<String, VersionInfoInternal> latestCurrentVersions = Collections.emptyMap();
			if (!addedVersions.isEmpty()) {
			    // The size is only an initial capacity hint. The set and map grow as needed.
			    Set<String> concepts = new HashSet<String>(addedVersions.size() / 2);			
			    for (String concept : addedVersions.keySet()) {
			        if (localUpdatesInConfig.get(concept) == null) {
			            concepts.add(concept);
			        }
			    }
			    if (!concepts.isEmpty()) {
			        // Null cache values are dropped below, so a missing key in
			        // latestCurrentVersions means no known current version for that concept.
			        Map<String, VersionInfoInternal> tempCurrentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configuration.getId(), concepts, true, false, true);
			        if (!tempCurrentVersions.isEmpty()) {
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
			// set newly added versions in current configuration version item
			for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {

				String concept = addedVersionEntry.getKey();
				IVersionInfo versionInfo = addedVersionEntry.getValue();
				if (concept == null) {
					error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
					continue;
				}
				// Entries with a null version or storage are logged and skipped rather than
				// failing the whole update.
				if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null) {
					error("The added version info received in update configuration is null"); //$NON-NLS-1$
					continue;
				}

				// for change set configuration versions, do not update a concept if it's already updated to the same active version
				VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);
				// In a change set configuration, an unchanged version is skipped only if the
				// concept-to-configuration cache also holds an entry. Without that entry, a new
				// version is still written.
				if (configuration.isChangeSet() && currentVersionForConcept != null && currentVersionForConcept.version.equals(versionInfo.getVersion())) {
					VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(concept, configuration);
					if (versionInfoInternal != null) {
						if (LOGGER.isDebugEnabled()) {
							debug(" The concept %s is already up to date", concept); //$NON-NLS-1$
							debug(" The current active version is %s", currentVersionForConcept.getVersion()); //$NON-NLS-1$
						}
						continue;
					}
				}

		        // create a version for this change set for this concept
		        Version version = (Version)VERSION_ITEM_TYPE.createItem();
		        version.setContextId(IContext.PUBLIC);
				version.setConfiguration(configuration);
				version.setConcept(concept);
				version.setCurrent(true);
				version.setInternal(false); // just init to false
				version.setIgnored(false); // just init to false
		        // Migrated versions keep their own creation time, creator, unreferenced flag and
		        // deleted state. A deleted migrated version stores the deleted marker instead of
		        // the given version and storage.
		        if (versionInfo instanceof MigrationVersionInfo) {
		        	MigrationVersionInfo imvi = (MigrationVersionInfo)versionInfo;
		        	version.setCreationTime(imvi.getCreationTime());
		        	version.setCreator(imvi.getCreator());
		        	// The unreferenced value, set by a migration.
		        	version.setUnreferenced(imvi.isUnreferenced());
		        	boolean deleted = imvi.isDeleted();
		        	version.setDeleted(deleted);
		        	if (deleted) {
		        		version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
		        		version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
		        	} else {
		        		version.setVersion(versionInfo.getVersion());
		        		version.setStorage(versionInfo.getStorage());
		        	}
		        } else {
		        	version.setVersion(versionInfo.getVersion());
		        	version.setStorage(versionInfo.getStorage());
		        	// Non-migrated versions are stamped with this update's time and the
		        	// authenticated contributor, and are never deleted.
		        	version.setCreationTime(creationTime);
		        	version.setCreator(getAuthenticatedContributor());
		        	version.setDeleted(false);
		        }
		        // The internal and ignored flags stay false unless a filter is given.
		        if (conceptFilter != null) {
		        	version.setInternal(conceptFilter.isConceptInternal(concept));
		        	version.setIgnored(conceptFilter.isConceptIgnored(concept));
		        }
		        // Internal versions are never attached to a change set, even when a handle exists.
		        if (!version.isInternal() && changeSetHandle != null) {
		        	// internal versions get no owning changeset
		        	version.setChangeSet(changeSetHandle);
		        }

		        VersionHandle newVersionHandle = null;
		        
		        try {

			        // A concept already updated earlier in this configuration takes its previous
			        // version from localUpdatesInConfig. Only concepts without such an entry were
			        // looked up in the cache at 172, so the two sources never overlap.
			        VersionInfoInternal prevVersion = localUpdatesInConfig.get(concept);
					if (prevVersion != null) {
		        		currentVersionForConcept = prevVersion;
		        	} else {
			        	currentVersionForConcept = latestCurrentVersions.get(concept);
			        }
		        	Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(concept);
		        	resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
			        
					newVersionHandle = saveVersion(version);
		        } finally {
		        	// Remove the lock from the map before releasing it. The outer finally then
		        	// releases only the locks not yet handed back, so no lock is released twice,
		        	// and locks for concepts skipped or not yet reached are still freed if an
		        	// exception stops the loop.
		        	ConfigurationUpdateLockManager.ConceptConfigTuple lock = locks.remove(concept);
		        	lockManager.releaseLock(lock);
		        }

	        	// saveVersion either returns a handle or throws, so newVersionHandle is non-null
	        	// here. Recording the saved version lets later concepts and later calls in this
	        	// update treat it as the previous version.
	        	localUpdatesInConfig.put(version.getConcept(),
						new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));
			}
		} finally {
			lockManager.releaseLocks(locks.values());
		}
		
		return resultOldestTime;
	}

	private Version saveVersion(Version version) throws TeamRepositoryException {
		// The current uuid is set before every save, both here and in saveVersionInTxn.
		version.setCurrentUuid();
		try {
			return (Version) getRepositoryItemService().saveItem(version);
		} catch (InternalRepositoryException exception) {
			Throwable cause = exception.getCause();
			// The database allows only one current version per concept and configuration. When two
			// updates create a current version for the same concept at once, the loser gets an
			// integrity violation, which is reported as StaleDataException so the caller can treat
			// it as a concurrent change instead of an internal failure.
			if (isSQLIntegrityConstraintViolationException(cause) ) {
				// concurrent creations of current=true caused an error by the database 'only one true value for concept per configuration'
				throw new StaleDataException(cause);
			}
			// Any other repository failure is rethrown unchanged.
			throw exception;
		}
	}

	private boolean isSQLIntegrityConstraintViolationException(Throwable exception) {
		if (exception instanceof SQLException) {
			// What counts as an integrity violation depends on the database vendor, so the active
			// database provider decides.
			IDbProvider dbProvider = ((IComponentMetadataProviderManagerService)getService(IComponentMetadataProviderManagerService.class)).getDbProvider();
			return dbProvider.isIntegrityConstraintViolationException((SQLException)exception);
		}
		return false;
	}
	
	// Unlike saveVersion, a constraint violation is not translated here.
	private VersionHandle saveVersionInTxn(Version version) throws TeamRepositoryException {
		version.setCurrentUuid();
		return (VersionHandle) getRepositoryItemService().saveItemInTxn(version);
	}

	
	private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime, Collection<String> removedConcepts,
			ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, Map<String, VersionInfoInternal> currentVersions, 
			ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
		// With nothing to remove, the given oldest time is returned unchanged.
		if (removedConcepts == null || removedConcepts.isEmpty()) {
			return oldestTime;
		}
		Timestamp resultOldestTime = oldestTime;
		// prepare current configuration version delete items
		for (String removedConcept : removedConcepts) {
			if (removedConcept == null) {
				error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
				continue;
			}
			// for change set configuration versions, do not update a concept if it's already a ghost version
			VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
			// In a change set configuration, a concept whose current version is already the
			// deleted marker is not deleted again, but only when the concept-to-configuration
			// cache holds an entry for it.
			if (configuration.isChangeSet() && LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept) ) {
				VersionInfoInternal versionInfoInternal = cacheManager.getConceptToConfigVersionCache().getVersionInfoInternal(removedConcept, configuration);
				if (versionInfoInternal != null) { // cache value updated?
					continue;
				}
			}
	        // create a version for this change set for this concept
	        Version version = (Version)VERSION_ITEM_TYPE.createItem();
	        version.setContextId(IContext.PUBLIC);
			version.setConfiguration(configuration);
			version.setConcept(removedConcept);
			// A removal is stored as a new current version carrying the deleted marker's version
			// and storage with deleted set to true, not as a deletion of the item.
			version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
			version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
			version.setCurrent(true);
			version.setDeleted(true);
			version.setCreationTime(creationTime);
			version.setCreator(getAuthenticatedContributor());
			version.setInternal(false); // just init to false
			version.setIgnored(false); // just init to false
	        if (conceptFilter != null) {
	        	version.setInternal(conceptFilter.isConceptInternal(removedConcept));
	        	version.setIgnored(conceptFilter.isConceptIgnored(removedConcept));
	        }
	        if (!version.isInternal() && changeSetHandle != null) {
	        	// internal versions get no owning changeset
	        	version.setChangeSet(changeSetHandle);
	        }
	        
	        VersionHandle newVersionHandle = null;
			// For removals, each concept is locked on its own, and its current version is read
			// from the cache while the lock is held, not from currentVersions.
			ConfigurationUpdateLockManager.ConceptConfigTuple key = lockManager.acquireLock(removedConcept, configuration.getId());
			try {
				currentVersionForConcept = cacheManager.getCurrentVersionForConcept(configuration.getId(), removedConcept);
				Version prevMergeVersion = previousMergeVersions == null ? null : previousMergeVersions.get(removedConcept);
		        resultOldestTime = handlePreviousVersion(currentVersionForConcept, prevMergeVersion, version, configuration, resultOldestTime);
				
				newVersionHandle = saveVersion(version);
			} finally {
				lockManager.releaseLock(key);
			}
			
        	// Record the removal so that later updates in this configuration see the deleted
        	// marker as the previous version.
        	localUpdatesInConfig.put(version.getConcept(),
					new VersionInfoInternal(version.getVersion(), version.getStorage(),
							version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal(), version.isIgnored()));					
		}		
		return resultOldestTime;
	}

	@Override
	public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title) throws TeamRepositoryException {
		// The counter is updated even when the update throws.
		long start=startCounter();
		try {
			return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
		}finally {
			updateInternalCounter("internalUpdateConfiguration",start);	 //$NON-NLS-1$
		}
	}

	// The change set creation time and creator are passed as null from the public overload.
	private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {
		UnReferencedVersionsToConsider result = internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, null, title, false, changeSetCreationTime, changeSetCreator);
		// With no update result, no change set id is returned.
		return result != null ? result.changeSetId : null;
	}

	@Override
	public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, 
			ConceptFilters conceptFilter, Map<String, Version> previousMergeVersions, String title, boolean isUpdateDuringDelivery) throws TeamRepositoryException {
		long start=startCounter();
		try {
			return internalUpdateThatReturnsBackgroundJobData(configurationId, addedVersions, removedConcepts, conceptFilter, previousMergeVersions, title, isUpdateDuringDelivery, null, null);
		}finally {
			updateInternalCounter("internalUpdateThatReturnsBackgroundJobData",start);	 //$NON-NLS-1$
		}
	}
}
