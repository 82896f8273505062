/*
 * Tests the internal JPI mapping HTTP endpoint against the mapping service. Before each test,
 * setUp clears all mappings and installs five source and target prefix pairs under a new UUID.
 * Each test sends a GET to the server URL plus the internal service name and reads a
 * Java-serialized InternalJPIMappingTable from the response body. The first test compares that
 * table with the service's own mappings, and the second expects a JPIMappingException for a path
 * with an extra segment. After each test, tearDown clears the mappings again.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.internal.InternalJPIMappingTable;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.JPIMapping;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.mapping.internal.IInternalJPIMappingService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Test of the 'team/service' REST services for the JPIMappingService
 *
 */
@Secure
public class JPIMappingRestServiceTest extends AbstractRemoteServiceTestCase {

	/**
	 * This path is appended directly to getJazzServerUrl() to form the endpoint address.
	 */
	private static final String INTERNAL_JPI_MAPPING_SERVICE_NAME = "com.ibm.team.repository.service.mapping.internal.jpiMappings";

    /**
     * The five source prefixes are paired by position with the five target prefixes below when
     * setUp builds the URIPair list.
     */
    private final String sourcePrefixUrl1 = "https://jazzdev.example:9443/jazz";
    private final String sourcePrefixUrl2 = "https://jazzdev.example:9443/ccm";
    private final String sourcePrefixUrl3 = "https://jazzdev.example:9443/rqm";
    private final String sourcePrefixUrl4 = "https://jazzdev.example:9443/rm";
    private final String sourcePrefixUrl5 = "https://jazzdev.example:9443/cc";
    private final String targetPrefixUrl1 = "https://jazz.example:9443/jts";
    private final String targetPrefixUrl2 = "https://jazz.example:9443/rtc";
    private final String targetPrefixUrl3 = "https://jazz.example:9443/rq";
    private final String targetPrefixUrl4 = "https://jazz.example:9443/rrc";
    private final String targetPrefixUrl5 = "https://jazz.example:9443/rtc2";

    /**
     * Set in setUp and still used in tearDown, so setUp must have run before tearDown can clear
     * mappings.
     */
    private IInternalJPIMappingService internalJpiMappingService = null;

    /**
     * Static, so every test instance shares one client. Each response is released in
     * requestInternalJPIMappingTable's finally block.
     */
    private static final JazzHttpClient jazzHttpClient = new JazzHttpClient();

    /**
     * Constructor
     * @param testName name of the test case
     */
    public JPIMappingRestServiceTest(String testName) {
        super(testName);
    }

    /**
     * Set up the test here
     */
    @Override
	protected void setUp() throws Exception {
        super.setUp();
        internalJpiMappingService = getService(IInternalJPIMappingService.class);
        // clean up old mappings
        internalJpiMappingService.clearMappings();

        // Mappings are cleared before these are added, so leftovers from earlier runs cannot break
        // the size check in testInternalServiceGreenThread.
        List<URIPair> uriPairs = new ArrayList<URIPair>();
        uriPairs.add(new URIPair(sourcePrefixUrl1, targetPrefixUrl1));
        uriPairs.add(new URIPair(sourcePrefixUrl2, targetPrefixUrl2));
        uriPairs.add(new URIPair(sourcePrefixUrl3, targetPrefixUrl3));
        uriPairs.add(new URIPair(sourcePrefixUrl4, targetPrefixUrl4));
        uriPairs.add(new URIPair(sourcePrefixUrl5, targetPrefixUrl5));

        // A freshly generated UUID is passed on every setUp, so no two runs share this identifier.
        internalJpiMappingService.addMappings2(uriPairs, UUID.generate());
    }

    /**
     * Clean up
     */
    @Override
	protected void tearDown() throws Exception {
        super.tearDown();
        // This runs after super.tearDown(), so it relies on the service reference obtained in
        // setUp still being usable.
        internalJpiMappingService.clearMappings();
    }


