/*
 * Runs the local versioning REST endpoints end to end. Each test first creates components,
 * streams, baselines or change sets through the local configuration service. It then calls the
 * matching URL under rootUrl with one authenticated JSON client and checks status codes and the
 * decoded beans. setUp must run before every test, because it fills rootUrl, publicURI and
 * clientJazzAdmin, which all tests share. Results are checked either by a second REST call or
 * directly in the service layer, and the private helpers pick the configuration-aware or the local
 * service path by asking SimpleServerDescription.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestCallException;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.internal.vvc.rest.DefaultLocalVersioningRestService;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Test case for the Local Versioning REST API
 * 
 */
@Secure
public class LocalVersioningRestServiceTests extends AbstractRemoteServiceTestCase
{

    /**
     * Base of every endpoint URL in this class, built in setUp from the server URL plus the
     * localVersioning segment. Tests append paths such as configurations, search or
     * configurations/changesets/bulk to it by plain concatenation.
     */
    String rootUrl;

    /**
     * The single client behind every REST call in the tests. It logs in with a fixed admin test
     * account, writes request bodies with the JSON serializer and decodes replies with the JSON
     * parser, so doPost can take beans or maps directly.
     */
    RestClient clientJazzAdmin;
    /**
     * Server URL as returned by getJazzServerUrl. It is kept so that rootUrl and the client are
     * built from the same base.
     */
    String publicURI;

    /**
     * Passes the test name to the base case; getName reads it back later to prefix every unique
     * item name a test creates.
     */
    public LocalVersioningRestServiceTests(String name) {
        super(name);

    }

    /**
     * Runs before each test method, so every test gets a new client and freshly computed URLs.
     * rootUrl is formed by concatenation with no separator added, so the joined path is right only
     * when the server URL already ends with one.
     */
    @Override
    public void setUp() throws Exception
    {
        this.publicURI = getJazzServerUrl();
        this.rootUrl = publicURI + "localVersioning/";
        // The serializer and parser classes given here decide how doPost bodies are written and
        // how getResponse turns a reply into a bean, map or collection.
        clientJazzAdmin = (RestClient) new JazzRestClient(publicURI, "TestJazzAdmin1", "TestJazzAdmin1", JsonSerializer.class, JsonParser.class);
    }

    /**
     * Checks that a GET on the testResource path under rootUrl succeeds with 200 and that its body
     * contains the text TestLocalVersioningRestResource. This shows the endpoint root is reachable
     * before any configuration is involved.
     */
    public void testGetCustomUrl() throws Exception
    {
        String customUrl = rootUrl + "testResource";
        RestCall call = clientJazzAdmin.doGet(customUrl);
        assertTrue(call.getResponseAsString().contains("TestLocalVersioningRestResource"));
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
    }

