/*
 * Collects the server rename tests into one suite: the URL mapping suite's tests come first, then
 * ten test classes added one by one.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.service.tests.internal.urlmapping.AllURLMappingTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllServerRenameTests extends TestSuite {

    public static Test suite() {
        TestSuite suite = new TestSuite(AllServerRenameTests.class.getName());
        //$JUnit-BEGIN$
        suite.addTest(AllURLMappingTests.suite());
        // JUnit runs added tests in insertion order, so the nested URL mapping tests always run
        // before the classes added from here on.
        suite.addTestSuite(ServerRenameHandlerRegistryTest.class);
        suite.addTestSuite(GlobalServerRenameHandlerRegistryTest.class);
        suite.addTestSuite(RepoRootProviderServiceTest.class);
        suite.addTestSuite(ServerRenameUtilTestServiceTest.class);
        suite.addTestSuite(ServerRenameQueryServiceTests.class);
        suite.addTestSuite(BasicServerRenameTest.class);
        suite.addTestSuite(ServerRenameStatusServiceTest.class);
        suite.addTestSuite(GlobalServerRenameProgressServiceTests.class);
        suite.addTestSuite(LinkServiceServerRenameTests.class);
        suite.addTestSuite(ServerRenameOverallStatusMultithreadedTest.class);
        //$JUnit-END$
        return suite;
    }
}
