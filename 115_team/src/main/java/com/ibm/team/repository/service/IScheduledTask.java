package com.ibm.team.repository.service;

/**
 * A background task the scheduler runs again and again, with a fixed delay between the runs.
 */
public interface IScheduledTask extends IAsynchronousTask {

    boolean isCancelled();

    /**
     * The pause between the end of one run and the start of the next.
     */
    long getFixedDelay();

    /**
     * Cancelling is a flag the task reads through isCancelled.
     */
    void setCancelled(boolean isCancelled);

    String getRunAsUserId();
}
