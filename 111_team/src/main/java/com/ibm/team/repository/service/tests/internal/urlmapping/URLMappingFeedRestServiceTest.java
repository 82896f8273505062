package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.model.URLChangeEvent;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.transport.ITeamServer;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.service.mapping.IURLMappingFeedRestService;
import com.ibm.team.repository.service.mapping.internal.IInternalMappingEventService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient.IRestClientConnection;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient.IRestClientConnection.Response;
import com.ibm.team.repository.transport.client.TeamServerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xml.sax.SAXException;

@Secure
public class URLMappingFeedRestServiceTest extends AbstractRepositoryServiceTest {

    /**
     * For debugging purposes, print the HTTP response to the console.
     */
    private static final boolean PRINT_HTTP_RESPONSE = false; 
    
    
    public URLMappingFeedRestServiceTest(String name) {
        super(name);
    }
    
    /** 
     * Setup before each test. Clear up any preexisting mapping data in the database
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() throws Exception {
        // Starting from an empty store makes the expected feed exactly the events this test
        // creates.
        getMappingEventService().clearMappingEvents();
    }


    /** 
     * Tear down after each test. Clean up mapping entries in the database.
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        // Clearing again keeps events from this test out of later tests.
        getMappingEventService().clearMappingEvents();
    }

    /**
     * A test case class for the mapping event feeds RESTful service. All test cases must extend MappingEventTestCase. This
     * class encapsulates verifying that contents of the mappings event feed are expected when retrieved from the REST service.
     * All test cases must implement the createMappingEvents() method to create any mapping events required by the test case.
     */
    abstract class MappingEventTestCase {

        /**
         * This method should create any mapping events needed for this test case, and return them in the appropriate order
         * in a list. The most recent mapping event should be the last element in the list. If no mapping events are
         * required, then an empty list should be returned. This method will be invoked by the execute() method.
         * 
         * @return Any mapping events that have been created
         * @exception Exception Many errors can occur when creating mapping events
         */
        abstract List<MappingEvent> createMappingEvents() throws Exception;

        /**
         * Compares the mapping events that were returned by the feeds REST service with the mapping events that
         * were originally created, and asserts equality. Equality requires that the following attributes about
         * the mapping events be identical:
         * - MappingEventId
         * - Application rename status
         * - URL mappings
         * Note that the mapping event feed is guaranteed to return the most recent mapping event first,
         * but the order in which Java returns the elements is completely arbitrary. The most recent mapping
         * event is the last element in the mapping list that is returned by createMappingEvents(). Thus,
         * this method is careful to reverse the mapping event feed result before making the comparison. 
         * 
         * If a test case requires a more unique way of comparing sets of mapping events, it can override 
         * this method.
         * 
         * @param feedMappingEvents The mapping events that were retrieved from the repository
         * @param mappingEvents The mapping events that were originally created for this test case. 
         * @throws Exception Many different types of errors can occur while verifying mapping event contents 
         */
        protected void verifyContents(List<MappingEvent> feedMappingEvents, List<MappingEvent> mappingEvents) throws Exception {
            // The default check expects every created event back, newest first in the feed.
            assertExpectedFeedMappings(mappingEvents, feedMappingEvents);
        }

        /**
         * This method can be overriden by a test case to do any post-execution tests that are required
         * that cannot be performed by verifyContents(). This method will be executed after verifyContents().
         * By default, this method is empty; it must be overriden to do non-empty tests.  
         */
        protected void postExecutionTests(List<MappingEvent> mappingEvents) throws Exception { }

        /**
         * Get the request headers that should be added to the request to mapping event REST service
         * The default implementation does not provide any headers to the request. If a test case
         * requires any headers, this method must be overriden by the test case. 
         * 
         * @param mappingEvents List of mapping events for this test case
         * @return The HTTP request headers that should be set for the request. An header key-value
         * pair is represented by a {headerKey, headerValue} entry in the returned Map.  
         */
        protected Map<String, String> getRequestHeaders(List<MappingEvent> mappingEvents) {
            // The default sends no headers, so the server returns the whole feed.
            return new HashMap<String,String>();
        }
        
