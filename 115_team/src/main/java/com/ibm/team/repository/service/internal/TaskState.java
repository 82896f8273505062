package com.ibm.team.repository.service.internal;

import java.util.Date;

/**
 * The schedule of one task: when it is next due, since when it runs (null while it waits), and
 * the cluster node that scheduled it. A state never changes; a new one replaces it.
 */
class TaskState {

    private final Date nextStartDate;
    private final Date runningDate;
    private final String clusterNodeId;

    TaskState(Date nextStartDate, Date runningDate, String clusterNodeId) {
        this.nextStartDate = nextStartDate;
        this.runningDate = runningDate;
        this.clusterNodeId = clusterNodeId;
    }

    public Date getNextStartDate() {
        return nextStartDate;
    }

    public Date getRunningDate() {
        return runningDate;
    }

    /**
     * Returns the state of the task started at the given time.
     */
    public TaskState startTask(Date now) {
        // Only the running date changes; the due date and the scheduling node carry over. Passing
        // null gives back a waiting state.
        return new TaskState(nextStartDate, now, clusterNodeId);
    }

    @Override
    public String toString() {
        // The running part appears only while the task runs.
        return "next start " + nextStartDate + (runningDate != null ? ", running since " + runningDate : "") + " (" + clusterNodeId + ')'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
