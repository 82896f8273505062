package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.service.IProjectMoveTask;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The queue of project move tasks and the runner that works it off, in the order the tasks came.
 * The runner starts with the first task.
 */
public class ProjectMoveTaskManager {

    /** How long the runner waits for a task before it looks whether it was stopped. */
    private static final long POLL_MILLISECONDS = 1000;

    private final LinkedBlockingQueue<IProjectMoveTask> tasks = new LinkedBlockingQueue<IProjectMoveTask>();
    private final ProjectMoveTaskRunner runner;

    public ProjectMoveTaskManager(IServerDescriptionService descriptionService) {
        this.runner = new ProjectMoveTaskRunner(this, descriptionService);
    }

    public void appendTask(IProjectMoveTask task) {
        // The queue is unbounded, so add never blocks or fails for capacity. start is called on
        // every append, not only the first.
        tasks.add(task);
        runner.start();
    }

    public boolean hasPendingTasks() {
        // This is only a snapshot, since a task appended right after makes it stale.
        return !tasks.isEmpty();
    }

    /**
     * @return the next task, or null when none came for a while
     */
    public IProjectMoveTask getNextTask() throws InterruptedException {
        // Waits at most 1000 ms, so an empty queue never blocks the runner for good and it can see
        // that it was stopped.
        return tasks.poll(POLL_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the runner once the tasks already queued are done.
     */
    public void stop() {
        runner.stop();
    }
}
