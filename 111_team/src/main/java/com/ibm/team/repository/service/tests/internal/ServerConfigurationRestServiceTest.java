/*
 * Exercises the server configuration REST service remotely: it reads service configurations and
 * checks property metadata, update policies, types and per-user masking of default values, posts
 * an update through a temporary config file, and validates proposed values of the public URL
 * property. Validation tests build a one-element JSON array of {serviceImplementationName, name,
 * value} objects and pass it as a string in the params. The returned status array is then either
 * counted by assertInvalidServerDescriptionProperties or matched against ExpectedStatus sets by
 * assertStatuses. Tests that loop over many URLs first allow public URL changes on the prefix URL
 * lock service and restore the disallow policy in a finally block.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.internal.BaseServerDescriptionService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService.ParamsConfigurationUpdates;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService.ParamsConfigurationValidation;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService.ParamsGetServiceConfiguration;
import com.ibm.team.repository.service.internal.ServerDescriptionService;
import com.ibm.team.repository.service.internal.dto.AccessPolicy;
import com.ibm.team.repository.service.internal.dto.ConfigurationPropertyDTO;
import com.ibm.team.repository.service.internal.dto.PropertyStatusDTO;
import com.ibm.team.repository.service.internal.dto.PropertyType;
import com.ibm.team.repository.service.internal.dto.ServiceConfigurationDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.UpdatePolicy;
import com.ibm.team.repository.service.mapping.internal.IInternalPrefixUrlLockService;
import com.ibm.team.repository.service.mapping.internal.IInternalPrefixUrlLockService.PUBLIC_URL_POLICY;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.TaskOne;
import com.ibm.team.repository.service.tests.remotetests.RemoteTestService;
import com.ibm.team.repository.tests.common.service.IConfigurationTestService;
import com.ibm.team.repository.tests.service.internal.ConfigurationTestService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class ServerConfigurationRestServiceTest extends AbstractRemoteServiceTestCase {
	
	/**
	 * Each constant pairs a message id with a status code, and a reported status matches when its
	 * code is equal and its message contains the id. OK is handled apart, by code alone. The enum
	 * implements IExpectedStatuses so that a single constant can be passed wherever a set of
	 * expected statuses is wanted.
	 */
	private enum ExpectedStatus implements IExpectedStatuses {
		
		NOT_PORTABLE("CRJAZ1774W",StatusCode.WARNING_LITERAL),
		HOST_SHOULD_BE_LOWERCASE("CRJAZ2647W", StatusCode.WARNING_LITERAL),
		PROTOCOL_SHOULD_BE_LOWERCASE("CRJAZ2648W", StatusCode.WARNING_LITERAL),
		LOOPBACK("CRJAZ1842W", StatusCode.WARNING_LITERAL),
		SHORTNAME("CRJAZ1844W", StatusCode.WARNING_LITERAL),
		NOT_FQDN("CRJAZ1841W", StatusCode.WARNING_LITERAL),
		OK("", StatusCode.OK_LITERAL)
		;
		
		/**
		 * Compared by substring containment against the reported message, not by equality.
		 */
		private String expectedMessageId;
		private StatusCode expectedStatus;
	
		ExpectedStatus(String expectedMessageId, StatusCode expectedStatus) {
			this.expectedMessageId = expectedMessageId;
			this.expectedStatus = expectedStatus;
		}
		
		public String getExpectedMessageId() {
			return expectedMessageId;
		}
		
		public StatusCode getExpectedStatus() {
			return expectedStatus;	
		}
		
		/**
		 * The code is checked first, so a message that quotes the id but carries another code does
		 * not match.
		 */
		private boolean matches(PropertyStatusDTO status) {
			if (status.getCode().equals(getExpectedStatus())) {
				return status.getMessage().contains(getExpectedMessageId());
			} else {
				return false;
			}
		}
		
		/**
		 * For OK, every status must be OK, so [OK, WARNING] gives false. For LOOPBACK, one
		 * matching status in the array is enough and the other statuses are ignored here;
		 * assertStatuses checks those separately.
		 */
		public boolean matches(PropertyStatusDTO[] statuses) {
			if (this == OK) {
				return hasOnlyOKStatus(statuses); 
			} else {
				return containsExpectedStatus(statuses, this);
			}
		}
		
		/**
		 * Returns false on an empty array, since there is nothing to match.
		 */
		private boolean containsExpectedStatus(PropertyStatusDTO[] actualStatuses,  ExpectedStatus status) {
			for (PropertyStatusDTO actualStatus : actualStatuses) {
				if (status.matches(actualStatus))
					return true;
			}
			return false;		
		}
		
		/**
		 * Returns true on an empty array, so an empty validation result counts as OK.
		 */
		private boolean hasOnlyOKStatus(PropertyStatusDTO[] statuses) {
			for (PropertyStatusDTO status : statuses) {
				if (status.getCode() != StatusCode.OK_LITERAL) 
					return false;
			}
			return true;
		}
	
		@Override
		public Set<ExpectedStatus> getExpectedStatuses() {
			// Wraps this one constant in an unmodifiable one-element set, letting callers iterate
			// a constant and an ExpectedStatuses the same way.
			return Collections.unmodifiableSet(new HashSet<ExpectedStatus>(Arrays.asList(this)));
		}
	}
	
	/**
	 * Common type for the map values in the URL tests, so one URL can expect a single constant and
	 * another can expect a combination.
	 */
	private static interface IExpectedStatuses {
		Set<ExpectedStatus> getExpectedStatuses();
	}
	
	/**
	 * Used where one URL should raise more than one warning at once. Duplicate constants collapse
	 * in the HashSet.
	 */
	private static class ExpectedStatuses implements IExpectedStatuses {

		private Set<ExpectedStatus> expectedStatuses;
		
		public ExpectedStatuses(ExpectedStatus... expectedStatuses) {
			this.expectedStatuses = new HashSet<ExpectedStatus>(Arrays.asList(expectedStatuses));
		}
		
		@Override
		public Set<ExpectedStatus> getExpectedStatuses() {
			// The view cannot be modified by callers, but it is backed by the field rather than a
			// copy.
			return Collections.unmodifiableSet(expectedStatuses);
		}

	}

	public ServerConfigurationRestServiceTest(String testName) {
		super(testName);
	}

	/**
	 * Holds the expected metadata for one property. It is filled by the run* helpers and compared
	 * field by field in runTestConfigurationWithAccessPolicy.
	 */
	class TestAccessPolicy {
			String name;
			String description;
			String displayName;
			AccessPolicy policy;
	}
	
	/**
	 * Admin and guest expect the same unmasked default, because the string property has an open
	 * access policy.
	 */
	@Secure(userid = "TestJazzAdmin1")
	public void testGetConfigurationAsAdmin() throws TeamRepositoryException {
		runGetConfiguration();
	}

	@Secure(userid = "TestJazzGuest1")
	public void testGetConfigurationAsGuest() throws TeamRepositoryException {
		runGetConfiguration();
	}

	public void testGetConfigurationImplementationClass() throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = ConfigurationTestService.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		// Checks that the returned implementation name is exactly the fully qualified name that
		// was requested.
		assertEquals("com.ibm.team.repository.tests.service.internal.ConfigurationTestService", serviceConfiguration.getImplementationClassName());
	}	

	public void testGetConfigurationRestartPolicy() throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = ConfigurationTestService.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);

		// findProperty returns null when the name is absent, so each lookup is asserted non-null
		// before its policy is read.
		ConfigurationPropertyDTO property = findProperty(serviceConfiguration, "IConfigurationTestService.noRestartProperty");
		assertNotNull("noRestart property", property);
		assertEquals("noRestart update policy", UpdatePolicy.NO_RESTART_LITERAL, property.getUpdatePolicy());

		property = findProperty(serviceConfiguration, "IConfigurationTestService.serviceRestartProperty");
		assertNotNull("serviceRestart property", property);
		assertEquals("serviceRestart update policy", UpdatePolicy.SERVICE_RESTART_LITERAL, property.getUpdatePolicy());

		property = findProperty(serviceConfiguration, "IConfigurationTestService.frameworkRestartProperty");
		assertNotNull("frameworkRestart property", property);
		assertEquals("frameworkRestart update policy", UpdatePolicy.FRAMEWORK_RESTART_LITERAL, property.getUpdatePolicy());
	}

	/**
	 * Each call fetches the whole configuration again and checks one property's declared type.
	 */
	public void testGetConfigurationTypes() throws TeamRepositoryException {
		runTestConfigurationType("IConfigurationTestService.stringProperty", PropertyType.STRING_LITERAL);
		runTestConfigurationType("IConfigurationTestService.integerProperty", PropertyType.INTEGER_LITERAL);
		runTestConfigurationType("IConfigurationTestService.longProperty", PropertyType.LONG_LITERAL);
		runTestConfigurationType("IConfigurationTestService.booleanProperty", PropertyType.BOOLEAN_LITERAL);
	}		

	@Secure(userid = "TestJazzAdmin1")
	public void testGetConfigurationWithRestrictedAsAdmin() throws TeamRepositoryException {
		// The admin sees the real default of the restricted property.
		runGetConfigurationWithRestricted("restrictedDefault");
	}

	@Secure(userid = "TestJazzGuest1")
	public void testGetConfigurationWithRestrictedAsGuest() throws TeamRepositoryException {
		// The guest gets the masked string instead of the restricted default.
		runGetConfigurationWithRestricted("***********");
	}

	@Secure(userid = "TestJazzAdmin1")
	public void testGetConfigurationWithSensitiveAsAdmin() throws TeamRepositoryException {
		// Sensitive values are masked for the admin too; see runGetConfigurationWithSensitive.
		runGetConfigurationWithSensitive();
	}

	
	@Secure(userid = "TestJazzGuest1")
	public void testGetConfigurationWithSensitiveAsGuest() throws TeamRepositoryException {
		runGetConfigurationWithSensitive();
	}

	public void testGetEmptyConfiguration() throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = RemoteTestService.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		// Calling size() requires a non-null list, so a service with no properties must return an
		// empty list rather than null.
		assertEquals("num properties", 0, serviceConfiguration.getProperties().size());		
	}

	public void testExtensionServiceConfiguration_noProperties() throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = TaskOne.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		// Only checks that a configuration object comes back for a class that declares no
		// properties.
		assertNotNull(serviceConfiguration);	
	}
	public void testExtensionServiceConfiguration() throws TeamRepositoryException {
		//Extension service should also have configuration.
		//For example Db2iProvider
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		// The class is named by a string rather than a class literal, so this test does not need
		// that class on its compile classpath.
		param.implementationClassName = "com.ibm.team.repository.jdbcdriver.internal.db2i.Db2iProvider";
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		assertNotNull(serviceConfiguration);	
	}
	
	public void testUpdateConfiguration() throws TeamRepositoryException, IOException {
		// A fresh UUID value means the asserted value can only come from this update, not from a
		// value left by an earlier run.
		String desiredValue = UUID.generate().getUuidValue();

		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ConfigurationTestService.class.getName());
		jsonUpdate.put("name", "IConfigurationTestService.noRestartProperty");
		jsonUpdate.put("value", desiredValue);

		JSONArray jsonUpdates = new JSONArray();
		jsonUpdates.add(jsonUpdate);

		ParamsConfigurationUpdates params = new ParamsConfigurationUpdates();
		params.updates = jsonUpdates.toString();
		// A throwaway file that the config URL property points at while the update is posted.
		File tempFile = File.createTempFile("jazz", "configUpdate.properties");
		try {
			// setProperty returns the previous value, which the inner finally restores, or clears
			// when there was none, so the override does not leak into other tests.
			String oldValue = System.setProperty("com.ibm.team.server.configURL", tempFile.toURL().toExternalForm());
			try {
				postConfigUpdates(params);
			} finally {
				if (oldValue == null) {
					System.clearProperty("com.ibm.team.server.configURL");
				} else {
					System.setProperty("com.ibm.team.server.configURL", oldValue);
				}
			}
		} finally {
			// Deleted only after the system property has been restored, because the try blocks are
			// nested.
			tempFile.delete();
		}

		// Reads the value back through the test service. This property's update policy is
		// no-restart, as testGetConfigurationRestartPolicy asserts, so no restart is needed before
		// the check.
		IConfigurationTestService configTestService = getService(IConfigurationTestService.class);
		assertEquals("config property", desiredValue, configTestService.getStringProperty("IConfigurationTestService.noRestartProperty"));
	}

	/**
	 * Sends two updates, an unparsable long and an empty value for a not-required long. Only the
	 * first is expected back, so the result holds just the rejected entries and an empty optional
	 * value passes.
	 */
	public void testValidateConfiguration() throws TeamRepositoryException {
		JSONArray jsonUpdates = new JSONArray();
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ConfigurationTestService.class.getName());
		jsonUpdate.put("name", "IConfigurationTestService.longProperty");
		jsonUpdate.put("value", "invalid long value");

		jsonUpdates.add(jsonUpdate);

		jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ConfigurationTestService.class.getName());
		jsonUpdate.put("name", "IConfigurationTestService.notRequiredLongProperty");
		jsonUpdate.put("value", "");

		jsonUpdates.add(jsonUpdate);

		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
		params.updates = jsonUpdates.toString();

		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
		assertEquals("Num of invalid configs", 1, invalidConfigs.length);
		assertEquals("Invalid property", "IConfigurationTestService.longProperty", invalidConfigs[0].getName());
		assertNotNull("Invalid property message", invalidConfigs[0].getMessage());
	}

	public void testValidateConfigurationNoErrors() throws TeamRepositoryException {
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ConfigurationTestService.class.getName());
		jsonUpdate.put("name", "IConfigurationTestService.longProperty");
		jsonUpdate.put("value", "1234");

		JSONArray jsonUpdates = new JSONArray();
		jsonUpdates.add(jsonUpdate);

		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
		params.updates = jsonUpdates.toString();

		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
		// A valid value yields an empty array rather than an array of OK statuses.
		assertEquals("Num of invalid configs", 0, invalidConfigs.length);
	}

	/**
	 * Uses the raw array length instead of assertInvalidServerDescriptionProperties, so a warning
	 * on any property, server.jts.url included, would change the count.
	 */
	public void testValidatePublicUriProperty00() throws Exception {
		
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName());
		jsonUpdate.put("name", "server.webapp.url");
		jsonUpdate.put("value", "http://"+UUID.generate().getUuidValue());

		JSONArray jsonUpdates = new JSONArray();
		jsonUpdates.add(jsonUpdate);

		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
		params.updates = jsonUpdates.toString();
		params.fast = false;

		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
		assertEquals("Num of invalid configs", 1, invalidConfigs.length);

	}
	
	/**
	 * Same value as testValidatePublicUriProperty03 but with fast false; both expect one counted
	 * error.
	 */
	public void testValidatePublicUriProperty02() throws Exception {
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName());
		jsonUpdate.put("name", "server.webapp.url");
		
		jsonUpdate.put("value", "foo");		

		JSONArray jsonUpdates = new JSONArray();
		jsonUpdates.add(jsonUpdate);

		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
		params.updates = jsonUpdates.toString();
		params.fast = false;

		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
		assertInvalidServerDescriptionProperties(invalidConfigs, 1);
	}
	
	public void testValidatePublicUriProperty03() throws Exception { 
		JSONObject jsonUpdate = new JSONObject(); 
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName()); 
		jsonUpdate.put("name", "server.webapp.url"); 
		jsonUpdate.put("value", "foo");         
		JSONArray jsonUpdates = new JSONArray(); 
		jsonUpdates.add(jsonUpdate); 
		ParamsConfigurationValidation params = new ParamsConfigurationValidation(); 
		params.updates = jsonUpdates.toString(); 
		params.fast = true; 
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class); 
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params); 
		assertInvalidServerDescriptionProperties(invalidConfigs, 1); 
	}
	
	/**
	 * An empty value for the base description service is expected to give no counted errors, in
	 * full mode here and in fast mode in testValidatePublicUriProperty05.
	 */
	public void testValidatePublicUriProperty04() throws Exception { 
		JSONObject jsonUpdate = new JSONObject(); 
		jsonUpdate.put("serviceImplementationName", BaseServerDescriptionService.class.getName()); 
		jsonUpdate.put("name", "server.webapp.url"); 
		jsonUpdate.put("value", ""); 
		JSONArray jsonUpdates = new JSONArray(); 
		jsonUpdates.add(jsonUpdate); 
		ParamsConfigurationValidation params = new ParamsConfigurationValidation(); 
		params.updates = jsonUpdates.toString(); 
		params.fast = false; 
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class); 
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params); 
		assertInvalidServerDescriptionProperties(invalidConfigs, 0); 
	}
	
	
	/**
	 * Counts every status except warnings on server.jts.url. Any status on another property
	 * counts, whatever its code. For example, [server.jts.url WARNING, server.webapp.url ERROR]
	 * counts 1, and [server.jts.url ERROR] also counts 1.
	 */
	private void assertInvalidServerDescriptionProperties(PropertyStatusDTO[] invalidConfigs, int expectedErrors) {
        int numErrors = 0;
        for(PropertyStatusDTO status : invalidConfigs) {
        	if(status.getName().equals("server.jts.url")){
                if(status.getCode() == StatusCode.WARNING_LITERAL) {
                	continue;
                }else  {
                	numErrors++;
                }
        	} else {
        		numErrors++;
        	}
        }
		// The failure message lists every returned status so the mismatch can be diagnosed from
		// the output.
		assertEquals(
				String.format("invalidConfigs: %s%nNum of invalid configs", Arrays.asList(invalidConfigs)),
				expectedErrors, numErrors);
		
	}

	/**
	 * Checks in two directions. Every expected status must appear in the array, and every non-OK
	 * actual status must be explained by one of the expected statuses. With
	 * HOST_SHOULD_BE_LOWERCASE expected, an extra LOOPBACK warning fails the second loop.
	 */
	private void assertStatuses(PropertyStatusDTO[] actualStatuses, IExpectedStatuses expectedStatuses) {
		for (ExpectedStatus expectedStatus : expectedStatuses.getExpectedStatuses()) {
			assertTrue(
					String.format("Expected status %s was not found%nExpected statuses: %s%nactual statuses: %s",
							expectedStatus, expectedStatuses, Arrays.asList(actualStatuses)),
					expectedStatus.matches(actualStatuses));
		}
		for (PropertyStatusDTO actualStatus : actualStatuses) {			
			assertTrue(
					String.format("Unexpected status: %s%nExpected statuses: %s%nactual statuses: %s",
							actualStatus, expectedStatuses, Arrays.asList(actualStatuses)),
					isExpectedStatus(actualStatus, expectedStatuses));
		}
	}
	
	/**
	 * OK statuses are always accepted, so only warnings and errors need an expected counterpart.
	 */
	private boolean isExpectedStatus(PropertyStatusDTO actualStatus, IExpectedStatuses expectedStatuses) {
		if (actualStatus.getCode().equals(StatusCode.OK_LITERAL))
			return true;
		for (ExpectedStatus status: expectedStatuses.getExpectedStatuses()) {
			if (status.matches(actualStatus)) {		
				return true;
			}
		}	
		return false;
	}

		
	public void testValidatePublicUriProperty05() throws Exception { 
		JSONObject jsonUpdate = new JSONObject(); 
		jsonUpdate.put("serviceImplementationName", BaseServerDescriptionService.class.getName()); 
		jsonUpdate.put("name", "server.webapp.url"); 
		jsonUpdate.put("value", ""); 
		JSONArray jsonUpdates = new JSONArray(); 
		jsonUpdates.add(jsonUpdate); 
		ParamsConfigurationValidation params = new ParamsConfigurationValidation(); 
		params.updates = jsonUpdates.toString(); 
		params.fast = true; 
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class); 
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params); 
		assertInvalidServerDescriptionProperties(invalidConfigs, 0); 
	} 
	
	
	/**
	 * A space inside the host is expected to give one counted error in fast mode.
	 */
	public void testValidatePublicUriProperty06() throws Exception { 
		JSONObject jsonUpdate = new JSONObject(); 
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName()); 
		jsonUpdate.put("name", "server.webapp.url"); 
		jsonUpdate.put("value", "http://foo bar"); 
		JSONArray jsonUpdates = new JSONArray(); 
		jsonUpdates.add(jsonUpdate); 
		ParamsConfigurationValidation params = new ParamsConfigurationValidation(); 
		params.updates = jsonUpdates.toString(); 
		params.fast = true; 
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class); 
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params); 
		assertInvalidServerDescriptionProperties(invalidConfigs, 1); 
		} 

	
	/**
	 * An unknown scheme together with user-info and fragment characters is expected to fail.
	 */
	public void testValidatePublicUriProperty07() throws Exception { 
		JSONObject jsonUpdate = new JSONObject(); 
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName()); 
		jsonUpdate.put("name", "server.webapp.url"); 
		jsonUpdate.put("value", "httpx://foo@bar#zotz"); 
		JSONArray jsonUpdates = new JSONArray(); 
		jsonUpdates.add(jsonUpdate); 
		ParamsConfigurationValidation params = new ParamsConfigurationValidation(); 
		params.updates = jsonUpdates.toString(); 
		params.fast = true; 
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class); 
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params); 
		assertInvalidServerDescriptionProperties(invalidConfigs, 1); 
	} 
	
	
	/**
	 * A path with no scheme or host is expected to fail.
	 */
	public void testValidatePublicUriProperty08() throws Exception {
		JSONObject jsonUpdate = new JSONObject();
		jsonUpdate.put("serviceImplementationName", ServerDescriptionService.class.getName());
		jsonUpdate.put("name", "server.webapp.url");
		jsonUpdate.put("value", "/foo");
		JSONArray jsonUpdates = new JSONArray();
		jsonUpdates.add(jsonUpdate);
		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
		params.updates = jsonUpdates.toString();
		params.fast = true;
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
		assertInvalidServerDescriptionProperties(invalidConfigs, 1);

	}

	public void testValidatePublicUriProperty_VerifyProtocol() throws Exception {
		// Keys are URL schemes that differ only in letter case. HashMap iteration order is
		// unspecified, so each entry has to stand on its own.
		Map<String, IExpectedStatuses> addrs = new HashMap<String, IExpectedStatuses>();
		
		addrs.put("https", ExpectedStatus.OK);
		addrs.put("HTTPS", ExpectedStatus.PROTOCOL_SHOULD_BE_LOWERCASE);
		addrs.put("HttpS", ExpectedStatus.PROTOCOL_SHOULD_BE_LOWERCASE);
		addrs.put("http", ExpectedStatus.OK);
		addrs.put("HTTP", ExpectedStatus.PROTOCOL_SHOULD_BE_LOWERCASE);
		addrs.put("hTTp", ExpectedStatus.PROTOCOL_SHOULD_BE_LOWERCASE);
		
    	IInternalPrefixUrlLockService prefixUrlLockService = getService(IInternalPrefixUrlLockService.class);
    	// Validation runs with public URL changes allowed, and the finally block puts back the
    	// disallow policy even when an assertion fails.
    	prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_ALLOW_PUBLIC_URL_CHANGES);
    	try {
    		for (Map.Entry<String, IExpectedStatuses> entry : addrs.entrySet()) {
    			String ip = entry.getKey();
    			JSONObject jsonUpdate = new JSONObject();
	    		jsonUpdate.put("serviceImplementationName", BaseServerDescriptionService.class.getName());
	    		jsonUpdate.put("name", "server.webapp.url");
	    		jsonUpdate.put("value", String.format("%s://mycomputer.corp.example/jts", ip));
	    		JSONArray jsonUpdates = new JSONArray();
	    		jsonUpdates.add(jsonUpdate);
	    		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
	    		params.updates = jsonUpdates.toString();
	    		params.fast = true;
	    		// The service is looked up again on each iteration.
	    		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
	    		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
	    		assertStatuses(invalidConfigs, entry.getValue());
	    	}
    	}finally {
    		prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_DISALLOW_PUBLIC_URL_CHANGES);
    	}
	}	
	
	public void testValidatePublicUriProperty_VerifyHost() throws Exception {		
		Map<String, IExpectedStatuses> addrs = new HashMap<String, IExpectedStatuses>();
		
		/* IPv4 */
		addrs.put("203.0.113.255", ExpectedStatus.NOT_PORTABLE);
		
		/* IPv6 */
		addrs.put ("[::203.0.113.38]", ExpectedStatus.NOT_PORTABLE);
		
		// The uppercase hex digits in this IPv6 literal are expected to add a lowercase warning to
		// the portability warning, so both are required and nothing else.
		addrs.put("[1080:0:0:0:8:800:200C:417A]", new ExpectedStatuses(ExpectedStatus.NOT_PORTABLE,
				ExpectedStatus.HOST_SHOULD_BE_LOWERCASE));
		
		/* *** loopback address *** */
		
		/* IPv4 */
		addrs.put ("localhost",ExpectedStatus.NOT_FQDN);	
		// localhost is expected to give NOT_FQDN, while numeric loopback addresses give LOOPBACK.
		// assertStatuses rejects any unlisted warning, so each host must raise only its listed
		// statuses.
		addrs.put ("127.0.0.1", ExpectedStatus.LOOPBACK);
		addrs.put ("127.0.0.3", ExpectedStatus.LOOPBACK);
		
		/* IPv6 */
		addrs.put ("[0:0:0:0:0:0:0:1]", ExpectedStatus.LOOPBACK);
		addrs.put ("[::1]", ExpectedStatus.LOOPBACK);
		
		/* *** short name *** */
		addrs.put ("mycomputer", ExpectedStatus.SHORTNAME);
		
		/* *** case *** */
		addrs.put ("mycomputer.example", ExpectedStatus.OK);
		// Fully qualified lowercase hosts are expected to produce only OK statuses.
		addrs.put ("mycomputer.corp.example", ExpectedStatus.OK);
		// A single uppercase letter anywhere in the host, as in the last label of the next entry,
		// is enough for the lowercase warning.
		addrs.put ("MYCOMPUTER.CORP.EXAMPLE", ExpectedStatus.HOST_SHOULD_BE_LOWERCASE);
		addrs.put ("my.computer.corp.EXAMPLE", ExpectedStatus.HOST_SHOULD_BE_LOWERCASE);
		
		/* path always good */
		String path = "/jts";
    	// Allows public URL changes for the loop, and the finally block restores the disallow
    	// policy.
    	IInternalPrefixUrlLockService prefixUrlLockService = getService(IInternalPrefixUrlLockService.class);
    	prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_ALLOW_PUBLIC_URL_CHANGES);
    	try {
    		for (Map.Entry<String, IExpectedStatuses> entry : addrs.entrySet()) {
    			String ip = entry.getKey();
    			JSONObject jsonUpdate = new JSONObject();
	    		jsonUpdate.put("serviceImplementationName", BaseServerDescriptionService.class.getName());
	    		jsonUpdate.put("name", "server.webapp.url");
	    		jsonUpdate.put("value", "http://"+ip+path);
	    		JSONArray jsonUpdates = new JSONArray();
	    		jsonUpdates.add(jsonUpdate);
	    		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
	    		params.updates = jsonUpdates.toString();
	    		params.fast = true;
	    		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
	    		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
	    		assertStatuses(invalidConfigs, entry.getValue());
	    	}
    	}finally {
    		prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_DISALLOW_PUBLIC_URL_CHANGES);
    	}
	}

	/**
	 * Only the difference between OK and anything else is used: OK expects zero counted errors and
	 * every other code expects exactly one.
	 */
	public void testValidatePublicUriProperty_VerifyPath() throws Exception {
		// key is the path, value is the expected status code
		Map<String, StatusCode> paths = new HashMap<String, StatusCode>();

		// *** OK ***/
		paths.put("/jts", StatusCode.OK_LITERAL);
		paths.put("/jts/", StatusCode.OK_LITERAL);
		paths.put("/jazz/secure", StatusCode.OK_LITERAL);
		paths.put("/jazz/secure/", StatusCode.OK_LITERAL);
		
		/* *** bad *** */
		paths.put("", StatusCode.ERROR_LITERAL);
		// An empty path, the root, and paths with doubled or blank segments are all expected to be
		// rejected.
		paths.put("/", StatusCode.ERROR_LITERAL);
		paths.put("//", StatusCode.ERROR_LITERAL);
		paths.put("/ /", StatusCode.ERROR_LITERAL);
		
		paths.put("jts", StatusCode.ERROR_LITERAL);
		paths.put("/jts//", StatusCode.ERROR_LITERAL);
		paths.put("/jts///", StatusCode.ERROR_LITERAL);
		paths.put("/jts/ / /", StatusCode.ERROR_LITERAL);

		
		/* *** unlikely to be correct *** */
		paths.put("/jts/jts", StatusCode.ERROR_LITERAL);
		// Repeated or unusual segments are expected to be rejected even though they are
		// well-formed paths.
		paths.put("/jts/jts/", StatusCode.ERROR_LITERAL);
		paths.put("/jtswerewrw/jtwerewrs/", StatusCode.ERROR_LITERAL);
		paths.put("/jts/jts//", StatusCode.ERROR_LITERAL);		

		String schemeAndAuthority = "https://mycomputer.corp.example:9443";

		
    	IInternalPrefixUrlLockService prefixUrlLockService = getService(IInternalPrefixUrlLockService.class);
    	prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_ALLOW_PUBLIC_URL_CHANGES);
    	try {
    		// An explicit iterator over the entries; the loop behaves the same as a for-each.
    		for (Iterator<Map.Entry<String, StatusCode>> it=paths.entrySet().iterator(); it.hasNext(); ) {
    			Map.Entry<String, StatusCode> entry = it.next();
    			String path = entry.getKey();
    			String urlString = schemeAndAuthority+path;
    			
    			JSONObject jsonUpdate = new JSONObject();
	    		jsonUpdate.put("serviceImplementationName", BaseServerDescriptionService.class.getName());
	    		jsonUpdate.put("name", "server.webapp.url");
	    		jsonUpdate.put("value", urlString);
	    		JSONArray jsonUpdates = new JSONArray();
	    		jsonUpdates.add(jsonUpdate);
	    		ParamsConfigurationValidation params = new ParamsConfigurationValidation();
	    		params.updates = jsonUpdates.toString();
	    		params.fast = true;
	    		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
	    		PropertyStatusDTO[] invalidConfigs = configService.postConfigurationValidation(params);
	    		StatusCode expectedCode = entry.getValue();
	    		// Maps the expected code onto the counting helper, so two errors for one path
	    		// would also fail.
	    		if (expectedCode == StatusCode.OK_LITERAL)
	    			assertInvalidServerDescriptionProperties(invalidConfigs, 0);
	    		else
	    			assertInvalidServerDescriptionProperties(invalidConfigs, 1);
	    	}
    	}finally {
    		// Restores the disallow policy whatever happens in the loop.
    		prefixUrlLockService.setPublicUrlPolicy(PUBLIC_URL_POLICY.POLICY_DISALLOW_PUBLIC_URL_CHANGES);
    	}
	}
	
	
	/**
	 * Linear search by exact name that returns null when no property matches. propertyName must
	 * not be null, while null names on properties are tolerated.
	 */
	private ConfigurationPropertyDTO findProperty(ServiceConfigurationDTO serviceConfiguration, String propertyName) {
		List<ConfigurationPropertyDTO> properties = serviceConfiguration.getProperties();
		for (ConfigurationPropertyDTO prop : properties) {
			if (propertyName.equals(prop.getName()))
				return prop;
		}
		return null;
	}

	/**
	 * The open string property is expected to show the same default for every user.
	 */
	private void runGetConfiguration() throws TeamRepositoryException {
		TestAccessPolicy testData = new TestAccessPolicy();
		testData.name = "IConfigurationTestService.stringProperty";
		testData.description = "A string property description";
		testData.displayName = "A string property";
		testData.policy = AccessPolicy.OPEN_LITERAL;
		runTestConfigurationWithAccessPolicy(testData, "stringDefault");
	}

	/**
	 * The expected default comes from the caller, because the restricted value is masked for some
	 * users and not for others.
	 */
	private void runGetConfigurationWithRestricted(String expectedValue) throws TeamRepositoryException {
		TestAccessPolicy testData = new TestAccessPolicy();
		testData.name = "IConfigurationTestService.restrictedProperty";
		testData.description = "A restricted property description";
		testData.displayName = "A restricted property";
		testData.policy = AccessPolicy.RESTRICTED_LITERAL;
		runTestConfigurationWithAccessPolicy(testData, expectedValue);
	}

	
	/**
	 * Sensitive values are expected to be masked for every caller, so the masked string is fixed
	 * here.
	 */
	private void runGetConfigurationWithSensitive() throws TeamRepositoryException {
		TestAccessPolicy testData = new TestAccessPolicy();
		testData.name = "IConfigurationTestService.sensitiveProperty";
		testData.description = "A sensitive property description";
		testData.displayName = "A sensitive property";
		testData.policy = AccessPolicy.SENSITIVE_LITERAL;
		runTestConfigurationWithAccessPolicy(testData, "***********");
	}
	
	/**
	 * Fetches the test service's configuration and compares one property's declared type.
	 */
	private void runTestConfigurationType(String propertyName, PropertyType propertyType) throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = ConfigurationTestService.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		ConfigurationPropertyDTO property = findProperty(serviceConfiguration, propertyName);
		assertEquals("property type", propertyType, property.getPropertyType());	
	}
	
	/**
	 * Besides the metadata, requires a null override value, so the property must not have been
	 * overridden on the server. testUpdateConfiguration changes a different property and does not
	 * affect this check.
	 */
	private void runTestConfigurationWithAccessPolicy(TestAccessPolicy testData, String expectedDefaultValue) throws TeamRepositoryException {
		ParamsGetServiceConfiguration param = new ParamsGetServiceConfiguration();
		param.implementationClassName = ConfigurationTestService.class.getName();
		ServiceConfigurationDTO serviceConfiguration = getServiceConfiguration(param);
		ConfigurationPropertyDTO prop = findProperty(serviceConfiguration, testData.name);

		assertEquals(testData.description, prop.getDescription());
		assertEquals(testData.displayName, prop.getDisplayName());
		assertEquals(expectedDefaultValue, prop.getDefaultValue());
		assertEquals(null, prop.getOverrideValue());
		assertEquals(testData.policy, prop.getAccessPolicy());
	}
	
	/*
	 * Helper to get the service configuration from the service.
	 */
	private ServiceConfigurationDTO getServiceConfiguration(ParamsGetServiceConfiguration param) throws TeamRepositoryException {
		// A service proxy is obtained on each call rather than cached in a field.
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		return configService.getServiceConfiguration(param);
	}

	/**
	 * Returns nothing; callers confirm the effect by reading the property back.
	 */
	private void postConfigUpdates(ParamsConfigurationUpdates param) throws TeamRepositoryException {
		IServerConfigurationRestService configService = getService(IServerConfigurationRestService.class);
		configService.postConfigurationUpdates(param);
	}

}
