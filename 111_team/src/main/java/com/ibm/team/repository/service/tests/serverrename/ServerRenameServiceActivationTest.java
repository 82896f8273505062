/*
 * Checks which services the service registry hands out while a server rename is in progress.
 * Baseline lookups first prove that all three services are available. Then, with rename in
 * progress and the description service inactive, all three lookups return null. Activating the
 * description service makes only that one resolvable, and clearing rename-in-progress brings the
 * transaction services back. Each lookup calls getService afresh, so every assertion sees the
 * flags as they stand at that moment.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.mapping.internal.IInternalGlobalServerRenameProgressService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameProgressService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@Secure
public class ServerRenameServiceActivationTest extends AbstractRemoteServiceTestCase {

    /**
     * These message IDs are used only as substrings for log filters, so the log lines from refused
     * lookups are not reported as unexpected.
     */
    private static final String SERVICE_FAILED_TO_ACTIVATE_MESSAGE_ID = "CRJAZ1972E";
    private static final String FAILED_TO_FIND_SERVICE = "CRJAZ1135I";

    public ServerRenameServiceActivationTest() {
    }

    public ServerRenameServiceActivationTest(String name) {
        super(name);
    }

    public void testAvailabilityOfServerDescriptionAndTransactionService() throws Exception {
        // Baseline before any flag changes. If these fail, the null checks further down would
        // prove nothing.
        assertNotNull(getTransactionService());
        assertNotNull(getInternalTransactionService());
        assertNotNull(getServerDescriptionService());

        EliminateExpectedLogs.ILogFilter logFilter1 = EliminateExpectedLogs.filterIfMessageContains(SERVICE_FAILED_TO_ACTIVATE_MESSAGE_ID,
                null);
        EliminateExpectedLogs.ILogFilter logFilter2 = EliminateExpectedLogs.filterIfMessageContains(FAILED_TO_FIND_SERVICE, null);
        // The filters are installed before the flags change because the lookups that follow are
        // expected to log these messages.
        EliminateExpectedLogs.installFilter(logFilter1);
        EliminateExpectedLogs.installFilter(logFilter2);

        try {

            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(true);
            // Application-level rename progress stays false here, so only the server-level flag
            // governs the lookups below.
            getGlobalServerReameService().setApplicationRenameProgress(false);
            
            ITransactionService service = getTransactionService();
            assertNull("Transaction service must be null", service);

            service = getInternalTransactionService();
            assertNull(service);

            IServerDescriptionService serverService = getServerDescriptionService();
            assertNull(serverService);

            // activate server rename description service
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(true);
            // With rename still in progress, activation is enough to make the description service
            // resolvable again.
            serverService = getServerDescriptionService();
            assertNotNull(serverService);

            // the transaction service still cannot be retrieved
            service = getTransactionService();
            assertNull(service);

            service = getInternalTransactionService();
            assertNull(service);

            // end server rename
            getInternalServerRenameProgressService().setServerRenameInProgress(false);

            // now all services are available
            getGlobalServerReameService().setApplicationRenameProgress(false);

            // this time, transaction service can be retrieved
            service = getTransactionService();
            // Transaction service lookups succeed only once server-level rename-in-progress is
            // cleared.
            assertNotNull(service);

            service = getInternalTransactionService();
            assertNotNull(service);

            serverService = getServerDescriptionService();
            assertNotNull(serverService);
        } finally {
            // All flags are reset in finally, so a failed assertion cannot leave other tests
            // running against a server in rename mode.
            getInternalServerRenameProgressService().setServerDescriptionServiceActivationState(false);
            getInternalServerRenameProgressService().setServerRenameInProgress(false);
            getGlobalServerReameService().setApplicationRenameProgress(false);
        }
    }

    /**
     * Each helper resolves its service on every call and is never cached, which this test needs
     * because the answer changes as the flags change.
     */
    private IInternalServerRenameProgressService getInternalServerRenameProgressService() {
        return getService(IInternalServerRenameProgressService.class);
    }

    private ITransactionService getTransactionService() {
        return getService(ITransactionService.class);
    }

    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    private IInternalGlobalServerRenameProgressService getGlobalServerReameService() {
        return getService(IInternalGlobalServerRenameProgressService.class);
    }
}
