/*
 * Declares the callbacks that migration code calls to report progress, results and failures while
 * exporting, importing, validating, processing deferred items and running post-import steps. Most
 * steps come as a Begin and End pair, and some End calls carry a success flag, an IStatus or a
 * count. Most error callbacks take the failing context, such as an archive name, namespace, item
 * handle or type name, together with the Exception or Throwable. The log methods take version
 * maps, handler maps and lists, or a failing handler with its Exception. Nothing in the interface
 * ties an End call to its Begin, so an implementation that tracks open steps must rely on callers
 * pairing them.
 */
package com.ibm.team.repository.migration.internal.events;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.impl.IDataMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.stats.ItemTypeStat;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public interface IMigrationEventListener {

	/**
	 * The export end reports success only as a boolean, while the pre-export and pre-import ends
	 * take an IStatus.
	 */
	public abstract void fireBeginExportEvent(String repositoryName);

	public abstract void fireEndExportEvent(boolean successful);

	/**
	 * Around moving the rows of an item type that became configuration aware into its version
	 * table.
	 */
	public abstract void fireBeginMoveVersionRowEvent(String itemTypeName, int numItems);

	/**
	 * Has no arguments, so a listener can only pair it with the most recent move-version-row
	 * begin.
	 */
	public abstract void fireEndMoveVersionRowEvent();

	/**
	 * Around loading the premapped configurations of a package.
	 */
	public abstract void fireBeginLoadPremappedConfigurationsEvent(String namespaceUri);

	public abstract void fireEndLoadPremappedConfigurationsEvent(String namespaceUri);

	/**
	 * Around creating the indexes of the tables.
	 */
	public abstract void fireBeginCreateIndexes();

	public abstract void fireEndCreateIndexes();

	/**
	 * Around the pre-export step of the migration handler of a package.
	 */
	public abstract void fireBeginPreExportEvent(String namespaceURI);

	public abstract void fireEndPreExportEvent(String namespaceURI, IStatus status);

	/**
	 * Item types are reported by a namespace plus a type name; the skipped event takes the same
	 * pair, so a listener can key all three calls the same way.
	 */
	public abstract void fireBeginExportItemTypeEvent(String plNamespace, String typeName);

	public abstract void fireItemTypeSkippedEvent(String plNamespace, String typeName);

	public abstract void fireEndExportItemTypeEvent(String plNamespace, String typeName);

	/**
	 * Items and item states are identified by strings rather than handles during export.
	 */
	public abstract void fireBeginExportItemEvent(String typeName, String itemId);

	public abstract void fireEndExportItemEvent(String typeName, String itemId);

	public abstract void fireBeginExportItemStateEvent(String typeName, String stateId);

	public abstract void fireEndExportItemStateEvent(String typeName, String stateId);
	
	/**
	 * Raw data export is reported per IDataMigrationHandler instance rather than per namespace.
	 */
	public abstract void fireBeginExportingRawData(IDataMigrationHandler dataHandler);
	
	public abstract void fireEndExportingRawData(IDataMigrationHandler dataHandler);

	public abstract void fireBeginExportValidationEvent();

	public abstract void fireBeginExportValidationEventForComponent(String componentName);

	public abstract void fireEndExportValidationEventForComponent(String componentName);

	public abstract void fireEndExportValidationEvent();

	/**
	 * Takes only the type name, without the namespace used by the item type events above.
	 */
	public abstract void fireAllItemsNotExportedError(String typeName);

	public abstract void fireBeginImportEvent(String repositoryName);

	public abstract void fireEndImportEvent();

	/**
	 * From here on, import events identify items by IDynamicItemHandle instead of by strings.
	 */
	public abstract void fireItemSkippedEvent(IDynamicItemHandle itemHandle);

	/**
	 * The same string argument is passed to begin, error and end, so it can serve as the key for
	 * one tar read.
	 */
	public abstract void fireBeginReadTarEvent(String utf);

	public abstract void fireReadTarErrorEvent(String utf, Exception e);

	public abstract void fireEndReadTarEvent(String utf);

	public abstract void fireBeginPreImportEvent(String tempDir);

	public abstract void fireEndPreImportEvent(String tempDir, IStatus status);
	
	/**
	 * Bridge pre-import is reported per IMigrationHandler, separately from the tempDir-based
	 * pre-import events above.
	 */
	public abstract void fireBeginBridgePreImportEvent(IMigrationHandler impl);

	public abstract void fireEndBridgePreImportEvent(IMigrationHandler dataHandler, IStatus status);

	/**
	 * Logs the versions of the models that are in the export zip file
	 * @param modelVersions The model nsURI keys and the versions from the zip file
	 */
	public abstract void logExportModelVersions(Map<String, String> modelVersions);

	/**
	 * Receives the handler map keyed by namespace and the handler lists chosen for the current
	 * phase in one call.
	 */
	public abstract void logMigrationHandlersUsed(Map<String, IMigrationHandler> migrationHandlersByNamespace,
			List<IMigrationHandler> handlersForPhase,
			List<IDataMigrationHandler> dataHandlersForPhase);

	public abstract void logErrorStartingMigrationHandler(IMigrationHandler impl, Exception e);

	public abstract void logErrorStartingDataMigrationHandler(IDataMigrationHandler dataHandler, Exception e);

	public abstract void fireErrorOpeningArchiveFile(Exception e);

	public abstract void fireErrorInitializingExportMetadata(Exception e);

	public abstract void fireBeginImportItemEvent(IDynamicItemHandle itemHandle);

	public abstract void fireEndImportItemEvent(IDynamicItemHandle itemHandle);

	/**
	 * Takes the affected item itself plus a string, not a handle.
	 */
	public abstract void fireItemTruncated(IItem item, String string);

	public abstract void firePossibleSchemaChange(String propertyName);

	public abstract void fireBeginSaveContentToTempDirEvent(String tempDir);

	public abstract void fireEndSaveContentToTempDirEvent(String tempDir);

	public abstract void fireBeginRebuildIndices();

	public abstract void fireEndRebuildIndices();

	public abstract void fireBeginPostImport(String tempDir);

	public abstract void fireEndPostImport(String tempDir, IStatus status);
	
	public abstract void fireBeginPostAddTables(String tempDir);

	public abstract void fireEndPostAddTables(String tempDir, IStatus status);

	public abstract void fireBeginBridgePostImport(IMigrationHandler dataHandler);
	
	public abstract void fireEndBridgePostImport(IMigrationHandler dataHandler, IStatus status);

	public abstract void fireEndMigrationEvent(boolean success);

	/**
	 * Reports a count as a long, and it is the only end event here that does so.
	 */
	public abstract void fireEndReplaceContribReferenceEvent(long updated);

	public abstract void fireBeginDeletingMigrationDataStore();

	public abstract void fireEndDeletingMigrationDataStore();

	public abstract void fireBeginVerifyingRepository();

	/**
	 * The error callbacks below take a context string or handle first and the Exception last, and
	 * some take no context at all.
	 */
	public abstract void fireMigrationHandlerError(String componentName,
			Exception e);

	public abstract void fireInitializeMappingError(String archiveName,
			Exception exception);

	public abstract void fireMarshallingError(String string,
			Exception e);

	public abstract void fireRetrieveItemHandlesError(String propName,
			Exception e);

	public abstract void fireRetrieveItemError(String itemIdString,
			Exception e);

	public abstract void fireRetrieveContentError(String string,
			Exception e);

	public abstract void fireSaveItemIntoArchiveError(String archiveName,
			Exception e);

	public abstract void fireCannotReadArchiveError(String archiveName,
			Exception ex);

	/**
	 * Repository metadata import failures carry no argument besides the Exception.
	 */
	public abstract void fireImportRepositoryMetadataError(Exception e);

	public abstract void fireImportItemError(IDynamicItemHandle itemHandle,
			Exception e);

	public abstract void fireErrorDeletingItem(IDynamicItemHandle itemHandle,
			Exception e);

	public abstract void fireRebuildIndexError(Exception e);

	public abstract void fireBeginImportingDeferredItems();

	public abstract void fireBeginImportingDeferredItemsForItemType(String itemTypeName);

	public abstract void fireEndImportingDeferredItemsForItemType(String itemTypeName);

	public abstract void fireEndImportingDeferredItems();

	/**
	 * Per-item deferred errors take the handle, while fireErrorProcessingDeferredItems takes only
	 * the Exception.
	 */
	public abstract void fireErrorImportingDeferredItem(
			IDynamicItemHandle itemHandle, Exception e);

	public abstract void fireErrorProcessingDeferredItems(Exception e);

	public abstract void fireRemovingMigrationDataStoreError(Exception e);

	public abstract void fireErrorExportingRawData(Exception e);

	public abstract void fireExportedDataFileNotPresent(String componentName,
			String dataName);
	
	public abstract void firePackageVersionErrorEvent(String componentName);

	public abstract void fireErrorImportingRawDataEvent(Exception e);

	/**
	 * Validation errors name either the component and the skipped item type, or the two
	 * ItemTypeStat values that differ.
	 */
	public abstract void fireItemTypeSkippedValidationErrorEvent(String componentName, String itemTypeNameToValidate);

	public abstract void fireDifferentItemTypeStatValidationErrorEvent(ItemTypeStat importedStat, ItemTypeStat validateStat);

	public abstract void fireErrorProcessingItemTypesForDeferredImportEvent(Exception e);

	/**
	 * Takes the handler class name before the component name, the reverse of the order in the Warn
	 * variant below.
	 */
	public abstract void fireDataMigrationHandlerForComponentNotPresentError(String dataHandlerClassName, String componentName);
	
	/**
	 * logs a warning instead of an error when a migration handler does not exist
	 */
	public abstract void fireDataMigrationHandlerForComponentNotPresentWarn(String componentName, String dataHandlerClassName);

	public abstract void fireBeginImportingData(String name, String componentName);

	public abstract void fireEndImportingData(String string, String componentName);

	public abstract void fireInvalidContributorReference(String reference);

	public abstract void fireErrorRetrievingDeletionStatus(IDynamicItemHandle itemHandle, Exception e);

	public abstract void fireErrorInShouldImportEvent(IDynamicItemHandle item, Exception e);

	public abstract void firePrematureEndOfFileFoundErrorEvent(String componentNamespace);

	public abstract void fireBeginPostProcessChangeEvents();
	
	/**
	 * Overloaded with and without a Throwable, so a namespace can be reported even when no
	 * exception is at hand.
	 */
	public abstract void fireErrorPostProcessingChangeEvents(String namespace, Throwable t);
	
	public abstract void fireErrorPostProcessingChangeEvents(String namespace);

	public abstract void fireEndPostProcessChangeEvents();

	public abstract void fireVerifierInfoMessage(String message);

	public abstract void fireItemNotFound(String typeName, String value);

	public abstract void recordExtraInfo(String message);

	/**
	 * Updating stats has its own begin and end calls and a Throwable-based error callback.
	 */
	public abstract void fireBeginUpdateStats();

	public abstract void fireEndUpdateStats();

	public abstract void fireErrorUpdatingStats(Throwable t);

	public abstract void fireErrorMigrationHandlersConflict(String namespace);

	/**
	 * Counts here are ints, unlike the long used for replaced contributor references.
	 */
	public abstract void fireSkippedExportHistoricalStates(String typeName,
			int historicalStateCount);

	public abstract void firePredictedNumItemsOfTypeEvent(String typeName,
			int itemCount);

	/**
	 * Reads and writes on the blackboard each have their own begin and end calls.
	 */
	public abstract void fireBeginBlackboardReadEvent();

	public abstract void fireBeginBlackboardWriteEvent();

	public abstract void fireEndBlackboardReadEvent();

	public abstract void fireEndBlackboardWriteEvent();

}
