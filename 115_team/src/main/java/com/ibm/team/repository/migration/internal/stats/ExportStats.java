/*
 * Collects timing and count statistics for a data-migration export and writes progress lines,
 * per-type summaries and errors to the log through one shared instance. The export driver fires
 * events in a nested order: begin export clears the per-package maps and starts the clock. For
 * each item type, begin and end item type events bracket the per-item, per-state and skip events,
 * and end export prints the totals and a per-package table. Per-type counters are plain fields
 * that are reset when a type begins and copied into an ItemTypeStat when it ends, so item types
 * have to be reported one at a time. Error counters keep growing across calls and are read through
 * the getters at the bottom.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ExportStats extends AbstractMigrationEventListener {
    
    /**
     * The one shared instance, created when the class is loaded; creating it also registers it
     * with the platform log through the private constructor.
     */
    public static ExportStats INSTANCE = new ExportStats();
    
    /**
     * Replaced with a new empty map by fireBeginExportEvent. fireBeginExportItemTypeEvent and
     * fireEndExportItemTypeEvent dereference it, so they throw NullPointerException if called
     * before any begin-export event.
     */
    private Map<String, Map<String, ItemTypeStat>> exportStatsMap; // Map packageNamespaceURI to a Map of ItemTypeName: ItemTypeStats
    /**
     * Filled by fireItemTypeSkippedEvent with one list entry per call, so a type reported twice
     * for a package appears twice.
     */
    private Map<String, List<String>> skippedItemTypesByPackage; // Map packageNamespaceURI to item types that got excluded from export 
    /**
     * Timestamps taken from now() at the start of each phase; each duration below is computed as
     * now() minus the matching field.
     */
    private long startTime = 0;
    private long beginProcessItemTime = 0;
    private long startExportItemTypeTime = 0;
    private long startExportRawDataTime = 0;
    /**
     * Time of the last progress line for the current type; fireEndExportItemEvent uses it to
     * throttle progress output to one line per LOG_PERIOD.
     */
    private long previousProgressLogTime = 0;
    /**
     * Per-type counters are reset by fireBeginExportItemTypeEvent. numberOfItems is the total
     * across all types and is not reset by fireBeginExportEvent.
     */
    private long numberOfItemStates = 0;
    private long numberOfItemsOfType = 0;
    /**
     * A value of -1 means no predicted total has arrived for the current type, and it selects the
     * progress message that carries no total.
     */
    private long numberOfPredictedItemsOfType = 0;
    private long numberOfItems = 0;
    
    /**
     * Each counter is incremented only by its matching error event and read through its getter;
     * fireBeginExportEvent does not reset them.
     */
    private long exportItemErrorCount = 0;
    private long exportContentErrorCount = 0;
    private long exportRawDataErrorCount = 0;
    private long retrieveItemHandlesErrorCount = 0;
    private long retrieveItemNotFoundErrorCount = 0;
    private long saveItemIntoArchiveErrorCount = 0;
    private long generalExportErrorCount = 0;
    
    /**
     * Skipped states: the first field is the total for the run and the second is for the current
     * type. Both grow in fireSkippedExportHistoricalStates (by count) and
     * fireItemSkippedDuringExport (by one).
     */
    private long numberOfSkippedStates = 0;
    private long numberOfSkippedStatesOfType = 0;
    
    private long validateItemsStateTime = 0;
    private long startPreExportTime = 0;
    
    
    /**
     * Singleton constructor
     */
    private ExportStats() {
        super();
        // Adds the instance as an Eclipse platform log listener, so the shared instance receives
        // platform log entries from construction on.
        Platform.addLogListener(this);
    }

    @Override
    public void fireBeginPreExportEvent(String packageNsURI) {
        // Read by fireEndPreExportEvent to compute the pre-export duration.
        startPreExportTime = now();
        // A null package URI is replaced by a localized label so the message still has a value to
        // bind.
        if (packageNsURI == null)
            packageNsURI = Messages.getServerString("ExportStats.PreExportMigrationHandler"); //$NON-NLS-1$
        
        String bundleMsg = Messages.getServerString("ExportStats.RunningPreExport"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI);
        logInfo(message);
    }
    
    @Override
    public void fireEndPreExportEvent(String packageNsURI, IStatus status) {
        // A status is printed only when it is not OK.
        if (!status.isOK())
            printStatus(status);
        
        // Time since fireBeginPreExportEvent, which is the pre-export duration despite the
        // variable name.
        long preImportTime = now() - startPreExportTime;
        if (packageNsURI == null)
            packageNsURI = Messages.getServerString("ExportStats.PreExportMigrationHandler"); //$NON-NLS-1$
        
        
        String bundleMsg = Messages.getServerString("ExportStats.PreExportStat"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI, Long.valueOf(preImportTime));
        logExtraInfo(message + '\n');
    }
    
    
    /**
     * Called before export begins. Logs why the export is being run, based on the export type.
     *  
     * @param exportType The type of export that is initiating export. It can be:
     * 					 "fullOfflineExport", "initialOnlineExport", "incrementalOnlineExport" or "incrementalOfflineExport"
     */
    @Override
    public void fireBeginExportEvent(String exportType) {
        // New maps make each export start with empty statistics; the capacity of 20 is only an
        // initial size.
        exportStatsMap = new HashMap<String, Map<String, ItemTypeStat>>(20);
        skippedItemTypesByPackage = new HashMap<String, List<String>>(20);
        startTime = now();
        logInfo(""); //$NON-NLS-1$
        
        // Log the message of why Export is being performed, based on the export type
        String message = constructExportTypeMessage(exportType);
        // The message is null when the export type matches none of the four known strings, and it
        // is passed to logInfo as is.
        logInfo(message);
        logInfo(""); //$NON-NLS-1$
    }
    
    /**
     * Constructs the message that indicates what type of export is being run
     * 
     * @param exportType The type of export that is initiating export. It can be:
     * 					 "fullOfflineExport", "initialOnlineExport", "incrementalOnlineExport" or "incrementalOfflineExport"
     * @return Message explaining what type of export is being run, or null for an unknown type
     */
    private static String constructExportTypeMessage(String exportType) {
    	// Stays null unless one branch matches. A null exportType throws NullPointerException at
    	// the first equals call.
    	String message = null; 
    	
    	// Full Offline 
    	if (exportType.equals("fullOfflineExport")) { //$NON-NLS-1$
    		message = Messages.getServerString("_NoId.ExportStats.ExportingInOfflineMode"); //$NON-NLS-1$ 
    	}
    	// Initial Online	
		else if (exportType.equals("initialOnlineExport")) { //$NON-NLS-1$
			message = Messages.getServerString("_NoId.ExportStats.ExportingItemsFromALiveRepo"); //$NON-NLS-1$
		}
		// Incremental Online
		else if (exportType.equals("incrementalOnlineExport")) { //$NON-NLS-1$
			message = Messages.getServerString("_NoId.ExportStats.ExportingItemsChangedAfterInitialExport"); //$NON-NLS-1$
		}
	    // Incremental Offline
		else if (exportType.equals("incrementalOfflineExport")) { //$NON-NLS-1$
			message = Messages.getServerString("_NoId.ExportStats.ExportingFinalIncrementInOfflineMode"); //$NON-NLS-1$
		}    	
    	
    	return message;
    }


    @Override
    public void fireBeginExportItemTypeEvent(String packageNsURI, String itemTypeName) {
        // Creates the inner map the first time a package is seen and reuses it afterwards, so
        // several item types of one package share one map.
        if (!exportStatsMap.containsKey(packageNsURI)) {
            Map<String, ItemTypeStat> exportStatsForPackage = new HashMap<String, ItemTypeStat>(20);
            exportStatsMap.put(packageNsURI, exportStatsForPackage);
        }
        // Resets the per-type counters. The prediction returns to -1 until
        // firePredictedNumItemsOfTypeEvent supplies one.
        numberOfItemsOfType = 0;
        numberOfItemStates = 0;
        numberOfSkippedStatesOfType = 0;
        numberOfPredictedItemsOfType = -1;
        // Starting the throttle here means the first progress line for a type comes no sooner than
        // LOG_PERIOD after the type begins.
        previousProgressLogTime = now();
        startExportItemTypeTime = now();
        
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI, itemTypeName);
        logInfo(message);
    }
    
    
    @Override
    public void fireItemTypeSkippedEvent(String packageNsURI, String itemTypeName) {
        // Gets or creates the list for the package, then appends the name.
        List<String> itemTypeNames = skippedItemTypesByPackage.get(packageNsURI);
        if (itemTypeNames == null) {
            itemTypeNames = new ArrayList<String>(5);
            skippedItemTypesByPackage.put(packageNsURI, itemTypeNames);
        }
        itemTypeNames.add(itemTypeName);
    }


    @Override
    public void fireBeginExportItemEvent(String packageNsURI, String itemId) {
        // A single field holds the item start time, so only one item at a time can be timed
        // correctly.
        beginProcessItemTime = now();
        
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
        // Reuses the ExportingItems bundle message with the item id in the second slot, and logs
        // it at trace level only.
        String message = NLS.bind(bundleMsg, packageNsURI, itemId);
        logTrace(message);
    }


    @Override
    public void fireEndExportItemTypeEvent(String packageNsURI, String itemTypeName) {
        long duration = now() - startExportItemTypeTime;
        
        // This is null if no begin-item-type event ran for this package since the last begin
        // export, and put would then throw NullPointerException.
        Map<String, ItemTypeStat> exportStatsForPackage = exportStatsMap.get(packageNsURI);
        
        ItemTypeStat exportItemTypeStat = new ItemTypeStat();
        exportItemTypeStat.setItemType(itemTypeName);
        exportItemTypeStat.setItemCount(numberOfItemsOfType);
        exportItemTypeStat.setItemStatesCount(numberOfItemStates); 
        exportItemTypeStat.setItemStatesSkippedCount(numberOfSkippedStatesOfType);
        exportItemTypeStat.setDuration(duration);
        // Keyed by type name, so a type exported twice within one package keeps only the last
        // stat.
        exportStatsForPackage.put(itemTypeName, exportItemTypeStat);
        
        logExportItemTypeStat(exportItemTypeStat);
    }

    private void logExportItemTypeStat(ItemTypeStat itemTypeStats) {
    	String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportingItemsInDuration"); //$NON-NLS-1$
    	// Binds the field numberOfItemsOfType rather than the stat's own count. The two are equal
    	// here because the stat was just filled from that field.
    	String message = NLS.bind(bundleMsg, Long.valueOf(numberOfItemsOfType), itemTypeStats.getItemTypeName(), 
    			Long.valueOf(itemTypeStats.getDuration()));
    			
        logExtraInfo(message + "\n"); //$NON-NLS-1$
    }

    @Override
    public void fireEndExportItemStateEvent(String packageNsURI, String itemId) {
        // Counts states for the current type only; fireBeginExportItemTypeEvent resets it.
        numberOfItemStates++;
    }

    @Override
    public void fireBeginExportingRawData(IDataMigrationHandler migrationHandler) {
        // A single field holds the start time, so raw-data exports are timed one handler at a
        // time.
        startExportRawDataTime = now();
        
        String name = getName(migrationHandler);
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportingRawData"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, name);
        logInfo(message);
    }

    @Override
    public void fireEndExportingRawData(IDataMigrationHandler migrationHandler) {
        long duration = now() - startExportRawDataTime;
        
        String name = getName(migrationHandler);
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportRawDataStat"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, name, Long.valueOf(duration));
        logExtraInfo(message + "\n"); //$NON-NLS-1$
        
    }

    @Override
    public void fireEndExportItemEvent(String packageNsURI, String itemId) {
        // Both counts are incremented before the checks below, so a progress line includes the
        // item that just ended.
        numberOfItemsOfType++;
        numberOfItems++;
        long now = now();
        long duration = now - beginProcessItemTime;
        // Items taking longer than 20 seconds are reported
        if (duration > 20000L) {
        	String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportTookMoreThanMinimumDuration"); //$NON-NLS-1$
        	String message = NLS.bind(bundleMsg, Long.valueOf(20000L), packageNsURI, itemId, Long.valueOf(duration));
            logExtraInfo(message);
        }
        
        long logDuration = now - previousProgressLogTime;
        // Uses >=, so an item ending exactly LOG_PERIOD after the last progress line triggers a
        // new one. The timer then restarts from this item's end time.
        if (logDuration >= LOG_PERIOD) {
            String message = null;
            // Without a prediction, only the running count is bound. With one, both the count and
            // the predicted total are bound.
            if (numberOfPredictedItemsOfType == -1) {
                String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportProgressWithoutTotalItems"); //$NON-NLS-1$
                message = NLS.bind(bundleMsg, Long.valueOf(numberOfItemsOfType));
            } else {
                String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportProgress"); //$NON-NLS-1$
                message = NLS.bind(bundleMsg, Long.valueOf(numberOfItemsOfType), Long.valueOf(numberOfPredictedItemsOfType));
            }
            logInfo(message);
            previousProgressLogTime = now;
        }
        
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ExportingItems"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI, itemId);
        logTrace(message);
    }


    @Override
    public void fireEndExportEvent(boolean success) {
        // Measured from fireBeginExportEvent, so it covers every item type plus any raw-data and
        // validation events fired before the end.
        long totalTimeInMs = now() - startTime;
        
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.NumberOfItemsExportedStat"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, Long.valueOf(numberOfItems), Long.valueOf(totalTimeInMs)); 
        logInfo("\n"); //$NON-NLS-1$
        logInfo(message);
        // The skipped-states line appears only when at least one state was skipped across the run.
        if (numberOfSkippedStates > 0) {
        	bundleMsg = Messages.getServerString("ExportStats.NumberOfSkippedHistoricalStatesStat"); //$NON-NLS-1$
        	message = NLS.bind(bundleMsg, Long.valueOf(numberOfSkippedStates));
            logInfo(message);
        }
        
        logExportStats();
        
        logInfo(""); //$NON-NLS-1$
        if (success) {
            logInfo(Messages.getServerString("_NoId.ExportStats.ExportCompletedSuccessfully")); //$NON-NLS-1$
        } else {
			// The property has to be set when an export fails, because File's constructor throws
			// NullPointerException for a null path.
			String logFile = System.getProperty("com.ibm.team.repotools.rcp.logFile"); //$NON-NLS-1$
			File file = new File(logFile);
			// A relative path in the property resolves against the process working directory.
			String logFilePath = file.getAbsolutePath();

			String bundleMessage = Messages.getServerString("ExportStats.ExportFinishedWithErrors"); //$NON-NLS-1$
	        String errorMessage = NLS.bind(bundleMessage, logFilePath);
			
            logInfo(errorMessage);
        }
    }

    private void logExportStats() {
    	
        // Both levels are HashMaps, so the order in which packages and item types are printed is
        // unspecified.
        Iterator<Entry<String, Map<String, ItemTypeStat>>> exportStatsMapEntrySerator = exportStatsMap.entrySet().iterator();
        while (exportStatsMapEntrySerator.hasNext()) {
            Entry<String, Map<String, ItemTypeStat>> exportStatsPerNSEntry = exportStatsMapEntrySerator.next();
            String packageNsURI = exportStatsPerNSEntry.getKey();
            
            logInfo(packageNsURI);
            Map<String, ItemTypeStat> exportStatsForType = exportStatsPerNSEntry.getValue();
            if (exportStatsForType != null) {
                Iterator<Entry<String, ItemTypeStat>> exportStatsForTypeSerator = exportStatsForType.entrySet().iterator();
                while (exportStatsForTypeSerator.hasNext()) {
                    Entry<String, ItemTypeStat> itemTypeStatEntry = exportStatsForTypeSerator.next();
                    String itemTypeName = itemTypeStatEntry.getKey();
                    ItemTypeStat exportStat = itemTypeStatEntry.getValue(); 

                    String bundleMsg = null;
                    String statMessage = null;
                    
                    // A type with one or more skipped states uses the longer message with a fifth
                    // argument; a type with zero skipped states uses the four-argument message.
                    if (exportStat.getItemStatesSkippedCount() > 0) {
                    	bundleMsg = Messages.getServerString("_NoId.ExportStats.ItemTypeStatWithSkips"); //$NON-NLS-1$
                    	statMessage = NLS.bind(bundleMsg, itemTypeName, 
                    			Long.valueOf(exportStat.getItemCount()),
                                Long.valueOf(exportStat.getItemStatesCount()), 
                                Long.valueOf(exportStat.getDuration()),                               
                                Long.valueOf(exportStat.getItemStatesSkippedCount()));
                    } else {
                        bundleMsg = Messages.getServerString("_NoId.ExportStats.ItemTypeStat"); //$NON-NLS-1$
                        statMessage = NLS.bind(bundleMsg, itemTypeName, Long.valueOf(exportStat.getItemCount()),
                                Long.valueOf(exportStat.getItemStatesCount()), Long.valueOf(exportStat.getDuration()));
                    }
                    // The tab indents each type line under its package URI line.
                    logInfo("\t" + statMessage); //$NON-NLS-1$
                }                
            }
        }
    }


    @Override
    public void fireRetrieveContentError(String contentID, Exception e) {
        // Each retrieval or save error increments its own counter and then logs the identifier
        // together with the exception.
        exportContentErrorCount++;
        logError(contentID, e);
    }


    @Override
    public void fireRetrieveItemError(String itemID, Exception e) {
        exportItemErrorCount++;
        logError(itemID, e);
    }


    @Override
    public void fireItemNotFound(String itemId, String itemTypePath) {
        retrieveItemNotFoundErrorCount++;
        // This text is built without a bundle message, logged as extra info rather than as an
        // error, and counted separately from retrieval errors.
        String errorMsg = "Item " + itemId + " of type " +itemTypePath + " not found";
        logExtraInfo(errorMsg);
    }


    @Override
    public void fireRetrieveItemHandlesError(String itemTypePath, Exception e) {
        retrieveItemHandlesErrorCount++;
        logError(itemTypePath, e);
        
    }


    @Override
    public void fireSaveItemIntoArchiveError(String itemId, Exception e) {
        saveItemIntoArchiveErrorCount++;
        logError(itemId, e);
    }


    @Override
    public void fireErrorExportingRawData(Exception e) {
        exportRawDataErrorCount++;
        // The localized message stands in place of an identifier in logError.
        logError(Messages.getServerString("ExportStats.ErrorExportingRawData"), e); //$NON-NLS-1$
        
    }


    @Override
    public void fireExportedDataFileNotPresent(String itemTypeName, String entryName) {
    	
    	// Logged as an error but not added to any error counter.
    	String bundleMsg = Messages.getServerString("ExportStats.RawDataExportMessage"); //$NON-NLS-1$
    	String message = NLS.bind(bundleMsg, itemTypeName, entryName);
        logError(message);
    }


    public ItemTypeStat getExportItemTypeStat(String packageNsURI, String itemTypeName) {
        // HashMap accepts a null key, so this lookup does not fail; the null check right after it
        // then throws with the null URI bound into the message.
        Map<String, ItemTypeStat> itemTypeStats = exportStatsMap.get(packageNsURI);
        if (packageNsURI == null) {
        	String bundleMsg = Messages.getServerString("ExportStats.InternalErrorProcessingPackage"); //$NON-NLS-1$
        	String message = NLS.bind(bundleMsg, packageNsURI);
            throw new RuntimeException(message);
        }
        // Returns null both for an unknown package and, through the get below, for a type that has
        // no recorded stat yet.
        if (itemTypeStats == null) {
           return null;
        }
        return itemTypeStats.get(itemTypeName);
    }

    /**
     * Fires just before validation of the exported items begins.
     */
    @Override
    public void fireBeginExportValidationEvent() {
        // Read by fireEndExportValidationEvent to compute the validation duration.
        validateItemsStateTime = now();
        String valMsg = Messages.getServerString("_NoId.ExportStats.ValidatingExportedItems"); //$NON-NLS-1$
        logInfo("\n" + valMsg); //$NON-NLS-1$
    }

    /**
     * Fires just after validation has finished and logs the validation time
     */ 
    @Override
    public void fireEndExportValidationEvent() {
        long duration = now() - validateItemsStateTime;
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.DurationToValidateExportedItems"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, Long.valueOf(duration));        
        logExtraInfo(message);
    }
    
    @Override
    public void fireAllItemsNotExportedError(String errorMsg) {
    	// Logged only; no counter changes.
    	logError("\n" + errorMsg); //$NON-NLS-1$
    }
    
    /**
     * Signals the beginning of validation for a component.
     * 
     * @param packageNsURI the name of the component
     */
    @Override
    public void fireBeginExportValidationEventForComponent(String packageNsURI) {
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ValidateItemType"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI);
        logInfo("\t" + message); //$NON-NLS-1$
    }
    
    /**
     * Signals the end of validation for a component.
     * 
     * @param packageNsURI the name of the component
     */
    @Override
    public void fireEndExportValidationEventForComponent(String packageNsURI){
        // Adds no logging of its own and only delegates to the superclass.
        super.fireEndExportValidationEventForComponent(packageNsURI);
    }
    
    /**
     * Fires if error is encountered while opening the .tar file
     */ 
    @Override
    public void fireErrorOpeningArchiveFile(Exception e) {
        // These two setup errors are logged without incrementing any counter, so they do not show
        // up in the getters.
        logError(Messages.getServerString("ExportStats.ErrorOpeningTarFile"), e); //$NON-NLS-1$
    }
    
    /**
     * Fires if error is encountered while initializing the export metadata
     */ 
    @Override
    public void fireErrorInitializingExportMetadata(Exception e) {
        logError(Messages.getServerString("ExportStats.ErrorInitializingExportMetadata"), e); //$NON-NLS-1$
    }
    
    @Override
    public void fireItemTypeSkippedValidationErrorEvent(String packageNsURI, String itemTypeID){
        // Validation messages are indented with a tab to group them under the validation heading.
        String bundleMsg = Messages.getServerString("_NoId.ExportStats.ItemTypeSkipped"); //$NON-NLS-1$
        String message = NLS.bind(bundleMsg, packageNsURI, itemTypeID);
        logInfo("\t" + message); //$NON-NLS-1$
    }    
    
    @Override
    public void fireDifferentItemTypeStatValidationErrorEvent(ItemTypeStat dbItemTypeStats, ItemTypeStat stats){
        String itemTypeStrMsg = Messages.getServerString("_NoId.ExportStats.ItemTypeExported"); //$NON-NLS-1$
        String itemCountMsg = Messages.getServerString("_NoId.ExportStats.NumberOfItemsExported"); //$NON-NLS-1$
        String numItemStatesMsg = Messages.getServerString("_NoId.ExportStats.NumberOfItemStatesExported"); //$NON-NLS-1$
    	
        // Each line binds dbItemTypeStats first and stats second, so the two counts appear side by
        // side for comparison.
        itemTypeStrMsg = NLS.bind(itemTypeStrMsg, dbItemTypeStats.getItemTypeName());
        itemCountMsg = NLS.bind(itemCountMsg, Long.valueOf(dbItemTypeStats.getItemCount()), Long.valueOf(stats.getItemCount()));
        numItemStatesMsg = NLS.bind(numItemStatesMsg, Long.valueOf(dbItemTypeStats.getItemStatesCount()), Long.valueOf(stats.getItemStatesCount()));
        logInfo("\t" + itemTypeStrMsg); //$NON-NLS-1$
        logInfo("\t" + itemCountMsg); //$NON-NLS-1$
        logInfo("\t\t" + numItemStatesMsg); //$NON-NLS-1$
    }

    @Override
    public void fireSkippedExportHistoricalStates(String itemTypeName, int count) {
        // Adds the same count to both the run total and the per-type total; the per-type value
        // reaches the type's stat at fireEndExportItemTypeEvent.
        numberOfSkippedStates += count;
        numberOfSkippedStatesOfType += count;
    }


    @Override
    public void fireItemSkippedDuringExport(String itemId) {
        // A skipped item counts as one skipped state in both totals.
        numberOfSkippedStates++;
        numberOfSkippedStatesOfType++;

    }


    @Override
    public void fireErrorMigrationHandlersConflict(String errorMsg) {
        // Handler conflicts are the only events that increment this general counter.
        generalExportErrorCount++;
        logError(errorMsg);
    }


    /**
     * The getters return counts accumulated since the instance was created, since no code here
     * resets them.
     */
    public long getExportItemErrorCount() {
        return exportItemErrorCount;
    }


    public long getExportRawDataErrorCount() {
        return exportRawDataErrorCount;
    }


    public long getExportContentErrorCOunt() {
        return exportContentErrorCount;
    }


    public long getRetrieveItemHandlesErrorCount() {
        return retrieveItemHandlesErrorCount;
    }


    public long getRetrieveItemNotFoundErrorCount() {
        return retrieveItemNotFoundErrorCount;
    }


    public long getSaveItemIntoArchiveErrorCount() {
        return saveItemIntoArchiveErrorCount;
    }


    public long getGeneralExportErrorCount() {
        return generalExportErrorCount;
    }


    @Override
    public void firePredictedNumItemsOfTypeEvent(String itemTypeName, int numItems) {
        // firePredictedNumItemsOfTypeEvent must be called after fireBeginExportItemTypeEvent for
        // the type, because that begin event resets this field to -1. Passing -1 is handled the
        // same as having no prediction.
        numberOfPredictedItemsOfType = numItems;        
    }
}
