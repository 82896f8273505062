package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;
import java.util.Map;

/**
 * Partial export of chosen packages and, per package, chosen item types.
 */
public interface ICompatibilityMigrationService {

    /**
     * Exports the given packages (all when null) and of each the listed item types (all when the
     * map is null or empty).
     *
     * @return true when every item was exported
     */
    public boolean exportRepositoryPartial(String exportRepositoryPath, String[] packagesToExport,
            Map<String, List<String>> itemTypesToExportInPackages, boolean shouldExportData, boolean forceOverwrite)
            throws TeamRepositoryException;
}
