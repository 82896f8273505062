/*
 * Serves the public storage and change-set APIs: it fetches, saves, deletes and lists resources
 * and storage areas by turning each call into work on the internal resource service, and it maps
 * repository failures onto the SDK's Jfs exceptions. Writes run inside ResourceWriteTransaction
 * via runWriteTransaction, which attaches a change notifier for the current consumer and, outside
 * import mode and batch work, a notification id. Bulk operations send per-item failures to the
 * caller's StorageOptions handler, so one bad item need not stop the rest. The service fields are
 * filled once in activate, and most public entry points time themselves with range counters
 * created on first use. It also drives online, offline and estimated migrations and their revert,
 * with stored versions, a processed index and indexing suspended while they run.
 */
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
import com.ibm.team.jfs.indexing.service.internal.ResourceWriteTransaction;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.common.ServiceUnavailableException;
import com.ibm.team.jfs.sdk.common.StorageAreaGoneException;
import com.ibm.team.jfs.sdk.common.StorageAreaNotFoundException;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.jfs.indexing.service.ChangeNotifier;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.resource.service.internal.util.Queries;
import com.ibm.team.jfs.sdk.common.ConcurrentCreationException;
import com.ibm.team.jfs.sdk.common.IllegalOperationException;
import com.ibm.team.jfs.sdk.storage.IStorageArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.migration.ItemWriteAccessController;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITimeService;
import java.sql.Timestamp;
import java.util.Arrays;
import com.ibm.team.jfs.sdk.storage.IChangeCollector;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.jfs.indexing.service.internal.rdf.RDFUtil;
import com.ibm.team.jfs.resource.internal.query.BaseResourceQueryModel;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import java.util.HashMap;
import com.ibm.team.jfs.resource.internal.impl.ApplicationStorageAreaImpl;
import com.ibm.team.jfs.sdk.storage.ConfigurationContext;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import java.util.Collection;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.service.internal.ResourceService;
import com.ibm.team.jfs.resource.service.internal.util.ContextUtil;
import com.ibm.team.jfs.sdk.storage.IOnlineMigrationHandler;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import java.io.File;
import com.ibm.team.jfs.app.http.JfsHttpException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implements the storage, change and online-migration contracts on one object, and also acts as
 * the context a StorageAreaDescription uses when it parses a description in
 * moveStorageAreasToInternal.
 */
