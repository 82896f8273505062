package com.ibm.team.repository.service.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Rebuilds the test database, then runs the raw mediator test suite.
 * 
 */
public class RawMediatorTestSuiteWithNewDb extends TestSuite {
    
    public RawMediatorTestSuiteWithNewDb() {
        // The rebuild runs first, so the mediator suite starts on a freshly built database.
        addTestSuite(TestDbRebuild.class);
        addTest(new RawMediatorTestSuite());
    }
    
    public static Test suite() {
        return new RawMediatorTestSuiteWithNewDb();
    }
}
