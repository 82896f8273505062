/*
 * Checks that the echo debug endpoint reports the caller's group membership. An admin account must
 * be flagged as an admin, and an ordinary account must be flagged as a user but not as an admin.
 */
package com.ibm.team.repository.service.tests.repodebug;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.service.RestClientUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class EchoTest {

	static RestClient clientJazzAdmin, clientJazzUser;
	static String publicURI, url;
	
	/**
	 * Runs once before all tests. Both clients and the URL are static and shared by every test,
	 * and each client is logged in as a different test account.
	 */
	@BeforeClass
	public static void setup() throws Exception {
		publicURI = RestClientUtils.getServerURI();
		clientJazzAdmin = new JazzRestClient(publicURI, "TestJazzAdmin1", "TestJazzAdmin1", JsonSerializer.class, JsonParser.class);
		clientJazzUser = new JazzRestClient(publicURI, "TestJazzUser1", "TestJazzUser1", JsonSerializer.class, JsonParser.class);
		url = publicURI + "/repodebug/echo";
	}
	
	@Test
	public void testJazzAdmins() throws Exception {
		RestClient client = clientJazzAdmin;
		ObjectMap m = client.doGet(url).getResponse(ObjectMap.class);
		Assert.assertTrue(m.getObjectMap("userGroupInfo").getBoolean("JazzAdmins"));
	}
	
	@Test
	public void testJazzUser() throws Exception {
		RestClient client = clientJazzUser;
		ObjectMap m = client.doGet(url).getResponse(ObjectMap.class);
		// A user account must be in the users group yet outside the admin group.
		Assert.assertFalse(m.getObjectMap("userGroupInfo").getBoolean("JazzAdmins"));
		Assert.assertTrue(m.getObjectMap("userGroupInfo").getBoolean("JazzUsers"));
	}	
}
