/*
 * An asynchronous task with an empty body and a fixed task id and component id, usable wherever a
 * task that changes nothing must be scheduled.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IAsynchronousTask;

/**
 * Task which does nothing
 */
@AwareOfApplicationMigrationMode
class AsyncTaskDoNothing implements IAsynchronousTask {

    @Override
    public void executeTask() throws TeamRepositoryException {
    }

	public String getTaskId() {
		return "AsyncTaskDoNothing";
	}

	public String getComponentId() {
		return "com.ibm.team.repository.service.tests";
	}

}
