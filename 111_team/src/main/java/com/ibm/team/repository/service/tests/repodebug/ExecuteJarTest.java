/*
 * Exercises the debug endpoint that runs an uploaded JAR. It checks that the endpoint refuses the
 * call unless debugging is on, the JAR service is on, and the caller is in the allowed users list.
 * Each test sets three remote system properties and keeps the previous values that
 * setRemoteSystemProperty returns. It then posts a JAR read from the classpath as a multipart
 * upload and restores the saved values in a finally block, so later tests see the server as
 * before.
 */
package com.ibm.team.repository.service.tests.repodebug;

import com.ibm.juno.client.RestCallException;
import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.utils.IOUtils;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;

@TestRunMode(mode = TestMode.JTS)
public class ExecuteJarTest extends AbstractRemoteServiceTestCase  {

	/**
	 * Names of the server-side system properties that gate the debug service and the JAR service.
	 */
	static final String
		SP_debugEnabled = "com.ibm.team.repository.debug.enabled",
		SP_debugUsers = "com.ibm.team.repository.debug.users",
		SP_executeJarServiceEnabled = "com.ibm.team.repository.debug.executeJarServiceEnabled";
	
	/**
	 * Starts the platform only if it is not already running, so building more than one test
	 * instance does not start it twice.
	 */
	public ExecuteJarTest(String name) throws Exception {
		super(name);
		if(!InternalTeamPlatform.getDefault().isStarted()) {
			InternalTeamPlatform.getDefault().start(false);
		}
	}
	
	@Test @Secure
	public void testDisabled1() throws Exception {
		// An empty users list lets no caller in, even with both services enabled, so the admin
		// account must get 403.
		String
			originalEnabled = setRemoteSystemProperty(SP_debugEnabled, "true"),
			originalExecuteJarEnabled = setRemoteSystemProperty(SP_executeJarServiceEnabled, "true"),
			originalUsers = setRemoteSystemProperty(SP_debugUsers, "");
		HttpEntity entity = getJarPostEntity("ExecuteJarTest.jar");
		RestClient client = createRestClient("TestJazzAdmin1");
		try {
			String url = getExecuteJarUrl();
			client.doPost(url, entity).setHeader(entity.getContentType()).getResponseAsString();
			// fail throws an assertion error, not a RestCallException, so a post that succeeds
			// escapes the catch and fails the test.
			fail("Request should have failed with a 403 error.");
		} catch(RestCallException ex) {
			assertEquals(403, ex.getResponseCode());
		} finally {
			client.close();
			setRemoteSystemProperty(SP_debugEnabled, originalEnabled);
			setRemoteSystemProperty(SP_executeJarServiceEnabled, originalExecuteJarEnabled);
			setRemoteSystemProperty(SP_debugUsers, originalUsers);
		}
	}
	
	@Test @Secure
	public void testDisabled2() throws Exception {
		// Here the admin group is allowed but the JAR service flag is off, and that alone must
		// yield 403.
		String
			originalEnabled = setRemoteSystemProperty(SP_debugEnabled, "true"),
			originalExecuteJarEnabled = setRemoteSystemProperty(SP_executeJarServiceEnabled, "false"),
			originalUsers = setRemoteSystemProperty(SP_debugUsers, "JazzAdmins");
		HttpEntity entity = getJarPostEntity("ExecuteJarTest.jar");
		RestClient client = createRestClient("TestJazzAdmin1");
		try {
			String url = getExecuteJarUrl();
			client.doPost(url, entity).setHeader(entity.getContentType()).getResponseAsString();
			fail("Request should have failed with a 403 error.");
		} catch(RestCallException ex) {
			assertEquals(403, ex.getResponseCode());
		} finally {
			client.close();
			setRemoteSystemProperty(SP_debugEnabled, originalEnabled);
			setRemoteSystemProperty(SP_executeJarServiceEnabled, originalExecuteJarEnabled);
			setRemoteSystemProperty(SP_debugUsers, originalUsers);
		}
	}

	@Test @Secure
	public void testEnabled() throws Exception {
		String
			originalEnabled = setRemoteSystemProperty(SP_debugEnabled, "true"),
			originalExecuteJarEnabled = setRemoteSystemProperty(SP_executeJarServiceEnabled, "true"),
			originalUsers = setRemoteSystemProperty(SP_debugUsers, "JazzAdmins");
		RestClient client = createRestClient("TestJazzAdmin1");
		try {
			// Built inside the try so the properties are still restored if the JAR resource cannot
			// be read.
			HttpEntity entity = getJarPostEntity("ExecuteJarTest.jar");
			String url = getExecuteJarUrl();
			String s = client.doPost(url, entity).setHeader(entity.getContentType()).getResponseAsString();
			// The response body is compared as raw text, so the expected value includes the JSON
			// quotes around the string.
			assertEquals("\"com.ibm.team.repository.service.tests.internal.ExecuteJarRestServiceTest testString\"", s);
		} finally {
			client.close();
			setRemoteSystemProperty(SP_debugEnabled, originalEnabled);
			setRemoteSystemProperty(SP_executeJarServiceEnabled, originalExecuteJarEnabled);
			setRemoteSystemProperty(SP_debugUsers, originalUsers);
		}
	}

	/**
	 * Reads the named resource, resolved relative to this class's package, into memory and wraps
	 * it as a single multipart part named contents.
	 */
	private HttpEntity getJarPostEntity(String jarFileName) throws IOException {
		MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
		
		// Pipe the JAR file to an in-memory byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = getClass().getResourceAsStream(jarFileName);
		IOUtils.pipe(is, baos);
		byte[] jarBytes = baos.toByteArray();
		
		// Put the JAR into a ContentBody for the entity
		ByteArrayBody jarBody = new ByteArrayBody(jarBytes, jarFileName);
		entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// A random boundary avoids clashing with bytes inside the JAR. Callers must send the
		// entity's content type header, which carries this boundary, or the server cannot split
		// the parts.
		entityBuilder.setBoundary(UUID.randomUUID().toString());
		entityBuilder.setCharset(Consts.UTF_8);
		entityBuilder.addPart("contents", jarBody);
		
		return entityBuilder.build();
	}
	
	private String getExecuteJarUrl() {
		return getJazzServerUrl() + "repodebug/executeJar";
	}
}
