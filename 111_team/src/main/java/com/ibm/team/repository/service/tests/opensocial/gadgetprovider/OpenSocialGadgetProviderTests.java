/*
 * Integration tests that send HTTP GET requests to the running server's gadgetProviderList
 * endpoint and check its status codes and response body against the configured OpenSocial
 * settings. Each test builds its own client that skips certificate checks, so no connection state
 * is shared between tests. The four settings tests differ only in the @ModifiedProperty
 * annotations on them, which change the rest service's enableSso and whitelist properties. They
 * pass the values they expect to testForSpecificValues, which parses the form-encoded body and
 * compares each key. The discovery example uses the server description service to find the
 * discovery endpoint and public URI root.
 */
package com.ibm.team.repository.service.tests.opensocial.gadgetprovider;

import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;
import com.ibm.team.jfs.app.discovery.IServiceResourceProperty;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.repository.common.tests.ModifiedProperties;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.opensocial.gadgetprovider.OpenSocialGadgetProviderRestService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@Secure
@TestRunMode(mode=TestMode.JTS)
public class OpenSocialGadgetProviderTests extends AbstractRemoteServiceTestCase {

    public OpenSocialGadgetProviderTests() {
        super();
    }

    public OpenSocialGadgetProviderTests(String name) {
        super(name);
    }

    /**
     * Because its name does not start with "test", JUnit 3's addTestSuite does not collect this
     * method, so it runs only if it is called directly.
     */
    @SuppressWarnings("nls")
    public void example_testDiscovery() throws IOException {
        String discoveryServiceUrl = getServerDescriptionService().getJazzTeamServerDiscoveryService();
        String publicUri = getServerDescriptionService().getPublicUriRoot();
        IDiscoveryHelper discoveryHelper = Discovery.getLocalHelper(discoveryServiceUrl,  publicUri);
        IServiceResource serviceResource = discoveryHelper.getService("http://galbenia.net/xmlns/foundation/1.0/OpenSocial", null);
        assertNotNull(serviceResource);
        assertEquals("http://galbenia.net/xmlns/foundation/1.0/OpenSocial", serviceResource.getType());
        IServiceResourceProperty property = serviceResource.getProperty("http://galbenia.net/xmlns/foundation/1.0/openSocialGadgetProviders");
        assertNotNull(property);
        String[] props = discoveryHelper.getPropertyValues("http://galbenia.net/xmlns/foundation/1.0/OpenSocial", "http://galbenia.net/xmlns/foundation/1.0/openSocialGadgetProviders", null);
        // Exactly one gadget-provider property value must be registered for the OpenSocial service
        // type.
        assertTrue(props.length == 1);
    }

    public void testDefaultValues() throws IOException {
        // With no property modified, the service is expected to report an empty whitelist and SSO
        // turned off.
        testForSpecificValues("", false);
    }

    @ModifiedProperty(serviceClass = OpenSocialGadgetProviderRestService.class, propertyName = "opensocial.enableSso", propertyValue = "true")
    public void testModifiedEnableSso() throws IOException {
        testForSpecificValues("", true);
    }

    @ModifiedProperty(serviceClass = OpenSocialGadgetProviderRestService.class, propertyName = "opensocial.whitelist", propertyValue = "foo.com,bar.com")
    public void testModifiedWhilelist() throws IOException {
        testForSpecificValues("foo.com,bar.com", false);
    }

    @ModifiedProperties ( {
        @ModifiedProperty(serviceClass = OpenSocialGadgetProviderRestService.class, propertyName = "opensocial.enableSso", propertyValue = "true"),
        @ModifiedProperty(serviceClass = OpenSocialGadgetProviderRestService.class, propertyName = "opensocial.whitelist", propertyValue = "example.com,ibm.com")
    })
    public void testModifiedValues() throws IOException {
        testForSpecificValues("example.com,ibm.com", true);
    }
    
