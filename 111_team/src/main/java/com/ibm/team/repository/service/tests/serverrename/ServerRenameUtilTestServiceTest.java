/*
 * Checks, against a running server, that the rename test service can remap the Jazz Team Server
 * URL for a while and then undo it. Setup looks up the rename and server description services,
 * builds the mapping-table endpoint from the JTS URL and suspends scheduled tasks. Each test gets
 * a token from a rename call and checks URL mapping through it. A finally block then reverts with
 * that token and fetches the server's internal mapping table over HTTP, to confirm that no entries
 * from the rename are left.
 */
package com.ibm.team.repository.service.tests.serverrename;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.internal.InternalJPIMappingTable;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.service.mapping.IRenameTestToken;
import com.ibm.team.repository.tests.service.mapping.IServerRenameUtilTestService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

@Secure
public class ServerRenameUtilTestServiceTest extends AbstractRemoteServiceTestCase {

    /**
     * Appended to the JTS URL as-is, with no separator added, to form the endpoint that returns
     * the internal mapping table.
     */
    private static final String INTERNAL_MAPPING_SERVICE = "com.ibm.team.repository.service.mapping.internal.jpiMappings";
    
    private IServerRenameUtilTestService serverRenameUtilTestService;
    private IServerDescriptionService serverDescriptionService;

    private String jtsServerUrl;
    private String internalJpiMappingServiceUrl;
    
    /**
     * Shared by all test instances and used only to download the mapping table after a revert.
     */
    private static final JazzHttpClient jazzHttpClient = new JazzHttpClient();
    private static final Logger log = Logger.getLogger(ServerRenameUtilTestServiceTest.class);

    
    public ServerRenameUtilTestServiceTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        log.debug("Beginning setup");
        serverRenameUtilTestService = getService(IServerRenameUtilTestService.class);
        // Fail setup at once rather than let each test throw a NullPointerException on the missing
        // service.
        if (serverRenameUtilTestService == null) {
            log.error("IServerRenameUtilTestService service not bound");
            throw new RuntimeException("IServerRenameUtilTestService service not bound");
        }
        