    @TestRunMode(mode = TestMode.JTS)
    public void testGetConfiguration() throws Exception
    {
        String configUrl = rootUrl + "configurations";
        String requestUrl = configUrl + "?configurationUri=";

        // create a sample configuration
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        // Every stream needs an owning component, so one is created first; its returned URI string
        // is what createRootStream takes.
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "newStream");
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamName);
        // The escaped characters make the name non-ASCII, so the name makes a round trip through
        // the service, the REST reply and the JSON parser and must come back unchanged. The unique
        // UUID suffix is still appended after them.
        String unicodeStreamName = getUniqueName(getName() + "\u66f8\u30e4\u533a\u80fd\u3057\u3046\u63a5\u516c\u30cf\u7a2e\u72ec\u30fc\u3057\u3087\u8a9862\u5927\u3069\u308d\u3083");
        String newUnicodeStream = getConfigManagementService().createRootStream(rootComponent, unicodeStreamName, unicodeStreamName);

        LocalVersioningRestResourceBeans.ConfigurationDataBean testBean = new LocalVersioningRestResourceBeans.ConfigurationDataBean();
        testBean.setId(newStream);

        // The stream URI is appended right after configurationUri=, so the lookup is keyed by URI
        // and not by name.
        RestCall call = clientJazzAdmin.doCall("GET", requestUrl + newStream, false);
        LocalVersioningRestResourceBeans.ConfigurationDataBean response = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        // createRootStream was given the name as both name and description, so both reply fields
        // are compared to newStreamName.
        assertEquals(newStreamName, response.getName());
        assertEquals(newStreamName, response.getDescription());
        assertEquals(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM, response.getType());

        // validate the unicode string
        call = clientJazzAdmin.doCall("GET", requestUrl + newUnicodeStream, false);
        response = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        assertNotNull(response);
        assertEquals("Unicode names did not match!", unicodeStreamName, response.getName());
        assertEquals("Unicode descriptions did not match", unicodeStreamName, response.getDescription());
        assertEquals(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM, response.getType());

        // Query for a non-existent uri
        try
        {
            // A freshly generated UUID value matches no configuration. The server is expected to
            // answer 404, which the client reports as a RestCallException carrying that code.
            call = clientJazzAdmin.doCall("GET", requestUrl + UUID.generate().getUuidValue(), false);
            call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_NOT_FOUND, e.getResponseCode());
        }
    }

    /**
     * Walks the archive and restore rules over a chain of root stream, baseline and child stream.
     * Archiving needs every child archived first, and restoring needs every ancestor restored
     * first. The steps therefore have to run in this order: a root stream toggle on its own,
     * refused archives, archiving leaf to root, refused restores, then restoring root to leaf.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testArchiveConfigurations() throws Exception
    {
        // Archive, restore and lookup all name the configuration with the same configurationUri
        // query parameter; only the path segment differs.
        final String configUriParam = "?configurationUri=";
        final String requestUrl = rootUrl + "configurations";
        final String archiveUrl = rootUrl + "configurations/archive";
        final String restoreUrl = rootUrl + "configurations/restore";
        final String configRequestUrl = requestUrl + configUriParam;
        final String archiveRequestUrl = archiveUrl + configUriParam;
        final String restoreRequestUrl = restoreUrl + configUriParam;
        // These are the full status lines the server is expected to send when a rule blocks
        // archiving or restoring. The catch blocks compare the whole string, so the reason text
        // must match exactly and not just the 500 code.
        String sc500ChildIsArchived= new String("HTTP/1.1 500 Child is unarchived");
        String sc500AncestorIsArchived= new String("HTTP/1.1 500 Ancestor is archived");

        // create a sample configuration
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String streamName = getUniqueName(getName() + "newStream");
        String rootStreamUri = getConfigManagementService().createRootStream(rootComponent, streamName, streamName);

        // A new root stream must start unarchived; this first GET sets the starting point for the
        // archive and restore toggle that follows.
        RestCall call = clientJazzAdmin.doGet(configRequestUrl+rootStreamUri);
        LocalVersioningRestResourceBeans.ConfigurationDataBean responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);

        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        // The archive POST has no body; the configuration is named only by the query parameter.
        call = clientJazzAdmin.doPost(archiveRequestUrl+rootStreamUri, null);
        // The body is read here and then dropped; the assertion that follows uses only the status
        // line.
        call.getResponseAsString();
        assertEquals("Could not archive the configuration", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());

        call = clientJazzAdmin.doCall("GET", configRequestUrl+rootStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);

        assertEquals("The configuration should be archived", responseBean.getArchived(), true);

        // The root stream has no children yet and no ancestors, so a restore must succeed and
        // return it to the unarchived state.
        call = clientJazzAdmin.doCall("POST", restoreRequestUrl+rootStreamUri, false);
        call.getResponseAsString();
        assertEquals("Could not restore the configuration", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());

        call = clientJazzAdmin.doCall("GET", configRequestUrl+rootStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);

        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        String baselineName = getUniqueName(getName() + "newBaseline");
        // Builds the chain used for the rule checks. The baseline is taken from the root stream
        // and the child stream is made from the baseline, so each level has exactly one parent in
        // this test.
        String baselineUri = getConfigManagementService().createBaseline(rootStreamUri, baselineName, baselineName);
        streamName = getUniqueName(getName() + "newStream");

        String childStreamUri = getConfigManagementService().createStreamFromBaseline(baselineUri, streamName, streamName);

        call = clientJazzAdmin.doCall("GET", configRequestUrl+baselineUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);

        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        call = clientJazzAdmin.doCall("GET", configRequestUrl+childStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);

        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        // Archive rootstream. Should fail because stream has a child baseline and child stream that are unarchived.
        try
        {
            // The root stream still has an unarchived baseline below it, and an unarchived stream
            // below that, so the server must refuse the archive with the child reason.
            call = clientJazzAdmin.doCall("POST", archiveRequestUrl+rootStreamUri, false);
            call.getResponseAsString();
            fail("Should not be able to archive a stream if there are still unarchived children");
        }
        catch (RestCallException e)
        {
            // call was reassigned in the try block before the body was read, so this status line
            // belongs to the refused request, as long as the error is raised while the body is
            // read and not by doCall itself.
            assertEquals(sc500ChildIsArchived , call.getResponse().getStatusLine().toString());
        }

        // Archive baseline, Should fail because of unachived child stream.
        try
        {
            // The baseline has no archived ancestor but is blocked by its own unarchived child
            // stream, so it gets the same refusal as the root.
            call = clientJazzAdmin.doCall("POST", archiveRequestUrl+baselineUri, false);
            call.getResponseAsString();
            fail("Should not be able to archive a stream if there are still unarchived children");
        }
        catch (RestCallException e)
        {
            assertEquals(sc500ChildIsArchived , call.getResponse().getStatusLine().toString());
        }

        // Archive child stream, Should pass.
        call = clientJazzAdmin.doCall("POST", archiveRequestUrl+childStreamUri, false);
        // The child stream is the leaf of the chain and has no children, so archiving it is the
        // first archive here that can succeed. Each success is then confirmed with a GET of the
        // archived flag.
        call.getResponseAsString();
        assertEquals("Should be able to archive the child stream", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+childStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should be archived", responseBean.getArchived(), true);

        // Archive child baseline, should pass.
        call = clientJazzAdmin.doCall("POST", archiveRequestUrl+baselineUri, false);
        call.getResponseAsString();
        assertEquals("Should be able to archive the child baseline", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+baselineUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should be archived", responseBean.getArchived(), true);

        // Archive stream, should pass since children have already been archived.
        call = clientJazzAdmin.doCall("POST", archiveRequestUrl+rootStreamUri, false);
        call.getResponseAsString();
        assertEquals("Should be able to archive the child stream", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+rootStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should be archived", responseBean.getArchived(), true);

        // Restore a stream with an archived auncestors stream. Should fail.
        try
        {
            // All three levels are archived now. Restoring the leaf first must fail because its
            // baseline and root stream are both still archived.
            call = clientJazzAdmin.doCall("POST", restoreRequestUrl+childStreamUri, false);
            call.getResponseAsString();
            fail("Should not be able to restore the child stream if the baseline is still archived");
        }
        catch (RestCallException e)
        {
            assertEquals(sc500AncestorIsArchived , call.getResponse().getStatusLine().toString());
        }

        // Restore a baseline with an ancestor stream that is archived. Should fail.
        try
        {
            // The baseline's parent root stream is still archived, so this restore is refused too;
            // restoring has to start at the root.
            call = clientJazzAdmin.doCall("POST", restoreRequestUrl+baselineUri, false);
            call.getResponseAsString();
            fail("Should not be able to restore the baseline if the parent stream is still archived");
        }
        catch (RestCallException e)
        {
            assertEquals(sc500AncestorIsArchived , call.getResponse().getStatusLine().toString());
        }

        // Restore a stream with no archived ancestors.
        call = clientJazzAdmin.doCall("POST", restoreRequestUrl+rootStreamUri, false);
        call.getResponseAsString();
        assertEquals("Should still be able to restore the root stream", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+rootStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        // Restore a stream with its archived parent stream unrestored. Should fail.
        try
        {
            // Only the root has been restored, and the child stream's baseline is still archived,
            // so the same ancestor refusal is expected again.
            call = clientJazzAdmin.doCall("POST", restoreRequestUrl+childStreamUri, false);
            call.getResponseAsString();
            fail("Should not be able to restore the child stream if the baseline is still archived");
        }
        catch (RestCallException e)
        {
            assertEquals(sc500AncestorIsArchived , call.getResponse().getStatusLine().toString());
        }

        // Restore a baseline. Should pass.
        call = clientJazzAdmin.doCall("POST", restoreRequestUrl+baselineUri, false);
        call.getResponseAsString();
        assertEquals("Should be able to restore the baseline", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+baselineUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

        // Restore a stream with no archived ancestors. Should pass.
        call = clientJazzAdmin.doCall("POST", restoreRequestUrl+childStreamUri, false);
        call.getResponseAsString();
        assertEquals("Should be able to restore the child stream", HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        call = clientJazzAdmin.doCall("GET", configRequestUrl+childStreamUri, false);
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)call.getResponse(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertEquals("The configuration should not be archived", responseBean.getArchived(), false);

    }

    /**
     * Sends batch lookups by POSTing a queries list to the configurations URL. The reply is a map
     * keyed by configuration URI, with each value holding the data of one configuration. Across
     * the steps the query grows from none, to one unknown URI, then to one, two and three real
     * entries covering stream, baseline and change set.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testGetConfigurations() throws Exception
    {
        String configUrl = rootUrl + "configurations";

        // create a sample configuration
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "_newStream");
        String newStreamDescription = "StreamDescription";
        String newChangeSetName = getUniqueName(getName() + "_newChangeSet");
        String newChangeSetDescription = "ChangeSetDescription";
        String newBaselineName = getUniqueName(getName() + "_newBaseline");
        String newBaselineDescription = "BaselineDescription";

        // Each type gets its own fixed description, so the assertions can tell which record each
        // reply entry came from.
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamDescription);
        String newBaseline = getConfigManagementService().createBaseline(newStream, newBaselineName, newBaselineDescription);
        String newChangeSet = getConfigManagementService().createChangeSet(newStream, newChangeSetName, newChangeSetDescription);

        RestCall call = null;
        Map<String, ObjectMap> response = null;
        List<Map<String, String>> configList = new LinkedList<Map<String, String>>();
        // singletonMap keeps a reference to configList rather than a copy. The later add and clear
        // calls on the list therefore change what each following POST sends, without the body
        // being rebuilt.
        Map<String, List<Map<String, String>>> queries = Collections.singletonMap("queries", configList);

        // Query for no configuration
        call = clientJazzAdmin.doPost(configUrl, queries);
        // With an empty queries list, the reply map is expected to be empty.
        response = (Map<String, ObjectMap>)call.getResponse(Map.class);
        assertTrue(response.isEmpty());

        // Query for a non-existant configuration
        String nonExistantId = UUID.generate().getUuidValue();

        // For an unknown URI the reply is still not empty, but it has no entry keyed by that URI.
        // The test pins down only these two facts about such a reply.
        configList.add(getConfigurationJsonEntry(nonExistantId));

        call = clientJazzAdmin.doPost(configUrl, queries);
        response = (Map<String, ObjectMap>)call.getResponse(Map.class);
        assertFalse(response.isEmpty());
        assertNull(response.get(nonExistantId));

        // Removes the unknown URI, so the next three queries hold only real configurations and the
        // size checks count exactly 1, 2 and 3.
        configList.clear();

        // Query for a single configuration;
        configList.add(getConfigurationJsonEntry(newStream));

        call = clientJazzAdmin.doPost(configUrl, queries);
        response = (Map<String, ObjectMap>)call.getResponse(Map.class);
        assertEquals(1, response.size());

        // Each map value comes back as a generic ObjectMap; cast turns it into the data bean so
        // the typed getters can be checked.
        LocalVersioningRestResourceBeans.ConfigurationDataBean responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)response.get(newStream).cast(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertNotNull(responseBean);
        assertEquals(newStreamName, responseBean.getName());
        assertEquals(newStreamDescription, responseBean.getDescription());
        assertEquals(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM, responseBean.getType());
        // All three configurations were made under one root component, so each entry must report
        // the same component URI.
        assertEquals(rootComponent, responseBean.getComponentUri());
        assertNotNull(responseBean.getCreator());

        // Query for baseline and stream configurations;
        configList.add(getConfigurationJsonEntry(newBaseline));

        call = clientJazzAdmin.doPost(configUrl, queries);
        response = (Map<String, ObjectMap>)call.getResponse(Map.class);
        // configList now holds the stream and baseline entries, so the reply has two keys. The
        // stream was checked in detail above, so here only its presence is tested.
        assertEquals(2, response.size());

        assertNotNull(response.get(newStream));
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)response.get(newBaseline).cast(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertNotNull(responseBean);
        assertEquals(newBaselineName, responseBean.getName());
        assertEquals(newBaselineDescription, responseBean.getDescription());
        assertEquals(DefaultLocalVersioningRestService.CONFIG_NAME_BASELINE, responseBean.getType());
        assertEquals(rootComponent, responseBean.getComponentUri());
        assertNotNull(responseBean.getCreator());

        // Query for baseline, stream, and change set configurations;
        configList.add(getConfigurationJsonEntry(newChangeSet));

        call = clientJazzAdmin.doPost(configUrl, queries);
        response = (Map<String, ObjectMap>)call.getResponse(Map.class);
        // The third entry, the change set, brings the count to three. The checks then move to the
        // change set's own name, description and type.
        assertEquals(3, response.size());

        assertNotNull(response.get(newStream));
        assertNotNull(response.get(newBaseline));
        responseBean = (LocalVersioningRestResourceBeans.ConfigurationDataBean)response.get(newChangeSet).cast(LocalVersioningRestResourceBeans.ConfigurationDataBean.class);
        assertNotNull(responseBean);
        assertEquals(newChangeSetName, responseBean.getName());
        assertEquals(newChangeSetDescription, responseBean.getDescription());
        assertEquals(DefaultLocalVersioningRestService.CONFIG_NAME_CHANGESET, responseBean.getType());
        assertEquals(rootComponent, responseBean.getComponentUri());
        assertNotNull(responseBean.getCreator());
    }

    /**
     * Creates streams by POSTing beans to configurations/streams. Beans without a component are
     * expected to be rejected with 400. A complete bean returns the new stream URI as the reply
     * body, and a second bean that also carries a baseline URI in its first argument creates a
     * stream from that baseline.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testPostStream() throws Exception
    {
        String streamURL = rootUrl + "configurations/streams";

        RestCall call = null;
        String response = null;

        // create a new root component
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "newStream");

        // Post stream beans missing mandatory params
        try
        {
            // All four bean arguments are null, so the server is expected to reject the request
            // with 400.
            call = clientJazzAdmin.doPost(streamURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, null, null, null));
            response = (String)call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        try
        {
            // Name and description are set, but the fourth argument, which later holds the
            // component, is null; this request too is expected to fail with 400.
            call = clientJazzAdmin.doPost(streamURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, newStreamName, newStreamName, null));
            response = (String)call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        // Post a stream bean with correct mandatory params
        call = clientJazzAdmin.doPost(streamURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, newStreamName, newStreamName, rootComponent));
        // The reply body is the new stream's URI, possibly wrapped in JSON quotes, which
        // processStringResponse strips before the URI is used.
        response = (String)call.getResponseAsString();
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());

        String newStream = processStringResponse(response);
        // Existence is checked through the service layer rather than through REST, so this check
        // does not depend on the endpoint under test.
        assertTrue(doesConfigurationExist(newStream));

        // create a baseline from the new stream and post a stream from it
        String newBaselineName = getUniqueName(getName() + "newBaseline");
        // Goes through the local helper so that the baseline is created the right way on both
        // configuration-aware and local servers.
        String newBaseline = createBaseline(newStream, newBaselineName, newBaselineName);
        String streamFromBaselineName = getUniqueName(getName() + "_streamFromBaseline");

        // The first argument now carries the baseline URI; with the component in the fourth
        // argument, the server creates the new stream from that baseline.
        call = clientJazzAdmin.doPost(streamURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newBaseline, streamFromBaselineName, streamFromBaselineName ,rootComponent));
        response = (String)call.getResponseAsString();

        String streamFromBaseline = processStringResponse(response);
        assertTrue(doesConfigurationExist(streamFromBaseline));
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
    }

    /**
     * Creates a baseline under parent and returns its URI. On configuration-aware servers it
     * builds a public IConfiguration item and calls the configuration-aware service with a handle
     * to the parent, returning the new item's UUID value. In that branch the description is also
     * set to baselineName; the description argument is passed on only in the local branch.
     */
    private String createBaseline(String parent, String baselineName, String description) throws TeamRepositoryException
    {
        if (SimpleServerDescription.INSTANCE.isConfigurationAware())
        {
            IConfiguration config = (IConfiguration)IConfiguration.ITEM_TYPE.createItem();
            config.setName(baselineName);
            config.setDescription(baselineName);
            config.setContextId(IContext.PUBLIC);
            // The parent string is parsed directly by UUID.valueOf, so on this path it must be a
            // value that UUID.valueOf accepts.
            IConfigurationHandle parentStream = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(parent),null);
            IConfiguration newConfiguration = getConfigAwareManagementService().createBaseline(config, parentStream);
            return newConfiguration.getItemId().getUuidValue();
        }
        return getConfigManagementService().createBaseline(parent, baselineName, description);
    }

    /**
     * Reports whether a configuration URI names a stored item. The configuration-aware path
     * fetches the complete item by handle and turns both a null result and ItemNotFoundException
     * into false. The local path hands the question to the service's own existence check.
     */
    private boolean doesConfigurationExist(String configuration) throws TeamRepositoryException
    {
        if (SimpleServerDescription.INSTANCE.isConfigurationAware())
        {
            IItemHandle  handle = IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(configuration), null);
            try
            {
                // COMPLETE asks for the full item. Only its presence matters here; the fields are
                // never read.
                IItem item = getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
                if (item != null)
                {
                    return true;
                }
            }
            catch (ItemNotFoundException e)
            {
                return false;
            }
            return false;
        }
        return getConfigManagementService().doesConfigurationExist(configuration);
    }

    /**
     * Strips one pair of surrounding quotes from a string reply. For example, a six-character body
     * "1234" with quotes becomes substring(1, 5), which is 1234. A body that does not start with a
     * quote, including an empty one, is returned unchanged.
     */
    private String processStringResponse(String response)
    {
        if (response.startsWith("\""))
        {
            // Only the first character is tested; the last character is dropped on the strength of
            // the leading quote alone.
            return response.substring(1, response.length() - 1);
        }
        return response;
    }

    /**
     * Decodes the reply as a JSON object and returns the string stored under key, for example
     * changeSetUri in the change set tests. A decode failure or a failed call becomes a test
     * failure that carries the exception message.
     */
    private String processJsonResponse(RestCall call, String key)
    {
        try
        {
            ObjectMap jsonObject = (com.ibm.juno.core.ObjectMap)call.getResponse(ObjectMap.class);
            return jsonObject.getString(key);
        }
        catch (Exception e)
        {
            // JUnit's fail throws, so the return null that follows is there only so the method
            // compiles.
            fail(e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Creates a stream through the REST endpoint, then POSTs baselines to
     * configurations/baselines. Beans without a parent stream are expected to be rejected with
     * 400, and a bean with the stream URI first returns the new baseline URI as the body.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testPostBaseline() throws Exception
    {
        String baselineURL = rootUrl + "configurations/baselines";
        String streamURL = rootUrl + "configurations/streams";

        RestCall call = null;
        String response = null;

        // create a new root stream
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "_newStream");

        // The stream is made through REST here rather than through the service, so its URI comes
        // from the reply and must be unquoted before use.
        call = clientJazzAdmin.doPost(streamURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, newStreamName, newStreamName, rootComponent));
        response = (String)call.getResponseAsString();
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        String newStream = processStringResponse(response);
        String newBaselineName = getUniqueName(getName() + "_newBaseline");

        // Post baseline beans missing mandatory params
        try
        {
            // All four arguments are null, so the server is expected to reject the request with
            // 400.
            call = clientJazzAdmin.doPost(baselineURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, null, null, null));
            response = (String)call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        try
        {
            // Only the first argument is set, and it holds a name rather than a stream URI, so the
            // request is expected to be rejected.
            call = clientJazzAdmin.doPost(baselineURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newBaselineName, null, null, null));
            response = (String)call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        // Post baseline bean with correct mandatory params
        call = clientJazzAdmin.doPost(baselineURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newStream, newBaselineName, newBaselineName, null));
        // Here the first argument is the parent stream URI and the fourth stays null, unlike the
        // stream POST, which needed the component in that position.
        response = (String)call.getResponseAsString();

        String newBaseline = processStringResponse(response);

        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        // The status is checked after the body has been unquoted, and existence is then confirmed
        // through the helper, which works on both server kinds.
        assertTrue(doesConfigurationExist(newBaseline));

    }

    /**
     * Fetches change sets by URI with a GET on configurations/changesets?uri=. It checks the
     * returned id for each one, and for the change set with the non-ASCII name it checks the name
     * as well.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testGetChangeset() throws Exception
    {
        if (SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            // not run on configuration-aware servers
            return;
        }

        String changeSetURL = rootUrl + "configurations/changesets";
        String requestUrl = changeSetURL + "?uri=";

        RestCall call = null;
        LocalVersioningRestResourceBeans.ChangeSetDataBean response = null;

        // create a root component, stream and change sets
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "newStream");
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamName);
        String newChangeSetName = getUniqueName(getName() + "newChangeSet");
        String newChangeSet = getConfigManagementService().createChangeSet(newStream, newChangeSetName, newChangeSetName);
        String unicodeStreamName = getUniqueName(getName() + "-\u66f8\u30e4\u533a\u80fd\u3057\u3046\u63a5\u516c\u30cf\u7a2e\u72ec\u30fc\u3057\u3087\u8a9862\u5927\u3069\u308d\u3083");
        String newUnicodeChangeSet = getConfigManagementService().createChangeSet(newStream, unicodeStreamName, unicodeStreamName);


        try
        {
            // If any call here raises a RestCallException, the remaining checks in this block are
            // skipped and the catch accepts only code 400.
            call = clientJazzAdmin.doCall("GET", requestUrl + newChangeSet, false);
            response = (LocalVersioningRestResourceBeans.ChangeSetDataBean)call.getResponse(LocalVersioningRestResourceBeans.ChangeSetDataBean.class);
            assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
            assertNotNull(response);
            assertTrue(response.getId().equals(newChangeSet));

            // validate the unicode string
            call = clientJazzAdmin.doCall("GET", requestUrl + newUnicodeChangeSet, false);
            // The second change set was created with the non-ASCII name, so both its id and its
            // name must survive the REST round trip unchanged.
            response = (LocalVersioningRestResourceBeans.ChangeSetDataBean)call.getResponse(LocalVersioningRestResourceBeans.ChangeSetDataBean.class);
            assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
            assertNotNull(response);
            assertTrue(response.getId().equals(newUnicodeChangeSet));
            assertTrue(response.getName().equals(unicodeStreamName));
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }
    }

    /**
     * POSTs two change sets to one stream and reads each new URI from the changeSetUri field of
     * the JSON reply. It then confirms both through the bulk endpoint, whose reply is keyed by
     * change-set URI and records each change set's parent stream.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testPostChangeset() throws Exception
    {
        if (SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            // not run on configuration-aware servers
            return;
        }

        String changeSetURL = rootUrl + "configurations/changesets";
        String bulkChangeSetURL = rootUrl + "configurations/changesets/bulk";

        RestCall call = null;

        // create a root stream
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "_newStream");
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamName);
        String newChangeSetName = getUniqueName(getName() + "_newChangeSet");
        // Both names use the same base but get different UUID suffixes, so two distinct change
        // sets are created.
        String newChangeSetName2 = getUniqueName(getName() + "_newChangeSet");

        // Post change set beans missing mandatory params
        try
        {
            // All four arguments are null, so the server is expected to reject the request with
            // 400.
            call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(null, null, null, null));
            call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        try
        {
            call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newChangeSetName, null, null, null));
            call.getResponseAsString();
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        // Post a changeset bean with correct mandatory params
        call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newStream, newChangeSetName, newChangeSetName, null));
        // The first argument is the parent stream URI. The reply is a JSON object rather than a
        // bare string, so the URI is read from its changeSetUri field.
        String newChangeSet = processJsonResponse(call, "changeSetUri");
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        assertTrue(getConfigManagementService().doesConfigurationExist(newChangeSet));

        call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newStream, newChangeSetName2, newChangeSetName2, null));
        String newChangeSet2 = processJsonResponse(call, "changeSetUri");

        // use the bulk API to verify multiple change sets were created;
        LocalVersioningRestResourceBeans.ChangeSetResourceRequestBean bean1 = new LocalVersioningRestResourceBeans.ChangeSetResourceRequestBean();
        // Each request bean names one change set by URI; the two beans are wrapped in a queries
        // list to match the bulk request shape.
        bean1.setUri(newChangeSet);
        LocalVersioningRestResourceBeans.ChangeSetResourceRequestBean bean2 = new LocalVersioningRestResourceBeans.ChangeSetResourceRequestBean();
        bean2.setUri(newChangeSet2);

        LocalVersioningRestResourceBeans.ChangeSetResourceRequestBeans beanList = new LocalVersioningRestResourceBeans.ChangeSetResourceRequestBeans();

        beanList.setQueries(Arrays.asList(bean1, bean2));

        call = clientJazzAdmin.doPost(bulkChangeSetURL, beanList);

        ObjectMap jsonObject = (ObjectMap)call.getResponse(ObjectMap.class);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        // Both URIs must appear as keys in the reply, and the first entry's parentStreamUri must
        // equal the stream both were posted to.
        assertTrue(jsonObject.containsKey(newChangeSet) && jsonObject.containsKey(newChangeSet2));
        assertTrue(jsonObject.getMap(newChangeSet).get("parentStreamUri").equals(newStream));
    }

    /**
     * Moves one change set through its lifecycle by REST. Its state value is 0 after creation, 1
     * after the complete endpoint and 2 after commit, read back through the internal service each
     * time. A second change set is discarded and afterwards can no longer be found.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testUpdateChangeSets() throws Exception
    {
        if (SimpleServerDescription.INSTANCE.isConfigurationAware())
        {
            // not run on configuration-aware servers
            return;
        }

        String changeSetURL = rootUrl + "configurations/changesets";

        RestCall call = null;

        // create a root stream
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "_newStream");
        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamName);
        String newChangeSetName = getUniqueName(getName() + "_newChangeSet");
        String discardChangeSetName = getUniqueName(getName() + "_discardChangeSet");

        // Post a changeset bean with correct mandatory params
        call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newStream, newChangeSetName, newChangeSetName, null));
        String newChangeSet = processJsonResponse(call, "changeSetUri");
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        assertTrue(getConfigManagementService().doesConfigurationExist(newChangeSet));

        call = clientJazzAdmin.doPost(changeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newStream, discardChangeSetName, discardChangeSetName, null));
        String discardChangeSet = processJsonResponse(call, "changeSetUri");
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        assertTrue(getConfigManagementService().doesConfigurationExist(discardChangeSet));

        // state 0: open
        ChangeSet changeSet = getInternalConfigManagementService().getInternalChangeSet(newChangeSet);
        assertEquals(changeSet.getState().getValue(), 0);

        // Records one version under the key foo in the change set through the service before it is
        // completed, so the complete step runs on a change set that has content.
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>();
        addedVersions.put("foo", new VersionInfo("v1", "v1"));

        getConfigManagementService().updateConfiguration(changeSet.getId(), "", addedVersions, null, null);

        // complete the changeset
        String completeChangeSetURL = rootUrl + "configurations/changesets/complete";
        // complete, commit and discard each take the target change set in the bean's first
        // argument with the rest null, and answer with the plain body OK.
        call = clientJazzAdmin.doPost(completeChangeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newChangeSet, null, null, null));
        String okResponse = (String)call.getResponseAsString();
        assertEquals("OK", okResponse);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        // The change set is fetched again after each step so the state is read after the server
        // call, not from the object fetched earlier.
        changeSet = getInternalConfigManagementService().getInternalChangeSet(newChangeSet);
        assertEquals(changeSet.getState().getValue(), 1);

        // commit the changeset
        String commitChangeSetURL = rootUrl + "configurations/changesets/commit";
        call = clientJazzAdmin.doPost(commitChangeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(newChangeSet, null, null, null));
        okResponse = (String)call.getResponseAsString();
        assertEquals("OK", okResponse);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        changeSet = getInternalConfigManagementService().getInternalChangeSet(newChangeSet);
        // Commit runs only after complete, in the 0, 1, 2 order that these assertions check.
        assertEquals(changeSet.getState().getValue(), 2);

        // discard the other changeset
        String discardChangeSetURL = rootUrl + "configurations/changesets/discard";
        // The discard targets the second change set, which was never completed, so the committed
        // one above is left as it is.
        call = clientJazzAdmin.doPost(discardChangeSetURL, new LocalVersioningRestResourceBeans.ConfigurationBean(discardChangeSet, null, null, null));
        okResponse = (String)call.getResponseAsString();
        assertEquals("OK", okResponse);
        assertEquals(HttpServletResponse.SC_OK, call.getResponse().getStatusLine().getStatusCode());
        changeSet = getInternalConfigManagementService().getInternalChangeSet(discardChangeSet);
        // After the discard, the internal lookup returns null rather than throwing, and that null
        // is what marks the change set as gone.
        assertNull(changeSet);

    }

    /**
     * POSTs search beans to the search endpoint and checks which URIs come back as the term and
     * the validTypes filter change. With no types set, every kind matches. Once types are listed,
     * only those kinds match. Archived configurations are left out until the archived type is
     * listed, and archived on its own still finds the archived baseline.
     */
    @TestRunMode(mode = TestMode.JTS)
    public void testSearch() throws Exception
    {
        String searchPath = rootUrl + "search";

        // create a root stream
        String rootComponentName = getUniqueName(getName() + "_rootComponent");
        String rootComponent = getConfigManagementService().createComponent(rootComponentName, rootComponentName, null);
        String newStreamName = getUniqueName(getName() + "_newStream");
        String newStreamDescription = "StreamDescription";
        String newChangeSetName = getUniqueName(getName() + "_newChangeSet");
        String newChangeSetDescription = "ChangeSetDescription";
        String newBaselineName = getUniqueName(getName() + "_newBaseline");
        String newBaselineDescription = "BaselineDescription";

        String newStream = getConfigManagementService().createRootStream(rootComponent, newStreamName, newStreamDescription);
        String newBaseline = getConfigManagementService().createBaseline(newStream, newBaselineName, newBaselineDescription);
        String newChangeSet = getConfigManagementService().createChangeSet(newStream, newChangeSetName, newChangeSetDescription);

        RestCall call = null;

        // Search with an empty bean
        LocalVersioningRestResourceBeans.SearchConfigurationBean searchBean = new LocalVersioningRestResourceBeans.SearchConfigurationBean();
        // A bean with no search term is expected to be rejected with 400.
        try
        {
            call = clientJazzAdmin.doPost(searchPath, searchBean);
            Collection<String> searchResults = (Collection<String> )call.getResponse(Collection.class);
        }
        catch (RestCallException e)
        {
            assertEquals(HttpServletResponse.SC_BAD_REQUEST, e.getResponseCode());
        }

        searchBean.setSearchTerm(newStreamName);
        // Each search uses the unique name of one configuration, so the URI it expects is
        // identified without doubt among whatever else is on the server.
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        Collection<String> searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newStream));

        searchBean.setSearchTerm(newBaselineName);
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newBaseline));

        searchBean.setSearchTerm(newChangeSetName);
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newChangeSet));

        // Adjust the bean with valid types -- change set will still be searched
        List<String> validTypes = new LinkedList<String>();
        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_CHANGESET);
        // validTypes is set only once. The later add and clear calls reach the posted bean only if
        // the bean holds this same list object, since no further setter call follows.
        searchBean.setValidTypes(validTypes);

        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newChangeSet));

        // Only the change set type is allowed, so a search by the baseline's name must not return
        // the baseline.
        searchBean.setSearchTerm(newBaselineName);
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertFalse(searchResults.contains(newBaseline));

        // Adding the baseline type to the shared list makes the same baseline search return it
        // again.
        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_BASELINE);

        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newBaseline));

        // The stream type is not listed yet, so the stream's own name must not find it.
        searchBean.setSearchTerm(newStreamName);
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertFalse(searchResults.contains(newStream));

        validTypes.add(DefaultLocalVersioningRestService.CONFIG_NAME_STREAM);

        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newStream));

        // Archive the baseline -- the baseline will no longer be searched
        searchBean.setSearchTerm(newBaselineName);
        // The baseline is archived through the service, not through REST. Although the baseline
        // type is still listed, the archived baseline now drops out of the results.
        getConfigManagementService().archiveConfiguration(newBaseline);

        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertFalse(searchResults.contains(newBaseline));

        // Add a valid type to search for  archived baseline -- it should be returned
        validTypes.add("archived");

        // With archived added to the three type names, the same search returns the archived
        // baseline again.
        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newBaseline));

        // Adjust the bean with only the archived type
        validTypes.clear();
        // With archived as the only type, the test expects the archived baseline back even though
        // the baseline type is no longer listed.
        validTypes.add("archived");

        call = clientJazzAdmin.doPost(searchPath, searchBean);
        searchResults = (Collection<String> )call.getResponse(Collection.class);
        assertNotNull(searchResults);
        assertTrue(searchResults.contains(newBaseline));
    }

    /**
     * Builds one entry of the queries list: a map whose single key is configurationUri, mapped to
     * the given URI.
     */
    private Map<String, String> getConfigurationJsonEntry(String configurationUri)
    {
        return Collections.singletonMap("configurationUri", configurationUri);
    }

    /**
     * Appends an underscore and a freshly generated UUID value, so a base of testX_root becomes
     * testX_root_ followed by the UUID. Each call returns a different name.
     */
    private String getUniqueName(String base)
    {
        return base + "_" + UUID.generate().getUuidValue();
    }

    /**
     * Looks up the local configuration service from the test base class on every call; no instance
     * is stored in this class.
     */
    private ILocalConfigurationManagementService getConfigManagementService()
    {
        return getService(ILocalConfigurationManagementService.class);
    }

    /**
     * Used only on the configuration-aware path of doesConfigurationExist, to fetch items by
     * handle.
     */
    private IUnlockedRepositoryItemService getItemService()
    {
        return getService(IUnlockedRepositoryItemService.class);
    }

    /**
     * Needed only when the server is configuration-aware, for the baseline creation in
     * createBaseline.
     */
    private IConfigurationManagementService getConfigAwareManagementService()
    {
        return getService(IConfigurationManagementService.class);
    }

    /**
     * Gives access to the internal change-set records whose state values testUpdateChangeSets
     * checks after each REST step.
     */
    private IInternalConfigurationManagementService getInternalConfigManagementService()
    {
        return getService(IInternalConfigurationManagementService.class);
    }
}
