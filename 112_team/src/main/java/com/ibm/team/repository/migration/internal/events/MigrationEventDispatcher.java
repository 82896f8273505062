/*
 * Broadcasts migration progress, warnings and errors from the import, export, verification and
 * blackboard phases to every registered listener. All state is one shared listener list: add and
 * remove change it, and each fire or log method walks it by index, calling the listener method
 * that matches its event with the arguments unchanged. Listeners are called one after another on
 * the caller's thread, in registration order, and the first listener exception stops delivery for
 * that event. Nothing here pairs begin and end events, checks arguments or filters events, so the
 * order and pairing of calls is up to the migration code that fires them.
 */
package com.ibm.team.repository.migration.internal.events;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.stats.ItemTypeStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Holds no per-event state; the only thing that changes between calls is the listener list, so one
 * event's outcome never depends on an earlier event.
 */
public class MigrationEventDispatcher {

	/**
	 * Callers share this one instance; the constructor is private, so no other dispatcher can be
	 * made from outside the class and every listener lands in one list.
	 */
	public static MigrationEventDispatcher INSTANCE = new MigrationEventDispatcher();

	/**
	 * Listeners in registration order; a duplicate, as judged by equals, is never stored twice,
	 * and nothing here locks the list.
	 */
	private List<IMigrationEventListener> repositoryMigrationEventListeners = new ArrayList<IMigrationEventListener>();

	/**
	 * Private so that INSTANCE is the only dispatcher created from outside the class.
	 */
	private MigrationEventDispatcher() {
	}

	/**
	 * Registers a listener to get every later event; the listener must not be null, because each
	 * fire method calls every stored entry directly.
	 */
	public void addRepositoryImportExportListener(IMigrationEventListener migrationEventListener) {
		// The contains check uses equals, so adding the same listener twice is a no-op and it
		// still gets each event once, not twice.
		if (!repositoryMigrationEventListeners.contains(migrationEventListener)) {
			repositoryMigrationEventListeners.add(migrationEventListener);
		}
	}

	/**
	 * Removes the first entry equal to the argument; removing a listener that was never added
	 * changes nothing and throws nothing.
	 */
	public void removeRepositoryImportExportListener(IMigrationEventListener migrationEventListener) {
		repositoryMigrationEventListeners.remove(migrationEventListener);
	}

