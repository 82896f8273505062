/*
 * Collects export progress and statistics by listening to migration export events, writing log
 * messages and keeping counts in one shared instance. A run starts with fireBeginExportEvent,
 * which creates the per-namespace stat maps and records the start time. Each item type is
 * bracketed by begin and end item-type events, and the per-item and per-state events between them
 * update counters that the end event freezes into an ItemTypeStat. fireEndExportEvent logs the
 * totals and a per-type summary, error events bump separate counters that callers read through the
 * getters, and getExportItemTypeStat lets validation compare exported counts per type.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

public class ExportStats extends AbstractMigrationEventListener {

	/**
	 * Single shared instance; because the constructor is private, this is the only place it is
	 * built.
	 */
	public static ExportStats INSTANCE = new ExportStats();
	
	/**
	 * Filled by fireEndExportItemTypeEvent; a second stat for the same namespace and type name
	 * replaces the first.
	 */
	private Map<String, Map<String, ItemTypeStat>> exportStatsMap; // namespace to item type name to stat map
	/**
	 * Each skip event appends to the list, so a type skipped twice appears twice.
	 */
	private Map<String, List<String>> skippedItemTypesByPackage;   // namespace to item type name
	
	private long startTime = 0;
    private long beginProcessItemTime = 0;
    private long startExportItemTypeTime = 0;
    private long startExportRawDataTime = 0;
    private long previousProgressLogTime = 0;
    /**
     * numberOfItemStates, numberOfItemsOfType and numberOfSkippedStatesOfType are per type and
     * reset in fireBeginExportItemTypeEvent, while numberOfItems, numberOfSkippedStates and the
     * error counters accumulate and are not reset by any method here.
     */
    private long numberOfItemStates = 0;
    private long numberOfItemsOfType = 0;
    /**
     * -1 means no prediction has arrived for the current type; it decides which progress message
     * fireEndExportItemEvent writes.
     */
    private long numberOfPredictedItemsOfType = 0;
    private long numberOfItems = 0;
    private long exportItemErrorCount = 0;
    private long exportContentErrorCount = 0;
    private long exportRawDataErrorCount = 0;
    private long retrieveItemHandlesErrorCount = 0;
    private long retrieveItemNotFoundErrorCount = 0;
    private long saveItemIntoArchiveErrorCount = 0;
    private long generalExportErrorCount = 0;
    private long numberOfSkippedStates = 0;
    private long numberOfSkippedStatesOfType = 0;
    private long validateItemsStateTime = 0;
	
	private ExportStats() {
		// Registers this instance with the Eclipse platform log, which happens once, when INSTANCE
		// is initialized.
		Platform.addLogListener(this);
	}
	
	@Override
	public void fireBeginExportEvent(String exportType) {
		// The maps exist only after this call, so every type-level event and getExportItemTypeStat
		// needs fireBeginExportEvent to have run first; calling it again discards the earlier
		// per-type stats.
		this.exportStatsMap = new HashMap<String, Map<String, ItemTypeStat>>(20);
		this.skippedItemTypesByPackage = new HashMap<String, List<String>>(20);
		this.startTime = now();
		logInfo(""); //$NON-NLS-1$
		
		String message = constructExportTypeMessage(exportType);
		
		logInfo(message); 
		logInfo(""); //$NON-NLS-1$		
	}
	
	/**
	 * Maps the four known export kinds to localized headings and returns null for any other value;
	 * calling equals on exportType means a null kind throws NullPointerException.
	 */
	private String constructExportTypeMessage(String exportType) {
		
		if (exportType.equals("fullOfflineExport")) { //$NON-NLS-1$
			return Messages.getServerString("_NoId.ExportStats.ExportingInOfflineMode"); //$NON-NLS-1$
		}
		else if (exportType.equals("initialOnlineExport")) { //$NON-NLS-1$
			return Messages.getServerString("_NoId.ExportStats.ExportingItemsFromALiveRepo"); //$NON-NLS-1$
		}
		else if (exportType.equals("incrementalOnlineExport")) { //$NON-NLS-1$
			return Messages.getServerString("_NoId.ExportStats.ExportingItemsChangedAfterInitialExport"); //$NON-NLS-1$
		}
		else if (exportType.equals("incrementalOfflineExport")) { //$NON-NLS-1$
			return Messages.getServerString("_NoId.ExportStats.ExportingFinalIncrementInOfflineMode"); //$NON-NLS-1$
		}
		
		return null;
	}
	
	@Override
	public void fireBeginExportItemTypeEvent(String namespaceUri, String itemTypeName) {
		//create packageStat if does not exists
		if(!this.exportStatsMap.containsKey(namespaceUri)) {
			Map<String, ItemTypeStat> exportStatsForPackage = new HashMap<String, ItemTypeStat>(20);
			this.exportStatsMap.put(namespaceUri, exportStatsForPackage);
		}
		
		// Per-type counters restart here so the end event reports only this type, and the
		// prediction goes back to the unknown marker.
		this.numberOfItemsOfType = 0;
		this.numberOfItemStates = 0;
		this.numberOfSkippedStatesOfType = 0;
		this.numberOfPredictedItemsOfType = -1;
		// Starting the progress clock here means the first progress line of a type appears only
		// after a full LOG_PERIOD.
		this.previousProgressLogTime = now();
		this.startExportItemTypeTime = now();
		
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
		String message = NLS.bind(pattern, namespaceUri, itemTypeName);
		
		logInfo(message);
	}
	
	@Override
	public void fireItemTypeSkippedEvent(String namespaceUri, String itemTypeName) {

		List<String> itemTypeNames = this.skippedItemTypesByPackage.get(namespaceUri);
		if (itemTypeNames == null) {
			itemTypeNames = new ArrayList<String>(5);
			this.skippedItemTypesByPackage.put(namespaceUri, itemTypeNames);
		}
		itemTypeNames.add(itemTypeName);
	}
	
	@Override
	public void fireBeginExportItemEvent(String itemTypeName, String itemId) {
		// Start time for the slow-item check in fireEndExportItemEvent; a later begin event
		// overwrites it.
		this.beginProcessItemTime = now();
		
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
		String message = NLS.bind(pattern, itemTypeName, itemId);
		
		logTrace(message);
	}
	
	@Override
	public void fireEndExportItemTypeEvent(String namespaceUri, String itemTypeName) {
		
		// The namespace map looked up below exists only if fireBeginExportItemTypeEvent ran for
		// this namespaceUri in the current export.
		long duration = now() - this.startExportItemTypeTime;
		
		Map<String, ItemTypeStat> exportStatsForPackage = this.exportStatsMap.get(namespaceUri);
		
		// Snapshots the per-type counters gathered since the matching begin event.
		ItemTypeStat exportItemTypeStat = new ItemTypeStat();
		exportItemTypeStat.setItemType(itemTypeName);
		exportItemTypeStat.setItemCount(numberOfItemsOfType);
		exportItemTypeStat.setItemStatesCount(numberOfItemStates);
		exportItemTypeStat.setItemStatesSkippedCount(numberOfSkippedStatesOfType);
		exportItemTypeStat.setDuration(duration);
		
		exportStatsForPackage.put(itemTypeName, exportItemTypeStat);
		
		logExportItemTypeStat(exportItemTypeStat);
	}
	
	private void logExportItemTypeStat(ItemTypeStat itemTypeStats) {
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportingItemsInDuration");		 //$NON-NLS-1$
		// Binds the live numberOfItemsOfType field, which matches the stat's item count because
		// this runs right after the snapshot.
		String message = NLS.bind(pattern, numberOfItemsOfType, itemTypeStats.getItemTypeName(), itemTypeStats.getDuration());
		
		logExtraInfo(message + "\n"); //$NON-NLS-1$
	}
	
	@Override
	public void fireEndExportItemStateEvent(String itemTypeName, String itemId) {
		// Counted apart from items so the per-type stat can report item states and items
		// separately.
		this.numberOfItemStates += 1;
	}
	
	@Override
	public void fireBeginExportingRawData(IDataMigrationHandler migrationHandler) {
		this.startExportRawDataTime = now();
		
		String name = getName(migrationHandler);
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportingRawData");		 //$NON-NLS-1$
		String message = NLS.bind(pattern, name);
		
		logInfo(message);		
	}
	
	@Override
	public void fireEndExportingRawData(IDataMigrationHandler migrationHandler) {
		// Elapsed time since fireBeginExportingRawData; the two calls must pair up, since a single
		// start field is shared.
		long duration = now() - this.startExportRawDataTime;

		String name = getName(migrationHandler);
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportRawDataStat");		 //$NON-NLS-1$
		String message = NLS.bind(pattern, name, duration);
		
		logExtraInfo(message + "\n"); //$NON-NLS-1$
	}
	
	@Override
	public void fireEndExportItemEvent(String itemTypeName, String itemId) {
		// Both the per-type total and the run-wide total rise by one for each finished item.
		this.numberOfItemsOfType += 1;
		this.numberOfItems += 1;
		long now = now();
		
		// Items that took more than 20000 since their begin event get an extra message: a begin at
		// 1000 and an end at 22000 gives 21000 and is logged, while exactly 20000 is not, because
		// the test is strict.
		long duration = now - this.beginProcessItemTime;
		if(duration > 20000L) {
			String pattern = Messages.getServerString("_NoId.ExportStats.ExportTookMoreThanMinimumDuration");	 //$NON-NLS-1$
			String message = NLS.bind(pattern, 20000L, itemTypeName, itemId, duration);
			
			logExtraInfo(message);
		}
		
		
		// Progress is throttled: a line is written only once at least LOG_PERIOD has passed since
		// the last one, and the clock then restarts from this item's end time.
		long logDuration = now - this.previousProgressLogTime;
		if(logDuration >= ExportStats.LOG_PERIOD) {
			String message;
			// With a prediction the message shows the done and expected counts, for example 500
			// and 2000; without one it shows only the done count.
			if(this.numberOfPredictedItemsOfType == -1) { //unknown predicted items of this type
				String pattern = Messages.getServerString("_NoId.ExportStats.ExportProgressWithoutTotalItems");				 //$NON-NLS-1$
				message = NLS.bind(pattern, this.numberOfItemsOfType);
			}
			else {
				String pattern = Messages.getServerString("_NoId.ExportStats.ExportProgress");				 //$NON-NLS-1$
				message = NLS.bind(pattern, this.numberOfItemsOfType, this.numberOfPredictedItemsOfType);
			}
			
			logInfo(message);
			
			this.previousProgressLogTime = now;
		}
		
		String pattern = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
		String message = NLS.bind(pattern, itemTypeName, itemId);

		logTrace(message);
	}
	
	@Override
	public void fireEndExportEvent(boolean success) {
		
		// Measured from the start time set in fireBeginExportEvent.
		long totalTimeInMs = now() - this.startTime;

		String pattern = Messages.getServerString("_NoId.ExportStats.NumberOfItemsExportedStat");
		String message = NLS.bind(pattern, this.numberOfItems, totalTimeInMs);
		
		logInfo("\n"); //$NON-NLS-1$
		logInfo(message);
		
		// The skipped-states line appears only when at least one historical state was skipped in
		// the run.
		if(this.numberOfSkippedStates > 0) {
			pattern = Messages.getServerString("ExportStats.NumberOfSkippedHistoricalStatesStat");			 //$NON-NLS-1$
			message = NLS.bind(pattern, this.numberOfSkippedStates);
			logInfo(message);
		}
		logExportStats();
		
		logInfo(""); //$NON-NLS-1$
		
		if(success) {
			logInfo(Messages.getServerString("_NoId.ExportStats.ExportCompletedSuccessfully")); //$NON-NLS-1$
		}
		else {
			// On failure the message points to the log file, whose path is read from a system
			// property and resolved to an absolute path.
			String logFile = System.getProperty("com.ibm.team.repotools.rcp.logFile"); //$NON-NLS-1$
			File file = new File(logFile);
			
			String logFilePath = file.getAbsolutePath();
			
			String failurePattern = Messages.getServerString("ExportStats.ExportFinishedWithErrors"); //$NON-NLS-1$
			String failureMessage = NLS.bind(failurePattern, logFilePath); 
			
			logInfo(failureMessage);
		}
	}
	
	private void logExportStats() {
		// HashMap iteration has no fixed order, so namespaces and types may print in an order
		// unrelated to the order of export.
		for(String namespaceURI: this.exportStatsMap.keySet()) {
			logInfo(namespaceURI);
			Map<String, ItemTypeStat> exportStatsForType = this.exportStatsMap.get(namespaceURI);
			
			if(exportStatsForType != null) {
				for(String itemTypeName: exportStatsForType.keySet()) {
					ItemTypeStat exportStat = exportStatsForType.get(itemTypeName);
					
					// The skip-aware pattern takes a fifth argument, so types with no skipped
					// states use the shorter pattern.
					if (exportStat.getItemStatesSkippedCount() > 0) {
						String pattern = Messages.getServerString("_NoId.ExportStats.ItemTypeStatWithSkips"); //$NON-NLS-1$
						String message = NLS.bind(pattern, itemTypeName, exportStat.getItemCount(), exportStat.getItemStatesCount(), exportStat.getDuration(), exportStat.getItemStatesSkippedCount());
						logInfo("\t" + message); //$NON-NLS-1$
					}
					else {
						String pattern = Messages.getServerString("_NoId.ExportStats.ItemTypeStat"); //$NON-NLS-1$
						String message = NLS.bind(pattern, itemTypeName, exportStat.getItemCount(), exportStat.getItemStatesCount(), exportStat.getDuration());
						logInfo("\t" + message); //$NON-NLS-1$
					}
				}
			}
		}
	}
	
	@Override
	public void fireRetrieveContentError(String contentId, Exception exception) {
		// Each retrieval or save failure bumps its own counter before logging, and the getters at
		// the end expose these counts.
		this.exportContentErrorCount += 1;
		
		logError(contentId, exception);
	}
	
	@Override
	public void fireRetrieveItemError(String itemID, Exception exception) {
		this.exportItemErrorCount += 1;
		
		logError(itemID, exception);
	}
	
	@Override
	public void fireItemNotFound(String itemId, String itemTypePath) {
		// Counted like an error but logged as extra info with a fixed, unlocalized pattern.
		this.retrieveItemNotFoundErrorCount += 1;
		
		String pattern = "Item {0} of type {1} not found"; //$NON-NLS-1$
		String message = NLS.bind(pattern, itemId, itemTypePath);
		
		logExtraInfo(message);
	}
	
	@Override
	public void fireRetrieveItemHandlesError(String itemTypeName, Exception exception) {
		this.retrieveItemHandlesErrorCount += 1;
		
		logError(itemTypeName, exception);
	}
	
	@Override
	public void fireSaveItemIntoArchiveError(String itemId, Exception exception) {
		this.saveItemIntoArchiveErrorCount += 1;
		
		logError(itemId, exception);
	}
	
	@Override
	public void fireErrorExportingRawData(Exception exception) {
		this.exportRawDataErrorCount += 1;
		
		logError(Messages.getServerString("ExportStats.ErrorExportingRawData"), exception); //$NON-NLS-1$
	}
	
	@Override
	public void fireExportedDataFileNotPresent(String id, String fileName) {
		// Logged as an error but changes no counter, so the error getters do not reflect it.
		String pattern = Messages.getServerString("ExportStats.RawDataExportMessage"); //$NON-NLS-1$
		String message = NLS.bind(pattern, id, fileName);
		
		logError(message);
	}
	
	public ItemTypeStat getExportItemTypeStat(String packageNsURI, String itemTypeName) {
		Map<String, ItemTypeStat> itemTypeStats = this.exportStatsMap.get(packageNsURI);
		
		// A missing namespace map means no item type of that package began export in this run,
		// which is thrown as an internal error; a known namespace with an unknown type name
		// returns null instead.
		if(itemTypeStats == null) {
			String pattern = Messages.getServerString("ExportStats.InternalErrorProcessingPackage"); //$NON-NLS-1$
			String message = NLS.bind(pattern, packageNsURI);
			
			throw new RuntimeException(message);
		}
		
		return itemTypeStats.get(itemTypeName);
	}
	
	@Override
	public void fireBeginExportValidationEvent() {
		// Paired with fireEndExportValidationEvent, which logs the elapsed time from this value.
		this.validateItemsStateTime = now();
		String message = Messages.getServerString("_NoId.ExportStats.ValidatingExportedItems"); //$NON-NLS-1$
		
		logInfo("\n" + message); //$NON-NLS-1$
	}

	@Override
	public void fireEndExportValidationEvent() {
		long duration = now() - this.validateItemsStateTime;
		String pattern = Messages.getServerString("_NoId.ExportStats.DurationToValidateExportedItems"); //$NON-NLS-1$
		String message = NLS.bind(pattern, duration);		
		
		logExtraInfo(message);
	}

	@Override
	public void fireAllItemsNotExportedError(String message) {
		logError("\n" + message); //$NON-NLS-1$
	}

	@Override
	public void fireBeginExportValidationEventForComponent(String componentName) {
		String pattern = Messages.getServerString("_NoId.ExportStats.ValidateItemType"); //$NON-NLS-1$
		String message = NLS.bind(pattern, componentName);
		logInfo("\t" + message); //$NON-NLS-1$
	}

	@Override
	public void fireEndExportValidationEventForComponent(String componentName) {
		// Adds nothing of its own and defers to the inherited handling.
		super.fireEndExportValidationEventForComponent(componentName);
	}

	@Override
	public void fireErrorOpeningArchiveFile(Exception exception) {
		// Logged without touching any error counter.
		logError(Messages.getServerString("ExportStats.ErrorOpeningTarFile"), exception);		 //$NON-NLS-1$
	}

	@Override
	public void fireErrorInitializingExportMetadata(Exception exception) {
		logError(Messages.getServerString("ExportStats.ErrorInitializingExportMetadata"), exception); //$NON-NLS-1$
	}

	@Override
	public void fireItemTypeSkippedValidationErrorEvent(String packageName, String itemTypeName) {
		String pattern = Messages.getServerString("_NoId.ExportStats.ItemTypeSkipped"); //$NON-NLS-1$
		String message = NLS.bind(pattern, packageName, itemTypeName);
		logInfo("\t" + message); //$NON-NLS-1$
	}

	@Override
	public void fireDifferentItemTypeStatValidationErrorEvent(ItemTypeStat dbItemTypeStat, ItemTypeStat exportItemTypeStat) {
		// Reports a mismatch: for both items and states, the database count is bound first and the
		// exported count second.
		String pattern1 = Messages.getServerString("_NoId.ExportStats.ItemTypeExported"); //$NON-NLS-1$
		String pattern2 = Messages.getServerString("_NoId.ExportStats.NumberOfItemsExported"); //$NON-NLS-1$
		String pattern3 = Messages.getServerString("_NoId.ExportStats.NumberOfItemStatesExported"); //$NON-NLS-1$
		
		String itemTypeMessage = NLS.bind(pattern1, dbItemTypeStat.getItemTypeName());
		String itemCountMessage = NLS.bind(pattern2, dbItemTypeStat.getItemCount(), exportItemTypeStat.getItemCount());
		String itemStatesMessage = NLS.bind(pattern3, dbItemTypeStat.getItemStatesCount(), exportItemTypeStat.getItemStatesCount());
		
		logInfo("\t" + itemTypeMessage); //$NON-NLS-1$
		logInfo("\t" + itemCountMessage); //$NON-NLS-1$
		logInfo("\t\t" + itemStatesMessage); //$NON-NLS-1$
	}

	@Override
	public void fireSkippedExportHistoricalStates(String itemTypeName, int amount) {
		// Adds to both the run-wide and the current type's total, so the summary line and the
		// per-type stat each include this amount.
		this.numberOfSkippedStates += amount;
		this.numberOfSkippedStatesOfType += amount;
	}

	@Override
	public void fireErrorMigrationHandlersConflict(String message) {
		// Conflicts between migration handlers count as general export errors.
		this.generalExportErrorCount += 1;
		
		logError(message);
	}

	@Override
	public void firePredictedNumItemsOfTypeEvent(String itemTypeName, int amount) {
		// Widened from int; any value other than -1 replaces the unknown marker and switches
		// progress messages to the form with a total.
		this.numberOfPredictedItemsOfType = amount;
	}

	public long getExportItemErrorCount() {
		return this.exportItemErrorCount;
	}
	
	public long getExportRawDataErrorCount() {
		return this.exportRawDataErrorCount;
	}
	
	public long getExportContentErrorCOunt() {
		return this.exportContentErrorCount;
	}
	
	public long getRetrieveItemHandlesErrorCount() {
		return this.retrieveItemHandlesErrorCount;
	}
	
	public long getRetrieveItemNotFoundErrorCount() {
		return this.retrieveItemNotFoundErrorCount;
	}
	
	public long getSaveItemIntoArchiveErrorCount() {
		return this.saveItemIntoArchiveErrorCount;
	}
	
	public long getGeneralExportErrorCount() {
		return this.generalExportErrorCount;
	}

}
