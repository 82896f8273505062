package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Export of the whole repository into an archive and import of such an archive.
 */
public interface IRepositoryMigrationService {

    /**
     * Exports all components into the archive at the given path.
     *
     * @return true when every item was exported
     */
    public boolean exportRepository(String exportRepositoryPath, boolean isOnline, boolean forceOverwrite)
            throws TeamRepositoryException;

    /**
     * Imports the archive at the given path (verified, tables created).
     *
     * @return true when the import succeeded
     */
    public boolean importRepository(String importRepositoryPath) throws TeamRepositoryException;
}
