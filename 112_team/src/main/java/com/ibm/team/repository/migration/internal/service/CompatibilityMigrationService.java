package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

/**
 * Partial export keyed by package namespace URI, listing the item type names to export in each
 * package. Deferred import is a no-op here, and contributor schema statistics are not updated.
 */
public class CompatibilityMigrationService extends MigrationService implements ICompatibilityMigrationService {

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.ICompatibilityMigrationService#exportRepositoryPartial(java.lang.String,
     *      java.lang.String[], java.util.Map, boolean, boolean)
     */
    public boolean exportRepositoryPartial(String exportRepositoryPath, String[] packagesToExport, Map<String, List<String>> itemTypesToExportInPackages,
            boolean shouldExportData, boolean forceOverwrite) throws TeamRepositoryException {
        return doExportRepositoryPartial(exportRepositoryPath, packagesToExport, itemTypesToExportInPackages, shouldExportData, forceOverwrite);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#exportItemsForPackage(java.io.OutputStream,
     *      org.eclipse.emf.ecore.EPackage, java.util.Map)
     */
    @Override
    protected void exportItemsForPackage(OutputStream archiveOutputStream, EPackage ePackage, Map<String, List<String>> itemTypesToExportInPackage) {
        // A null or empty map means every package is exported with all of its item types.
        if (itemTypesToExportInPackage == null || itemTypesToExportInPackage.size() == 0) {
            /*
             * Export all item types in package.
             */
            exportItemsForPackage(archiveOutputStream, ePackage);
        } else {
            /*
             * Perform partial export if the item types to export for the package is available.
             */
            List<String> itemTypesToExport = getItemTypesToExportInPackage(ePackage, itemTypesToExportInPackage);
            // A package whose namespace URI is absent from the map, or mapped to null, is exported
            // in full. An empty list exports no types for that package.
            if (itemTypesToExport == null) {
                exportItemsForPackage(archiveOutputStream, ePackage);
            } else {
                // Package statistics are initialised once, before any selected type is exported.
                initializeDBPackageStat(ePackage);
                for (String itemTypeName : itemTypesToExport) {
                    ItemType itemTypeToExport = getItemType(ePackage, itemTypeName);
                    // Names that do not resolve to an item type in this package's namespace are
                    // skipped without any error.
                    if (itemTypeToExport != null) {
                        exportItemsForType(itemTypeToExport, archiveOutputStream);
                    }
                }
            }
        }
    }

    /**
     * Get the item type names to export for the specified package. If all item types in the package need to be exported, return null.
     *
     * @param ePackage
     * @param itemTypesToExportInPackage
     * @return
     */
    private List<String> getItemTypesToExportInPackage(EPackage ePackage, Map<String, List<String>> itemTypesToExportInPackage) {
        if (itemTypesToExportInPackage == null) {
            return null;
        }
        String nsURI = ePackage.getNsURI();
        // Uses containsKey so that a package that is absent is told apart from one mapped to null.
        // Both still return null.
        boolean packagePresent = itemTypesToExportInPackage.containsKey(nsURI);
        if (!packagePresent) {
            return null;
        }
        return itemTypesToExportInPackage.get(nsURI);
    }

    /**
     * Get the item type object for the item type.
     *
     * @param ePackage
     * @param itemTypeName
     * @return
     */
    private ItemType getItemType(EPackage ePackage, String itemTypeName) {
        String nsURI = ePackage.getNsURI();
        return ItemUtil.itemTypeFor(itemTypeName, nsURI);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.migration.internal.service.MigrationService#importDeferredItems(boolean, java.util.Map)
     */
    @Override
    protected void importDeferredItems(boolean preserveRootId, Map<String, String> migrationParameters) {
    }

    /**
     * Contributor schema statistics are left unchanged by compatibility exports.
     */
    @Override
    protected boolean shouldUpdateStatsForContributorSchema() {
        return false;
    }

}
