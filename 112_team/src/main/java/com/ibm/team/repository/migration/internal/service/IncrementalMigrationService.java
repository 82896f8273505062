package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarInputStream;
import com.ibm.team.repository.common.internal.content.util.tar.TarOutputStream;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.util.MigrationUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

/**
 * The <code>IncrementalMigrationService</code> class implements {@link IIncrementalMigrationService} and provides implementations to methods for exporting
 * modified items.
 *
 *
 * @see IIncrementalMigrationService
 * @see IMigrationService
 * @see ICompatibilityMigrationService
 * @see MigrationService
 */
public class IncrementalMigrationService extends MigrationService implements IIncrementalMigrationService {

    /**
     * Lower bound of the export window. It stays unset if the previous archive cannot be read or
     * has no end-time entry.
     */
    private Timestamp exportStartTime;

    // Path of the previously exported archive holding the last export end time.
    private String previousExportedTarFilePath = null;

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.IIncrementalMigrationService#exportModifiedItems(java.lang.String, java.lang.String, boolean,
     *      boolean)
     */
    public boolean exportModifiedItems(String exportRepositoryPath, String previousTarFilePath, boolean isOnlineExport, boolean forceOverwrite)
            throws TeamRepositoryException {
        // Stored before the export runs because getExportType reads it.
        this.isOnlineExport = isOnlineExport;
        previousExportedTarFilePath = previousTarFilePath;
        // Every component and item type is always exported. The time window, not the selection,
        // limits what is written.
        return doExportRepositoryPartial(exportRepositoryPath, EXPORT_ALL_COMPONENTS, EXPORT_ALL_ITEM_TYPES_IN_PACKAGES, true, forceOverwrite);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#getExportType()
     */
    @Override
    protected String getExportType() {
        return isOnlineExport ? "incrementalOnlineExport" : "incrementalOfflineExport";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#shouldValidateExport()
     */
    @Override
    protected boolean shouldValidateExport() {
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#exportItemsForPackage(java.io.OutputStream, org.eclipse.emf.ecore.EPackage,
     *      java.util.Map)
     */
    @Override
    protected void exportItemsForPackage(OutputStream archiveOutputStream, EPackage ePackage, Map<String, List<String>> itemTypesToExportInPackage) {
        // The per-package item type map is ignored, so each package is always exported in full.
        exportItemsForPackage(archiveOutputStream, ePackage);
    }

    /**
     * Both window bounds must be known before any item is exported. The start comes from the
     * previous archive and the end from the clock. The new end time is also written into this
     * archive so that the next incremental export can read it.
     */
    @Override
    protected void performPreExport(TarOutputStream tarOutputStream) throws TeamRepositoryException {
        // Read the last exported end time
        TarInputStream tarInputStream = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(previousExportedTarFilePath);
            tarInputStream = new TarInputStream(fileInputStream);
            TarEntry tarEntry = null;
            while ((tarEntry = tarInputStream.getNextEntry()) != null) {
                String tarEntryName = tarEntry.getName();
                if (isExportEndTime(tarEntryName)) {
                    InputStream dataInputStream = getDataFromArchiveInputStream(tarInputStream, tarEntry);
                    // The entry is read as a decimal millisecond count, in a single read of at
                    // most 200 bytes.
                    byte[] b = new byte[200];
                    int readBytes = dataInputStream.read(b, 0, 200);
                    String s = new String(b, 0, readBytes);
                    long initialExportEndTime = Long.parseLong(s);
                    long overlapInterval = getOverlapInterval();
                    // Moves the start back so that changes near the previous export's end land in
                    // both exports instead of being missed. Example: previous end
                    // 1,700,000,000,000 minus the default 1,800,000 gives a start of
                    // 1,699,998,200,000.
                    initialExportEndTime = initialExportEndTime - overlapInterval;
                    exportStartTime = new Timestamp(initialExportEndTime);
                    // Applied after the overlap subtraction, so a test start time replaces the
                    // computed value unchanged.
                    setExportStartTimeForMigrationTesting();
                    // Only the first end-time entry in the previous archive is used.
                    break;
                }
            }
        } catch (IOException e) {
            // A read failure is reported as an event, not thrown. The export continues and the end
            // time is still written.
            MigrationEventDispatcher.INSTANCE.fireCannotReadArchiveError(previousExportedTarFilePath, e);
        } finally {
            try {
                if (tarInputStream != null) {
                    tarInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /*
         * Set export end time to be current time
         */
        long value = System.currentTimeMillis();
        // The same value is used as the window's upper bound and is written to the archive.
        exportEndTime = new Timestamp(value);
        writeExportEndTimeToArchive(value, tarOutputStream);
    }

    private long getOverlapInterval() {
        // The property is in milliseconds. A value that is not a number throws
        // NumberFormatException.
        String overlap = RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.migration.overlapInterval", null);
        if (overlap != null) {
            return Long.parseLong(overlap);
        }
        // 30 minutes
        return 1800000L;
    }

    /**
     * For migration testing purpose only.
     *
     * Set the start time of export to the time stamp obtained from server property
     * com.ibm.team.repository.service.internal.migration.exportStartTime.
     */
    private void setExportStartTimeForMigrationTesting() {
        String exportStartTimeForTest = getExportStartTimeForMigrationTesting();
        if (exportStartTimeForTest == null) {
            return;
        }
        // The property must hold epoch milliseconds.
        long exportStartTimeAsLong = Long.parseLong(exportStartTimeForTest);
        exportStartTime = new Timestamp(exportStartTimeAsLong);
    }

	/**
	 * Get migration export start time in server property for migration testing.
	 *
	 * @return described start time.
	 */
	private String getExportStartTimeForMigrationTesting() {
	    return RepositoryServiceProperties.INSTANCE.getProperty("com.ibm.team.repository.service.internal.migration.exportStartTime", null);
	}

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#doExportItemsForType(com.ibm.team.repository.common.model.ItemType,
     *      java.io.OutputStream)
     */
    @Override
    protected void doExportItemsForType(ItemType itemType, OutputStream archiveOutputStream) {
        // Deleted items go first so that their ids can be excluded from the modified-item export.
        UUID[] deletedItemIds = exportDeletedItemsForType(itemType, archiveOutputStream);
        exportModifiedItemsForType(itemType, deletedItemIds, archiveOutputStream);
    }

    /**
     * For the specified item type export the deleted items.
     *
     * @param itemType
     * @param archiveOutputStream
     * @return list of deleted item identifiers
     */
    private UUID[] exportDeletedItemsForType(ItemType itemType, OutputStream archiveOutputStream) {
        String itemTypePath = MigrationUtil.INSTANCE.getItemTypePath(itemType);
        UUID[] deletedItemIds = findDeletedItemIdsForType(itemType);
        // Null means the lookup failed and was already reported. The modified-item export then
        // treats it as no deletions.
        if (deletedItemIds == null || deletedItemIds.length == 0) {
            return deletedItemIds;
        }
        for (UUID deletedItemId : deletedItemIds) {
            exportDeletedItem(deletedItemId, itemType, itemTypePath, archiveOutputStream);
        }
        return deletedItemIds;
    }

    /**
     * Find the deleted item ids by calling repository import service.
     *
     * @param itemType
     * @return
     */
    protected UUID[] findDeletedItemIdsForType(ItemType itemType) {
        UUID[] deletedItemIds = null;
        try {
            deletedItemIds = repositoryImportService.findDeletedItemsForType(itemType, exportStartTime, exportEndTime);
        } catch (TeamRepositoryException e) {
            fireRetrieveItemHandlesError(itemType, e);
        }
        return deletedItemIds;
    }

    /**
     * Export the deleted item.
     *
     * @param deletedItemId
     * @param itemType
     * @param itemTypePath
     * @param archiveOutputStream
     */
    private void exportDeletedItem(UUID deletedItemId, IItemType itemType, String itemTypePath, OutputStream archiveOutputStream) {
        try {
            fireBeginExportItemEvent(itemType, deletedItemId);
            fetchAndWriteDeletedItem(deletedItemId, itemTypePath, archiveOutputStream);
        } catch (Exception exception) {
            fireRetrieveItemHandlesError(itemType, exception);
            // The finally block still fires the end event for this item.
            return;
        } finally {
            fireEndExportItemEvent(itemType, deletedItemId);
        }
    }

    /**
     * Fetch the deleted item and write an entry to archive with the deleted item id. This entry will be used to delete the item from the imported repository
     * workspace.
     *
     * @param itemId
     * @param itemTypePath
     * @param archiveOutputStream
     * @throws TeamRepositoryException
     */
    private void fetchAndWriteDeletedItem(UUID itemId, String itemTypePath, OutputStream archiveOutputStream) throws TeamRepositoryException {
        // The entry carries only a path. Its name marks the item as deleted for the importing
        // side.
        String deletedItemPath = constructDeletedItemPath(itemTypePath, itemId);
        try {
            addArchiveEntry(archiveOutputStream, deletedItemPath);
        } catch (IOException ioException) {
            throw new TeamRepositoryException(ioException);
        }
    }

    /**
     * Construct path for the deleted item based on the repository migration file structure.
     *
     * @param itemTypePath
     * @param itemId
     * @return
     */
    private String constructDeletedItemPath(String itemTypePath, UUID itemId) {
        // Example: type path "a/b" and UUID value "_x1" give "a/b/_x1.deleted".
        StringBuffer itemPath = new StringBuffer(150);
        itemPath.append(itemTypePath);
        itemPath.append("/");
        itemPath.append(itemId.getUuidValue());
        itemPath.append(".").append("deleted");
        return itemPath.toString();
    }

    /**
     * Export the list of modified items for the item type. The list of modified items are obtained by calling repository import service. The list of modified
     * items will include deleted items (since they were once modified. This may be optimized further by pulling out of fetch command). The service will skip
     * items that are in the deleted list.
     *
     * @param itemType
     * @param deletedItemIdsArray
     * @param archiveOutputStream
     */
    private void exportModifiedItemsForType(ItemType itemType, UUID[] deletedItemIdsArray, OutputStream archiveOutputStream) {
        String itemTypePath = MigrationUtil.INSTANCE.getItemTypePath(itemType);
        List<String> deletedItemIds = constructList(deletedItemIdsArray);
        UUID[] modifiedItemIds = findModifiedItemIdsForType(itemType);
        if (modifiedItemIds == null || modifiedItemIds.length == 0) {
            return;
        }
        try {
            for (UUID modifiedItemId : modifiedItemIds) {
                // The modified list also contains deleted items, so these are skipped here. Ids
                // are compared by their string values, and each check is a linear scan of the
                // deleted list.
                if (!deletedItemIds.contains(modifiedItemId.getUuidValue())) {
                    exportModifiedItem(itemType, itemTypePath, modifiedItemId, archiveOutputStream);
                }
            }
        } finally {
            modifiedItemIds = null;
        }
    }

    /**
     * Convert the array of UUIDs to list of Strings. The list of strings will be easier to work with for ceratin operations like "contains" etc.
     *
     * @param itemIds
     * @return <code>List</code> of String UUIDs
     */
    private List<String> constructList(UUID[] itemIds) {
        if (itemIds == null || itemIds.length == 0) {
            // Returns an empty list rather than null so that the contains check above needs no
            // null guard.
            return new ArrayList<String>(0);
        }
        List<String> itemIdsAsString = new ArrayList<String>(itemIds.length);
        for (UUID itemId : itemIds) {
            itemIdsAsString.add(itemId.getUuidValue());
        }
        return itemIdsAsString;
    }

    /**
     * Find modified items between <code>exportStartTime</code> and <code>exportEndTime</code> by calling the repository import service.
     *
     * @param itemType
     * @return
     */
    private UUID[] findModifiedItemIdsForType(ItemType itemType) {
        try {
            return repositoryImportService.findItemIdsModifiedBetweenForType(itemType, exportStartTime, exportEndTime);
        } catch (TeamRepositoryException e) {
            fireRetrieveItemHandlesError(itemType, e);
            return null;
        }
    }

    /**
     * Export the modified item to the specified archive output stream after making appropriate error and event sequence.
     *
     * @param itemType
     * @param itemTypePath
     * @param modifiedItemId
     * @param archiveOutputStream
     */
    private void exportModifiedItem(IItemType itemType, String itemTypePath, UUID modifiedItemId, OutputStream archiveOutputStream) {
        try {
            fireBeginExportItemEvent(itemType, modifiedItemId);
            fetchAndWriteModifiedItem(modifiedItemId, itemType, itemTypePath, archiveOutputStream);
        } finally {
            fireEndExportItemEvent(itemType, modifiedItemId);
        }
    }

    /**
     * Fetch the modified item and write it to the archive.
     *
     * @param itemId
     * @param itemType
     * @param itemTypePath
     * @param archiveOutputStream
     */
    private void fetchAndWriteModifiedItem(UUID itemId, IItemType itemType, String itemTypePath, OutputStream archiveOutputStream) {
        try {
            // Checked in this order: simple, then auditable, then unmanaged. A type that matches
            // none of them writes nothing. Any failure is reported for this item only, and the
            // loop over items continues.
            if (itemType.isSimple()) {
                IItemHandle itemHandle = itemType.createItemHandle(itemId, null);
                fetchAndWriteSimpleItem(itemHandle, itemTypePath, archiveOutputStream);
            } else if (itemType.isAuditable()) {
                fetchAndWriteModifiedAuditable(itemId, itemType, itemTypePath, archiveOutputStream);
            } else if (itemType.isUnmanaged()) {
                fetchAndWriteModifiedVersionable(itemId, itemType, itemTypePath, archiveOutputStream);
            }
        } catch (Exception exception) {
            fireRetrieveItemError(itemId, exception);
        }
    }

    private void fetchAndWriteModifiedAuditable(UUID itemId, IItemType itemType, String itemTypePath, OutputStream archiveOutputStream)
            throws TeamRepositoryException {
        IItemHandle[] modifiedAuditableStates = repositoryImportService.fetchModifiedStates(itemType, itemId, exportStartTime, exportEndTime);
        if (modifiedAuditableStates == null || modifiedAuditableStates.length == 0) {
            return;
        }
        // A null first state skips the whole item, including any later states.
        if (modifiedAuditableStates[0] == null) {
            // this shouldn't ever happen
            return;
        }
        // Only the first state in the window is written with the flag set to true. All later
        // states pass false.
        fetchAndWriteAuditableState(modifiedAuditableStates[0], itemTypePath, archiveOutputStream, true);
        for (int i = 1; i < modifiedAuditableStates.length; i++) {
            fetchAndWriteAuditableState(modifiedAuditableStates[i], itemTypePath, archiveOutputStream, false);
        }
    }

    /**
     * Write all those versionable items which were modified within the export start and end time
     */
    private void fetchAndWriteModifiedVersionable(UUID itemId, IItemType itemType, String itemTypePath, OutputStream archiveOutputStream)
            throws TeamRepositoryException {
        IItemHandle[] allVersionableStates = repositoryImportService.fetchModifiedStates(itemType, itemId, exportStartTime, exportEndTime);
        if (allVersionableStates == null || allVersionableStates.length == 0) {
            return;
        }
        // Every versionable state modified inside the window is written, in the order returned.
        for (int i = 0; i < allVersionableStates.length; i++) {
            fetchAndWriteVersionableState(allVersionableStates[i], itemTypePath, archiveOutputStream);
        }
    }
}
