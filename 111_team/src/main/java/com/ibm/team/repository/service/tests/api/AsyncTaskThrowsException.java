/*
 * An asynchronous task whose execution always fails, throwing an IllegalArgumentException.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * Task which throws an exception
 */
class AsyncTaskThrowsException implements IAsynchronousTask {

    @Override
    public void executeTask() throws TeamRepositoryException {
        // This exception is unchecked, so it leaves executeTask without appearing in the throws
        // clause, which names only TeamRepositoryException.
        throw new IllegalArgumentException();
    }

	public String getTaskId() {
		return "AsyncTaskThrowsException";
	}

	public String getComponentId() {
		return "com.ibm.team.repository.service.tests";
	}
}
