/*
 * Supplies empty handlers for most migration events, so subclasses override only the ones they
 * track, and receives platform log statuses through logging(). Its log helpers write to a shared
 * log4j logger. When the root logger's "console" and "file" appenders were both found at
 * construction, they write to those appenders directly instead. Around each logger call the
 * helpers set a per-thread flag, and logging() checks it to drop statuses raised on the same
 * thread while a write is in progress. printStatus walks a status tree depth first and indents
 * each level with tabs.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.events.IMigrationEventListener;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;

/**
 * A base class for log listeners.
 * 
 * The log period is read from the system property
 * com.ibm.team.repository.migration.internal.stats.AbstractMigrationEventListener.logPeriod.
 * 
 */
public abstract class AbstractMigrationEventListener implements IMigrationEventListener, ILogListener {

    /**
     * Message key looked up in firePackageVersionErrorEvent and bound with the package name.
     */
    private static final String PACKAGE_MUST_NOT_BE_NULL = "AbstractMigrationEventListener.PackageMustNotBeNull"; //$NON-NLS-1$

    /**
     * Key of the console error template used by logError(String, Throwable), bound with the
     * message, the exception text and the log file's absolute path.
     */
    private static final String ERROR_MESSAGE = "AbstractMigrationEventListener.errorMessage"; //$NON-NLS-1$

    /**
     * Time limit in milliseconds.
     */
    protected static final long TIME_LIMIT = 20000;

    /**
     * Subclasses append this to stats lines, for example AddTablesStats after each post-add-tables
     * timing.
     */
    protected static final char NEWLINE = '\n';

    /*
     * Time between log messages in milliseconds
     */
    protected static long LOG_PERIOD = 120000;
    
    static {
    	// The value is parsed as milliseconds. A non-numeric value makes Long.parseLong throw
    	// during class initialization, so the class cannot be loaded.
    	String logPeriodString = System.getProperty("com.ibm.team.repository.migration.internal.stats.AbstractMigrationEventListener.logPeriod"); //$NON-NLS-1$
    	if(logPeriodString == null) {
    		// 2 * 60 * 1000 = 120000, the same as the field initializer, so leaving the property
    		// unset keeps the default.
    		LOG_PERIOD = 2 * 60 * 1000; // 2 minutes
    	} else {
    		LOG_PERIOD = Long.parseLong(logPeriodString);
    	}
    }

    /**
     * Shared by every instance and subclass, so all of them write through the same log4j category.
     */
    private final static Logger logger = Logger.getLogger(AbstractMigrationEventListener.class);
    
    /**
     * Starts false on each thread and is true only while a helper below is inside a logger call.
     * Because it is per thread, logging on other threads is never suppressed.
     */
    private ThreadLocal<Boolean> isThreadLogging = new ThreadLocal<Boolean>() {
    	protected Boolean initialValue() {
    		return Boolean.FALSE;
    	}
    };
    
    /**
     * Both appenders are looked up once, in the constructor, and either may be null. logError and
     * logExtraInfo fall back to the logger when they are missing.
     */
    private Appender fileAppender;
    private Appender consoleAppender;
    
    /**
     * Appenders attached to the root logger after this runs are not seen by this instance.
     */
    public AbstractMigrationEventListener() {
    	consoleAppender = Logger.getRootLogger().getAppender("console"); //$NON-NLS-1$
    	fileAppender = Logger.getRootLogger().getAppender("file"); //$NON-NLS-1$
    }
    
    public void fireBeginExportEvent(String taskName) {
    }

    public void fireBeginExportItemEvent(String itemTypeName, String itemId) {
    }

    public void fireBeginExportItemTypeEvent(String namespaceUri, String itemTypeName) {
    }

    public void fireBeginImportEvent(String taskName) {
    }

    public void fireBeginImportItemEvent(IDynamicItemHandle itemId) {
    }
    
    public void fireBeginBridgePreImportEvent(IMigrationHandler handler) {
	}

	public void fireEndBridgePreImportEvent(IMigrationHandler handler, IStatus status) {
	}

	public void fireBeginPreImportEvent(String namespaceURI) {
	}

	public void fireEndPreImportEvent(String namespaceURI, IStatus status) {
	}

    public void fireBeginImportingDeferredItems() {
    }

	public void fireBeginImportingDeferredItemsForItemType(String namespaceURI) {
	}

	public void fireEndImportingDeferredItemsForItemType(String namespaceURI) {
	}
	
    public void fireBeginPostImport(String namespaceURI) {
	}

    public void fireBeginBridgePostImport(IMigrationHandler handler) {
	}

    public void fireEndBridgePostImport(IMigrationHandler handler, IStatus status) {
	}
    
