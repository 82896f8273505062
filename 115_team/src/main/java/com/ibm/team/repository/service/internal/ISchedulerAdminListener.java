/*
 * Receives updates on asynchronous tasks, keyed by component and task id. The updates cover tasks
 * being added or removed, state changes reported separately for scheduled and
 * post-outermost-transaction tasks, and errors.
 */
package com.ibm.team.repository.service.internal;

public interface ISchedulerAdminListener {

    /**
     * The states a task goes through.
     */
    enum STATES {
        NOT_SCHEDULED,
        SCHEDULED,
        WAITING,
        RUNNING,
        CANCELLED,
        ERROR
    }

    void scheduledTaskUpdate(String componentId, String taskId, STATES state);

    void postOutermostTransactionTaskUpdate(String componentId, String taskId, STATES state);

    /**
     * The error arrives as stack trace text rather than as a Throwable.
     */
    void setError(String componentId, String taskId, String stacktrace);

    void addPostOutermostTransactionTask(String componentId, String taskId);

    void addScheduledTask(String componentId, String taskId, String runAsUser, long fixedDelay);

    void removePostOutermostTransactionTask(String componentId, String taskId);

    void removeScheduledTask(String componentId, String taskId);
}
