/*
 * Test case whose only test asks the internal asynchronous task scheduler service to resume
 * scheduled task execution. It asserts nothing, so running it acts as a switch.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class ResumeScheduledTaskExecution extends AbstractRemoteServiceTestCase
{
    public ResumeScheduledTaskExecution(String name)
    {
        super(name);
    }

    public void testResumeScheduledTaskExecution()
    {
        IInternalAsynchronousTaskSchedulerService svc = super.getService(IInternalAsynchronousTaskSchedulerService.class);
        svc.resumeScheduledTaskExecution();
    }
}
