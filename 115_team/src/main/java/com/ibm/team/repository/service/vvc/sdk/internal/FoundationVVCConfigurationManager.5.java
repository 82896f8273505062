package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.ConceptToVersionInfoCache;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EObject;

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    public static final String PRIVATE_CLASS_NAME = IInternalConfigurationManagementService.class.getName() + ".";  //$NON-NLS-1$
    private static final IItemType VERSION_ITEM_TYPE = IItemType.IRegistry.INSTANCE
            .getItemType(VvcmodelPackage.eINSTANCE.getVersion().getName(), "com.ibm.team.vvc"); //$NON-NLS-1$

    Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);

    private LocalConfigMgmtCacheManager cacheManager;

    /// Utility methods ///

    private Map<String, IVersionInfo> queryForRecentVersions(Configuration configuration, long sinceTimestamp) throws TeamRepositoryException {
        Timestamp since = new Timestamp(sinceTimestamp);

        IDataQueryResult result = getServerQueryService().queryData(getDataQueryVersionsByConfigurationAndModified(), new Object[]{configuration.getItemHandle(), since});
        try {
            Map<String, IVersionInfo> conceptMap = new HashMap<String, IVersionInfo>();
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug(new StringBuilder("VersionsByConfigurationAndModified - concept: ").append(row.getString(0)).append(" | version: ").append(row.getString(1)).append(" | storage: ").append(row.getString(2)).append(" | isDeleted: ").append(row.getBoolean(3)).toString());
                // Columns are read by position: 0 is the concept, 1 the version, 2 the storage and
                // 3 the deleted flag. The order must match the select list of the
                // VersionsByConfigurationAndModified query.
                VersionInfo versionInfo = new VersionInfo(row.getString(1), row.getString(2));  // row index 0 is concept id.
                boolean deleted = row.getBoolean(3);
                if(!deleted) {
                	conceptMap.put(row.getString(0), versionInfo);
                }else{
                	// A deleted row maps the concept to null rather than dropping it, so callers
                	// can tell "deleted since the timestamp" apart from "unchanged", where the key
                	// is absent. Because the map is keyed by concept, a later row for the same
                	// concept replaces an earlier one.
                	conceptMap.put(row.getString(0),null);
                }
            }
            return conceptMap;
        }
        finally {
            // The result is closed on every path, including when reading a row throws.
            result.close();
        }
    }

    /**
     * changeSetId is an out-parameter. Its slot 0 receives the id of the change set used, because
     * the return value carries only the handle. A change-set configuration reuses its cached
     * change set, and any other configuration gets a new committed implicit change set.
     */
    private IChangeSetHandle handleChangeSet(Configuration configuration, String title, Timestamp creationTime, String[] changeSetId, IContributorHandle creator) throws TeamRepositoryException {
        IChangeSetHandle changeSetHandle = null;

        if (isChangeSet(configuration)) {
            ChangeSet changeSet = cacheManager.getChangeSetFromCache(configuration.getId());
            // A change-set configuration must already have its change set in the cache. The update
            // is refused rather than creating a second one.
            if (changeSet == null)
                throw new TeamRepositoryException("There is no explicit changeset associated with this change set configuration: " + configuration.getId());  //$NON-NLS-1$
            changeSetHandle = (IChangeSetHandle) changeSet.getItemHandle();
            changeSetId[0] = changeSet.getId();
        }
        else {
            String changeSetTitle = null;
            if (title == null)
                changeSetTitle = "Implicit changeset generated by system " + creationTime.toString();  //$NON-NLS-1$
            else
                changeSetTitle = title;
            ChangeSet changeSet = (ChangeSet) ChangeSet.ITEM_TYPE.createItem();
            // The id is the public repository URL followed by "cm/changeset/" and the item UUID,
            // so it is unique per created item.
            String id = getPublicRepositoryURL() + "cm/changeset/" + changeSet.getItemId().getUuidValue(); //$NON-NLS-1$
            changeSet.setId(id);
            changeSetId[0] = changeSet.getId();
            changeSet.setCreationTime(creationTime);
            if (creator != null) {
            	changeSet.setCreator(creator);
            }
            changeSetHandle = internalPopulateAndSaveChangeSet(changeSet, configuration, changeSetTitle, false, ChangeSetState.COMMITTED_LITERAL);
        }
        return changeSetHandle;
    }

    /**
     * Saves one new current Version per valid added concept and records it in
     * localUpdatesInConfig. Returns the oldest time reported by handlePreviousVersion, starting
     * from oldestTime. Null or empty input leaves oldestTime unchanged.
     */
    private Timestamp handleNewVersions(Configuration configuration, Timestamp creationTime, Map<String, IVersionInfo> addedVersions, ConceptFilters conceptFilter, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
        if (addedVersions == null || addedVersions.isEmpty())
        	return oldestTime;

		Timestamp resultOldestTime = oldestTime; // Need to reassign in the loop

        for (Map.Entry<String, IVersionInfo> addedVersionEntry : addedVersions.entrySet()) {
            String concept = addedVersionEntry.getKey();
            IVersionInfo versionInfo = addedVersionEntry.getValue();
            // Entries with a null concept, version or storage are logged and skipped, not
            // rejected, so the rest of the update still goes through.
            if (concept == null)
                LOGGER.error("The added concept URL received in update configuration is null"); //$NON-NLS-1$
            else if (versionInfo == null || versionInfo.getVersion() == null || versionInfo.getStorage() == null)
                LOGGER.error("The added version info received in update configuration is null"); //$NON-NLS-1$
            else {
            	VersionInfoInternal currentVersionForConcept = currentVersions.get(concept);

                // In a change set, a concept already cached at the same version gets no new version.
        		if (isChangeSet(configuration) && null != currentVersionForConcept && currentVersionForConcept.version.equals(versionInfo.getVersion())){
        			ConceptToVersionInfoCache cache = cacheManager.getConceptToVersionCache(configuration);
        			
        			VersionInfoInternal versionInfoInternal = cache.get(concept);
        			
        			if(null != versionInfoInternal) {
        				if (LOGGER.isDebugEnabled()) {
        					LOGGER.debug(" The concept " + concept + " is already up to date"); //$NON-NLS-1$ //$NON-NLS-2$
        					LOGGER.debug(" The current active version is " + currentVersionForConcept.getVersion()); //$NON-NLS-1$
        				}
        				continue;
        			}
        		}
               	
                Version version = (Version) VERSION_ITEM_TYPE.createItem();
                version.setContextId(IContext.PUBLIC);
                version.setConfiguration(configuration);
                version.setConcept(concept);
                version.setCurrent(true);
                version.setInternal(false); // default to non-internal
                version.setIgnored(false);

                // Migration input keeps its own creation time, creator, unreferenced flag and
                // deleted flag. A deleted migrated entry stores the deleted marker instead of the
                // given version and storage.
                if (versionInfo instanceof MigrationVersionInfo) {
                    MigrationVersionInfo imvi = (MigrationVersionInfo) versionInfo;

                    version.setCreationTime(imvi.getCreationTime());
                    version.setCreator(imvi.getCreator());
                    version.setUnreferenced(imvi.isUnreferenced());

                    boolean deleted = imvi.isDeleted();
                    version.setDeleted(deleted);
                    if (deleted) {
                        version.setVersion(LocalConfigMgmtCacheManager.DELETED_MARKER.getVersion());
                        version.setStorage(LocalConfigMgmtCacheManager.DELETED_MARKER.getStorage());
                    }
                    else {
                        version.setVersion(versionInfo.getVersion());
                        version.setStorage(versionInfo.getStorage());
                    }
                }
                else {
                    version.setVersion(versionInfo.getVersion());
                    version.setStorage(versionInfo.getStorage());

                    // Ordinary additions are stamped with the shared update time and the calling
                    // contributor, so every version in one update has the same creation time.
                    version.setCreationTime(creationTime);
                    version.setCreator(this.getAuthenticatedContributor());
                    version.setDeleted(false);
                }

                // Without a filter, versions stay non-internal and not ignored, as set above.
                if (conceptFilter != null) {
                    version.setInternal(conceptFilter.isConceptInternal(concept));
                    version.setIgnored(conceptFilter.isConceptIgnored(concept));
                }

                // Internal versions are never attached to a change set.
                if (!version.isInternal()) {
                    if (changeSetHandle != null)
                        version.setChangeSet(changeSetHandle);
                }

                // If there is a previous version for this concept make sure that it this
                // version is marked as not current
                resultOldestTime = handlePreviousVersion(currentVersionForConcept, configuration.getItemId(), resultOldestTime, version, isOpenChangeSet(configuration));
                VersionHandle newVersionHandle = getRepositoryItemService().saveItem(version);

                // The new item id is only known after saveItem, so the cache entry is built from
                // the saved handle.
                localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal()));
            }
        }   
        return resultOldestTime;
    }

    /**
     * Writes one deleted, current Version per removed concept, mirroring handleNewVersions. Null
     * concepts are logged and skipped.
     */
    private Timestamp handleRemovedConcepts(Configuration configuration, Timestamp creationTime, Collection<String> removedConcepts, ConceptFilters conceptFilter, Map<String, VersionInfoInternal> currentVersions, ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig, IChangeSetHandle changeSetHandle, Timestamp oldestTime) throws TeamRepositoryException {
        if (removedConcepts == null || removedConcepts.isEmpty())
        	return oldestTime;
        
		Timestamp resultOldestTime = oldestTime; // Need to reassign in the loop

        for (String removedConcept : removedConcepts) {
            if (removedConcept == null) {
                LOGGER.error("The removed concept URL received in update configuration is null"); //$NON-NLS-1$
            }
            else {
            	
                VersionInfoInternal currentVersionForConcept = currentVersions.get(removedConcept);
                
            	// Similar to the handleNewVersions, when dealing with changesets.
                if (isChangeSet(configuration) && LocalConfigMgmtCacheManager.DELETED_MARKER.equals(currentVersionForConcept)){
        			ConceptToVersionInfoCache cache = cacheManager.getConceptToVersionCache(configuration);
        			VersionInfoInternal versionInfoInternal = cache.get(removedConcept);
        			
        			if(null != versionInfoInternal) continue;
                }

                Version version = (Version) VERSION_ITEM_TYPE.createItem();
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

                if (!version.isInternal()) {
                    if (changeSetHandle != null)
                        version.setChangeSet(changeSetHandle);
                }

                resultOldestTime = handlePreviousVersion(currentVersionForConcept, configuration.getItemId(), resultOldestTime, version, isOpenChangeSet(configuration));
                VersionHandle newVersionHandle = getRepositoryItemService().saveItem(version);

                localUpdatesInConfig.put(version.getConcept(), new VersionInfoInternal(version.getVersion(), version.getStorage(), version.getCreationTime(), newVersionHandle.getItemId(), version.isInternal()));
            }
        }
        return resultOldestTime;
    }

    /// API methods ///

    @Override
    public String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title) throws TeamRepositoryException {
        return internalUpdateConfiguration(configurationId, addedVersions, removedConcepts, conceptFilter, title, null, null);
    }

    private String internalUpdateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts, ConceptFilters conceptFilter, String title, Timestamp changeSetCreationTime, IContributorHandle changeSetCreator) throws TeamRepositoryException {
        long start = startCounter();
        UnReferencedVersionsToConsider result = this.internalUpdateThatReturnsBackgroundJobData(
                configurationId, addedVersions, removedConcepts, 
                conceptFilter, title, false,
                changeSetCreationTime, changeSetCreator);
        updateCounter(PRIVATE_CLASS_NAME + "internalUpdateConfiguration", start);
        return (result != null) ? result.changeSetId : null;
    }

    @Override
    public UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
    		Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters conceptFilter, String title, boolean isUpdateDuringDelivery) throws TeamRepositoryException {
        return internalUpdateThatReturnsBackgroundJobData(
                configurationId, addedVersions, removedConcepts, 
                conceptFilter, title, isUpdateDuringDelivery,
                null, null);
    }

    private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
    		Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts,
            ConceptFilters conceptFilter, String title, boolean isUpdateDuringDelivery,
            Timestamp changesetCreationTime, IContributorHandle changesetCreator) throws TeamRepositoryException {
        // Both counters time the whole call, including the transaction.
        long start = startCounter();
        if (configurationId == null)
            throw new TeamRepositoryException("configurationId must not be null"); //$NON-NLS-1$
        // Only both-null is rejected. Empty collections pass here and make the transaction return
        // early with no change and a null result.
        if ((addedVersions == null) && (removedConcepts == null))
            throw new TeamRepositoryException("either addedVersions or removedVersions must not be null"); //$NON-NLS-1$
        
        // Single-element arrays let the anonymous transaction runnable hand values back to this
        // method, since captured locals must be effectively final.
        final UnReferencedVersionsToConsider[] result = new UnReferencedVersionsToConsider[1];
        final String[] changeSetId = new String[1]; 
        
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

            @Override
            public Void run() throws TeamRepositoryException {
            	
		        // The checks run inside the transaction, so the configuration is read and
		        // validated in the same unit as the writes. Archived, baseline and completed
		        // change-set configurations are refused. A completed change set may still be
		        // updated during delivery.
		        Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		        if (configuration == null)
		            throw new ItemNotFoundException("Configuration not found: " + configurationId); //$NON-NLS-1$
		
		        if (configuration.isArchived())
		            throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId); //$NON-NLS-1$
		
		        if (configuration.isBaseline())
		            throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		        if (isImmutableChangeSet(configuration) && (!isUpdateDuringDelivery))
		            throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)"); //$NON-NLS-1$ //$NON-NLS-2$
		
		        // Insertion order is kept, with added concepts first. A concept listed in both
		        // inputs appears once.
		        Set<String> allConcepts = new LinkedHashSet<String>(1);
		        if ((addedVersions != null) && (!addedVersions.isEmpty()))
		            allConcepts.addAll(addedVersions.keySet());
		        if ((removedConcepts != null) && (!removedConcepts.isEmpty()))
		            allConcepts.addAll(removedConcepts);
		        if (allConcepts.isEmpty()){
		            return null;
		        }

		        // Current versions are looked up for all touched concepts at once, before any new
		        // version is saved, so both handlers compare against the state from before this
		        // update.
		        Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, allConcepts, true, false, true);
		        
		        // A single timestamp is shared by the change set, all new versions and the
		        // background job data.
		        Timestamp creationTime = getNextTimestamp();
		
		        boolean needsChangeSet = true;
		        // When the filter knows any internal concepts, the update must be all internal,
		        // and then no change set is made, or it must contain none of them. Any mix is
		        // rejected before anything is written.
		        if (conceptFilter != null && conceptFilter.numberOfInternalConcepts() != 0) {
		            if (conceptFilter.areAllConceptsInternal(allConcepts))
		                needsChangeSet = false;
		            else
		                throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update"); //$NON-NLS-1$
		        }
		
		        // An explicit creation time and creator, when given, apply only to the change set.
		        // The versions still use creationTime and the caller.
		        IChangeSetHandle changeSetHandle = (needsChangeSet) ? handleChangeSet(configuration, title, (changesetCreationTime != null) ? changesetCreationTime : creationTime, changeSetId, changesetCreator) : null;
		
		        Timestamp oldestTime = creationTime;
		        
		        ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
		
		        // Removals are applied before additions, so a concept that appears in both
		        // removedConcepts and addedVersions ends with the added version in
		        // localUpdatesInConfig, because the later put replaces the deleted entry for that
		        // concept.
		        oldestTime = handleRemovedConcepts(configuration, creationTime, removedConcepts, conceptFilter, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);
		        oldestTime = handleNewVersions(configuration, creationTime, addedVersions, conceptFilter, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);

		        if (addedVersions != null || removedConcepts != null) {
		            // Only concepts actually written reach the cache. Skipped or invalid entries
		            // leave it untouched.
		            if (!localUpdatesInConfig.isEmpty())
		                cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
		
		            //Delta update was a SUCCESS
		            UnReferencedVersionsToConsider update = 
		                    new UnReferencedVersionsToConsider(oldestTime, creationTime, configuration, changeSetHandle, changeSetId[0]);
		            
		            result[0] = update;
		            
		            // The task runs after the outermost transaction ends, so it sees the committed
		            // versions. A rollback prevents it from being queued for this update.
		            getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[]{update}); //$NON-NLS-1$ //$NON-NLS-2$
		            
		            // Dependency updates are queued only for streams, and only when a change set
		            // was used. Updates with only internal concepts leave changeSetId[0] null.
		            if (configuration.isStream() && changeSetId[0] != null)
		            {
		            	ArrayList<String> changeSetIds = new ArrayList<String>(1);
		            	changeSetIds.add(changeSetId[0]);
		            	ChangeSetDependencyTaskInput tInput = new ChangeSetDependencyTaskInput(changeSetIds);
		            	getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "ChangeSetDependencyUpdatesAsyncTask", new EObject[]{tInput}); //$NON-NLS-1$ //$NON-NLS-2$
		            }
		        }
		        return null;
            }
        });
        updateCounter(PRIVATE_CLASS_NAME + "internalUpdateThatReturnsBackgroundJobData", start);
        
        // The result is null when no concepts were given. The public wrapper then returns a null
        // change set id.
        return result[0];
    }
}
