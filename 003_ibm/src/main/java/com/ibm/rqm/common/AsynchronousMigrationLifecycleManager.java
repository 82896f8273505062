/*
 * Queues migration lifecycle commands as change events and later replays them against stored
 * migrator progress and migration items. queueCommand saves one event carrying a command, a
 * migrator ID and an optional stream. processPendingCommands reads up to 100 such events, deletes
 * each one and dispatches it to processCommand. processCommand sets the migrator's per-stream
 * state through MigratorStreamProgressManager, then queries that migrator's migration items and
 * marks each as not migrated; for FORCE it also sets each item's status to FORCE. A null stream
 * applies the command to every stored stream key except the non-stream entry.
 */
package com.ibm.rqm.common;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.deployment.model.query.BaseMigrationItemQueryModel;
import com.ibm.rqm.process.migration.framework.ArtifactMigratorUtil;
import com.ibm.rqm.process.migration.framework.IArtifactMigrator;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AsynchronousMigrationLifecycleManager {
	private final IRepositoryItemService itemService;
	private final IQueryService queryService;
	private final IPersistedPropertiesRestService propertiesService;	
	
	private final IChangeEventService changeEventService;
	
	/**
	 * Events are found again by this category alone, so queueing and processing must use the same
	 * value; it is the fully qualified class name.
	 */
	public static final String CHANGE_EVENT_CATEGORY = AsynchronousMigrationLifecycleManager.class.getName();
	
	/**
	 * Names of the string extensions on each event; queueCommand writes them and
	 * processPendingCommands reads them back under the same names.
	 */
	public static enum EVENT_FIELDS {COMMAND, MIGRATOR_ID, STREAM_UUID}

	/**
	 * INITIALIZE requests re-initialization and resets all items, FORCE sets IN_PROGRESS and marks
	 * every item FORCE, and RETRY sets IN_PROGRESS and resets only items in ERROR status.
	 */
	public static enum LifeCycleCommand {
		INITIALIZE,
		FORCE,
		RETRY
	}

	public AsynchronousMigrationLifecycleManager(IRepositoryItemService itemService, IQueryService queryService, IPersistedPropertiesRestService propertiesService, IChangeEventService changeEventService) {
		this.itemService = itemService;
		this.queryService = queryService;
		this.propertiesService = propertiesService;
		this.changeEventService = changeEventService;
	}
	
	/**
	 * Only records the command; nothing changes until processPendingCommands runs. A null
	 * streamUUID later makes processCommand act on every stored stream.
	 */
	public void queueCommand(LifeCycleCommand command, String migratorId, String streamUUID) throws TeamRepositoryException {
		IChangeEvent event = IChangeEvent.FACTORY.newInstance(null);
		event.setCategory(CHANGE_EVENT_CATEGORY);
		event.setContextId(IContext.PUBLIC);
		event.setStringExtension(EVENT_FIELDS.COMMAND.name(), command.name());
		event.setStringExtension(EVENT_FIELDS.MIGRATOR_ID.name(), migratorId);
		event.setStringExtension(EVENT_FIELDS.STREAM_UUID.name(), streamUUID); // can be null
		changeEventService.save(event);		
		
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("queued command [").append(command).append("] migratorId[").append(migratorId).append("] streamUUID [").append(streamUUID).append("]").toString());
	}

	/**
	 * Returns true when at least one event was read, even if every command failed, so callers can
	 * tell whether the queue had work.
	 */
	public boolean processPendingCommands() throws TeamRepositoryException {
		boolean commandsWereProcessed = false;
		
		List<IChangeEvent> events = getPendingEventsForProcessing();
		// Starting the iterator at the end walks the returned events from last to first.
		ListIterator<IChangeEvent> eventIterator = events.listIterator(events.size());

		while (eventIterator.hasPrevious()) {
			IChangeEvent event = eventIterator.previous();

			try {
				commandsWereProcessed = true;

				// Deleting before running means a command that throws is only logged below and is
				// not attempted again; it does not stay in the queue.
				changeEventService.delete(event);
				processCommand(LifeCycleCommand.valueOf(event.getStringExtension(EVENT_FIELDS.COMMAND.name())), event.getStringExtension(EVENT_FIELDS.MIGRATOR_ID.name()), event.getStringExtension(EVENT_FIELDS.STREAM_UUID.name()));
			}
			catch (Throwable e) {
				// Reached for any Throwable, including an unknown or missing command name rejected
				// by LifeCycleCommand.valueOf, so one bad event does not stop the rest of the
				// batch.
				String eventInfo = "Event is NULL";
				
				if (event != null) {
					eventInfo = new StringBuilder().append("Event (")
							.append(event.getStringExtension(EVENT_FIELDS.COMMAND.name()))
							.append(", ").append(event.getStringExtension(EVENT_FIELDS.MIGRATOR_ID.name()))
							.append(", ").append(event.getStringExtension(EVENT_FIELDS.STREAM_UUID.name()))
							.append(")")
							.toString();	
				}
				
				ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.error(new StringBuilder().append("Failure to execute command: ").append(eventInfo).toString(), e);
			}
		}
		
		return commandsWereProcessed;
	}
	
	/**
	 * A new progress manager per command reads the persisted progress afresh each time. In each
	 * case the migrator state is saved before the items are reset.
	 */
	private void processCommand(LifeCycleCommand command, String migratorId, String streamKey) throws TeamRepositoryException {	
		MigratorStreamProgressManager progressManager = new MigratorStreamProgressManager(itemService, propertiesService);
		
		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("processing command [").append(command).append("] migratorId[").append(migratorId).append("] streamUUID [").append(streamKey).append("]").toString());
		
		// A null key fans out to every stream through processEachStreamProgress; a non-null key
		// touches only that stream's progress map and items.
		if (streamKey == null) {
			switch (command) {
			case INITIALIZE: 
				progressManager.setMigratorStatusForAllStreams(migratorId, IArtifactMigrator.MigrationState.INITIALIZATION_REQUESTED);
				resetMigrationItemStatusForAllStreams(migratorId, false /*all items*/, false /*not force*/, progressManager);
				break;
			case FORCE:
				progressManager.setMigratorStatusForAllStreams(migratorId, IArtifactMigrator.MigrationState.IN_PROGRESS);
				resetMigrationItemStatusForAllStreams(migratorId, false /*all items*/, true /*force*/, progressManager);
				break;
			case RETRY:
				progressManager.setMigratorStatusForAllStreams(migratorId, IArtifactMigrator.MigrationState.IN_PROGRESS);
				resetMigrationItemStatusForAllStreams(migratorId, true /*only failed items*/, false /*not force*/, progressManager);
				break;
			default:
				break;				
			}
		} else {
			// Loaded once and handed to setMigratorStatusForStream, which throws
			// IllegalArgumentException if migratorId is neither registered nor stored for this
			// stream. A key of NON_STREAM is accepted here, and the item reset then has no
			// configuration filter.
			Map<String, MigratorStreamProgress> streamProgressByMigratorId = progressManager.getMigratorStreamProgress(streamKey);
			
			switch (command) {
			case INITIALIZE: 
				progressManager.setMigratorStatusForStream(migratorId, IArtifactMigrator.MigrationState.INITIALIZATION_REQUESTED, streamKey, streamProgressByMigratorId);
				resetMigrationItemStatus(streamKey, migratorId, false /*all items*/, false /*not force*/);
				break;
			case FORCE:
				progressManager.setMigratorStatusForStream(migratorId, IArtifactMigrator.MigrationState.IN_PROGRESS, streamKey, streamProgressByMigratorId);
				resetMigrationItemStatus(streamKey, migratorId, false /*all items*/, true /*force*/);				
				break;
			case RETRY:
				progressManager.setMigratorStatusForStream(migratorId, IArtifactMigrator.MigrationState.IN_PROGRESS, streamKey, streamProgressByMigratorId);
				resetMigrationItemStatus(streamKey, migratorId, true /*only failed items*/, false /*not force*/);				
				break;
				
			default:
					break;							
			}
		}			
	}

	private List<IChangeEvent> getPendingEventsForProcessing() throws TeamRepositoryException {
		List<String> categories = new ArrayList<String>();
		categories.add(CHANGE_EVENT_CATEGORY);
		// At most 100 events of this category are fetched per call; the other criteria are left
		// null, and any remaining events wait for a later call.
		return changeEventService.findByQuery(categories, null, null, null, false, null, null, 100);
	}

	/**
	 * The handler ignores the progress map it receives and resets items one stream at a time; the
	 * stored stream keys decide which streams are visited.
	 */
	public void resetMigrationItemStatusForAllStreams(final String migratorId, final boolean failedOnly, final boolean forceItemMigration, MigratorStreamProgressManager progressManager) throws TeamRepositoryException {		
		progressManager.processEachStreamProgress(new MigratorStreamProgressManager.StreamProgressHandler() {
			@Override
			public void handle(String streamUUID, Map<String, MigratorStreamProgress> streamProgressByMigratorId) throws TeamRepositoryException {
				resetMigrationItemStatus(streamUUID, migratorId, failedOnly, forceItemMigration);
			}
		});	
	}	
	
	/**
	 * Builds one data query over the migration table that selects only item IDs, then resets each
	 * matching item individually.
	 */
	private void resetMigrationItemStatus(String streamKey, String migratorId, boolean failedOnly, final boolean forceItemMigration) throws TeamRepositoryException {
		if (migratorId == null) {
			throw new IllegalArgumentException("'migratorId' parameter can not be NULL");
		}
		
		// Converts the key back to a stream UUID; NON_STREAM yields null, so the configuration
		// condition is skipped and items in every configuration match.
		String streamUUID = MigratorStreamProgressManager.getStreamValueOfKey(streamKey);

		QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel> helper = new QueryDataHelper<BaseMigrationItemQueryModel.MigrationItemQueryModel>(queryService, BaseMigrationItemQueryModel.MigrationItemQueryModel.ROOT);
		
		ISelectionElement[] selectors = new ISelectionElement[]{ helper.model().itemId() };
		// Each addParameter directly follows the condition that created its argument placeholder,
		// so values stay in placeholder order: migratorId first, then the stream UUID.
		helper._and(helper.model().migratorId()._eq(helper.query().newStringArg()));
		helper.addParameter(migratorId);
		
		if (streamUUID != null) {
			helper._and(helper.model().configuration().itemId()._eq(helper.query().newUUIDArg()));
			helper.addParameter(UUID.valueOf(streamUUID));
		}
		
		// Status is stored as the enum ordinal, so ERROR compares as 2; reordering
		// IMigrationItem.Status would change which rows match.
		if (failedOnly) {
			helper._and(helper.model().status()._eq(Integer.valueOf(IMigrationItem.Status.ERROR.ordinal())));
		}
		
		// An AtomicLong gives the anonymous collector a mutable counter it can capture; it counts
		// the rows passed to handleRow, which are the items reset.
		final AtomicLong rowsChanged = new AtomicLong(0);
	
		helper.executeDataQuery(selectors, new QueryDataHelper.DataQueryCollector() {
			@Override
			public void handleRow(IDataRow row) {
				try {
					rowsChanged.incrementAndGet();
					
					resetMigrationItemStatus(row.getUUID(0), forceItemMigration);
				} catch (TeamRepositoryException e) {
					// The checked exception from fetching or saving an item is rethrown wrapped in
					// a RuntimeException.
					throw new RuntimeException(e);
				}
			}
		});

		ArtifactMigratorUtil.ASYNC_MIGRATION_LOGGER.info(new StringBuilder().append("Updated [").append(rowsChanged).append("] rows in migration table for migratorId [").append(migratorId).append("] streamUUID [").append(streamUUID).append("] failedOnly [").append(failedOnly).append("] force migration[").append(forceItemMigration).append("]").toString());		
	}
	
	/**
	 * Edits the working copy of the fully fetched item and saves it. Clearing the migrated flag
	 * returns the item to pending. Without force the status is left as it was, so RETRY leaves an
	 * ERROR item in ERROR status but pending again.
	 */
	private void resetMigrationItemStatus(UUID migrationItemUUID, boolean forceItemMigration) throws TeamRepositoryException {				
		IMigrationItemHandle migrationItemHandle = (IMigrationItemHandle) IMigrationItem.ITEM_TYPE.createItemHandle(migrationItemUUID, null);
		IMigrationItem migrationItem = (IMigrationItem) itemService.fetchItem(migrationItemHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		
		migrationItem.setMigrated(false);
		
		if (forceItemMigration) {
			migrationItem.setStatus(IMigrationItem.Status.FORCE.ordinal());
		}
		
		itemService.saveItem(migrationItem);
	}	
}