        /**
         * Verifies that the response header from the REST service are expected for the request.
         * 
         * @param response The response from the mapping event feed REST service
         * @param mappingEvents The list of mapping events that were created in this test case
         * @throws TeamRepositoryException
         */
        protected void verifyResponseHeaders(IRestClientConnection.Response response, List<MappingEvent> mappingEvents) throws TeamRepositoryException {
            // The expected values come from the server-side service, not from the created events.
            // This only holds while nothing changes the mapping data during the request.
            String expectedEtagString = getMappingEventService().getMappingsEtag();
            String expectedLastModifiedString = getMappingEventService().getMappingsLastModified();
            
            String actualEtagString = response.getResponseHeader("ETag");
            String actualLastModifiedString = response.getResponseHeader("Last-Modified");
            
            assertEquals(expectedEtagString, actualEtagString);
            assertEquals(expectedLastModifiedString, actualLastModifiedString);
        }
        
        /**
         * Invokes this test case. If this class is the base MappingEventTestCase class, then a mapping feed
         * with zero mapping events will be generated, retrieved, and verified. 
         * @throws Exception Various exceptions can occur while executing the test case.
         */
        public void execute() throws Exception {
            // Events are created first because getRequestHeaders() and the verification steps both
            // need the created list. postExecutionTests() runs only after the feed has been
            // verified.
            List<MappingEvent> mappingEvents = createMappingEvents();
            getAndVerifyFeed(mappingEvents);
            postExecutionTests(mappingEvents);
        }