public class StorageService extends AbstractService implements IStorageServiceInternal, IChangeService,
		IOnlineMigrationService, StorageAreaDescription.Context {

	/**
	 * basicGetResource makes at most this many fetch attempts for a handle whose item vanishes
	 * between lookup and fetch; attempts 1 to 9 are each followed by a wait, and the tenth failure
	 * ends the loop.
	 */
	private static final int BASIC_GET_RESOURCE_MAX_ATTEMPTS= 10;
	/**
	 * Pause between retry attempts, so the nine waits add up to about 90 ms before
	 * basicGetResource gives up.
	 */
	private static final long BASIC_GET_RESOURCE_WAIT_MILLIS= 10L;

    /**
     * Carries a data query together with its positional parameters; getIteratorData builds one and
     * findStorageAreaOrResources runs it.
     */
    public class IteratorData {
        public IDataQuery dataQuery = null;
        public Object[] queryParameters = null;
    }

	/** The MigrationStatus encapsulates the last item that was processed into a migration state.
	 */
    /**
     * MigrationStatus records the last state processed during online migration.
     */
    public static class MigrationStatus {
        /**
         * With idOnLastStateProcessed, records the last state a handler finished;
         * getMigrationStatus returns an instance with both fields null when nothing is stored for
         * the handler.
         */
        public Date modifiedOnLastStateProcessed;
        public UUID idOnLastStateProcessed;
    }

    /**
     * Logs the processing time and the cumulative pause time of an online
     * migration since it started.
     */
    static class OnlineMigrationActivityProgress implements Runnable {
        /**
         * Millisecond units used only to split elapsed times into hours and minutes for the
         * progress message.
         */
        private static final long MINUTE = 60L * 1000L;
        private static final long HOUR = 60L * MINUTE;
        /**
         * Wall-clock time when the handler started, fixed at construction; each run measures total
         * elapsed time from it.
         */
        private long migrationStart;
        private MigrationContext context;

        public OnlineMigrationActivityProgress(long migrationStart, MigrationContext context) {
            this.migrationStart = migrationStart;
            this.context = context;
        }

        @Override
        public void run() {
            // The thread name is changed only while the message is built and is put back in the
            // finally block, so the scheduler's worker keeps its own name between runs.
            Thread currentThread = Thread.currentThread();
            String name = currentThread.getName();
            currentThread.setName("jfs.online.migration.activity");
            try {
                // Pause time is subtracted to get the working time. Example: 3 h 20 min total
                // (12,000,000 ms) with 50 min paused (3,000,000 ms) leaves 9,000,000 ms, which
                // gives 9,000,000 / 3,600,000 = 2 hours and (9,000,000 % 3,600,000) / 60,000 = 30
                // minutes.
                long total = System.currentTimeMillis() - this.migrationStart;
                long cumulativePauseTime = this.context.getCumulativePauseTime();
                long processingTime = total - cumulativePauseTime;
                long processingHours = processingTime / HOUR;
                long processingMinutes = processingTime % HOUR / MINUTE;
                long pauseHours = cumulativePauseTime / HOUR;
                long pauseMinutes = cumulativePauseTime % HOUR / MINUTE;
                // Logs working hours and minutes, then paused hours and minutes, under the handler
                // id of the migration context.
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
     * Shared JSON serializer whose filters write dates as ISO 8601 and handle UUIDs;
     * saveMigrationStatus uses it to turn a MigrationStatus into the stored string.
     */
    private static final JsonSerializer JSON_SERIALIZER = new JsonSerializer()
        .addFilters(new Class[] {ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class});
    /**
     * Parser with the same filters as the serializer, so getMigrationStatus can read back exactly
     * what saveMigrationStatus wrote.
     */
    private static final JsonParser JSON_PARSER = new JsonParser()
        .addFilters(new Class[] {ISO8601DTP.class, JazzDefaultRestResource.UuidFilter.class});

    private static final ResourceFilter DEFAUT_FILTER = new ResourceFilter();

    // Property for import mode:
    private static final String IMPORT_MODE_ENABLED = "importModeEnabled";

    // Property for repairing historic resources:
    private static final String REPAIR_HISTORIC_RESOURCES = "repairHistoricResourcesMode423845";

    /**
     * Indexing service used for history lookups, change notifiers, index migration, reindexing and
     * suspending or resuming the indexer during migrations.
     */
    private IHttpIndexingService indexingService;
    /*
     * Query used to get all Resources belonging to a single storage area
     */
    private IItemQuery allResourcesForStorageAreaQuery = null;
    /**
     * Created on the first getReaderPool call and kept for the life of the service.
     */
    private PooledXmlReader xmlReaderPool;
    /**
     * Public repository URL read once in activate; completeStorageURI puts it in front of relative
     * resource URIs, so a URL change after activation is not seen.
     */
    private String repositoryURL;
    /**
     * Set in activate; its migration-in-progress flag is one of the conditions for import mode.
     */
    private IMigrationProgressService migrationProgressService;
    /**
     * Consulted by checkWritePermision, and only after the import-mode conditions fail, so
     * import-mode writes are never refused as read-only.
     */
    private IReadOnlyModeService readOnlyModeService;

    /**
     * Buffers content of unknown length in saveContent before it is stored.
     */
    private ICachedContentService cachedContentService;

    /**
     * Runs item and data queries for conflicts, change contents, storage areas and migration
     * reverts.
     */
    IServerQueryService serverQueryService;
    /**
     * Internal resource service behind nearly every read and write in this class; set in activate,
     * so no operation may run before activation.
     */
    IResourceServiceInternal resourceService;
    /**
     * Resolves component URIs to items and applies version-mapping updates in updateConfiguration.
     */
    ILocalConfigurationManagementService vvcConfigManagerService;
    /**
     * Serves cached components when getComponentUri turns a component id into its URI.
     */
    private IInternalConfigurationManagementService internalConfigurationManagementService;
    /**
     * Source of the properties scanned for default components; also returned by
     * getConfigurationPropertiesService.
     */
    private IConfigurationPropertiesService configurationPropertiesService;

    /**
     * Created on the first online migration that runs a handler, then reused; it runs the hourly
     * OnlineMigrationActivityProgress task.
     */
    private ScheduledExecutorService onlineMigrationScheduler = null;

    /**
     * Cache from a context id to its default component id; null means not loaded yet. It is
     * volatile so getDefaultComponentIds can check it without the lock, and
     * resetDefaultComponentIds clears it so the next lookup reloads the properties.
     */
    private volatile Map<UUID, UUID> defaultComponentIds = null;
    /**
     * Prefix of the configuration keys read by getDefaultComponentIds; the rest of the key must
     * parse as a context UUID and the value as a component UUID, and bad entries are logged and
     * skipped.
     */
    public static final String DEFAULT_COMPONENT_PROPERTY_PREFIX = "com.ibm.team.jfs.defaultComponent.";

    // Time conversions in milliseconds:
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

														// threads
    /**
     * Counters
     */
    private ICounterService counterService;
    /**
     * Every counter below starts null, is created in the finally block of its own API method the
     * first time that method ends, and then receives the elapsed milliseconds of each call, failed
     * calls included.
     */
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
        // Looks up every collaborating service once. All later methods use these fields, so
        // activate must finish before the first storage call.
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
        // The public URL is captured here, and completeStorageURI uses this value for the rest of
        // the service's life.
        this.repositoryURL = this.getPublicRepositoryURL();

        this.counterService= (ICounterService)getService(ICounterService.class);

        // Starts the handler registry, which the migration methods later query for handlers
        // through getMigrationHandlers.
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
        // Stays null when the resource has no content, and the method then returns null without
        // writing anything.
        IResourceHandle result = null;
        try {
            // Only a resource with content is archived here; a content-less resource leaves result
            // null.
            IContent oldContent = toDelete.getContent();
            if (oldContent != null) {
                // A storage area must be rebuilt as a storage-area item so that its authorization
                // key can be carried over to the copy.
                boolean isStorageArea = toDelete.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);

                String characterEncoding = oldContent.getCharacterEncoding();
                // The replacement content keeps the old content type and character encoding but
                // holds no bytes and is saved with length 0; a null encoding takes the plain
                // empty-array branch.
                IContent emptyContent = resourceService.saveContent(oldContent.getContentType(),
                    characterEncoding, new ByteArrayInputStream(characterEncoding == null ? new byte[0] : new String().getBytes(characterEncoding)), 0l, null);
 
                // The archived copy is a new item rather than a working copy of toDelete, so the
                // save below replaces the old state instead of adding one to its history.
                IResource copy;
                if (!isStorageArea) {
                    copy = (IResource)resourceService.createResource();
                    ((com.ibm.team.jfs.resource.internal.Resource)copy).setStorageArea(toDelete.getStorageArea());
                } else {
                    copy = (IResource)resourceService.createDefaultApplicationStorageArea();
                    ((ApplicationStorageArea)copy).setAuthKey(((ApplicationStorageArea)toDelete).getAuthKey());
                }
                // Same URI and content type as the deleted resource, with the archived flag set,
                // so readers find it under its old name but see it as deleted.
                copy.setUri(toDelete.getUri());
                copy.setArchived(true);
                copy.setContentType(toDelete.getContentType());
                copy.setContent(emptyContent);
                // Copies the context from the deleted item; for a storage area whose context is
                // not public this throws ForbiddenException, which is not one of the exceptions
                // handled below.
                setContext(copy, toDelete);

                // A deleteHistory request is marked by the literal copied-from URI "HISTORY
                // DELETED" on the archived copy.
                if (deleteHistory) {
                    ((com.ibm.team.jfs.resource.internal.Resource)copy).setCopiedFromUri("HISTORY DELETED"); //$NON-NLS-1$
                }

                // Save the copy in "no history mode" with original of toDelete:
                result = saveWorkingCopyInNoHistoryMode(copy, toDelete, batch);
            }
        } catch (TeamRepositoryException e) {
            // Fall back on storing as archived version in history:
            result = resourceService.archiveResource(toDelete, original, batch);
            // Logged only after the fallback archive returns; if the fallback throws as well, its
            // exception propagates and this line is not reached.
            this.getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), e); //$NON-NLS-1$
        } catch (IOException ioe) {
            // Fall back on storing as archived version in history:
            result = resourceService.archiveResource(toDelete, original, batch);
            this.getLog().error(Messages.getClientString("StorageService.UnableToDeleteNoHistoryResource"), ioe); //$NON-NLS-1$
        }
        // Handle of the archived copy or of the fallback archive, or null when there was no
        // content.
        return result;
    }

    private void assertNotNull(com.ibm.team.jfs.sdk.storage.IResource resource) {
        // Any null resource argument is rejected before the resource service is touched.
        if (resource == null) {
            throw new IllegalArgumentException(Messages.getServerString("StorageService.NullResourceParameter")); //$NON-NLS-1$
        }
    }

    /**
     * Looks up the handle by URI and fetches it in the given change. If the item vanishes between
     * lookup and fetch (ItemNotFoundException), the handle is looked up again, up to
     * BASIC_GET_RESOURCE_MAX_ATTEMPTS times. A missing handle ends the search at once with
     * ResourceNotFoundException.
     */
    IResource basicGetResource(String uri, String changeId)
        throws ResourceNotFoundException, TeamRepositoryException {
        int attemptCount = 0;
        while (true) {
            // The handle is looked up again on every pass, so a retry sees a resource recreated
            // under the same URI.
            IResourceHandle handle = ((IResourceServiceInternal)getService(
                IResourceServiceInternal.class)).basicGetResourceHandle(uri);
            if (handle == null) {
                throw new ResourceNotFoundException();
            }
            try {
                return ((IResourceServiceInternal)getService(IResourceServiceInternal.class)
                    ).basicFetchResource(handle, changeId);
            } catch(ItemNotFoundException e) {
                // Pre-increment: failures one to nine wait and retry, and the tenth throws
                // ResourceNotFoundException.
                if (++attemptCount == BASIC_GET_RESOURCE_MAX_ATTEMPTS) {
                    throw new ResourceNotFoundException();
                }
                try {
                    // An interrupt only cuts the wait short; the next attempt follows at once.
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
        // The cursor methods move through the list in order, while the ...At(index) methods read
        // the list directly, so bulkFetch can ask for the options of any entry by position
        // whatever the cursor's place.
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

            @Override
            public boolean fetchLastRevisionAt(int index) {
                // Each entry decides for itself whether its last revision is wanted, through its
                // own StorageOptions.
                return resources.get(index).getOptions().fetchLastRevision;
            }

            @Override
            public boolean fetchWithContentAt(int index) {
                return resources.get(index).getOptions().fetchWithContent;
            }

            @Override
            public Object getInfo() {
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
                // The revision to fetch comes from the current entry's options and may differ from
                // entry to entry.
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
        // The two lists are read as pairs at the same index, so their sizes must match; the check
        // runs before any iteration.
        if (storageAreaNames.size() != resourceNames.size()) {
            throw new IllegalArgumentException("Size of storageAreaNames != size of resourceNames");
        }
        // All pairs share one StorageOptions, so every per-index question below answers the same
        // for every entry.
        final IResourceService.IBulkFetchIterator result = new IResourceService.IBulkFetchIterator() {
            Iterator<String> storageAreasIterator= storageAreaNames.iterator();
            Iterator<String> resourceNamesIterator= resourceNames.iterator();
            String storageAreaName, resourceName;

            @Override
            public boolean hasNext() {
                // Only the storage-area iterator is tested; the equal-size check above keeps the
                // resource-name iterator in step.
                return this.storageAreasIterator.hasNext();
            }

            @Override
            public void next() {
                this.storageAreaName= this.storageAreasIterator.next();
                this.resourceName= this.resourceNamesIterator.next();
            }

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
                // A new ResourceInfo is built on each call from the current pair; the collector's
                // error handler casts this info back to ResourceInfo.
                return new ResourceInfo(this.getStorageAreaName(), this.getResourceName(), storageOptions);
            }

            @Override
            public Object getInfoAt(int index) {
                // Built from the lists by index, so it does not depend on the cursor.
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

    /**
     * Runs one bulkFetch and wraps each delivered item with newResource. When content is
     * requested, it copies the content into cached content so the returned resource reads from the
     * cache. A per-item failure goes to handleBulkException, which rethrows it unless the options
     * carry a handler that absorbs it. The result holds only the items that succeeded, in the
     * order the collector got them.
     */
    private List<com.ibm.team.jfs.sdk.storage.IResource> fetchResources(IResourceService.IBulkFetchIterator resources,
            final StorageOptions storageOptions,
            String changeId) throws JfsException{
        // Filled from the callbacks; an item whose handling fails never reaches the list.
        final List<com.ibm.team.jfs.sdk.storage.IResource> result = new ArrayList<com.ibm.team.jfs.sdk.storage.IResource>();
        try {
            this.resourceService.bulkFetch(changeId, resources, new IResourceService.IResourceCollector() {
                @Override
                public void acceptResource(IResource item, boolean fetchWithContent, Object info) throws JfsException {
                    com.ibm.team.jfs.sdk.storage.IResource resource = newResource(item);
                    try {
                        if (fetchWithContent) {
                            // The resource's content length is passed as the size of the cached
                            // buffer.
                            CachedContent inputCachedContent = getCachedContentService().createCachedContent(resource.getContentLength());
                            InputStream inputStream = resource.getContent();
                            OutputStream outputStream = inputCachedContent.getOutputStream();
                            // Both streams are closed before the cached input stream is read back.
                            StreamUtil.copyAllBytes(inputStream, outputStream);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            // Only the internal Resource wrapper can take the cached stream; any
                            // other wrapper keeps its original content stream.
                            if (resource instanceof Resource) {
                                ((Resource)resource).setContentInternal(inputCachedContent.getInputStream());
                            }
                            inputCachedContent.expired();
                        }
                        // Added only after a successful copy; the catch blocks below report the
                        // failure instead of adding the resource.
                        result.add(resource);
                    } catch (IOException e) {
                        // An I/O failure during the copy reaches the handler as an
                        // InternalServerErrorException with the I/O exception as cause.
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
                    // Picks what to report the failure against: the fetched item if there is one,
                    // else a new storage area when the info has no storage-area name, else a new
                    // resource built from both names.
                    com.ibm.team.jfs.sdk.storage.IResource resource = item != null
                                ? newResource(item)
                                : (resourceInfo.getStorageAreaName() == null)
                                    ? newStorageArea(resourceInfo.getResourceName())
                                    : newResource(resourceInfo.getStorageAreaName(),
                                                  resourceInfo.getResourceName());
                    // Checked exceptions, runtime Jfs exceptions and anything else each take their
                    // own handleBulkException overload; anything else is first wrapped as an
                    // internal server error.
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
            // Permission and license refusals for the whole call both become ForbiddenException.
            throw new ForbiddenException(e.getMessage(), e);
        } catch (LicenseNotGrantedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
            // A JfsException carried as the cause, such as one rethrown from a collector callback,
            // reaches the caller as it is instead of as an internal server error.
            if (e.getCause() instanceof JfsException) {
                throw (JfsException)e.getCause();
            }
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * With no handler in the options, the exception is rethrown. Otherwise the handler is offered
     * the resource first. If it rethrows the very same exception it gets a second chance with the
     * ResourceInfo, while any other exception it throws propagates. Returning normally absorbs the
     * failure.
     */
    void handleBulkException(JfsException e, com.ibm.team.jfs.sdk.storage.IResource resource,
            ResourceInfo info, StorageOptions storageOptions) throws JfsException {
        if (storageOptions != null && storageOptions.handleExceptions != null) {
            try {
                storageOptions.handleExceptions.handleException(e, resource);
            } catch(JfsException e1) {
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
     * Runtime counterpart of the checked overload, with the same two-step offer to the handler.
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
        // Timing starts before any argument checks, so rejected calls are measured too.
        long start = System.currentTimeMillis();
        try {
            IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.DEFAULT);
            // Null options for error handling: any per-item failure propagates, even though the
            // iterator uses the default fetch options.
            return fetchResources(resources, null, null);
        } finally {
            // Created lazily on the first completed call; later calls reuse the same counter.
            if (bulkFetchCounter == null) {
                bulkFetchCounter = this.counterService.createRangeCounter("JFS Java APIs", 
                        "IStorageService.bulkFetch()", "Elapsed time (in ms)"); //$NON-NLS-1$
            }
            this.counterService.updateCounter(bulkFetchCounter, System.currentTimeMillis() - start);
        }
    }

    @Override
    public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchResources(List<String> storageAreaNames, List<String> resourceNames,
            StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            // The caller's options drive both the iteration (revision, content) and the error
            // handling.
            IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, storageOptions);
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
            // Reads each resource as seen in the given change; like bulkFetch, it passes no error
            // handler.
            return fetchResources(resources, null, changeId);
        } finally {
            if (bulkFetchInChangeCounter == null) {
                bulkFetchInChangeCounter = this.counterService.createRangeCounter("JFS Java APIs", 
                        "IChangeService.bulkFetchInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$
            }
            this.counterService.updateCounter(bulkFetchInChangeCounter, System.currentTimeMillis() - start);
        }
    }

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkRetrieveResourcesInChange(
			final String changeId, final List<ResourceInfo> resources,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			// Each ResourceInfo carries its own options, so the options passed here serve only for
			// error handling.
			IResourceService.IBulkFetchIterator iterator = createResourceInfoIterator(resources);
			return fetchResources(iterator, storageOptions, changeId);
		}
		finally {
			if (bulkRetrieveInChangeCounter == null) {
				bulkRetrieveInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkRetrieveResourcesInChange()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkRetrieveInChangeCounter, System.currentTimeMillis() - start);
		}

	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchResourcesInChange(
			final String changeId, final List<String> storageAreaNames,
			final List<String> resourceNames,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, storageOptions);
			return fetchResources(resources, storageOptions, changeId);
		}
		finally {
			if (bulkFetchResourcesInChangeCounter == null) {
				bulkFetchResourcesInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkFetchResourcesInChange()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchResourcesInChangeCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContent(
			final List<String> storageAreaNames, final List<String> resourceNames)
			throws JfsException {

		long start = System.currentTimeMillis();
		try {
			// Every pair is fetched with content, and failures propagate because no handler
			// options are passed.
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.fetchWithContent());
			return fetchResources(resources, null, null);
		}
		finally {
			if (bulkFetchWithContentCounter == null) {
				bulkFetchWithContentCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.bulkFetchWithContent()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchWithContentCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkFetchWithContentInChange(
			final String changeId, final List<String> storageAreaNames,
			final List<String> resourceNames) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			IResourceService.IBulkFetchIterator resources = createResourceInfoIterator(storageAreaNames, resourceNames, StorageOptions.fetchWithContent());
			// Fetches with content inside the change; like bulkFetchWithContent, it has no error
			// handler.
			return fetchResources(resources, null, changeId);
		}
		finally {
			if (bulkFetchWithContentInChangeCounter == null) {
				bulkFetchWithContentInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.bulkFetchWithContentInChange()", "Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkFetchWithContentInChangeCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public List<com.ibm.team.jfs.sdk.storage.IResource> bulkRetrieveResources(
			final List<ResourceInfo> resources,
			final StorageOptions storageOptions) throws JfsException {


		long start = System.currentTimeMillis();
			try {
				// Outside any change; entry options drive each fetch, and the shared options drive
				// error handling.
				IResourceService.IBulkFetchIterator iterator = createResourceInfoIterator(resources);
				return fetchResources(iterator, storageOptions, null);
			} finally{
				if (bulkRetrieveCounter == null) {
					bulkRetrieveCounter = counterService.createRangeCounter("JFS Java APIs", "bulkRetrieve()", "Elapsed time (in ms)");
				}
				counterService.updateCounter(bulkRetrieveCounter, System.currentTimeMillis() - start);
			}
	}

	/**
	 * Wraps plain resources as ResourceInfo entries with null options, so errors are reported with
	 * no per-entry options.
	 */
	private List<ResourceInfo> toResourceInfos(
			List<com.ibm.team.jfs.sdk.storage.IResource> resources) {

		// A null list stays null, which updateResourceInfos reads as nothing to do for that side.
		if (resources == null) {
			return null;
		}
		List<ResourceInfo> result = new ArrayList<ResourceInfo>();
		for (com.ibm.team.jfs.sdk.storage.IResource resource : resources) {
			result.add(new ResourceInfo(resource, null));
		}
		return result;
	}

	/**
	 * Saves and then deletes every listed resource inside one write transaction, in batch mode,
	 * and sends each item's failure to handleBulkException. Only after the transaction returns are
	 * the wrappers bound to their new handles. The result is the modified date of the last bound
	 * wrapper, which is the last successful delete if any, else the last save.
	 */
	private Date updateResourceInfos(
			final List<ResourceInfo> resourcesToSave,
			final List<ResourceInfo> resourcesToDelete, final StorageOptions storageOptions)
			throws JfsException {

		try {

			com.ibm.team.jfs.sdk.storage.IResource lastChangedResource = null;
			// Handles indexed like the input lists; a slot stays null when its item failed and was
			// absorbed, or when its save returned no handle.
			final IResourceHandle[] savedResources = resourcesToSave != null ? new IResourceHandle[resourcesToSave.size()]
					: null;
			final IResourceHandle[] deletedResources = resourcesToDelete != null ? new IResourceHandle[resourcesToDelete
					.size()] : null;
			// Stays true if the transaction throws, so the finally block then leaves every wrapper
			// untouched.
			boolean failed = true;
			try {

				String resourceNotificationId = null;
				// Throws ServiceUnavailableException in read-only mode; in import mode no
				// notification id is produced.
				boolean importMode = checkWritePermision();
				if (!importMode) {
					// Example: 3 to save and 1 to delete give the id "BULK UPDATE: 3 TO SAVE, 1 TO
					// DELETE"; a null list counts as 0.
					resourceNotificationId = new StringBuilder("BULK UPDATE: ")
							.append(
									resourcesToSave == null ? 0
											: resourcesToSave.size()).append(
									" TO SAVE, ").append(
									resourcesToDelete == null ? 0
											: resourcesToDelete.size()).append(
									" TO DELETE").toString();
				}

				runWriteTransaction(new ResourceWriteTransaction() {

					public IResourceHandle runWithResult() throws JfsException {

						IResourceHandle result = null;
						// Non-null only when the options ask for new version mappings; only then
						// are URLs collected.
						String configurationId = createMapping(storageOptions);
						List<String> addedURLs, deletedURLs;
						// A side whose input list is null keeps a null URL list, which
						// updateConfiguration skips.
						if (configurationId != null) {
							addedURLs = resourcesToSave == null ? null : new ArrayList<String>();
							deletedURLs = resourcesToDelete == null ? null : new ArrayList<String>();
						} else {
							addedURLs = deletedURLs = null;
						}

						if (resourcesToSave != null) {
							for (int i = 0, size = resourcesToSave.size(); i < size; i++) {
                                ResourceInfo resourceInfo = resourcesToSave.get(i);
								com.ibm.team.jfs.sdk.storage.IResource resource = resourceInfo.getResource();
								try {
									// batch is true, so the wrapper is not bound inside the
									// transaction; the finally block below does that after commit.
									IResourceHandle savedResource = save(resource, true);
									if (savedResource != null) {
										savedResources[i] = savedResource;
										if (addedURLs != null) {
											// The complete URL is recorded because the mapping
											// maps in updateConfiguration are keyed by complete
											// storage URLs.
											addedURLs.add(completeStorageURI(resource.getUri()));
										}
										// The last non-null handle is the transaction's result.
										result = savedResource;
									}
								} catch (JfsException e) {
									// If the handler absorbs the failure the loop goes on with the
									// next item; otherwise the exception ends the transaction
									// body.
									handleBulkException(e, resource, resourceInfo, storageOptions);
								} catch (JfsRuntimeException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								}
							}
						}
						if (resourcesToDelete != null) {
							for (int i = 0, size = resourcesToDelete.size(); i < size; i++) {
								ResourceInfo resourceInfo = resourcesToDelete.get(i);
								com.ibm.team.jfs.sdk.storage.IResource resource = resourceInfo.getResource();
								try {
									// Dispatches on the ignoring-state flag of each resource, like
									// a single delete, but in batch mode.
									IResourceHandle deletedResource = delete(resource, true);
									if (deletedResource != null) {
										deletedResources[i] = deletedResource;
										if (deletedURLs != null) {
											deletedURLs.add(completeStorageURI(resource.getUri()));
										}
										result = deletedResource;
									}
								} catch (JfsException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								} catch (JfsRuntimeException e) {
									handleBulkException(e, resource, resourceInfo, storageOptions);
								}
							}
						}

						if (configurationId != null) {
							// Applied once, inside the same transaction and after every item, with
							// only the URLs of items that succeeded.
							updateConfiguration(storageOptions, addedURLs, deletedURLs);
						}

						return result;
					}
				}, resourceNotificationId);
				failed = false;
			} finally {
				// Saves are bound before deletes, so when both lists have successes
				// lastChangedResource ends on the last delete.
				if (!failed) {
					if (resourcesToSave != null) {
						for (int i = 0, size = resourcesToSave.size(); i < size; i++) {
							ResourceInfo resourceInfo = resourcesToSave.get(i);
							// Assumes the internal Resource wrapper; another IResource type fails
							// this cast.
							Resource rsc = (Resource) resourceInfo.getResource();
							if (savedResources[i] != null) {
								rsc.setItem(savedResources[i], false);
								lastChangedResource = rsc;
							}
						}
					}
					if (resourcesToDelete != null) {
						for (int i = 0, size = resourcesToDelete.size(); i < size; i++) {
							ResourceInfo resourceInfo = resourcesToDelete.get(i);
							Resource rsc = (Resource) resourceInfo.getResource();
							if (deletedResources[i] != null) {
								rsc.setItem(deletedResources[i], false);
								lastChangedResource = rsc;
							}
						}
					}
				}
			}
			// Null when nothing was saved or deleted.
			return lastChangedResource != null ? lastChangedResource .getModified() : null;
		} catch (TeamRepositoryException e) {
			// Any repository failure that escapes becomes an internal server error.
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	public Date bulkUpdate(
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToSave,
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToDelete)
			throws JfsException {

		long start = System.currentTimeMillis();
		try {
			// Default options carry no handler, so the first failing item aborts the whole bulk
			// update.
			return updateResourceInfos(toResourceInfos(resourcesToSave),
					toResourceInfos(resourcesToDelete), StorageOptions.DEFAULT);
		} finally {
			if (bulkUpdateCounter == null) {
				bulkUpdateCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkUpdate()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkUpdateCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public Date bulkUpdateResources(
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToSave,
			final List<com.ibm.team.jfs.sdk.storage.IResource> resourcesToDelete,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			// Same as bulkUpdate, except the caller's options may supply a handler and version
			// mappings.
			return updateResourceInfos(toResourceInfos(resourcesToSave),
					toResourceInfos(resourcesToDelete), storageOptions);
		} finally {
			if (bulkUpdateResourcesCounter == null) {
				bulkUpdateResourcesCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkUpdateResources()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkUpdateResourcesCounter, System.currentTimeMillis() - start);
		}
	}

	@Override
	public Date bulkSaveResources(final List<ResourceInfo> resourcesToSave,
			final List<ResourceInfo> resourcesToDelete,
			final StorageOptions storageOptions) throws JfsException {

		long start = System.currentTimeMillis();
		try {
			// Takes ResourceInfo lists directly, so each entry keeps the options the caller gave
			// it.
			return updateResourceInfos(resourcesToSave, resourcesToDelete,
					storageOptions);
		} finally {
			if (bulkSaveResourcesCounter == null) {
				bulkSaveResourcesCounter = counterService
						.createRangeCounter("JFS Java APIs",
								"IStorageService.bulkSaveResources()",
								"Elapsed time (in ms)");
			}
			counterService.updateCounter(bulkSaveResourcesCounter, System.currentTimeMillis() - start);
		}

	}

	/**
	 * Import-mode creation needs an explicit creator and creation time. A modifier, if given, must
	 * be the creator, and a modified time, if given, must equal the creation time. The creation
	 * time must lie before now.
	 */
	private void checkCreatePreconditionsInImportMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		IContributorHandle creator = resource.getCreator();
		if (creator == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreator")); //$NON-NLS-1$
		}
		if (resource.getCreated() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTime")); //$NON-NLS-1$
		}

		IContributorHandle modified = resource.getModifiedBy();

		// The two contributors are compared by UUID string, not as handle objects.
		if ((modified != null)
				&& (!resource.getCreator().getItemId().getUuidValue().equals(
						modified.getItemId().getUuidValue()))) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreationAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}
		if (resource.getModified() != null
				&& !resource.getModified().equals(resource.getCreated())) {
			throw new IllegalResourceException(Messages
					.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}

		// Calendar.after is strict, so a creation time equal to the current millisecond is
		// rejected along with future times.
		java.util.Date date = resource.getCreated();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		boolean resourceCreatedInThePast = java.util.Calendar.getInstance()
				.after(calendar);
		if (!resourceCreatedInThePast) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture1")); //$NON-NLS-1$
		}
	}

	/**
	 * Sync-mode creation only needs a creator and, if a modifier is given, the same contributor;
	 * times are set by the server later.
	 */
	private void checkCreatePreconditionsInSyncMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		if (resource.getCreator() == null) {
			throw new IllegalResourceException(Messages .getClientString("StorageService.UnspecifiedCreatorSyncMode")); //$NON-NLS-1$
		}

		IContributorHandle modifiedBy = resource.getModifiedBy();
		if ((modifiedBy != null)
				&& (!resource.getCreator().getItemId().getUuidValue().equals(
						modifiedBy.getItemId().getUuidValue()))) {
			throw new IllegalResourceException(
					Messages
							.getClientString("StorageService.CreatorAndModifiedMustBeTheSame")); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unused")
	private void checkItemAvailability(IResource item, boolean importMode)
			throws ResourceNotFoundException, ResourceGoneException,
			TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		// Passes false for unknownImportMode, so the given importMode is used without looking it
		// up.
		checkItemAvailability(item, false, importMode);
	}

	/**
	 * A null item is not found and a live item passes. An archived item is accepted quietly in
	 * import mode; otherwise its storage area is checked first, then ResourceGoneException is
	 * thrown when history is kept and ResourceNotFoundException when it is not. With
	 * unknownImportMode the mode is looked up through importModeEnabled.
	 */
	private void checkItemAvailability(IResource item, boolean unknownImportMode, boolean importMode)
			throws ResourceNotFoundException, ResourceGoneException,
			TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		if (item == null) {
			throw new ResourceNotFoundException();
		} else if (item.isArchived()) {
			if (unknownImportMode) {
				if (importModeEnabled()) {
					return;
				}
			} else if (importMode) {
				return;
			}
			// Passing false forces the storage-area check, so a removed storage area is reported
			// before the resource itself is reported gone.
			checkItemStorageAreaAvailability(item, false);
			boolean historyEnabled = historyEnabled(item);
			if (historyEnabled) {
				throw new ResourceGoneException();
			} else {
				throw new ResourceNotFoundException();
			}
		}
	}

	@SuppressWarnings("unused")
	private void checkItemStorageAreaAvailability(IResource item)
			throws ResourceNotFoundException, StorageAreaNotFoundException,
			StorageAreaGoneException, TeamRepositoryException {
		if (item == null) {
			throw new ResourceNotFoundException();
		} else {
			// Looks up the current import mode rather than taking it from the caller.
			checkItemStorageAreaAvailability(item, importModeEnabled());
		}
	}

	private void checkItemStorageAreaAvailability(IResource item, boolean isImportModeEnabled)
			throws TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {
		// Skipped in import mode and for storage areas themselves, which have no parent area.
		if (!isImportModeEnabled
				&& !(item instanceof IApplicationStorageArea)) {
			IResource storageArea = null;
			// A resource with no storage-area reference leaves storageArea null and is reported as
			// StorageAreaNotFoundException.
			if (item.getStorageArea() != null) {
				storageArea = resourceService.getResourceByHandle(resourceService
						.getCurrentStorageArea(item));
			}
			checkStorageAreaAvailability(storageArea, item.getUri());
		}
	}

	/**
	 * Null means not found and archived means gone; a live storage area passes silently.
	 */
	private void checkStorageAreaAvailability(IResource storageArea, String resourceURI)
			throws StorageAreaNotFoundException, StorageAreaGoneException {
		if (storageArea == null) {
			throw new StorageAreaNotFoundException(resourceURI);
		} else if (storageArea.isArchived()) {
			throw new StorageAreaGoneException();
		}
	}

	private void checkStorageAreaAvailability(String storageAreaName, String changeId)
			throws TeamRepositoryException, StorageAreaNotFoundException,
			StorageAreaGoneException {

		// A null storage-area name builds the storage area's own URI, the same way newStorageArea
		// does.
		String storageAreaUri = ResourceUtil.getResourceURI(null, storageAreaName);
		IResource storageAreaItem = getResourceRaw(storageAreaUri, changeId);

		// Falls back to the committed state when the area is not visible in the change.
		if (storageAreaItem == null) {
			storageAreaItem = getResourceRaw(storageAreaUri, null);
		}

		checkStorageAreaAvailability(storageAreaItem, storageAreaUri);
	}


	@SuppressWarnings("unused")
	private void checkUpdatePreconditionsInImportMode(
			com.ibm.team.jfs.sdk.storage.IResource resource)
			throws IllegalResourceException {

		// An import-mode update must supply all four audit fields, and the modified time must lie
		// strictly before now.
		if (resource.getCreator() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatorDuringUpdate")); //$NON-NLS-1$
		}
		if (resource.getCreated() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.UnspecifiedCreatedTimeDuringUpdate")); //$NON-NLS-1$
		}
		if (resource.getModifiedBy() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
		}
		if (resource.getModified() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedTimeMustBeSet")); //$NON-NLS-1$
		}

		java.util.Date date = resource.getModified();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		boolean resourceUpdatedInThePast = java.util.Calendar.getInstance()
				.after(calendar);
		if (!resourceUpdatedInThePast) {
			throw new IllegalResourceException(
					Messages.getClientString("StorageService.CreatorTimeMustNotBeInTheFuture2")); //$NON-NLS-1$
		}

	}

	private void checkUpdatePreconditionsInSyncMode(
			com.ibm.team.jfs.sdk.storage.IResource resource,
			IResource originalItem) throws IllegalResourceException {
		// In sync mode the creator may not change: the stored item's creator must equal the
		// caller's, compared with equals.
		if (!((com.ibm.team.jfs.resource.internal.Resource) originalItem).getCreator().equals(
				resource.getCreator())) {
			throw new IllegalResourceException(Messages
					.getClientString("StorageService.CreatorsMustBeTheSame")); //$NON-NLS-1$
		}
		if (resource.getModifiedBy() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.ModifiedByUserMustBeSet")); //$NON-NLS-1$
		}
	}

	// Returns true when writes happen in import mode (migration running or import mode enabled).
	private boolean checkWritePermision() throws TeamRepositoryException, ServiceUnavailableException {
		// Import mode wins over read-only mode: a running migration or the property whose name is
		// the value of IMPORT_MODE_ENABLED allows the write before the read-only flag is looked
		// at.
		if (((IMigrationProgressService) getService(IMigrationProgressService.class)).isMigrationInProgress() ||
				getBooleanConfigProperty("importModeEnabled")) { //$NON-NLS-1$
			return true;
		} else if (readOnlyModeService.isReadOnlyMode()) {
			// The message key itself is passed as the exception text.
			throw new ServiceUnavailableException(
					"StorageService.CannotWriteReadOnlyMode"); //$NON-NLS-1$
		}
		return false;
	}
  
    /**
     * Refuses to commit while conflicts exist for the change. Otherwise it pages through every
     * resource in the change inside one write transaction: change markers are saved through the
     * marker path, and other states are saved again from a working copy with the change id
     * cleared. An empty change is an IllegalOperationException. Version mappings are applied after
     * all resources are saved.
     */
    private void commitWithOptions(final String changeId, final StorageOptions storageOptions) throws JfsException {
		try {
			
			// Example: change id "c1" gives the LIKE pattern "conflict/c1/%", which matches every
			// conflict recorded for that change.
			String conflictURL = "conflict/" + changeId; //$NON-NLS-1$
			IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(), new Object[] { conflictURL + "/%" } );  //$NON-NLS-1$
			try {
				if (conflicts.hasNext()) {
					throw new ConcurrentModificationException();
				}
			} finally {
				// Closed on both paths, including when the conflict check throws.
				conflicts.close();
			}
			
			String resourceNotificationId = null;
			// Throws in read-only mode; import mode skips the "CHANGE <id>" notification id.
			boolean importMode = checkWritePermision();
			if (!importMode) {
				resourceNotificationId = "CHANGE " + changeId; //$NON-NLS-1$
			}
			
			runWriteTransaction(new ResourceWriteTransaction() {
				
				public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
					
					IResourceHandle lastSaved = null;
					
					try {
						List<String> addedURLs = null;
						List<String> deletedURLs = null;
						String configurationId = createMapping(storageOptions);
						IItemQuery query = Queries.getAllResourcesInChange();
						IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
						try {
							
							// A change with no resources, either never created or already
							// committed, is rejected before anything is written.
							if (!queryResult.hasNext()) {
								throw new IllegalOperationException(NLS.bind(Messages.getClientString("StorageService.ChangeNotExistOrCommitted"), changeId, new Object[0])); //$NON-NLS-1$
							}
							while (queryResult.hasNext()) {
								// Handles are fetched in pages of 250.
								IItemHandle[] handles = queryResult.nextHandles(250); // Fetch the handles in pages of 250
								for (int i = 0, length2 = handles.length; i < length2; i++) {
									IItemHandle handle = handles[i];
									ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
									// A resource that disappeared after the query is reported as a
									// concurrent modification.
									if (resource == null) {
										throw new ConcurrentModificationException();
									}
									
									if (configurationId != null) {
										// An archived state in the change counts as a removal for
										// the version mappings; any other state counts as an
										// addition.
										if (resource.isArchived()) {
											if (deletedURLs == null) {
												deletedURLs = new ArrayList<String>();
											}
											
											deletedURLs.add(completeStorageURI(resource.getUri()));
										} else {
											if (addedURLs == null) {
												addedURLs = new ArrayList<String>();
											}
											
											addedURLs.add(completeStorageURI(resource.getUri()));
										}
									}
									
									// A change marker is turned into a saved resource through the
									// marker-specific service call.
									if (resource.getUri().startsWith("changes/")) { //$NON-NLS-1$
										lastSaved = resourceService.basicSaveResourceFromMarker(resource, true);										
									} else {
										ResourceImpl oldResource = resource;
										// The cast goes through Object because the working copy's
										// static type is not ResourceImpl.
										resource = (ResourceImpl)(Object) resource.getWorkingCopy();
										// Clearing the change id on the working copy makes the
										// saved state no longer belong to the change.
										ResourceUtil.setChangeId(resource, null);
										lastSaved = resourceService.basicSaveResource2(resource, oldResource, null, true, true);
									}
								}
							}
						} finally {
							queryResult.close();
						}
						
						if (configurationId != null) {
							updateConfiguration(storageOptions, addedURLs, deletedURLs);
						}
						return lastSaved;
					} catch (ConcurrentModificationException e) {
						throw new TeamRepositoryException(e.getMessage(), e);
					} catch (ConcurrentCreationException e) {
						throw new TeamRepositoryException(e.getMessage(), e);
					}
				}
			}, resourceNotificationId);
		} catch (TeamRepositoryException e) {
			// Returns the original Jfs exception when one is the cause; anything else becomes an
			// internal server error.
			if (e.getCause() instanceof JfsException) {
				throw (JfsException) e.getCause();
			}
			throw new InternalServerErrorException(e.getMessage(), e);
		}
    }

    public void commitChange(String changeId) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
            // Commits without version-mapping options.
            commitWithOptions(changeId, null);
        } finally {
            if (commitChangeCounter == null) {
            	commitChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.commitChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(commitChangeCounter, System.currentTimeMillis() - start);
        }
    }
    
    public void commit(String changeId, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
        	// Same commit, with version mappings when the options carry them.
        	commitWithOptions(changeId, storageOptions);
        } finally {
            if (commitCounter == null) {
            	commitCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.commit()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(commitCounter, System.currentTimeMillis() - start);
        }
    }
  
    public String completeStorageJPI(String relativeResourceURI) {
        // Same result as completeStorageURI.
        return completeStorageURI(relativeResourceURI);
    }
  
    public String completeStorageURI(String relativeResourceURI) {
    	// Plain concatenation with no separator added, so the relative URI must fit directly after
    	// the captured repository URL.
    	return repositoryURL + relativeResourceURI;
    }
    
    private Timestamp convertToTimestamp(Date date) {
        // Null-safe: a null date gives a null timestamp.
        return  date == null ? null : new Timestamp(date.getTime());
    }

    /**
     * Copy the content fields of one resource to another.
     */
    private void copyContenValues(com.ibm.team.jfs.sdk.storage.IResource source, com.ibm.team.jfs.sdk.storage.IResource target) throws JfsException {

        // Copies the content, context and component fields but no audit or state fields, so
        // saveWithNoStateCheck can apply the caller's content to a freshly fetched state.
        target.setCharacterEncoding(source.getCharacterEncoding());
        target.setContent(source.getContent());
        target.setContentLength(source.getContentLength());
        target.setContentType(source.getContentType());
        target.setContextUri(source.getContextUri());
        target.setComponentUri(source.getComponentUri());
    }
    
    /**
     * Current Time in milliseconds
     */
    private long currentTimeMillis() {
    	// Prefers repository server time and falls back to the local clock when the time service
    	// fails.
    	try {        
    		return ((ITimeService) getService(ITimeService.class)).getCurrentTimeMillis();
    	} catch (TeamRepositoryException e) {
    		return System.currentTimeMillis();
    	}
    }
    
	/**
	 * With version mappings and no change id, the mapping removal and the delete run in one write
	 * transaction and the wrapper is bound afterwards. Otherwise the plain, non-batch delete path
	 * runs and binds the wrapper itself.
	 */
	private void deleteUpdateConfiguration(final com.ibm.team.jfs.sdk.storage.IResource resource, final StorageOptions storageOptions) throws JfsException {

		String configurationId = createMapping(storageOptions);
		if (configurationId != null && resource.getChange() == null) {
	        try {
	        	String resourceNotificationId = null;
	        	boolean importMode = checkWritePermision();
	        	if (!importMode) {
	        		// Example id: "DELETE IN CONFIGURATION: " followed by the wrapper's internal
	        		// URI; import mode uses no id.
	        		resourceNotificationId = "DELETE IN CONFIGURATION: " + ((Resource) resource).getInternalUri(); //$NON-NLS-1$
	       		}
	        	
	        	IResourceHandle result = runWriteTransaction(new ResourceWriteTransaction() {
	        		public IResourceHandle runWithResult() throws Exception {

	        			String storageURL = completeStorageURI(resource.getUri());
		            	// The mapping for this URL is removed before the delete in the same
		            	// transaction, so a failing delete leaves the mapping change inside the
		            	// failed transaction as well.
		            	updateConfiguration(storageOptions, null, Arrays.asList(new String[] { storageURL }));
		            	
		            	// batch is true, so the inner delete does not bind the wrapper; that
		            	// happens after the transaction returns.
		            	return delete(resource, storageOptions, true);
	        		}
	        	}, resourceNotificationId);
	        	
	        	if (result != null) {
	        		((Resource) resource).setItem(result, false);
	        	}
			} catch (TeamRepositoryException e) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
		} else {
			delete(resource, storageOptions, false);
		}
	}
	
	IResourceHandle delete(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions, boolean batch) throws JfsException {
		// A history delete first picks the variant that re-fetches (ignoring state) or the strict
		// one; any other request uses the regular delete.
		if (storageOptions != null && storageOptions.deleteHistory) {
			if (isIgoringState(resource)) {
				return deleteHistoryWithNoStateCheck(resource, batch);
			} else {
				return deleteHistoryWithStateCheck(resource, batch);
			}
		} else {
			return delete(resource, batch);
		}
	}

    public void delete(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			// No options: no version mappings and no history deletion.
			deleteUpdateConfiguration(resource, null);
		} finally {
            if (deleteCounter == null) {
                deleteCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.delete()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteCounter, System.currentTimeMillis() - start);
        }
    }
    

    public void deleteResource(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			// Options can request history deletion or version-mapping updates.
			deleteUpdateConfiguration(resource, storageOptions);
		} finally {
            if (deleteResourceCounter == null) {
                deleteResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.deleteResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteResourceCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Helper function to do the actual work of the delete function
     */
    protected IResourceHandle delete(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {

		assertNotNull(resource);
	    // A resource marked as ignoring state is re-fetched when needed instead of failing on a
	    // stale state.
	    if (isIgoringState(resource)) {
	    	return deleteWithNoStateCheck(resource, batch);
	    } else {
	    	return deleteWithStateCheck(resource, batch);
	    }
    }
    
    /**
     * Central delete: in one write transaction it removes a storage area with its contents or a
     * single resource. Outside batch mode the wrapper is bound to the returned handle, and during
     * model migration the index of the result is migrated as well.
     */
    private IResourceHandle delete(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean importMode, final boolean deleteHistory, final boolean batch) throws JfsException {
    	
    	try {
			
	        IResourceHandle item = null;
			try {
		        String resourceNotificationId = null;
				// Batch and import-mode deletes send no per-resource notification.
				if (!importMode && !batch) {
					resourceNotificationId = "DELETED " + ((Resource) resource).getInternalUri(); //$NON-NLS-1$
				}
				
		    	item = runWriteTransaction(new ResourceWriteTransaction() {
	
					public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
	
				    	// A storage-area delete always passes batch as true to deleteStorageArea,
				    	// whatever the caller asked.
				    	return (resource instanceof IStorageArea ? deleteStorageArea((IStorageArea) resource, importMode, deleteHistory, true) 
				    														  : deleteResource(resource, importMode, deleteHistory, batch));
		    		}
				}, resourceNotificationId);
			} finally {
			    // Runs even when the transaction fails; item is then still null, so nothing is
			    // bound.
			    if (item != null && !batch) {
			        Resource rsc = (Resource) resource;
			        rsc.setItem(item, false);
			    }
			    
			    // The index of the result is migrated only while the resource model is migrating
			    // and a handle came back.
			    if (resourceService.isMigrating()) {
		        	if (item != null) {
		        		indexingService.migrateIndex(item);
		        	}
		        }
	        }
	    	return item;
    	} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
    	} catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }
    	
    private ChangeNotifier getChangeNotifier(String consumerKey) {
    	// The indexing service hands out a notifier for the given consumer key.
    	return indexingService.changeNotifier(consumerKey);
    }

    public void deleteHistory(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
        final long start = System.currentTimeMillis();
        
        try {
			// History deletion via StorageOptions.deleteHistory, routed through the same
			// mapping-aware path as other deletes.
			deleteUpdateConfiguration(resource, StorageOptions.deleteHistory());
		} finally {
            if (deleteHistoryCounter == null) {
                deleteHistoryCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.deleteHistory()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(deleteHistoryCounter, System.currentTimeMillis() - start);
        }
    }
    /**
     * A new wrapper has no stored state, so the current one is fetched first. A stale state that
     * raises ConcurrentModificationException is replaced by a fresh fetch and retried once; a
     * second conflict propagates.
     */
    private IResourceHandle deleteHistoryWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {

    	if (isNew(resource)) {
    		com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    		return deleteHistoryWithStateCheck(fetchedResource, batch);
    	} else {
    		try {
    			return deleteHistoryWithStateCheck(resource, batch);
    		} catch (ConcurrentModificationException e) {
    			com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    			return deleteHistoryWithStateCheck(fetchedResource, batch);
    		}
    	}
    }

    private IResourceHandle deleteHistoryWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
       	try {
       		// Throws in read-only mode; deletes need the public URL to be configured.
       		boolean importMode = checkWritePermision();
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

	        // Only stored resources can have their history deleted.
	        if (isNew(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource2")); //$NON-NLS-1$
	        }
	        
	        // In import mode a client-chosen revision id cannot be combined with history deletion.
	        if (importMode && isSetRevisionId(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.SetRevisionIdNotSupportedOnDelete")); //$NON-NLS-1$
	        }
	        // deleteHistory is true, which forces the no-history archive path in deleteResource.
	        return delete(resource, importMode, true, batch);
        } catch (LicenseNotGrantedException e) {
        	throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }

 	/**
 	 * In import mode a storage area is archived and any other resource is deleted outright,
 	 * leaving a null handle. Otherwise the resource is archived into history, unless history is
 	 * off or deletion of history was asked for; then a no-history archived copy replaces it.
 	 */
 	IResourceHandle deleteResource(com.ibm.team.jfs.sdk.storage.IResource resource, boolean importMode, boolean deleteHistory, boolean batch) throws TeamRepositoryException, JfsException {
 		
 		try {
 			
	        IResourceHandle result = null;
	    	// Acts on the wrapper's working copy.
	    	IResource item = getInternalItem(resource);
	    	
	    	// Missing or archived items are rejected here, except that import mode accepts
	    	// archived ones.
	    	checkItemAvailability(item, importMode);
	    	
			try {
				if (importMode) {
					// The previous permission value is kept and restored in finally, so nested
					// calls leave the outer permission as they found it.
					Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
					try {
					    boolean isStorageArea = item.getItemType().equals(IApplicationStorageArea.ITEM_TYPE);
	
					    if (isStorageArea) {
					        result = resourceService.archiveResource(item, ((Resource) resource).getOriginalItem(), batch);
					    } else {
						    // No handle is returned, so the wrapper is not bound afterwards.
						    resourceService.deleteResource(item, batch);
					    }
					} finally {
						ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
					}
				} else {
					boolean historyEnabled = historyEnabled(item);
					// The ordinary path keeps the deleted state in history; the no-history path
					// replaces the state instead.
					if (historyEnabled && !deleteHistory) {
					    result = resourceService.archiveResource(item, ((Resource) resource).getOriginalItem(), batch);
					} else {
					    result = archiveResourceNoHistoryMode(item, ((Resource) resource).getOriginalItem(), batch, deleteHistory);
					}
				}
			} catch (ConcurrentModificationException e) {
				// Before the conflict is reported, a removed parent storage area is reported in
				// its place.
				if (!(resource instanceof IStorageArea)) {
					checkStorageAreaAvailability(resource.getStorageAreaName(), resource.getChange());
				}
				throw e;
			}
			return result;
    	} catch (PermissionDeniedException e) {
    		// The message key is passed as the exception text.
    		throw new ForbiddenException("StorageService.UserNotAuthorizedToGetResource", e); //$NON-NLS-1$
		} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		}
    }

 	/**
 	 * Removes every resource under the storage area before the area itself. Each child is
 	 * archived, deleted outright or turned into a conflict, depending on history, import mode and
 	 * whether it belongs to a change. A failure on one child is logged and the loop goes on.
 	 */
 	IResourceHandle deleteStorageArea(IStorageArea storageArea, final boolean importMode, final boolean deleteHistory, boolean batch) throws JfsException {
 		
 		try {
 			// History deletion forces the no-history path for every child; otherwise the area's
 			// own history setting decides.
 			boolean withHistory = deleteHistory ? false : historyEnabled(getInternalItem(storageArea));
 			IServerQueryService queryService = (IServerQueryService) getService(IServerQueryService.class);
 			// Example: area "storage/a" gives the LIKE pattern "storage/a/%".
 			Object[] parameters = new Object[] { storageArea.getUri() + "/%" }; //$NON-NLS-1$
 			ItemResultWrapper aResult = new ItemResultWrapper(queryService.queryItems(getAllResourcesForStorageAreaQuery(), parameters));
 			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
 			try {
 				// A 100-slot array is handed to nextHandles on each pass, and its return value is
 				// used for the fetch.
 				IItemHandle[] handles = new IItemHandle[100];
 				while (aResult.hasNext()) {
 					handles = aResult.nextHandles(handles);
 					// Null entries from the fetch are skipped by the check below.
 					for (IItem storageAreaItem : itemService.fetchItems(handles, IRepositoryItemService.COMPLETE)) {
 						try {
 					        if (storageAreaItem != null) {
 					            IResource res = (IResource) storageAreaItem;
 					            if (withHistory && !importMode) {
 					                // A child that belongs to a change needs a predecessor outside
 					                // the change to be archived against.
 					                String changeId = ResourceUtil.getChangeId(res, resourceService.isFlattenedModel());
 					                if (changeId != null) {
 						                IResourceHandle archivePredecessor = resourceService.basicFindPredecessor(res);
 					                
 						                if (archivePredecessor == null) {
 						                    // The resource has no predecessor: record a conflict for the change instead of archiving it
 						                    resourceService.createConflictForChange(res, batch);
 						                	// With no predecessor a conflict is recorded for the
 						                	// change, and this child is not archived.
 						                	continue;
 						                }
 					                
 						                // Clear the change id on a working copy before archiving
 						                res = (IResource) res.getWorkingCopy();
 						                // The change id is cleared on a working copy, so the
 						                // archived state no longer belongs to the change.
 						                ResourceUtil.setChangeId(res, null);
 					                } else if (res.isArchived()) {
 					                	// A committed child that is already archived needs nothing
 					                	// more.
 					                	continue;
 					                }
 					                    
 					                // The fetched item is passed as the original so the archive
 					                // chains from the stored state.
 					                resourceService.archiveResource(res, (IResource) storageAreaItem, batch);
 					            } else if (!importMode) {
 					                // Without history, children are deleted outright.
 					                resourceService.deleteResource((IResource) storageAreaItem, batch);
 					            } else {
 									// Import-mode deletion needs thread write access, restored
 									// afterwards.
 									Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
 									try {
 						                resourceService.deleteResource((IResource) storageAreaItem, batch);
 									} finally {
 										ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState);
 									}
 					            }
 					        }
 					    } catch (TeamRepositoryException e) {
 					        // The child's URI and the area's URI are logged; the loop then goes on
 					        // with the next child.
 					        getLog().error(NLS.bind(Messages.getServerString("StorageService.ErrorDeletingResource"), ((IResource) storageAreaItem).getUri(), new Object[] { storageArea.getUri() }), e); //$NON-NLS-1$
 					        continue;
 					    }
 					}
 				}
 			} finally {
 				aResult.close();
 			}
 			
 			// The area itself is deleted last, after all its children, with the caller's batch
 			// flag.
 			return deleteResource(storageArea, importMode, deleteHistory, batch);
 		} catch (LicenseNotGrantedException e) {
 	    	throw new ForbiddenException(e.getMessage(), e);
 	    } catch (TeamRepositoryException e) {
 	    	throw new InternalServerErrorException(e.getMessage(), e);
 	    }
 	}

    /**
     * Deletes the resource, fetching it again when it is new or was concurrently modified.
     */
    private IResourceHandle deleteWithNoStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    	// Same re-fetch and retry-once rule as deleteHistoryWithNoStateCheck, for a plain delete.
    	if (isNew(resource)) {
    		com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    		return deleteWithStateCheck(fetchedResource, batch);
    	} else {
    		try {
    			return deleteWithStateCheck(resource, batch);
    		} catch (ConcurrentModificationException e) {
    			com.ibm.team.jfs.sdk.storage.IResource fetchedResource = fetch(resource);
    			return deleteWithStateCheck(fetchedResource, batch);
    		}
    	}
    }

    private IResourceHandle deleteWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
    	try {
    		// Throws in read-only mode; the public URL must be configured.
    		boolean importMode = checkWritePermision();
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));

	        // Only stored resources can be deleted.
	        if (isNew(resource)) {
	            throw new IllegalResourceException(Messages.getClientString("StorageService.CannotDeleteUnexistingResource")); //$NON-NLS-1$
	        }
	        
	        if (importMode) {
	        	//When working in import mode the state is saved.
	        	return saveUpdate(resource, true, importMode, batch);
	        }
	        // Outside import mode a real delete runs, with history kept when the area keeps it.
	        return delete(resource, importMode, false, batch);
    	} catch (LicenseNotGrantedException e) {
    		throw new ForbiddenException(e.getMessage(), e);
    	} catch (TeamRepositoryException e) {
    		throw new InternalServerErrorException(e.getMessage(), e);
    	}
    }

	public void discard(String changeId, StorageOptions storageOptions) throws JfsException {
        final long start = System.currentTimeMillis();
        try {
        	// The options are not used; the change is discarded as a whole.
        	internalDiscard(changeId);
        } finally {
            if (discardCounter == null) {
            	discardCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.discard()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            counterService.updateCounter(discardCounter, System.currentTimeMillis() - start);
        }
	}

	public void discardChange(final String changeId) throws JfsException {
		long elapsed = System.currentTimeMillis();
		
		try {
			// Same discard as discard(changeId, options), timed on its own counter.
			internalDiscard(changeId);
		} finally {
			if (discardChangeCounter == null)
				discardChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.discardChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(discardChangeCounter, System.currentTimeMillis() - elapsed);
		}
	}
	
	/**
	 * In one transaction it deletes every conflict recorded for the change, then undoes each
	 * resource in the change: a change marker is deleted, and any other state is reverted through
	 * basicUndoChange. It does not go through runWriteTransaction, so no change notification is
	 * produced.
	 */
	private void internalDiscard(final String changeId) throws JfsException {
		try {
			ITransactionRunnable<Object> transaction = new ITransactionRunnable<Object>() {
				public JfsRuntimeException run() throws TeamRepositoryException {
					String conflictURL = new StringBuilder("conflict/").append(changeId).toString(); //$NON-NLS-1$
					// Example: change "c1" deletes the conflicts matching "conflict/c1/%".
					IItemQueryResult conflicts = serverQueryService.queryItems(Queries.getAllConflictsForChange(), new Object[] { new StringBuilder(conflictURL).append("/%").toString() }); //$NON-NLS-1$
					try {
						while (conflicts.hasNext()) {
							// A conflict that no longer exists comes back null and is skipped.
							IResource conflict = resourceService.basicFetchResource(conflicts.nextHandle(), changeId);
							if (conflict!=null)
							{
								resourceService.basicDeleteResource(conflict, true);
							}
						}
					} finally {
						conflicts.close();
					}
				    IItemQuery query = Queries.getAllResourcesInChange();
			       IItemQueryResult queryResult = serverQueryService.queryItems(query, new Object[] { changeId });
			       try {
			           
			           while (queryResult.hasNext()) {
			        	   // Handles are fetched in pages of 250, as in commit.
			        	   IItemHandle[] handles = queryResult.nextHandles(250);
			        	   for (int i = 0, length = handles.length; i < length; i++) {
				               IItemHandle handle = handles[i];
				               ResourceImpl resource = (ResourceImpl) resourceService.basicFetchResource(handle, changeId);
                            // Resources that disappeared meanwhile are skipped.
                            if (resource!=null)
                            {
	                            if (resource.getUri().startsWith("changes/")) //$NON-NLS-1$
	                            {
	                               //If the change transaction delete the resource, only the change marker is still there
	                               resourceService.basicDeleteResource(resource, true);
	                            } else
	                            {
	                               // A resource changed inside the change is reverted.
	                               resourceService.basicUndoChange(resource, true);
	                            }
                            }
			        	   }
			           }
					} finally {
					    queryResult.close();
					}
					return null;
				}
			};
			
			ITransactionService txService = (ITransactionService) getService(ITransactionService.class);
			// The transaction is run directly rather than through runWriteTransaction.
			txService.runInTransaction(false, transaction);
		} catch (TeamRepositoryException e) {
			// A Jfs exception carried as the cause reaches the caller as it was.
			if (e.getCause() instanceof JfsException)
			    throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	public void discardChangedResource(final String changeId,
			final String storageAreaName, final String name,
			final StorageOptions storageOptions) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			// A null change id is refused before the resource service is called; the options are
			// not used.
			if (changeId == null)
				throw new IllegalOperationException(Messages
						.getServerString("StorageService.ChangeMustNotBeNull")); //$NON-NLS-1$
			// Reverts a single resource, named by storage area and name, within the change.
			resourceService.basicDiscardResourceChange(changeId, storageAreaName, name);
		} catch (TeamRepositoryException e) {
			if (e.getCause() instanceof JfsException)
				throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		} finally {
			if (discardChangedResourceCounter == null)
				discardChangedResourceCounter = counterService
						.createRangeCounter(
								"JFS Java APIs", //$NON-NLS-1$
								"IChangeService.discardChangedResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
			counterService.updateCounter(discardChangedResourceCounter,
					System.currentTimeMillis() - elapsed);
		}
	}

	public void discardResourceChange(final String changeId,
			final String storageAreaName, final String name) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
            if (changeId == null)
                throw new IllegalOperationException(Messages
                        .getServerString("StorageService.ChangeMustNotBeNull")); //$NON-NLS-1$
			// Same single-resource discard as discardChangedResource, on its own counter.
			resourceService.basicDiscardResourceChange(changeId, storageAreaName, name);
		} catch (TeamRepositoryException e) {
			if (e.getCause() instanceof JfsException)
				throw (JfsException) e.getCause();
			throw new InternalServerErrorException(e.getMessage(), e);
		} finally {
			if (discardResourceChangeCounter == null)
				discardResourceChangeCounter = counterService
						.createRangeCounter(
								"JFS Java APIs", //$NON-NLS-1$
								"IChangeService.discardResourceChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$
			counterService.updateCounter(discardResourceChangeCounter,
					System.currentTimeMillis() - elapsed);
		}
	}

	private com.ibm.team.jfs.sdk.storage.IResource fetch(com.ibm.team.jfs.sdk.storage.IResource resource) throws JfsException {
		// Fetches the committed state by name without options; a storage area is looked up with no
		// parent area name.
		if (resource instanceof IStorageArea)
			return internalFetch(null, null, resource.getName(), null);
		else
			return internalFetch(null, resource.getStorageAreaName(), resource.getName(), null);
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource fetch(String storageAreaName, String name) throws ResourceNotFoundException, ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException, StorageAreaGoneException {
      long elapsed = System.currentTimeMillis();
      try {
          // No change and no options: archived resources are refused unless import mode is on.
          return internalFetch(null, storageAreaName, name, null);
      } finally {
          if (fetchCounter == null)
              fetchCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetch()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          counterService.updateCounter(fetchCounter, System.currentTimeMillis() - elapsed);
      }
    }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchResource(String storageAreaName, String name, StorageOptions storageOptions) throws JfsException {
      long elapsed = System.currentTimeMillis();
      try {
          // Options may request the last revision, even if archived, or a specific revision.
          return internalFetch(null, storageAreaName, name, storageOptions);
      } finally {
          if (fetchResourceCounter == null)
              fetchResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchResource()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          counterService.updateCounter(fetchResourceCounter, System.currentTimeMillis() - elapsed);
      }
    }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchInChange(String changeId, String storageAreaName, String name) throws ResourceNotFoundException, ResourceGoneException, ForbiddenException, ServiceUnavailableException, StorageAreaNotFoundException, StorageAreaGoneException {
         long elapsed = System.currentTimeMillis();
         try {
             return internalFetch(changeId, storageAreaName, name, null);
         } finally {
             if (fetchInChangeCounter == null)
                 fetchInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.fetchInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchInChangeCounter, System.currentTimeMillis() - elapsed);
         }
   }
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchResourceInChange(String changeId, String storageAreaName, String name, StorageOptions storageOptions) throws JfsException {
         long elapsed = System.currentTimeMillis();
         try {
             return internalFetch(changeId, storageAreaName, name, storageOptions);
         } finally {
             if (fetchResourceInChangeCounter == null)
                 fetchResourceInChangeCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.fetchResourceInChange()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchResourceInChangeCounter, System.currentTimeMillis() - elapsed);
         }
   }
	
	/**
	 * Resolves the URI and tries a direct lookup first, then basicGetResource with retries. The
	 * last-revision option returns the item whether archived or not, after a storage-area check.
	 * The revision option returns that historic state. Without either option, archived items are
	 * refused unless import mode is on.
	 */
	private com.ibm.team.jfs.sdk.storage.IResource internalFetch(String changeId, String storageAreaName, String name, StorageOptions storageOptions) throws ServiceUnavailableException, ResourceNotFoundException, StorageAreaNotFoundException, StorageAreaGoneException, ResourceGoneException, ForbiddenException {
	    ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	    try {
          // A null name is a programming error, not a missing resource.
          if (name == null)
              throw new IllegalArgumentException(Messages.getServerString("StorageService.NameMustNotBeNull1")); //$NON-NLS-1$

          // A null storage-area name builds a storage area's URI.
          String uri = ResourceUtil.getResourceURI(storageAreaName, name);

          IResource item = getResourceRaw(uri, changeId);
          if (item == null) {
              // The direct lookup returned nothing, so the retrying path is tried; it throws
              // ResourceNotFoundException when no handle exists.
              item = basicGetResource(uri, changeId);
          }

          if (storageOptions != null) {
              // A gone storage area is reported as StorageAreaNotFoundException on this path, so
              // the last revision of a resource in a deleted area is reported as not found.
              if (storageOptions.fetchLastRevision) {
                  try
                  {
                      checkItemStorageAreaAvailability(item);
                  } catch (StorageAreaGoneException e)
                  {
                      throw new StorageAreaNotFoundException(item.getUri());
                  }
                  if (item instanceof IApplicationStorageArea)
                      return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
                  else
                      return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
              } else if (storageOptions.fetchRevision != null) {
                  checkItemStorageAreaAvailability(item);
               // A revision that cannot be parsed, does not exist or belongs to a change is
               // reported as not found by getRevision.
               IResource state = getRevision(item, storageOptions.fetchRevision);
               if (state instanceof IApplicationStorageArea)
                   return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
               else
                   return new Resource((com.ibm.team.jfs.resource.internal.Resource) state, false, this);
              }
          }

          //Check the availability of the storage area if we haven't found the resource nor the corresponding marker
			if (item == null && storageAreaName != null)
			    checkStorageAreaAvailability(storageAreaName, changeId);
          
          // Passing true makes the check look up import mode itself: in import mode archived items
          // are returned, otherwise they are reported gone or not found.
          checkItemAvailability(item, true, false);
          
          return newResource(item);
	    } catch (PermissionDeniedException e) {
	        // Permission and license refusals both become ForbiddenException.
	        throw new ForbiddenException(e.getMessage(), e);
		} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
	    }
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource newResource(IResource item) {
	      // Storage areas get the StorageArea wrapper, everything else the Resource wrapper, both
	      // marked as not new.
	      if (item instanceof IApplicationStorageArea)
             return new StorageArea((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
         else
             return new Resource((com.ibm.team.jfs.resource.internal.Resource) item, false, this);
	}
	
	public com.ibm.team.jfs.sdk.storage.IResource fetchLastRevision(String storageAreaName, String name) throws StorageAreaNotFoundException, StorageAreaGoneException, ResourceNotFoundException, ResourceGoneException, ServiceUnavailableException, ForbiddenException {
         long elapsed = System.currentTimeMillis();
         // A fresh options object asks for the last revision, so archived resources are returned
         // too.
         StorageOptions storageOptions = new StorageOptions();
         storageOptions.fetchLastRevision = true;
         try {
             return internalFetch(null, storageAreaName, name, storageOptions);
         } finally {
             if (fetchLastRevisionCounter == null)
                 fetchLastRevisionCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchLastRevision()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchLastRevisionCounter, System.currentTimeMillis() - elapsed);
         }
	}

	public com.ibm.team.jfs.sdk.storage.IResource fetchRevision(String storageAreaName, String name, String revision) throws ResourceNotFoundException, ResourceGoneException, ServiceUnavailableException, ForbiddenException, StorageAreaNotFoundException, StorageAreaGoneException {
         long elapsed = System.currentTimeMillis();
         try {
             // StorageOptions.fetchRevision builds options holding only the revision id.
             return internalFetch(null, storageAreaName, name, StorageOptions.fetchRevision(revision));
         } finally {
             if (fetchRevisionCounter == null)
                 fetchRevisionCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.fetchRevision()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
             counterService.updateCounter(fetchRevisionCounter, System.currentTimeMillis() - elapsed);
         }
	}

	public void collectChangedResources(String changeId, IChangeCollector collector, StorageOptions storageOptions) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			// The options are not used.
			internalFindChangedResources(changeId, collector);
		} finally {
			if (collectChangedResourcesCounter == null)
				collectChangedResourcesCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.collectChangedResources()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(collectChangedResourcesCounter, System.currentTimeMillis() - elapsed);
		}
	}

	public void findChangedResources(String changeId, IChangeCollector collector) throws JfsException {
		long elapsed = System.currentTimeMillis();
		try {
			internalFindChangedResources(changeId, collector);
		} finally {
			if (findChangedResourcesCounter == null)
				findChangedResourcesCounter = counterService.createRangeCounter("JFS Java APIs", "IChangeService.findChangedResources()", "Elapsed time (in ms)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			counterService.updateCounter(findChangedResourcesCounter, System.currentTimeMillis() - elapsed);
		}
	}

	/**
	 * Walks every resource in the change and hands each one, wrapped as Resource, to the
	 * collector. A change marker is resolved to the real resource it stands for, fetched in the
	 * change. Resources that vanished are skipped, and a false answer from the collector stops the
	 * walk.
	 */
	private void internalFindChangedResources(String changeId, IChangeCollector collector) throws JfsException {
		try {
	        // Both arguments are required; null is a programming error.
	        if (changeId == null)
	            throw new IllegalArgumentException("Change id must not be null"); //$NON-NLS-1$
	        if (collector == null)
	            throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$

	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	        IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(IResourceServiceInternal.class);

	        ItemResultWrapper results = null;
	        try
	        {
		        IItemQueryResult result = ((IServerQueryService) getService(IServerQueryService.class)).queryItems(Queries.getAllResourcesInChange(), new Object[] { changeId });
		        results = new ItemResultWrapper(result);
		        while ( results.hasNext() )
		        {
		           IItemHandle handle = results.nextHandle();
		           IResource resource = resourceServiceInternal.basicFetchResource(handle, changeId);
                 if (resource==null)
                     continue;
		           String uri = resource.getUri();
		           // A marker URI is mapped back to the real resource URI before the real resource
		           // is fetched.
		           if (uri.startsWith("changes/") ) //$NON-NLS-1$
		           {
		              String realURI = ResourceUtil.getResourceURIFromChangeMarker(resource, resourceService.isFlattenedModel());
		              handle = resourceServiceInternal.basicGetResourceHandle(realURI);
		              if (handle==null)
		                  continue;
		              resource = resourceServiceInternal.basicFetchResource(handle, changeId);
		               if (resource==null)
		                   continue;
		           }
		           // Storage areas found in the change are wrapped as plain Resource here, not as
		           // StorageArea.
		           if(!collector.acceptResource(new Resource((com.ibm.team.jfs.resource.internal.Resource) resource, false, this)))
		               return;
		        }
	        }
	        finally
	        {
	           // The query result is closed on every exit, including an early stop by the
	           // collector.
	           if ( results != null ) results.close();
	        }
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}
	
	/**
	 * Lists the names of storage areas (null URI) or of resources in one storage area, through the
	 * collector. In the flattened model each row is offered directly. Otherwise rows are grouped
	 * by original URI and one row per group is kept: the latest-modified row whose version is not
	 * above the model version, and only that row is offered. The grouping assumes all rows of one
	 * original URI arrive together.
	 */
	private void findStorageAreaOrResources(String storageAreaUri, ResourceFilter filter, IResourceCollector collector) throws ServiceUnavailableException {
		try {
	        if (collector == null)
	            throw new IllegalArgumentException("Collector must not be null"); //$NON-NLS-1$
	        
	        if (filter == null)
	        	filter = DEFAUT_FILTER;
	        ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
	        IResourceServiceInternal resourceServiceInternal = (IResourceServiceInternal) getService(IResourceServiceInternal.class);

	        // History is looked up once for the whole area; tryAccept uses it to hide archived
	        // resources when history is off.
	        boolean withHistory = isStorageAreaWithHistory(storageAreaUri);
	        boolean includeLive = filter.isLiveResourceIncluded();
	        boolean includeArchived = filter.isArchivedResourceIncluded();
	        // During a model migration, rows up to the migrating version count; otherwise rows up
	        // to the stored version.
	        int modelVersion = (resourceService.isMigrating()) ? resourceService.getMigratingModelVersion() : resourceService.getStoredModelVersion();
	        
	        IDataQueryResult results = null;
	        try
	        {
	        	IteratorData data = getIteratorData(storageAreaUri, filter);
	        	results = ((IServerQueryService) getService(IServerQueryService.class)).queryData(data.dataQuery, data.queryParameters);
		        // State of the candidate row for the current group of the original URI;
		        // originalUri stays null until the first row arrives.
		        String uri = null;
		        String originalUri = null;
		        int version = 0;
		        String changeId = null;
		        boolean archived = false;
		        long modified = 0;
		        
		        while ( results.hasNext() )
		        {
		           IDataRow row = results.nextDataRow();
		           // Row columns: 0 URI, 1 change id, 2 archived flag; the non-flattened branch
		           // also reads 3 modified time, 4 item id and 5 state id.
		           String nextUri = row.getString(0);
		           String nextChangeId = row.getString(1);
		           boolean nextArchived = row.getBoolean(2);
		           if (resourceService.isFlattenedModel())
		           {
		        	   // Rows that carry the migrated-URI form are skipped in the flattened model.
		        	   if (ResourceUtil.isMigratedUri(nextUri)) continue;
		               String nextOriginalUri = ResourceUtil.computeOriginalUri(nextUri);
		        	   // Each row is offered at once; a false return means the collector asked to
		        	   // stop.
		        	   if(!tryAccept(nextUri, nextOriginalUri, nextChangeId, nextArchived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal))
		        		   return;
		           }
		           else
		           {
		        	   long nextModified = row.getLong(3);
		               String nextOriginalUri = ResourceUtil.computeOriginalUri(nextUri);
		        	   int nextVersion = ResourceUtil.extractVersion(nextUri);
                     // Any change id other than "migrated2" marks work in progress, so the stored
                     // state is fetched to get its real archived flag and modified time.
                     if (nextChangeId!=null && !nextChangeId.equals("migrated2")) //$NON-NLS-1$
                     {
                        //A work in progress: fetch the resource to get its current archived flag and modification date
                        UUID nextItemId = row.getUUID(4);
                        UUID nextStateId = row.getUUID(5);
                        IResource state = resourceServiceInternal.basicFetchState((IAuditableHandle) IResource.ITEM_TYPE.createItemHandle(nextItemId, nextStateId));
                        state = resourceServiceInternal.internalBasicFetchResource(state, null);
                        // A state that can no longer be resolved is left out of the grouping.
                        if (state==null)
                            continue;
                        // Cleared so tryAccept does not fetch this resource again.
                        nextChangeId = null;
                        nextArchived = state.isArchived();
                        nextModified = state.modified().getTime();
                     }
		        	   // Any row after the first is compared with the group kept so far.
		        	   if (originalUri != null)
		        	   {
		        		   // Not the first record; two cases
		        		   if (!originalUri.equals(nextOriginalUri))
		        		   {
		        			   // Case 1: the original uri has changed
		        			   // Check if the previous version is still < model version, if yes, try to accept the previous resource
		        			   if (version <= modelVersion 
		        					   &&
		        					   !tryAccept(uri, originalUri, changeId, archived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal) 
		        			   )
		        			   {
			        			   // Stops as soon as the collector declines; the finally block
			        			   // still closes the result.
			        			   return;
		        			   }
		        			   // Now update the whole set of current values
		        			   uri = nextUri;
		        			   // The new row starts the next group.
		        			   originalUri = nextOriginalUri;
		        			   version = nextVersion;
		        			   changeId = nextChangeId;
		        			   archived = nextArchived;
		        			   modified = nextModified;
		        		   }
		        		   else if (nextVersion <= modelVersion
		        				   && modified <= nextModified)
		        		   {
		        			   // Case 2: the original uri hasn't changed and the new version is <= modelVersion and modified >= we update all values
		        			   uri = nextUri;
		        			   // Same group with a newer or equal modified time and an acceptable
		        			   // version, so it replaces the candidate. Example with model version
		        			   // 2: rows v1 at 100, v2 at 200, v3 at 300 keep v2 at 200, because
		        			   // v3 is above the model version.
		        			   originalUri = nextOriginalUri;
		        			   version = nextVersion;
		        			   changeId = nextChangeId;
		        			   archived = nextArchived;
		        			   modified = nextModified;
		        		   }
		        		   // In the other case, the record is ignored
		        	   }
		        	   else
		        	   {
		        		   // First record
		        		   uri = nextUri;
		        		   // The first row always becomes the candidate, even with a version above
		        		   // the model version; such a group is offered only if a later acceptable
		        		   // row replaces it.
		        		   originalUri = nextOriginalUri;
		        		   version = nextVersion;
		        		   changeId = nextChangeId;
		        		   archived = nextArchived;
		        		   modified = nextModified;
		        	   }
		           }
		        }
				// Offers the last group, which no change of original URI flushed; it is skipped
				// when its candidate's version is too high.
				if (!resourceService.isFlattenedModel() && originalUri != null && version <= modelVersion)
					tryAccept(uri, originalUri, changeId, archived, withHistory, includeLive, includeArchived, collector, resourceServiceInternal);
	        }
	        finally
	        {
	           if ( results != null ) results.close();
	        }
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

    /**
     * Returns false only when the collector asks to stop; true means the row was offered or
     * filtered out, and scanning goes on. The collector receives the last path segment, e.g.
     * "storage/a/doc" gives "doc".
     */
    private boolean tryAccept(String uri, String originalUri, String changeId, boolean archived,
            boolean withHistory, boolean includeLive, boolean includeArchived,
            IResourceCollector collector, IResourceServiceInternal resourceServiceInternal)
                    throws TeamRepositoryException {

        IResource resource;

	// Work in progress is fetched to learn its current archived flag; a resource that is gone is
	// skipped.
	if (changeId != null && !changeId.equals("migrated2")) { //$NON-NLS-1$
	    IResourceHandle handle = resourceServiceInternal.basicGetResourceHandle(uri);
	    resource = resourceServiceInternal.basicFetchResource(handle, null);
	    if (resource == null) {
		return true;
	    }
            archived = resource.isArchived();
        }

        // Archived resources are offered only when the area keeps history and the filter includes
        // archived ones.
        if (archived) {
            if (!withHistory) {
                return true;
            }

            if (!includeArchived) {
                return true;
            }
        } else {
            // Live resources are offered only when the filter includes them.
            if (!includeLive) {
                return true;
            }
        }

        return collector.acceptResource(originalUri.substring(originalUri.lastIndexOf("/") + 1));
    }

    /**
     * Collect all versions of all non-deleted resources in a storage area.
     *
     * @param storageAreaName
     *            the storage area name
     * @param filter
     *            a filter to select resources and their versions
     * @param collector
     *            a user-supplied callback
     * @param storageOptions
     *            options to control the search
     */
    @Override
    public void collectResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector, StorageOptions storageOptions)
	    throws JfsException {
        long start = System.currentTimeMillis();
        try {
            // Null and empty names are both rejected; the options are not used.
            if (storageAreaName == null || storageAreaName.length() == 0) {
                throw new IllegalArgumentException(Messages.getServerString("StorageService.StorageAreaNameMustNotBeNull2")); //$NON-NLS-1$
            }
            // Storage-area URIs have the form "storage/<name>", e.g. "storage/a".
            findStorageAreaOrResources("storage/" + storageAreaName, filter, collector); //$NON-NLS-1$

        } finally {
            if (collectResourcesCounter == null) { // Create the counter on
						   // first use
                collectResourcesCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.collectResources()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(collectResourcesCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all live versions (i.e. those in the context's stream) of all
     * non-deleted resources in a storage area.
     *
     * @param storageAreaName
     *            the storage area name
     * @param filter
     *            a filter to select resources and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void findResources(String storageAreaName, ResourceFilter filter, IResourceCollector collector) throws JfsException {
        long start = System.currentTimeMillis();
        try {

            // Same checks and listing as collectResources, timed on its own counter.
            if (storageAreaName == null || storageAreaName.length() == 0) {
                throw new IllegalArgumentException(Messages.getServerString("StorageService.StorageAreaNameMustNotBeNull2")); //$NON-NLS-1$
            }
            findStorageAreaOrResources("storage/" + storageAreaName, filter, collector); //$NON-NLS-1$

        } finally {
            if (findResourcesCounter == null) {
                findResourcesCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.findResources()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(findResourcesCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all non-deleted application storage areas in this context
     *
     * @param filter
     *            a filter to select storage areas and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void collectStorageAreas(ResourceFilter filter, IResourceCollector collector, StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            // A null URI selects the storage-area query instead of a per-area resource query.
            findStorageAreaOrResources(null, filter, collector);
        } finally {
            if (collectStorageAreasCounter == null) {
                collectStorageAreasCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.collectStorageAreas()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(collectStorageAreasCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * Collect all live versions (i.e. those in the context's stream) of all
     * non-deleted application storage areas in this context
     *
     * @param filter
     *            a filter to select storage areas and their versions
     * @param collector
     *            a user-supplied callback
     */
    @Override
    public void findStorageAreas(ResourceFilter filter, IResourceCollector collector) throws JfsException {
        long start = System.currentTimeMillis();
        try {
            // Same listing as collectStorageAreas, timed on its own counter.
            findStorageAreaOrResources(null, filter, collector);
        } finally {
            if (findStorageAreasCounter == null) {
                findStorageAreasCounter = counterService.createRangeCounter("JFS Java APIs", //$NON-NLS-1$
                        "IStorageService.findStorageAreas()", "Elapsed time (in ms)"); //$NON-NLS-1$//$NON-NLS-2$
            }
            counterService.updateCounter(findStorageAreasCounter, System.currentTimeMillis() - start);
        }
    }

    /**
     * @return a auto-generated name
     */
    private String generateName() {
        // A freshly generated UUID string, used as a name when the caller gives none.
        return UUID.generate().getUuidValue();
    }

    /**
     * @return the query used to get all Resources belonging to a single storage
     *         area
     */
    private IItemQuery getAllResourcesForStorageAreaQuery() {
        // Built once and cached: an item query on the resource URI with one LIKE argument.
        if (allResourcesForStorageAreaQuery == null) {
	    BaseResourceQueryModel.ResourceQueryModel queryModel = BaseResourceQueryModel.ResourceQueryModel.ROOT;
	    allResourcesForStorageAreaQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
	    IStringField field = queryModel.uri();
	    allResourcesForStorageAreaQuery.filter(field._like(allResourcesForStorageAreaQuery.newStringArg()));
        }
        return allResourcesForStorageAreaQuery;
    }

    private String getAuthorizationKey() {
	// The consumer key of the current request, as reported by the resource service.
	return getService(IResourceService.class).getCurrentConsumer();
    }

    public ICachedContentService getCachedContentService() {
        return getService(ICachedContentService.class);
    }

    /**
     * Resolves a context URI through the context manager. An unresolved "/users/..." URI is tried
     * as a user id, which gives that contributor's item id. If no such user exists, the rest of
     * the URI is taken as a contributor UUID whose record must exist; otherwise the result is
     * null.
     */
    private UUID getContextId(String contextURI) throws TeamRepositoryException {
	// Resolve the context from its String representation
	IInternalContextManagerService contextManager = getService(IInternalContextManagerService.class);
        UUID contextID = contextManager.getContextIDFor(contextURI);

        if (contextID == null && contextURI.startsWith("/users/")) { //$NON-NLS-1$
            // "users/".length() + 1 equals "/users/".length(), so "/users/abc" gives the user id
            // "abc", after URI decoding.
            String userID = UriUtil.decode(contextURI.substring("users/".length() + 1)); //$NON-NLS-1$
	    IContributorHandle contributorHandle = getContributor(userID);
	    if (contributorHandle == null) {
		ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
		String userSegment = "/users/";  //$NON-NLS-1$
		String itemId = contextURI.substring(userSegment.length());
		identity.setId(UUID.valueOf(itemId));
		try {
		    // A missing contributor record, whether null or ItemNotFoundException, makes the
		    // context unknown.
		    IContributorRecordHandle contributorRecordHandle = getService(IContributorService.class).fetchContributorRecordByIdentity(identity);
		    if (contributorRecordHandle == null) {
			return null;
		    }
		}
		catch (ItemNotFoundException e) {
		    return null;
		}
		// The UUID from the URI is accepted once the contributor record exists.
		return UUID.valueOf(itemId);
	    }
            contextID = contributorHandle.getItemId();
        }
        return contextID;
    }

    private IContributorHandle getContributor(String userId) throws TeamRepositoryException {
	IContributorService contributorService = (IContributorService) getService(IContributorService.class);

	return contributorService.fetchContributorByUserId(userId);
    }

    /**
     * @param item
     *            the resource
     * @return the {@link com.ibm.team.jfs.resource.internal.Resource}
     *         currently in context
     * @throws TeamRepositoryException
     */
    private com.ibm.team.jfs.resource.internal.Resource getCurrentItem(IResource item) throws TeamRepositoryException {
        // Looks up by original URI with no change, giving the committed current state.
        return (com.ibm.team.jfs.resource.internal.Resource) resourceService
                .getResourceByUri(ResourceUtil.computeOriginalUri(item), (String) null);
    }

    /**
     * @param resource
     *            a resource (wrapped in the Resource API)
     * @return the actual resource value in the object model
     */
    private IResource getInternalItem(com.ibm.team.jfs.sdk.storage.IResource resource) {
        // The wrapper's working copy is the internal item that gets edited and saved.
        return ((Resource) resource).getWorkingCopy();
    }

    /**
     * @param predecessorState
     *            the state handle of the predecessor
     * @return the predecessor state; for a change set state, its predecessor
     *         outside the change set
     * @throws InternalServerErrorException
     *             - on an internal problem
     */
    IResource getItemPredecessor(IAuditableHandle predecessorState) {
        // A null handle gives null. A state that belongs to a change is replaced by its
        // predecessor outside the change.
        if (predecessorState == null) {
            return null;
        }

        try {
            IResource resource = (IResource) resourceService.getResourceStateByHandle(predecessorState);

            String changeId = ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel());

            if (changeId != null) {
                // this is a change set resource - get the predecessor from
                // component container
                resource = resourceService.basicFindPredecessor(resource);
            }

            return resource;
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * For checking allowed operations with regards to ownership of the resource
     * and stream or changeset
     *
     * @param resource
     *            the resource in question
     * @return the component uri, or null if the resource has no component
     */
    String getComponentUri(IResource resource) {
	// Uses the resource's own component, or else the default component of its context. The
	// component is read from the configuration-management cache and its URI returned; null when no
	// component applies.
	UUID componentId = resource.getComponentId();

	// If resource doesn't directly have a component, look up the default
	// component of its context in the configuration properties
	if (componentId == null) {
	    UUID contextId = resource.getContextId();
	    // Public and application-managed contexts never have a default component.
	    if (contextId != null && !contextId.equals(IContext.PUBLIC) && !contextId.equals(IContext.APPLICATION_MANAGED)) {
		componentId = getDefaultComponentId(contextId);
	    }
	}

	// If we found a component, get it's URI
	if (componentId != null) {
	    IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentId, null);
	    try {
		// Use the cached component
		IComponent component = internalConfigurationManagementService.getComponentFromCache(componentHandle,
			"componentHandle", true, null); //$NON-NLS-1$
		// A repository failure while reading the cache becomes an internal server error.
		return component.getId();
	    } catch (TeamRepositoryException e) {
		throw new InternalServerErrorException(e.getMessage(), e);
	    }
	}
	return null;
    }

    /**
     * Looks up the default component for the specified project. Reads the
     * default component for a project from a property of com.ibm.team.jfs
     *
     * @param contextId
     *            A repository context, see IStorageService.newStorageArea.
     * @return Specified default component, or null if none specified.
     */
    private UUID getDefaultComponentId(UUID contextId) {
        // Null and the two special contexts return null before the property cache is loaded.
        if (contextId == null || contextId == IContext.PUBLIC || contextId == IContext.APPLICATION_MANAGED) {
            return null;
        }
        // A context with no property entry gives null.
        return getDefaultComponentIds().get(contextId);
    }

    /**
     * Returns a cache of properties, initializing it if needed.
     */
    private Map<UUID, UUID> getDefaultComponentIds() {
	// Double-checked lazy initialisation. The map is filled while the lock is held and is
	// assigned to the volatile field only after all its entries are added.
	if (defaultComponentIds == null) {
	    synchronized (this) {
		if (defaultComponentIds == null) {
		    // The complete map is built locally and published in one assignment.
		    Map<UUID, UUID> componentIds = new HashMap<UUID, UUID>();
		    Map<String,String> allProperties = configurationPropertiesService.getAllProperties();

		    for (Map.Entry<String, String> entry : allProperties.entrySet()) {
			String key = entry.getKey();
			// Example: a key made of the prefix and a context UUID, with a component UUID as its
			// value, adds one map entry.
			if (key.startsWith("com.ibm.team.jfs.defaultComponent.")) { //$NON-NLS-1$
			    UUID projectId = getUuid(key.substring("com.ibm.team.jfs.defaultComponent.".length()), "key", key); //$NON-NLS-1$ //$NON-NLS-2$
			    if (projectId != null) {
				UUID defaultComponentId = getUuid(entry.getValue(), "value", key); //$NON-NLS-1$
                                if (defaultComponentId != null) {
                                    componentIds.put(projectId, defaultComponentId);
                                }
			    }
			}
		    }
		    defaultComponentIds = componentIds;
		}
	    }
	}
	return defaultComponentIds;
    }

    /**
     * Returns a UUID from a string or null if it's not a valid UUID.
     *
     * @param uuidString
     *            String representation of UUID.
     * @param label
     *            Human-readable label to use in logging.
     * @param key
     *            Key from where String was derived.
     * @return UUID or null if not valid.
     */
    private UUID getUuid(String uuidString, String label, String key) {
        try {
            // Bad UUIDs are logged with their label and key and give null, so the caller skips
            // that entry.
            return UUID.valueOf(uuidString);
        } catch (IllegalArgumentException e) {
            getLog().warn(String
                    .format("Ignoring a default project area component due to invalid UUID in configuration property %s %s: %s", label, key, uuidString), //$NON-NLS-1$
                    e);
        }
        return null;
    }

    @Override
    public synchronized void resetDefaultComponentIds() {
        // Synchronized like the loader, so a reset cannot land in the middle of a load.
        defaultComponentIds = null;
    }

    @Override
    public IConfigurationPropertiesService getConfigurationPropertiesService() {
        return configurationPropertiesService;
    }

    /**
     * Sets the component of a resource from the component URI
     *
     * @param resource
     *            the resource
     * @param componentUri
     *            the component URI
     */
    void setComponentUri(IResource resource, String componentUri) {
        // A null URI clears the component.
        resource.setComponentId(getComponentId(componentUri));
    }

    /**
     * Gets the id of the component identified by a URI
     *
     * @param componentUri
     *            the URI of the component
     * @return the id of the identified component or null
     */
    private UUID getComponentId(String componentUri) {
        // Null URI gives null; lookup failures become an internal server error.
        if (componentUri == null)
            return null;
        IComponent component;

        try {
            component = vvcConfigManagerService.getComponentByUri(componentUri);
	    return component.getItemId();
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * @param storageAreaUri -
     *            the storage area URI, or null to query storage areas
     * @param filter -
     *            the filter giving the context and whether live resources
     *            are included
     * @return the data query and its parameters
     * @throws TeamRepositoryException -
     */
    private IteratorData getIteratorData(String storageAreaUri,
	    ResourceFilter filter) throws TeamRepositoryException {

	// Resolves the filter's context URL to an id; an unknown context is an
	// IllegalArgumentException. Then one of three queries is chosen: all storage areas, the
	// resources of an area, or the resources of an area within a context. In the non-flattened
	// model live rows are always queried, and tryAccept filters them later.
	String contextURL = filter.getContextURL();
	UUID contextId = null;
	if (contextURL != null) {
	    contextId = getContextId(contextURL);
	    if (contextId == null) {
	        throw new IllegalArgumentException(Messages.getClientString("MigrationQueryResults.InvalideContext")); //$NON-NLS-1$
	    }
	}

	boolean includeLive = resourceService.isFlattenedModel() ?
	    filter.isLiveResourceIncluded() : true;

        IDataQuery query = null;
        Object[] queryParameters;
	if (storageAreaUri == null) {
	    String consumerKey = null;
	    // The cast goes through Object because the filter's static type is ResourceFilter; a
	    // scoped filter limits the storage areas to one consumer key.
	    if ((Object) filter instanceof ApplicationScopedStorageAreaFilter) {
		consumerKey = ((ApplicationScopedStorageAreaFilter) (Object) filter).getConsumerKey();
	    }
            queryParameters = IServerQueryService.EMPTY_PARAMETERS;
            query = Queries.getAllJFSStorageAreasDataQuery(consumerKey, !includeLive);
        } else if (contextId == null) {
            // Example: "storage/a" gives "storage/a/%", with no context argument.
            queryParameters = new Object[] { storageAreaUri + "/%" }; //$NON-NLS-1$
            query = Queries.getAllResourcesForStorageAreaDataQuery(false, !includeLive);
	} else {
	    // The context id is the second query parameter.
	    queryParameters = new Object[] { storageAreaUri + "/%", contextId }; //$NON-NLS-1$
	    query = Queries.getAllResourcesForStorageAreaDataQuery(true, !includeLive);
        }
        IteratorData data = new IteratorData();
        data.dataQuery = query;
        data.queryParameters = queryParameters;
        return data;
	}

    public PooledXmlReader getReaderPool() {
        // Created on first use and kept afterwards.
        if (xmlReaderPool == null) {
            xmlReaderPool = RDFUtil.createReaderPool();
        }
        return xmlReaderPool;
    }

    /**
     * @param uri
     *            the resource uri
     * @param changeId
     *            the change set id
     * @return the {@link com.ibm.team.jfs.resource.internal.Resource} with
     *         given uri and change set id
     * @throws TeamRepositoryException
     */
    private com.ibm.team.jfs.resource.internal.Resource getResourceRaw(String uri, String changeId) throws TeamRepositoryException {
        // A null change id reads the committed state.
        return (com.ibm.team.jfs.resource.internal.Resource) resourceService.getResourceByUri(uri, changeId);
    }

    public IResourceServiceInternal getResourceService() {
	return resourceService;
    }

    /**
     * @param item - the resource
     * @param revision - the resource revision
     * @return the resource whose revision is specified
     * @throws ResourceNotFoundException -
     * @throws TeamRepositoryException -
     */
    private IResource getRevision(IResource item, String revision) throws ResourceNotFoundException, TeamRepositoryException {

	// Points the item's state handle at the requested revision and fetches that state. An id that
	// does not parse as a UUID, a missing state or a state that belongs to a change all give
	// ResourceNotFoundException, so revisions still inside a change stay hidden.
	IAuditableHandle handle = (IAuditableHandle) item.getStateHandle();

	UUID stateId = null;
        try {
            stateId = UUID.valueOf(revision);
        } catch (IllegalArgumentException e) {
            throw new ResourceNotFoundException();
        }
	((AuditableHandle) handle).setStateId(stateId);

	// The state is looked up through the handle just set to the requested revision.
	try {
	    IResource state = (IResource) resourceService.getResourceStateByHandle(handle);
	    if (state == null) {
		throw new ResourceNotFoundException();
	    } else if (ResourceUtil.getChangeId(state, resourceService.isFlattenedModel()) != null) {
		throw new ResourceNotFoundException();
            }
	    return state;
	}
        catch (ItemNotFoundException e) {
            throw new ResourceNotFoundException();
        }
    }

    public ITransactionService getTransactionService() {
        return getService(ITransactionService.class);
    }

    /**
     * Check history is enabled
     *
     * @param resource -
     *            the resource
     * @return the history enabled flag
     */
    private boolean historyEnabled(IResource resource) {
	// Storage areas and states that belong to a change always count as having history. Otherwise
	// the area's setting decides: for "storage/a/doc" the parent URI "storage/a" is normalised by
	// computeOriginalUri and looked up.
	if (resource.isApplicationStorageArea()) {
            return true;
        }

	String changeId = ResourceUtil.getChangeId(resource, resourceService.isFlattenedModel());

	if (changeId != null) {
            return true;
        }
        int i = resource.getUri().lastIndexOf("/"); //$NON-NLS-1$
        String storageAreaUri = ResourceUtil.computeOriginalUri(resource.getUri().substring(0, i));
	return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext().isHistoryEnabled(storageAreaUri);
    }

    /**
     * @return importMode
     * @throws TeamRepositoryException
     */
    private boolean importModeEnabled() throws TeamRepositoryException {
	// Import mode is on when any of three holds: a migration is in progress, the import-mode
	// property is true, or the resource model is migrating. The last condition is not part of
	// checkWritePermision.
	if (!getService(IMigrationProgressService.class).isMigrationInProgress() &&
	    !getBooleanConfigProperty("importModeEnabled") && //$NON-NLS-1$
            !getService(IResourceServiceInternal.class).isMigrating()) {
	    return false;
        }
        return true;
    }

    @Override
    public boolean isImportModeEnabled() {
	// Wraps repository failures as unchecked internal server errors, for callers without checked
	// exceptions.
	try {
	    return importModeEnabled();
	} catch (TeamRepositoryException e) {
	    throw new InternalServerErrorException(e.getMessage(), e);
	}
    }

    public boolean isJazzAdmin() {
	IPermissionService permissionService = ((IPermissionService) getService(IPermissionService.class));

	try {
	    // Membership is tested by asserting the permission; a refusal simply means false.
	    permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$
	    return true;
	} catch (PermissionDeniedException e) {
	    return false;
	}
    }

    /**
     * @param resource
     *            the resource to inspect
     * @return true if state update should be ignored
     */
    private boolean isIgoringState(com.ibm.team.jfs.sdk.storage.IResource resource) {
        // Read from the wrapper; when true, save and delete re-fetch instead of failing on a stale
        // state.
        return ((Resource) resource).isIgnoringState();
    }

    /**
     * @param resource
     *            the resource
     * @return new resource flag
     */
	private boolean isNew(com.ibm.team.jfs.sdk.storage.IResource resource) {
	    // True for wrappers created by newResource or newStorageArea that have not been saved yet.
	    return ((Resource) resource).isNew();
    }

    private boolean isMigrating() {
	IResourceServiceInternal service = getService(IResourceServiceInternal.class);
        return service.isMigrating();
    }

    /**
     * @param resource
     *            the resource to inspect
     * @return set revision id flag
     */
	private boolean isSetRevisionId(com.ibm.team.jfs.sdk.storage.IResource resource) {
	    return ((Resource) resource).isSetRevisionId();
    }

    /**
     * @param storageAreaUri
     *            URI of storage area to check
     * @return true if storage area records history, false otherwise
     */
    private boolean isStorageAreaWithHistory(String storageAreaUri) {
	return ((IHttpIndexingService) getService(IHttpIndexingService.class)).getIndexingContext().isHistoryEnabled(storageAreaUri);
    }

    /**
     * Create a new change set
     *
     * @return the change set UUID
     */
    @Override
    public String newChange() {
	// Only an identifier is generated; no change exists in the repository until resources are
	// saved with it.
	return UUID.generate().getUuidValue();
    }

    /**
     * Create a new resource
     *
     * This is a convenience method that prepares a new resource's
     * representation for local modifications (in memory) and does not write to
     * the repository.
     *
     * @param storageAreaName
     *            the storage area name (must not be null)
     * @param name
     *            the resource name (may be null)
     * @return a new Resource representation
     */
    @Override
    public com.ibm.team.jfs.sdk.storage.IResource newResource(String storageAreaName, String name) {
        // The storage-area name is required; a resource name is optional, checked when given, and
        // generated as a UUID when null. Nothing is written to the repository.
        if (storageAreaName == null) {
            throw new IllegalArgumentException(Messages.getClientString("StorageService.StorageAreaNameMustNotBeNull")); //$NON-NLS-1$
        }
        if (name != null && !ResourceUtil.isValidName(name)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("StorageService.InvalidResourceName"), name));//$NON-NLS-1$
        }
        com.ibm.team.jfs.resource.internal.Resource resourceItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService.createDefaultResource();
        resourceItem.setUri(ResourceUtil.getResourceURI(storageAreaName, name == null ? generateName() : name));
        return new Resource(resourceItem, true, this);
    }

    /**
     * @param name
     *            the storage area name
     * @return a new storage area with given name and no children
     */
    public IStorageArea newStorageArea(String name) {
        // A null name is allowed and replaced by a generated one.
        if (name != null && !ResourceUtil.isValidName(name)) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("StorageService.InvalidStorageAreaName"), name));//$NON-NLS-1$
        }
        com.ibm.team.jfs.resource.internal.Resource storageAreaItem = (com.ibm.team.jfs.resource.internal.Resource) resourceService.createDefaultApplicationStorageArea();

        storageAreaItem.setUri(ResourceUtil.getResourceURI(null, name == null ? generateName() : name));

        return new StorageArea(storageAreaItem, true, this);
    }

    /**
     * @param itemContent the resource content
     * @return the input stream
     */
    public InputStream retrieveContent(IContent itemContent) throws ConcurrentModificationException {

        try {
	    // Content that has vanished is reported as a concurrent modification; other failures
	    // become internal server errors with separate messages for repository and I/O errors.
	    return resourceService.retrieveContent(itemContent, null);
        } catch (ContentNotFound e) {
            throw new ConcurrentModificationException();
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent"), e); //$NON-NLS-1$
        } catch (IOException e) {
            throw new InternalServerErrorException(Messages.getClientString("StorageService.ErrorWhileRetreivingContent2"), e); //$NON-NLS-1$
        }
    }

    private IResourceHandle runWriteTransaction(ResourceWriteTransaction writeTransaction,
	    String resourceNotificationId) throws JfsException, TeamRepositoryException {

	// The notifier belongs to the current consumer; the transaction helper uses it together with
	// the optional notification id.
	ChangeNotifier changeNotifier = getChangeNotifier(getAuthorizationKey());
	IResourceHandle resourceHandle = ResourceWriteTransaction.runWriteTransaction(writeTransaction,
		resourceNotificationId, changeNotifier, getTransactionService(),
		getService(IInternalTransactionService.class), resourceService);

	return resourceHandle;
    }
    
    @Override
    public void updateConsumerKey(String[] storageAreaNames, String newConsumerKey, IProgressMonitor monitor) {
        // Progress is measured as 100 units per area: 5 for re-keying and the rest for reindexing.
        // Example: 4 areas give 400 units, 20 for the loop and 380 for the reindex sub-monitor.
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
                
                String storageAreaURL = new StringBuilder("storage/").append(storageAreaNames[i]).toString();
                storageAreaURLs[i] = storageAreaURL;
                
                // Each named area is fetched by its "storage/<name>" URI and its key replaced on a
                // working copy.
                IResource storageArea = resourceService.basicGetResourceByUri(storageAreaURL);
                
                ApplicationStorageAreaImpl workingCopy = (ApplicationStorageAreaImpl) storageArea.getWorkingCopy();
                
                workingCopy.setAuthKey(newConsumerKey);
                
                // Saved with no original, and with both trailing flags false.
                resourceService.basicSaveResource2(workingCopy, null, null, false, false);
                
                // The indexing context gets the new key under the area's original URI, matching
                // the reindex below.
                indexingService.getIndexingContext().setStorageAreaConsumerKey(ResourceUtil.computeOriginalUri(workingCopy), newConsumerKey);
                
                if (monitor != null) {
                    monitor.worked(unitsPerInstance);
                }
            }
            
            // All areas are reindexed together under the new key once every one has been re-keyed.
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
        
        // Reached only on success; failures leave the monitor unfinished.
        if (monitor != null) {
            monitor.done();
        }
    }

    String createMapping(StorageOptions storageOptions) {
        // Returns a configuration id only when the options request new version mappings.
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
            // Non-batch save with no options.
            save(resource, false, null);
        } finally {
            if (saveCounter == null) {
                saveCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.save()", "Elapsed time (in ms)");
            }
            counterService.updateCounter(saveCounter, System.currentTimeMillis() - start);
        }
    }

    public void saveResource(com.ibm.team.jfs.sdk.storage.IResource resource, StorageOptions storageOptions) throws JfsException {
        long start = System.currentTimeMillis();
        
        try {
            // The caller's options may request version mappings.
            save(resource, false, storageOptions);
        } finally {
            if (saveResourceCounter == null) {
                saveResourceCounter = counterService.createRangeCounter("JFS Java APIs", "IStorageService.saveResource()", "Elapsed time (in ms)");
            }
            counterService.updateCounter(saveResourceCounter, System.currentTimeMillis() - start);
        }
    }
    
    /**
     * Turns storage URLs into VVC changes: each added URL needs both a concept and a version
     * mapping, and each removed URL needs a concept mapping. Everything is applied in one
     * updateConfiguration call. Callers run it only when createMapping returned an id, so
     * createNewVersionMappings is set. If two added URLs map to the same concept, the later one
     * wins.
     */
    void updateConfiguration(StorageOptions storageOptions, List<String> addedURLs, List<String> removedURLs) {
        try {
            ConfigurationContext context = storageOptions.createNewVersionMappings;
            ConceptFilters conceptFilter = context.getConceptFilter();
            
            Map<String, String> storageToConceptMappings = context.getStorageToConceptMappings();
            Map<String, String> storageToVersionMappings = context.getStorageToVersionMappings();
            
            // Both mapping maps must be present, even when only one side has URLs.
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
            
            // Repository failures become internal server errors.
            vvcConfigManagerService.updateConfiguration(context.getConfigurationId(), "Configuration updates", addedVersions, removedConcepts, conceptFilter);
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }

    /**
     * With version mappings and no change, the mapping update and the save share one write
     * transaction and the wrapper is bound afterwards; otherwise this is a plain save.
     */
    protected void save(final com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch, StorageOptions storageOptions) throws JfsException {
        assertNotNull(resource);
        
        final String configurationId = createMapping(storageOptions);
        final StorageOptions options = storageOptions;
        
        // Resources saved inside a change never update version mappings here.
        if (configurationId != null && resource.getChange() == null) {
            try {
                String resourceNotificationId = null;
                
                boolean importMode = checkWritePermision();
                                
                if (!importMode) {
                    // Example id: "SAVE IN CONFIGURATION: " followed by the internal URI; none in
                    // import mode.
                    resourceNotificationId = new StringBuilder("SAVE IN CONFIGURATION: ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                IResourceHandle result = runWriteTransaction(new ResourceWriteTransaction() {
                    public IResourceHandle runWithResult() throws Exception {
                        String storageURL = completeStorageURI(resource.getUri());
                        updateConfiguration(options, Arrays.asList(storageURL), null);                        
                        // batch is true inside, so the wrapper is bound only after the transaction
                        // returns.
                        return save(resource, true);
                    }
                }, resourceNotificationId);
                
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

    IResourceHandle save(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
        // Picks the path that re-fetches stale state or the strict state-checked path.
        if (isIgoringState(resource)) {
            return saveWithNoStateCheck(resource, batch);
        } else {
            return saveWithStateCheck(resource, batch);
        }
    }
    
    /**
     * Saves the wrapper's content, counting the bytes read. When the length is unknown (negative),
     * the stream is first buffered into cached content to learn the real length. cacheContent
     * decides whether the service also caches the saved content.
     */
    private IContent saveContent(com.ibm.team.jfs.sdk.storage.IResource resource, boolean cacheContent) throws JfsException, TeamRepositoryException {
        CachedContent cachedContent = null;
        
        InputStream content = new CounterInputStream(resource.getContent(), counterService);
        
        try {
            long contentLength = resource.getContentLength();
            
            // Any negative length means unknown, and the bytes are buffered.
            if (contentLength < 0) {
                // Length unknown: buffer the content first to learn its length
                cachedContent = cachedContentService.createCachedContent(-1);
                OutputStream cachedContentOutputStream = cachedContent.getOutputStream();
                byte[] buffer = new byte[1024];
                try {
                    // Copies in 1 KB chunks until read returns -1.
                    for (int length = content.read(buffer); length != -1; length = content.read(buffer)) {
                        cachedContentOutputStream.write(buffer, 0, length);
                    }
                } finally {
                    content.close();
                    cachedContentOutputStream.close();
                }
                // The buffered length and the buffer's own stream replace the original stream and
                // its unknown length.
                contentLength = cachedContent.getLength();
                content = cachedContent.getInputStream();
            }
            
            return cacheContent ? resourceService.saveAndCacheContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength)
                    : resourceService.saveContent(resource.getContentType(), resource.getCharacterEncoding(), content, contentLength, null);
        } catch (IOException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        } finally {
            // The temporary buffer, if one was made, is expired on every exit.
            if (cachedContent != null) {
                cachedContent.expired();
            }
        }
    }

    /**
     * Before the write transaction it checks the parent area, the content, the context, the
     * mode-specific rules, and that no live resource holds the URI. An archived resource under the
     * same URI does not block creation. The stored create runs in the overload below, and
     * afterwards the wrapper is bound and, during model migration, the index is migrated.
     */
    private IResourceHandle saveCreate(final com.ibm.team.jfs.sdk.storage.IResource resource, boolean importMode, boolean batch) throws JfsException {
        try {
            IResource internalItem = getInternalItem(resource);
            
            if (!(resource instanceof IStorageArea)) {
                String resourceUri = resource.getUri();
                // Example: "storage/a/doc" gives the parent "storage/a", which must exist and not
                // be archived.
                int i = resourceUri.lastIndexOf("/");
                String storageAreaUri = resourceUri.substring(0, i);
                IResource storageArea = resourceService.getResourceByUri(storageAreaUri, null);
                checkStorageAreaAvailability(storageArea, resource.getUri());
                ((com.ibm.team.jfs.resource.internal.Resource) internalItem).setStorageArea(storageArea);
            }
            // Content and context are validated before any write.
            validateContent(resource);
            
            validateContext(resource);
                        
            boolean isSyncMode = ((Resource) resource).isSyncMode();
            
            if (importMode) {
                checkCreatePreconditionsInImportMode(resource);
            } else if (isSyncMode) {
                checkCreatePreconditionsInSyncMode(resource);
            }
            
            // The committed item under the same original URI, if any; it is passed into the
            // transaction.
            final IResource currentItem = getCurrentItem(internalItem);
            
            if (currentItem != null && !currentItem.isArchived()) {
                // A live resource already holds this URI.
                throw new ConcurrentCreationException();
            }
            
            IResourceHandle result = null;
            
            try {
                String resourceNotificationId = null;
                
                if (!importMode && !batch) {
                    // Example id: "ADDED " followed by the internal URI; batch and import mode
                    // send none.
                    resourceNotificationId = new StringBuilder("ADDED ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
                result = runWriteTransaction(new ResourceWriteTransaction(){
                    public IResourceHandle runWithResult() throws JfsException, TeamRepositoryException {
                        return saveCreate(rsc, currentItem, importMode, isSyncMode, batch);
                    }
                }, resourceNotificationId);
            } finally {
                if (result != null && !batch) {
                    Resource rsc = (Resource) resource;
                    rsc.setItem(result, false);
                }
                if (resourceService.isMigrating() && result != null) {
                    // Only during model migration and only with a result.
                    indexingService.migrateIndex(result);
                }
            }
            
            return result;
        } catch (PermissionDeniedException e) {
            // Permission refusals get a client message; license refusals keep their own message.
            throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedToGetResource2"), e);
        } catch (LicenseNotGrantedException e) {
            throw new ForbiddenException(e.getMessage(), e);
        } catch (TeamRepositoryException e) {
            throw new InternalServerErrorException(e.getMessage(), e);
        }
    }
    
    /**
     * Saves the content first and clears its cache entry when done. With history it revives the
     * archived current item, keeping the new change id; otherwise it uses the new item. Storage
     * areas need an auth key. Audit fields are set by mode, then the item is imported, saved as
     * new, or saved as new after deleting the archived predecessor when there is no history.
     */
    IResourceHandle saveCreate(final com.ibm.team.jfs.sdk.storage.IResource resource, final IResource currentItem, boolean importMode, boolean isSyncMode, boolean batch) throws JfsException, TeamRepositoryException {
        IResource internalItem = getInternalItem(resource);
        
        final IContent content = saveContent(resource, true);
        try {
            IResourceHandle result = null;
            
            IResource item;
            
            // Reviving the archived item keeps the old history chain instead of starting a new
            // resource.
            if (currentItem != null && historyEnabled(currentItem)) {
                item = resourceService.unarchiveResource(currentItem);
                ResourceUtil.setChangeId(item, ResourceUtil.getChangeId(internalItem, resourceService.isFlattenedModel()));
            } else {
                item = internalItem;
            }
            
            if (resource instanceof IStorageArea) {
                ApplicationStorageArea storageAreaItem = (ApplicationStorageArea) item;
                // The area's own key wins; otherwise the current consumer's key is used, and with
                // neither the save is refused.
                String key = storageAreaItem.getAuthKey() != null ? storageAreaItem.getAuthKey() : getAuthorizationKey();
                if (key == null) {
                    throw new PermissionDeniedException(Messages.getClientString("StorageService.NoAutorizationKeyWasSpecified"));
                }
                storageAreaItem.setAuthKey(key);
            }
        
            item.setContent(content);
            item.setContentType(resource.getContentType());
            item.setUri(((Resource) resource).getInternalUri());
            // Always live after creation, even when revived from an archived item.
            item.setArchived(false);
            
            // Import copies the caller's audit data; sync takes the creator and uses server time;
            // the normal path uses the authenticated user.
            if (importMode) {
                setCreateResourcePropertiesInImportMode(item, resource);
            } else if (isSyncMode) {
                setCreateResourcePropertiesInSynMode(item, resource);
            } else {
                setCreatorProperties(item);
            }
            
            // The context comes from the caller's item, normalised and authorised by setContext.
            setContext(item, internalItem);
            
            // Import mode writes with thread write access, and the item is marked as no longer a
            // working copy before import.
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
                // Without history, a leftover archived item is deleted before the new one is
                // saved; a live one means a concurrent creation.
                if (currentItem != null) {
                    if (!currentItem.isArchived()) {
                        throw new ConcurrentCreationException();
                    } else {
                        try {
                            // An item already gone counts as deleted.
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
            // Runs even when the save fails, so the cached copy of the content never stays behind.
            resourceService.clearContentCache(content.getContentId().getUuidValue());
        }
    }

    /**
     * Checks that the stored item is available, then runs the update overload below in a write
     * transaction. On a conflict it reports a removed parent area first. Outside batch mode it
     * binds the wrapper, and during model migration it migrates the index.
     */
    private IResourceHandle saveUpdate(final com.ibm.team.jfs.sdk.storage.IResource resource, final boolean isArchived, boolean importMode, boolean batch) throws JfsException {
        try {
            // The stored item the wrapper was fetched from, not its edited working copy.
            final IResource item = ((Resource) resource).getOriginalItem();
            
            // Missing or archived originals are refused, except archived ones in import mode.
            checkItemAvailability(item, importMode);
            
            if (item == null) {
                return null;
            }
            
            IResourceHandle result = null;
            final com.ibm.team.jfs.sdk.storage.IResource rsc = resource;
            
            try {
                String resourceNotificationId = null;
                
                if (!importMode && !batch) {
                    // Example id: "CHANGED " followed by the internal URI; batch and import mode
                    // send none.
                    resourceNotificationId = new StringBuilder("CHANGED ").append(((Resource) resource).getInternalUri()).toString();
                }
                
                result = runWriteTransaction(new ResourceWriteTransaction() {
                    public IResourceHandle runWithResult() throws TeamRepositoryException, JfsException {
                        return saveUpdate(rsc, item, isArchived, importMode, batch);
                    }
                }, resourceNotificationId);
            } catch (ConcurrentModificationException e) {
                // A removed parent area is reported in place of the conflict.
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
    
    /**
     * Validates, checks the mode-specific rules, and builds the state to store. With history it
     * starts from a working copy of the original. In import mode without history it also forces
     * the original's revision id, so the update is done in place. Otherwise it starts a fresh item
     * with the same URI and area. The state is then imported, updated, saved with history, or
     * replaces the old one when there is no history.
     */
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
        
        // History follows the edited item, so a state that belongs to a change counts as having
        // history.
        boolean withHistory = historyEnabled(internalItem);
        IResource workingCopy = null;
        // A revision id counts only when the caller set it explicitly.
        String revisionId = isSetRevisionId(resource) ? resource.getRevisionId() : null;
        
        if (withHistory) {
            workingCopy = (IResource) originalItem.getWorkingCopy();
        } else if (importMode) {
            // Without history, import mode reuses the original's state id, which sends the save
            // down the in-place update branch below.
            revisionId = ((com.ibm.team.jfs.resource.internal.Resource) originalItem).getStateId().getUuidValue();
            workingCopy = (IResource) originalItem.getWorkingCopy();
        } else {
            workingCopy = resourceService.createResource();
            workingCopy.setUri(originalItem.getUri());
            workingCopy.setArchived(false);
            ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setStorageArea(originalItem.getStorageArea());
        }
        
        workingCopy.setContentType(resource.getContentType());
        
        // isArchived is true when an import-mode delete is stored as an archived state.
        if (isArchived) {
            workingCopy.setArchived(true);
        }
            
        setContext(workingCopy, internalItem);
        
        // The change id is taken from the caller's item, so a save inside a change stays in that
        // change.
        ResourceUtil.setChangeId(workingCopy, ResourceUtil.getChangeId(internalItem, resourceService.isFlattenedModel()));
        
        // The component is resolved from the wrapper's component URI; null clears it.
        setComponentUri(workingCopy, resource.getComponentUri());
         
        if (importMode) {
            Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
            try {
                setUpdateResourcePropertiesInImportMode(resource, workingCopy);
                
                // No revision id: a new state is imported with the working copy's predecessor.
                if (revisionId == null) {
                    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
                    resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
                    resourceImpl.setWorkingCopy(false);
                    IContent content = saveContent(resource, false);
                    workingCopy.setContent(content);
                    result = resourceService.importResource(workingCopy, originalItem, false);
                } else {
                    
                    com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
                    // In-place update: the original's predecessor is kept and its content updated
                    // rather than replaced.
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
            // Sync mode imports the state with server-set times.
            if (syncMode) {
                setUpdateResourcePropertiesInSyncMode(resource, workingCopy);
                ((com.ibm.team.jfs.resource.internal.Resource) workingCopy).setWorkingCopy(false);
                result = resourceService.importResource(workingCopy, originalItem, false);
            } else if (withHistory) {
                result = resourceService.saveResource(workingCopy, originalItem, batch);
            } else {
                try {
                    // Without history, the old state is deleted and the new one saved in its
                    // place.
                    result = saveWorkingCopyInNoHistoryMode(workingCopy, originalItem, batch);
                } catch (LicenseNotGrantedException e) {
                    throw new ForbiddenException(e.getMessage(), e);
                } catch (TeamRepositoryException e) {
                    // A Jfs exception carried as the cause reaches the caller as it was.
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
     * Applies the caller's content to a freshly fetched state and saves that, so a stale wrapper
     * state causes no conflict. If the resource does not exist or is gone, a new wrapper is
     * created instead; for an existing wrapper the exception propagates.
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

	private IResourceHandle saveWithStateCheck(com.ibm.team.jfs.sdk.storage.IResource resource, boolean batch) throws JfsException {
		try {
			// Throws in read-only mode; the public URL must be configured.
			boolean importMode = checkWritePermision();
			ResourceUtil.assertPublicUrlIsSet((IServerDescriptionService) getService(IServerDescriptionService.class));
			// New wrappers are created; stored ones are updated and not archived.
			if (isNew(resource)) {
				return saveCreate(resource, importMode, batch);
			} else {
				return saveUpdate(resource, false, importMode, batch);
			}
		} catch (LicenseNotGrantedException e) {
			throw new ForbiddenException(e.getMessage(), e);
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Under the no history mode, for save creating a new working copy based on the original resource,
	 * we do delete and then create the new resource.
	 * @param workingCopy
	 * @param batch
	 * @return the resource handle
	 */
	private IResourceHandle saveWorkingCopyInNoHistoryMode(IResource workingCopy, IResource original, boolean batch)
			throws ConcurrentModificationException, TeamRepositoryException {
		// The original's creator and creation time are kept, the original is deleted, and the
		// working copy is saved in its place. A missing original or an internal repository failure
		// during the save is reported as a concurrent modification.
		com.ibm.team.jfs.resource.internal.Resource internalResouce = (com.ibm.team.jfs.resource.internal.Resource) original;
		com.ibm.team.jfs.resource.internal.Resource internalWorkingCopy = (com.ibm.team.jfs.resource.internal.Resource) workingCopy;
		//keep the creator and created information for working copy for the following deleting
		IContributorHandle creator = internalResouce.getCreator();
		// Copied before the delete, because the original's audit fields cannot be read after it is
		// gone.
		internalWorkingCopy.setCreator(creator);
		Timestamp created = internalResouce.getCreated();
		internalWorkingCopy.setCreated(created);

		// delete this resource;
		try {
			// A missing original means another writer got there first.
			resourceService.deleteItem(original, false);
		} catch (ItemNotFoundException e) {
			throw new ConcurrentModificationException();
		}

		// save the new worksing copy
		try {
			return resourceService.saveResource(workingCopy, original, batch);
		} catch (InternalRepositoryException e) {
			throw new ConcurrentModificationException();
		}
	}


	/**
	 * A missing context URI means the public context, and a storage area may only be public. Any
	 * other URI must resolve to a context id, or the write is forbidden. A user context is
	 * rewritten to "/users/<uuid>", so "/users/abc" becomes "/users/" followed by abc's
	 * contributor UUID.
	 */
	private void setContext(IResource targetItem, IResource sourceItem) throws ForbiddenException {
		String contextUri = sourceItem.getContextUri();
		// defaults:
		if (contextUri == null) {
			contextUri = "_PUBLIC_CONTEXT";
		}
		if (sourceItem.isApplicationStorageArea() && !"_PUBLIC_CONTEXT".equals(contextUri)) {
			throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext1")); //$NON-NLS-1$
		}
		UUID contextId;
		// The public context needs no lookup.
		if ("_PUBLIC_CONTEXT".equals(contextUri)) {
			contextId = IContext.PUBLIC;
		} else {
			try {
				contextId = getContextId(contextUri);
			} catch (TeamRepositoryException e) {
				throw new InternalServerErrorException(e.getMessage(), e);
			}
			if (contextId == null) {
				throw new ForbiddenException(Messages.getClientString("StorageService.UserNotAuthorizedInContext2")); //$NON-NLS-1$
			}
			if (contextUri.startsWith("/users/")) {
				// consistency: user context, must be /users/<uuid>
				contextUri = "/users/" + contextId.getUuidValue();
			}
		}
		// URI and id are always set together on the target.
		targetItem.setContextUri(contextUri);
		targetItem.setContextId(contextId);
	}

	/**
	 * Get the context-relative URI of the given context URL. The context URL may be relative or complete.
	 * <p>
	 * If the contextURL is a complete repository URI path for this server,
	 * the local URI part is returned, otherwise it is assumed to be the context relative URI.
	 *
	 * @param contextURL a possibly complete URI of a context
	 * @return the context relative URI for the given contextURL
	 */
	protected String getContextRelativeURI(String contextURL) {
		// The URL is made local against the public repository URL first, then against the team
		// server URI; otherwise it is returned unchanged.
		String contextURI = contextURL;
		String repoURL = getPublicRepositoryURL();
		if (Http.isCompleteRepoURL(repoURL, contextURI)) {
			contextURI = Http.getLocalURI(repoURL, contextURI);
		} else {
			// if context is of the form <scheme>://<host>:<port>/..., use JTSURI for comparison
			String jtsURI = ((IServerDescriptionService) getService(IServerDescriptionService.class)).getJazzTeamServerURI();
			if (Http.isCompleteRepoURL(jtsURI, contextURI)) {
				contextURI = Http.getLocalURI(jtsURI, contextURI);
			}
		}
		return contextURI;
	}


	/**
	 * Get the absolute context URI for the context of the given resource.
	 * @param resource -
	 * @return the absolute context URI.
	 */
	protected String getAbsoluteContextUri(com.ibm.team.jfs.sdk.storage.IResource resource) {
		// The stored context URI is made absolute, with the resource's modifier passed along for
		// user contexts.
		IResource internalItem = getInternalItem(resource);
		String internalContextUri = internalItem.getContextUri();
		return ContextUtil.getAbsoluteContextUri(internalContextUri, resource.getModifiedBy(), this);
	}

	protected String getInternalContextUri(String absoluteContextUri) {
		// Null and the public context both map to the public-context marker.
		if (absoluteContextUri == null || "_PUBLIC_CONTEXT".equals(absoluteContextUri)) {
			return "_PUBLIC_CONTEXT";
		}
		return getContextRelativeURI(absoluteContextUri);
	}

	// ==================================================================================
	//	   Save handlers for different resource modes (import, synchronization)
	// ==================================================================================

	private void setCreateResourcePropertiesInImportMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
		// Import creation copies the caller's creator and creation time and uses them as modifier
		// and modified time too. The state id is the caller's revision id or a new UUID.
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(resource.getCreator());
		itemImpl.setCreated(convertToTimestamp(resource.getCreated()));
		itemImpl.setModifiedBy(itemImpl.getCreator());
		itemImpl.setModified(itemImpl.getCreated());
		String revisionId = resource.getRevisionId();
		if (revisionId != null) {
			// UUID.valueOf parses the caller's revision id; see getUuid for how such parse
			// failures are handled elsewhere.
			itemImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			itemImpl.setStateId(UUID.generate());
		}
	}

	private void setCreateResourcePropertiesInSynMode(IResource item, com.ibm.team.jfs.sdk.storage.IResource resource) {
		// Sync creation keeps the caller's creator but stamps the creation time from the server
		// clock.
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(resource.getCreator());
		itemImpl.setCreated(new Timestamp(currentTimeMillis()));
		itemImpl.setModifiedBy(itemImpl.getCreator());
		itemImpl.setModified(itemImpl.getCreated());
		String revisionId = resource.getRevisionId();
		if (revisionId != null) {
			itemImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			itemImpl.setStateId(UUID.generate());
		}
	}

	/**
	 * Normal creation uses the authenticated user as creator.
	 */
	private void setCreatorProperties(IResource item) {
		com.ibm.team.jfs.resource.internal.Resource itemImpl = (com.ibm.team.jfs.resource.internal.Resource) item;
		itemImpl.setCreator(getAuthenticatedContributor());
		itemImpl.setCreated(null); // let the database set a timestamp
	}

	private void setUpdateResourcePropertiesInImportMode(com.ibm.team.jfs.sdk.storage.IResource resource, IResource target) {
		// Import update copies the caller's modifier and modified time. The state id is the
		// caller's explicit revision id or a new one. In repair mode the modification data comes
		// from the wrapper's working copy instead.
		com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) target;
		resourceImpl.setModifiedBy(resource.getModifiedBy());
		resourceImpl.setModified(convertToTimestamp(resource.getModified()));

		// treat empty or not given RevisionId as request to create new RevisionId
		String revisionId = resource.getRevisionId();
		if (isSetRevisionId(resource) && revisionId != null) {
			resourceImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			resourceImpl.setStateId(UUID.generate());
		}

		// in repair mode, take the modification data from the working copy
		Boolean repairHistoricVersions = getBooleanConfigProperty("repairHistoricResourcesMode423845");
		// The property named by the value of REPAIR_HISTORIC_RESOURCES is read; a null value
		// counts as off.
		if (repairHistoricVersions != null && repairHistoricVersions) {
			com.ibm.team.jfs.resource.internal.Resource workingCopy = ((Resource) resource).getWorkingCopy();
			resourceImpl.setModifiedBy(workingCopy.getModifiedBy());
			resourceImpl.setModified(convertToTimestamp(workingCopy.getModified()));
			// Without history, the working copy's state id is kept.
			if (!historyEnabled(target)) {
				// only modification fields will be stored for no history resources so the stateId can be preserved
				resourceImpl.setStateId(workingCopy.getStateId());
			}
		}
	}

	private void setUpdateResourcePropertiesInSyncMode(com.ibm.team.jfs.sdk.storage.IResource source, IResource target) {
		// Sync update takes the caller's modifier with server time, and the state id follows the
		// same explicit-or-new rule as import.
		com.ibm.team.jfs.resource.internal.Resource resourceImpl = (com.ibm.team.jfs.resource.internal.Resource) target;
		resourceImpl.setModifiedBy(source.getModifiedBy());
		resourceImpl.setModified(new Timestamp(currentTimeMillis()));

		// treat empty or not given RevisionId as request to create new RevisionId
		String revisionId = source.getRevisionId();
		if (isSetRevisionId(source) && revisionId != null) {
			resourceImpl.setStateId(UUID.valueOf(revisionId));
		} else {
			// if not state-id is set the client wants a new resource revision:
			resourceImpl.setStateId(UUID.generate());
		}
		// we will keep the current archived value of the clone:
		resourceImpl.setArchived(resourceImpl.isArchived());
		// The predecessor is taken from the working copy, so the new state follows the one it was
		// edited from.
		resourceImpl.setPredecessor(resourceImpl.getWorkingCopyPredecessor());
	}

	// ==================================================================================
	// Helper methods
	// ==================================================================================
	private IContent updateContent(com.ibm.team.jfs.sdk.storage.IResource source) throws JfsException, TeamRepositoryException {
		// Without old content the new content is saved fresh; otherwise the existing content id is
		// updated in place.
		com.ibm.team.jfs.resource.internal.Resource internalResource = (com.ibm.team.jfs.resource.internal.Resource) getInternalItem(source);
		IContent oldContent = internalResource.getContent();
		if (oldContent == null) {
			return saveContent(source, false);
		}
		try {
			return resourceService.updateContent(oldContent.getContentId(), source.getContentType(), source.getCharacterEncoding(), source.getContent(), source.getContentLength(), null);
		} catch (IOException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}

	/**
	 * Validate the content (entity) of a resource.
	 * @param resource the resource to validated
	 * @throws IllegalResourceException
	 */
	private void validateContent(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
		((Resource) resource).validateContent();
	}

	private void validateContext(com.ibm.team.jfs.sdk.storage.IResource resource) throws IllegalResourceException {
		// The context URI is required on creation; setContext later maps it to an id.
		if (resource.getContextUri() == null) {
			throw new IllegalResourceException(Messages.getClientString("StorageService.MissingContextURI")); //$NON-NLS-1$
		}
	}

	/**
	 * Moves the storage areas of the given consumer to the internal consumer, rewrites their descriptions
	 * for new frontside URLs, reindexes them and deletes the old consumer's index directory.
	 *
	 * @param consumerKey
	 * @param fronsideURLmapping maps external to internal resource URLs
	 * @return the number of moved storage areas
	 */
	@Override
	public int moveStorageAreasToInternal(String consumerKey, Map<String, String> fronsideURLmapping, IProgressMonitor monitor) {
		// Re-keys every storage area of a consumer to the internal consumer. When a URL mapping is
		// given, each area's description is rebuilt for its new front-side URL. Each area is saved
		// and its indexing key moved. The finally block then reindexes the moved areas, stops the
		// old consumer's agent and deletes its index directory. Returns the number of areas moved.
		if (monitor != null) {
			monitor.beginTask("", 100);
		}
		// Lists the consumer's storage areas; the boolean arguments are passed as given.
		IItemQuery query = Queries.getAllJFSStorageAreasQuery(consumerKey, false, true);
		List<String> storageAreaList = new ArrayList<String>();
		try {
			IItemQueryResult storageAreas = serverQueryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
			try {
				while (storageAreas.hasNext()) {
					IItemHandle storageAreaHandle = storageAreas.nextHandle();
					IApplicationStorageArea storageArea = (IApplicationStorageArea) resourceService.basicFetchResource(storageAreaHandle, null);
					// Areas that vanished since the query are skipped.
					if (storageArea == null) {
						continue;
					}
					ApplicationStorageArea workingCopy = (ApplicationStorageArea) storageArea.getWorkingCopy();
					workingCopy.setAuthKey("internal_consumer");
					if (fronsideURLmapping != null) {
						// this storage area needs to have it's description copied for a new location
						IContent content = workingCopy.getContent();
						InputStream inputStream = resourceService.retrieveContent(workingCopy.getContent(), null);
						try {
							StorageAreaDescription description = new StorageAreaDescription(inputStream, workingCopy.getContentType(), content.getCharacterEncoding(),
							                                                                ResourceUtil.computeOriginalUri(workingCopy), this, false);
							String frontSideUrl = description.getFrontsideURL();
							// Only areas whose current front-side URL appears in the mapping get a
							// new description.
							String newFrontsideUrl = fronsideURLmapping.get(frontSideUrl);
							if (newFrontsideUrl != null) {
								// Compute the indexer scope
								IStorageArea.Indexer indexer, systemIndexer;


								int indexScope = description.getIndexScope();
								// Index scope 0 to 3 maps to NONE, TEXT, RDF and ALL; any other
								// value falls back to NONE, e.g. 2 gives RDF.
								switch (indexScope) {
									case 0:
										indexer = IStorageArea.Indexer.NONE;
										break;
									case 1:
										indexer = IStorageArea.Indexer.TEXT;
										break;
									case 2:
										indexer = IStorageArea.Indexer.RDF;
										break;
									case 3:
										indexer = IStorageArea.Indexer.ALL;
										break;
									default:
										indexer = IStorageArea.Indexer.NONE;
								}
								int systemIndexScope = description.getSystemIndexScope();
								// The system index scope uses the same mapping.
								switch (systemIndexScope) {
									case 0:
										systemIndexer = IStorageArea.Indexer.NONE;
										break;
									case 1:
										systemIndexer = IStorageArea.Indexer.TEXT;
										break;
									case 2:
										systemIndexer = IStorageArea.Indexer.RDF;
										break;
									case 3:
										systemIndexer = IStorageArea.Indexer.ALL;
										break;
									default:
										systemIndexer = IStorageArea.Indexer.NONE;
								}
								// Only the values "single" and "none" are recognised; anything
								// else leaves the history mode null.
								IStorageArea.HistoryMode historyMode = null;
								String mode = description.getHistoryMode();
								if ("single".equals(mode))
									historyMode = IStorageArea.HistoryMode.SINGLE;
								else if ("none".equals(mode))
									historyMode = IStorageArea.HistoryMode.NONE;
								// don't worry about here null history mode
								String newContentString = StorageArea.toRDFXml(newFrontsideUrl, indexer, historyMode, systemIndexer);
								// The new description is written in the old content's encoding and
								// type.
								byte[] bytes = newContentString.getBytes(content.getCharacterEncoding());
								IContent newContent = resourceService.saveContent(workingCopy.getContentType(), content.getCharacterEncoding(), new ByteArrayInputStream(bytes), bytes.length, null);
								workingCopy.setContent(newContent);
							}
						} finally {
							inputStream.close();
						}
					}
					// Everything's done with this storage area, save the changes.
					resourceService.saveResource(workingCopy, null, false);
					// Move the indexing config to the platform
					indexingService.getIndexingContext().setStorageAreaConsumerKey(workingCopy.getUri(), "internal_consumer");
					// Only areas saved without failure are counted and reindexed.
					storageAreaList.add(storageArea.getUri());
				}
			} finally {
				storageAreas.close();
				if (monitor != null) {
					monitor.worked(5);
				}
				// reindex the moved storage areas and shut down the old consumer
				if (storageAreaList.size() > 0) {
					// Reindexing runs in finally, so areas moved before a failure still get
					// reindexed.
					indexingService.reindexStorageAreasOffline(storageAreaList.toArray(new String[storageAreaList.size()]), "internal_consumer", null);
				}
				// The old consumer is stopped and its index root removed on every exit, including
				// after a failure.
				indexingService.stopAgent(consumerKey);
				String consumerIndexRoot = indexingService.getConsumerIndexRoot(consumerKey);
				File file = new File(consumerIndexRoot);
				if (file.exists()) {
					// The directory is removed only if it exists.
					emptyDir(file);
				}
			}
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (ConcurrentModificationException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		} catch (IllegalResourceException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}

		if (monitor != null) {
			monitor.worked(95);
			monitor.done();
		}
		// The count of areas moved, including ones without a new description.
		return storageAreaList.size();
	}

	private void emptyDir(File dir) {
		// Deletes depth-first, children before their parent, and finally the directory passed in;
		// for a plain file listFiles returns null and only the file is deleted.
		File[] content = dir.listFiles();
		if (content != null) {
			for (File file : content) {
				emptyDir(file);
			}
		}
		dir.delete();
	}


	// ======================================================================
	// Online migration helper methods
	// ======================================================================

	/** Return whether the timestamps of the given resource may be changed.
	 * While migrating, an existing resource allows this only if no revision ID
	 * is stored for its original item.
	 * @param resource the resource to check
	 * @return whether it is acceptable to change the timestamps
	 */
	public boolean allowTimestampChangeInMigration(Resource resource) {
		// Outside migration, and for new resources, timestamps may always change; during migration
		// an existing resource allows it only when no revision id is stored for its original.
		if (!isMigrating() || resource.isNew()) {
			return true;
		}
		if (ResourceUtil.getStoredRevisionId(resource.getOriginalItem()) == null) {
			return true;
		}
		return false;
	}


	public void maskAsProcessed(com.ibm.team.jfs.sdk.storage.IResource resource) {
		try {
			// Acts on the stored original item; repository failures become internal server errors.
			resourceService.maskAsProcessed(((Resource) resource).getOriginalItem());
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}


	public boolean hasBeenProcessed(com.ibm.team.jfs.sdk.storage.IResource resource) {
		try {
			return resourceService.hasBeenProcessed(((Resource) resource).getOriginalItem());
		} catch (TeamRepositoryException e) {
			throw new InternalServerErrorException(e.getMessage(), e);
		}
	}


	/**
	 * Reads the handler's stored JSON status; with none stored, an empty status with null fields
	 * is returned. Runtime failures pass through unchanged, and checked parser failures become
	 * TeamRepositoryException.
	 */
	public MigrationStatus getMigrationStatus(String handlerId) throws TeamRepositoryException {
		IPersistentMappingService persistentMappingService = (IPersistentMappingService) getService(IPersistentMappingService.class);
		IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
		ResourceService.ResourceServiceProperties properties = new ResourceService.ResourceServiceProperties(transactionService, persistentMappingService);
		try {
			String s = properties.getMigrationStatus(handlerId);
			if (s == null) {
				return new MigrationStatus();
			}
			return JSON_PARSER.parse(s, MigrationStatus.class);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * A null status is stored as null, which clears it; getMigrationStatus then returns an empty
	 * status.
	 */
	public void saveMigrationStatus(String handlerId, MigrationStatus migrationStatus) throws TeamRepositoryException {
		IPersistentMappingService persistentMappingService = (IPersistentMappingService) getService(IPersistentMappingService.class);
		IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
		ResourceService.ResourceServiceProperties properties = new ResourceService.ResourceServiceProperties(transactionService, persistentMappingService);
		try {
			String s;
			if (migrationStatus == null) {
				s = null;
			} else {
				s = JSON_SERIALIZER.serialize(migrationStatus);
			}
			properties.setMigrationStatus(handlerId, s);
		} catch (SerializeException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public <E> E runInTransaction(IRepositoryRunnable<E> block) throws TeamRepositoryException {
		// Runs the block in a repository transaction with false as the first argument.
		return ((IInternalTransactionService) getService(IInternalTransactionService.class)).runInTransaction(false, block);
	}

	/** Switches the online migration state and waits until no model flattening is in progress. */
	private void startOnlineMigration() throws TeamRepositoryException {
		// Sets the online migration state to 2, polls the model flattening state every 5 seconds
		// until it reads 0, then sets the state to 1. An interrupt only shortens one wait.
		resourceService.setOnlineMigrationState(2);
		for (int flatteningState = resourceService.getModelFlatteningState(); flatteningState != 0; flatteningState = resourceService.getModelFlatteningState()) {
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
		}
		resourceService.setOnlineMigrationState(1);
	}

	/** Logs each handler whose new version is above its stored version, or that no migration is needed. */
	private void checkMigrationNeeded(List<OnlineMigrationHandlerProxy> proxies) throws TeamRepositoryException {
		// A handler needs migration when its new version is above its stored version.
		boolean migrationNeeded = false;
		for (OnlineMigrationHandlerProxy proxy : proxies) {
			IOnlineMigrationHandler handler = proxy.getHandler();
			String handlerId = proxy.getId();
			int migratingToVersion = handler.getNewVersion();
			int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
			if (migratingToVersion > storedHandlerVersion) {
				getLog().info(NLS.bind(Messages.getServerString("StorageService.MigrationHandlerMustMigrate"), //$NON-NLS-1$
						handlerId, new Object[] { storedHandlerVersion, migratingToVersion }));
				migrationNeeded = true;
			}
		}
		if (!migrationNeeded) {
			getLog().info(Messages.getServerString("StorageService.NoMigrationNeeded")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Online migration order: check and log, switch state and wait for flattening, suspend
	 * indexing if it is running, catch up the index, create the processed index. Then each handler
	 * that needs it runs with the migrating model version set to the stored version plus 1. The
	 * finally block always resets the migrating version to -1 and resumes indexing if this call
	 * suspended it. Unlike offlineMigration, it does not store the handler or model versions.
	 */
	public void onlineMigration(final int numStatesPerRun, final int priority, final ICancelMonitor cancelMonitor) throws TeamRepositoryException {		
		boolean forceSuspend = false;
		
		try {
			// check whether a migration is needed
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			checkMigrationNeeded(proxies);
			
			getLog().info(Messages.getServerString("StorageService.StartingOnlineMigration")); //$NLS-2$
			
			startOnlineMigration();
			// ensure that the index is caught up        
			
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					// mark it as suspended because we did it, so we need to resume it.
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
        	}
			
			getLog().info(Messages.getServerString("StorageService.StartingIndexCatchup")); //$NLS-2$
			indexingService.catchup();
			getLog().info(Messages.getServerString("StorageService.FinishedIndexCathcup")); //$NLS-2$
		
			// create a new processed index for online migration
			resourceService.initProcessedIndex(indexingService.getIndexRootDirectoryNoLogging());
			
			// migrating model version should be set to the stored model version plus 1.
			int storedModelVersion = resourceService.getStoredModelVersion();
			// Example: stored model version 5 gives migrating version 6 for every handler in this
			// run.
			int nextStoredModelVersion = storedModelVersion+1;
			
			// for each handler that needs to be run.
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				String handlerId = proxy.getId();
				
				// get what version it is migrating to.
				int migratingToVersion = handler.getNewVersion();
				
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				if (migratingToVersion > storedHandlerVersion) {
					// set migrating model version.
					resourceService.setMigratingModelVersion(nextStoredModelVersion);
					
					// create migration context.
					MigrationContext migrationContext = new MigrationContext(handlerId, false,
							storedHandlerVersion, migratingToVersion, this, cancelMonitor, numStatesPerRun, priority);
					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.StartingMigrationUsingHandler"), handlerId)); //$NLS-2$
					
					// Create a thread that logs that we are running if this migration is going to take awhile.
					if(onlineMigrationScheduler == null) {
						// A single-thread scheduler made on first use and kept for later runs.
						onlineMigrationScheduler = Executors.newScheduledThreadPool(1);
					}
					// The first progress message comes after one hour, then one every hour while
					// the handler runs.
					ScheduledFuture<?> activtyHandle = onlineMigrationScheduler.scheduleAtFixedRate
						(new OnlineMigrationActivityProgress(System.currentTimeMillis(),migrationContext),
								1, 1, TimeUnit.HOURS);
					// migrate resources by calling handler.handle (migrationContext);
					try{
						handler.handle(migrationContext);
					} finally {
						// The progress task is cancelled, with interruption, whether the handler
						// finishes or throws.
						activtyHandle.cancel(true);
					}

					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.FinishedMigrationUsingHandler"), handlerId)); //$NLS-2$
				}
				
			}
			
			getLog().info(Messages.getServerString("StorageService.FinishedOnlineMigration")); //$NLS-2$

		} finally {
			// set migrating model version to -1.  Whether done or not needed or error occured, set migrating to -1.
			resourceService.setMigratingModelVersion(-1);

			// Only indexing that this call suspended is resumed; a failure to resume replaces any
			// earlier exception.
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		}
		
	}
	
	/**
	 * Same preparation as onlineMigration without the state switch. Each handler runs with an
	 * offline context, after which its new version is stored and its status cleared. The model
	 * version is then raised by one, the online state reset to 0 and the processed index deleted.
	 */
	public void offlineMigration() throws TeamRepositoryException {
		boolean forceSuspend = false;
		
		try {
			// check whether a migration is needed
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			checkMigrationNeeded(proxies);
			
			getLog().info(Messages.getServerString("StorageService.StartingOfflineMigration")); //$NLS-2$
			
			// ensure that the index is caught up        
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					// mark it as suspended because we did it, so we need to resume it.
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
        	}
			
			getLog().info(Messages.getServerString("StorageService.StartingIndexCatchup")); //$NLS-2$
			indexingService.catchup();
			
			getLog().info(Messages.getServerString("StorageService.FinishedIndexCathcup")); //$NLS-2$
			
			// create a new processed index for the migration
			resourceService.initProcessedIndex(indexingService.getIndexRootDirectoryNoLogging());
			
			// migrating model version should be set to 1 more than the stored model version.
			int storedModelVersion = resourceService.getStoredModelVersion();
			int nextStoredModelVersion = storedModelVersion+1;
			
			// for each handler that needs to be run.
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				
				String handlerId = proxy.getId();
				// get what version it is migrating to.
				int migratingToVersion = handler.getNewVersion();
				
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				//check if migrating to version is greater than the stored handler version; if so migration is needed.
				if (migratingToVersion > storedHandlerVersion) {
					// set migrating model version.
					resourceService.setMigratingModelVersion(nextStoredModelVersion);

					// The offline flag is true and no cancel monitor is passed.
					MigrationContext migrationContext = new MigrationContext(proxy.getId(), true,
							storedHandlerVersion, migratingToVersion,
							this, null);
					
					getLog().info(NLS.bind(Messages.getServerString("StorageService.StartingMigrationUsingHandler"), handlerId)); //$NLS-2$

					// migrate resources by calling handler.handle
					handler.handle(migrationContext);
					getLog().info(NLS.bind(Messages.getServerString("StorageService.FinishedMigrationUsingHandler"), handlerId)); //$NLS-2$
	
					// When code migration completes, just set stored handler version to migrating handler version.
					resourceService.setStoredHandlerVersion(handlerId, migratingToVersion);
					
					// A null status clears the handler's resume point.
					saveMigrationStatus(handlerId, null);
				}

			}
			
			// Raised even when no handler needed migration.
			resourceService.setStoredModelVersion(nextStoredModelVersion);

			// reset the online migration state
			resourceService.setOnlineMigrationState(0);
			// Removed only when every handler succeeded, because a failure skips these lines.
			resourceService.deleteProcessedIndex();
			
			getLog().info(Messages.getServerString("StorageService.FinishedOfflineMigration")); //$NLS-2$
		} finally {
			// set migrating model version to -1.  Whether done or not needed or error occured, set migrating to -1.
			resourceService.setMigratingModelVersion(-1);

			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		}		
	}
	
	/**
	 * Suspends indexing and clears every handler's status. In one transaction it deletes all
	 * resources whose version equals the stored model version plus 1, logging progress. It then
	 * clears the index store, resets the online state to 0 and removes the processed index;
	 * indexing is resumed if this call suspended it.
	 */
	public void onlineMigrationRevert() throws TeamRepositoryException {
		boolean forceSuspend = false;
		
		try {
			// Suspend indexing		
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
			}

			// update the handler version status to make all new resources un-migrated.
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				String handlerId = proxy.getId();
				saveMigrationStatus(handlerId, null);
			}
			
			
			// migrating model version should be set to 1 more than the stored model version.
			int storedModelVersion = resourceService.getStoredModelVersion();
			final int nextStoredModelVersion = storedModelVersion+1;
			// remove all resources of that version.
			getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException {
					int total = 0;
					IDataQuery dq = Queries.getAllResourcesCountForExactVersion(nextStoredModelVersion);
					IDataQueryResult dqr = StorageService.this.getService(IServerQueryService.class).queryData(dq, IServerQueryService.EMPTY_PARAMETERS);
					try {
						// The first row holds the count; with no row nothing is deleted.
						if(dqr.hasNext()) {
							IDataRow dataRow = dqr.nextDataRow();
							total = dataRow.getInt(0);
							StorageService.this.getLog().info(NLS.bind(Messages.getServerString("StorageService.RevertResourceCount"), total));
						} else {
							return null;
						}
					} finally {
						dqr.close();
					}
										
					IItemQuery iq = Queries.getAllResourcesForExactVersion(nextStoredModelVersion);
					IItemQueryResult iqr = StorageService.this.getService(IServerQueryService.class).queryItems(iq, IServerQueryService.EMPTY_PARAMETERS);
					int count = 0;
					try {
						while(iqr.hasNext()) {
							IItemHandle ih = iqr.nextHandle();
							StorageService.this.getService(IRepositoryItemService.class).deleteItemInTxn(ih);
							count++;
							// Progress is logged every 1000 deletions and after the last one; with
							// 2500 rows it is logged at 1000, 2000 and 2500.
							if(count%1000==0 || !iqr.hasNext()) {
								StorageService.this.getLog().info(NLS.bind(Messages.getServerString("StorageService.RevertProgress"), count, total));
							}
						}
					} finally {
						iqr.close();
					}
					return null;
				}						
			});

			
			// Clear the index.
			((IHttpIndexingService)getService(IHttpIndexingService.class)).clearIndexStore();
			// Reached only after the delete transaction succeeds.
			resourceService.setOnlineMigrationState(0);
			resourceService.deleteProcessedIndex();
			
		} finally {
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		
		}

	}
	
	/**
	 * Suspends indexing and times one sample resource. For each handler that needs migration it
	 * asks for a state count and logs a count, a time estimate, or that no estimate is possible.
	 * Returns the sum of the usable counts and resumes indexing if this call suspended it.
	 */
	public int migrationEstimate() throws TeamRepositoryException {
		
		boolean forceSuspend = false;
		
		try {
			// Suspend indexing for the entire computation.
			if(!indexingService.isSuspended()) {
				try {
					indexingService.suspend();
					forceSuspend = true;
				} catch (JfsHttpException e) {
					throw new TeamRepositoryException(e);
				}						
			}

			
			
			// Estimate the time to migrate by creating a sample resource, migrating
			// its index and returning the time taken.
			long migrationTimePerResource = computeTimeToMigrateSampleResource();
			
			int totalToMigrate = 0;
			boolean migrationNeeded = false;
			
			List<OnlineMigrationHandlerProxy> proxies = OnlineMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
			
			for(OnlineMigrationHandlerProxy proxy : proxies) {
				IOnlineMigrationHandler handler = proxy.getHandler();
				// check the handler version
				String handlerId = proxy.getId();
				int migratingToVersion = handler.getNewVersion();
				int storedHandlerVersion = resourceService.getStoredHandlerVersion(handlerId);
				if(migratingToVersion > storedHandlerVersion) {
					migrationNeeded = true;
					getLog().info(NLS.bind(Messages.getServerString("StorageService.MigrationHandlerMustMigrate"), handlerId, storedHandlerVersion, migratingToVersion));
										
					MigrationContext migrationContext = new MigrationContext(handlerId, false,
							storedHandlerVersion, migratingToVersion,
							this, null);
					
					int itemsToMigrate = handler.estimateNumberOfResourceStates(migrationContext);
					String logMessage;		
					// -1 means the handler cannot estimate, and its count is left out of the
					// total.
					if(itemsToMigrate == -1) {
						logMessage = 
							NLS.bind(Messages.getServerString("StorageService.CannotEstimateItemCountToMigrate"), handlerId);
					} else {
						// A negative sample time means the timing failed, so only the count is
						// logged.
						if(migrationTimePerResource<0) {
							logMessage = NLS.bind(Messages.getServerString("StorageService.EstimateItemCountToMigrate"), handlerId, itemsToMigrate);
						} else {
							// Example: 50,000 states at 12 ms each give 600,000 ms, so 0 days, 0
							// hours and 10 minutes.
							long estimateTimeInMillisecond = itemsToMigrate*migrationTimePerResource;
							long days = 0;
							long hours = 0;
							long minutes = 0;
							// Report at least one minute for short estimates
							if(estimateTimeInMillisecond > 60000) {						
								days = estimateTimeInMillisecond/(24*60*60*1000);
								hours = (estimateTimeInMillisecond%(24*60*60*1000))/(60*60*1000);
								minutes = (estimateTimeInMillisecond%(60*60*1000))/(60*1000);
							} else {
								// Estimates of 60,000 ms or less are reported as one minute.
								minutes = 1;
							}
							logMessage = NLS.bind(Messages.getServerString("StorageService.EstimateTimeToMigrate"), 
									handlerId, itemsToMigrate, days, hours, minutes);
						}
						// Only handlers with a usable count add to the returned total.
						totalToMigrate += itemsToMigrate;
					}
					getLog().info(logMessage);
				}
			}
			if (!migrationNeeded) {
				getLog().info(Messages.getServerString("StorageService.EstimateNoMigrationNeeded"
											));
			}
			return totalToMigrate;
		} finally {
		
			if(forceSuspend) {
				try {
					indexingService.resume();
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}		
			}
		}
		
	}
	
	
	/**
	 * Builds a sample RDF/XML document with 1000 property statements, used only to time index
	 * migration.
	 */
	private String getResourceSampleContent() {
		final String xmlSamplePrefix = "<sample:Sample xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n" +
	  	                           "  xmlns:sample=\"http://com.ibm.team.jfs.sample/xmlns/sample/\"  \n" +
	                               "  xmlns:dc=\"http://purl.org/dc/terms/\" \n" +
	                               "  rdf:about=\"\"> \n";
	  final String xmlSampleSuffix = "</sample:Sample> \n";
	  int statements = 1000;
	  String rdfContent = xmlSamplePrefix;
	  for(int i = 0; i < statements; i++) {
		  rdfContent+= "<sample:sampleProperty>sample "+i+"</sample:sampleProperty> \n";
	  }
	  rdfContent+= xmlSampleSuffix;
	  return rdfContent;
	}
	
	/**
	 * Saves a public sample resource under a random URI and migrates its index for the internal
	 * consumer. It returns the elapsed milliseconds, content save included. The result is -1 when
	 * the save returns no handle. The sample's index and item are always removed afterwards.
	 */
	private long computeTimeToMigrateSampleResource() throws TeamRepositoryException {
		String rdfContent = getResourceSampleContent();
		String uri = "com.ibm.team.jfs.sample/"+UUID.generate().getUuidValue();
		String encoding = "UTF-8";
		String contentType = "application/rdf+xml";
		long start =  System.currentTimeMillis();
		long end = -1;
		// Create a resource
		IResourceHandle r = null;
		try {
			byte []rdfBytes = rdfContent.getBytes(encoding);			
			IContent localContent = resourceService.saveContent(contentType, encoding, 
					new ByteArrayInputStream(rdfBytes), rdfBytes.length, null);
			IResource res = resourceService.createDefaultResource();
			res.setUri(uri);
			res.setContentType(contentType);
			res.setContent(localContent);		
			res.setContextUri("_PUBLIC_CONTEXT"); // Use the public context
			res.setContextId(IContext.PUBLIC);
			r = resourceService.basicSaveResource2(res, null, null, false, false);
			if(r == null) {
				return -1;
			}
			// Migrating the index of the sample is the work being timed.
			indexingService.migrateResourceIndex(r, "internal_consumer");
			end = System.currentTimeMillis();
		} catch (ConcurrentCreationException e) {
			throw new TeamRepositoryException(e);
		} catch (ConcurrentModificationException e) {
			throw new TeamRepositoryException(e);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		} catch (IllegalResourceException e) {
			throw new TeamRepositoryException(e);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			// Cleanup runs only when the sample was saved.
			if(r!=null) {
				indexingService.deleteResourceIndex(r, "internal_consumer");
				resourceService.deleteItem(r, false);
			}
		}
		if(end==-1) {
			return -1;
		}
		return (end - start);
	}
	
	/**
	 * Only valid in repair mode. A new resource is created with the given creation data, which
	 * also serves as its modification data. If the resource is stored and was modified after
	 * creation, an update with the given modifier follows. Without history the original state id
	 * is kept. The result's index is migrated at the end.
	 */
	public void saveResourceInHistory(com.ibm.team.jfs.sdk.storage.IResource resource,
			final Date created, final IContributorHandle creator,
			final Date modified, final IContributorHandle modifiedBy)
			throws JfsException {
		
		// The repair property doubles as the import-mode flag for the create and update calls
		// below.
		final Boolean repairHistoricVersions = (Boolean)getBooleanConfigProperty("repairHistoricResourcesMode423845"); //$NON-NLS-1$
		if(repairHistoricVersions == null || !repairHistoricVersions) {
			// This API should be invoked only during repair historic resources mode.
			throw new IllegalOperationException("This API should be invoked only during repair historic resources mode."); //$NON-NLS-1$
		}
		
		final boolean batch = false;
		final boolean isArchived = false;
		
		IResourceHandle result = null;		
		try
		{
			// If the resource is new, save it as a create with the creation info.
			if(isNew(resource)) {
				// The audit fields are set on the working copy before saveCreate reads them.
				com.ibm.team.jfs.resource.internal.Resource r = ((com.ibm.team.jfs.sdk.storage.internal.Resource)resource).getWorkingCopy();			
			    r.setCreated(convertToTimestamp(created));
			    r.setCreator(creator);
			    r.setModified(convertToTimestamp(created));
			    r.setModifiedBy(creator);
				// Passes the repair flag, known to be true here, as importMode.
				result = saveCreate(resource, repairHistoricVersions, batch);			
				if (result != null) {
					((Resource) resource).setItem(result, false);
				}				
			} 
			
			// If the resource already exists and was modified later,
			// set the modification info and save it as an update.
			if(!isNew(resource) && modified.after(created))
			{
			    // The update step checks isNew again instead of using else, so a resource created
			    // above can also take it if its wrapper no longer reports itself as new.
			    IResource originalItem = ((Resource)resource).getOriginalItem();
			    
				com.ibm.team.jfs.resource.internal.Resource r = ((com.ibm.team.jfs.sdk.storage.internal.Resource)resource).getWorkingCopy();			
			    r.setModified(convertToTimestamp(modified));
			    r.setModifiedBy(modifiedBy);				
				
			    // Without history the original state id is kept.
			    if(!historyEnabled(r)) {
			    	// keep the state of the original item when history is not enabled
			    	r.setStateId(originalItem.getStateId());
			    } 
			    result = saveUpdate(resource, isArchived, repairHistoricVersions, batch);				
				if (result != null) {
					((Resource) resource).setItem(result, false);
				}
			}
			// Logs the item id of the last result, or null when nothing was saved.
			getLog().info(String.format("Resource Handle: %s ", //$NON-NLS-1$
					result==null?null:result.getItemId()
					));
		}
		finally {
			// Runs on every exit that produced a result, and index migration failures become
			// internal server errors.
			if (result != null && resource.getUri() != null) {					
			try {
				indexingService.migrateIndex(result);
			} catch (TeamRepositoryException e) {
				throw new InternalServerErrorException(e.getMessage(),e);
			}
			}			
		}
	}

}
