package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.tests.utils.ResumeScheduledTaskExecution;
import com.ibm.team.repository.service.tests.utils.SuspendScheduledTaskExecution;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Runs the raw mediator read, import and save tests with scheduled tasks suspended.
 *
 */
public class RawMediatorTestSuite extends TestSuite {
    
    public RawMediatorTestSuite() {
        // Suspend scheduled tasks first and resume them in a separate suite at the end,
        // so that resuming runs even if tests in between fail.
        addTestSuite(SuspendScheduledTaskExecution.class);
        // The read, import and save suites run in this order, all while scheduled tasks are
        // suspended.
        addTest(MediatorServiceReadTests.suite());
        addTest(RawMediatorImportTest.suite());
        addTest(RawMediatorSaveTest.suite());
        addTestSuite(ResumeScheduledTaskExecution.class);
    }
    
    public static Test suite() {
        return new RawMediatorTestSuite();
    }
}
