/*
 * Exercises the local versioning REST endpoints under localVersionExplorer/ on the server returned
 * by getJazzServerUrl. Each test first builds components, streams, baselines and change sets
 * through ILocalConfigurationManagementService. It then queries them over HTTP with a JSON client
 * logged in as TestJazzAdmin1, either by GET with query parameters or by POST of view-bean
 * queries. Responses are parsed into an ObjectMap whose entries are keyed by the queried root,
 * configuration or component id, and each entry holds a data list of ids and a
 * totalNumberOfResults count. setUp must run before each test so that rootUrl and the client
 * exist, and change sets are attributed to users by swapping the current TeamServiceContext.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.InvalidDataConversionException;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.rest.DefaultLocalVersioningRestService;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Requests are checked in a repeated pattern. The code reads the HTTP status, takes the entry for
 * the expected key, requires both data and totalNumberOfResults, and reads the count as an int and
 * data as a list, turning a conversion error into a named failure. It then asserts which created
 * ids are in the list. The tests share no state beyond the fields set in setUp.
 */
@Secure
public class LocalVersioningViewRestServiceTests extends AbstractRemoteServiceTestCase {
    
    /**
     * The name is handed to the base test case and comes back through getName(), which the tests
     * use as the prefix for the unique names of the items they create.
     */
    public LocalVersioningViewRestServiceTests(String name) {
        super(name);
    }
    
    /**
     * These are fixed item ids for the three test contributors. createContributor forces them onto
     * newly saved contributors, and the tests put the same values into TeamServiceContext when
     * acting as that user, so the context identity and the contributor record carry one id.
     */
    private static final UUID TEST_JAZZ_ADMIN1_UUID = UUID.valueOf("_zP_coJleEd-joaYjvz6g2w"); //$NON-NLS-1$
    private static final UUID TEST_JAZZ_ADMIN2_UUID = UUID.valueOf("_zP_coZleEd-joaYjvz6g2w"); //$NON-NLS-1$
    private static final UUID TEST_JAZZ_USER1_UUID = UUID.valueOf("_zP_copleEd-joaYjvz6g2w"); //$NON-NLS-1$
    
    /**
     * This client is authenticated as TestJazzAdmin1 and configured with the juno JSON serializer
     * and parser. Every REST call in this class goes through it.
     */
    RestClient clientJazzAdmin;
    /**
     * This is the server base URL. rootUrl extends it with the localVersionExplorer/ path that
     * every endpoint used here is built from.
     */
    String publicURI;
    String rootUrl;
        
    /**
     * Runs before each test and rebuilds all three fields, so each test works with a client and
     * URLs created for that test alone.
     */
    @Override
    public void setUp() throws Exception {
        publicURI = getJazzServerUrl();
        // The trailing slash matters because endpoints are formed by plain concatenation. For
        // example, rootUrl + "configurations" becomes <server>localVersionExplorer/configurations.
        rootUrl = publicURI + "localVersionExplorer/"; //$NON-NLS-1$
        // User id and password are both TestJazzAdmin1. The serializer and parser classes make
        // request bodies and responses travel as JSON.
        clientJazzAdmin = new JazzRestClient(publicURI, "TestJazzAdmin1", "TestJazzAdmin1",  //$NON-NLS-1$  //$NON-NLS-2$
            JsonSerializer.class, JsonParser.class);
        
    }
    
