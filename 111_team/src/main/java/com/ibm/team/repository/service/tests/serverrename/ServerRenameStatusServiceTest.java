/*
 * Tests that the server rename status REST resource reports what a registered callback handler
 * expects at each stage of a rename. The test registers a TestCallbackHandler, runs one rename
 * over a random URL mapping, and then checks that both the start and finish callbacks fired. Each
 * callback first updates the handler's expected-status map, keyed by mapping event id. It then
 * fetches the status resource over HTTP, parses the RDF/XML reply, and asserts that each expected
 * status equals the returned one. The expected map and the two flags are state shared across
 * callbacks.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.MappingEventStatus;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameApplicationStatus.MappingEventStatus.STATE;
import com.ibm.team.jfs.app.util.urlmapping.ServerRenameStatusUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.service.mapping.internal.IInternalServerRenameStatusService;
import com.ibm.team.repository.service.mapping.internal.IServerRenameCallbackHandler;
import com.ibm.team.repository.service.tests.internal.urlmapping.AbstractJPIMappingServiceTest;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient.IRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient.IRestClientConnection.Response;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

@Secure
public class ServerRenameStatusServiceTest extends AbstractJPIMappingServiceTest {

    private static final boolean PRINT_HTTP_RESPONSE = false;

    /**
     * The URL Alias for the Status REST Service.
     */
    protected static final String URL_ALIAS = "/appServerRenameStatus";

    public ServerRenameStatusServiceTest(String name) {
        super(name);
    }

    /**
     * The handler is registered under its class name, and the same name is used to unregister it.
     */
    public void testSingleMappingEvent() throws Exception {
        List<URIPair> urlMappings = getRandomUrlMappings(1);
        MappingEvent mappingEvent = createMappingEvent(urlMappings, getRandomMappingEventId());

        String testHandlerName = TestCallbackHandler.class.getName();
        List<String> expectedMappingEventIds = new ArrayList<String>(1);
        expectedMappingEventIds.add(mappingEvent.getEventId().getUuidValue());
        // The handler expects exactly this one mapping event id in renameStarted.
        TestCallbackHandler callbackHandler = new TestCallbackHandler(expectedMappingEventIds);

        // add callback handler to service
        getInternalServerRenameService().registerCallbackHandler(testHandlerName, callbackHandler);

        try {
            // this will do the mapping
            serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());
        } finally {
            // ensure the callback is unregistered
            getInternalServerRenameService().unregisterCallbackHandler(testHandlerName);
        }
        // These run only if serverRename returned normally, since an exception from it leaves the
        // method before reaching them.
        assertTrue(callbackHandler.isRenameStarted);
        assertTrue(callbackHandler.isRenameFinished);
    }

    // ***************************************************************************************************
    // *
    // * Helper methods
    // *
    // ***************************************************************************************************

    private List<URIPair> getRandomUrlMappings(int num) {
        List<URIPair> urlMappings = new ArrayList<URIPair>(num);
        for (int i = 0; i < num; i++) {
            String originURI = getRandomHostPublicUri();
            String targetURI = getRandomHostPublicUri();

            URIPair urlPair = new URIPair(originURI, targetURI);

            urlMappings.add(urlPair);
        }

        return urlMappings;
    }

    /**
     * Reads the response body as UTF-8 line by line into one buffer, closes the response stream in
     * finally and prints the buffer to standard output.
     */
    private void printHttpResponse(Response response) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getResponseStream(), "UTF-8")); //$NON-NLS-1$ 

        StringBuffer buffer = new StringBuffer();
        buffer.append("Response\n");
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        } finally {
            response.getResponseStream().close();
        }
        System.out.println(buffer.toString());

    }

    /**
     * Records which callbacks fired and keeps the status each mapping event should have, checking
     * it against the live REST resource after each change.
     */
    class TestCallbackHandler implements IServerRenameCallbackHandler {
        /**
         * Both flags are set at the start of their callbacks, so they record that a callback was
         * entered even if its checks then fail.
         */
        boolean isRenameStarted = false;
        boolean isRenameFinished = false;

        /**
         * Replaced by the constructor argument. Lists the ids renameStarted must receive and that
         * renameFinished updates.
         */
        List<String> expectedMappingEventIds = new ArrayList<String>();
        /**
         * Maps each mapping event id to the status the REST resource should report. Every callback
         * replaces its entry before validating.
         */
        Map<String, MappingEventStatus> expectedStatusMap = new HashMap<String, MappingEventStatus>();

        public TestCallbackHandler(List<String> expectedMappingEventIds) {
            this.expectedMappingEventIds = expectedMappingEventIds;
        }

        /**
         * Requires exactly the expected ids. For one id, for example, the map ends up with one
         * entry: status code 0 with an empty message, 0 percent, IN_PROGRESS.
         */
        public void renameStarted(List<String> mappingEventIds) throws TeamRepositoryException {
            this.isRenameStarted = true;

            assertNotNull(mappingEventIds);
            assertEquals(expectedMappingEventIds.size(), mappingEventIds.size());
            for (String mappingEventId : mappingEventIds) {
                assertTrue(expectedMappingEventIds.contains(mappingEventId));

                // Rename is starting. Percent complete should be 0.
                int percentComplete = 0;
                IStatus status = ServerRenameStatusUtil.createStatus(0, "");
                STATE state = STATE.IN_PROGRESS;
                MappingEventStatus eventStatus = new MappingEventStatus(mappingEventId, status, percentComplete, state);
                expectedStatusMap.put(mappingEventId, eventStatus);
            }

            validateServerRenameStatusResponse();
        }

        /**
         * Walks the ids expected at construction, since this callback receives none, and sets each
         * to 100 percent, still IN_PROGRESS.
         */
        public void renameFinished() throws TeamRepositoryException {
            isRenameFinished = true;
            for (String mappingEventId : expectedMappingEventIds) {
                // Rename is stopping. Percent complete might be 100.
                int percentComplete = 100;
                IStatus status = ServerRenameStatusUtil.createStatus(0, "");
                STATE state = STATE.IN_PROGRESS;
                MappingEventStatus eventStatus = new MappingEventStatus(mappingEventId, status, percentComplete, state);
                expectedStatusMap.put(mappingEventId, eventStatus);
            }

            validateServerRenameStatusResponse();
        }

        /**
         * Needs an entry created by renameStarted, or the assertNotNull fails. Only the state
         * changes: the stored IStatus and percent stay as before, and the status passed in is only
         * checked for null.
         */
        public void updateRenameStatusWithoutPercentComplete(String mappingEventId, IStatus status, STATE state)
                throws TeamRepositoryException {
            assertNotNull(mappingEventId);
            assertNotNull(status);

            MappingEventStatus eventStatus = expectedStatusMap.get(mappingEventId);
            assertNotNull(eventStatus);

            Integer currentPercentComplete = eventStatus.getPercentComplete();
            MappingEventStatus newEventStatus = new MappingEventStatus(mappingEventId, eventStatus.getStatus(),
                    currentPercentComplete, state);
            expectedStatusMap.put(mappingEventId, newEventStatus);

            validateServerRenameStatusResponse();
        }

        public void updateRenameStatus(String mappingEventId, IStatus status, int percentComplete, STATE state)
                throws TeamRepositoryException {

            assertNotNull(mappingEventId);
            assertNotNull(status);
            assertNotNull(percentComplete);

            MappingEventStatus eventStatus = expectedStatusMap.get(mappingEventId);
            assertNotNull(eventStatus);

            Integer currentPercentComplete = eventStatus.getPercentComplete();

            // Progress must never go down: for example, 40 followed by 30 fails, while 40 followed
            // by 40 passes. The stored IStatus is kept as before and only the percent and state
            // change.
            if (percentComplete < currentPercentComplete) {
                fail("The new percent complete must be equal to or greater than the previous percent complete");
            }
            MappingEventStatus newEventStatus = new MappingEventStatus(mappingEventId, eventStatus.getStatus(),
                    percentComplete, state);
            expectedStatusMap.put(mappingEventId, newEventStatus);

            validateServerRenameStatusResponse();
        }

        public boolean isTestHandler() throws TeamRepositoryException {
            return true;
        }

        /**
         * Opens a new server connection on each call and GETs the status resource under URL_ALIAS
         * through the REST client behind the status service. The RDF/XML body is then parsed into
         * an application status and compared with the expected map.
         */
        private void validateServerRenameStatusResponse() throws TeamRepositoryException {
            ITeamServer server = TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL());
            try {
                ITeamService svc = server.getService(IInternalServerRenameStatusService.class);

                ITeamRestServiceClient client = (ITeamRestServiceClient) svc.getImplementation();
                IRestClientConnection conn = client.getConnection(new URI(URL_ALIAS));
                Response response = conn.doGet();
                ServerRenameApplicationStatus returnedAppStatus = null;
                InputStream is = response.getResponseStream();
                try {
                    Model returnedModel = ModelFactory.createDefaultModel();
                    // A null base URI is passed, so the document has to carry its own absolute
                    // URIs for parsing to resolve them.
                    returnedModel.read(is, null, "RDF/XML");

                    // If there is the mapping that was sent, then the response was parseable and valid.
                    returnedAppStatus = ServerRenameStatusUtil.parseStatusUpdateModel(returnedModel);
                    List<MappingEventStatus> returnedStatusList = returnedAppStatus.getMappingEventStatus();
                    // A mismatch between the expected and returned statuses fails the test here.
                    assertTrue(validateStatus(returnedStatusList));
                } finally {
                    is.close();
                }

            } catch (Exception e) {
                // Checked failures such as bad URI syntax or I/O are wrapped as
                // TeamRepositoryException. JUnit assertion failures are errors rather than
                // exceptions, so they pass through unwrapped.
                throw new TeamRepositoryException(e);
            } finally {
                // The connections are closed on every path, including when the assertion fails.
                server.closeConnections();
            }
        }

        /**
         * Indexes the returned statuses by mapping event id, with a later duplicate replacing an
         * earlier one. It returns false as soon as an expected status does not equal its returned
         * match, and a missing match counts as unequal because equals(null) is false. Returned
         * statuses with no expected entry are ignored.
         */
        private boolean validateStatus(List<MappingEventStatus> actualStatus) {
            List<MappingEventStatus> expectedStatus = new ArrayList<MappingEventStatus>();
            expectedStatus.addAll(expectedStatusMap.values());

            Map<String, MappingEventStatus> expectedStatuses = new HashMap<String, MappingEventStatus>(
                    expectedStatus.size());
            Map<String, MappingEventStatus> actualStatusMap = new HashMap<String, MappingEventStatus>(
                    actualStatus.size());

            for (MappingEventStatus status : expectedStatus) {
                expectedStatuses.put(status.getMappingEventId(), status);
            }

            for (MappingEventStatus status : actualStatus) {
                actualStatusMap.put(status.getMappingEventId(), status);
            }

            for (MappingEventStatus status : expectedStatus) {
                String mappingEventId = status.getMappingEventId();
                MappingEventStatus otherStatus = actualStatusMap.get(mappingEventId);
                if (!status.equals(otherStatus)) {
                    return false;
                }
            }

            return true;
        }
    }
}
