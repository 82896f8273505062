/*
 * An asynchronous task whose only work is to add one to a counter shared with its creator, so a
 * test can count how many times the scheduler ran it.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IAsynchronousTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task which increments a counter
 */
@AwareOfApplicationMigrationMode
class AsyncTaskCounter implements IAsynchronousTask {
    AtomicInteger counter = new AtomicInteger(0);
    
    /**
     * The caller's counter replaces the field's own initial one, so increments land where the test
     * reads them.
     */
    public AsyncTaskCounter(AtomicInteger counter) {
        this.counter = counter;
    }

    @Override
    public void executeTask() throws TeamRepositoryException {
        counter.incrementAndGet();
    }

	public String getTaskId() {
		return "AsyncTaskCounter";
	}

	public String getComponentId() {
		return "com.ibm.team.repository.service.tests";
	}
}