    public void fireBeginPostAddTables(String namespaceURI) {
	}

    public void fireEndPostAddTables(String namespaceURI, IStatus status) {
	}

    public void fireBeginRebuildIndices() {
    }

    public void fireBeginSaveContentToTempDirEvent(String taskName) {
    }

    public void fireCannotReadArchiveError(String name, Exception e) {
    }

    public void fireEndExportEvent(boolean success) {
    }

    public void fireEndExportItemEvent(String taskName, String id) {
    }

    public void fireEndExportItemTypeEvent(String namespaceUri, String itemTypeName) {
    }

    public void fireEndImportEvent() {
    }

    public void logExportModelVersions(Map<String, String> namespacesToVersion) {
    	// no-op
    }

	public void logMigrationHandlersUsed(Map<String, IMigrationHandler> handledNamespaces,
			List<IMigrationHandler> unhandledItemsHandlers, List<IDataMigrationHandler> dataMigrationHandlers) {
		// no-op
	}
    
    public void fireEndImportItemEvent(IDynamicItemHandle item) {
    }

    public void fireEndImportingDeferredItems() {
    }
    
    public void fireEndPostImport(String namespaceURI, IStatus status) {
	}

    public void fireEndRebuildIndices() {
    }

    public void fireEndMigrationEvent(boolean success) {
    }

    public void fireEndSaveContentToTempDirEvent(String name) {
    }

    public void fireErrorImportingDeferredItem(IDynamicItemHandle itemHandle, Exception error) {
    }

    public void fireErrorProcessingDeferredItems(Exception e) {
    }

    public void fireImportItemError(IDynamicItemHandle item, Exception e) {
    }

    public void fireErrorDeletingItem(IDynamicItemHandle item, Exception e) {
    }
    
    public void fireImportRepositoryMetadataError(Exception e) {
    }

    public void fireItemSkippedEvent(IDynamicItemHandle itemHandle) {
    }

    public void fireItemTruncated(IItem item, String originalUUID) {
    }


    public void fireMarshallingError(String xml, Exception e) {
    }

    public void fireMigrationHandlerError(String handlerID, Exception e) {
    }

    public void fireInitializeMappingError(String itemTypeName, Exception e) {
    }

    public void firePossibleSchemaChange(String namespaceURI) {
    }
    
    public void fireRebuildIndexError(Exception e) {
    }

    public void fireRemovingMigrationDataStoreError(Exception e) {
    }

    public void fireRetrieveContentError(String contentId, Exception e) {
    }

    public void fireRetrieveItemError(String itemID, Exception e) {
    }
    
    public void fireItemNotFound(String itemID, String handlerName) {
    }

    public void fireRetrieveItemHandlesError(String itemTypeName, Exception e) {
    }

    public void fireSaveItemIntoArchiveError(String itemTypeName, Exception e) {
    }

    public void fireBeginExportItemStateEvent(String itemTypeName, String itemId) {
    }

    public void fireEndExportItemStateEvent(String itemTypeName, String itemId) {
    }

    public void fireBeginExportingRawData(IDataMigrationHandler migrationHandler) {
    }

    public void fireEndExportingRawData(IDataMigrationHandler migrationHandler) {
    }

    public void fireItemTypeSkippedEvent(String namespace, String name) {
    }

    public void fireErrorExportingRawData(Exception e) {
    }
    
    public void fireExportedDataFileNotPresent(String componentId, String fullPath) {
    }

    public void fireInvalidContributorReference(String itemTypeName) {
    }
    
    /**
     * Subclasses measure elapsed times through this method, for example AddTablesStats subtracting
     * its recorded start time.
     */
    protected long now() {
        return System.currentTimeMillis();
    }

    public void fireBeginReadTarEvent(String name) {
    }

    public void fireEndReadTarEvent(String name) {
    }

	public void fireReadTarErrorEvent(String namespace, Exception t) {
    }

    public void fireEndReplaceContribReferenceEvent(long startTime) {
    }

    public void fireBeginDeletingMigrationDataStore() {
    }

    public void fireEndDeletingMigrationDataStore() {
    }

    public void fireBeginVerifyingRepository() {
    }
    
	public void fireBeginExportValidationEvent() {
	}
	
	public void fireBeginExportValidationEventForComponent(String name) {
	}

	public void fireEndExportValidationEventForComponent(String name) {
	}

	public void fireEndExportValidationEvent() {
	}

	public void fireAllItemsNotExportedError(String componentUuid) {
	}

    /**
     * One of the few non-empty events. The single String argument resolves to logError(Object), so
     * the text goes to the logger at ERROR level with no throwable.
     */
    public void firePackageVersionErrorEvent(String packageName) {
        String errorFormat = Messages.getServerString(PACKAGE_MUST_NOT_BE_NULL);
        String logMessage = NLS.bind(errorFormat, packageName);
        logError(logMessage);
    }
    
