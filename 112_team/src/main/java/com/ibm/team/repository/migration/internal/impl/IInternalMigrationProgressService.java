package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;

/**
 * Internal side of the migration progress service.
 */
public interface IInternalMigrationProgressService {

    /**
     * Starts tracking the online migration of an application as if it had started at the given
     * time.
     */
    void startTrackingOnlineMigrationStatusInternal(String applicationId, String applicationName, Timestamp timestamp)
            throws TeamRepositoryException;
}
