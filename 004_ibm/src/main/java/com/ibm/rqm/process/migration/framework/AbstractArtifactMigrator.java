/*
 * Drives a two-phase migration of repository artifacts. First, initialize() queries for candidate
 * artifacts and records one tracking item per artifact: per stream for configuration-aware
 * migrators, or once under the "NON_STREAM" key otherwise. Later, run(batchSize) fetches a chunk
 * of remaining tracking items, migrates each in its own transaction and writes back a status.
 * Progress is kept in two places: an overall state in this migrator's settings entry, and a
 * per-stream state in the progress manager built in activate(). For that reason activate must run
 * before either phase. A dependency migrator id, when set, holds a stream back until that other
 * migrator reports COMPLETE for the same stream key.
 */
package com.ibm.rqm.process.migration.framework;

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
import com.ibm.rqm.common.service.util.QueryServerItemHelper;
import com.ibm.rqm.process.migration.framework.MigrationItemQueryManager.MigrationItems;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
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
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Migration of artifacts should be a 2 phase process
 * 1. Initialization process, synchronously during server startup to establish migration status of artifacts in the repository
 *  by backing artifact to stream.  Each artifact will be queried and a UUID associating it with a stream and artifact and put
 *  into the asynchronous migration stream database
 * 2.  
 * Asynchronous migration.
 */
public abstract class AbstractArtifactMigrator extends AbstractService implements IArtifactMigrator {

	/**
	 * Keys both the settings map and the per-stream progress map, and is stamped on every tracking
	 * item, so it must be set before initialize or run.
	 */
	private String id = null;
	private String name = "";
	private String description = "";
	/**
	 * Selects between the per-stream path (streams, grouping by configuration) and the single
	 * NON_STREAM path in both initialize and run.
	 */
	private boolean configAware;
	/**
	 * When non-null, isDependencyDone blocks this migrator on a stream key until the migrator with
	 * this id is COMPLETE on that same key.
	 */
	private String migratorDependencyId;
	/**
	 * Null until activate and reset by deactivate; every per-stream status read or write
	 * dereferences it, so those calls fail outside an active lifetime.
	 */
	private MigratorStreamProgressManager progressManager = null;
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setConfigAware(boolean configAware) {
		this.configAware = configAware;
	}

	public boolean isMigratingConfigAwareItems() {
		return this.configAware;
	}

	public void setMigratorDependencyId(String migratorDependencyId) {
		this.migratorDependencyId = migratorDependencyId;
	}

	public String getMigratorDependencyId() {
		return this.migratorDependencyId;
	}	
	
