/*
 * Supplies a base listener for migration events and for the Eclipse log, in which nearly every
 * event callback is an empty default, so subclasses override only the events they track. It also
 * gives subclasses logging helpers built on one log4j logger. A per-thread flag is raised around
 * each logger call, and logging() ignores any status that arrives on a thread while that flag is
 * up. The status helpers turn IStatus severities into log levels, and printStatus indents nested
 * statuses with tabs. logError(String, Throwable) and logExtraInfo write straight to the "console"
 * and "file" appenders when those were found at construction, and otherwise fall back to the
 * logger.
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
 * This is a parent class for all migration stats and logging classes. It holds
 * common logging functionality used by its children.
 */
public abstract class AbstractMigrationEventListener implements
		IMigrationEventListener, ILogListener {

	/**
	 * Keys for the message lookup done through Messages.getServerString, not text shown to users.
	 */
	private static final String PACKAGE_MUST_NOT_BE_NULL = "AbstractMigrationEventListener.PackageMustNotBeNull";
	private static final String ERROR_MESSAGE = "AbstractMigrationEventListener.errorMessage";

	/**
	 * 20000 milliseconds, as noted; it is not read in this class.
	 */
	protected static final long TIME_LIMIT = 20000; // 20 seconds
	protected static final char NEWLINE = '\n';
	/**
	 * Set once when the class loads, from the system property below, and 120000 when the property
	 * is absent. A value that is not a number makes Long.parseLong throw, so class initialization
	 * fails.
	 */
	protected static long LOG_PERIOD;
	static {
		String logPeriodString = System.getProperty("com.ibm.team.repository.migration.internal.stats.AbstractMigrationEventListener.logPeriod");
		if (logPeriodString == null) {
			LOG_PERIOD = 120000;
		} else {
			LOG_PERIOD = Long.parseLong(logPeriodString);
		}
	}
	
	private static final Logger logger = Logger
	.getLogger(AbstractMigrationEventListener.class);
	/**
	 * FALSE by default on each thread and TRUE only while one of the logging helpers is inside a
	 * logger call; logging() checks it to drop statuses raised during that call.
	 */
	private ThreadLocal<Boolean> isThreadLogging = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};
	/**
	 * Either appender is null when the root logger has no appender of that name, which switches
	 * logError and logExtraInfo to their fallback paths.
	 */
	private Appender consoleAppender;
	private Appender fileAppender;
	/**
	 * The appenders are fetched once here, so log4j must already be configured when a subclass is
	 * constructed; a static singleton captures them when its class is initialized.
	 */
	public AbstractMigrationEventListener() {
		consoleAppender = Logger.getRootLogger().getAppender("console");
		fileAppender = Logger.getRootLogger().getAppender("file");
	}

	/**
	 * Empty default, as are most callbacks below; a subclass overrides only the events it reports.
	 */
	public void fireBeginPreExportEvent(String namespaceURI) {

	}

	public void fireEndPreExportEvent(String namespaceURI, IStatus status) {

	}

	public void fireBeginExportEvent(String exportType) {

	}

	public void fireBeginExportItemEvent(String itemTypeName, String itemId) {

	}

	public void fireBeginExportItemTypeEvent(String namespaceUri,
			String itemTypeName) {

	}

	public void fireBeginImportEvent(String tarFileName) {

	}

	public void fireBeginImportItemEvent(IDynamicItemHandle handle) {

	}

	public void fireBeginBridgePreImportEvent(IMigrationHandler migrationHandler) {

	}

	public void fireEndBridgePreImportEvent(
			IMigrationHandler migrationHandler, IStatus status) {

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

	public void fireBeginBridgePostImport(IMigrationHandler migrationHandler) {

	}

	public void fireEndBridgePostImport(IMigrationHandler migrationHandler, IStatus status) {

	}

	public void fireBeginPostImport(String namespaceURI) {

	}

	public void fireBeginPostAddTables(String namespaceURI) {

	}

	public void fireBeginRebuildIndices() {

	}

	public void fireBeginSaveContentToTempDirEvent(String contentId) {

	}

	public void fireCannotReadArchiveError(String archiveFilePath,
			Exception throwable) {

	}

	public void fireEndExportEvent(boolean success) {

	}

	public void fireEndExportItemEvent(String itemTypeName, String itemId) {

	}

	public void fireEndExportItemTypeEvent(String namespaceUri,
			String itemTypeName) {

	}

	public void fireEndImportEvent() {

	}

	public void fireEndImportItemEvent(IDynamicItemHandle handle) {

	}

	public void fireEndImportingDeferredItems() {

	}

	public void fireEndPostImport(String namespaceURI, IStatus status) {

	}
	
	public void logExportModelVersions(Map<String, String> exportModelVersions) {
		// Do nothing
	}
	
	public void logMigrationHandlersUsed(Map<String, IMigrationHandler> namespaceURIToMigrationHandler, 
			List<IMigrationHandler> bridgeMigrationHandlers, List<IDataMigrationHandler> dataMigrationHandlers) {
		// Do nothing
	}

	public void fireEndPostAddTables(String namespaceURI, IStatus status) {

	}

	public void fireEndRebuildIndices() {

	}

	public void fireEndMigrationEvent(boolean success) {

	}

	public void fireEndSaveContentToTempDirEvent(String contentId) {

	}

	public void fireErrorImportingDeferredItem(IDynamicItemHandle handle,
			Exception throwable) {

	}

	public void fireErrorProcessingDeferredItems(Exception throwable) {

	}

	public void fireImportItemError(IDynamicItemHandle handle,
			Exception throwable) {
	}
	
	public void fireErrorDeletingItem(IDynamicItemHandle handle,
			Exception throwable) {
	}

	public void fireImportRepositoryMetadataError(Exception throwable) {

	}

	public void fireItemSkippedEvent(IDynamicItemHandle handle) {
	}

	public void fireItemTruncated(IItem item, String errorMessage) {

	}

	public void fireMarshallingError(String errorMessage, Exception throwable) {

	}

	public void fireMigrationHandlerError(String message, Exception throwable) {
	}

	public void fireInitializeMappingError(String message, Exception exception) {
	}
	
	public void firePossibleSchemaChange(String message) {
	}

	public void fireRebuildIndexError(Exception throwable) {

	}

	public void fireIllegalImportedVersionError(String errorMessage) {

	}

	public void fireRemovingMigrationDataStoreError(Exception throwable) {

	}

	public void fireRetrieveContentError(String contentId, Exception throwable) {

	}

	public void fireRetrieveItemError(String itemId, Exception throwable) {

	}

	public void fireItemNotFound(String itemId, String itemTypePath) {
	}
	
	public void fireRetrieveItemHandlesError(String itemTypeName,
			Exception throwable) {
	}

	public void fireSaveItemIntoArchiveError(String itemId, Exception throwable) {

	}

	public void fireBeginExportItemStateEvent(String itemTypeName, String itemId) {

	}

	public void fireEndExportItemStateEvent(String itemTypeName, String itemId) {

	}

	public void fireBeginExportingRawData(IDataMigrationHandler migrationHandler) {
	}

	public void fireEndExportingRawData(IDataMigrationHandler migrationHandler) {
	}

	public void fireItemTypeSkippedEvent(String namespaceUri, String itemTypeName) {
	}
	
	public void fireErrorExportingRawData(Exception throwable) {
	}
	
	public void fireExportedDataFileNotPresent(String id, String fileName) {
	}
	
	public void fireInvalidContributorReference(String message){
	}

	/**
	 * Single clock for the elapsed-time arithmetic in subclasses: a begin event stores now() and
	 * the matching end event subtracts it.
	 */
	protected long now() {
		return System.currentTimeMillis();
	}

	public void fireBeginReadTarEvent(String tarFileName) {
		
	}

	public void fireEndReadTarEvent(String tarFileName) {
		
	}
	
	public void fireReadTarErrorEvent(String tarFileName, Exception t) {
		
	}

	public void fireEndReplaceContribReferenceEvent(long time) {
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.repository.migration.internal.events.IMigrationEventListener#fireBeginDeletingMigrationDataStore()
	 */
	public void fireBeginDeletingMigrationDataStore()
	{
		//Do nothing
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.team.repository.migration.internal.events.IMigrationEventListener#fireEndDeletingMigrationDataStore()
	 */
	public void fireEndDeletingMigrationDataStore()
	{
		//Do nothing
	}
	
	public void fireBeginVerifyingRepository() {
		
	}
	
	public void fireBeginExportValidationEvent() {}

	public void fireBeginExportValidationEventForComponent(String componentName)
	{}

	public void fireEndExportValidationEventForComponent(String componentName)
	{}

	public void fireEndExportValidationEvent() {}
	
	public void fireAllItemsNotExportedError(String message) {
		
	}
	
	/**
	 * Binds the component name into the looked-up pattern and logs it through logError(Object),
	 * which goes to the logger and not to the split console/file path.
	 */
	public void firePackageVersionErrorEvent(String componentName) {
		String header = Messages
		   .getServerString(PACKAGE_MUST_NOT_BE_NULL);
		String entry = NLS.bind(header, componentName);
		logError(entry);
	}
	
	public void logErrorStartingMigrationHandler(IMigrationHandler migrationHandler, Exception throwable){
		
	}
	
	public void logErrorStartingDataMigrationHandler(IDataMigrationHandler migrationHandler, Exception exception){
		
	}

	public void fireErrorOpeningArchiveFile(Exception exception) {
		
	}

	public void fireErrorInitializingExportMetadata(Exception exception) {
		
	}

	public void fireErrorImportingRawDataEvent(Exception throwable) {
		
	}

	public void fireDifferentItemTypeStatValidationErrorEvent(
			ItemTypeStat dbItemTypeStat, ItemTypeStat exportItemTypeStat) {
	}

	public void fireItemTypeSkippedValidationErrorEvent(String packageName,
			String itemTypeName) {
	}

	public void fireErrorProcessingItemTypesForDeferredImportEvent(Exception e) {
	}

	public void fireDataMigrationHandlerForComponentNotPresentError(
			String componentId, String exportFileName) {
	}
	
	public void fireDataMigrationHandlerForComponentNotPresentWarn(
			String componentId, String exportFileName) {
	}
	
	public void fireBeginImportingData(String componentId, String exportFileName) { 
	}
	
	public void fireEndImportingData(String componentId, String exportFileName) { 
	}

	public void fireErrorInShouldImportEvent(IDynamicItemHandle handle,
			Exception exception) {
		
	}
	
	public void fireErrorRetrievingDeletionStatus(IDynamicItemHandle handle, Exception exception){
		
	}
	
	public void firePrematureEndOfFileFoundErrorEvent(String tarFileName) {
		
	}

	public void fireBeginPostProcessChangeEvents() {
		
	}

	public void fireErrorPostProcessingChangeEvents(String message,
			Throwable throwable) {
		
	}
	
	public void fireErrorPostProcessingChangeEvents(String message){
		
	}

	public void fireEndPostProcessChangeEvents() {
		
	}

	public void fireVerifierInfoMessage(String message) {
		
	}
	
	/**
	 * Goes through logExtraInfo, so the message reaches the file appender only, when one exists.
	 */
	public void recordExtraInfo(String message){
		this.logExtraInfo(message);
	}

	public void fireBeginUpdateStats() {
		
	}

	public void fireEndUpdateStats() {
		
	}

	public void fireErrorUpdatingStats(Throwable throwable) {
		
	}

	public void fireSkippedExportHistoricalStates(String itemTypeName, int amount) {
	}
	
	public void fireItemSkippedDuringExport(String itemTypeName) {
	}
	
	public void fireErrorMigrationHandlersConflict(String message) {
		
	}
	
	public void firePredictedNumItemsOfTypeEvent(String itemTypeName, int amount) {
		
	}

	public void fireBeginBlackboardReadEvent() {
		
	}

	public void fireBeginBlackboardWriteEvent() {
		
	}

	public void fireEndBlackboardReadEvent() {
		
	}

	public void fireEndBlackboardWriteEvent() {
		
	}
	
	public void logTotalBlackboardWriteTime () {
		
	}
	
	public void logTotalBlackboardReadTime () {
		
	}

	public void fireBeginMoveVersionRowEvent(String itemTypeName, int numItems) {
		
	}

	public void fireEndMoveVersionRowEvent() {
		
	}

	public void fireBeginLoadPremappedConfigurationsEvent(String namespaceUri) {
		
	}

	public void fireEndLoadPremappedConfigurationsEvent(String namespaceUri) {
		
	}

	public void fireBeginCreateIndexes() {
		
	}

	public void fireEndCreateIndexes() {
		
	}
	
	/**
	 * Falls back to the runtime class name when the handler gives no name; for example, a handler
	 * returning "" is reported by its fully qualified class name.
	 */
	protected String getName(IMigrationHandler migrationHandler){
		String name = migrationHandler.getName();
		if(name == null || name.length() == 0){
			name = migrationHandler.getClass().getName();
		}
		return name;
	}

	protected String getName(IDataMigrationHandler migrationHandler){
		String name = migrationHandler.getName();
		if(name == null || name.length() == 0){
			name = migrationHandler.getClass().getName();
		}
		return name;
	}

	/**
	 * Eclipse log callback; the plugin argument is not used. Statuses that arrive on a thread
	 * already inside a logging helper are dropped. The status itself is logged, then only the
	 * direct children of a multi-status, without indentation, so grandchildren are not logged.
	 */
	public void logging(IStatus status, String plugin) {
		if (isThreadLogging.get() == Boolean.TRUE) {
			return;
		}
		this.logStatus(status);
		if (status.isMultiStatus()) {
			for (IStatus childStatus : status.getChildren()) {
				logStatus(childStatus);
			}
		} else {
			return;
		}
	}

	/**
	 * OK statuses print nothing. Starting at depth 1 gives the top status one tab, its children
	 * two and so on: an error multi-status with one warning child logs "\tparent" at ERROR and
	 * "\t\tchild" at WARN.
	 */
	protected void printStatus(IStatus status) {
		if (status.getSeverity() == IStatus.OK) {
			return;
		}
		this.printStatus(1, status);
	}

	/**
	 * Recurses through every nesting level, unlike logging(), which stops at direct children.
	 */
	private void printStatus(int depth, IStatus status) {
		this.logStatus(depth, status);
		if (status.isMultiStatus()) {
			int childDepth = depth + 1;
			for (IStatus childStatus : status.getChildren()) {
				printStatus(childDepth, childStatus);
			}
		} else {
			return;
		}
	}

	/**
	 * Only INFO, WARNING and ERROR are logged; OK, CANCEL and any other severity fall to the
	 * default branch and are silently skipped.
	 */
	private void logStatus(int depth, IStatus status) {
		String message = this.numberOfTabs(depth) + status.getMessage();
		switch (status.getSeverity()) {
		case IStatus.INFO:
			this.logInfo(message);
			break;
		case IStatus.WARNING:
			this.logWarn(message, status.getException());
			break;
		case IStatus.ERROR:
			this.logError(message, status.getException());
			break;
		default:
			break;
		}
	}

	/**
	 * Depth 0 or less yields an empty string.
	 */
	private String numberOfTabs(int depth) {
		StringBuffer buffer = new StringBuffer(depth);
		for (int i = 0; i < depth; i++) {
			buffer.append('\t');
		}
		return buffer.toString();
	}

	/**
	 * Same severity mapping as the indented version, with the bare message.
	 */
	protected void logStatus(IStatus status) {
		switch (status.getSeverity()) {
		case IStatus.INFO:
			this.logInfo(status.getMessage());
			break;
		case IStatus.WARNING:
			this.logWarn(status.getMessage(), status.getException());
			break;
		case IStatus.ERROR:
			this.logError(status.getMessage(), status.getException());
			break;
		default:
			break;
		}
	}
	
	/**
	 * The finally block resets the flag even if the logger throws, so later statuses on this
	 * thread are not dropped for good.
	 */
	protected void logInfo(String value) {
		isThreadLogging.set(Boolean.TRUE);
		try {
			logger.info(value);
		} finally {
			isThreadLogging.set(Boolean.FALSE);
		}
	}
	
	/**
	 * Sends an INFO event directly to the file appender, bypassing the logger's level check and
	 * the console; without a file appender it falls back to a normal info log. This path does not
	 * raise the per-thread flag.
	 */
	protected void logExtraInfo(String value){
		if (fileAppender != null) {
			LoggingEvent event = new 
				LoggingEvent(	Category.class.getName(), logger, Level.INFO, value, null);
			fileAppender.doAppend(event);
		} else {
			//default to standard logging
			this.logInfo(value);
		}
	}
	
	protected void logDebug(String value){
		isThreadLogging.set(Boolean.TRUE);
		try {
			logger.debug(value);
		} finally {
			isThreadLogging.set(Boolean.FALSE);
		}
	}
	
	protected void logTrace(String value){
		isThreadLogging.set(Boolean.TRUE);
		try {
			logger.trace(value);
		} finally {
			isThreadLogging.set(Boolean.FALSE);
		}
	}
	
	/**
	 * Lets subclasses skip building debug text when debug output is off.
	 */
	protected boolean isDebugEnabled(){
		return logger.isDebugEnabled();
	}

	/**
	 * With either appender missing, this is a plain logger.error. Otherwise the console gets a
	 * short localized message made from the message, the throwable's message (empty when there is
	 * none) and the absolute path of the log file, while the file gets the raw message with the
	 * throwable. Neither write raises the per-thread flag.
	 */
	protected void logError(String message, Throwable throwable) {
		if (this.consoleAppender == null || this.fileAppender == null) {
			isThreadLogging.set(Boolean.TRUE);
			try {
				logger.error(message, throwable);
			} finally {
				this.isThreadLogging.set(Boolean.FALSE);
			}
			return;
		}
		String throwableMessage = "";
		if (throwable != null && throwable.getMessage() != null) {
			throwableMessage = throwable.getMessage();
		}
		// If this property is unset, path is null and the File constructor throws
		// NullPointerException.
		String path = System
				.getProperty("com.ibm.team.repotools.rcp.logFile");
		File file = new File(path);
		String absolutePath = file.getAbsolutePath();
		String msg = Messages
				.getServerString(ERROR_MESSAGE);
		msg = NLS.bind(msg, message, new Object[] { throwableMessage, absolutePath });
		LoggingEvent event;
		event = new LoggingEvent(Category.class.getName(), logger, Level.ERROR,
				msg, null);
		consoleAppender.doAppend(event);
		event = new LoggingEvent(Category.class.getName(), logger, Level.ERROR,
				message, throwable);
		fileAppender.doAppend(event);
	}
	
	protected void logWarn(String message) {
        isThreadLogging.set(Boolean.TRUE);
        try
        {
			logger.warn(message);
        }
        finally
        {
        	isThreadLogging.set(Boolean.FALSE);
        }
	}
	
	protected void logWarn(String message, Throwable throwable)
    {
        isThreadLogging.set(Boolean.TRUE);
        try
        {
			logger.warn(message, throwable);
        }
        finally
        {
        	isThreadLogging.set(Boolean.FALSE);
        }
    }
	
	/**
	 * Logs an arbitrary object at ERROR with no throwable, under the per-thread flag.
	 */
	protected void logError(Object object)
    {
        isThreadLogging.set(Boolean.TRUE);
        try
        {
			logger.error(object);
        }
        finally
        {
        	isThreadLogging.set(Boolean.FALSE);
        }
    }
}