	/**
	 * Every fire method uses the loop shown here. The list size is read again on each pass, so
	 * changes a listener makes during a callback affect the same dispatch. With listeners [A, B,
	 * C], if A removes itself, the list becomes [B, C] and the index moves to 1, so C is called
	 * and B misses this event. If A adds D instead, the size becomes 4 and D gets this event too.
	 */
	public void fireBeginExportEvent(String exportType) {
		// An exception from any listener leaves the loop at once, so later listeners miss the
		// event and the exception reaches the caller.
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportEvent(exportType);
		}
	}
	
	/**
	 * The count goes to listeners as given; zero or a negative number is not rejected here.
	 */
	public void fireBeginMoveVersionRowEvent(String itemTypeName, int numItems) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginMoveVersionRowEvent(itemTypeName, numItems);
		}
	}

	/**
	 * Carries no item type, so a listener that needs one must remember it from the matching begin
	 * event.
	 */
	public void fireEndMoveVersionRowEvent() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndMoveVersionRowEvent();
		}
	}

	/**
	 * The namespace URI is forwarded unchanged; the matching end event is expected to carry the
	 * same value so listeners can match the two.
	 */
	public void fireBeginLoadPremappedConfigurationsEvent(String namespaceUri) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginLoadPremappedConfigurationsEvent(namespaceUri);
		}
	}

	/**
	 * Fired with the same namespace URI as its begin event; the dispatcher does not check that a
	 * begin came first.
	 */
	public void fireEndLoadPremappedConfigurationsEvent(String namespaceUri) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndLoadPremappedConfigurationsEvent(namespaceUri);
		}
	}

	/**
	 * Carries no arguments, so listeners can only mark the time or phase; the end call must come
	 * from the migration code.
	 */
	public void fireBeginCreateIndexes() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginCreateIndexes();
		}
	}

	/**
	 * Closes the index-creation phase opened by fireBeginCreateIndexes; nothing stops it from
	 * being fired twice.
	 */
	public void fireEndCreateIndexes() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndCreateIndexes();
		}
	}

	/**
	 * The dispatcher name drops the Event suffix that the listener method carries; both refer to
	 * the same event.
	 */
	public void fireBeginPreExport(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginPreExportEvent(namespaceURI);
		}
	}

	/**
	 * The status is passed by reference to every listener, so a listener reads the same IStatus
	 * object the caller built, not a copy made here.
	 */
	public void fireEndPreExport(String namespaceURI, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndPreExportEvent(namespaceURI, status);
		}
	}

	/**
	 * Unpacks the item type into two strings, so listeners never get the IItemType object itself.
	 */
	public void fireItemTypeSkippedEvent(IItemType itemType) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			// Both getters run once per listener, inside the loop. With no listeners the item type
			// is never touched, so a null argument goes unnoticed; with one listener or more, a
			// null item type throws NullPointerException before any listener is called.
			migrationEventListener.fireItemTypeSkippedEvent(itemType.getNamespaceURI(), itemType.getName());
		}
	}

	/**
	 * The success flag goes through unchanged; deciding between true and false is left to the
	 * caller.
	 */
	public void fireEndExportEvent(boolean success) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportEvent(success);
		}
	}

	/**
	 * Names the type by namespace URI and type name, unlike the item-level events below, which
	 * take only the type name.
	 */
	public void fireBeginExportItemTypeEvent(String namespaceUri, String itemTypeName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportItemTypeEvent(namespaceUri, itemTypeName);
		}
	}

	/**
	 * Expected to be fired with the same namespace URI and type name as the matching begin event.
	 */
	public void fireEndExportItemTypeEvent(String namespaceUri, String itemTypeName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportItemTypeEvent(namespaceUri, itemTypeName);
		}
	}

	/**
	 * Works per item: the item id goes along with the type name, and both are forwarded as plain
	 * strings.
	 */
	public void fireBeginExportItemEvent(String itemTypeName, String itemId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportItemEvent(itemTypeName, itemId);
		}
	}

	/**
	 * Pairs with fireBeginExportItemEvent by the same type name and item id; it sends no outcome,
	 * so failures come through the separate error events.
	 */
	public void fireEndExportItemEvent(String itemTypeName, String itemId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportItemEvent(itemTypeName, itemId);
		}
	}

	/**
	 * A finer step than the item event: it marks work on one state of an item under the same type
	 * name and id.
	 */
	public void fireBeginExportItemStateEvent(String itemTypeName, String itemId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportItemStateEvent(itemTypeName, itemId);
		}
	}

	/**
	 * Closes the state step for the given item; listeners match it to its begin event by the two
	 * strings.
	 */
	public void fireEndExportItemStateEvent(String itemTypeName, String itemId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportItemStateEvent(itemTypeName, itemId);
		}
	}

	/**
	 * Takes the archive file name given by the caller; this method neither opens nor checks it.
	 */
	public void fireBeginImportEvent(String tarFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginImportEvent(tarFileName);
		}
	}

	/**
	 * Passes the item handle itself rather than strings, so listeners can read whatever the handle
	 * exposes.
	 */
	public void fireItemSkippedEvent(IDynamicItemHandle handle) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireItemSkippedEvent(handle);
		}
	}

	/**
	 * The amount is forwarded as given; no running total is kept here, so listeners that want a
	 * sum must add up the calls themselves.
	 */
	public void fireSkippedExportHistoricalStates(String itemTypeName, int amount) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireSkippedExportHistoricalStates(itemTypeName, amount);
		}
	}

	/**
	 * Sends a predicted count ahead of the work; nothing here compares it with the items actually
	 * processed later.
	 */
	public void firePredictedNumItemsOfTypeEvent(String itemTypeName, int numItems) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.firePredictedNumItemsOfTypeEvent(itemTypeName, numItems);
		}
	}

	/**
	 * Import events work per handle, unlike export events, which name items by type name and id.
	 */
	public void fireBeginImportItemEvent(IDynamicItemHandle handle) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginImportItemEvent(handle);
		}
	}

	/**
	 * Fired with the same handle as the begin event; there is no success flag, since import
	 * failures use fireImportItemError.
	 */
	public void fireEndImportItemEvent(IDynamicItemHandle handle) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndImportItemEvent(handle);
		}
	}

	/**
	 * Content is named by id alone, and the begin and end events share that id.
	 */
	public void fireBeginSaveContentToTempDirEvent(String contentId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginSaveContentToTempDirEvent(contentId);
		}
	}

	/**
	 * Ends the save step for the given content id; a failed save is reported through the error
	 * events, not here.
	 */
	public void fireEndSaveContentToTempDirEvent(String contentId) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndSaveContentToTempDirEvent(contentId);
		}
	}

	/**
	 * Takes no arguments and reports no outcome, unlike fireEndExportEvent, which carries a
	 * success flag.
	 */
	public void fireEndImportEvent() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndImportEvent();
		}
	}

	/**
	 * Begins the index rebuild phase; its failure is reported apart, by fireRebuildIndexError.
	 */
	public void fireBeginRebuildIndices() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginRebuildIndices();
		}
	}

	/**
	 * Closes the rebuild phase; it is called with no arguments, so listeners cannot tell success
	 * from failure through it.
	 */
	public void fireEndRebuildIndices() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndRebuildIndices();
		}
	}

	/**
	 * Reports a failure for a whole item type; the exception goes to listeners as given and is not
	 * rethrown, so control goes back to the caller unless a listener throws.
	 */
	public void fireRetrieveItemHandlesError(String itemTypeName, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireRetrieveItemHandlesError(itemTypeName, exception);
		}
	}

	/**
	 * Like the handle error, but for one item named by id.
	 */
	public void fireRetrieveItemError(String itemId, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireRetrieveItemError(itemId, exception);
		}
	}

	/**
	 * Reports a content read failure by content id; whether the migration goes on afterwards is up
	 * to the caller.
	 */
	public void fireRetrieveContentError(String contentId, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireRetrieveContentError(contentId, exception);
		}
	}

	/**
	 * Reports a failure to write an item into the archive, with the item id and the cause.
	 */
	public void fireSaveItemIntoArchiveError(String itemId, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireSaveItemIntoArchiveError(itemId, exception);
		}
	}	

	/**
	 * Takes the handle rather than an id, matching the other import-side events.
	 */
	public void fireImportItemError(IDynamicItemHandle handle, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireImportItemError(handle, exception);
		}
	}

	/**
	 * Carries only the exception, as repository metadata has no item id to report.
	 */
	public void fireImportRepositoryMetadataError(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireImportRepositoryMetadataError(exception);
		}
	}

	/**
	 * Reports an archive read failure tied to one item id.
	 */
	public void fireCannotReadArchiveError(String itemId, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireCannotReadArchiveError(itemId, exception);
		}
	}	

	/**
	 * Listeners get a message this method looks up itself, not one from the caller, along with the
	 * exception.
	 */
	public void fireMarshallingError(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			// The lookup runs again for each listener, so every listener gets the message for the
			// same key; with no listeners no lookup is made.
			migrationEventListener.fireMarshallingError(Messages.getServerString("MigrationEventDispatcher.ErrorMarshallingItem"), exception); //$NON-NLS-1$
		}
	}
	
	/**
	 * Passes the whole item and the property name, so listeners can report the truncated value in
	 * context.
	 */
	public void fireItemTruncated(IItem item, String propertyName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireItemTruncated(item, propertyName);
		}
	}

	/**
	 * The message and exception both come from the caller; nothing here localizes the message or
	 * adds to it.
	 */
	public void fireMigrationHandlerError(String message, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireMigrationHandlerError(message, exception);
		}
	}
	
	/**
	 * Same form as the handler error: a caller message and an exception, forwarded unchanged.
	 */
	public void fireInitializeMappingError(String message, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireInitializeMappingError(message, exception);
		}
	}	
	
	/**
	 * Carries only the exception; it may come between fireBeginRebuildIndices and
	 * fireEndRebuildIndices or stand alone.
	 */
	public void fireRebuildIndexError(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireRebuildIndexError(exception);
		}
	}	

	/**
	 * A warning with a caller-built message and no exception.
	 */
	public void firePossibleSchemaChange(String message) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.firePossibleSchemaChange(message);
		}
	}

	/**
	 * Opens the deferred-item phase as a whole; the per-type begin and end events are expected to
	 * come inside it.
	 */
	public void fireBeginImportingDeferredItems() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginImportingDeferredItems();
		}
	}

	/**
	 * Marks one type's deferred work by namespace URI, nested inside the outer deferred phase.
	 */
	public void fireBeginImportingDeferredItemsForItemType(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginImportingDeferredItemsForItemType(namespaceURI);
		}
	}

	/**
	 * Same namespace URI as the matching per-type begin event.
	 */
	public void fireEndImportingDeferredItemsForItemType(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndImportingDeferredItemsForItemType(namespaceURI);
		}
	}

	/**
	 * Closes the outer deferred phase; it does not check that every per-type begin has been
	 * closed.
	 */
	public void fireEndImportingDeferredItems() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndImportingDeferredItems();
		}
	}

	/**
	 * A phase-level deferred failure, carrying no handle.
	 */
	public void fireErrorProcessingDeferredItems(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorProcessingDeferredItems(exception);
		}
	}

	/**
	 * A per-item deferred failure, with the handle and the cause.
	 */
	public void fireErrorImportingDeferredItem(IDynamicItemHandle handle, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorImportingDeferredItem(handle, exception);
		}
	}

	/**
	 * As with the pre-export pair, the listener method adds an Event suffix.
	 */
	public void fireBeginPreImport(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginPreImportEvent(namespaceURI);
		}
	}

	/**
	 * The status object is forwarded as is, letting listeners log the outcome of the pre-import
	 * step.
	 */
	public void fireEndPreImport(String namespaceURI, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndPreImportEvent(namespaceURI, status);
		}
	}

	/**
	 * Bridge events pass the handler object rather than a namespace URI, unlike the plain
	 * pre-import events.
	 */
	public void fireBeginBridgePreImport(IMigrationHandler migrationHandler) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginBridgePreImportEvent(migrationHandler);
		}
	}

	/**
	 * Matches fireBeginBridgePreImport by the same handler object and adds its status.
	 */
	public void fireEndBridgePreImport(IMigrationHandler migrationHandler, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndBridgePreImportEvent(migrationHandler, status);
		}
	}

	/**
	 * Post-import is named by namespace URI, the same way as the pre-import events.
	 */
	public void fireBeginPostImport(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginPostImport(namespaceURI);
		}
	}
	
	/**
	 * The bridge version of post-import, identified by the handler object.
	 */
	public void fireBeginBridgePostImport(IMigrationHandler migrationHandler) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginBridgePostImport(migrationHandler);
		}
	}

	/**
	 * Closes the namespace's post-import step with the caller's status; a missing begin is not
	 * detected here.
	 */
	public void fireEndPostImport(String namespaceURI, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndPostImport(namespaceURI, status);
		}
	}
	
	/**
	 * Pairs with fireBeginBridgePostImport by the same handler, with the outcome status.
	 */
	public void fireEndBridgePostImport(IMigrationHandler migrationHandler, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndBridgePostImport(migrationHandler, status);
		}
	}

	/**
	 * Names a post step that follows adding tables, keyed by namespace URI.
	 */
	public void fireBeginPostAddTables(String namespaceURI) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginPostAddTables(namespaceURI);
		}
	}

	/**
	 * Carries the status of the post-add-tables step for the same namespace URI.
	 */
	public void fireEndPostAddTables(String namespaceURI, IStatus status) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndPostAddTables(namespaceURI, status);
		}
	}

	/**
	 * Reports a failure to remove the migration data store; it may come apart from the delete
	 * begin and end events.
	 */
	public void fireRemovingMigrationDataStoreError(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireRemovingMigrationDataStoreError(exception);
		}
	}

	/**
	 * Reports a raw-data export failure with only the exception, not the handler that
	 * fireBeginExportingRawData receives.
	 */
	public void fireErrorExportingRawData(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorExportingRawData(exception);
		}
	}

	/**
	 * Both strings are forwarded unchanged; listeners report which exported file is missing for
	 * which id.
	 */
	public void fireExportedDataFileNotPresent(String id, String fileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireExportedDataFileNotPresent(id, fileName);
		}
	}

	/**
	 * Maps to the listener method spelled fireInvalidContributorReference; the message is
	 * forwarded unchanged.
	 */
	public void fireInvalidContributorRef(String message) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireInvalidContributorReference(message);
		}
	}

	/**
	 * Keyed by the tar file path, which the end and error events reuse.
	 */
	public void fireBeginReadTarEvent(String tarFilePath) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginReadTarEvent(tarFilePath);
		}
	}

	/**
	 * Same path as the begin event; failures use fireReadTarErrorEvent instead.
	 */
	public void fireEndReadTarEvent(String tarFilePath) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndReadTarEvent(tarFilePath);
		}
	}

	/**
	 * Carries the path and the cause; it does not itself end the read phase, so listeners get no
	 * end event from it.
	 */
	public void fireReadTarErrorEvent(String tarFilePath, Exception t) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireReadTarErrorEvent(tarFilePath, t);
		}
	}

	/**
	 * The elapsed value goes through unchanged as a long; no unit conversion or measuring is done
	 * here.
	 */
	public void fireEndReplaceContribReferenceEvent(long timeToReplaceInvalidContribs) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndReplaceContribReferenceEvent(timeToReplaceInvalidContribs);
		}
	}

	/**
	 * The success flag covers the whole migration, apart from the export-only and import-only end
	 * events.
	 */
	public void fireEndMigrationEvent(boolean success){
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndMigrationEvent(success);
		}
	}
	
	/**
	 * Opens export validation as a whole; the per-component events nest inside it.
	 */
	public void fireBeginExportValidationEvent() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportValidationEvent();
		}
	}
	
	/**
	 * Marks validation of one component by name.
	 */
	public void fireBeginExportValidationEventForComponent(String componentName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportValidationEventForComponent(componentName);
		}
	}

	/**
	 * Closes overall validation; it has no outcome flag, as validation errors come through their
	 * own events.
	 */
	public void fireEndExportValidationEvent() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportValidationEvent();
		}
	}
	
	/**
	 * Same component name as the matching begin event.
	 */
	public void fireEndExportValidationEventForComponent(String componentName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportValidationEventForComponent(componentName);
		}
	}

	/**
	 * Reports a version problem for the given component name alone, with no other detail.
	 */
	public void firePackageVersionErrorEvent(String componentName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.firePackageVersionErrorEvent(componentName);
		}
	}

	/**
	 * Maps to the listener method ending in Event; it carries only the exception.
	 */
	public void fireErrorImportingRawData(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorImportingRawDataEvent(exception);
		}
	}

	/**
	 * A validation error naming both the package and the item type that was skipped.
	 */
	public void fireItemTypeSkippedValidationErrorEvent(String packageName, String itemTypeName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireItemTypeSkippedValidationErrorEvent(packageName, itemTypeName);
		}
	}

	/**
	 * Passes both stat objects so listeners can compare the database figures with the exported
	 * ones themselves; nothing is compared here.
	 */
	public void fireDifferentItemTypeStatValidationErrorEvent(ItemTypeStat dbItemTypeStat, ItemTypeStat exportItemTypeStat) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireDifferentItemTypeStatValidationErrorEvent(dbItemTypeStat, exportItemTypeStat);
		}
	}

	/**
	 * Reports a failure while choosing item types for deferred import, apart from the per-item
	 * deferred errors.
	 */
	public void fireErrorProcessingItemTypesForDeferredImportEvent(Exception e) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorProcessingItemTypesForDeferredImportEvent(e);
		}
	}

	/**
	 * The same map reference goes to every listener, so a change one listener makes to it is seen
	 * by the listeners after it.
	 */
	public void logExportModelVersions(Map<String, String> exportModelVersions) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.logExportModelVersions(exportModelVersions);
		}
	}

	/**
	 * The three collections are passed by reference to each listener in turn; this method reads
	 * none of them itself.
	 */
	public void logMigrationHandlersUsed(Map<String, IMigrationHandler> namespaceURIToMigrationHandler, List<IMigrationHandler> bridgeMigrationHandlers, List<IDataMigrationHandler> dataMigrationHandlers) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.logMigrationHandlersUsed(namespaceURIToMigrationHandler, bridgeMigrationHandlers, dataMigrationHandlers);
		}
	}

	/**
	 * Maps to the listener's logErrorStartingMigrationHandler, so listeners handle it as a log
	 * call.
	 */
	public void fireErrorStartingMigrationHandlerEvent(IMigrationHandler migrationHandler, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.logErrorStartingMigrationHandler(migrationHandler, exception);
		}		
	}

	/**
	 * The data-handler version of the start error, mapped to logErrorStartingDataMigrationHandler.
	 */
	public void fireErrorStartingDataMigrationHandlerEvent(IDataMigrationHandler migrationHandler, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.logErrorStartingDataMigrationHandler(migrationHandler, exception);
		}
	}

	/**
	 * Error level; the Warn version below takes the same arguments and differs only in which
	 * listener method is called.
	 */
	public void fireDataMigrationHandlerForComponentNotPresentError(String componentId, String exportFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireDataMigrationHandlerForComponentNotPresentError(componentId, exportFileName);
		}
	}

	/**
	 * Warning counterpart of the error above, with the component id and export file name forwarded
	 * the same way.
	 */
	public void fireDataMigrationHandlerForComponentNotPresentWarn(String componentId, String exportFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireDataMigrationHandlerForComponentNotPresentWarn(componentId, exportFileName);
		}
	}

	/**
	 * Keyed by component id and export file name, which the end event repeats.
	 */
	public void fireBeginImportingData(String componentId, String exportFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginImportingData(componentId, exportFileName);
		}
	}

	/**
	 * Closes the data import for the same component and file.
	 */
	public void fireEndImportingData(String componentId, String exportFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndImportingData(componentId, exportFileName);
		}
	}

	/**
	 * Reports a failed deletion by handle and cause.
	 */
	public void fireErrorDeletingItem(IDynamicItemHandle handle, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorDeletingItem(handle, exception);
		}
	}

	/**
	 * Reports a failure to read whether an item was deleted, kept apart from the delete failure
	 * itself.
	 */
	public void fireErrorRetrievingDeletionStatus(IDynamicItemHandle handle, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorRetrievingDeletionStatus(handle, exception);
		}
	}

	/**
	 * Reports an exception raised while deciding whether to import the given handle.
	 */
	public void fireErrorInShouldImportEvent(IDynamicItemHandle handle, Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorInShouldImportEvent(handle, exception);
		}
	}

	/**
	 * Archive-level failure with no file name; compare fireReadTarErrorEvent, which carries a
	 * path.
	 */
	public void fireErrorOpeningArchiveFile(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorOpeningArchiveFile(exception);
		}
	}

	/**
	 * Carries only the exception from setting up export metadata.
	 */
	public void fireErrorInitializingExportMetadata(Exception exception) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorInitializingExportMetadata(exception);
		}
	}

	/**
	 * Opens the data-store deletion phase; the removal error event can report failure apart from
	 * it.
	 */
	public void fireBeginDeletingMigrationDataStore() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginDeletingMigrationDataStore();
		}
	}

	/**
	 * Closes deletion with no outcome value.
	 */
	public void fireEndDeletingMigrationDataStore() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndDeletingMigrationDataStore();
		}
	}

	/**
	 * Only a begin event for verification exists in this class; verifier output goes through
	 * fireVerifierInfoMessage.
	 */
	public void fireBeginVerifyingRepository() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginVerifyingRepository();
		}
	}

	/**
	 * Passes the data handler object, so listeners can tell which handler is exporting.
	 */
	public void fireBeginExportingRawData(IDataMigrationHandler migrationHandler) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginExportingRawData(migrationHandler);
		}
	}

	/**
	 * Same handler object as the begin event; raw-data export failures use
	 * fireErrorExportingRawData.
	 */
	public void fireEndExportingRawData(IDataMigrationHandler migrationHandler) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndExportingRawData(migrationHandler);
		}		
	}

	/**
	 * Names the tar file where reading stopped before the data was expected to end.
	 */
	public void firePrematureEndOfFileFoundErrorEvent(String tarFileName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.firePrematureEndOfFileFoundErrorEvent(tarFileName);
		}	
	}

	/**
	 * Opens change-event post-processing; errors come through either overload below.
	 */
	public void fireBeginPostProcessChangeEvents() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginPostProcessChangeEvents();
		}		
	}

	/**
	 * The overload with a Throwable for failures that have a cause; listeners get both values.
	 */
	public void fireErrorPostProcessingChangeEvents(String message, Throwable throwable) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorPostProcessingChangeEvents(message, throwable);
		}		
		
	}
	/**
	 * The overload for a failure with no cause; a different listener method is called than for the
	 * version with a Throwable.
	 */
	public void fireErrorPostProcessingChangeEvents(String message) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorPostProcessingChangeEvents(message);
		}		
		
	}

	/**
	 * Closes change-event post-processing without an outcome value.
	 */
	public void fireEndPostProcessChangeEvents() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndPostProcessChangeEvents();
		}		
	}

	/**
	 * An information-level message for verification, forwarded unchanged.
	 */
	public void fireVerifierInfoMessage(String message){
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireVerifierInfoMessage(message);
		}
	}

	/**
	 * Names the missing item by id and by type path.
	 */
	public void fireItemNotFound(String itemId, String itemTypePath) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireItemNotFound(itemId, itemTypePath);
		}
	}

	/**
	 * Keyed by type name only; no counts are sent with it.
	 */
	public void fireAllItemsNotExportedError(String itemTypeName) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireAllItemsNotExportedError(itemTypeName);
		}		
	}

	/**
	 * Opens the statistics update; failure is reported by fireErrorUpdatingStats.
	 */
	public void fireBeginUpdateStats() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginUpdateStats();
		}		
	}

	/**
	 * Closes the statistics update with no result value.
	 */
	public void fireEndUpdateStats() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndUpdateStats();
		}		
	}

	/**
	 * Takes Throwable, not Exception, so errors as well as exceptions can be reported.
	 */
	public void fireErrorUpdatingStats(Throwable throwable) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorUpdatingStats(throwable);
		}		
	}

	/**
	 * The message describes the conflict as worded by the caller; no handler objects are passed.
	 */
	public void fireErrorMigrationHandlersConflict(String message) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireErrorMigrationHandlersConflict(message);
		}		
	}

	/**
	 * Forwarded to the listener method recordExtraInfo; the only log call here that takes a plain
	 * string.
	 */
	public void logExtraInfo(String message) {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.recordExtraInfo(message);
		}		
	}

	/**
	 * The blackboard read and write events take no arguments; each begin has its own end method.
	 */
	public void fireBeginBlackboardRead() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginBlackboardReadEvent();
		}		
	}

	/**
	 * Closes a read phase; nothing here tracks whether a read is open, so unmatched calls go
	 * straight through.
	 */
	public void fireEndBlackboardRead() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndBlackboardReadEvent();
		}		
	}

	/**
	 * Opens a blackboard write phase, paired with fireEndBlackboardWrite.
	 */
	public void fireBeginBlackboardWrite() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireBeginBlackboardWriteEvent();
		}		
	}

	/**
	 * Closes a write phase; like its begin event it calls the listener method with the Event
	 * suffix.
	 */
	public void fireEndBlackboardWrite() {
		for (int i = 0; i < repositoryMigrationEventListeners.size(); i++) {
			IMigrationEventListener migrationEventListener = repositoryMigrationEventListeners.get(i);
			migrationEventListener.fireEndBlackboardWriteEvent();
		}		
	}
}