	/**
	 * Services are looked up on each call rather than cached in fields.
	 */
	public IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	protected IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}	

	@Override
	protected void activate() {
		super.activate();
		// Built after super.activate() from the item service and the persisted-properties service,
		// the same property store the overall settings are read from.
		progressManager = new MigratorStreamProgressManager(getRepositoryItemService(), (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class));
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		progressManager = null;
	}	
	
	/**
	 * @return whether any items were added to or updated in the migration queue
	 */
	@Override
	public boolean initialize() throws TeamRepositoryException {
		// Starts at zero counts, so a non-config-aware migrator whose NON_STREAM state is neither
		// UNKNOWN nor INITIALIZATION_REQUESTED returns false without running any query.
		InitializationResults countItemsAddedToMigrationQueue = new InitializationResults();
		long initializeStart = System.currentTimeMillis();
		// Only UNKNOWN is moved to INITIALIZATION_STARTED; any other stored overall state, for
		// example COMPLETE from an earlier start, is left untouched here.
		if (isProgressStatusOverall(MigrationState.UNKNOWN)) {
			setProgressStatusOverall(MigrationState.INITIALIZATION_STARTED);
		}
		
		if (isMigratingConfigAwareItems()) {
			countItemsAddedToMigrationQueue = initializeConfigAwareItems();
		} else if (isProgressStatusForNonStream(MigrationState.UNKNOWN) || isProgressStatusForNonStream(MigrationState.INITIALIZATION_REQUESTED)) {
			countItemsAddedToMigrationQueue = initializeNonConfigAwareItems();
		}
		
		// Example: 3 added and 0 updated logs the counts, sets overall IN_PROGRESS and returns
		// true. 0 and 0 returns false, and the overall state stays as set above.
		if (countItemsAddedToMigrationQueue.isItemsAddedOrUpdated()) {
			// log
			long initializeDuration = (System.currentTimeMillis() - initializeStart) / 1000;
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Initialized new [")
					.append(countItemsAddedToMigrationQueue.itemsAdded).append("] updated [")
					.append(countItemsAddedToMigrationQueue.itemsUpdated).append("] items for migratorId [")
					.append(getId()).append("] in ").append(initializeDuration).append(" seconds").toString());
			// update progress
			setProgressStatusOverall(MigrationState.IN_PROGRESS);
			return true;
		}
		return false;
	}

	/*
	 * Configuration Aware Methods
	 */
	private InitializationResults initializeNonConfigAwareItems() throws TeamRepositoryException {
		// Queries with a null configuration, so the tracking items carry no stream. The NON_STREAM
		// state ends COMPLETE when nothing was found and IN_PROGRESS otherwise.
		setProgressStatusForNonStream(MigrationState.INITIALIZATION_STARTED);
		InitializationResults initializationResults = createMigrationItemsByStream(null);
		if (!initializationResults.isItemsAddedOrUpdated()) {
			setProgressStatusForNonStream(MigrationState.COMPLETE);
		} else {
			setProgressStatusForNonStream(MigrationState.IN_PROGRESS);
		}
		return initializationResults;
	}	
	
	private InitializationResults initializeConfigAwareItems() throws TeamRepositoryException {
		InitializationResults initializationResultsAllStreams = new InitializationResults();
		// Every stream is visited, but only those in INITIALIZATION_REQUESTED after the automatic
		// request below are queried; their added and updated counts are summed.
		IConfiguration[] streams = ArtifactMigratorUtil.getAllStreams(getRepositoryItemService(), getQueryService());
		for (final IConfiguration stream : streams) {
			// automatically set the status of the migration monitor to state requested, if the 
			// multi-stream feature is not enabled.
			automaticallyRequestInitializationForNonPLEMultiStreams(stream);
			
			// A stream still UNKNOWN here belongs to a project with the multi-stream setting and
			// has not been requested; it is skipped, as are streams already started, in progress
			// or complete.
			if (getProgressStatusForStream(stream) != MigrationState.INITIALIZATION_REQUESTED) {
				continue;
			}
			
			// The per-stream work is handed to runWithActiveConfiguration together with the
			// stream; the stream goes STARTED, then COMPLETE if its query found nothing, else
			// IN_PROGRESS.
			InitializationResults initializationResults = runWithActiveConfiguration(new Callable<InitializationResults>() {
				public InitializationResults call() throws Exception {
					setProgressStatusForStream(stream, MigrationState.INITIALIZATION_STARTED);
					InitializationResults initializationResults =	createMigrationItemsByStream(stream);
					if (!initializationResults.isItemsAddedOrUpdated()) {
						setProgressStatusForStream(stream, MigrationState.COMPLETE);
					} else {
						setProgressStatusForStream(stream, MigrationState.IN_PROGRESS);
					}
					return initializationResults;
				}
			}, stream);
			initializationResultsAllStreams.itemsAdded += initializationResults.itemsAdded;
			initializationResultsAllStreams.itemsUpdated += initializationResults.itemsUpdated;
		}
		return initializationResultsAllStreams;
	}

	/**
	 * Only streams whose project lacks the multi-stream setting are promoted from UNKNOWN to
	 * INITIALIZATION_REQUESTED. Other streams stay UNKNOWN until something else sets them to
	 * requested.
	 */
	private void automaticallyRequestInitializationForNonPLEMultiStreams(IConfiguration stream) throws TeamRepositoryException{
		// is this configuration associated with a PLE enabled project area
		IProjectAreaHandle projectHandle = ArtifactMigratorUtil.getProjectFromConfiguration(stream, getRepositoryItemService());
		boolean isPLEMultiStream = ((ISettingsService)getService(ISettingsService.class)).isPLEMultiStreamEnabled(projectHandle);
		MigrationState currentStatus = getProgressStatusForStream(stream);
		if(!isPLEMultiStream && (currentStatus == MigrationState.UNKNOWN)){
			setProgressStatusForStream(stream, MigrationState.INITIALIZATION_REQUESTED);
		}
	}
	
	/**
	 * Run performed in an asynchronous thread
	 */
	public void run(int batchSize) throws TeamRepositoryException {
		// quickly bail out if the migrator is marked as done
		long countRemainingAllStreamsAndNonStream = MigrationItems.REMAINING.count(getQueryService(), getId());
		if (countRemainingAllStreamsAndNonStream == 0) {
			/*
			 * The check to see if the migration items associated with this migrator
			 * have all be set as migrated means that the migration is complete.
			 */
			setProgressStatusOverall(MigrationState.COMPLETE);
			return;
		}

		// The batch size is passed to the remaining-items query as its fetch size, and the
		// resulting list feeds either branch below.
		List<IMigrationItem> migrationTrackingItems = fetchChunckOfRemainingArtifacts(batchSize);
		if (isMigratingConfigAwareItems()) {
			// Items are grouped by their configuration UUID in first-seen order. For example, a
			// batch with streams A, A, B, A, B yields group A with 3 items, migrated first, then
			// group B with 2.
			LinkedHashMultimap<UUID, IMigrationItem> migrationTrackingGroupedByConfiguration = collectMigrationItemsByConfiguration(migrationTrackingItems);
			for (UUID configurationUUID : migrationTrackingGroupedByConfiguration.keySet()) {
				// The stream is fetched in full because migrateConfigAwareItems needs it for
				// status keys, for the recount and as the active configuration.
				IConfiguration configuration = (IConfiguration) getRepositoryItemService().fetchItem(IConfiguration.ITEM_TYPE.createItemHandle(configurationUUID, null), IRepositoryItemService.COMPLETE);
				migrateConfigAwareItems(countRemainingAllStreamsAndNonStream, configuration, migrationTrackingGroupedByConfiguration.get(configurationUUID));
			}
		} else if (!isProgressStatusForNonStream(MigrationState.COMPLETE)) {
			// check dependencies for non-configuration scoped items
			if (!isDependencyDone("NON_STREAM")) {
				// Non-stream items check the dependency's NON_STREAM state only; both this slot
				// and the overall state show WAITING_DEPENDENCY until it is COMPLETE.
				setProgressStatusForNonStream(MigrationState.WAITING_DEPENDENCY);
				setProgressStatusOverall(MigrationState.WAITING_DEPENDENCY);
				// don't move forward until dependencies are complete
				return;
			}
			setProgressStatusForNonStream(MigrationState.IN_PROGRESS);			
			migrateArtifacts(migrationTrackingItems, countRemainingAllStreamsAndNonStream, null);
			//Recount remaining incase more have been fixed
			countRemainingAllStreamsAndNonStream = MigrationItems.REMAINING.count(getQueryService(), getId());
			if (countRemainingAllStreamsAndNonStream == 0) {
				setProgressStatusForNonStream(MigrationState.COMPLETE);
			}
		}
	}
	
	/**
	 * Relies on each item carrying a configuration, which initializeConfigAwareItems gives to
	 * every item it creates.
	 */
	private LinkedHashMultimap<UUID, IMigrationItem> collectMigrationItemsByConfiguration(List<IMigrationItem> migrationItems) {
		LinkedHashMultimap<UUID, IMigrationItem> groupByConfiguration = LinkedHashMultimap.create();
		for (IMigrationItem migrationItem : migrationItems) {
			groupByConfiguration.put(migrationItem.getConfiguration().getItemId(), migrationItem);
		}
		return groupByConfiguration;
	}

	private void migrateConfigAwareItems(final long countRemainingAllStreamsAndNonStream,
			final IConfiguration configuration, final Collection<IMigrationItem> artifacts)
			throws TeamRepositoryException {
		// The dependency is checked per stream UUID. A blocked stream returns early, while other
		// groups in the same batch are still tried by the caller's loop.
		if (!isDependencyDone(configuration.getItemId().getUuidValue())) {
			setProgressStatusForStream(configuration, MigrationState.WAITING_DEPENDENCY);
			setProgressStatusOverall(MigrationState.WAITING_DEPENDENCY);
			// don't move forward until dependencies are complete
			return;
		}

		runWithActiveConfiguration(new Callable<Void>() {
			public Void call() throws Exception {
				// Streams already marked COMPLETE get no further migration work in this run.
				if (!isProgressStatusForStream(configuration, MigrationState.COMPLETE)) {
					setProgressStatusForStream(configuration, MigrationState.IN_PROGRESS);
					setProgressStatusOverall(MigrationState.IN_PROGRESS);
					migrateArtifacts(artifacts, countRemainingAllStreamsAndNonStream, configuration);
					// now recount remaining
					// if the configuration is all done, set the stream
					// progress status to complete
					long countRemainingThisConfiguration = MigrationItems.REMAINING.count(getQueryService(), getId(), configuration);
					if (countRemainingThisConfiguration == 0) {
						setProgressStatusForStream(configuration, MigrationState.COMPLETE);
					}
				}
				return null;
			}
		}, configuration);		
	}

	/*
	 * Dealing with Migration State Tracker
	 */
	private void setProgressStatusForNonStream(MigrationState progressState) throws TeamRepositoryException {
		// All non-configuration items share one progress slot under the literal key "NON_STREAM",
		// the same key read by isProgressStatusForNonStream and passed to isDependencyDone.
		setProgressStatusForStream("NON_STREAM", progressState);
	}

	private void setProgressStatusForStream(IConfiguration stream, MigrationState progressState) throws TeamRepositoryException {
		setProgressStatusForStream(stream.getItemId().getUuidValue(), progressState);
	}

	/**
	 * This is a read-modify-write of the whole map for one stream key: it loads every migrator's
	 * progress there, changes only this migrator's entry, then saves the map. It logs even when
	 * the state is unchanged.
	 */
	private void setProgressStatusForStream(String configUUID, MigrationState progressState) throws TeamRepositoryException {
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Setting stream progress state as [")
						.append(progressState.name()).append("] for stream [").append(configUUID).append("] migratorId [")
						.append(getId()).append("]").toString());
		
		Map<String, MigratorStreamProgress> progressByMigratorId = progressManager.getMigratorStreamProgress(configUUID);
		MigratorStreamProgress progress = progressByMigratorId.get(getId());
		progress.migratorState = progressState.name();
		progressManager.saveMigratorStreamProgress(configUUID, progressByMigratorId);
	}	
	
	/**
	 * The overall state lives in this migrator's MigratorSettings entry. It is saved and logged
	 * only when the stored name differs, so repeating the same state writes nothing.
	 */
	private void setProgressStatusOverall(MigrationState progressState) throws TeamRepositoryException {
		IPersistedPropertiesRestService propertyService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
		MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());

		if (!progressState.name().equals(settings.migratorState)) {
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Setting overall progress state as [")
							.append(progressState.name()).append("] for migratorId [").append(getId()).append("]")
							.toString());
			settings.migratorState = progressState.name();
			MigratorSettings.saveMigratorSettings(propertyService, settings);
		}
	}
	
	private boolean isProgressStatusOverall(MigrationState progressState) throws TeamRepositoryException {
		IPersistedPropertiesRestService propertyService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
		MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());

		// States are stored as enum names; valueOf converts back and throws
		// IllegalArgumentException for a name MigrationState does not define.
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
	
	private MigrationState getProgressStatusForStream(String migratorId, String configUUID) throws TeamRepositoryException {
		// Per-stream states are likewise stored by name and converted with valueOf; the migrator
		// id argument lets isDependencyDone read another migrator's slot.
		return MigrationState.valueOf(progressManager.getProgressForStream(migratorId, configUUID).migratorState);
	}
	
	/**
	 * Reads the age limit in days for items to initialize from the migrator settings.
	 */
	private int getDaysSinceCreationForInitialization() throws TeamRepositoryException {
		IPersistedPropertiesRestService propertyService = (IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class);
		MigratorSettings settings = MigratorSettings.getMigratorSettings(propertyService).get(getId());
		// A value of -1 or lower turns off the age filter in
		// createMigrationItemsForInitializationQuery; 30 limits initialization to items created in
		// the last 30 days.
		return settings.itemDaysSinceCreation;
	}
	
	private boolean isDependencyDone(String configUUID) throws TeamRepositoryException {
		// Without a dependency, every key counts as done. Otherwise only the dependency's COMPLETE
		// state on the same key releases it, and WAITING_DEPENDENCY or IN_PROGRESS still block.
		if (migratorDependencyId == null) { return true; }
		if (MigrationState.COMPLETE == getProgressStatusForStream(migratorDependencyId, configUUID)) {
			return true;
		}
		return false;
	}

	/*
	 * run method
	 */
	protected void migrateArtifacts(Collection<IMigrationItem> artifacts, long _countRemaining, IConfiguration configuration) throws TeamRepositoryException {
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		List<IItemHandle> itemsToIndex = new ArrayList<IItemHandle>();
		// The size is used only in the log line below.
		int migrationChunkSize = artifacts == null ? 0 : artifacts.size();
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder()
				.append("Asynchronous Migrator: ").append(getId()).append(" attempting migration of ")
				.append(migrationChunkSize).append(" artifacts of total remaining ")
				.append(_countRemaining).toString());
		long start = System.currentTimeMillis();
		// Tallies outcomes per status for the whole batch, logged once the loop ends.
		AtomicLongMap<IMigrationItem.Status> itemStatusCount = AtomicLongMap.create();
		for (final IMigrationItem migrationItem : artifacts) {
			// The AtomicReference lets the anonymous runnable hand back the status alongside the
			// list of extra items it returns.
			final AtomicReference<MigratedItemAndStatus> status = new AtomicReference<MigratedItemAndStatus>();
			List<IItemHandle> additionalMigratedItemsFromMigrator = new ArrayList<IItemHandle>();
			// Fetch artifact in a seperate transaction
			try {
				// Each artifact gets its own transaction, so an exception that leaves one
				// transaction unable to commit does not affect the others in the batch.
				additionalMigratedItemsFromMigrator = transactionService.runInTransaction(false, new ITransactionRunnable<List<IItemHandle>>() {
					public List<IItemHandle> run() throws TeamRepositoryException {
						List<IItemHandle> additionalItemsUpdatedByMigrator = new ArrayList<IItemHandle>();
						status.set(migrateFieldsAndSave(migrationItem, additionalItemsUpdatedByMigrator));
						return additionalItemsUpdatedByMigrator;
					}
				});			
			} catch (Throwable e) {
				/*
				 * Exception occurred in the transaction context.
				 * There are scenarios where the exception thrown will put
				 * the underlying transaction in a CANNOT_COMMIT state
				 * such as ABORT. Rather than pollute the rest of
				 * migrators in the batch, we must create a new
				 * transaction.
				 */
				ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.error(
						new StringBuilder().append("Problem migrating Artifact during transaction: itemId [")
						.append(migrationItem.getItemId().getUuidValue()).append("] stateId [")
						.append(migrationItem.getStateId().getUuidValue()).append("] streamUUID [")
						.append(configurationValueForLogging()).append("]")
						.toString(), e);
				// The status becomes ERROR with a handle rebuilt from the artifact id, so the
				// tracking update below can still match the item. The extra-items list stays empty
				// in this case.
				status.set(new MigratedItemAndStatus(createArtifactHandle(migrationItem.getArtifactItemId()), Status.ERROR));
			}

			// record the migration status of the artifact and any additional items
			updateMigrationItem(status.get().itemHandle, status.get().status, configuration);
			itemStatusCount.addAndGet(status.get().status, 1);
			// Extra items inherit the main artifact's status and are counted too: a COMPLETE
			// artifact that touched 2 extra items adds 3 to COMPLETE and queues 3 handles for
			// indexing.
			for (IItemHandle additionalItem : additionalMigratedItemsFromMigrator) {
				itemStatusCount.addAndGet(status.get().status, 1);
				updateMigrationItem(additionalItem, status.get().status, configuration);
				itemsToIndex.add(additionalItem);
			}
			itemsToIndex.add(status.get().itemHandle);
		}

		long end = System.currentTimeMillis();
		MigratorSettings settings = MigratorSettings.getMigratorSettings((IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class)).get(getId());
		// Stores the elapsed milliseconds of the whole loop in this migrator's settings entry.
		settings.lastRunDuration = (end - start);
		MigratorSettings.saveMigratorSettings((IPersistedPropertiesRestService) getService(IPersistedPropertiesRestService.class), settings);
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Asynchronous Migrator: ")
				.append(getId()).append(", item count status for run ").append(itemStatusCount).toString());
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Asynchronous Migrator: ").append(getId()).append(", completed in: ").append((end - start) / 1000)
				.append(" seconds").toString());
		// index items if possible
		this.indexItems(createInformationArtifacts(itemsToIndex));		
	}
	
	private MigratedItemAndStatus migrateFieldsAndSave(IMigrationItem migrationItem, List<IItemHandle> additionalItemsUpdatedByMigrator) {
		// Starts as COMPLETE; the paths below may replace it with COMPLETE_PREVIOUS, UPDATED or
		// ERROR.
		MigratedItemAndStatus itemAndStatusResult = new MigratedItemAndStatus(null, Status.COMPLETE);
		try {
			// Attempt to fetch item by its originally associated state handle
			IItem artifact = null;
			IRepositoryItemService rSvc = getRepositoryItemService();
			// The handle is set before the fetch, so a failure still reports the expected artifact
			// id.
			itemAndStatusResult.itemHandle = createArtifactHandle(migrationItem.getArtifactItemId());
			try {
				// If the fetch fails, createAlternateArtifactHandle is tried. The base version
				// returns null, so the original exception is rethrown and ends as ERROR below.
				artifact = rSvc.fetchItem(createArtifactHandle(migrationItem.getArtifactItemId()), IRepositoryItemService.COMPLETE);
			} catch (TeamRepositoryException e) {
				// Fall back to an alternate handle supplied by the migrator; rethrow if none yields an item
				IItemHandle handle = createAlternateArtifactHandle(migrationItem.getArtifactItemId());
				if (handle != null) {
					artifact = rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);				
				}
				if (artifact == null) {
					throw e;
				}
			}
			itemAndStatusResult.itemHandle = artifact;
			// The stored status is an ordinal, hence the comparison with FORCE.ordinal(). A FORCE
			// item is migrated again even when isItemMigrated reports it as done.
			if (isItemMigrated(artifact) && migrationItem.getStatus() != Status.FORCE.ordinal()) {
				itemAndStatusResult.status = IMigrationItem.Status.COMPLETE_PREVIOUS;
			} else {
				IItem workingArtifact = artifact.getWorkingCopy();
				// setting modified time so that any migration occurring on configuration aware items
				// products items this migrator touched in the correct timeline order
				Timestamp oneMillisecondLater = new Timestamp(artifact.modified().getTime() + 1);
				workingArtifact.setRequestedModified(oneMillisecondLater);
				// A non-null return means updateFields produced the saved item itself. Null, which
				// the base version returns, means saveArtifact persists the working copy here.
				IItem updatedArtifact = updateFields(workingArtifact,additionalItemsUpdatedByMigrator);
				if(updatedArtifact != null) {
					itemAndStatusResult.itemHandle = updatedArtifact;
				} else {
					itemAndStatusResult.itemHandle = saveArtifact(workingArtifact);
				}
			}
		} catch (StaleDataException e) {
			// Article has been updated since we last looked at it, regardless of status of last inspecting it,
			// the update of remaining count will pick it up on subsequent run
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.warn(
					new StringBuilder().append("Problem migrating Artifact: itemId [")
					.append(migrationItem.getArtifactItemId()).append("] stateId [")
					.append(migrationItem.getArtifactStateID()).append("] streamUUID [")
					.append(configurationValueForLogging()).append("] StaleDataException").toString());
			// A stale write is recorded as UPDATED, not ERROR.
			itemAndStatusResult.status = Status.UPDATED;
		} catch (Throwable e) {
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.error(
					new StringBuilder().append("Unable to migrate Artifact: itemId [")
					.append(migrationItem.getArtifactItemId()).append("] stateId [")
					.append(migrationItem.getArtifactStateID()).append("] streamUUID [")
					.append(configurationValueForLogging()).append("]")
					.toString(), e);
			// Any other throwable is caught here, so the transaction in migrateArtifacts returns
			// normally with ERROR rather than taking its catch block.
			itemAndStatusResult.status = Status.ERROR;
		}		
		return itemAndStatusResult;
	}
	
	@Override
	public IItemHandle createAlternateArtifactHandle(UUID artifactId) {
		// Returns no alternate by default; migrateFieldsAndSave retries the fetch only when an
		// override returns a handle.
		return null;
	}

	/**
	 * The handle may be the fetched or the saved item, which is why updateMigrationItem can read a
	 * fresh state id from it on success.
	 */
	private class MigratedItemAndStatus {
		public MigratedItemAndStatus() {
			// default nothing
		}

		public MigratedItemAndStatus(IItemHandle itemHandle, Status status) {
			this.status = status;
			this.itemHandle = itemHandle;
		}
		public Status status = Status.UNKNOWN;
		public IItemHandle itemHandle;
	}	
	
	private String configurationValueForLogging() {
		// Reads the configuration of the current service context; when there is none, logs show
		// "NULL".
		IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
		return (configuration != null ? configuration.getItemId().getUuidValue() : "NULL");
	}
	
	

	/**
	 * To perform any migration on the artifact that can only be performed immediately before persistence, that is fields.
	 * Do not make database calls to persist other updates after this method has finished.
	 * 
	 * @param additionalItemsMigrated
	 *            any additional artifacts updated here should be done in their
	 *            own transaction
	 * @return updated state of the artifact
	 */
	@Override
	public IItem updateFields(IItem artifact,List<IItemHandle> additionalItemsMigrated) throws TeamRepositoryException {
		// The base version runs the one-argument hook and returns null, which tells
		// migrateFieldsAndSave to save the working copy itself.
		updateFields(artifact);
		return null;
	}

	/**
	 * An empty default, so a migrator overriding neither hook saves the artifact with only its
	 * requested-modified time changed.
	 */
	public void updateFields(IItem artifact) throws TeamRepositoryException {
	}

	private void updateMigrationItem(IItemHandle artifactBeingMigratedHandle, Status status, IConfiguration configuration) throws TeamRepositoryException {
		IMigrationItemService migrationItemService = (IMigrationItemService) getService(IMigrationItemService.class);
		// Tracking items are looked up by migrator id, configuration and artifact item id.
		UUID[] migrationItemIds = MigrationItems.ALL.find(getId(), getQueryService(), configuration, artifactBeingMigratedHandle.getItemId());

		IMigrationItem migrationItem = null;
		// More than one match throws. The call sits outside the per-artifact try in
		// migrateArtifacts, so it stops the rest of the batch.
		if (migrationItemIds.length > 1) {
			throw new IllegalStateException(new StringBuilder().append("Unexpected condition, there are ").append(migrationItemIds.length).append(" items of itemId ").append(artifactBeingMigratedHandle.getItemId().getUuidValue()).toString());
		} else if (migrationItemIds.length == 1) {
			 migrationItem = (IMigrationItem) getRepositoryItemService().fetchItem(IMigrationItem.ITEM_TYPE.createItemHandle(migrationItemIds[0], null), IRepositoryItemService.COMPLETE);
			 migrationItem = (IMigrationItem) migrationItem.getWorkingCopy();
		} else if (migrationItemIds.length == 0) {
			// With no match, a new INITIALIZED item is built so the artifact is still tracked,
			// such as an extra item that no initialization query produced, and a warning is
			// logged.
			migrationItem = createMigrationItem(configuration, artifactBeingMigratedHandle);
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.warn(
					new StringBuilder().append("Migrated item not originally initialized Artifact: itemId [")
					.append(migrationItem.getArtifactItemId()).append("] stateId [")
					.append(migrationItem.getArtifactStateID()).append("] streamUUID [")
					.append(configurationValueForLogging()).append("]")
					.toString());
		}
		if (migrationItem == null) { return; }
					
		// Only successful statuses copy the handle's state id, so the record points at the state
		// the migration produced.
		if (Status.COMPLETE == status || Status.COMPLETE_COPY == status) {					
			// Ensure that the latest state from the repository is used
			migrationItem.setMigratedStateID(artifactBeingMigratedHandle.getStateId());				
		}
		// Saved as an ordinal, the same form migrateFieldsAndSave compares against FORCE.
		migrationItem.setStatus(status.ordinal());
		// The migrated flag follows isCompletingStatus.
		migrationItem.setMigrated(isCompletingStatus(status));
		migrationItemService.saveMigrationItem(migrationItem);
		
	}

	protected boolean isItemMigrated(IItem itemToMigrate) {
		// Returning false means every fetched artifact goes through updateFields.
		return false;
	}

	/**
	 * Exactly five statuses mark an item as migrated: COMPLETE, COMPLETE_COPY, UPDATED, ERROR and
	 * COMPLETE_PREVIOUS. Any other, such as INITIALIZED or FORCE, and null return false.
	 */
	private boolean isCompletingStatus(Status status) {
		if (status == null) {
			return false;
		}
		if (!status.equals(IMigrationItem.Status.COMPLETE) && !status.equals(IMigrationItem.Status.COMPLETE_COPY) && !status.equals(IMigrationItem.Status.UPDATED) && !status.equals(IMigrationItem.Status.ERROR)
				&& !status.equals(IMigrationItem.Status.COMPLETE_PREVIOUS)) {
			return false;
		}
		return true;
	}

	/*
	 * Initialization Methods
	 */
	private InitializationResults createMigrationItemsByStream(IConfiguration configuration) throws TeamRepositoryException {
		List<MigrationInitializationQuery> initializationQueries = new ArrayList<MigrationInitializationQuery>();
		// The hook fills the list, and each query then runs separately, adding into the same
		// results object.
		collectInitializationQueries(initializationQueries);
		final InitializationResults results = new InitializationResults();
		// Read once per call, so every query for this stream uses the same cutoff.
		final int daysSinceCreation = getDaysSinceCreationForInitialization();
		for (MigrationInitializationQuery initializationQuery : initializationQueries) {
			createMigrationItemsForInitializationQuery(configuration, results, initializationQuery, daysSinceCreation);
		}
		return results;
	}

	private void createMigrationItemsForInitializationQuery(final IConfiguration configuration, final InitializationResults results, MigrationInitializationQuery initializationQuery, int daysSinceCreation) throws TeamRepositoryException {
		QueryServerItemHelper helper = new QueryServerItemHelper((IServerQueryService) getService(IServerQueryService.class), initializationQuery.queryModel);

		// An optional extra predicate is ANDed onto the query model.
		if (initializationQuery.queryPredicate != null) {
			helper._and(initializationQuery.queryPredicate);
		}
		// Orders results oldest first by the creation-date attribute.
		helper.query().orderByAsc(initializationQuery.creationDate);
		// Filters only when both a creation-date attribute and a non-negative day count exist. For
		// example, 7 days run on the 10th keeps items created after that time on the 3rd.
		if ( null != initializationQuery.creationDate && daysSinceCreation > -1 ) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -daysSinceCreation);
			helper._and(initializationQuery.creationDate._gt(calendar.getTime()));
		}		
		
		QueryServerItemHelper.ItemServerQueryResult queryResult = helper.executeItemQuery();
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Starting initialization for migrator [")
				.append(getId()).append("] in streamUUID [").append(configurationValueForLogging()).append("] with query type ").append(helper.model()).toString());
		// Each result becomes an INITIALIZED tracking item; saveMigrationItemIfNotExists returning
		// true counts as added, and false counts as updated.
		queryResult.processItems(getRepositoryItemService(), new QueryItemHelper.ItemQueryCollector() {
			public void handleItem(IItem item) throws TeamRepositoryException {
				IMigrationItem migrationItem = createMigrationItem(configuration, item);
				if (((IMigrationItemService) getService(IMigrationItemService.class)).saveMigrationItemIfNotExists(migrationItem)) {
					++results.itemsAdded;
				} else {
					++results.itemsUpdated;
				}
			}
		});
	}

	private IMigrationItem createMigrationItem(IConfiguration configuration, IItemHandle item) {
		// Built but not saved here; configuration is null for non-stream items, and the status is
		// the INITIALIZED ordinal.
		IMigrationItem migrationItem = (IMigrationItem) IMigrationItem.ITEM_TYPE.createItem();
		migrationItem.setMigratorId(getId());
		migrationItem.setArtifactItemId(item.getItemId());
		migrationItem.setArtifactStateID(item.getStateId());
		migrationItem.setConfiguration(configuration);
		migrationItem.setStatus(IMigrationItem.Status.INITIALIZED.ordinal());
		return migrationItem;
	}

	/**
	 * Counters shared with the anonymous collectors and summed across streams by
	 * initializeConfigAwareItems.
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

	private List<IMigrationItem> fetchChunckOfRemainingArtifacts(int fetchSize) throws TeamRepositoryException {
		// Returns the remaining tracking items for this migrator across every stream and the
		// non-stream key.
		return MigrationItems.REMAINING.getMigrationMap(getId(), getQueryService(), getRepositoryItemService(), fetchSize);
	}

	/**
	 * Pairs an artifact id with a stream UUID; both fields are package-visible.
	 */
	protected static class MigrationArtifact {
		UUID artifactId;
		UUID stream;

		MigrationArtifact() {
		}

		MigrationArtifact(UUID artifactId, UUID stream) {
			this.artifactId = artifactId;
			this.stream = stream;
		}
	}
	
	/**
	 * Builds an in-memory configuration whose id is its own config URI, with the name trimmed by
	 * trimToMediumString and a public context.
	 */
	public static IConfiguration createConfiguration(String name, String description, String publicRepositoryURL) {
		Configuration configuration = (Configuration) IConfiguration.ITEM_TYPE.createItem();
		configuration.setId(createItemUri(configuration, publicRepositoryURL).toString());
		configuration.setName(CommonUtils.trimToMediumString(name));
		configuration.setDescription(description);
		configuration.setContextId(IContext.PUBLIC);
		return configuration;
	}


	/**
	 * For a root "<root>/", the trailing slash is trimmed, giving
	 * "<root>/oslc_config/resources/<namespace>.<typeName>/<uuid>" from the handle's item type and
	 * id.
	 */
	public static URI createItemUri(IItemHandle itemHandle, String publicRepositoryURL) {
		StringBuilder urlStr = new StringBuilder(UriUtil.trimTrailingSlash(publicRepositoryURL));
		urlStr.append("/");
		urlStr.append("oslc_config");
		urlStr.append("/");
		urlStr.append("resources");
		urlStr.append("/");
		// append namespace
		urlStr.append(itemHandle.getItemType().getNamespaceURI());
		urlStr.append(".");
		urlStr.append(itemHandle.getItemType().getName());
		urlStr.append("/");
		urlStr.append(itemHandle.getItemId().getUuidValue());
		return URI.create(urlStr.toString());
	}	

	public void indexItems(List<IInformationArtifact> items) {
		// A null list is skipped; any indexing error is logged as a warning and swallowed, so the
		// migration batch still finishes.
		if (items == null)
			return;
		try {
			long start = System.currentTimeMillis();
			((IFullTextService) getService(IFullTextService.class)).index(items, false);
			long end = System.currentTimeMillis();
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Indexed ")
					.append(items.size()).append(" items in ")
					.append((end - start) / 1000).append(" seconds").toString());
		} catch (Throwable e) {
			ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.warn("Failed to index items", e);
		}
	}

}