    public void testBadContentType() throws ClientProtocolException, IOException {
        String serverUri = getJazzServerUrl();
        // Diregard proper SSL cert checks for these test scenarios
        HttpClient httpClient = HttpClientUtil.createTrustingClient();

        HttpGet request = new HttpGet(serverUri + "gadgetProviderList");
        // The endpoint answers with application/x-www-form-urlencoded, as testForSpecificValues
        // asserts, so a request that accepts only JSON is expected to get 406 Not Acceptable.
        request.addHeader("Accept", "application/json");

        HttpResponse response = httpClient.execute(request);
        assertEquals(406, response.getStatusLine().getStatusCode());
    }
    
    public void testBadCharset() throws ClientProtocolException, IOException {
        String serverUri = getJazzServerUrl();
        // Diregard proper SSL cert checks for these test scenarios
        HttpClient httpClient = HttpClientUtil.createTrustingClient();

        HttpGet request = new HttpGet(serverUri + "gadgetProviderList");
        // Responses are encoded in UTF-8, so accepting only ASCII is also expected to give 406.
        request.addHeader("Accept-Charset", "ASCII");

        HttpResponse response = httpClient.execute(request);
        assertEquals(406, response.getStatusLine().getStatusCode());
    }
    
    public void testWithContentTypeAndCharset() throws ClientProtocolException, IOException {
        String serverUri = getJazzServerUrl();
        // Diregard proper SSL cert checks for these test scenarios
        HttpClient httpClient = HttpClientUtil.createTrustingClient();

        HttpGet request = new HttpGet(serverUri + "gadgetProviderList");
        // Accept and Accept-Charset name exactly the media type and charset the service produces,
        // so content negotiation succeeds and the status is 200.
        request.addHeader("Accept", "application/x-www-form-urlencoded");
        request.addHeader("Accept-Charset", "UTF-8");

        HttpResponse response = httpClient.execute(request);
        assertEquals(200, response.getStatusLine().getStatusCode());
    }

    /**
     * Sends a request with no Accept headers and checks that the content type is a single
     * form-urlencoded element with charset UTF-8. It then decodes each key and value of the body
     * and compares the whitelist and SSO entries with the expected arguments. For example, a body
     * of gadget_provider_whitelist=foo.com,bar.com&gadget_enable_sso=false matches
     * ("foo.com,bar.com", false). Any other key fails the test, and so does a key that appears
     * twice.
     */
    @SuppressWarnings("nls")
    private void testForSpecificValues(String whiteList, boolean enableSso) throws IOException {
        String serverUri = getJazzServerUrl();
        // Diregard proper SSL cert checks for these test scenarios
        HttpClient httpClient = HttpClientUtil.createTrustingClient();
        HttpGet request = new HttpGet(serverUri + "gadgetProviderList");
        HttpResponse response = httpClient.execute(request);
        assertEquals(200, response.getStatusLine().getStatusCode());
        Header contentType = response.getEntity().getContentType();
        HeaderElement[] elems = contentType.getElements();
        // Exactly one header element means the response declares a single media type.
        assertTrue(elems.length == 1);
        HeaderElement contentTypeElement = elems[0];
        assertEquals("application/x-www-form-urlencoded", contentTypeElement.getName());
        NameValuePair charSet = contentTypeElement.getParameterByName("charset");
        assertNotNull(charSet);
        assertEquals("UTF-8", charSet.getValue());
        String responseString = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
        boolean foundSSo = false;
        boolean foundWhitelist = false;
        for (Map.Entry<String, String[]> e : UriUtil.parseQueryParameters(responseString).entrySet()) {
            String[] vals = e.getValue();
            // Each key must carry exactly one value. Only vals[0] is decoded and compared.
            assertEquals(1, vals.length);
            String val = URLDecoder.decode(vals[0], "UTF-8");
            String key = URLDecoder.decode(e.getKey(), "UTF-8");
            if ("gadget_provider_whitelist".equals(key)) {
                assertFalse(foundWhitelist);
                foundWhitelist = true;
                assertEquals(whiteList, val);
            } else if ("gadget_enable_sso".equals(key)) {
                assertFalse(foundSSo);
                foundSSo = true;
                // Boolean.parseBoolean returns true only for "true", ignoring case, so any other
                // text counts as false.
                assertEquals(enableSso, Boolean.parseBoolean(val));
            } else {
                fail("Unknown key in return: " + key);
            }
        }
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

}
