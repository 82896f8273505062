/*
 * Groups six diagnostic test classes into one JUnit 3 suite: the constructor adds each class's
 * tests, and the static suite() factory hands a fresh instance to a JUnit runner.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllDiagnosticTests2 extends TestSuite {
    public AllDiagnosticTests2() {
        addTestSuite(DiagnosticTest.class);
        addTestSuite(IDiagnosticExecutionServiceTest.class);
        addTestSuite(IDiagnosticResultServiceTest.class);
        addTestSuite(IDiagnosticDetailedResultsServiceTest.class);
        addTestSuite(IDiagnosticRestServiceTest.class);
        addTestSuite(IDiagnosticEmailServiceTest.class);
    }
    
    public static Test suite() {
        return new AllDiagnosticTests2();
    }
}
