/*
 * Builds one suite that runs the server rename activation test class three times, then wraps the
 * whole suite in the shared top-level server decorator.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.service.tests.internal.TopLevelServerTestSuiteDecorator;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Server rename service activation tests. The activation test suite is added
 * 3 times.
 */
public class AllServerRenameServiceActivationTests extends TestSuite {

    public static Test suite() {
        TestSuite suite = new TestSuite(AllServerRenameServiceActivationTests.class.getName());
        // Each addTestSuite call builds new test instances from the class, so activation is
        // exercised three separate times.
        for (int i = 0; i<3; i++) {
            suite.addTestSuite(ServerRenameServiceActivationTest.class);
        }
        return TopLevelServerTestSuiteDecorator.decorateTest(suite);
    }

}
