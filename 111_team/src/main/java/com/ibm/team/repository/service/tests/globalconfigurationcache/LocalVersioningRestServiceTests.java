/*
 * Checks the local versioning REST resource against the same global configuration cache that the
 * service tests use. setUp builds a Jazz REST client for the TestJazzAdmin1 user that sends and
 * reads JSON, and it derives the resource URLs from the server's public URL. The test fills the
 * cache directly through IGlobalConfigurationCacheService, then asks the REST endpoint for the
 * local configurations and checks the HTTP status and the JSON list returned. tearDown deletes
 * every cached global configuration.
 */
package com.ibm.team.repository.service.tests.globalconfigurationcache;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.globalconfiguration.IGlobalConfigurationCacheService;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionPair;
import com.ibm.team.repository.service.globalconfiguration.model.ContributionTree;
import com.ibm.team.repository.service.internal.vvc.rest.LocalVersioningRestResourceBeans;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.ArrayList;
import java.util.Arrays;

@Secure
public class LocalVersioningRestServiceTests extends AbstractRemoteServiceTestCase {

	
	public LocalVersioningRestServiceTests(String name) {
		super(name);
	}
 
	/**
	 * Set by setUp before each test and used only by the test method.
	 */
	RestClient clientJazzAdmin;
	String publicURI;
	String rootUrl;
    
    @Override
    public void setUp() throws Exception {
        publicURI = getJazzServerUrl();
        // No slash is inserted between publicURI and "localVersioning", so the joined path depends
        // on how publicURI ends.
        rootUrl = publicURI + "localVersioning";
     	clientJazzAdmin = new JazzRestClient(publicURI,"TestJazzAdmin1","TestJazzAdmin1", JsonSerializer.class, JsonParser.class);
    }
 
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		
		IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
		// Removes every configuration listed, including the one that testGetLocalConfiguration
		// added directly.
		for (String gcId : gcService.getGlobalConfigurations())
			gcService.deleteGlobalConfiguration(gcId);
	}
	
	   public void testGetLocalConfiguration() throws Exception {
		   
	        String globalConfigurationURL = rootUrl + "/" + "globalConfigurations";
			String GC_COMPONENT_NAME = getName() + "GCCompTestCache";
			String GC_CONFIGURATION_NAME = getName() + "GcConfTestCache";	
			String CONF_COMPONENT_NAME = getName() + "Component";
			
			// create a contribution tree with only local configs
			ContributionTree tree = new ContributionTree(GC_COMPONENT_NAME,GC_CONFIGURATION_NAME,"123",false);
			tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf1"));
			tree.getChildren().add(new ContributionPair(CONF_COMPONENT_NAME,"conf2"));
			IGlobalConfigurationCacheService gcService = (IGlobalConfigurationCacheService) getService(IGlobalConfigurationCacheService.class);
			// The cache is filled through the service rather than through REST, so the POST below
			// is expected to return the names stored here.
			gcService.addGlobalConfigurations(tree);
			
			RestCall call = null;
	        String response = null;    
	        // The bean carries the configuration name, the component names as a list, and true,
	        // which are the same three values getLocalConfigurations takes in the service tests.
	        call = clientJazzAdmin.doPost(globalConfigurationURL, new LocalVersioningRestResourceBeans.GlobalConfigurationBean(GC_CONFIGURATION_NAME,Arrays.asList(new String[]{CONF_COMPONENT_NAME}),true));
	        response = call.getResponseAsString();

	    	// Only a 200 status is accepted; any other code fails the test before the body is
	    	// parsed.
	    	assertEquals(200, call.getResponse().getStatusLine().getStatusCode());
	    	
	        ArrayList<String> results = new ArrayList<String>();
	        // The body must be a JSON array; each element is parsed as a String into results.
	        JsonParser.DEFAULT.parseIntoCollection(response, results, String.class);
	        assertNotNull(results);
	        	        
	        ArrayList<String> lcId = new ArrayList<String>();
	        for (String oneConf : results ) {
	        	lcId.add(oneConf);
	        }
			// As in the service tests, containsAll only requires conf1 and conf2 to be present.
			assertTrue(lcId.containsAll(Arrays.asList(new String[]{"conf1","conf2"})));
	    }
}
