package com.ibm.team.repository.service;

/**
 * An asynchronous task the scheduler can ask to stop while it runs (and kill when it does not).
 */
public interface IInterruptibleAsynchronousTask {

    /**
     * Asks the running task to stop soon; returns at once.
     */
    void stopExecuting();

    /**
     * @return the milliseconds to wait after {@link #stopExecuting()} before the task's thread is killed, or -1 to
     *         never kill it
     */
    int shouldKillAfter();
}