    public void logErrorStartingMigrationHandler(IMigrationHandler migrationHander, Exception e) {
    }

    public void logErrorStartingDataMigrationHandler(IDataMigrationHandler migrationHander, Exception e) {
    }

    public void fireErrorOpeningArchiveFile(Exception e) {
    }

    public void fireErrorInitializingExportMetadata(Exception e) {
    }

    public void fireErrorImportingRawDataEvent(Exception scrutinyError) {
	}

	public void fireDifferentItemTypeStatValidationErrorEvent(ItemTypeStat dbItemTypeStats,
			ItemTypeStat exportItemTypeStats) {
	}

	public void fireItemTypeSkippedValidationErrorEvent(String namespace, String name) {
	}
	
	public void fireErrorProcessingItemTypesForDeferredImportEvent(Exception e) {
	}
	
	public void fireDataMigrationHandlerForComponentNotPresentError(String componentId, String cpnFileName) {
	}
	
	public void fireDataMigrationHandlerForComponentNotPresentWarn(String componentId, String cpnFileName) {
	}

	public void fireBeginImportingData(String componentId, String cpnShortFileName) {
	}
	
	public void fireEndImportingData(String componentId, String cpnShortFileName) {
	}

	public void fireErrorInShouldImportEvent(IDynamicItemHandle handle, Exception e) {
	}

	public void fireErrorRetrievingDeletionStatus(IDynamicItemHandle handle, Exception e) {
	}

	public void firePrematureEndOfFileFoundErrorEvent(String message) {
	}

	public void fireBeginPostProcessChangeEvents() {
	}

	public void fireErrorPostProcessingChangeEvents(String itemId, Throwable throwable) {
	}

	public void fireErrorPostProcessingChangeEvents(String itemId) {
	}

	public void fireEndPostProcessChangeEvents() {
	}

    public void fireVerifierInfoMessage(String logMessage) {
    }

	/**
	 * Routed through logExtraInfo, so when a file appender exists the text reaches only the log
	 * file.
	 */
	public void recordExtraInfo(String logMessage) {
		logExtraInfo(logMessage);
	}

	public void fireBeginUpdateStats() {
	}

	public void fireEndUpdateStats() {
	}

	public void fireErrorUpdatingStats(Throwable t) {
	}

	public void fireSkippedExportHistoricalStates(String itemTypeName, int numSkippedStates) {
	}

	
	public void fireErrorMigrationHandlersConflict(String namespaceURI) {
	}

	public void firePredictedNumItemsOfTypeEvent(String itemTypeName, int numItems) {
	}

	public void fireBeginBlackboardReadEvent() {
	}

	public void fireBeginBlackboardWriteEvent() {
	}

	public void fireEndBlackboardReadEvent() {
	}

	public void fireEndBlackboardWriteEvent() {
	}

	public void logTotalBlackboardWriteTime() {
	}

	public void logTotalBlackboardReadTime() {
	}

	// utility methods

    protected String getName(IMigrationHandler migrationHandler) {
        // A null or empty name falls back to the runtime class name, so messages always carry a
        // label. A null handler throws NullPointerException here.
        String name = migrationHandler.getName();
        if (name==null || name.length()==0) {
        	name = migrationHandler.getClass().getName();
        }
        return name;
    }
    
    protected String getName(IDataMigrationHandler migrationHandler) {
        // Same fallback as the IMigrationHandler overload.
        String name = migrationHandler.getName();
        if (name==null || name.length()==0) {
        	name = migrationHandler.getClass().getName();
        }
        return name;
    }

	// ILogListener methods

	public void logging(IStatus status, String plugin) {
		// An identity comparison is enough because only the Boolean.TRUE and Boolean.FALSE
		// constants are ever stored.
		if(isThreadLogging.get() == Boolean.TRUE) {
			// Prevents recursive logging from this listener's own log calls.
			return;
		}
		
		// The parent is logged first and then only its direct children, without indentation.
		// Unlike printStatus, grandchildren are not visited.
		logStatus(status);

		if (status.isMultiStatus()) {
			IStatus[] array = status.getChildren();
			for (IStatus childStatus : array) {
				logStatus(childStatus);
			}
		}
	}

	// IStatus utility methods

    /**
     * Log the status and its children, unless the status is OK.
     */
    protected void printStatus(IStatus status) {
        // This OK check applies only to the root. OK children deeper in the tree still reach
        // logStatus, whose switch writes nothing for them.
        if (status.getSeverity() == IStatus.OK)
            return;
        // The root starts at depth 1, so even the top message gets one tab and a grandchild gets
        // three.
        printStatus(1, status);
    }

