/*
 * Each fire method maps one import event to exactly one counter category and then logs it with the
 * inherited logInfo, logError or logWarn. The counter categories are item, deferred item, archive,
 * handler, general and raw data. Handler pre and post import statuses go through
 * countHandlerStatus, which counts only error severity. Item handles are rendered by describe.
 * isImportSuccessful then ORs all error categories together.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;

import org.eclipse.core.runtime.IStatus;

/**
 * Singleton listener that turns migration import events into log output and counts the errors of
 * an import. The counters are reset when an import begins (fireBeginImportEvent); the import
 * counts as successful when none was counted since. Errors and warnings of the raw data import
 * (data migration handlers) are counted apart and are reset only by
 * {@link #resetRawDataErrorCount()}.
 */
public class ImportStats extends AbstractMigrationEventListener {

    /**
     * The constructor is private, so every caller reports to and reads from this one object and
     * its counters.
     */
    public static final ImportStats INSTANCE = new ImportStats();

    /**
     * Set by fireBeginImportEvent and read by fireEndImportEvent for the elapsed time, so begin
     * must fire before end.
     */
    private long startTime;
    /**
     * Counts end-of-item events; errors for an item are counted elsewhere and never subtracted
     * from this.
     */
    private long numberOfItems;
    /**
     * Raised by six events: item import, deletion, should-import decision, deletion status,
     * marshalling and content retrieval failures.
     */
    private long importItemErrorCount;
    /**
     * Raised by three events about deferred items: a single item, the whole deferred pass, and
     * reading their item types.
     */
    private long deferredItemErrorCount;
    /**
     * Raised by four archive events: unreadable archive, bad entry, premature end and unreadable
     * repository metadata.
     */
    private long archiveErrorCount;
    /**
     * Raised by fireMigrationHandlerError and by error-severity statuses from the four pre and
     * post import end events.
     */
    private long handlerErrorCount;
    /**
     * Raised by an illegal version, by either post-processing change event overload and by an
     * index rebuild failure.
     */
    private long generalImportErrorCount;
    /**
     * Not cleared by fireBeginImportEvent, so a raw data error from an earlier import keeps
     * isImportSuccessful false until resetRawDataErrorCount.
     */
    private long rawDataErrorCount;
    /**
     * Warnings never affect isImportSuccessful.
     */
    private long rawDataWarnCount;

    private ImportStats() {
        super();
    }

    /**
     * True when no error was reported since the import began.
     */
    public boolean isImportSuccessful() {
        // Warnings and the item count are ignored; for example, three raw data warnings with every
        // error count at zero still yield true.
        return importItemErrorCount == 0 && deferredItemErrorCount == 0 && archiveErrorCount == 0
                && handlerErrorCount == 0 && generalImportErrorCount == 0 && rawDataErrorCount == 0;
    }

    public long getRawDataErrorCount() {
        return rawDataErrorCount;
    }

    public long getRawDataWarnCount() {
        return rawDataWarnCount;
    }

    /**
     * Clears the raw data error and warning counts.
     */
    public void resetRawDataErrorCount() {
        rawDataErrorCount = 0;
        rawDataWarnCount = 0;
    }

    public long getImportItemErrorCount() {
        return importItemErrorCount;
    }

    public long getNumberOfItems() {
        return numberOfItems;
    }

    @Override
    public void fireBeginImportEvent(String tarFileName) {
        // The raw data counts are not cleared here; only resetRawDataErrorCount clears them.
        startTime = now();
        numberOfItems = 0;
        importItemErrorCount = 0;
        deferredItemErrorCount = 0;
        archiveErrorCount = 0;
        handlerErrorCount = 0;
        generalImportErrorCount = 0;
        logInfo("Importing repository from " + tarFileName); //$NON-NLS-1$
    }

    @Override
    public void fireEndImportItemEvent(IDynamicItemHandle handle) {
        numberOfItems++;
    }

