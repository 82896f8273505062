/*
 * Starts the server's online verifier through a debug endpoint, polls until it stops running, and
 * expects its result status to be WARNING. Debug access is switched on for the test, and the
 * previous property values are restored afterwards.
 */
package com.ibm.team.repository.service.tests.repodebug;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import org.junit.Test;

@TestRunMode(mode = TestMode.JTS)
public class OnlineVerifyTest extends AbstractRemoteServiceTestCase {

	static final String
		SP_debugEnabled = "com.ibm.team.repository.debug.enabled",
		SP_debugUsers = "com.ibm.team.repository.debug.users";
	
	public OnlineVerifyTest(String name) throws Exception {
		super(name);
		if(!InternalTeamPlatform.getDefault().isStarted()) {
			InternalTeamPlatform.getDefault().start(false);
		}
	}
	
	@Test 
	public synchronized void test() throws Exception {
		String 	
			originalEnabled = setRemoteSystemProperty(SP_debugEnabled, "true"),
			originalUsers = setRemoteSystemProperty(SP_debugUsers, "JazzAdmin");
		try {
			RestClient client = createRestClient("TestJazzAdmin1");
			try {
				String url = getJazzServerUrl() + "onlineVerify";
				ObjectMap m = client.doGet(url + "/start").getResponse(ObjectMap.class);
				assertTrue(m.getBoolean("running"));

				// Wait up to 5 minutes for the verifier to complete
				int numSeconds = 300;
				// Polls once a second, 300 times, so the limit is about five minutes plus request
				// time.
				for(int i = 0; i < numSeconds; i++) {
					wait(1000);
					m = client.doGet(url).getResponse(ObjectMap.class);
					if(!m.getBoolean("running")) {
						String status = m.getObjectMap("results").getString("status");
						System.err.println(JsonSerializer.DEFAULT_LAX_READABLE.serialize(m));
						assertEquals("WARNING", status);
						return;
					}
				}
				// A timeout fails the test except when the server reports one specific database
				// vendor, for which an unfinished run is tolerated.
				if(!client.doGet(getJazzServerUrl() + "repodebug/info/db/vendor").getResponse(String.class).equals("db2z")) {
					fail("Online verify test did not complete within " + numSeconds + " seconds");
				}
			} finally {
				client.close();
			}
		} finally {
			// The outer finally restores the properties even if creating the client throws; the
			// inner finally only closes the client.
			setRemoteSystemProperty(SP_debugEnabled, originalEnabled);
			setRemoteSystemProperty(SP_debugUsers, originalUsers);
		}	
	}	
}
