/*
 * Runs an asynchronous migration in two phases: it first queues an IMigrationItem for each
 * artifact found by the queries that collectInitializationQueries supplies, then migrates those
 * queued items in batches. Subclasses change each artifact through updateFields and can skip work
 * through isItemMigrated. In initialize() items are queued either once under the literal key
 * NON_STREAM or per stream, depending on the config-aware flag. run(batchSize) takes a chunk of
 * remaining items, groups them by configuration and checks that any dependency migrator has
 * finished the same stream. It then has migrateArtifacts put each item through
 * migrateFieldsAndSave in its own transaction and record the outcome with updateMigrationItem.
 * Per-stream state is kept in MigratorStreamProgress records reached through progressManager,
 * which exists only between activate and deactivate, and overall state is kept in
 * MigratorSettings.
 */
package com.ibm.rqm.process.migration.framework;

import static com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.util.concurrent.AtomicLongMap;
import com.ibm.rqm.common.IMigrationItem;
import com.ibm.rqm.common.IMigrationItem.Status;
import com.ibm.rqm.common.MigratorSettings;
import com.ibm.rqm.common.MigratorStreamProgress;
import com.ibm.rqm.common.MigratorStreamProgressManager;
import com.ibm.rqm.common.service.IMigrationItemService;
import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.QueryItemHelper;
import com.ibm.rqm.common.service.util.QueryItemHelper.ItemQueryCollector;
import com.ibm.rqm.process.migration.framework.MigrationItemQueryManager.MigrationItems;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Identity, config awareness and the dependency are plain setters; the progress and settings
 * lookups below all key on getId(), so the id must be set before initialize or run is called.
 */
