package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Lets the scheduler report task states to admin listeners, which are registered and removed here.
 */
public interface IAsynchronousTaskSchedulerAdminService {

    /**
     * The kinds of tasks the scheduler runs: tasks on a schedule, and tasks run after the
     * outermost transaction.
     */
    enum TaskType {
        SCHEDULED,
        /**
         * Tasks run after the outermost transaction, not on a schedule.
         */
        POST_TRANSACTION
    }

    /**
     * Tells the listeners that a task went into the given state; an error, if any, comes with it.
     */
    void notifyListenerOfStateChange(String componentId, String taskId, Throwable t, ISchedulerAdminListener.STATES state, TaskType taskType)
            throws TeamRepositoryException;

    void addAdminListener(ISchedulerAdminListener listener);

    void removeAdminListener(ISchedulerAdminListener listener);
}
