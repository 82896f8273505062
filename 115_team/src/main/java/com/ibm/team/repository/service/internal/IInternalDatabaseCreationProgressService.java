package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;

/**
 * Runs the creation of the repository database in the background and follows its progress.
 */
public interface IInternalDatabaseCreationProgressService {

    /**
     * Starts the creation and returns.
     *
     * @param isPartiallyCreated
     *            true to finish a database whose creation was interrupted
     */
    void start(IDatabaseCreationService creationService, IServerDescriptionService serverDescriptionService,
            boolean isPartiallyCreated) throws TeamRepositoryException;
}