    /**
     * Checks the GET form of the configurations endpoint. It covers the root listing, paging of
     * that listing, items under a stream, a component and a baseline, and hiding archived
     * configurations unless includeArchived=true is passed.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testGetConfigurations() throws Exception {
        // The configUrl value alone lists root configurations. Adding ?configurationId= asks for
        // items under one configuration, and adding ?componentId= asks for those of one component.
        // includeArchived starts with &, so it only forms a valid query when appended after one of
        // those two parameters.
        String configUrl = rootUrl + "configurations"; //$NON-NLS-1$
        String requestUrl = configUrl + "?configurationId="; //$NON-NLS-1$
        String configurationSpaceUrl = configUrl + "?componentId="; //$NON-NLS-1$
        String includeArchived = "&includeArchived="; //$NON-NLS-1$

        // A UUID suffix keeps names distinct across runs against the same server, so earlier
        // leftovers cannot match the searches below.
        String rootComponentName = getUniqueName(getName()+"_rootComponent"); //$NON-NLS-1$
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName()+"newStream"); //$NON-NLS-1$
        // The root stream's id, not its name, is what the REST responses list in data, so the
        // returned id is kept for the membership checks.
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName , newStreamName);
        
        String childBaselineName = getUniqueName(getName()+"childBaseline"); //$NON-NLS-1$
        // The baseline is created from newStream. The test expects it under that stream but not
        // among the roots.
        String childBaseline = getConfigManagementService().createBaseline(newStream, childBaselineName, childBaselineName);
        
        // A second component with its own stream ensures the root listing has at least two
        // entries, so the one-item page requested later is really a cut of a longer list.
        String rootComponentName2 = getUniqueName(getName()+"_rootComponent2"); //$NON-NLS-1$
        String rootComponent2 = getConfigManagementService().createComponent(rootComponentName2, rootComponentName2, null);
        String newStreamName2 = getUniqueName(getName()+"newStream2"); //$NON-NLS-1$
        getConfigManagementService().createRootStream(rootComponent2, newStreamName2 , newStreamName2);
        
        // With no parameters the response nests the listing under the key roots. The final false
        // argument is passed unchanged to doCall.
        RestCall call = clientJazzAdmin.doCall("GET", configUrl, false); //$NON-NLS-1$
        ObjectMap response = processJsonResponseForMapOfMaps(call, "roots"); //$NON-NLS-1$
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        // The unpaged total is kept so the paged request can be checked to report the same total,
        // while its data shrinks.
        int totalResults = 0;
        try {
            totalResults = response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
      
        // The list is read inside try so a non-list value fails with a clear message instead of an
        // exception from the assertions below.
        List<?> data = null;
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
       
        // The stream must be among the roots, while the baseline, which was derived from it, must
        // not be.
        assertTrue(data.contains(newStream));
        assertFalse(data.contains(childBaseline));
        
        //Test paged results
        call = clientJazzAdmin.doCall("GET", configUrl + "?pageStart=0" + "&pageEnd=1", false); //$NON-NLS-1$
        // The previous line asks for pageStart=0 and pageEnd=1. The test expects
        // totalNumberOfResults to keep the full count from the unpaged call while data holds
        // exactly one entry.
        response = processJsonResponseForMapOfMaps(call,"roots"); //$NON-NLS-1$
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            assertEquals("should have same number of total results", totalResults, response.getInt("totalNumberOfResults").intValue()); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
       
        data = null;
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        
        assertEquals("result size should be 1", 1, data.size()); //$NON-NLS-1$
        
        //Test getItemsForRoot request
        call = clientJazzAdmin.doCall("GET", requestUrl + newStream, false); //$NON-NLS-1$
        // For a configurationId query the result sits under that configuration's own id, here
        // newStream, rather than under roots.
        response = processJsonResponseForMapOfMaps(call, newStream);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        // The baseline taken from newStream is expected among that stream's items.
        assertTrue(data.contains(childBaseline));
        
        // Copying the list into a HashSet collapses repeated ids, so equal sizes show that every
        // id in data is distinct. For example, [a, b, a] gives a set of two and fails. The
        // unchecked cast assumes the list holds strings.
        Set<String> set = new HashSet<String>();
        set.addAll((Collection<? extends String>) data);
        assertEquals("should not have duplicates", data.size(), set.size()); //$NON-NLS-1$
        
        //Test getItemsForComponent Request
        call = clientJazzAdmin.doCall("GET", configurationSpaceUrl + rootComponent, false); //$NON-NLS-1$
        // The component query is keyed by the component id that was passed in the URL.
        response = processJsonResponseForMapOfMaps(call, rootComponent);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertEquals("result size should be 1", 1, data.size()); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        // Under the component the stream is listed, while the baseline derived from it is not.
        assertTrue(data.contains(newStream));
        assertFalse(data.contains(childBaseline));
          
        //Test getItemsForConfiguration Request
        call = clientJazzAdmin.doCall("GET", requestUrl + childBaseline, false); //$NON-NLS-1$
        // The baseline itself can be queried as a configuration. Only the shape of its response is
        // checked here.
        response = processJsonResponseForMapOfMaps(call, childBaseline);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        
        //Test archiving: Archived baseline should not show up in getItemsforRoot results
        //but should show up if we have the right parameters
        getConfigManagementService().archiveConfiguration(childBaseline);
        // childBaseline was archived by the line just above. Without includeArchived, the same
        // stream query used before must no longer list it.
        call = clientJazzAdmin.doCall("GET", requestUrl + newStream, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, newStream);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertFalse(data.contains(childBaseline));
        
        // The same request with includeArchived=true appended, giving
        // ...?configurationId=<stream>&includeArchived=true, is expected to bring the archived
        // baseline back.
        call = clientJazzAdmin.doCall("GET", requestUrl + newStream + includeArchived + Boolean.toString(true), false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, newStream);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(childBaseline));
        
   
    }
    
    /**
     * Checks the POST form of the configurations endpoint. It sends a ConfigurationViewBeans body
     * whose single query is edited step by step: paging, search term, configuration and component
     * ids, type filter, archived-only and removing the type filter.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testPostConfigurations() throws Exception {
        String configUrl = rootUrl + "configurations"; //$NON-NLS-1$
        
        String rootComponentName = getUniqueName(getName()+"_rootComponent"); //$NON-NLS-1$
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName()+"newStream"); //$NON-NLS-1$
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName , newStreamName);
        String newChangeSetName = getUniqueName(getName()+"newChangeSet"); //$NON-NLS-1$
        // The change set and baseline both come from newStream, so both are candidates in the
        // searches under that stream below.
        String newChangeSet = getConfigManagementService().createChangeSet(newStream, newChangeSetName, newChangeSetName);
        String childBaselineName = getUniqueName(getName()+"childBaseline"); //$NON-NLS-1$
        String childBaseline = getConfigManagementService().createBaseline(newStream, childBaselineName, childBaselineName);
       
        RestCall call = null;
        // One ConfigurationViewBean is reused for every request in this test. Each step changes
        // only some of its fields, so later requests inherit earlier settings and the order of
        // steps matters.
        LocalVersioningRestResourceBeans.ConfigurationViewBeans viewBeans = new LocalVersioningRestResourceBeans.ConfigurationViewBeans();
        LocalVersioningRestResourceBeans.ConfigurationViewBean viewBean = new LocalVersioningRestResourceBeans.ConfigurationViewBean();
        List<LocalVersioningRestResourceBeans.ConfigurationViewBean> queries = new ArrayList<LocalVersioningRestResourceBeans.ConfigurationViewBean>();
        queries.add(viewBean);
        
        viewBeans.setQueries(queries);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        // With no ids set, the query asks for roots and is answered under the roots key, as in the
        // GET test.
        ObjectMap response = processJsonResponseForMapOfMaps(call, "roots"); //$NON-NLS-1$
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        // The unpaged total is kept for comparison with the paged response below.
        int totalResults = 0;
        try {
            totalResults = response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
      
        List<?> data = null;
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
       
        assertTrue(data.contains(newStream));
        
        //Test paged results
        viewBean.setPageStart(0);
        // A window from 0 to 1 must return one entry while keeping the same totalNumberOfResults
        // as the unpaged request.
        viewBean.setPageEnd(1);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, "roots"); //$NON-NLS-1$
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        // Unlike the other reads, getInt is not wrapped here, so a bad count surfaces as an
        // exception rather than a named failure.
        assertEquals("must be same number of total elements", totalResults,response.getInt("totalNumberOfResults").intValue()); //$NON-NLS-1$
        assertEquals("response size must be 1",1, response.getList("data").size()); //$NON-NLS-1$  //$NON-NLS-2$
        
        //Test searchTerm
        viewBean.setPageEnd(0);
        // Both page bounds go back to 0 before the search-term request. The search for the
        // stream's unique name must then find the stream among the roots.
        viewBean.setPageStart(0);
        viewBean.setSearchTerm(newStreamName);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, "roots"); //$NON-NLS-1$
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(newStream));
      
        //Test configId filter
        viewBean.setSearchTerm(newChangeSetName);
        // Setting both ids moves the query under newStream, so the response is read back under
        // that configuration id.
        viewBean.setComponentId(rootComponent);
        viewBean.setConfigurationId(newStream);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, newStream);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        // Without a type filter, the change set named by the search term is expected to be absent
        // from newStream's items.
        assertFalse(data.contains(newChangeSet));
        // With the baseline's name as the search term and the same ids, the baseline is expected
        // to be present.
        viewBean.setSearchTerm(childBaselineName);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(childBaseline));
        
        //Test validTypes filter
        List<String> validTypes = new LinkedList<String>();
        // The type filter starts with the change-set type alone. With the change set's name as the
        // search term, the change set is now expected in the result.
        viewBean.setSearchTerm(newChangeSetName);
        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_CHANGESET);
        viewBean.setValidTypes(validTypes);
        
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(newChangeSet));
       
        // With the same change-set-only filter, searching the baseline's name must not return the
        // baseline.
        viewBean.setSearchTerm(childBaselineName);
        
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertFalse(data.contains(childBaseline));
        
        // The list is extended here without calling setValidTypes again. The next request expects
        // the baseline to be present and the data list to be free of duplicates.
        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_BASELINE);
        
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(childBaseline));
        Set<String> set = new HashSet<String>();
        set.addAll((Collection<? extends String>) data);
        assertEquals("should not have duplicates", data.size(), set.size()); //$NON-NLS-1$
        
        // Searching for the stream's own name under configurationId newStream must not return the
        // stream itself.
        viewBean.setSearchTerm(newStreamName);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertFalse(data.contains(newStream));
        
        // Clearing configurationId leaves only componentId set, so the answer is read back under
        // getComponentId(). Adding the stream type to validTypes lets the stream be matched.
        viewBean.setConfigurationId(null);
        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM);
        
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getComponentId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(newStream));
        // configurationId is restored so the archive checks below query newStream again. The
        // search term switches back to the baseline's name.
        viewBean.setConfigurationId(newStream);
        
        viewBean.setSearchTerm(childBaselineName);
        // Archiving happens before the next request, so the baseline must drop out of the normal
        // search.
        getConfigManagementService().archiveConfiguration(childBaseline);
        
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertFalse(data.contains(childBaseline));
        
        // The archivedOnly flag is expected to bring the archived baseline back into the result.
        viewBean.setArchivedOnly(true);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(childBaseline));
        // Dropping the type filter leaves archivedOnly set, and the archived baseline is still
        // expected.
        viewBean.setValidTypes(null);
        call = clientJazzAdmin.doPost(configUrl, viewBeans);
        response = processJsonResponseForMapOfMaps(call, viewBean.getConfigurationId());
        assertNotNull(response);
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        try {
            response.getInt("totalNumberOfResults"); //$NON-NLS-1$
        } catch (InvalidDataConversionException e) {
            fail("Invalid total number"); //$NON-NLS-1$
        }
        try {
            data = response.getList("data"); //$NON-NLS-1$
        } catch (Exception e) {
            fail("data must be a list"); //$NON-NLS-1$
        }
        assertTrue(data.contains(childBaseline));
        
    }
    
    /**
     * Checks the POST form of the change-sets endpoint with two queries in one request, one per
     * root stream. It covers an unfiltered listing, a user and state filter, and a separate paging
     * window for each stream.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testPostChangeSets() throws Exception {
        String changeSetURL = rootUrl + "changesets"; //$NON-NLS-1$
        
        //setup users and contributors on the server, its will be useful to search for change sets by
        //users
        createContributor("TestJazzAdmin1", TEST_JAZZ_ADMIN1_UUID); //$NON-NLS-1$
        createContributor("TestJazzAdmin2", TEST_JAZZ_ADMIN2_UUID); //$NON-NLS-1$
        createContributor("TestJazzUser1", TEST_JAZZ_USER1_UUID); //$NON-NLS-1$
        
        //Setup test resources
        String rootComponentName = getUniqueName(getName()+"_component"); //$NON-NLS-1$
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        // Both root streams belong to one component. Each stream gets its own change sets, so the
        // two queries must not see each other's results.
        String rootStream1 = getConfigManagementService().createRootStream(rootComponent, "RootStream1", "RootStream1"); //$NON-NLS-1$ //$NON-NLS-2$
        String rootStream2 = getConfigManagementService().createRootStream(rootComponent, "RootStream2", "RootStream2"); //$NON-NLS-1$ //$NON-NLS-2$
        ArrayList<String> changeSetIdsStream1 = new ArrayList<String>();
        
        //Create change sets as TestJazzAdmin1
        TeamServiceContext newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin1"); //$NON-NLS-1$
        newContext.setContributorUUID(TEST_JAZZ_ADMIN1_UUID).setContributorRecordUUID(TEST_JAZZ_ADMIN1_UUID).setContributorIdentities(new UUID[] { TEST_JAZZ_ADMIN1_UUID });
        TeamServiceContext saved = TeamServiceContext.setCurrent(newContext); 
        
        // This creates ten change sets named ChangeSet0 to ChangeSet9 on stream 1. Their ids are
        // kept in creation order for the paging check.
        for(int i=0;i<10;i++){
            String changeSetId = getConfigManagementService().createChangeSet(rootStream1, "ChangeSet" + i, "ChangeSet" + i); //$NON-NLS-1$ //$NON-NLS-2$
            changeSetIdsStream1.add(changeSetId);
        }
        TeamServiceContext.setCurrent(saved);
        
        ArrayList<String> changeSetIdsStream2 = new ArrayList<String>();
        //Create same named change sets as TestJazzAdmin2
        newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin2"); //$NON-NLS-1$
        newContext.setContributorUUID(TEST_JAZZ_ADMIN2_UUID).setContributorRecordUUID(TEST_JAZZ_ADMIN2_UUID).setContributorIdentities(new UUID[] { TEST_JAZZ_ADMIN2_UUID });
        saved = TeamServiceContext.setCurrent(newContext); 
        
        for(int i=0;i<10;i++){
            String changeSetId = getConfigManagementService().createChangeSet(rootStream2, "ChangeSet" + i, "ChangeSet" + i); //$NON-NLS-1$ //$NON-NLS-2$
            changeSetIdsStream2.add(changeSetId);
        }
        TeamServiceContext.setCurrent(saved);
        
        //Build the view beans
        LocalVersioningRestResourceBeans.ChangeSetViewBeans viewBeans = new LocalVersioningRestResourceBeans.ChangeSetViewBeans();
        LocalVersioningRestResourceBeans.ChangeSetViewBean viewBeanStream1 = new LocalVersioningRestResourceBeans.ChangeSetViewBean();
        LocalVersioningRestResourceBeans.ChangeSetViewBean viewBeanStream2 = new LocalVersioningRestResourceBeans.ChangeSetViewBean();
        viewBeanStream1.setParentConfigurationId(rootStream1);
        viewBeanStream2.setParentConfigurationId(rootStream2);
        List<LocalVersioningRestResourceBeans.ChangeSetViewBean> queries = new ArrayList<LocalVersioningRestResourceBeans.ChangeSetViewBean>();
        queries.add(viewBeanStream1);
        queries.add(viewBeanStream2);
        viewBeans.setQueries(queries);
        
        RestCall call = clientJazzAdmin.doPost(changeSetURL, viewBeans);
        ObjectMap response = processJsonResponseForMapOfMaps(call);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        
        //Verify result containing all changesets
        assertTrue(response.containsKey(rootStream1));
        assertTrue(response.containsKey(rootStream2));
        
        ObjectMap rootStream1Response = response.getObjectMap(rootStream1);
        assertTrue(rootStream1Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream1Response.containsKey("data")); //$NON-NLS-1$;
        
        // totalNumberOfResults is cast to Integer and data to a list of ids. Unfiltered, each
        // stream reports 10 and data holds exactly that many.
        Integer count = (Integer) rootStream1Response.get("totalNumberOfResults"); //$NON-NLS-1$
        List<String> changeSetIds = (List<String>) rootStream1Response.get("data"); //$NON-NLS-1$
        
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && !changeSetIds.isEmpty() && changeSetIds.size() == count.intValue()); 
        
        ObjectMap rootStream2Response = response.getObjectMap(rootStream2);
        assertTrue(rootStream2Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream2Response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) rootStream2Response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) rootStream2Response.get("data"); //$NON-NLS-1$
        
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && !changeSetIds.isEmpty() && changeSetIds.size() == count.intValue()); 
        
        //Verify result with changesets filtered by all users
        ArrayList<String> validUsers = new ArrayList<String>();
        validUsers.add("TestJazzAdmin1"); //$NON-NLS-1$
        validUsers.add("TestJazzAdmin2"); //$NON-NLS-1$
        
        ArrayList<String> validStates = new ArrayList<String>();
        validStates.add(ChangeSetState.OPEN_LITERAL.getName());
      
        // The same user and state list objects are handed to both queries.
        viewBeanStream1.setValidUserIds(validUsers);
        viewBeanStream2.setValidUserIds(validUsers);
        
        viewBeanStream1.setValidStates(validStates);
        viewBeanStream2.setValidStates(validStates);
        
        call = clientJazzAdmin.doPost(changeSetURL, viewBeans);
        response = processJsonResponseForMapOfMaps(call);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        
        //Verify result containing all changesets
        assertTrue(response.containsKey(rootStream1));
        assertTrue(response.containsKey(rootStream2));
        
        rootStream1Response = response.getObjectMap(rootStream1);
        assertTrue(rootStream1Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream1Response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) rootStream1Response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) rootStream1Response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && changeSetIds.containsAll(changeSetIdsStream1)); 
        
        rootStream2Response = response.getObjectMap(rootStream2);
        assertTrue(rootStream2Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream2Response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) rootStream2Response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) rootStream2Response.get("data"); //$NON-NLS-1$
        
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && changeSetIds.containsAll(changeSetIdsStream2)); 
        
        //Verify paging of results
        viewBeanStream1.setPageStart(0);
        viewBeanStream1.setPageEnd(5);
        viewBeanStream2.setPageStart(5);
        viewBeanStream2.setPageEnd(10);
        
        call = clientJazzAdmin.doPost(changeSetURL, viewBeans);
        response = processJsonResponseForMapOfMaps(call);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        
        //Verify result containing all changesets
        assertTrue(response.containsKey(rootStream1));
        assertTrue(response.containsKey(rootStream2));
        
        rootStream1Response = response.getObjectMap(rootStream1);
        assertTrue(rootStream1Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream1Response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) rootStream1Response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) rootStream1Response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && changeSetIds.size() == 5);
        assertTrue(changeSetIds.containsAll(changeSetIdsStream1.subList(5, 10))); 
        
        rootStream2Response = response.getObjectMap(rootStream2);
        assertTrue(rootStream2Response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(rootStream2Response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) rootStream2Response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) rootStream2Response.get("data"); //$NON-NLS-1$
        
        assertTrue(count != null && count.intValue() == 10);
        assertTrue( changeSetIds != null && changeSetIds.size() == 5);
        assertTrue(changeSetIds.containsAll(changeSetIdsStream2.subList(0, 5))); 
    }
    
    /**
     * Checks the GET form of the change-sets endpoint on one stream with three change sets, each
     * by a different user. It filters by user list and state list, completes one change set, then
     * checks a state-only filter and a paging window.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testGetChangeSets() throws Exception {
        String changeSetURL = rootUrl + "changesets"; //$NON-NLS-1$
        // Parameters are added by concatenation. configurationUri comes first with ?, and the
        // others start with & to follow it.
        String configUrl = changeSetURL + "?configurationUri="; //$NON-NLS-1$
        String userIds = "&validUserIds="; //$NON-NLS-1$
        String states = "&validStates="; //$NON-NLS-1$
        String pageStart = "&pageStart="; //$NON-NLS-1$
        String pageEnd = "&pageEnd="; //$NON-NLS-1$
        
        //setup users and contributors on the server, its will be useful to search for change sets by
        //users
        createContributor("TestJazzAdmin1", TEST_JAZZ_ADMIN1_UUID); //$NON-NLS-1$
        createContributor("TestJazzAdmin2", TEST_JAZZ_ADMIN2_UUID); //$NON-NLS-1$
        createContributor("TestJazzUser1", TEST_JAZZ_USER1_UUID); //$NON-NLS-1$
        
        //Setup test resources
        String rootComponentName = getUniqueName(getName()+"_component"); //$NON-NLS-1$
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String rootStream1 = getConfigManagementService().createRootStream(rootComponent, "RootStream1", "RootStream1"); //$NON-NLS-1$ //$NON-NLS-2$
        //Create a change set as TestJazzAdmin1
        TeamServiceContext newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin1"); //$NON-NLS-1$
        newContext.setContributorUUID(TEST_JAZZ_ADMIN1_UUID).setContributorRecordUUID(TEST_JAZZ_ADMIN1_UUID).setContributorIdentities(new UUID[] { TEST_JAZZ_ADMIN1_UUID });
        TeamServiceContext saved = TeamServiceContext.setCurrent(newContext); 
        
        String change1Id = null;
        try{
            change1Id = getConfigManagementService().createChangeSet(rootStream1, "Change1", "Change1"); //$NON-NLS-1$ //$NON-NLS-2$
        }finally{
            TeamServiceContext.setCurrent(saved);
        }
        
        //Create a change set as TestJazzAdmin2
        newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzAdmin2"); //$NON-NLS-1$
        newContext.setContributorUUID(TEST_JAZZ_ADMIN2_UUID).setContributorRecordUUID(TEST_JAZZ_ADMIN2_UUID).setContributorIdentities(new UUID[] { TEST_JAZZ_ADMIN2_UUID });
        saved = TeamServiceContext.setCurrent(newContext); 
        String change2Id = null;
        try{
            change2Id = getConfigManagementService().createChangeSet(rootStream1, "Change2", "Change2"); //$NON-NLS-1$ //$NON-NLS-2$
        }finally{
            TeamServiceContext.setCurrent(saved);
        }
        
        //Create a change set as TestJazzUser1
        newContext = TeamServiceContext.duplicateContext();
        newContext.setUserid("TestJazzUser1"); //$NON-NLS-1$
        newContext.setContributorUUID(TEST_JAZZ_USER1_UUID).setContributorRecordUUID(TEST_JAZZ_USER1_UUID).setContributorIdentities(new UUID[] { TEST_JAZZ_USER1_UUID });
        saved = TeamServiceContext.setCurrent(newContext); 
        String change3Id = null;
        try{
        change3Id = getConfigManagementService().createChangeSet(rootStream1, "Change3", "Change3"); //$NON-NLS-1$ //$NON-NLS-2$
        }finally{
            TeamServiceContext.setCurrent(saved);
        }
      
        //Construct parameters
        ArrayList<String> validUsers = new ArrayList<String>();
        validUsers.add("TestJazzUser1"); //$NON-NLS-1$
        validUsers.add("TestJazzAdmin1"); //$NON-NLS-1$
        validUsers.add("TestJazzAdmin2"); //$NON-NLS-1$
        
        ArrayList<String> validStates = new ArrayList<String>();
        validStates.add(ChangeSetState.OPEN_LITERAL.getName());
  
        // Both filters travel as comma-joined lists. For example,
        // validUserIds=TestJazzUser1,TestJazzAdmin1,TestJazzAdmin2 is followed by validStates= and
        // the open state's name.
        String userParam = produceCommaSeparatedString(validUsers);
        String statesParam = produceCommaSeparatedString(validStates);
        
        // With no filters, all three change sets on the stream are expected, giving a count of 3.
        RestCall call = clientJazzAdmin.doCall("GET", configUrl + rootStream1, false); //$NON-NLS-1$
        ObjectMap response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
      
        //Verify result containing all changesets
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$;
        
        Integer count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        List<String> changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 3);
        assertTrue( changeSetIds != null && !changeSetIds.isEmpty()); 
        
        //Search for changesets by all users
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + userIds + userParam + states + statesParam, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 3);
        assertTrue( changeSetIds.contains(change1Id) && changeSetIds.contains(change2Id) && changeSetIds.contains(change3Id)); 
       
        //Search for changesets by two users
        validUsers.remove("TestJazzAdmin2"); //$NON-NLS-1$
        userParam = produceCommaSeparatedString(validUsers);
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + userIds + userParam + states + statesParam, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 2);
        assertTrue( changeSetIds.contains(change1Id) && changeSetIds.contains(change3Id));
       
        //Search for changesets by one user
        validUsers.remove("TestJazzAdmin1"); //$NON-NLS-1$
        userParam = produceCommaSeparatedString(validUsers);
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + userIds + userParam + states + statesParam, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 1);
        assertTrue( changeSetIds.contains(change3Id));

        //Close a change set
        getConfigManagementService().completeChangeSet(change1Id);
        
        // change1 is now completed, so an open-only filter would miss it. All three users and both
        // the open and completed states are passed, and all three ids are expected again.
        validUsers.clear();
        validUsers.add("TestJazzUser1"); //$NON-NLS-1$
        validUsers.add("TestJazzAdmin1"); //$NON-NLS-1$
        validUsers.add("TestJazzAdmin2"); //$NON-NLS-1$
       
        validStates.clear();
        validStates.add(ChangeSetState.OPEN_LITERAL.getName());
        validStates.add(ChangeSetState.COMPLETED_LITERAL.getName());
      
        userParam = produceCommaSeparatedString(validUsers);
        statesParam = produceCommaSeparatedString(validStates);  
  
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + userIds + userParam + states + statesParam, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$;
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 3);
        assertTrue( changeSetIds.contains(change1Id) && changeSetIds.contains(change2Id) && changeSetIds.contains(change3Id)); 
       
        //Filter to two users
        validUsers.remove("TestJazzAdmin1"); //$NON-NLS-1$
        userParam = produceCommaSeparatedString(validUsers);
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + userIds + userParam + states + statesParam, false); //$NON-NLS-1$
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$ 
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 2);
        assertTrue( changeSetIds.contains(change2Id) && changeSetIds.contains(change3Id));
        
        //Filter by states only
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + states + statesParam, false); //$NON-NLS-1$
        // Without validUserIds only the two states filter the result, and all three change sets
        // are expected.
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$ 
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 3);
        assertTrue( changeSetIds.contains(change1Id) && changeSetIds.contains(change2Id) && changeSetIds.contains(change3Id));
       
        //Test paging
        call = clientJazzAdmin.doCall("GET", configUrl + rootStream1 + states + statesParam + pageStart + "0" + pageEnd + "2", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        // The window pageStart=0, pageEnd=2 over three matches leaves the total at 3. The test
        // expects change2Id and change3Id inside that window.
        response = processJsonResponseForMapOfMaps(call, rootStream1);
        assertTrue(response.containsKey("totalNumberOfResults")); //$NON-NLS-1$
        assertTrue(response.containsKey("data")); //$NON-NLS-1$ 
        
        count = (Integer) response.get("totalNumberOfResults"); //$NON-NLS-1$
        changeSetIds = (List<String>) response.get("data"); //$NON-NLS-1$
        assertTrue(count != null && count.intValue() == 3);
        assertTrue( changeSetIds.contains(change2Id) && changeSetIds.contains(change3Id));
        
    }
    
    /**
     * Joins the items with commas, adding one after every item except the last. For example,
     * ["a","b","c"] gives a,b,c, a single item gives that item alone, and an empty list gives an
     * empty string. Items are appended unchanged.
     */
    private String produceCommaSeparatedString(List<String> input) {
        String result = ""; //$NON-NLS-1$
        int i = 0;
        for (String item : input) {
            result = result.concat(item);
            // i++ yields the index before incrementing, so the comma is skipped only when that
            // index equals size - 1, which is the last item.
            if ((i++) != input.size() -1) result = result.concat(","); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Runs no checks, and unlike the other tests it carries no TestRunMode annotation.
     */
    public void testEmptyTest() { }

    /**
     * The service is looked up through the base class's getService on every call, and nothing is
     * cached in a field.
     */
    private ILocalConfigurationManagementService getConfigManagementService() {
        return getService(ILocalConfigurationManagementService.class);
    }

    
    /**
     * Parses the whole response body into an ObjectMap and returns the nested map under key, which
     * is the roots entry or the id each keyed endpoint wraps its result in. Any exception during
     * parsing or conversion becomes a test failure carrying its message. JUnit's fail throws, so
     * the null return is never reached and exists only to satisfy the compiler.
     */
    private ObjectMap processJsonResponseForMapOfMaps(RestCall call, String key) {
        try {
            ObjectMap jsonObject = (ObjectMap) call.getResponse(ObjectMap.class);
            return (ObjectMap) jsonObject.getObjectMap(key); 
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
            return null;
        } 
    }

    /**
     * Returns the top-level map as parsed, for the change-set POST whose response holds one entry
     * per parent configuration id. A parse error fails the test as in the keyed overload.
     */
    private ObjectMap processJsonResponseForMapOfMaps(RestCall call) {
        try {
            return (ObjectMap) call.getResponse(ObjectMap.class);
        } catch (Exception e) {
            fail(e.getLocalizedMessage());
            return null;
        } 
    }
    
    /**
     * Looks up the contributor by user id and, if one exists, returns its complete item. Repeated
     * calls with the same name therefore reuse it rather than save another. A new contributor is
     * built only when none is found.
     */
    private IContributor createContributor(String name, UUID id) throws TeamRepositoryException {
        IContributorHandle handle = getService(IContributorService.class).fetchContributorByUserId(name);
        if (handle != null) {
            return (IContributor)getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        }
        // A new contributor takes its name and user id from name, plus a mail address derived from
        // it. The given id is set on the item before saving so it matches the UUID that the tests
        // put into TeamServiceContext.
        IContributor contributor = (IContributor)IContributor.ITEM_TYPE.createItem();
        contributor.setName(name);
        contributor.setEmailAddress(name + "@does-not.exist"); //$NON-NLS-1$
        contributor.setUserId(name);
        ((ContributorHandle)contributor).setItemId(id);
        return getService(IContributorService.class).saveContributor(contributor);
    }

    /**
     * Appends an underscore and a freshly generated UUID value. For example,
     * testGetConfigurations_rootComponent becomes testGetConfigurations_rootComponent_ followed by
     * that value.
     */
    private String getUniqueName(String base) {
        return base + "_" + UUID.generate().getUuidValue(); //$NON-NLS-1$
    }

}