    private void printStatus(int depth, IStatus statusToPrint) {
        logStatus(depth, statusToPrint);
        if (statusToPrint.isMultiStatus()) {
            depth += 1;
            for (IStatus statuse : statusToPrint.getChildren()) {
                printStatus(depth, statuse);
            }
        }
    }

    private void logStatus(int depth, IStatus statusToPrint) {
        // For example, depth 2 and message "x" give "\t\tx".
        String text = numberOfTabs(depth) + statusToPrint.getMessage();
        // OK and CANCEL match no case and produce no output.
        switch (statusToPrint.getSeverity()) {
        case IStatus.INFO:
            logInfo(text);
            break;
        case IStatus.WARNING:
            logWarn(text, statusToPrint.getException());
            break;
        case IStatus.ERROR:
            logError(text, statusToPrint.getException());
            break;
        }
    }

    /**
     * Create depth tabs
     */
    private String numberOfTabs(int depth) {
        // Depth 0 or less yields an empty string.
        StringBuffer buffer = new StringBuffer(depth);
        for (int i = 0; i < depth; i++) {
            buffer.append('\t');
        }
        return buffer.toString();
    }

	/**
	 * Same severity mapping as the indented overload, but the message is not indented. logging()
	 * uses this one.
	 */
	protected void logStatus(IStatus statusToPrint) {
        switch (statusToPrint.getSeverity()) {
        case IStatus.INFO:
            logInfo(statusToPrint.getMessage());
            break;
        case IStatus.WARNING:
            logWarn(statusToPrint.getMessage(), statusToPrint.getException());
            break;
        case IStatus.ERROR:
            logError(statusToPrint.getMessage(), statusToPrint.getException());
            break;
        }
	}
	
    protected void logInfo(String string) {
    	// The flag is cleared in finally so that an exception from the logger cannot leave it
    	// true, which would silence logging() on this thread from then on.
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.info(string);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
    
    protected void logExtraInfo(String message) {
    	if(fileAppender != null) {
        	// Appending directly bypasses the logger's level and its other appenders, so the
        	// message lands only in the file. The thread flag is not set on this path.
        	LoggingEvent event = new LoggingEvent(Category.class.getName(), logger, Level.INFO, message, null);
        	fileAppender.doAppend(event);
    	} else {
    		logInfo(message);
    	}
    }
    
    protected void logDebug(String string) {
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.debug(string);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
    
    protected void logTrace(String string) {
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.trace(string);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
    
    protected boolean isDebugEnabled() {
    	return logger.isDebugEnabled();
    }

    protected void logError(String message, Throwable throwable) {
    	// With both appenders present, the console gets a short templated line without a stack
    	// trace, and the file gets the original message with the throwable.
    	if(consoleAppender != null && fileAppender != null) {
    		String errMessage = "";
    		// Stays empty when there is no throwable or it has no message.
    		if(null != throwable && throwable.getMessage() != null) {
    			errMessage = throwable.getMessage();
    		}
    		// This property must be set on this path, because new File(null) throws
    		// NullPointerException.
    		String logFile = System.getProperty("com.ibm.team.repotools.rcp.logFile");
    		File file = new File(logFile);
    		String fileName = file.getAbsolutePath();
    		String envMessage = NLS.bind(Messages.getServerString(ERROR_MESSAGE), message,
    				new Object[] {errMessage, fileName});
    		LoggingEvent event = new LoggingEvent(Category.class.getName(), logger, Level.ERROR, envMessage, null);
    		// Events go straight to the appenders, so the thread flag is not needed here.
    		consoleAppender.doAppend(event);
    		
    		event = new LoggingEvent(Category.class.getName(), logger, Level.ERROR, message, throwable);
    		fileAppender.doAppend(event);
    	} else {
	    	// Taken when either appender is missing. The message and throwable then go through the
	    	// logger as usual.
	    	isThreadLogging.set(Boolean.TRUE);
	    	
	    	try {
	    		logger.error(message, throwable);
	    	} finally {
	    		isThreadLogging.set(Boolean.FALSE);
	    	}
    	}
    }
    
    protected void logWarn(String message) {
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.warn(message);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
    
    protected void logWarn(String message, Throwable throwable) {
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.warn(message, throwable);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
    
    /**
     * Also receives single-String calls such as the one in firePackageVersionErrorEvent, since no
     * logError(String) overload exists.
     */
    protected void logError(Object object) {
    	isThreadLogging.set(Boolean.TRUE);
    	
    	try {
    		logger.error(object);
    	} finally {
    		isThreadLogging.set(Boolean.FALSE);
    	}
    }
}
