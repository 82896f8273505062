/*
 * Runs the full automated server run. It registers the server first when OIDC is enabled, then
 * creates the database, then runs the decorated server tests. A TestSetup wraps all of this and
 * installs log filters for four message IDs before anything runs. It removes them again once the
 * whole suite has finished.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.tests.utils.TestConfiguration;
import com.ibm.team.repository.service.tests.oidc.RegisterJtsSuite;

import java.util.Stack;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestSuite;

public class AutomatedAllServerTests extends TestSuite {

    /**
     * These message IDs are passed to filterIfMessageContains, so any logged message whose text
     * contains one of them is filtered for the whole run.
     */
    private static final String LICENSE_EXPIRES_MESSAGE_ID = "CRJAZ0956I";
    private static final String DEV_LICENSE_MESSAGE_ID = "CRJAZ1236I";
    private static final String DB_CONNECTION_MESSAGE_ID = "CRJAZ1364I";
    private static final String ATTEMPT_DB_CONNECT_MESSAGE_ID = "CRJAZ1365I";

    /**
     * Keeps every filter it installs on a stack, so tearDown can uninstall exactly those filters
     * in reverse order and leave other filters in place.
     */
    private static class ServerTestSetup extends TestSetup {
        private Stack<EliminateExpectedLogs.ILogFilter> filters = new Stack<EliminateExpectedLogs.ILogFilter>();
        
        public ServerTestSetup(Test test) {
            super(test);
        }
        
        @Override
        protected void setUp() throws Exception {
            super.setUp();
            installMessageFilter(LICENSE_EXPIRES_MESSAGE_ID);
            installMessageFilter(DEV_LICENSE_MESSAGE_ID);
            installMessageFilter(DB_CONNECTION_MESSAGE_ID);
            installMessageFilter(ATTEMPT_DB_CONNECT_MESSAGE_ID);
        }
        
        @Override
        protected void tearDown() throws Exception {
            uninstallAllFilters();
            super.tearDown();
        }
        
        private void installMessageFilter(String filteredMessage) {
            EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterIfMessageContains(filteredMessage, null);
            EliminateExpectedLogs.installFilter(filter);
            filters.push(filter);
        }
        
        /**
         * Pops until the stack is empty, so the filters come off last-installed first, and a
         * second call does nothing.
         */
        private void uninstallAllFilters() {
            while (!filters.empty()) {
                EliminateExpectedLogs.ILogFilter filter = filters.pop();
                EliminateExpectedLogs.uninstallFilter(filter);
            }
        }
    }

    /**
     * The order here matters: registration runs only when OIDC is enabled, and the database has to
     * be created before the server tests that use it.
     */
    public AutomatedAllServerTests() {
        if (TestConfiguration.isOidcEnabled()) {
            addTest(RegisterJtsSuite.suite());
        }
        addTest(AllTestsCreateDB.suite());
        addTest(AllServerTests.suite());
    }

    public static Test suite() {
        // The repo property is set to local before the suite is built, so code that reads it while
        // the suite is built or run sees that value.
        System.setProperty("com.ibm.team.core.tests.repo", "local");
        TestSuite suite = new AutomatedAllServerTests();
        return new ServerTestSetup(suite);
    }
}
