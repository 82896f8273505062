package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;
import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.ConfigurationContext;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService, IOnlineMigrationService, StorageAreaDescription.Context {

    private IHttpIndexingService indexingService;
    private ICachedContentService cachedContentService;
    IResourceServiceInternal resourceService;
    ILocalConfigurationManagementService vvcConfigManagerService;
    private ICounterService counterService;
    private IRangeCounter saveCounter;
    private IRangeCounter saveResourceCounter;
    
    @Override
    public void updateConsumerKey(String[] storageAreaNames, String newConsumerKey, IProgressMonitor monitor) {
        // Progress gives 100 units per storage area: 5 for the key update and 95 for reindexing.
        // For example, 3 areas give 300 units in total, 15 for the updates and 285 passed to the
        // reindexing sub-monitor.
        int numInstances = storageAreaNames.length;
        int totalUnits = numInstances * 100;
        int unitsPerInstance = 5;
        int totalNonINdexingUnits = numInstances * unitsPerInstance;
        
        if (monitor != null) {
            monitor.beginTask("", totalUnits);
        }
        
        try {
            String[] storageAreaURLs = new String[numInstances];
            
            for (int i = 0; i < numInstances; i++) {
                if (monitor != null) {
                    monitor.subTask(storageAreaNames[i]);
                }
                
                // Storage areas are looked up by the relative URI "storage/" plus the name; the
                // same URIs are collected for the reindexing call after the loop.
                String storageAreaURL = new StringBuilder("storage/").append(storageAreaNames[i]).toString();
                storageAreaURLs[i] = storageAreaURL;
                
                IResource storageArea = resourceService.basicGetResourceByUri(storageAreaURL);
                
                ApplicationStorageAreaImpl workingCopy = (ApplicationStorageAreaImpl) storageArea.getWorkingCopy();
                
                workingCopy.setAuthKey(newConsumerKey);
                
                // The key is saved on each area before the indexing context learns it. Every area
                // is updated before any reindexing starts, so a failure partway through the loop
                // leaves earlier areas with the new key but not reindexed.
                resourceService.basicSaveResource2(workingCopy, null, null, false, false);
                
                indexingService.getIndexingContext().setStorageAreaConsumerKey(ResourceUtil.computeOriginalUri(workingCopy), newConsumerKey);
                
                if (monitor != null) {
                    monitor.worked(unitsPerInstance);
                }
            }
            
            // Reindexing runs once for all areas, after every key is saved.
            indexingService.reindexStorageAreasOffline(storageAreaURLs, newConsumerKey, monitor == null ? null : new SubProgressMonitor(monitor, totalUnits - totalNonINdexingUnits));
            
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        } catch (ConcurrentCreationException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        } catch (ConcurrentModificationException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        } catch (IOException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
        
        // done() is reached only on success; a checked failure is rethrown as an internal server
        // error before it.
        if (monitor != null) {
            monitor.done();
        }
    }

    /**
     * Returns the configuration id only when options carry a configuration context; a null result
     * means a save outside any configuration.
     */
    String createMapping(StorageOptions storageOptions) {
        if (storageOptions == null) {
            return null;
        }
        if (storageOptions.createNewVersionMappings != null) {
            return storageOptions.createNewVersionMappings.getConfigurationId();
        }
        return null;
    }

    public void save(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
        long start = System.currentTimeMillis();
        
        try {
            save(resource, false, null);
        } finally {
            // The counter is created lazily on first use and reused after that. The finally block
            // records the elapsed time even when the save throws.
            if (saveCounter == null) {
                saveCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.save()", "Elapsed time (in ms)");
            }
            counterService.updateCounter(saveCounter, System.currentTimeMillis() - start);
        }
    }

    public void saveResource(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        
        try {
            save(resource, false, storageOptions);
        } finally {
            if (saveResourceCounter == null) {
                saveResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.saveResource()", "Elapsed time (in ms)");
            }
            counterService.updateCounter(saveResourceCounter, System.currentTimeMillis() - start);
        }
    }
    
    /**
     * Builds the configuration change from the context's mappings. Every added URL needs both a
     * concept and a version mapping; every removed URL needs a concept mapping. A missing mapping
     * throws IllegalArgumentException before anything is written. A null or empty list adds or
     * removes nothing.
     */
    void updateConfiguration(StorageOptions storageOptions, List<String> addedURLs, List<String> removedURLs) {
        try {
            ConfigurationContext context = storageOptions.createNewVersionMappings;
            ConceptFilters conceptFilter = context.getConceptFilter();
            
            Map<String, String> storageToConceptMappings = context.getStorageToConceptMappings();
            Map<String, String> storageToVersionMappings = context.getStorageToVersionMappings();
            
            if (storageToConceptMappings == null || storageToVersionMappings == null) {
                throw new IllegalArgumentException("Mappings cannot be null within the configuration context");
            }
                        
            Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
            if (addedURLs != null && !addedURLs.isEmpty()) {
                for (String currentStorageURL : addedURLs) {
                    String concept = storageToConceptMappings.get(currentStorageURL);
                    String version = storageToVersionMappings.get(currentStorageURL);
                    if (concept == null || version == null) {
                        throw new IllegalArgumentException("Concept and version mappings dont exist for storage url: " + currentStorageURL);
                    }
                    // Versions are keyed by concept, so two added URLs that map to the same
                    // concept keep only the last one.
                    addedVersions.put(concept, new VersionInfo(version, currentStorageURL));
                }
            }
            
            Collection<String> removedConcepts = new ArrayList<String>();
            if (removedURLs != null && !removedURLs.isEmpty()) {
                for (String currentStorageURL : removedURLs) {
                    String concept = storageToConceptMappings.get(currentStorageURL);
                    if (concept == null) {
                        throw new IllegalArgumentException("Concept mappings dont exist for storage url: " + currentStorageURL);
                    }
                    removedConcepts.add(concept);
                }                
            }
            
            vvcConfigManagerService.updateConfiguration(context.getConfigurationId(), "Configuration updates", addedVersions, removedConcepts, conceptFilter);
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * Entry point for all saves. Without a configuration id in the options, or when the resource
     * already carries a change, this falls through to the plain save; otherwise the configuration
     * update and the save run in one write transaction so both commit or neither does.
     */
    protected void save(final com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch, StorageOptions storageOptions) throws JfsException {
        assertNotNull(resource);
        
        final String configurationId = createMapping(storageOptions);
        final StorageOptions options = storageOptions;
        
        // A resource that already has a change is saved without touching the configuration, even
        // when options name one.
        if (configurationId != null && resource.getChange() == null) {
            try {
                String resourceNotificationId = null;
                
                // The returned flag means import mode; in that mode no notification id is built,
                // so the transaction runs with a null id.
                boolean importMode = checkWritePermision();
                                
                if (!importMode) {
                    resourceNotificationId = new StringBuilder("SAVE IN CONFIGURATION: ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                // The storage URL is completed and mapped into the configuration before the inner
                // save, inside the same transaction, so a failed save also discards the
                // configuration change.
                IResourceHandle result = runWriteTransaction(new ResourceWriteTransaction() {
                    public IResourceHandle runWithResult() throws Exception {
                        String storageURL = completeStorageURI(resource.getUri());
                        updateConfiguration(options, Arrays.asList(storageURL), null);                        
                        // The inner save is always called with batch set to true, so it leaves
                        // updating the caller's resource to the code after the transaction.
                        return save(resource, true);
                    }
                }, resourceNotificationId);
                
                // A null result leaves the caller's resource unchanged.
                if (result != null) {
                    ((Resource) resource).setItem(result, false);
                }
            } catch (TeamRepositoryException e) {
                throw new InternalServerErrorException(e.getMessage(), e);
            }
        } else {
            save(resource, batch);
        }
    }

    /**
     * Resources flagged as ignoring state are first merged onto their latest stored state; all
     * saves end in the state-checked path.
     */
    IResourceHandle save(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
        if (isIgoringState(resource)) {
            return saveWithNoStateCheck(resource, batch);
        } else {
            return saveWithStateCheck(resource, batch);
        }
    }
    
    private IContent saveContent(com.ibm.team.jfs.sdk.storage.IResource resource, boolean cacheContent) throws JfsException, TeamRepositoryException {
        CachedContent cachedContent = null;
        
        // The content stream is wrapped so that bytes read are counted through the counter
        // service.
        InputStream content = new CounterInputStream(resource.getContent(), counterService);
        
        try {
            long contentLength = resource.getContentLength();
            
            // A negative length means the length is unknown. The stream is copied into cached
            // content so the exact length can be passed to the content save. The input and cache
            // streams are both closed even if copying fails.
            if (contentLength < 0) {
                // Length unknown: buffer the content first to learn its length
                cachedContent = cachedContentService.createCachedContent(-1);
                OutputStream cachedContentOutputStream = cachedContent.getOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    for (int length = content.read(buffer); length != -1; length = content.read(buffer)) {
                        cachedContentOutputStream.write(buffer, 0, length);
                    }
                } finally {
                    content.close();
                    cachedContentOutputStream.close();
                }
                contentLength = cachedContent.getLength();
                content = cachedContent.getInputStream();
            }
            
            return cacheContent ? resourceService.saveAndCacheContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength)
                    : resourceService.saveContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength, null);
        } catch (IOException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        } finally {
            // Cached content is expired in every case, whether the content save succeeded or
            // threw.
            if (cachedContent != null) {
                cachedContent.expired();
            }
        }
    }

    private IResourceHandle saveCreate(final com.ibm.team.jfs.sdk.storage.IResource resource, boolean importMode, boolean batch) throws JfsException {
        try {
            IResource internalItem = getInternalItem(resource);
            
            if (!(resource instanceof IStorageArea)) {
                String resourceUri = resource.getUri();
                // The parent storage area URI is everything before the last slash. For example,
                // "storage/a/r1" gives "storage/a". A URI with no slash makes lastIndexOf return
                // -1 and substring throw.
                int i = resourceUri.lastIndexOf("/");
                String storageAreaUri = resourceUri.substring(0, i);
                IResource storageArea = resourceService.getResourceByUri(storageAreaUri, null);
                checkStorageAreaAvailability(storageArea, resource.getUri());
                ((com.ibm.team.jfs.resource.internal.Resource) internalItem).setStorageArea(storageArea);
            }
            validateContent(resource);
            
            validateContext(resource);
                        
            boolean isSyncMode = ((Resource) resource).isSyncMode();
            
            if (importMode) {
                checkCreatePreconditionsInImportMode(resource);
            } else if (isSyncMode) {
                checkCreatePreconditionsInSyncMode(resource);
            }
            
            final IResource currentItem = getCurrentItem(internalItem);
            
            // A live, unarchived item at the same URI means another client created it first. An
            // archived item may be reused.
            if (currentItem != null && !currentItem.isArchived()) {
                throw new ConcurrentCreationException();
            }
            
            IResourceHandle result = null;
            
            try {
                String resourceNotificationId = null;
                
                // Notifications are sent only for single, non-import saves; batch and import saves
                // pass a null id.
                if (!importMode && !batch) {
                    resourceNotificationId = new StringBuilder("ADDED ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
                result = runWriteTransaction(new ResourceWriteTransaction(){
                    public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
                        return saveCreate(rsc, currentItem, importMode, isSyncMode, batch);
                    }
                }, resourceNotificationId);
            } finally {
                // In batch mode the caller's resource is not refreshed here.
                if (result != null && !batch) {
                    Resource rsc = (Resource) resource;
                    rsc.setItem(result, false);
                }
                // During migration, each created or updated item is also migrated into the index.
                if (resourceService.isMigrating() && result != null) {
                    indexingService.migrateIndex(result);
                }
            }
            
            return result;
        } catch (PermissionDeniedException e) {
            throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedToGetResource2"), e);
        } catch (LicenseNotGrantedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }
    
    IResourceHandle saveCreate(final com.ibm.team.jfs.sdk.storage.IResource resource, final IResource currentItem, boolean importMode, boolean isSyncMode, boolean batch) throws JfsException, TeamRepositoryException {
        IResource internalItem = getInternalItem(resource);
        
        // Content is saved and cached before the item is built. The finally block clears that
        // cache entry on every path, including failures.
        final IContent content = saveContent(resource, true);
        try {
            IResourceHandle result = null;
            
            IResource item;
            
            // With history, an archived predecessor is unarchived and gets the change id of the
            // new state, so the version chain continues.
            if (currentItem != null && historyEnabled(currentItem)) {
                item = resourceService.unarchiveResource(currentItem);
                ResourceUtil.setChangeId(item, ResourceUtil.getChangeId(internalItem, resourceService.isFlattenedModel()));
            } else {
                item = internalItem;
            }
            
            if (resource instanceof IStorageArea) {
                ApplicationStorageArea storageAreaItem = (ApplicationStorageArea) item;
                // A storage area keeps its own authorization key if it has one and otherwise falls
                // back to the current key; if neither exists, creation is refused.
                String key = storageAreaItem.getAuthKey() != null ? storageAreaItem.getAuthKey() : getAuthorizationKey();
                if (key == null) {
                    throw new PermissionDeniedException(Messages.getClientString("StorageService.NoAutorizationKeyWasSpecified"));
                }
                storageAreaItem.setAuthKey(key);
            }
        
            item.setContent(content);
            item.setContentType(resource.getContentType());
            item.setUri(((Resource) resource).getInternalUri());
            item.setArchived(false);
            
            if (importMode) {
                setCreateResourcePropertiesInImportMode(item, resource);
            } else if (isSyncMode) {
                setCreateResourcePropertiesInSynMode(item, resource);
            } else {
                setCreatorProperties(item);
            }
            
            setContext(item, internalItem);
            
            // Import writes run with thread write access granted, and the previous access state is
            // restored in finally even on failure.
            if (importMode) {
                Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
                try {
                    ((com.ibm.team.jfs.resource.internal.Resource) item).setWorkingCopy(false);
                    result = resourceService.importResource(item, item, true);
                    
                } finally {
                    ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
                }
            } else if (isSyncMode) {
                ((com.ibm.team.jfs.resource.internal.Resource) item).setWorkingCopy(false);
                result = resourceService.importResource(item, item, true);
            } else if (historyEnabled(item)) {
                result = resourceService.saveNewResource(item, batch);
            } else {
                // Without history, the creation check is repeated inside the transaction. A live
                // item means a concurrent create; an archived one is deleted first so the new item
                // can take its URI. An item already gone is tolerated.
                if (currentItem != null) {
                    if (!currentItem.isArchived()) {
                        throw new ConcurrentCreationException();
                    } else {
                        try {
                            resourceService.deleteResource(currentItem, false);
                        } catch (ItemNotFoundException e) {
                            // ignore deletion of a missing resource
                        }
                    }
                }
                result = resourceService.saveNewResource(item, batch);
            }
            
            return result;
        } finally {
            resourceService.clearContentCache(content.getContentId().getUuidValue());
        }
    }

    private IResourceHandle saveUpdate(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean isArchived, boolean importMode, boolean batch) throws JfsException {
        try {
            final IResource item = ((Resource) resource).getOriginalItem();
            
            // Availability is checked before the null test; a null original item makes the update
            // return null without writing.
            checkItemAvailability(item, importMode);
            
            if (item == null) {
                return null;
            }
            
            IResourceHandle result = null;
            final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
            
            try {
                String resourceNotificationId = null;
                
                if (!importMode && !batch) {
                    resourceNotificationId = new StringBuilder("CHANGED ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                result = runWriteTransaction(new ResourceWriteTransaction() {
                    public IResourceHandle runWithResult() throws TeamRepositoryException, JfsException {
                        return saveUpdate(rsc, item, isArchived, importMode, batch);
                    }
                }, resourceNotificationId);
            } catch (ConcurrentModificationException e) {
                // When the update races with another change, the storage area's availability is
                // checked first, so a missing or unavailable area can be reported in place of the
                // conflict. Otherwise the original exception is rethrown.
                if (!(resource instanceof IStorageArea)) {
                    checkStorageAreaAvailability(resource.getStorageAreaName(), resource.getChange());
                }
                throw e;
            } finally {
                if (result != null && !batch) {
                    Resource savedResource = (Resource) resource;
                    savedResource.setItem(result, false);
                }
                if (resourceService.isMigrating() && result != null) {
                    indexingService.migrateIndex(result);
                }
            }
                        
            return result;
        } catch (PermissionDeniedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (LicenseNotGrantedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }
    
    IResourceHandle saveUpdate(final com.ibm.team.jfs.sdk.storage.IResource resource, IResource originalItem, boolean isArchived, boolean importMode, boolean batch) throws TeamRepositoryException, JfsException {
        IResourceHandle result = null;
        validateContent(resource);
        
        boolean syncMode = ((Resource) resource).isSyncMode();
        
        if (importMode) {
            checkUpdatePreconditionsInImportMode(resource);
        } else if (syncMode) {
            checkUpdatePreconditionsInSyncMode(resource, originalItem);
        }
            
            
        IResource internalItem = getInternalItem(resource);
        
        boolean withHistory = historyEnabled(internalItem);
        IResource workingCopy = null;
        // The revision id is used only when it was set explicitly. Import without history
        // overrides it with the original's state id, which sends that import down the update path
        // below.
        String revisionId = isSetRevisionId(resource) ? resource.getRevisionId() : null;
        
        // With history, and for import, the new state is a working copy of the original. Otherwise
        // it is a fresh resource that copies the URI and storage area and starts unarchived.
        if (withHistory) {
            workingCopy = (IResource) originalItem.getWorkingCopy();
        } else if (importMode) {
            revisionId = ((com.ibm.team.jfs.resource.internal.Resource) originalItem).getStateId().getUuidValue();
            workingCopy = (IResource) originalItem.getWorkingCopy();
        } else {
            workingCopy = resourceService.createResource();
            workingCopy.setUri(originalItem.getUri());
            workingCopy.setArchived(false);
            ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setStorageArea(originalItem.getStorageArea());
        }
        
        workingCopy.setContentType(resource.getContentType());
        
        if (isArchived) {
            workingCopy.setArchived(true);
        }
            
        setContext(workingCopy, internalItem);
        
        ResourceUtil.setChangeId(workingCopy, ResourceUtil.getChangeId(internalItem, resourceService.isFlattenedModel()));
        
        setComponentUri(workingCopy, resource.getComponentUri());
         
        if (importMode) {
            Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
            try {
                setUpdateResourcePropertiesInImportMode(resource, workingCopy);
                
                // Import without a revision id writes a new imported state whose predecessor is
                // the working copy's predecessor. With a revision id the original item is updated
                // in place and keeps its own predecessor.
                if (revisionId == null) {
                    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
                    resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
                    resourceImpl.setWorkingCopy(false);
                    IContent content = saveContent(resource, false);
                    workingCopy.setContent(content);
                    result = resourceService.importResource(workingCopy, originalItem, false);
                } else {
                    
                    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
                    resourceImpl.setPredecessor(((com.ibm.team.jfs.resource.internal.Resource) originalItem).getPredecessor());
                    
                    IContent content = updateContent(resource);
                    workingCopy.setContent(content);
                    
                    result = resourceService.updateResource(originalItem, originalItem, workingCopy);
                }
            } finally {
                ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
            }
        } else {
            IContent content = saveContent(resource, false);
            workingCopy.setContent(content);
            if (syncMode) {
                setUpdateResourcePropertiesInSyncMode(resource, workingCopy);
                ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setWorkingCopy(false);
                result = resourceService.importResource(workingCopy, originalItem, false);
            } else if (withHistory) {
                result = resourceService.saveResource(workingCopy, originalItem, batch);
            } else {
                try {
                    result = saveWorkingCopyInNoHistoryMode(workingCopy, originalItem, batch);
                } catch (LicenseNotGrantedException e) {
                    throw new ForbiddenException(e.getMessage(), e);
                } catch (TeamRepositoryException e) {
                    // A JfsException wrapped in a repository exception is unwrapped so callers see
                    // the original error type.
                    if (e.getCause() != null && e.getCause() instanceof JfsException) {
                        throw (JfsException) e.getCause();
                    }
                    throw new InternalServerErrorException(e.getMessage(), e);
                }
            }
        }
        
        return result;
    }

    /**
     * Ignores the caller's state by copying its content onto the latest stored resource and saving
     * that. If the resource is not found or is gone, only a new resource is saved as given; any
     * other resource rethrows.
     */
    private IResourceHandle saveWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
        try {
            com.ibm.team.jfs.sdk.storage.IResource lastStateStorable = fetch(resource);
            copyContenValues(resource, lastStateStorable);
            return saveWithStateCheck(lastStateStorable, batch);
        } catch (ResourceNotFoundException e) {
            if (isNew(resource)) {
                return saveWithStateCheck(resource, batch);
            } else {
                throw e;
            }
        } catch (ResourceGoneException e) {
            if (isNew(resource)) {
                return saveWithStateCheck(resource, batch);
            } else {
                throw e;
            }
        }
    }

}
