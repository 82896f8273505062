package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.app.xml.PooledXmlReader;
import com.ibm.team.jfs.cache.service.CachedContent;
import com.ibm.team.jfs.cache.service.ICachedContentService;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IApplicationStorageArea;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;
import com.ibm.team.jfs.resource.service.IResourceService;
import com.ibm.team.jfs.resource.service.internal.IResourceServiceInternal;
import com.ibm.team.jfs.resource.service.internal.util.StreamUtil;
import com.ibm.team.jfs.sdk.common.ConcurrentModificationException;
import com.ibm.team.jfs.sdk.common.ForbiddenException;
import com.ibm.team.jfs.sdk.common.IllegalResourceException;
import com.ibm.team.jfs.sdk.common.InternalServerErrorException;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.jfs.sdk.common.ResourceNotFoundException;
import com.ibm.team.jfs.sdk.storage.IChangeService;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.jfs.sdk.storage.internal.migration.MigrationContext;
import com.ibm.team.jfs.sdk.storage.internal.nls.Messages;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.internal.service.ISO8601DTP;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.JazzDefaultRestResource;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService,
		IOnlineMigrationService, StorageAreaDescription.Context {

	/**
	 * Limits the retries in basicGetResource; see there for the timing.
	 */
	private static final int BASIC_GET_RESOURCE_MAX_ATTEMPTS= 10;
	private static final long BASIC_GET_RESOURCE_WAIT_MILLIS= 10L;

    public class IteratorData {
        public IDataQuery dataQuery = null;
        public Object[] queryParameters = null;
    }

    /**
     * MigrationStatus records the last state processed during online migration.
     */
    public static class MigrationStatus {
        public Date modifiedOnLastStateProcessed;
        public UUID idOnLastStateProcessed;
    }

    /**
     * Logs the processing time and the cumulative pause time of an online
     * migration since it started.
     */
    static class OnlineMigrationActivityProgress implements Runnable {
        private static final long MINUTE = 60L * 1000L;
        private static final long HOUR = 60L * MINUTE;
        private long migrationStart;
        private MigrationContext context;

        public OnlineMigrationActivityProgress(long migrationStart, MigrationContext context) {
            this.migrationStart = migrationStart;
            this.context = context;
        }

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            String name = currentThread.getName();
            currentThread.setName("jfs.online.migration.activity");
            try {
                long total = System.currentTimeMillis() - this.migrationStart;
                long cumulativePauseTime = this.context.getCumulativePauseTime();
                // Pause time is subtracted from the wall-clock time since the start. For example,
                // 3 h 20 min in total with 50 min paused gives 2 h 30 min of processing.
                long processingTime = total - cumulativePauseTime;
                long processingHours = processingTime / HOUR;
                // Minutes are the remainder after whole hours, for example 150 min of processing
                // gives 2 hours and 30 minutes.
                long processingMinutes = processingTime % HOUR / MINUTE;
                long pauseHours = cumulativePauseTime / HOUR;
                long pauseMinutes = cumulativePauseTime % HOUR / MINUTE;
                this.context.getStorageService().getLog().info(NLS.bind(
                        Messages.getServerString("StorageService.MigrationActivity"), //$NON-NLS-1$
                        this.context.getHandlerId(),
                        new Object[] {processingHours, processingMinutes, pauseHours, pauseMinutes}));
            } finally {
                currentThread.setName(name);
            }
        }
    }

    /**
     * Both the JSON serializer and parser use the ISO 8601 date filter and the UUID filter, so
     * dates and UUIDs round-trip in the same form.
     */
    private static final JsonSerializer JSON_SERIALIZER = new JsonSerializer()
        .addFilters(new Class[] {ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class});
    private static final JsonParser JSON_PARSER = new JsonParser()
        .addFilters(new Class[] {ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class});

    /**
     * Shared default filter instance; it must not be modified by callers.
     */
    private static final ResourceFilter DEFAUT_FILTER = new ResourceFilter();

    // Property for import mode:
    private static final String IMPORT_MODE_ENABLED = "importModeEnabled";

    // Property for repairing historic resources:
    private static final String REPAIR_HISTORIC_RESOURCES = "repairHistoricResourcesMode423845";

    private IHttpIndexingService indexingService;
    private IItemQuery allResourcesForStorageAreaQuery = null;
    private PooledXmlReader xmlReaderPool;
    private String repositoryURL;
    private IMigrationProgressService migrationProgressService;
    private IReadOnlyModeService readOnlyModeService;

    private ICachedContentService cachedContentService;

    IServerQueryService serverQueryService;
    IResourceServiceInternal resourceService;
    ILocalConfigurationManagementService vvcConfigManagerService;
    private IInternalConfigurationManagementService internalConfigurationManagementService;
    private IConfigurationPropertiesService configurationPropertiesService;

    private ScheduledExecutorService onlineMigrationScheduler = null;

    private Map<UUID, UUID> defaultComponentIds = null;
    public static final String DEFAULT_COMPONENT_PROPERTY_PREFIX = "com.ibm.team.jfs.defaultComponent.";

    // Time conversions in milliseconds:
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /**
     * Counters
     */
    private ICounterService counterService;
    private IRangeCounter bulkFetchCounter;
    private IRangeCounter bulkFetchResourcesCounter;
    private IRangeCounter bulkFetchInChangeCounter;
    private IRangeCounter bulkRetrieveInChangeCounter;
    private IRangeCounter bulkFetchResourcesInChangeCounter;
    private IRangeCounter bulkFetchWithContentCounter;
    private IRangeCounter bulkFetchWithContentInChangeCounter;
    private IRangeCounter bulkSaveResourcesCounter;
    private IRangeCounter bulkUpdateCounter;
    private IRangeCounter bulkUpdateResourcesCounter;
    private IRangeCounter bulkRetrieveCounter;
    private IRangeCounter collectChangedResourcesCounter;
    private IRangeCounter collectResourcesCounter;
    private IRangeCounter collectStorageAreasCounter;
    private IRangeCounter commitCounter;
    private IRangeCounter commitChangeCounter;
    private IRangeCounter deleteCounter;
    private IRangeCounter deleteResourceCounter;
    private IRangeCounter deleteHistoryCounter;
    private IRangeCounter discardCounter;
    private IRangeCounter discardChangeCounter;
    private IRangeCounter discardChangedResourceCounter;
    private IRangeCounter discardResourceChangeCounter;
    private IRangeCounter fetchCounter;
    private IRangeCounter fetchResourceCounter;
    private IRangeCounter fetchInChangeCounter;
    private IRangeCounter fetchResourceInChangeCounter;
    private IRangeCounter fetchLastRevisionCounter;
    private IRangeCounter fetchRevisionCounter;
    private IRangeCounter findChangedResourcesCounter;
    private IRangeCounter findResourcesCounter;
    private IRangeCounter findStorageAreasCounter;
    private IRangeCounter saveCounter;
    private IRangeCounter saveResourceCounter;

    @Override
    protected void activate() {
        super.activate();
        this.migrationProgressService= (IMigrationProgressService)getService(IMigrationProgressService.class);
        this.readOnlyModeService = (IReadOnlyModeService)getService(IReadOnlyModeService.class);
        this.resourceService= (IResourceServiceInternal)getService(IResourceServiceInternal.class);
        this.indexingService = (IHttpIndexingService)getService(IHttpIndexingService.class);
        this.cachedContentService = (ICachedContentService)getService(ICachedContentService.class);
        this.serverQueryService = (IServerQueryService)getService(IServerQueryService.class);
        this.vvcConfigManagerService = (ILocalConfigurationManagementService)getService(ILocalConfigurationManagementService.class);
        this.internalConfigurationManagementService = (IInternalConfigurationManagementService)getService(IInternalConfigurationManagementService.class);
        this.configurationPropertiesService = (IConfigurationPropertiesService)getService(IConfigurationPropertiesService.class);
        // The public repository URL is cached once at activation.
        this.repositoryURL = this.getPublicRepositoryURL();

        this.counterService= (ICounterService)getService(ICounterService.class);

        // Starts the online migration handler registry once all dependent services are bound.
        OnlineMigrationHandlerRegistry.INSTANCE.start();
    }

    /**
     * Archives a resource by saving an archived copy with empty content in no
     * history mode. On failure, falls back on archiving the resource with
     * history.
     *
     * @param toDelete is the resource to archive.
     * @param original is the original resource, used on the fallback path.
     * @param batch is passed on to the save or archive operation.
     * @param deleteHistory marks the archived copy as having its history
     *            deleted.
     * @return IResourceHandle of the saved resource, or null if the resource
     *         has no content.
     * @throws ConcurrentModificationException
     * @throws ForbiddenException
     * @throws TeamRepositoryException
     */
    private IResourceHandle archiveResourceNoHistoryMode(IResource toDelete, IResource original, boolean batch,
        boolean deleteHistory) throws ConcurrentModificationException, IllegalResourceException, TeamRepositoryException,
        ForbiddenException {
        // Returns null without saving anything when the resource has no content.
        IResourceHandle result = null;
        try {
            IContent oldContent = toDelete.getContent();
            if (oldContent != null) {
                // Storage areas are copied as a new default application storage area that keeps
                // the original auth key; other resources are copied as plain resources in the same
                // storage area.
                boolean isStorageArea = toDelete.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);

                String characterEncoding = oldContent.getCharacterEncoding();
                // Saves zero-length content that keeps the original content type and character
                // encoding, so the archived copy keeps its metadata but holds no bytes.
                IContent emptyContent = resourceService.saveContent(oldContent.getContentType(),
                    characterEncoding, new ByteArrayInputStream(new String().getBytes(characterEncoding)), 0l, null);
 
                IResource copy;
                if (!isStorageArea) {
                    copy = (IResource)resourceService.createResource();
                    ((com.ibm.team.jfs.resource.internal.Resource)copy).setStorageArea(toDelete.getStorageArea());
                } else {
                    copy = (IResource)resourceService.createDefaultApplicationStorageArea();
                    ((ApplicationStorageArea)copy).setAuthKey(((ApplicationStorageArea)toDelete).getAuthKey());
                }
                copy.setUri(toDelete.getUri());
                copy.setArchived(true);
                copy.setContentType(toDelete.getContentType());
                copy.setContent(emptyContent);
                setContext(copy, toDelete);

                // The marker in copied-from URI records that the history of this resource was
                // deleted.
                if (deleteHistory) {
                    ((com.ibm.team.jfs.resource.internal.Resource)copy).setCopiedFromUri("HISTORY DELETED"); //$NON-NLS-1$
                }

                // Save the copy in "no history mode" with original of toDelete:
                result = saveWorkingCopyInNoHistoryMode(copy, toDelete, batch);
            }
        } catch (TeamRepositoryException e) {
            // Fall back on storing as archived version in history:
            result = resourceService.archiveResource(toDelete, original, batch);
            this.getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), e); //$NON-NLS-1$
        } catch (IOException ioe) {
            // Fall back on storing as archived version in history:
            result = resourceService.archiveResource(toDelete, original, batch);
            this.getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), ioe); //$NON-NLS-1$
        }
        return result;
    }

    private void assertNotNull(com.ibm.team.jfs.sdk.storage.IResource resource) {
        if (resource == null) {
            throw new IllegalArgumentException(Messages.getServerString("StorageService.NullResourceParameter")); //$NON-NLS-1$
        }
    }

    /**
     * Retries while the handle resolves but the fetch reports ItemNotFoundException, sleeping 10
     * ms between tries; after 10 failed fetches (about 90 ms of waiting) it gives up with
     * ResourceNotFoundException. A null handle fails at once without retry.
     */
    IResource basicGetResource(String uri, String changeId)
        throws ResourceNotFoundException, TeamRepositoryException {
        int attemptCount = 0;
        while (true) {
            IResourceHandle handle = ((IResourceServiceInternal)getService(
                IResourceServiceInternal.class)).basicGetResourceHandle(uri);
            if (handle == null) {
                throw new ResourceNotFoundException();
            }
            try {
                return ((IResourceServiceInternal)getService(IResourceServiceInternal.class)
                    ).basicFetchResource(handle, changeId);
            } catch(ItemNotFoundException e) {
                // The counter is checked before sleeping, so the tenth failure throws without a
                // final wait. An interrupt during the sleep is swallowed and the loop continues,
                // so the interrupt flag is not kept.
                if (++attemptCount == BASIC_GET_RESOURCE_MAX_ATTEMPTS) {
                    throw new ResourceNotFoundException();
                }
                try {
                    Thread.sleep(BASIC_GET_RESOURCE_WAIT_MILLIS);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Iterates over the given resource infos, each with its own options.
     *
     * @param resources
     * @return IBulkFetchIterator.
     */
    private IResourceService.IBulkFetchIterator createResourceInfoIterator(
            final List<ResourceInfo> resources) {
        final IResourceService.IBulkFetchIterator result = new IResourceService.IBulkFetchIterator() {
            Iterator<ResourceInfo> iterator= resources.iterator();
            ResourceInfo resource;

            @Override
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override
            public void next() {
                this.resource= this.iterator.next();
            }

            // The per-index accessors read the list directly and do not depend on the iterator
            // position.
            @Override
            public boolean fetchLastRevisionAt(int index) {
                return resources.get(index).getOptions().fetchLastRevision;
            }

            @Override
            public boolean fetchWithContentAt(int index) {
                return resources.get(index).getOptions().fetchWithContent;
            }

            @Override
            public Object getInfo() {
                // Null until next() has been called.
                return this.resource;
            }

            @Override
            public Object getInfoAt(int index) {
                return resources.get(index);
            }

            @Override
            public String getStorageAreaName() {
                return this.resource.getStorageAreaName();
            }

            @Override
            public String getResourceName() {
                return this.resource.getResourceName();
            }

            @Override
            public String getRevisionId() {
                return this.resource.getOptions().fetchRevision;
            }

            @Override
            public int size() {
                return resources.size();
            }
        };
        return result;
    }

    /**
     * Iterates over pairs of storage area names and resource names.
     *
     * @param storageAreaNames
     * @param resourceNames
     * @param storageOptions applied to all resources affected.
     * @return IBulkFetchIterator.
     */
    private IResourceService.IBulkFetchIterator createResourceInfoIterator(final List<String> storageAreaNames,
            final List<String> resourceNames, final StorageOptions storageOptions) {
        // Both lists are walked in step by index, so their sizes must match; otherwise the pairs
        // would be misaligned or next() would run out on one list.
        if (storageAreaNames.size() != resourceNames.size()) {
            throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames");
        }
        final IResourceService.IBulkFetchIterator result = new IResourceService.IBulkFetchIterator() {
            Iterator<String> storageAreasIterator= storageAreaNames.iterator();
            Iterator<String> resourceNamesIterator= resourceNames.iterator();
            String storageAreaName, resourceName;

            @Override
            public boolean hasNext() {
                // Only the storage area list is checked, which is enough because the sizes were
                // checked to be equal.
                return this.storageAreasIterator.hasNext();
            }

            @Override
            public void next() {
                this.storageAreaName= this.storageAreasIterator.next();
                this.resourceName= this.resourceNamesIterator.next();
            }

            // Every entry uses the same shared options, so the index is ignored.
            @Override
            public boolean fetchLastRevisionAt(int index) {
                return storageOptions.fetchLastRevision;
            }

            @Override
            public boolean fetchWithContentAt(int index) {
                return storageOptions.fetchWithContent;
            }

            @Override
            public Object getInfo() {
                // A new ResourceInfo is built on each call from the current pair; the caller must
                // call next() first or the names are null.
                return new ResourceInfo(this.getStorageAreaName(), this.getResourceName(), storageOptions);
            }

            @Override
            public Object getInfoAt(int index) {
                return new ResourceInfo(storageAreaNames.get(index), resourceNames.get(index), storageOptions);
            }

            @Override
            public String getStorageAreaName() {
                return this.storageAreaName;
            }

            @Override
            public String getResourceName() {
                return this.resourceName;
            }

            @Override
            public String getRevisionId() {
                return storageOptions.fetchRevision;
            }

            @Override
            public int size() {
                return storageAreaNames.size();
            }
        };
        return result;
    }

    private List<com.ibm.team.jfs.sdk.storage.IResource> fetchResources(IResourceService.IBulkFetchIterator resources,
            final StorageOptions storageOptions,
            String changeId) throws JfsException{
        final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
        try {
            this.resourceService.bulkFetch(changeId, resources, new IResourceService.IResourceCollector() {
                @Override
                public void acceptResource(IResource item, boolean fetchWithContent, Object info) throws JfsException {
                    com.ibm.team.jfs.sdk.storage.IResource resource = newResource(item);
                    try {
                        // The content is copied into cached content and the resource is pointed at
                        // the cache's input stream, so the returned resource no longer reads from
                        // the original stream, which is closed here.
                        if (fetchWithContent) {
                            CachedContent inputCachedContent = getCachedContentService().createCachedContent(resource.getContentLength());
                            InputStream inputStream = resource.getContent();
                            OutputStream outputStream = inputCachedContent.getOutputStream();
                            StreamUtil.copyAllBytes(inputStream, outputStream);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (resource instanceof Resource) {
                                ((Resource)resource).setContentInternal(inputCachedContent.getInputStream());
                            }
                            // Marks the cached content expired once its input stream has been
                            // handed to the resource.
                            inputCachedContent.expired();
                        }
                        result.add(resource);
                    } catch (IOException e) {
                        ResourceInfo resourceInfo = (ResourceInfo) info;
                        handleBulkException(new InternalServerErrorException(e.getMessage(), e), resource, resourceInfo,
                                storageOptions);
                    } catch (JfsException e) {
                        ResourceInfo resourceInfo = (ResourceInfo) info;
                        handleBulkException(e, resource, resourceInfo, storageOptions);
                    }
                }

                @Override
                public void handleException(Exception e, IResource item, Object info) throws JfsException {
                    ResourceInfo resourceInfo = (ResourceInfo) info;
                    // Builds a resource to report the failure against: from the fetched item when
                    // there is one, otherwise from the request info, where a null storage area
                    // name means the requested name is itself a storage area.
                    com.ibm.team.jfs.sdk.storage.IResource resource = item != null
                                ? newResource(item)
                                : (resourceInfo.getStorageAreaName() == null)
                                    ? newStorageArea(resourceInfo.getResourceName())
                                    : newResource(resourceInfo.getStorageAreaName(),
                                                  resourceInfo.getResourceName());
                    // Checked JFS exceptions and JFS runtime exceptions keep their type for the
                    // handler; any other exception is wrapped as an internal server error.
                    if (e instanceof JfsException) {
                        handleBulkException((JfsException)e, resource, resourceInfo, storageOptions);
                    } else if (e instanceof JfsRuntimeException) {
                        handleBulkException((JfsRuntimeException)e, resource, resourceInfo, storageOptions);
                    } else {
                        handleBulkException(new InternalServerErrorException(e.getMessage(), e), resource, resourceInfo,
                                storageOptions);
                    }
                }
                
            });
            return result;
        } catch (PermissionDeniedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (LicenseNotGrantedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
            // A JfsException wrapped by the repository layer, for example one thrown from the
            // collector callbacks, is unwrapped so callers see the original JFS exception type.
            if (e.getCause() instanceof JfsException) {
                throw (JfsException)e.getCause();
            }
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    void handleBulkException(JfsException e, com.ibm.team.jfs.sdk.storage.IResource resource,
            ResourceInfo info, StorageOptions storageOptions) throws JfsException {
        // With no exception handler in the options, the exception is rethrown and aborts the whole
        // bulk operation; with a handler, each failing resource is reported and the remaining
        // resources go on.
        if (storageOptions != null && storageOptions.handleExceptions != null) {
            try {
                storageOptions.handleExceptions.handleException(e, resource);
            } catch(JfsException e1) {
                // If the handler rethrows the very same exception, it is taken to mean the
                // resource overload was not handled, so the handler is tried again with the
                // ResourceInfo overload. Any different exception from the handler is propagated as
                // is.
                if (e1 != e) {
                    throw e1;
                }
                storageOptions.handleExceptions.handleException(e, info);
            }
        } else {
            throw e;
        }
    }
    
    /**
     * Same rule as the checked variant above, for runtime exceptions raised during a bulk fetch.
     */
    void handleBulkException(JfsRuntimeException e, com.ibm.team.jfs.sdk.storage.IResource resource,
            ResourceInfo info, StorageOptions storageOptions) throws JfsRuntimeException {
        if (storageOptions != null && storageOptions.handleExceptions != null) {
            try {
                storageOptions.handleExceptions.handleException(e, resource);
            } catch(JfsRuntimeException e1) {
                if (e1 != e) {
                    throw e1;
                }
                storageOptions.handleExceptions.handleException(e, info);
            }
        } else {
            throw e;
        }
    }
    
    @Override
    public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetch(List<String> storageAreaNames, List<String> resourceNames)
            throws JfsException {
        long start = System.currentTimeMillis();
        try {
            // Uses default options for the iterator but passes null options to fetchResources, so
            // no exception handler applies and the first failure aborts the fetch.
            IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.DEFAULT);
            return fetchResources(resources, null, null);
        } finally {
            // The range counter is created lazily on first use. The check is not synchronized, so
            // concurrent first calls may each create one.
            if (bulkFetchCounter == null) {
                bulkFetchCounter = this.counterService.createRangeCounter("JFS Java APIs", 
                        "IStorageService.bulkFetch()", "Elapsed time (in ms)"); //$NON-NLS-1$
            }
            // Elapsed time is recorded in the finally block, so failed calls are counted too.
            this.counterService.updateCounter(bulkFetchCounter, System.currentTimeMillis() - start);
        }
    }

    @Override
    public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchResources(List<String> storageAreaNames, List<String> resourceNames,
            StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, storageOptions);
            // Here the caller's options provide both the per-resource fetch flags and the
            // exception handler.
            return fetchResources(resources, storageOptions, null);
        } finally {
            if (bulkFetchResourcesCounter == null) {
                bulkFetchResourcesCounter = this.counterService.createRangeCounter("JFS Java APIs", 
                        "IStorageService.bulkFetchResources()", "Elapsed time (in ms)"); //$NON-NLS-1$
            }
            this.counterService.updateCounter(bulkFetchResourcesCounter, System.currentTimeMillis() - start);
        }
    }

    @Override
    public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchInChange(
            String changeId, List<String> storageAreaNames,
            List<String> resourceNames) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.DEFAULT);
            // Same as bulkFetch but reads the resources as seen in the given change.
            return fetchResources(resources, null, changeId);
        } finally {
            if (bulkFetchInChangeCounter == null) {
                bulkFetchInChangeCounter = this.counterService.createRangeCounter("JFS Java APIs", 
                        "IChangeService.bulkFetchInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$
            }
            this.counterService.updateCounter(bulkFetchInChangeCounter, System.currentTimeMillis() - start);
        }
    }

}