        serverDescriptionService = getService(IServerDescriptionService.class);
        jtsServerUrl = serverDescriptionService.getJazzTeamServerURI();
        internalJpiMappingServiceUrl = jtsServerUrl + INTERNAL_MAPPING_SERVICE;
        disableAsyncTasks();
        log.debug("Setup complete:");
        log.debug("JTS Server URL configured as: " + jtsServerUrl);
        log.debug("Internal JPI Mapping Service URL configured as: " + internalJpiMappingServiceUrl);
    }
    
    /**
     * Suspends the server's scheduled task execution; if the scheduler service cannot be found it
     * simply returns.
     */
    public void disableAsyncTasks(){
    	log.debug("Disabling aysnc tasks");
    	IInternalAsynchronousTaskSchedulerService svc = super.getService(IInternalAsynchronousTaskSchedulerService.class);
    	if(svc == null){
    		return;
    	}else{
    		svc.suspendScheduledTaskExecution();
    	}
    }

    public void testBasicRenameTestUtil() throws Exception {
	    	log.debug("Beginning " + getName());
	    	IRenameTestToken token = null;
	    	// If renameServer throws, the token stays null and is still passed to the revert in
	    	// the finally block.
	    	try {
	    		log.debug("testBasicRenameTestUtil try");
	    		token = serverRenameUtilTestService.renameServer();
	    		String mappedJtsUrl = token.url2url(jtsServerUrl);
	    		log.debug("testBasicRenameTestUtil mappedJtsUrl: " + mappedJtsUrl);
	    		assertNotNull(mappedJtsUrl);
	    		// The rename must really change the JTS URL, not map it to itself.
	    		assertTrue(!(mappedJtsUrl.equals(jtsServerUrl)));
	    		
	    		// Mapping works by prefix, so a URL under the JTS root must land under the new
	    		// root: if the JTS URL maps to X, the storage URL must map to something starting
	    		// with X.
	    		String mappedUrl = token.url2url(jtsServerUrl + "storage");
	    		log.debug("testBasicRenameTestUtil mappedUrl: " + mappedUrl);
	    		assertNotNull(mappedUrl);
	    		assertTrue(mappedUrl.startsWith(mappedJtsUrl));
	    		
	    		log.debug("testBasicRenameTestUtil test complete");
	    	} catch (Exception e) {
	    		log.warn(e.getMessage(), e);
	    		// The thread dump goes to the log only on failure, to show what the server-side
	    		// threads were doing.
	    		printAllStacksToLogFile();
	    		throw e;
	    	} finally {
	    		log.debug("finally");
	    		// Revert runs before the check, because the check reads the table as it stands
	    		// after the revert.
	    		serverRenameUtilTestService.revertRenameServer(token);
	    		log.debug("token reverted");
	    		// Passing null skips the auxiliary-mapping checks, so only the JTS URL is looked
	    		// for.
	    		checkForClearedSituation(null);
	    		log.debug("situation cleared");
	    	}
    }
    
    
    /**
     * Logs every live thread's name followed by its frames, one per line, as
     * Class.method(File:line).
     */
    private void printAllStacksToLogFile() {    	
  	  for(Thread t :  Thread.getAllStackTraces().keySet()){	  
  		log.info("-----");
        log.info(t.getName());
  		for(StackTraceElement el : t.getStackTrace()){
  			String frame = el.getClassName() + "." + el.getMethodName() + "(" + el.getFileName() + ":" + el.getLineNumber() + ")";
  			log.info("\t" + frame);
  		}
  	  }
	  
    }


    public void testAuxiliaryRenameTestUtil() throws Exception {
	    	// Random UUID hosts keep both prefixes from matching any mapping already on the
	    	// server.
	    	String sourcePrefix = "https://" + UUID.randomUUID().toString() + "/jts";
	    	String targetPrefix = "https://" + UUID.randomUUID().toString() + "/jazz";
	    	Map<String, String> auxiliarMappings = Collections.singletonMap(sourcePrefix, targetPrefix);
	    	IRenameTestToken token = null;
	    	try {
	    		token = serverRenameUtilTestService.renameServerWithExtraMappings(auxiliarMappings);
	    		String mappedJtsUrl = token.url2url(jtsServerUrl);
	    		assertNotNull(mappedJtsUrl);
	    		System.out.println("New jts url " + mappedJtsUrl);
	    		assertTrue(!(mappedJtsUrl.equals(jtsServerUrl)));
	    		String mappedUrl = token.url2url(jtsServerUrl + "storage");
	    		assertNotNull(mappedUrl);
	    		assertTrue(mappedUrl.startsWith(mappedJtsUrl));
	    		
	    		mappedUrl = token.url2url(sourcePrefix + "/test");
	    		assertNotNull(mappedUrl);
	    		assertEquals(targetPrefix + "/test", mappedUrl);
	    	} catch (Exception e) {
	    		log.warn(e.getMessage(), e);
	    		throw e;
	    	} finally {
	    		serverRenameUtilTestService.revertRenameServer(token);
	    		checkForClearedSituation(auxiliarMappings);
	    	}
    }
    
    
    /**
     * Fails the test if any table entry has the JTS URL as its source or target. When auxiliary
     * mappings are given, it also fails if any of their keys or values equals an entry's source
     * URI.
     */
    private void checkForClearedSituation(Map<String, String> auxiliaryMappings) throws Exception {
	    	log.debug("checkForClearedSituation");
		InternalJPIMappingTable internalJPIMappingTable = requestInternalJPIMappingTable(internalJpiMappingServiceUrl);
		List<URIPair> jpiMappings = internalJPIMappingTable.getJpiMappings();
		for(URIPair jpiMapping : jpiMappings) {
			if (jpiMapping.sourceUri.equals(jtsServerUrl) || jpiMapping.targetUri.equals(jtsServerUrl)) {
				log.error("Revert rename did not work, found " + jtsServerUrl + " in internal jpi mapping");
				fail("Revert rename did not work, found " + jtsServerUrl + " in internal jpi mapping");
			}
			if (auxiliaryMappings != null) {
				for(Map.Entry<String, String> auxMapping : auxiliaryMappings.entrySet()) {
					if (auxMapping.getKey().equals(jpiMapping.sourceUri)) {
						log.error("Revert rename did not work, found " + auxMapping.getKey() + " key in internal jpi mapping");
						fail ("Revert rename did not work, found " + auxMapping.getKey() + " in internal jpi mapping");
					}
					if (auxMapping.getValue().equals(jpiMapping.sourceUri)) {
						log.error("Revert rename did not work, found " + auxMapping.getValue() + " value in internal jpi mapping");
						fail ("Revert rename did not work, found " + auxMapping.getValue() + " in internal jpi mapping");
					}
				}
			}
		}
	
    }
    
    
    /**
     * Issues a GET and treats any status but 200 as an error carrying the reason phrase. Every
     * checked failure from the request or from reading the body is wrapped in JPIMappingException.
     */
    private InternalJPIMappingTable requestInternalJPIMappingTable(String absoluteJpiMappingServiceUrl) throws JPIMappingException {
    	log.debug("requestInternalJPIMappingTable: " + absoluteJpiMappingServiceUrl);
		HttpGet request = new HttpGet(absoluteJpiMappingServiceUrl);
		HttpResponse response = null;
		InternalJPIMappingTable internalJPIMappingTable = null;
		try {
			response = jazzHttpClient.execute(request);
			log.debug("response code: " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() != 200) {
				log.error(response.getStatusLine().getReasonPhrase());
				throw new JPIMappingException(response.getStatusLine().getReasonPhrase());
			}
			// The body is read as a single Java-serialized object and cast to the table type.
			ObjectInputStream ois = new ObjectInputStream(response.getEntity().getContent());
			internalJPIMappingTable = (InternalJPIMappingTable) ois.readObject();
		} catch (ClientProtocolException e) {
				throw new JPIMappingException(e);
		} catch (IOException e) {
				throw new JPIMappingException(e);
		} catch (ClassNotFoundException e) {
				throw new JPIMappingException(e);
		} finally {
			// Runs on every path, including the non-200 throw, so the response is always
			// finalized.
			HttpResponseUtil.finalize(response);
		}
		return internalJPIMappingTable;
		
	}
    
    

}
