/*
 * Exercises the server's schemaMaps REST resource as an admin user, walking it from the root to a
 * component, a database element and a property, and checking that each page names the expected
 * children. Debug access is switched on through two remote system properties and restored
 * afterward, whatever the outcome.
 */
package com.ibm.team.repository.service.tests.repodebug;

import com.ibm.juno.client.RestClient;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import org.junit.Test;

@TestRunMode(mode=TestMode.JTS)
public class SchemaNavigatorTest extends AbstractRemoteServiceTestCase {
    
    /**
     * System property for enabling debug
     */
    static final String SP_debugEnabled = "com.ibm.team.repository.debug.enabled";
    
    /**
     * System property for specifying users for debug
     */
    static final String SP_debugUsers = "com.ibm.team.repository.debug.users";

    
    /**
     * Starts the shared platform only when it is not already running, so building several test
     * instances does not start it twice.
     */
    public SchemaNavigatorTest(String name) throws Exception {
        super(name);
        if (!InternalTeamPlatform.getDefault().isStarted()) {
            InternalTeamPlatform.getDefault().start(false);
        }
    }

    @Test
    public void testBasic() throws Exception {
    	
    	// Enable Repo Navigator debug
        String previousDebugEnabled = setRemoteSystemProperty(SP_debugEnabled, "true");
        // Each call returns the prior value, which the outer finally block writes back.
        String previousDebugUsers = setRemoteSystemProperty(SP_debugUsers, "JazzAdmins");
        try {
        	RestClient client = createRestClient("TestJazzAdmin1");
        	// The inner try closes the client before the outer finally restores the debug
        	// properties.
        	try {
        		// Each deeper request appends one more path segment to this base: the component
        		// id, then the database element, then the property.
        		String u = getJazzServerUrl() + "schemaMaps";
        		
        		// Check root response
        		String response = client.doGet(u).getResponseAsString();
        		// The root page lists component ids, and both of these must appear.
        		assertContains(response, "com.ibm.team.repository.tests.configaware", "com.ibm.team.compatibilitypack");
        		
        		// Check component maps
        		response = client.doGet(u + "/" + "com.ibm.team.repository.tests.configaware").getResponseAsString();
        		assertContains(response, "configaware dbElement", "CLibrary", "COffice");
        		
        		// Check db element maps
        		response = client.doGet(u + "/" + "com.ibm.team.repository.tests.configaware" + "/" + "CLibrary").getResponseAsString();
        		assertContains(response, "CLibrary dbElement", "events", "subclassContributions");
        		
        		// Check property
        		response = client.doGet(u + "/" + "com.ibm.team.repository.tests.configaware" + "/" + "CLibrary" + "/" + "events").getResponseAsString();
        		assertContains(response, "NUM_STARS");
        		
        	}
        	finally {
        		client.close();
        	}
        }
        finally {
        	// Disable debug
        	setRemoteSystemProperty(SP_debugEnabled, previousDebugEnabled);
        	setRemoteSystemProperty(SP_debugUsers, previousDebugUsers);
       }
    }
   
}
