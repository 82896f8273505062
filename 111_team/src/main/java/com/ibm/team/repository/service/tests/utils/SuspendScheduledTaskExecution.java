package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

/**
 * Test case whose only test asks the internal asynchronous task scheduler service to suspend
 * scheduled task execution. It asserts nothing, so running it acts as a switch.
 */
public class SuspendScheduledTaskExecution extends AbstractRemoteServiceTestCase
{
    public SuspendScheduledTaskExecution(String name)
    {
        super(name);
    }

    public void testSuspendScheduledTaskExecution()
    {
        IInternalAsynchronousTaskSchedulerService svc = super.getService(IInternalAsynchronousTaskSchedulerService.class);
        svc.suspendScheduledTaskExecution();
    }
}
