/*
 * An asynchronous task that schedules a second task from inside its own run, through the manager
 * it was given. It first counts down the latch so a waiting thread knows execution has begun. It
 * then sleeps two seconds and adds a do-nothing task, so the follow-up is scheduled while this
 * task is still active.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;

import java.util.concurrent.CountDownLatch;

/**
 * Task which schedules another task
 */
@AwareOfApplicationMigrationMode
class AsyncTaskScheduleAnother implements IAsynchronousTask {
    
    private IAsynchronousTaskManager asyncTaskManager;
    private CountDownLatch latch;
    
    public AsyncTaskScheduleAnother(IAsynchronousTaskManager asyncTaskManager, CountDownLatch latch) {
        this.asyncTaskManager = asyncTaskManager;
        this.latch = latch;
    }

    @Override
    public void executeTask() throws TeamRepositoryException {
        try {
        	//Signal the latch, then keep running for a while
        	//before scheduling the follow-up task
        	latch.countDown();
        	// If the sleep is interrupted, the trace is printed, the rest of the wait is skipped,
        	// and the follow-up task is still added.
        	Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        asyncTaskManager.addAsynchronousTask(new AsyncTaskDoNothing());
    }

	public String getTaskId() {
		return "AyncTaskScheduleAnother";
	}

	public String getComponentId() {
		return "com.ibm.team.repository.service.tests";
	}

}