    /**
     * Test the internal service by green thread
     * @throws Exception
     */
	@TestRunMode(mode=TestMode.JTS)
    public void testInternalServiceGreenThread() throws Exception {
    	String internaJpiMappingServiceUrl = getJazzServerUrl()+INTERNAL_JPI_MAPPING_SERVICE_NAME;

    	InternalJPIMappingTable internalJpiMappingTable = requestInternalJPIMappingTable(internaJpiMappingServiceUrl);

    	assertNotNull(internalJpiMappingTable.getETag());
    	// The lastModified value is parsed as an XSD time and must fall after the epoch, which
    	// shows it was actually set.
    	assertTrue(DateFormatterUtil.parseTimeXSD(internalJpiMappingTable.getLastModified()).after(new Date(0)));

        List<URIPair> internalJpiMappings = internalJpiMappingTable.getJpiMappings();
        List<JPIMapping> jpiMappings = internalJpiMappingService.getAllMappings();

        // Each JPIMapping is rebuilt as a URIPair of (jpi, url), so the list contains check below
        // can compare it with the table's entries.
        URIPair[] pairs = new URIPair[jpiMappings.size()];

        int i = 0;
        for (JPIMapping jpiMapping : jpiMappings) {
        	pairs[i] = new URIPair(jpiMapping.getJpi(), jpiMapping.getUrl());
        	i++;
        }

        // Equal sizes, plus every expected pair being present, mean both sides hold the same
        // pairs, provided neither side has duplicates.
        assertEquals(pairs.length, internalJpiMappings.size());

        for (URIPair expectedPair : pairs) {
            assertTrue(internalJpiMappings.contains(expectedPair));
        }
    }

	/**
	 * Test the internal service by an illegal servicecall
	 * @throws Exception
	 */
	@TestRunMode(mode=TestMode.JTS)
    public void testInternalServiceIllegalCall() throws Exception {
    	String internaJpiMappingServiceUrl = getJazzServerUrl()+INTERNAL_JPI_MAPPING_SERVICE_NAME;
    	// The extra "/segment" path makes this a call the endpoint should refuse.
    	String illegalCall = internaJpiMappingServiceUrl+"/segment";

    	try {
        	requestInternalJPIMappingTable(illegalCall);
        	// This line is reached only if the request returns without an exception. The
        	// assertTrue(true) in the catch block has no effect.
        	fail();
        } catch (final JPIMappingException ignore) {assertTrue(true);}
    }

    /**
     * Requests the internal jpi mapping table from the internal jpi mapping service
     * @param absoluteJpiMappingServiceUrl the absolute url of the internal jpi mapping service
     * @return the internal jpimapping table
     * @throws JPIMappingException
     */
    private InternalJPIMappingTable requestInternalJPIMappingTable(String absoluteJpiMappingServiceUrl) throws JPIMappingException {
    	// Any ClientProtocolException, IOException or ClassNotFoundException below is wrapped in a
    	// JPIMappingException. That is the exception testInternalServiceIllegalCall expects.
    	final HttpGet request = new HttpGet(absoluteJpiMappingServiceUrl);
    	HttpResponse response = null;
    	InternalJPIMappingTable internalJPIMappingTable = null;

    	try{
    		response = jazzHttpClient.execute(request);
    		// If the body is not a Java serialization stream, for example an error page, this
    		// constructor throws an IOException, which is then wrapped.
    		ObjectInputStream ois = new ObjectInputStream(response.getEntity().getContent());
    		// If the body holds a different serialized type, the cast throws a ClassCastException,
    		// which is not wrapped.
    		internalJPIMappingTable = (InternalJPIMappingTable) ois.readObject();
    	}catch (ClientProtocolException e) {
			throw new JPIMappingException(e);
		} catch (IOException e) {
			throw new JPIMappingException(e);
		} catch (ClassNotFoundException e) {
			throw new JPIMappingException(e);
		} finally {
			// The response is released even when reading fails. It is still null if execute threw.
			HttpResponseUtil.finalize(response);
		}

    	return internalJPIMappingTable;
    }
}