public abstract class AbstractArtifactMigrator extends AbstractService implements
        IArtifactMigrator {

    /**
     * Key for this migrator's entry in MigratorSettings and in every per-stream progress map, and
     * the migrator id written into each migration item it creates.
     */
    private String id  = null;
    private String name = "";
    private String description = "";
    /**
     * Chooses the path in both initialize and run: true means per-stream items grouped by
     * configuration, false means items with no configuration tracked under NON_STREAM.
     */
    private boolean configAware;
    /**
     * Id of another migrator whose state for the same stream key must be COMPLETE before this one
     * migrates that stream; null means no dependency.
     */
    private String migratorDependencyId;
    /**
     * Non-null only between activate and deactivate; every per-stream status read and write goes
     * through it.
     */
    private MigratorStreamProgressManager progressManager = null;
    
    @Override
    public void setId(String id) {
        this.id = id;
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void setConfigAware(boolean configAware) {
        this.configAware = configAware;
    }
    
    @Override
    public boolean isMigratingConfigAwareItems() {
        return configAware;
    }
    
    @Override
    public void setMigratorDependencyId(String migratorDependencyId) {
        this.migratorDependencyId = migratorDependencyId;
    }
    
    @Override
    public String getMigratorDependencyId() {
        return migratorDependencyId;
    }
    
    /**
     * Looked up from the service registry on each call rather than cached.
     */
    public IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    protected IQueryService getQueryService() {
        return getService(IQueryService.class);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.AbstractService#activate()
     */
    @Override
    protected void activate() {
        super.activate();
        // Built here rather than at field initialization because the services it wraps are only
        // reachable once the service is active.
        progressManager = new MigratorStreamProgressManager(getRepositoryItemService(), getService(IPersistedPropertiesRestService.class));
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.AbstractService#deactivate()
     */
    @Override
    protected void deactivate() {
        super.deactivate();
        // After this, any call that reads or writes stream progress fails until activate runs
        // again.
        progressManager = null;
    }

    @Override
    public boolean initialize() throws TeamRepositoryException {
        // Starts with zero counts, so a call that takes neither branch below returns false.
        InitializationResults countItemsAddedToMigrationQueue = new InitializationResults();
        //Append the asyncronous migration queue with the new set of items added
        long initializeStart = System.currentTimeMillis();
        
        // Only the very first initialization moves the overall state off UNKNOWN; later calls
        // leave whatever state is stored.
        if (isProgressStatusOverall(MigrationState.UNKNOWN)) {
            setProgressStatusOverall(MigrationState.INITIALIZATION_STARTED);
        }
        
        // Config-aware migrators scan every stream on each call, while the non-stream path only
        // queries when NON_STREAM is UNKNOWN or INITIALIZATION_REQUESTED, so once it is
        // IN_PROGRESS or COMPLETE a repeat call does no query and returns false.
        if (isMigratingConfigAwareItems()) {
            countItemsAddedToMigrationQueue = initializeConfigAwareItems();
        } else if (isProgressStatusForNonStream(MigrationState.UNKNOWN)
                || isProgressStatusForNonStream(MigrationState.INITIALIZATION_REQUESTED)) {
            countItemsAddedToMigrationQueue = initializeNonConfigAwareItems();
        }
        
        if (countItemsAddedToMigrationQueue.isItemsAddedOrUpdated()) {
            // Whole seconds by long division, so a 2500 ms initialization logs 2 seconds.
            long initializeDuration = (System.currentTimeMillis() - initializeStart ) / 1000l; 
            ASYNC_MIGRATION_LOGGER.info(new StringBuilder("Initialized new [")
                .append(countItemsAddedToMigrationQueue.itemsAdded)
                .append("] updated [")
                .append(countItemsAddedToMigrationQueue.itemsUpdated)
                .append("] items for migratorId [")
                .append(getId())
                .append("] in ")
                .append(initializeDuration).append(" seconds").toString());
            // The overall state becomes IN_PROGRESS and true is returned only when at least one
            // item was added or found already queued.
            setProgressStatusOverall(MigrationState.IN_PROGRESS);
            return true;
        }
        
        return false;
    }


    /**
     * Passing null as the configuration makes every queued item carry no stream, which is how
     * non-stream items are told apart.
     */
    private InitializationResults initializeNonConfigAwareItems() throws TeamRepositoryException {
    	setProgressStatusForNonStream(MigrationState.INITIALIZATION_STARTED);
        InitializationResults initializationResults = createMigrationItemsByStream(null);
        // Both counts zero means the queries returned no items, so NON_STREAM goes straight to
        // COMPLETE instead of waiting in IN_PROGRESS.
        if (!initializationResults.isItemsAddedOrUpdated()) {
            //items may have been initialized in another process but requires no migration
            setProgressStatusForNonStream(MigrationState.COMPLETE);
        } else {
            setProgressStatusForNonStream(MigrationState.IN_PROGRESS);
        }
        return initializationResults;
    }

    /**
     * Processes only streams whose state is INITIALIZATION_REQUESTED after the automatic request
     * step, and sums the added and updated counts over those streams.
     */
    private InitializationResults initializeConfigAwareItems() throws TeamRepositoryException {
        InitializationResults initializationResultsAllStreams = new InitializationResults();
        IConfiguration[] streams = ArtifactMigratorUtil.getAllStreams(getRepositoryItemService(), getQueryService());
        for(final IConfiguration stream: streams) {
        	// for non-PLE project that never migrated before, request progress state for initialization
            automaticallyRequestInitializationForNonPLEMultiStreams(stream);
        	// Read after the automatic request so that a non-PLE stream still at UNKNOWN is
        	// initialized in this same pass.
        	if (getProgressStatusForStream(stream) == MigrationState.INITIALIZATION_REQUESTED) {
	            // The stream is passed with the callable to runWithActiveConfiguration, and the
	            // stream's state changes and item queries happen inside it.
	            InitializationResults initializationResults = runWithActiveConfiguration(new Callable<InitializationResults>() {
	                @Override
	                public InitializationResults call() throws Exception {
	                	setProgressStatusForStream(stream, MigrationState.INITIALIZATION_STARTED);
	                    InitializationResults initializationResults = createMigrationItemsByStream(stream);
	                    if (!initializationResults.isItemsAddedOrUpdated()) {
	                        //items may have been initialized in another process but requires no migration
	                    	setProgressStatusForStream(stream, MigrationState.COMPLETE);
	                    } else {
	                    	setProgressStatusForStream(stream, MigrationState.IN_PROGRESS);
	                    }
	                    return initializationResults;
	                }
	            }, stream);
	            // Totals accumulate per stream; for example, stream A adding 3 and stream B
	            // updating 2 gives itemsAdded 3 and itemsUpdated 2, so initialize returns true.
	            initializationResultsAllStreams.itemsAdded += initializationResults.itemsAdded;
	            initializationResultsAllStreams.itemsUpdated += initializationResults.itemsUpdated;
        	}
        }
        return initializationResultsAllStreams;
    }

	/**
	 * Streams of projects with PLE multi-stream enabled are left at their current state here, so
	 * the caller skips them unless their state is already INITIALIZATION_REQUESTED.
	 */
	private void automaticallyRequestInitializationForNonPLEMultiStreams(IConfiguration stream) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = ArtifactMigratorUtil.getProjectFromConfiguration(stream, getRepositoryItemService());
    	boolean isPLEMultiStream = getService(ISettingsService.class).isPLEMultiStreamEnabled(projectHandle);
        
    	MigrationState currentStatus = getProgressStatusForStream(stream);
    	
        if (!isPLEMultiStream && currentStatus == MigrationState.UNKNOWN)         	
        {
        	// automatically set progress status to INITIALIZATION_REQUESTED for non-PLE multi-stream project stream
        	setProgressStatusForStream(stream, MigrationState.INITIALIZATION_REQUESTED);
    	}
	}
    
    @Override
    public void run(int batchSize) throws TeamRepositoryException {
        // One count over all streams and the non-stream items of this migrator together; zero is
        // the only case that marks the whole migrator COMPLETE.
        long countRemainingAllStreamsAndNonStream = MigrationItems.REMAINING.count(getQueryService(), getId());
        // Per-stream and NON_STREAM states are not touched on this path, only the overall state.
        if (countRemainingAllStreamsAndNonStream == 0) {
            //Migrator has completed
        	setProgressStatusOverall(MigrationState.COMPLETE);
            return;
        }

        //About to attempt migration, all of the migration items need to be moved for processing.
        List<IMigrationItem> migrationTrackingItems = fetchChunckOfRemainingArtifacts(batchSize);

        // The batch holds up to batchSize remaining items taken without regard to stream, so a
        // single run may touch several configurations.
        if (isMigratingConfigAwareItems()) {
            // Break up into configurations, i.e. streams
            LinkedHashMultimap<UUID, IMigrationItem> migrationTrackingGroupedByConfiguration = collectMigrationItemsByConfiguration(migrationTrackingItems);

            // LinkedHashMultimap keeps configurations in first-seen order and items within each in
            // fetch order, so streams are handled in the order their items came back.
            for (UUID configurationUUID : migrationTrackingGroupedByConfiguration.keySet()) {
                // The full configuration is fetched because its item id keys the progress state
                // and it is passed on as the configuration for the migration work.
                IConfiguration configuration = (IConfiguration) getRepositoryItemService().fetchItem(IConfiguration.ITEM_TYPE.createItemHandle(configurationUUID, null),
                        IRepositoryItemService.COMPLETE);
                // The overall remaining count is passed on only for the log line in
                // migrateArtifacts.
                migrateConfigAwareItems(countRemainingAllStreamsAndNonStream, configuration, migrationTrackingGroupedByConfiguration.get(configurationUUID));
            }
        } else {
            // When NON_STREAM is already COMPLETE the fetched batch is left untouched for this
            // run.
            if (!isProgressStatusForNonStream(MigrationState.COMPLETE)) {
                // The dependency is checked under the same NON_STREAM key, so the dependency
                // migrator must have finished its own non-stream items.
                if (isDependencyDone("NON_STREAM")) {
                    setProgressStatusForNonStream(MigrationState.IN_PROGRESS);
                    migrateArtifacts(migrationTrackingItems, countRemainingAllStreamsAndNonStream, null);
                    // Recounts after the batch; NON_STREAM becomes COMPLETE only when nothing
                    // remains, otherwise the next run takes the next batch.
                    countRemainingAllStreamsAndNonStream = MigrationItems.REMAINING.count(getQueryService(), getId());
                    if (countRemainingAllStreamsAndNonStream == 0) {
                        setProgressStatusForNonStream(MigrationState.COMPLETE);
                    }
                } else {
                    // Both the NON_STREAM and overall states become WAITING_DEPENDENCY, and the
                    // next run checks the dependency again.
                    setProgressStatusForNonStream(MigrationState.WAITING_DEPENDENCY);
                    setProgressStatusOverall(MigrationState.WAITING_DEPENDENCY);
                }
            }
        }

    }
    
    /**
     * Each item's configuration must be non-null here, which holds for items queued through the
     * config-aware path, since they are created with their stream.
     */
    private LinkedHashMultimap<UUID, IMigrationItem> collectMigrationItemsByConfiguration(final List<IMigrationItem> migrationItems) {
        LinkedHashMultimap<UUID, IMigrationItem> groupByConfiguration = LinkedHashMultimap.create();
        for (IMigrationItem migrationItem : migrationItems) {
            groupByConfiguration.put(migrationItem.getConfiguration().getItemId(), migrationItem);
        }
        return groupByConfiguration;
    }

    private void migrateConfigAwareItems(final long countRemainingAllStreamsAndNonStream,
            final IConfiguration configuration, final Collection<IMigrationItem> artifacts) throws TeamRepositoryException {
        // The dependency must have reached COMPLETE for this same stream UUID; other streams of
        // the dependency do not matter.
        if (!isDependencyDone(configuration.getItemId().getUuidValue())) {
            setProgressStatusForStream(configuration, MigrationState.WAITING_DEPENDENCY);
            setProgressStatusOverall(MigrationState.WAITING_DEPENDENCY);
            return;
        }
        runWithActiveConfiguration(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                // A stream already COMPLETE skips its group, leaving those items unmigrated in
                // this run.
                if (!isProgressStatusForStream(configuration, MigrationState.COMPLETE)) {
                    setProgressStatusForStream(configuration, MigrationState.IN_PROGRESS);
                    setProgressStatusOverall(MigrationState.IN_PROGRESS);
                    migrateArtifacts(artifacts, countRemainingAllStreamsAndNonStream, configuration);
                    // Per-stream recount: this stream becomes COMPLETE at zero, while the overall
                    // state waits for run's global count to reach zero.
                    long countRemainingThisConfiguration = MigrationItems.REMAINING.count(getQueryService(), getId(), configuration);
                    if (countRemainingThisConfiguration == 0) {
                        setProgressStatusForStream(configuration, MigrationState.COMPLETE);
                    }
                }
                return null;
            }
        }, configuration);
    }
    
    /**
     * NON_STREAM is the literal key used in place of a configuration UUID for all non-config-aware
     * progress, both here and in isDependencyDone.
     */
    private void setProgressStatusForNonStream(MigrationState progressState) throws TeamRepositoryException {
        setProgressStatusForStream("NON_STREAM", progressState);
    }

    private void setProgressStatusForStream(IConfiguration stream, MigrationState progressState) throws TeamRepositoryException {
        setProgressStatusForStream(stream.getItemId().getUuidValue(), progressState);
    }

    /**
     * Reads the whole per-migrator map for the stream, changes only this migrator's entry and
     * saves the map back; an entry for getId() must already exist, otherwise get returns null and
     * the assignment throws NullPointerException.
     */
    private void setProgressStatusForStream(String configUUID, MigrationState progressState) throws TeamRepositoryException {
    	ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Setting stream progress state as [")
    			.append(progressState.name()).append("] for stream [").append(configUUID).append("] migratorId [").append(getId()).append("]").toString());
        Map<String, MigratorStreamProgress> progressByMigratorId = progressManager.getMigratorStreamProgress(configUUID);
        MigratorStreamProgress progress = progressByMigratorId.get(getId());
        progress.migratorState = progressState.name();
        progressManager.saveMigratorStreamProgress(configUUID, progressByMigratorId);
    }

    /**
     * Compares by enum name so that repeated calls with the same state, such as IN_PROGRESS once
     * per stream in each batch, do not rewrite the settings.
     */
    private void setProgressStatusOverall(MigrationState progressState) throws TeamRepositoryException {
        // retrieve migrator settings
        IPersistedPropertiesRestService propertyService = getService(IPersistedPropertiesRestService.class);
        MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());
        
        if (!progressState.name().equals(settings.migratorState)) // only save when the state changes
        {
	        ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Setting overall progress state as [")
	    			.append(progressState.name()).append("] for migratorId [").append(getId()).append("]").toString());
	        settings.migratorState = progressState.name();
	        MigratorSettings.saveMigratorSettings(propertyService, settings);
        }
    }
    
    private boolean isProgressStatusOverall(MigrationState progressState) throws TeamRepositoryException {
        // retrieve migrator settings
        IPersistedPropertiesRestService propertyService = getService(IPersistedPropertiesRestService.class);
        MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());
        // States are stored as enum names; a stored string that is not a MigrationState name makes
        // valueOf throw IllegalArgumentException, and a null one throws NullPointerException.
        if (MigrationState.valueOf(settings.migratorState) == progressState) {
            return true;
        }
        return false;
    }
    
    private boolean isProgressStatusForNonStream(MigrationState progressState) throws TeamRepositoryException {
        if (progressState == getProgressStatusForStream(getId(), "NON_STREAM")) {
            return true;
        }
        return false;
    }
    
    private boolean isProgressStatusForStream(IConfiguration stream, MigrationState progressState) throws TeamRepositoryException {
        if (progressState == getProgressStatusForStream(getId(), stream)) {
            return true;
        }
        return false;
    }

    private MigrationState getProgressStatusForStream(IConfiguration stream) throws TeamRepositoryException {
        return getProgressStatusForStream(getId(), stream);
    }
    
    private MigrationState getProgressStatusForStream(String migratorId, IConfiguration stream) throws TeamRepositoryException {
        return getProgressStatusForStream(migratorId, stream.getItemId().getUuidValue());
    }

    /**
     * Same name-to-enum conversion as the overall state, applied to the stored stream progress
     * record for the given migrator and key.
     */
    private MigrationState getProgressStatusForStream(String migratorId, String configUUID) throws TeamRepositoryException {
        return MigrationState.valueOf(progressManager.getProgressForStream(migratorId, configUUID).migratorState);
    }

	/**
	 * The age limit in days applied to creation dates during initialization; a value of -1 or
	 * lower turns the date filter off.
	 */
	private int getDaysSinceCreationForInitialization() throws TeamRepositoryException {
		IPersistedPropertiesRestService propertyService = getService(IPersistedPropertiesRestService.class);
        MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());
		return settings.itemDaysSinceCreation;
	}

    /**
     * With no dependency configured every stream counts as ready; otherwise only COMPLETE counts,
     * so WAITING_DEPENDENCY or IN_PROGRESS on the dependency blocks this migrator.
     */
    private boolean isDependencyDone(String configUUID) throws TeamRepositoryException {
        if (migratorDependencyId == null) {
            return true;
        }
        if (MigrationState.COMPLETE == getProgressStatusForStream(migratorDependencyId, configUUID)) {
            return true;
        }
        
        return false;
    }

    /**
     * Each item runs in its own transaction, so a failure rolls back only that item and is
     * recorded as ERROR while the loop continues with the next one.
     */
    protected void migrateArtifacts(final Collection<IMigrationItem> artifacts, long countRemaining, IConfiguration configuration)
            throws TeamRepositoryException {

        ITransactionService transactionService = getService(ITransactionService.class);

        // The size is used only for the log message.
        int migrationChunkSize = artifacts == null ? 0 : artifacts.size();
        StringBuilder logMessage = new StringBuilder("Asynchronous Migrator: ")
                        .append(getId()).append(" attempting migration of ").append(migrationChunkSize).append(" artifacts of total remaining ").append(countRemaining);
        ASYNC_MIGRATION_LOGGER.info(logMessage.toString());

        long start = System.currentTimeMillis();

        // Per-status counters printed after the batch, for example {COMPLETE=5, ERROR=1}.
        AtomicLongMap<Status> itemStatusCount = AtomicLongMap.create();

        for (final IMigrationItem migrationItem : artifacts) {
            // The anonymous runnable cannot assign a local variable, so the result of
            // migrateFieldsAndSave comes back through this holder.
            final AtomicReference<MigratedItemAndStatus> status = new AtomicReference<MigratedItemAndStatus>();
            List<IItemHandle> additionalMigratedItemsFromMigrator = new ArrayList<IItemHandle>();
            try {
                // The returned list is the set of extra handles the subclass's updateFields
                // reported inside the transaction.
                additionalMigratedItemsFromMigrator = (List)transactionService.runInTransaction(false,
                        new ITransactionRunnable<List<IItemHandle>>() {
                            @Override
                            public List<IItemHandle> run() throws TeamRepositoryException {
                                List<IItemHandle> additionalItemsUpdatedByMigrator = new ArrayList<IItemHandle>();
                                status.set(migrateFieldsAndSave(migrationItem, additionalItemsUpdatedByMigrator));
                                return additionalItemsUpdatedByMigrator;
                            }
                        });
            } catch (Throwable e) {
                // Unable to migrate this item for some reason do not try again
                ASYNC_MIGRATION_LOGGER.error(new StringBuilder("Problem migrating Artifact during transaction: itemId [")
                        .append(migrationItem.getItemId().getUuidValue())
                        .append("] stateId [")
                        .append(migrationItem.getStateId().getUuidValue())
                        .append("] streamUUID [")
                        .append(configurationValueForLogging())
                        .append("]").toString(), e);
                // When the transaction itself throws, the item is recorded as ERROR against its
                // artifact handle and the extra-item list keeps its empty default.
                status.set(new MigratedItemAndStatus(createArtifactHandle(migrationItem.getArtifactItemId()), Status.ERROR));
            }
            //update the status of the migration item
            updateMigrationItem(status.get().itemHandle, status.get().status, configuration);
            // Extra items take the primary item's status and are counted too; for example, one
            // COMPLETE item reporting two extra items adds 3 to COMPLETE.
            itemStatusCount.addAndGet(status.get().status, 1);
            //oddball case where one or more additional items were migrated
            for (IItemHandle additionalItem : additionalMigratedItemsFromMigrator) {
                itemStatusCount.addAndGet(status.get().status, 1);
                updateMigrationItem(additionalItem, status.get().status, configuration);
            }
        }

        long end = System.currentTimeMillis();
        
        // retrieve migrator settings
        IPersistedPropertiesRestService propertyService = getService(IPersistedPropertiesRestService.class);
        MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());
        // Milliseconds for this batch only; each run overwrites the previous value.
        settings.lastRunDuration = end - start;
        
        // save migrator settings
        MigratorSettings.saveMigratorSettings(getService(IPersistedPropertiesRestService.class), settings);

        ASYNC_MIGRATION_LOGGER.info(new StringBuilder("Asynchronous Migrator: ")
                .append(getId())
                .append(", item count status for run ")
                .append(itemStatusCount).toString());

        // Whole seconds by long division, so 900 ms logs 0.
        ASYNC_MIGRATION_LOGGER.info(new StringBuilder("Asynchronous Migrator: ")
                                    .append(getId())
                                    .append(", completed in: ")
                                    .append((end - start) / 1000)
                                    .append(" seconds").toString());

    }


    /**
     * Carries the handle whose migration item gets updated and the outcome status from inside the
     * transaction back to migrateArtifacts.
     */
    private class MigratedItemAndStatus {
        public Status status = IMigrationItem.Status.UNKNOWN;
        public IItemHandle itemHandle;
        public MigratedItemAndStatus() { }
        public MigratedItemAndStatus(IItemHandle itemHandle, Status status) {
            this.status = status;
            this.itemHandle = itemHandle;
        }
    }

    /**
     * The handle moves from the artifact handle to the fetched item to the saved copy, so a
     * COMPLETE result carries the newest state id for updateMigrationItem to record.
     */
    private MigratedItemAndStatus migrateFieldsAndSave(IMigrationItem migrationItem, List<IItemHandle> additionalItemsUpdatedByMigrator) {
        // The result defaults to COMPLETE. If the fetch throws, the handle stays the artifact
        // handle while the status becomes ERROR or UPDATED.
        MigratedItemAndStatus itemAndStatusResult = new MigratedItemAndStatus(null, IMigrationItem.Status.COMPLETE);
        try {
            IItemHandle artifactHandle = createArtifactHandle(migrationItem.getArtifactItemId());
            itemAndStatusResult.itemHandle = artifactHandle;
            IItem artifact = getRepositoryItemService().fetchItem(artifactHandle, IRepositoryItemService.COMPLETE);
            itemAndStatusResult.itemHandle = artifact;
            // Status is stored as an int, so FORCE is compared by ordinal; a forced item is
            // migrated again even when isItemMigrated reports true.
            if (isItemMigrated(artifact) && migrationItem.getStatus() != IMigrationItem.Status.FORCE.ordinal()) {
                /* Already migrated item, no need to try again */
                itemAndStatusResult.status = IMigrationItem.Status.COMPLETE_PREVIOUS;
            } else {
                // Changes go to a working copy, and only the saved result is kept as the handle.
                IItem workingArtifact = artifact.getWorkingCopy();
                updateFields((IItem) workingArtifact, additionalItemsUpdatedByMigrator);

                // The saved copy replaces the handle so that its new state id becomes the migrated
                // state id.
                IItem migratedCopy = saveArtifact(workingArtifact);
                itemAndStatusResult.itemHandle = migratedCopy;
            }
        } catch (StaleDataException e) {
            // StaleDataException is caught before Throwable so that a concurrent change to the
            // artifact yields UPDATED rather than ERROR.
            ASYNC_MIGRATION_LOGGER.warn(new StringBuilder("Problem migrating Artifact: itemId [")
                    .append(migrationItem.getArtifactItemId())
                    .append("] stateId [")
                    .append(migrationItem.getArtifactStateID())
                    .append("] streamUUID [")
                    .append(configurationValueForLogging())
                    .append("] StaleDataException").toString());
            // Item updated somehow since we started migration. No need to try again. Marking as updated
            itemAndStatusResult.status = IMigrationItem.Status.UPDATED;
        } catch (Throwable e) {
            // Unable to migrate this item for some reason do not try again
            ASYNC_MIGRATION_LOGGER.error(new StringBuilder("Unable to migrate Artifact: itemId [")
                    .append(migrationItem.getArtifactItemId())
                    .append("] stateId [")
                    .append(migrationItem.getArtifactStateID())
                    .append("] streamUUID [")
                    .append(configurationValueForLogging())
                    .append("]").toString(), e);
            // ERROR is caught here inside the transaction, so the transaction completes and
            // migrateArtifacts records ERROR like any other status; ERROR also counts as
            // completing, so the item is not picked up again.
            itemAndStatusResult.status = IMigrationItem.Status.ERROR;
        }
        return itemAndStatusResult;
    }

	private void replaceItemState(IItem artifact, IItem migratedCopy) throws TeamRepositoryException {
        IInternalRepositoryItemService itemService = getService(IInternalRepositoryItemService.class);
        itemService.updateState(artifact, migratedCopy);
	}

    /**
     * Reads the configuration from the current TeamServiceContext, falling back to the text NULL
     * when none is set.
     */
    private String configurationValueForLogging() {
        IConfiguration configuration = (IConfiguration)TeamServiceContext.getCurrent().getConfiguration();
        return configuration != null ?
                configuration.getItemId().getUuidValue() :
                "NULL";
    }

    /**
     * The default ignores the list and delegates; a subclass that also changes other items
     * overrides this form and adds their handles so they get migration items too.
     */
    @Override
    public void updateFields(IItem artifact, List<IItemHandle> additionalItemsMigrated) throws TeamRepositoryException {
    	updateFields(artifact);
    }
    
    /**
     * With neither form overridden, migrateFieldsAndSave saves an unchanged working copy and
     * reports COMPLETE.
     */
    @Override
    public void updateFields(IItem artifact) throws TeamRepositoryException {
    	//no-op
    }
    
    /**
     * Finds this migrator's migration item for the artifact in the given configuration; more than
     * one match throws, and none creates a new one, which is how extra items reported by
     * updateFields get tracked.
     */
    private void updateMigrationItem(IItemHandle artifactBeingMigratedHandle, Status status, IConfiguration configuration) throws TeamRepositoryException {
        IMigrationItemService migrationItemService = getService(IMigrationItemService.class);

        UUID[] migrationItemIds = MigrationItems.ALL.find(getId(),  getQueryService(), configuration, artifactBeingMigratedHandle.getItemId());
        IMigrationItem migrationItem = null;
        if (migrationItemIds.length > 1) {
            throw new IllegalStateException(new StringBuilder("Unexpected condition, there are ")
            .append(migrationItemIds.length)
            .append(" items of itemId ")
            .append(artifactBeingMigratedHandle.getItemId().getUuidValue()).toString());
         } else if (migrationItemIds.length == 1) {
            migrationItem = (IMigrationItem) getRepositoryItemService().fetchItem(IMigrationItem.ITEM_TYPE.createItemHandle(migrationItemIds[0], null), IRepositoryItemService.COMPLETE);
            migrationItem = (IMigrationItem) migrationItem.getWorkingCopy();
        } 
        if (migrationItemIds.length  == 0) {
            migrationItem = createMigrationItem(configuration, artifactBeingMigratedHandle);
            ASYNC_MIGRATION_LOGGER.warn(new StringBuilder("Migrated item not originally initialized Artifact: itemId [")
                    .append(migrationItem.getArtifactItemId())
                    .append("] stateId [")
                    .append(migrationItem.getArtifactStateID())
                    .append("] streamUUID [")
                    .append(configurationValueForLogging())
                    .append("]").toString());
        }
        if (migrationItem == null) {
            return;
        }

        // Only successful migrations record the migrated state id; COMPLETE_PREVIOUS, UPDATED and
        // ERROR keep whatever was stored.
        if (Status.COMPLETE == status ||Status.COMPLETE_COPY == status) {
            migrationItem.setMigratedStateID(artifactBeingMigratedHandle.getStateId());
        }
        // Stored as the ordinal, so the order of Status constants must match the order the stored
        // values were written with.
        migrationItem.setStatus(status.ordinal());
        // Statuses such as INITIALIZED or FORCE leave the migrated flag false.
        migrationItem.setMigrated(isCompletingStatus(status));
        migrationItemService.saveMigrationItem(migrationItem);
    }
    
    /**
     * Subclasses may override this to report that an item needs no further migration.
     * Unless the migration item is forced, such an item is marked as previously completed
     * instead of being updated and saved again.
     *
     * @param itemToMigrate the fetched item about to be migrated
     * @return true if the item is already migrated
     */
    protected boolean isItemMigrated(IItem itemToMigrate) {
        return false;
    }

    /**
     * Five statuses count as done, including UPDATED and ERROR; null counts as not done.
     */
    private boolean isCompletingStatus(Status status) {
        if(status == null) {
            return false;
        }
        if( status.equals(Status.COMPLETE)||status.equals(Status.COMPLETE_COPY)||status.equals(Status.UPDATED)||status.equals(Status.ERROR)||status.equals(Status.COMPLETE_PREVIOUS)) {
            return true;
        }
        return false;
    }

    /**
     * Every collected query shares one results counter and the same day limit, so the counts sum
     * over all queries.
     */
    private InitializationResults createMigrationItemsByStream(final IConfiguration configuration) throws TeamRepositoryException {
        List<MigrationInitializationQuery> initializationQueries = new ArrayList<MigrationInitializationQuery>();
        collectInitializationQueries(initializationQueries);
        
        final InitializationResults results = new InitializationResults();
        int daysSinceCreation = getDaysSinceCreationForInitialization();

        for(MigrationInitializationQuery initializationQuery : initializationQueries) {
        	createMigrationItemsForInitializationQuery(configuration, results,
					initializationQuery, daysSinceCreation);
        	
        }
        return results;
    }

	private void createMigrationItemsForInitializationQuery(
			final IConfiguration configuration, final InitializationResults results,
			MigrationInitializationQuery initializationQuery, int daysSinceCreation)
			throws TeamRepositoryException {
        // The query model gives the base query and an optional extra predicate is ANDed on.
        QueryItemHelper helper = new QueryItemHelper(getQueryService(), initializationQuery.queryModel);
        if (initializationQuery.queryPredicate != null) {
            helper._and(initializationQuery.queryPredicate);
        }
        // Results are ordered oldest first by the query's creation-date field.
        helper.query().orderByAsc(initializationQuery.creationDate);
        
        // For example, with daysSinceCreation 30 only items created after now minus 30 days are
        // kept; 0 keeps only items created after the current time, and -1 applies no date filter.
        if (initializationQuery.creationDate != null && daysSinceCreation > -1) {
        	Calendar calendar = Calendar.getInstance();
        	calendar.add(Calendar.DATE, -1 * daysSinceCreation);
        	helper._and(initializationQuery.creationDate._gt(calendar.getTime()));
        }
        
        helper.setProcessSinglePage(true);
        helper.setContinueOnQueryExpired(true);
        QueryItemHelper.ItemQueryResult queryResult = helper.executeItemQuery();

        ASYNC_MIGRATION_LOGGER.info(new StringBuilder("Starting initialization for migrator [")
                        .append(getId())
                        .append("] with [")
                        .append(queryResult.getQueryResultSize())
                        .append("] items in streamUUID [")
                        .append(configurationValueForLogging())
                        .append("] with query type ")
                        .append(helper.model()).toString());
        // Each result becomes an INITIALIZED migration item; if saveMigrationItemIfNotExists
        // returns false, the item is counted as updated instead of added.
        queryResult.processItems(getRepositoryItemService(), new ItemQueryCollector(){
            public void handleItem(IItem item) throws TeamRepositoryException {
                IMigrationItem migrationItem = createMigrationItem(configuration, item);
                IMigrationItemService migrationItemService = getService(IMigrationItemService.class);
                if (migrationItemService.saveMigrationItemIfNotExists(migrationItem)) {
                    results.itemsAdded++;
                } else {
                    results.itemsUpdated++;
                }
            }
        });
	}
    
    /**
     * Returns a new, unsaved item that records the artifact's state id at queue time, which stays
     * distinct from the migrated state id set later.
     */
    private IMigrationItem createMigrationItem(IConfiguration configuration, IItemHandle item) {
        IMigrationItem migrationItem = (IMigrationItem) IMigrationItem.ITEM_TYPE.createItem();
        migrationItem.setMigratorId(getId());
        migrationItem.setArtifactItemId(item.getItemId());
        migrationItem.setArtifactStateID(item.getStateId());
        migrationItem.setConfiguration(configuration);
        migrationItem.setStatus(IMigrationItem.Status.INITIALIZED.ordinal());
        return migrationItem;
    }

    /**
     * Mutable counters shared with the anonymous collector and summed across streams.
     */
    private class InitializationResults {
        public long itemsAdded;
        public long itemsUpdated;

        public boolean isItemsAddedOrUpdated() {
            if (itemsAdded > 0 || itemsUpdated > 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Remaining items of this migrator across all configurations, at most fetchSize of them.
     */
    private List<IMigrationItem> fetchChunckOfRemainingArtifacts(int fetchSize) throws TeamRepositoryException {
        return MigrationItems.REMAINING.getMigrationMap(getId(), getQueryService(), getRepositoryItemService(), fetchSize);
    }

    /**
     * Holder class for an artifact id and its stream
     */
    protected static class MigrationArtifact {
        UUID artifactId;
        UUID stream;
        MigrationArtifact() {}
        MigrationArtifact(UUID artifactId, UUID stream) {
            this.artifactId = artifactId;
            this.stream = stream;
        }
    }

	/**
	 * Returns a new, unsaved public configuration whose id is the URI built by createItemUri; the
	 * name is passed through trimToMediumString before it is set.
	 */
	public static IConfiguration createConfiguration(String name, String description, String publicRepositoryURL) {
		Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		configuration.setId(createItemUri(configuration, publicRepositoryURL).toString());
		name = CommonUtils.trimToMediumString(name); // make sure the name is correct length
		configuration.setName(name);
		configuration.setDescription(description);
		configuration.setContextId(IContext.PUBLIC);
		return configuration;
	}
	
	/**
	 * Builds <base>/oslc_config/resources/<namespace>.<type name>/<uuid>; a trailing slash on the
	 * base is trimmed first, so the result has no double slash.
	 */
	public static URI createItemUri(IItemHandle itemHandle, String publicRepositoryURL) {
		StringBuilder urlStr = new StringBuilder(UriUtil.trimTrailingSlash(publicRepositoryURL));
		urlStr.append("/");
		urlStr.append("oslc_config");
		urlStr.append("/");
		urlStr.append("resources");
		urlStr.append("/");
		urlStr.append(itemHandle.getItemType().getNamespaceURI());
		urlStr.append(".");
		urlStr.append(itemHandle.getItemType().getName());
		urlStr.append("/");
		urlStr.append(itemHandle.getItemId().getUuidValue());
		
		// URI.create throws IllegalArgumentException if the assembled string is not valid URI
		// syntax.
		return URI.create(urlStr.toString());
	}
}
