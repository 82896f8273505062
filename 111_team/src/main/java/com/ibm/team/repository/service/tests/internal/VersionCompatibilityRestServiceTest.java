/*
 * Exercises the version compatibility REST service over HTTP. Each check sends a GET to the
 * repository URL plus the service alias, usually with a clientVersion query parameter, parses the
 * JSON reply and asserts on its "compatible" flag and other keys. @ModifiedProperty annotations
 * change one service property for a single test, such as the minimum client version, the mismatch
 * message template or the compatibility mode. Expected versions come from
 * ComponentConfigurationRegistry, and the expected isJTS value comes from the server mode service.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentConfigurationRegistry;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.transport.ComponentConfiguration;
import com.ibm.team.repository.service.IServerModeService;
import com.ibm.team.repository.service.internal.VersionCompatibilityRestService;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class VersionCompatibilityRestServiceTest extends AbstractRemoteServiceTestCase {

	/**
	 * Appended directly to getRepositoryURL() to form the service address.
	 */
	private static final String SERVICE_ALIAS = "versionCompatibility";
	/**
	 * Looked up first in getVersionString; the foundation tag is the fallback and is also the id
	 * getCurrentVersion searches for.
	 */
	private static final String RTC_COMPONENT_TAG = "com.ibm.team.rtc";
	private static final String FOUNDATION_COMPONENT_TAG = "com.ibm.team.jazz.foundation";

	public VersionCompatibilityRestServiceTest(String testName) {
		super(testName);
	}

	/**
	 * Sends no clientVersion parameter and expects 400; it calls the client directly because
	 * invokeService throws on any status other than 200.
	 */
	public void testMissingVersionArgument() throws Exception {
		HttpClient client = HttpClientUtil.createTrustingClient();
		HttpGet get = new HttpGet(getRepositoryURL() + SERVICE_ALIAS);
		HttpResponse response = client.execute(get);
		int statusCode = response.getStatusLine().getStatusCode();
		assertEquals("Unexpected status code", 400, statusCode); // Bad Request
	}

	/**
	 * The server's own client compatibility version must be accepted, and isJTS must be present.
	 */
	public void testCorrectVersion() throws Exception {
		String version = getVersionString();
		JSONObject result = invokeService(version);
		assertTrue("Should have been compatible", (Boolean) result.get("compatible"));
		assertTrue("Should always include isJTS", result.containsKey("isJTS"));
	}
	
	/**
	 * A rejected version must still come back with status 200 and carry message, serverVersion,
	 * uri and isJTS.
	 */
	public void testIncorrectVersion() throws Exception {
		JSONObject result = invokeService("foo");
		assertFalse("Should not have been compatible", (Boolean) result.get("compatible"));
		assertTrue("Result should have included message", result.containsKey("message"));
		assertTrue("Result should have included serverVersion", result.containsKey("serverVersion"));
		assertTrue("Result should have included uri", result.containsKey("uri"));
		assertTrue("Should always include isJTS", result.containsKey("isJTS"));
	}

	/**
	 * Under the default minimum, every 5.x and 6.0 form listed is accepted and every 4.x form is
	 * rejected; the bare "5" and "5.0.3M4" are rejected even though "5.0" and "5.0.3" pass.
	 */
	public void testCompatibleVersions() throws Exception {
		doTestCompatibleVersion("5.0", true);
		doTestCompatibleVersion("5.0.0.1", true);
		doTestCompatibleVersion("5.0.1", true);
		doTestCompatibleVersion("5.0.2", true);
		doTestCompatibleVersion("5.0.2.1", true);
		doTestCompatibleVersion("5.0.3", true);
		doTestCompatibleVersion("5.0.3.1", true);
		doTestCompatibleVersion("6.0", true);
		doTestCompatibleVersion("4.0", false);
		doTestCompatibleVersion("4.0.0.1", false);
		doTestCompatibleVersion("4.0.0.867.5309", false);
		doTestCompatibleVersion("4.0.2", false);
		doTestCompatibleVersion("4.1", false);
		doTestCompatibleVersion("5", false);
		doTestCompatibleVersion("5.0.3M4", false);
	}
	
	@ModifiedProperty(
			serviceClass=VersionCompatibilityRestService.class,
			propertyName="minimumClientCompatibilityVersion",
			propertyValue="5.0.1")
	public void testCompatibleVersions_ServerConfiguredMinimum501() throws Exception {
		// server explicitly configured to raise the minimum compatibility to 5.0.1 
		doTestCompatibleVersion("4.0", false);
		doTestCompatibleVersion("4.0.0.1", false);
		doTestCompatibleVersion("4.0.0.867.5309", false);
		doTestCompatibleVersion("5.0", false);
		doTestCompatibleVersion("5.0.0.1", false);
		doTestCompatibleVersion("5.0.1", true);
		doTestCompatibleVersion("5.0.1.1", true);
		doTestCompatibleVersion("5.0.2", true);
		doTestCompatibleVersion("5.0.3", true);
		doTestCompatibleVersion("6.0", true);
		doTestCompatibleVersion("4.0.2", false);
		doTestCompatibleVersion("4.1", false);
		doTestCompatibleVersion("5", false);
		doTestCompatibleVersion("5.0.3M4", false);
	}
	
	/**
	 * The isJTS flag in the reply must equal what the server mode service reports.
	 */
	public void testIsJts() throws Exception {
		String version = getVersionString();
		JSONObject result = invokeService(version);
		boolean isJTS = (Boolean) result.get("isJTS");
		assertEquals("Incorrect value for isJTS", isJTS(), isJTS);
	}

	/**
	 * The template's ${version} must be replaced by getVersionString() and ${clientVersion} by the
	 * value sent, giving the exact string asserted below.
	 */
	@ModifiedProperty(
			serviceClass=VersionCompatibilityRestService.class,
			propertyName="versionMismatchMessage",
			propertyValue="Substitution [${version}] [${clientVersion}]")
	public void testVersionSubstitution() throws Exception {
		String bogusClientVersion = "867.5309";
		JSONObject result = invokeService(bogusClientVersion);
		assertFalse("Should not have been compatible", (Boolean) result.get("compatible"));
		assertTrue("Result should have included message", result.containsKey("message"));
		String message = (String) result.get("message");
		assertEquals("Unexpected version incompatibility message: ",
				"Substitution [" + getVersionString() + "] [" + bogusClientVersion + "]",
				message);
	}

	/**
	 * In STRICT mode 4.0 and 5.0 are rejected, and the test expects the foundation component's
	 * current client compatibility version to be accepted.
	 */
	@ModifiedProperty(
			serviceClass=VersionCompatibilityRestService.class,
			propertyName="versionCompatibiltyMode",
			propertyValue="STRICT")
	public void testStrictMode() throws Exception {
		doTestCompatibleVersion("4.0", false);
		doTestCompatibleVersion("5.0", false);
		doTestCompatibleVersion(getCurrentVersion(), true);
	}

	/**
	 * Searches the registered component configurations for the foundation id; fail throws, so the
	 * trailing return null only satisfies the compiler.
	 */
	private String getCurrentVersion() {
		List<ComponentConfiguration> componentConfigurations = ComponentConfigurationRegistry.INSTANCE.getComponentConfigurations();
		for (ComponentConfiguration componentConfiguration : componentConfigurations) {
			if (componentConfiguration.getId().equals(FOUNDATION_COMPONENT_TAG)) {
				return componentConfiguration.getClientCompatibilityVersion();
			}
		}
		fail("failed to get clientCompatibilityVersion for foundation");
		return null;
	}

	/**
	 * In TEST mode every version tried, including 3.0 and 42.0, must be reported compatible.
	 */
	@ModifiedProperty(
			serviceClass=VersionCompatibilityRestService.class,
			propertyName="versionCompatibiltyMode",
			propertyValue="TEST")
	public void testTestMode() throws Exception {
		doTestCompatibleVersion("3.0", true);
		doTestCompatibleVersion("4.0", true);
		doTestCompatibleVersion("42.0", true);
	}

	private void doTestCompatibleVersion(String version, boolean shouldBeCompatible) throws Exception {
		JSONObject result = invokeService(version);
		if (shouldBeCompatible) {
			assertTrue("Should have been compatible with " + version + " client", (Boolean) result.get("compatible"));
		} else {
			assertFalse("Should not have been compatible with " + version + " client", (Boolean) result.get("compatible"));
		}
	}

	/**
	 * The version is concatenated into the query string without encoding, so callers pass plain
	 * version text. A non-200 status becomes a TeamRepositoryException, and the body is read as
	 * UTF-8 JSON.
	 */
	private JSONObject invokeService(String version) throws Exception {
		HttpClient client = HttpClientUtil.createTrustingClient(); 
		HttpGet get = new HttpGet(getRepositoryURL() + SERVICE_ALIAS + "?clientVersion=" + version);
		HttpResponse response = client.execute(get);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != 200)
			throw new TeamRepositoryException("Unexpected status code: " + statusCode); 

		return JSONObject.parse(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	}

	/**
	 * Prefers the RTC_COMPONENT_TAG entry and falls back to FOUNDATION_COMPONENT_TAG; it returns
	 * null when neither is registered.
	 */
	private String getVersionString() {
		Map<String, String> compatibilityMap = ComponentConfigurationRegistry.INSTANCE.getClientCompatibilityMap();
		String version = compatibilityMap.get(RTC_COMPONENT_TAG);
		if (version == null)
			version = compatibilityMap.get(FOUNDATION_COMPONENT_TAG);
		return version;
	}

	private boolean isJTS() {
		return getServerModeService().isThisJazzTeamServer();
	}

	private IServerModeService getServerModeService() {
		return (IServerModeService) getService(IServerModeService.class);
	}
}
