/*
 * Passes when getService returns a non-null ISchedulerTestService; no job is scheduled or run.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.tests.common.service.ISchedulerTestService;

/**
 * Tests the scheduler service.
 */
public class SchedulerTest extends AbstractRepositoryServiceTest {

    public SchedulerTest(String name) {
        super(name);
    }
    
    // just test getting the service.
    public void testScheduler() {
        ISchedulerTestService service = getService(ISchedulerTestService.class);
        assertNotNull(service);
    }

}
