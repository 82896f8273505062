package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A task that the asynchronous task scheduler runs, identified by its component and task id.
 */
public interface IAsynchronousTask {

    /**
     * Does the task's work.
     */
    void executeTask() throws TeamRepositoryException;

    /**
     * Together with getComponentId, this identifies the task to the scheduler.
     */
    String getTaskId();

    String getComponentId();
}