    @Override
    public void fireEndImportEvent() {
        // Elapsed time is now() minus the startTime set at the begin event.
        logInfo("Imported " + numberOfItems + " items in " + (now() - startTime) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void fireEndMigrationEvent(boolean success) {
        // The success flag is taken from the caller, not computed from the counters; the line
        // reports every counter except the item count.
        logInfo((success ? "Import finished successfully" : "Import failed") //$NON-NLS-1$ //$NON-NLS-2$
                + " (item errors: " + importItemErrorCount + ", deferred item errors: " + deferredItemErrorCount //$NON-NLS-1$ //$NON-NLS-2$
                + ", archive errors: " + archiveErrorCount + ", handler errors: " + handlerErrorCount //$NON-NLS-1$ //$NON-NLS-2$
                + ", other errors: " + generalImportErrorCount + ", raw data errors: " + rawDataErrorCount //$NON-NLS-1$ //$NON-NLS-2$
                + ", raw data warnings: " + rawDataWarnCount + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void fireImportItemError(IDynamicItemHandle handle, Exception throwable) {
        importItemErrorCount++;
        logError("Error importing item " + describe(handle), throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorDeletingItem(IDynamicItemHandle handle, Exception throwable) {
        importItemErrorCount++;
        logError("Error deleting item " + describe(handle), throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorInShouldImportEvent(IDynamicItemHandle handle, Exception exception) {
        importItemErrorCount++;
        logError("Error deciding whether to import item " + describe(handle), exception); //$NON-NLS-1$
    }

    @Override
    public void fireErrorRetrievingDeletionStatus(IDynamicItemHandle handle, Exception exception) {
        importItemErrorCount++;
        logError("Error reading the deletion status of item " + describe(handle), exception); //$NON-NLS-1$
    }

    @Override
    public void fireMarshallingError(String errorMessage, Exception throwable) {
        // The caller's message is logged unchanged and counts as an item error.
        importItemErrorCount++;
        logError(errorMessage, throwable);
    }

    @Override
    public void fireRetrieveContentError(String contentId, Exception throwable) {
        importItemErrorCount++;
        logError("Error reading content " + contentId, throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorImportingDeferredItem(IDynamicItemHandle handle, Exception throwable) {
        deferredItemErrorCount++;
        logError("Error importing deferred item " + describe(handle), throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorProcessingDeferredItems(Exception throwable) {
        deferredItemErrorCount++;
        logError("Error importing the deferred items", throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorProcessingItemTypesForDeferredImportEvent(Exception e) {
        deferredItemErrorCount++;
        logError("Error reading the item types of the deferred items", e); //$NON-NLS-1$
    }

    @Override
    public void fireCannotReadArchiveError(String archiveFilePath, Exception throwable) {
        archiveErrorCount++;
        logError("Cannot read the archive " + archiveFilePath, throwable); //$NON-NLS-1$
    }

    @Override
    public void fireReadTarErrorEvent(String tarFileName, Exception t) {
        archiveErrorCount++;
        logError("Error reading archive entry " + tarFileName, t); //$NON-NLS-1$
    }

    @Override
    public void firePrematureEndOfFileFoundErrorEvent(String tarFileName) {
        archiveErrorCount++;
        // No exception exists for this event, so null is passed to logError.
        logError("Premature end of the archive " + tarFileName, null); //$NON-NLS-1$
    }

    @Override
    public void fireImportRepositoryMetadataError(Exception throwable) {
        archiveErrorCount++;
        logError("Error reading the repository metadata of the archive", throwable); //$NON-NLS-1$
    }

    @Override
    public void fireIllegalImportedVersionError(String errorMessage) {
        generalImportErrorCount++;
        // Counted as a general error rather than an archive error, and logged without an
        // exception.
        logError(errorMessage, null);
    }

    @Override
    public void fireMigrationHandlerError(String message, Exception throwable) {
        handlerErrorCount++;
        logError(message, throwable);
    }

    @Override
    public void fireEndBridgePreImportEvent(IMigrationHandler migrationHandler, IStatus status) {
        // Bridge and namespace pre and post import statuses all go through countHandlerStatus, so
        // they are counted alike.
        countHandlerStatus(status);
    }

    @Override
    public void fireEndPreImportEvent(String namespaceURI, IStatus status) {
        countHandlerStatus(status);
    }

    @Override
    public void fireEndBridgePostImport(IMigrationHandler migrationHandler, IStatus status) {
        countHandlerStatus(status);
    }

    @Override
    public void fireEndPostImport(String namespaceURI, IStatus status) {
        countHandlerStatus(status);
    }

    @Override
    public void fireErrorPostProcessingChangeEvents(String message, Throwable throwable) {
        generalImportErrorCount++;
        logError(message, throwable);
    }

    @Override
    public void fireErrorPostProcessingChangeEvents(String message) {
        // Same category as the overload with a throwable, and logged with null.
        generalImportErrorCount++;
        logError(message, null);
    }

    @Override
    public void fireRebuildIndexError(Exception throwable) {
        generalImportErrorCount++;
        logError("Error creating the indexes", throwable); //$NON-NLS-1$
    }

    @Override
    public void fireErrorImportingRawDataEvent(Exception throwable) {
        rawDataErrorCount++;
        logError("Error importing raw data", throwable); //$NON-NLS-1$
    }

    @Override
    public void fireDataMigrationHandlerForComponentNotPresentError(String componentId, String exportFileName) {
        // The same missing handler can also be reported through the warn event below; only this
        // error form makes the import unsuccessful.
        rawDataErrorCount++;
        logError("No data migration handler for component " + componentId + " to import " + exportFileName, null); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void fireDataMigrationHandlerForComponentNotPresentWarn(String componentId, String exportFileName) {
        rawDataWarnCount++;
        logWarn("No data migration handler for component " + componentId + "; " + exportFileName + " not imported"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * A handler's status of severity ERROR counts as a handler error; the status is logged.
     */
    private void countHandlerStatus(IStatus status) {
        // A null status is neither counted nor printed.
        if (status == null) {
            return;
        }
        // Only ERROR raises the count; INFO, WARNING or CANCEL statuses are printed but not
        // counted.
        if (status.getSeverity() == IStatus.ERROR) {
            handlerErrorCount++;
        }
        printStatus(status);
    }

    private static String describe(IDynamicItemHandle handle) {
        // A null handle is logged as the text "null" instead of failing.
        if (handle == null) {
            return "null"; //$NON-NLS-1$
        }
        UUID stateId = handle.getStateId();
        // An item id X with state id Y gives "X/Y"; with no state id it gives just "X".
        return handle.getItemId() + (stateId == null ? "" : "/" + stateId); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