        protected void getAndVerifyFeed(List<MappingEvent> mappingEvents) throws Exception {
            ITeamServer teamServer = TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL());
            try {
                ITeamService svc = teamServer.getService(IURLMappingFeedRestService.class);
                ITeamRestServiceClient client = (ITeamRestServiceClient) svc.getImplementation();
                // The feed is requested at the "prefixes" path relative to the service's root URI.
                IRestClientConnection connection = client.getConnection(new URI("prefixes"));

                Map<String, String> requestHeaders = getRequestHeaders(mappingEvents);
                // Each header from getRequestHeaders() is added unchanged. An empty map sends the
                // request with no extra headers.
                for (Entry<String, String> entry : requestHeaders.entrySet()) {
                    String header = entry.getKey();
                    String value = entry.getValue();
                    connection.addRequestHeader(header, value);
                }
                
                IRestClientConnection.Response response = connection.doGet();
                
                // The headers are checked before the body stream is read and closed. They are
                // compared against the service's current ETag and Last-Modified, so no events may
                // be created between the request and this check.
                verifyResponseHeaders(response, mappingEvents);
                    
                MappingEventFeedParser parser = new MappingEventFeedParser();
                try {
                    parser.parse(response.getResponseStream());
                } catch (SAXException e) {
                    // SAX and IO errors are wrapped so the test reports them as repository
                    // failures with the original cause kept.
                    throw new TeamRepositoryException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                } finally {
                    // The stream is closed whether parsing succeeds or throws. The finally block
                    // runs before any wrapped exception propagates.
                    response.getResponseStream().close();
                }

                if(PRINT_HTTP_RESPONSE) {
                    // Only needed while debugging to print HTTP response to console
                    printHttpResponse(response);
                }
                
                verifyContents(parser.getMappingEvents(), mappingEvents);
            } finally {
                // Connections are released even when an assertion or parse error ends the test
                // early.
                teamServer.closeConnections();
            }
        }
    }

    /**
     * Test case for when no mapping events exist in the mapping jazz SCM database. 
     */
    class NoEventsTestCase extends MappingEventTestCase {

        /**
         * Creates nothing, so the feed must come back empty while still carrying the service's
         * ETag and Last-Modified.
         */
        public NoEventsTestCase() { }

        public List<MappingEvent> createMappingEvents() throws Exception {
            List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>(); 
            // Ensure that there are no mapping events in the database
            return mappingEvents;
        }
        
    }

    /**
     * Test case for when exactly one mapping event exists, and it only contains one URL mapping element. 
     */
    class SingleEventSingleMappingTestCase extends MappingEventTestCase {

        public SingleEventSingleMappingTestCase() { }

        public List<MappingEvent> createMappingEvents() throws Exception {
            List<URIPair> urlMappings = getRandomURLMappings(1);
            UUID mappingEventId = getRandomMappingEventId();
            MappingEvent mappingEvent = getMappingEventService().createMappingEvent(urlMappings, mappingEventId);
            List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>(1);
            mappingEvents.add(mappingEvent);
            return mappingEvents;
        }
    }
        
    /**
     * Test case for when exactly one mapping event exists in the mapping SCM service, and it contains multiple URL mapping elements. 
     */
    class SingleEventMultipleMappings extends MappingEventTestCase {

        /**
         * Four pairs are enough to check that several mappings in one event keep their order.
         */
        private int urlMappingCount = 4;
        
        public SingleEventMultipleMappings() { }

        public List<MappingEvent> createMappingEvents() throws Exception {
            List<URIPair> urlMappings = getRandomURLMappings(urlMappingCount);
            UUID mappingEventId = getRandomMappingEventId();
            MappingEvent mappingEvent = getMappingEventService().createMappingEvent(urlMappings, mappingEventId);
            List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>(1);
            mappingEvents.add(mappingEvent);
            return mappingEvents;
        }
    }

    /**
     * Test case for when exactly one mapping event exists in the mapping SCM service, and it contains multiple 
     * URL mapping elements. These URL mapping elements will be marked as derived.
     */
    class SingleEventMultipleDerivedMappings extends MappingEventTestCase {

        private int urlMappingCount = 4;
        
        public SingleEventMultipleDerivedMappings() { }

        public List<MappingEvent> createMappingEvents() throws Exception {
            List<URIPair> urlMappings = getRandomURLMappings(urlMappingCount, true);
            UUID mappingEventId = getRandomMappingEventId();
            MappingEvent mappingEvent = getMappingEventService().createMappingEvent(urlMappings, mappingEventId);
            List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>(1);
            mappingEvents.add(mappingEvent);
            return mappingEvents;
        }
    }

    /**
     * Test case for when multiple events exist in the mapping SCM service. Each mapping event contains
     * multiple URL mapping elements.
     */    
    class MultipleEventsTestCase extends MappingEventTestCase {
    
        protected int eventCount;
        
        public MultipleEventsTestCase(int eventCount) {
            this.eventCount = eventCount;
        }

        public List<MappingEvent> createMappingEvents() throws Exception {
            List<MappingEvent> mappingEvents = new ArrayList<MappingEvent>(eventCount);
            // Each event gets two URL mappings and a fresh random ID. eventCount 0 produces an
            // empty list.
            for(int i = 0; i < eventCount; i++) {
                List<URIPair> urlMappings = getRandomURLMappings(2);
                UUID mappingEventId = getRandomMappingEventId();
                // make sure that we get different last-modified and event timestamp values.
                // This is necessary in order to set the etag in the REST service, and test
                // the If-Match functionality on the server side. 
                Thread.sleep(100);
                MappingEvent mappingEvent = getMappingEventService().createMappingEvent(urlMappings, mappingEventId);
                mappingEvents.add(mappingEvent);
            }
            return mappingEvents;
        }
    }

    /**
     * Test case for testing the REST service If-Match support. This test case derives from MultipleEventsTestCase,
     * and provides a specialized implementation for obtaining the request HTTP headers and verifying the feed contents.
     * Actual creation of mapping events is unchanged from the base class. 
     */
    class MultipleEventsIfMatchTestCase extends MultipleEventsTestCase {
        
        // Index of the event whose ID is sent as the If-Match value
        private int etagEvent;
        
        public MultipleEventsIfMatchTestCase(int eventCount, int etagEvent) {
            super(eventCount);
            this.etagEvent = etagEvent;
        }

        protected Map<String, String> getRequestHeaders(List<MappingEvent> mappingEvents) {
            Map<String,String> headers = new HashMap<String,String>(1);
            // etagEvent must be a valid index into the created events, so it must be below
            // eventCount. Otherwise get() throws before any request is sent.
            String ifMatchValue = mappingEvents.get(etagEvent).getEventId().getUuidValue();
            // According to RFC 2616 HTTP 1.1, an ETag value is a string encapsulated in double quotes.
            String etagValue = new StringBuilder().append("\"").append(ifMatchValue).append("\"").toString();
            headers.put("If-Match", etagValue);
            return headers;
        }
        
        protected void verifyContents(List<MappingEvent> feedMappingEvents, List<MappingEvent> mappingEvents) throws Exception {
            // The feed answers If-Match with only the events created after the matched one. For
            // example, eventCount 4 and etagEvent 1 give 4 - 1 - 1 = 2 expected events, at indices
            // 2 and 3.
            int expectedEventCount = eventCount - etagEvent - 1;
            List<MappingEvent> expectedMappings = new ArrayList<MappingEvent>(expectedEventCount);
            // Copies the newer events oldest first, the same order createMappingEvents() returns
            // them. assertExpectedFeedMappings() reverses the feed to match that order.
            for(int i = etagEvent + 1; i < eventCount; i++) {
                expectedMappings.add(mappingEvents.get(i));
            }
            assertExpectedFeedMappings(expectedMappings, feedMappingEvents);
        }

    }

    /**
     * Test case for when a client specifies a nonexistent If-Match value; the REST service request is expected
     * to fail.
     */
    class NonexistentMappingEventIdTestCase extends MappingEventTestCase {
        
        public NonexistentMappingEventIdTestCase() { }
        
        List<MappingEvent> createMappingEvents() throws Exception {
            // No events are created, so the only thing tested is the server's reaction to the
            // unmatched If-Match header.
            return new ArrayList<MappingEvent>(0);
        }

        protected Map<String, String> getRequestHeaders(List<MappingEvent> mappingEvents) {
            Map<String,String> headers = new HashMap<String,String>(1);
            // A freshly generated UUID is never used for any created event, and no events exist at
            // all, so the If-Match value cannot match anything on the server.
            String ifMatchValue = UUID.generate().getUuidValue();
            // According to RFC 2616 HTTP 1.1, an ETag is a string encapsulated in double quotes.
            String etagValue = new StringBuilder().append("\"").append(ifMatchValue).append("\"").toString();
            headers.put("If-Match", etagValue);
            return headers;
        }
        
        /**
         * Left empty because no response exists for a failed request, and the server has no ETag
         * or Last-Modified to compare.
         */
        protected void verifyResponseHeaders(IRestClientConnection.Response response, List<MappingEvent> mappingEvents) throws TeamRepositoryException {
        }
        
        /**
         * We override getAndVerifyFeed() rather than verifyContents() because the REST service request for
         * this test case should fail, so there is no response to pass to verifyContents().
         * Instead of returning a response, the REST client throws an exception.
         */
        protected void getAndVerifyFeed(List<MappingEvent> mappingEvents) throws Exception {
            ITeamServer teamServer = TeamServerFactory.INSTANCE.newTeamServerFromURL(getRepositoryURL());
            try {
                ITeamService svc = teamServer.getService(IURLMappingFeedRestService.class);
                ITeamRestServiceClient client = (ITeamRestServiceClient) svc.getImplementation();
                // This request uses the same "prefixes" path as the base class.
                IRestClientConnection connection = client.getConnection(new URI("prefixes"));

                Map<String, String> requestHeaders = getRequestHeaders(mappingEvents);
                for (Entry<String, String> entry : requestHeaders.entrySet()) {
                    String header = entry.getKey();
                    String value = entry.getValue();
                    connection.addRequestHeader(header, value);
                }

                Response response = null;
                try {
                    response = connection.doGet();
                    // In JUnit 3, fail() throws AssertionFailedError, which is an Error, not an
                    // Exception. The catch below therefore does not swallow it, and the test still
                    // fails if doGet() returns normally.
                    fail("A nonexistent etag should cause an error");
                } catch (Exception e) {
                    // ok
                }
                
                // response is still null here because doGet() was expected to throw. This only
                // works because this class overrides verifyResponseHeaders() with an empty body.
                verifyResponseHeaders(response, mappingEvents);
            }
            finally {
                teamServer.closeConnections();
            }
        }
    }
    
    public void testGet_NoEvents() throws Exception {
        NoEventsTestCase testCase = new NoEventsTestCase();
        testCase.execute();
    }

    public void testGet_SingleEventSingleMapping() throws Exception {
        SingleEventSingleMappingTestCase testCase = new SingleEventSingleMappingTestCase();
        testCase.execute();
    }

    public void testGet_SingleEventMultipleMappings() throws Exception {
        SingleEventMultipleMappings testCase = new SingleEventMultipleMappings();
        testCase.execute();
    }

    public void testGet_SingleEventMultipleDerivedMappings() throws Exception {
        SingleEventMultipleDerivedMappings testCase = new SingleEventMultipleDerivedMappings();
        testCase.execute();
    }

    public void testGet_AllMultipleEvents() throws Exception {
        int eventCount = 4;
        MultipleEventsTestCase testCase = new MultipleEventsTestCase(eventCount);
        testCase.execute();
    }

    public void testGet_MultipleEventsIfMatch() throws Exception {
        int eventCount = 4;
        // etagEvent 0 expects the three events after the oldest one.
        MultipleEventsIfMatchTestCase testCase1 = new MultipleEventsIfMatchTestCase(eventCount, 0);
        testCase1.execute();
        
        // Clear out the mapping data to reset state for the next test case run
        getMappingEventService().clearMappingEvents();
        // Each execute() adds eventCount more events to the store. Without the clear above, the
        // second run would see 8 events, and the index it sends as If-Match would no longer select
        // the expected tail of the feed.
        MultipleEventsIfMatchTestCase testCase2 = new MultipleEventsIfMatchTestCase(eventCount, 1);
        testCase2.execute();

        // Clear out the mapping data to reset state for the next test case run
        getMappingEventService().clearMappingEvents();
        // etagEvent 2 with 4 events expects only the single newest event back.
        MultipleEventsIfMatchTestCase testCase3 = new MultipleEventsIfMatchTestCase(eventCount, 2);
        testCase3.execute();

        // Clear out the mapping data to reset state for the next test case run
        getMappingEventService().clearMappingEvents();
    }

    public void testGet_InvalidEtag() throws Exception {
        NonexistentMappingEventIdTestCase testCase = new NonexistentMappingEventIdTestCase();
        testCase.execute();
    }

    private List<URIPair> getRandomURLMappings(int count, boolean isDerived) {
        // Create the URL mapping pairs
        List<URIPair> urlPairs = new ArrayList<URIPair>(count);
        for (int i = 0; i < count; i++) {
            // The same isDerived flag is applied to every pair, so one call yields either
            // all-derived or all-plain mappings. Both old and new URIs are random, so no two pairs
            // share a URL.
            URIPair urlPair = new URIPair(getRandomHostPublicUri(), getRandomHostPublicUri(), isDerived);
            urlPairs.add(urlPair);
        }
        return urlPairs;
    }
    
    private List<URIPair> getRandomURLMappings(int count) {
        // Mappings default to not derived.
        return getRandomURLMappings(count, false);
    }

    private String getRandomHostPublicUri() {
        StringBuffer sb = new StringBuffer();

        sb.append("https://");
        sb.append(UUID.generate().getUuidValue());
        sb.append(":9443");
        sb.append("/jts");

        return sb.toString();
    }

    private UUID getRandomMappingEventId() {
        return UUID.generate();
    }

    private IInternalMappingEventService getMappingEventService() {
        return getService(IInternalMappingEventService.class);
    }

    private void assertExpectedFeedMappings(List<MappingEvent> expectedMappings, List<MappingEvent> actualMappings) {
        // The actual mappings should be the same size, and in the same order as the expected mappings
        assertEquals(expectedMappings.size(), actualMappings.size());
        // The sizes were already checked, so an empty expected list means an empty feed and there
        // is nothing more to compare.
        if (expectedMappings.size() == 0) {
            return;
        }

        // The most recent mapping event is always the first element in the feed, so reverse the list order of the actual mappings
        Collections.reverse(actualMappings);
        
        for (int i = 0; i < expectedMappings.size(); i++) {
            MappingEvent expectedMapping = expectedMappings.get(i);
            MappingEvent actualMapping = actualMappings.get(i);

            // Events are matched by position after the reversal, so a feed returning the right
            // events in the wrong order fails here.
            assertEquals(expectedMapping.getEventId(), actualMapping.getEventId());
            assertEquals(expectedMapping.getAppRenameStatus(), actualMapping.getAppRenameStatus());

            List<URLChangeEvent> expectedUrlMappings = expectedMapping.getURLChanges();
            List<URLChangeEvent> actualUrlMappings = actualMapping.getURLChanges();

            // The actual mappings should be the same size and in the same order as the expected mappings
            assertEquals(expectedUrlMappings.size(), actualUrlMappings.size());
            // URL changes are compared by position, so their order inside an event must survive
            // the round trip through the feed.
            for (int j = 0; j < expectedUrlMappings.size(); j++) {
                URLChangeEvent expected = expectedUrlMappings.get(j);
                URLChangeEvent actual = actualUrlMappings.get(j);

                assertEquals(expected.getOldURL(), actual.getOldURL());
                assertEquals(expected.getNewURL(), actual.getNewURL());
                assertEquals(expected.isDerived(), actual.isDerived());
            }
        }
    }
    
    /**
     * Prints the HTTP response to the REST service to the console. This is only used if PRINT_HTTP_RESPONSE
     * is set to true. It is a convenient way to inspect server ETag and Last-Modified values for debugging purposes.
     * 
     * @param response The HTTP response that was received from the REST service
     * @throws Exception
     */
    private void printHttpResponse(IRestClientConnection.Response response) throws Exception {
        // Prints the HTTP response that is returned from the REST service to the console. Only used for debugging.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getResponseStream(), "UTF-8"));
        StringBuffer sb = new StringBuffer();

        String s = null;
        try {
            while ((s = reader.readLine()) != null) {
                sb.append(s).append("\n");
            }
        } finally {
            response.getResponseStream().close();
        }
        
        // Prints the collected lines as one block after the stream has been closed.
        System.out.println(sb.toString());

    }
}
