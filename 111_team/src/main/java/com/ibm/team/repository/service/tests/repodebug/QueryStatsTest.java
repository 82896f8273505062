/*
 * Walks the query statistics debug endpoint through its lifecycle. It starts and resets
 * collection, then triggers queries through the item count endpoint. Next it enables stack capture
 * for each recorded read query and checks that a second trigger records stacks. Finally it stops
 * collection and confirms that a reset followed by another trigger records no reads.
 */
package com.ibm.team.repository.service.tests.repodebug;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

@TestRunMode(mode = TestMode.JTS)
public class QueryStatsTest extends AbstractRemoteServiceTestCase {

	static final String
		SP_debugEnabled = "com.ibm.team.repository.debug.enabled",
		SP_debugUsers = "com.ibm.team.repository.debug.users";
	
	public QueryStatsTest(String name) throws Exception {
		super(name);
		if(!InternalTeamPlatform.getDefault().isStarted()) {
			InternalTeamPlatform.getDefault().start(false);
		}
	}
	
	@Test 
	public void testBasic() throws Exception {
		String 	
			originalEnabled = setRemoteSystemProperty(SP_debugEnabled, "true"),
			originalUsers = setRemoteSystemProperty(SP_debugUsers, "JazzAdmins");
		try {
			RestClient client = createRestClient("TestJazzAdmin1");
			try {
				String url = getJazzServerUrl() + "repodebug/database/queryStats", triggerUrl = getJazzServerUrl() + "itemCount";
				ObjectMap m = client.doGet(url + "/start").getResponse(ObjectMap.class);
				assertTrue(m.getBoolean("collecting"));
				// Resetting clears earlier statistics so that only reads from the trigger below
				// are seen; collection stays on.
				m = client.doGet(url + "/reset").getResponse(ObjectMap.class);
				assertTrue(m.getBoolean("collecting"));

				client.doGet(triggerUrl).execute();
				List<String> hashes = new LinkedList<>();
				m = client.doGet(url).getResponse(ObjectMap.class);
				ObjectList l = m.getObjectList("read");
				assertTrue(l.size() > 0);
				for(int i = 0; i < l.size(); i++) {
					ObjectMap m2 = l.getObjectMap(i);
					// Each recorded read is keyed by a hash whose name is used in the per-query
					// URLs below.
					String hash = m2.getObjectMap("hash").getString("name");
					hashes.add(hash);
				}
				for(String h : hashes) {
					m = client.doGet(url + "/" + h + "/enableStacks").getResponse(ObjectMap.class);
					assertTrue(m.getBoolean("stacksEnabled"));
				}
				client.doGet(triggerUrl).execute();
				boolean oneFound = false;
				// The |= makes one query with stacks enough to pass, and the null check covers
				// entries that report no stacks list.
				for(String h : hashes) {
					m = client.doGet(url + "/" + h).getResponse(ObjectMap.class);
					oneFound |= m.getList("stacks") != null && m.getList("stacks").size() > 0;
				}
				assertTrue("No stacks found", oneFound);
				m = client.doGet(url + "/stop").getResponse(ObjectMap.class);
				assertFalse(m.getBoolean("collecting"));
				// After stop, a reset must not restart collection, so the next trigger should
				// leave the read list empty.
				m = client.doGet(url + "/reset").getResponse(ObjectMap.class);
				assertFalse(m.getBoolean("collecting"));
				client.doGet(triggerUrl).execute();
				m = client.doGet(url).getResponse(ObjectMap.class);
				assertTrue(m.getObjectList("read").isEmpty());
			} finally {
				client.close();
			}
		} finally {
			// Restored outside the client's finally block, so the properties are reset even if
			// creating the client fails.
			setRemoteSystemProperty(SP_debugEnabled, originalEnabled);
			setRemoteSystemProperty(SP_debugUsers, originalUsers);
		}	
	}	
}
