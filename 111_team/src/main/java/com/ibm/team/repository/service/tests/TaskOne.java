/*
 * A scheduled task under the id tests.task1 whose runTask looks up the scheduler test service and
 * calls its doTask1 method. Any TeamRepositoryException from that call passes straight out of
 * runTask.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.tests.common.service.ISchedulerTestService;

@AwareOfApplicationMigrationMode
public class TaskOne extends AbstractAutoScheduledTask implements IScheduledTask {
    private static final String TASK_ID = "tests.task1";

    public void runTask() throws TeamRepositoryException {
        getSchedulerTestService().doTask1();
    }

    public String getTaskId() {
        return TASK_ID;
    }

    /**
     * A fresh lookup per run; no service reference is cached between runs.
     */
    private ISchedulerTestService getSchedulerTestService() {
        return (ISchedulerTestService) getService(ISchedulerTestService.class);
    }
}
