/*
 * Exercises the server's configBrowser REST endpoint through a RestClient logged in as a test
 * admin. GET on the root should list a new stream, GET on a stream or baseline id should show its
 * name, the related configuration and its type, and PUT should create a root stream or a child
 * configuration. Each test sets remote system properties to "true" for its duration and restores
 * the earlier values in nested finally blocks, undone in reverse order, while the client is closed
 * in the innermost finally. The PUT tests confirm creation with a server-side query on name and
 * type.
 */
package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.juno.client.RestCall;
import com.ibm.juno.client.RestClient;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

public class ConfigurationBrowserServiceTest extends AbstractConfigurationAwareTest {
	
	/**
	 * Debug mode is switched on around every configBrowser call in these tests.
	 */
	private static final String DEBUG_MODE = "com.ibm.team.repository.debug.enabled";
	/**
	 * This property is switched on only around the PUT tests, which create configurations through
	 * the endpoint.
	 */
	private static final String CREATE_CONFIG_MODE = "com.ibm.team.repository.debug.createConfigurationsEnabled";
	
	public ConfigurationBrowserServiceTest(String name) {
		super(name);
	}
	
	/**
	 * The suite adds methods carrying this annotation to its single-config run. testGetConfig and
	 * testPutChildConfig lack it, so they run only in multi-config mode.
	 */
	@OkForSingleConfig
	public void testGetRoot() throws Exception {
		IConfiguration rootStream = getTestStream(null);
		// The previous value is kept so the finally block can put it back.
		String origSetting = setRemoteSystemProperty(DEBUG_MODE, "true");
		try {
			RestClient c = createRestClient("TestJazzAdmin1");
			try {
				String url = getJazzServerUrl() + "configBrowser";
				String response = c.doGet(url).getResponseAsString();
				// The root listing should include the id of the stream just created.
				assertContains(response, rootStream.getItemId().getUuidValue());
			} finally {
				c.close();
			}
		} finally {
			setRemoteSystemProperty(DEBUG_MODE, origSetting);
		}
	}
	
	public void testGetConfig() throws Exception {
		IConfiguration rootStream = getTestStream(null);
		IConfiguration baseline = getTestBaseline(rootStream);
		String origSetting = setRemoteSystemProperty(DEBUG_MODE, "true");
		try {
			RestClient c = createRestClient("TestJazzAdmin1");
			try {
				String url = getJazzServerUrl() + "configBrowser/" + rootStream.getItemId().getUuidValue();
				String response = c.doGet(url).getResponseAsString();
				// The stream's page should show its own name, its baseline's id and the type
				// STREAM. The baseline's page below should show the stream's id and the type
				// BASELINE.
				assertContains(response, rootStream.getName(), baseline.getItemId().getUuidValue(), "STREAM");
				
				url = getJazzServerUrl() + "configBrowser/" + baseline.getItemId().getUuidValue();
				response = c.doGet(url).getResponseAsString();
				assertContains(response, baseline.getName(), rootStream.getItemId().getUuidValue(), "BASELINE");
					
			} finally {
				c.close();
			}
		} finally {
			setRemoteSystemProperty(DEBUG_MODE, origSetting);
		}	
	}
	
	@OkForSingleConfig
	public void testPutRootConfig() throws Exception {
		String origSetting = setRemoteSystemProperty(DEBUG_MODE, "true");
		try {
			String origCreateConfigSetting = setRemoteSystemProperty(CREATE_CONFIG_MODE, "true");
			try {
				RestClient c = createRestClient("TestJazzAdmin1");
				try {
					String url = getJazzServerUrl() + "configBrowser";

					// The UUID suffix makes the name unique, so the name query in
					// assertConfigurationExists can only match this configuration.
					String streamName = "testPutRootConfig" + UUID.generate().getUuidValue();
					RestCall response = c.doPut(url, streamName);
					response.getResponseAsString();
					assertEquals(200, response.getResponse().getStatusLine().getStatusCode());

					// A PUT on the root should create a stream (type 0).
					assertConfigurationExists(streamName, true);
				} finally {
					c.close();
				}
			} finally {
				setRemoteSystemProperty(CREATE_CONFIG_MODE, origCreateConfigSetting);
			}
		} finally {
			setRemoteSystemProperty(DEBUG_MODE, origSetting);
		}
	}
	
	public void testPutChildConfig() throws Exception {
		IConfiguration rootStream = getTestStream(null);
		String origSetting = setRemoteSystemProperty(DEBUG_MODE, "true");
		try {
			String origCreateConfigSetting = setRemoteSystemProperty(CREATE_CONFIG_MODE, "true");
			try {
				RestClient c = createRestClient("TestJazzAdmin1");
				try {
					// Addressing the PUT to the stream's id makes the new configuration a child of
					// that stream.
					String url = getJazzServerUrl() + "configBrowser/" + rootStream.getItemId().getUuidValue();
					
					String streamName = "testPutChildConfig" + UUID.generate().getUuidValue();
					RestCall response = c.doPut(url, streamName);
					response.getResponseAsString();
					assertEquals(200, response.getResponse().getStatusLine().getStatusCode());

					// A PUT under an existing stream should create a configuration of type 1, not
					// a stream.
					assertConfigurationExists(streamName, false);
				} finally {
					c.close();
				}
			} finally {
				setRemoteSystemProperty(CREATE_CONFIG_MODE, origCreateConfigSetting);
			}
		} finally {
			setRemoteSystemProperty(DEBUG_MODE, origSetting);
		}
		
	}

	private void assertConfigurationExists(String streamName, boolean isStream) throws TeamRepositoryException {
		// Maps the flag to the stored type code: true gives 0 and false gives 1, matching the root
		// and child PUT cases.
		int expectedType = isStream ? 0 : 1;
		IBaseConfigurationQueryModel.IConfigurationQueryModel m = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
        IItemQuery q = IItemQuery.FACTORY.newInstance(m);
        q.filter(m.name()._eq(q.newStringArg())._and(m.type()._eq(expectedType)));
        // streamName fills the string argument. hasNext only proves at least one match, and the
        // result is closed in finally even when the assertion fails.
        IItemQueryResult result = getServerQueryService().queryItems(q, new Object[] {streamName});
        try {
        	assertTrue(result.hasNext());
        } finally {
        	result.close();
        }
	}
}
