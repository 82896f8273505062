package com.ibm.team.repository.service.tests.vvc;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.ObjectMap;
import com.ibm.team.gc.sdk.common.ConfigurationContext;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.LocalConfigurationManagementParticipant;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

/**
 * Tests stuff in TeamServiceContext related to local configurations.
 *
 */
@Secure
public class TeamServiceContextConfigurationTests extends AbstractVVCServiceTest
{
    /**
     * Both services are looked up again in every setUp, so each test method sees the instances
     * registered for its own run.
     */
    ILocalConfigurationManagementService configService;
    IInternalConfigurationManagementService internalConfigService;

    public TeamServiceContextConfigurationTests(String name)
    {
        super(name);
    }

    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        // The participant is registered only after the services are resolved, because registration
        // goes through configService.
        configService = getService(ILocalConfigurationManagementService.class);
        internalConfigService = getService(IInternalConfigurationManagementService.class);
        // The configuration service gets a fresh participant on each setUp.
        configService.registerParticipant(getParticipant());
    }

    /**
     * Returns a participant that maps every concept to its given version.
     * 
     * @return the participant
     */
    protected LocalConfigurationManagementParticipant getParticipant() {
        // The participant echoes the mappings back: each concept URL maps to a VersionInfo whose
        // two fields both hold the mapped version URL. For example, {"c1" -> "v1"} becomes {"c1"
        // -> VersionInfo("v1","v1")}.
        return new LocalConfigurationManagementParticipant(){
            public Map<String , IVersionInfo> getConceptAndVersionURIs(String configurationId, Map<String, String> mappings)
            {
                // The result holds one entry per mapping; an empty mappings map gives an empty
                // result.
                HashMap<String, IVersionInfo> result = new  HashMap<String, IVersionInfo>();
                for (Map.Entry<String, String> entry : mappings.entrySet())
                {
                    String conceptURL = entry.getKey();
                    String versionURL = entry.getValue();
                    result.put(conceptURL,  new VersionInfo(versionURL, versionURL));
                }
                return result;
            }
        };
    }

    /**
     * Creates the Get call that can be used to test configuration context parsing.
     * @param query String of query parameters - without leading question mark 
     * 
     * @return {@link RestCall}
     * @throws Exception 
     */
    private RestCall createRestGet(String query) throws Exception {
        // The target is the test configuration-aware service under the server's "service" path,
        // and the URL assumes getJazzServerUrl() ends with a slash.
        String url = getJazzServerUrl() + "service" + "/" + "com.ibm.team.repository.service.tests.ITestConfigurationAwareService";
        // A null or empty query adds no "?", so createRestGet(null) and createRestGet("") build
        // the same URL.
        if (query != null && query.length() > 0) {
            url += "?" + query;
        }
        final RestClient client;
        // Every call runs as ADMIN, so the results do not depend on per-user permissions.
        client = createRestClient("ADMIN");
        return client.doGet(url);
    }
    
    /**
     * Tests that in the absence of configuration context information, the original baseline is left unchanged.
     * 
     * @throws Exception
     */
    @Test
    public void testNoParameter() throws Exception {
        RestCall call = createRestGet(null);
        // This reads the body as an ObjectMap, which sends the request. The checks below then use
        // the raw HttpResponse of that same call.
        ObjectMap res = call.getResponse(ObjectMap.class);
        HttpResponse httpRes = call.getResponse();
        assertTrue("OK response even with configuration context missing.", httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        // The service reports the requested and the resolved configuration in response headers,
        // and the string "null" means none was set.
        assertTrue("No configuration was set and found.",  httpRes.getFirstHeader("testRequestedConfigResult").getValue().equals("null")); //$NON-NLS-1$
        assertTrue("No configuration was set and found.", httpRes.getFirstHeader("testConfigResult").getValue().equals("null")); //$NON-NLS-1$
    }
    
    /**
     * Tests that, when requesting an unsupported configuration via the query parameter, the original baseline is left unchanged.
     * 
     * @throws Exception
     */
    @Test
    public void testLocalConfigNotFound() throws Exception {
        // Both local versioning and configuration awareness must be on for the context to be
        // resolved. Otherwise the test returns early and passes without asserting anything.
        if (!internalConfigService.isLocalVersioningEnabled() || !SimpleServerDescription.INSTANCE.isConfigurationAware()) 
            return;     // config aware service registered w/o local versioning --> meaningless test
        // Here the context is passed as the oslc_config.context query parameter rather than as a
        // header.
        RestCall call = createRestGet("oslc_config.context=I_do_not_exist");
        ObjectMap res = call.getResponse(ObjectMap.class);
        HttpResponse httpRes = call.getResponse();
        assertTrue("OK response even with incorrect context.", httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        // An unknown context is still echoed back as the requested one. Only the resolved
        // configuration stays "null".
        assertTrue("Requested configuration was set and returned.", httpRes.getFirstHeader("testRequestedConfigResult").getValue().equals("I_do_not_exist")); //$NON-NLS-1$
        assertTrue("No configuration was set and found.", httpRes.getFirstHeader("testConfigResult").getValue().equals("null")); //$NON-NLS-1$
    } 

    /**
     * Tests that, when requesting an unsupported configuration via the HTTP header, the original baseline is left unchanged.
     * 
     * @throws Exception
     */
    @Test
    public void testLocalConfigViaHeaderNotFound() throws Exception {
        if (!internalConfigService.isLocalVersioningEnabled() || !SimpleServerDescription.INSTANCE.isConfigurationAware()) 
            return;     // config aware service registered w/o local versioning --> meaningless test
        // The empty query leaves the URL without "?", so the context comes only from the
        // Configuration-Context header.
        RestCall call = createRestGet("").setHeader(new BasicHeader("Configuration-Context", "I_do_not_exist")); //$NON-NLS-1$
        ObjectMap res = call.getResponse(ObjectMap.class);
        HttpResponse httpRes = call.getResponse();
        assertTrue("OK response even with incorrect context.", httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        assertTrue("Requested configuration was set and returned.", httpRes.getFirstHeader("testRequestedConfigResult").getValue().equals("I_do_not_exist")); //$NON-NLS-1$
        assertTrue("No configuration was set and found.", httpRes.getFirstHeader("testConfigResult").getValue().equals("null")); //$NON-NLS-1$
    }
    
    /**
     * Tests that, when requesting a supported configuration via the HTTP header, the baseline is changed to that configuration.
     * 
     * @throws Exception
     */
    @Test
    public void testLocalConfigViaHeaderFound() throws Exception {
        if (!internalConfigService.isLocalVersioningEnabled() || !SimpleServerDescription.INSTANCE.isConfigurationAware()) 
            return;     // config aware service registered w/o local versioning --> meaningless test
        // Unique names keep repeated runs from colliding with a component or stream left over from
        // an earlier run.
        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = configService.createComponent(rootComponentName, rootComponentName, null);
        String rootStreamName = getUniqueName(getName() + "_rootStream");
        String rootStream = configService.createRootStream(rootComponent, rootStreamName, "");
        
        RestCall call = createRestGet("").setHeader(new BasicHeader("Configuration-Context", rootStream));  
        ObjectMap res = call.getResponse(ObjectMap.class);
        HttpResponse httpRes = call.getResponse();
        assertTrue("OK response even with incorrect context.", httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        assertTrue("Requested configuration was set and returned.", httpRes.getFirstHeader("testRequestedConfigResult").getValue().equals(rootStream)); //$NON-NLS-1$
        // A stream that resolves is reported by its name, while the requested-context header
        // carries the stream id returned by createRootStream.
        assertTrue("Local configuration was found.", httpRes.getFirstHeader("testConfigResult").getValue().equals(rootStreamName)); //$NON-NLS-1$
    }
    
    /**
     * Tests that we correctly set and retrieve the config context from the http request 
     * 
     * @throws Exception
     */
    @Test
    public void testConfigurationContextRequestSetGet() throws Exception {
        String gcUriGet;
        
        // The URL already has a query string, so the context parameter must be added alongside
        // "parameter=one" and still be read back.
        HttpRequestBase request1 = new HttpGet("https://localhost:9443/test?parameter=one"); //$NON-NLS-1$
        ConfigurationContext.setUriAsQueryParameter(request1, "https://localhost:9443/gc/configuration/123"); //$NON-NLS-1$
        // The cast picks the getUri(HttpRequest) overload for the HttpRequestBase variable.
        gcUriGet = ConfigurationContext.getUri((HttpRequest) request1);
        assertTrue("Set GC as URI is returned via Get.", gcUriGet.equals("https://localhost:9443/gc/configuration/123")); //$NON-NLS-1$ //$NON-NLS-2$
        
        HttpRequest request2 = new HttpGet("https://localhost:9443/test?parameter=one"); //$NON-NLS-1$
        ConfigurationContext.setUri(request2, "https://localhost:9443/gc/configuration/123"); //$NON-NLS-1$
        gcUriGet = ConfigurationContext.getUri(request2);
        assertTrue("Set GC as URI is returned via Get.", gcUriGet.equals("https://localhost:9443/gc/configuration/123")); //$NON-NLS-1$ //$NON-NLS-2$
        
        HttpRequestBase request3 = new HttpGet("https://localhost:9443/test?parameter=one"); //$NON-NLS-1$
        // getUri still accepts the legacy oslc.configuration header as well as
        // Configuration-Context.
        request3.setHeader("oslc.configuration", "https://localhost:9443/gc/configuration/123"); //$NON-NLS-1$
        gcUriGet = ConfigurationContext.getUri((HttpRequest) request3);
        assertTrue("Set GC legacy header is still returned via Get.", gcUriGet.equals("https://localhost:9443/gc/configuration/123")); //$NON-NLS-1$ //$NON-NLS-2$
        
        HttpRequestBase request4 = new HttpGet("https://localhost:9443/test?parameter=one"); //$NON-NLS-1$
        request4.setHeader("Configuration-Context", "https://localhost:9443/gc/configuration/123"); //$NON-NLS-1$
        gcUriGet = ConfigurationContext.getUri((HttpRequest) request4);
        assertTrue("Set GC header is returned via Get.", gcUriGet.equals("https://localhost:9443/gc/configuration/123")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
}
