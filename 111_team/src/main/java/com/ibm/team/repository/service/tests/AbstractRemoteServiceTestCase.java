/*
 * A JUnit 3 base for service tests that either run against a test host service or are handed to a
 * remote helper. Its run method reads annotations from the test method or its class: it may skip
 * the test by run mode, run it as a given user, or temporarily override service and repository
 * properties and restore them afterwards. The host service, once set, supplies the service, query
 * and transaction helpers. Other helpers update and validate server configuration as ADMIN, manage
 * OIDC client registrations over HTTP with one lazily created client, and add assertion helpers.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.client.jazz.JazzRestClient;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.ModifiedProperties;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.BaseRepositoryClient;
import com.ibm.team.repository.common.tests.utils.CompatibilityHelper;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.ConfigValidation;
import com.ibm.team.repository.common.tests.utils.TestConfiguration;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.util.Base64;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IServerConfigurationRestService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.remotetests.IRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.remotetests.RemoteServiceTestCaseHelper;
import com.ibm.team.repository.service.tests.utils.PropertyUpdaterHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class AbstractRemoteServiceTestCase extends TestCase implements IRemoteServiceTestCase {

	private HttpClient httpClient = null;
	private ITestHostService testHostService;

	public AbstractRemoteServiceTestCase() {
		super();
	}

	public AbstractRemoteServiceTestCase(String name) {
		super(name);
	}

	public ITestHostService getTestHostService() {
		return testHostService;
	}

	public void setTestHostService(ITestHostService testHostService) {
		this.testHostService = testHostService;
	}

	public String getNormalizedName() {
		String testName = super.getName();
		if (testName != null) {
			// Keeps only the text before the first space, e.g. "testFoo (remote)" becomes
			// "testFoo"; a leading space (idx 0) or no space leaves the name as it is.
			int idx = testName.indexOf(' ');
			if (idx > 0) {
				testName = testName.substring(0, idx);
			}
		}
		return testName;
	}
	
	public void run(TestResult result) {
		// Two paths: with a test host service the test runs in this JVM through super.run; without
		// one, it is delegated to RemoteServiceTestCaseHelper.
		if (getTestHostService() != null) {
			String testName = getNormalizedName();
			ModifiedProperty mpAnnotation = null;
			String oldProperty = null;
			ModifiedRepositoryServiceProperty mrsAnnotation = null;
			String oldRepositoryProperty = null;

			if (testName != null) {
				try {
					// getMethod only finds public no-arg methods, so for any other name the
					// exception is swallowed and the test runs with no annotation handling.
					Method method = getClass().getMethod(testName);
					Secure secureAnnotation = findAnnotation(method, Secure.class);
					if (secureAnnotation != null) {
						String userId = TeamServiceContext.getCurrent().getUserid();
						// AssertionFailedError is an Error, not an Exception, so a user mismatch
						// is not swallowed by the catch below and leaves run before the test
						// starts.
						assertEquals("Current user", secureAnnotation.userid(), userId);
					}
					mpAnnotation = findAnnotation(method, ModifiedProperty.class);
					if (mpAnnotation != null) {
						oldProperty = PropertyUpdaterHelper.updateProperty(mpAnnotation.serviceClass(), mpAnnotation.propertyName(), mpAnnotation.propertyValue());
					}
					mrsAnnotation = findAnnotation(method, ModifiedRepositoryServiceProperty.class);
					if (mrsAnnotation != null) {
						oldRepositoryProperty = updateRepositoryServiceProperty(mrsAnnotation.propertyName(), mrsAnnotation.propertyValue(), mrsAnnotation.postSetRunnable());
					}
				} catch (Exception e) {}
			}
			try {
				// The finally block restores both kinds of property even when the test throws.
				super.run(result);
			} finally {
				if (mpAnnotation != null) {
					try {
						PropertyUpdaterHelper.updateProperty(mpAnnotation.serviceClass(), mpAnnotation.propertyName(), oldProperty);
					} catch (TeamRepositoryException e) {}
				}
				if (mrsAnnotation != null) {
					try {
						updateRepositoryServiceProperty(mrsAnnotation.propertyName(), oldRepositoryProperty, mrsAnnotation.postSetRunnable());
					} catch (Exception e) {}
				}
			}
		} else {
			// Without a host service, run-mode skipping and the Secure shortcut apply; property
			// overrides are collected into a list so several can be restored.
			String testName = getNormalizedName();

			ModifiedProperty[] mpAnnotations = new ModifiedProperty[0];
			List<OldProperty> oldProperties = new ArrayList<OldProperty>(0);

			ModifiedRepositoryServiceProperty mrsAnnotation = null;
			String oldRepositoryProperty = null;

			if (testName != null) {
				try {
					Method method = getClass().getMethod(testName);
					
					TestRunMode runModeAnnotation = findAnnotation(method, TestRunMode.class);
					// canRunTest returns true when the annotation is absent, so only annotated
					// tests can be skipped.
					if (!canRunTest(runModeAnnotation))
					{
						result.startTest(new Test () {
							//we just skip execution of this test case (return zero testcases so that it still shows up in the logs)
							@Override
							public int countTestCases() {
								return 0;
							}

							@Override
							public void run(TestResult result) {
								//dummy method that is never called
								
							}});
						
						
						//skip this test case
						return;
					}
					
					// The Secure path runs with the user id also used as the password and returns
					// at once, so property annotations are not applied for such tests.
					Secure secureAnnotation = findAnnotation(method, Secure.class);
					if (secureAnnotation != null) {
						String userid = secureAnnotation.userid();
						String password = userid;
						RemoteServiceTestCaseHelper.run(this, result, userid, password);
						return;
					}

					
					// A ModifiedProperties container takes precedence, and a single
					// ModifiedProperty is then ignored; with neither, the empty array leaves
					// nothing to apply.
					ModifiedProperties mpsAnnotation = findAnnotation(method, ModifiedProperties.class);
					if(mpsAnnotation == null) {
						ModifiedProperty singleAnnotation = findAnnotation(method, ModifiedProperty.class);
						if(singleAnnotation != null) {
							mpAnnotations = new ModifiedProperty[] { singleAnnotation };
						}
					} else {
						mpAnnotations = mpsAnnotation.value();
					}
					
					// Each override is applied and its previous value recorded in order; if one
					// fails, the catch below ends the loop, so only the overrides already recorded
					// are restored later.
					for(ModifiedProperty mpAnnotation_ : mpAnnotations) {
						String oldValue = PropertyUpdaterHelper.updateProperty(mpAnnotation_.serviceClass(), mpAnnotation_.propertyName(),
								mpAnnotation_.propertyValue());
						OldProperty oldProperty_ = new OldProperty(mpAnnotation_.serviceClass(), mpAnnotation_.propertyName(),
								oldValue);
						oldProperties.add(oldProperty_);
					}

					mrsAnnotation = findAnnotation(method, ModifiedRepositoryServiceProperty.class);
					if (mrsAnnotation != null) {
						oldRepositoryProperty = updateRepositoryServiceProperty(mrsAnnotation.propertyName(),
								mrsAnnotation.propertyValue(), mrsAnnotation.postSetRunnable());
					}
				} catch (Exception e) {
				}
			}
			try {
				// Restoration is written twice, once here for a thrown Throwable and once after a
				// normal return, so properties are reset on both paths.
				RemoteServiceTestCaseHelper.run(this, result);
			} catch (Throwable e) {
				// catch everything
				for(OldProperty oldProperty_ : oldProperties){
					try{
						PropertyUpdaterHelper.updateProperty(oldProperty_.serviceClass, oldProperty_.propertyName, oldProperty_.propertyValue);
					}catch(TeamRepositoryException ex){
						// catch exception and decide to do nothing
					}
				}
				if (mrsAnnotation != null) {
					try {
						updateRepositoryServiceProperty(mrsAnnotation.propertyName(), oldRepositoryProperty,
								mrsAnnotation.postSetRunnable());
					} catch (Exception ex) {
					}
				}
				// Rethrows after restoring, so a failure from the helper still reaches the caller.
				throw e;
			}
			// Normal completion: restores every recorded property, ignoring failures one by one so
			// the rest are still reset.
			for(OldProperty oldProperty_ : oldProperties){
				try{
					PropertyUpdaterHelper.updateProperty(oldProperty_.serviceClass, oldProperty_.propertyName, oldProperty_.propertyValue);
				}catch(TeamRepositoryException ex){
					// catch exception and decide to do nothing
				}
			}
			if (mrsAnnotation != null) {
				try {
					updateRepositoryServiceProperty(mrsAnnotation.propertyName(), oldRepositoryProperty,
							mrsAnnotation.postSetRunnable());
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sets the repository service property and returns its previous value, which run later passes
	 * back in to restore it; the optional Runnable class is created with its no-arg constructor
	 * and run after each set, including the restoring one.
	 */
	protected String updateRepositoryServiceProperty(String propertyName, String propertyValue,
			Class<? extends Runnable> postSetRunnable) throws Exception {
		String oldValue = RepositoryServiceProperties.INSTANCE.setProperty(propertyName, propertyValue);
		if (postSetRunnable != null) {
			postSetRunnable.newInstance().run();
		}
		return oldValue;
	}
	
	/**
	 * Mode JTS runs only outside compatibility mode and COMPATIBILITY only inside it; any other
	 * mode value makes the test skip.
	 */
	private boolean canRunTest(TestRunMode runModeAnnotation) {
		//by default, allow the test to be run
		boolean canRun = true;
		
		if (runModeAnnotation != null)
		{
			boolean inCompatibiltyMode = CompatibilityHelper.isCompatibilityMode();
				
			TestMode mode = runModeAnnotation.mode();
			if((mode == TestMode.JTS && !inCompatibiltyMode) || 
					(mode==TestMode.COMPATIBILITY && inCompatibiltyMode)) {
				canRun = true;
			} else {
				canRun = false;
			}
			
			
		}
		
		
		return canRun;
	}

	/**
	 * A method annotation wins over its class annotation; the class is the method's declaring
	 * class, which may be a superclass of the running test class.
	 */
	protected <T extends Annotation> T findAnnotation(Method method, Class<T> annotationClass) {
		T annotation = method.getAnnotation(annotationClass);
		if (annotation == null) {
			annotation = method.getDeclaringClass().getAnnotation(annotationClass);
		}
		return annotation;
	}

	/**
	 * These delegates need a test host service set by setTestHostService; without one
	 * getTestHostService returns null.
	 */
	protected <T> T getService(Class<T> serviceInterfaceClass) {
		return getTestHostService().getServiceToTest(serviceInterfaceClass);
	}

	protected IRepositoryItemService getRepoItemService(){
		return getTestHostService().getRepoItemService();
	}
	
	protected IQueryService getQueryService(){
		return getTestHostService().getQueryService();
	}
	
	protected IServerQueryService getServerQueryService(){
		return getTestHostService().getServerQueryService();
	}
	
	protected String getRepositoryURL() {
		return getTestHostService().getRepositoryURL();
	}
	
	public Object runInTransaction(boolean readOnly, ITransactionRunnable block) throws TeamRepositoryException {
		return getTestHostService().runTestTransaction(readOnly, block);
	}
	
	public Object runReadUncommittedTransaction(boolean readOnly, ITransactionRunnable block) throws TeamRepositoryException {
		return getTestHostService().runTestTransaction(readOnly, block);
	}

	protected String uniqueName(String prefix) {
		if (prefix == null) {
			prefix = ""; //$NON-NLS-1$
		}
		// A null prefix yields just the generated UUID string, so each call gives a fresh name.
		return prefix + UUID.generate().getUuidValue();
	}
	
	/**
	 * Keeps the names of persistent structural features of the item type's EClass that are not
	 * transient, in the order the features are returned.
	 */
	protected String[] getAllAttributes(IItemType itemType) {
		EClass eClass = ItemUtil.getTypeEClass((ItemType) itemType);
		List featureNamesToSelect = new ArrayList();
		List structuralFeatures = ItemUtil.getPersistentStructuralFeatures(eClass);
		Iterator i = structuralFeatures.iterator();
		while (i.hasNext()) {
			EStructuralFeature structuralFeature = (EStructuralFeature) i.next();
			if (!structuralFeature.isTransient()) {
				featureNamesToSelect.add(structuralFeature.getName());
			}
		}
		return (String[]) featureNamesToSelect.toArray(new String[featureNamesToSelect.size()]);
	}

	/**
	 * The leading underscore keeps JUnit 3 from picking these up as tests, since it only runs
	 * methods whose names start with "test".
	 */
	public void _testFail() {
		fail("oops"); //$NON-NLS-1$
	}

	public void _testError() {
		throw new RuntimeException("Something bad happened"); //$NON-NLS-1$
	}
	
	protected IContributorHandle getAuthenticatedContributorHandle(){
		return getTestHostService().getAuthenticatedContributor();
	}
	
	protected IContributorRecordHandle getAuthenticatedContributorRecordHandle(){
		return getTestHostService().getAuthenticatedContributorRecord();
	}
	
	protected List<IContributorIdentity> getAuthenticatedContributorIdentities(){
		return getTestHostService().getAuthenticatedContributorIdentities();
	}
	
	/**
	 * One recorded override: the service class and property name with the value to put back after
	 * the test.
	 */
	private static class OldProperty {
		public Class serviceClass;
		public String propertyName;
		public String propertyValue;
		
		public OldProperty(Class serviceClass, String propertyName, String propertyValue) {
			this.serviceClass = serviceClass;
			this.propertyName = propertyName;
			this.propertyValue = propertyValue;
		}
	}
	
	/**
	 * Fail if the object being tested is equal to the given object.  Not equal are:<br>
	 * [null expected, non-null actual] or [non-null expected doesn't equal actual]
	 *
	 * @param message - optional failure message or null
	 * @param expected - object
	 * @param actual - object
	 */
	public static void assertNotEquals (String message, Object expected, Object actual) {
		// Both null, or equal objects, fall through to fail, e.g. ("a", "a") fails with "not
		// desired:<a> but was:<a>".
		if (expected == null && actual != null) return;
		if (expected != null && !expected.equals(actual)) return;

		String formatted= "";
		if (message != null)
			formatted= message + " ";

		formatted += "not desired:<" + expected + "> but was:<" + actual + ">";
		fail(formatted);
	}

	/**
	 * @see AbstractRemoteServiceTestCase#assertNotEquals(String message, Object expected, Object actual)
	 */
	public static void assertNotEquals(Object expected, Object actual) {
		assertNotEquals(null, expected, actual);
	}
	
	/**
	 * Created on first use and reused for every later request by this test instance.
	 */
	protected HttpClient getHttpClient() {
		if (httpClient == null) 
			httpClient = HttpClientUtil.createTrustingClient();
		return httpClient;
	}
	
	protected RestClient createRestClient(String user) throws Exception {
		String publicURI = getJazzServerUrl();
		// The user name is passed as both user and password.
		return new JazzRestClient(publicURI, user, user, JsonSerializer.class, JsonParser.class);
	}
	
	/**
	 * Targets the server URL from IServerDescriptionService, while updateLocalConfig targets the
	 * host service's repository URL; both log in as ADMIN.
	 */
	protected void updateConfig(ConfigUpdate... updates) throws IOException, TeamRepositoryException, URISyntaxException {
		updateConfig(getJazzServerUrl(), updates);
	}

	protected void updateLocalConfig(ConfigUpdate... updates) throws IOException, TeamRepositoryException, URISyntaxException {
		updateConfig(getRepositoryURL(), updates);
	}

	private void updateConfig(String url, ConfigUpdate... updates) throws IOException, TeamRepositoryException, URISyntaxException {
		BaseRepositoryClient client = new BaseRepositoryClient(url, "ADMIN", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$
		client.updateConfig(updates);
	}
	
	protected JSONArray validateConfig(ConfigValidation... validations) throws URISyntaxException, IOException, TeamRepositoryException {
		return validateConfig(getJazzServerUrl(), validations);
	}
	
	private JSONArray validateConfig(String url, ConfigValidation[] validations) throws URISyntaxException, IOException, TeamRepositoryException {
		BaseRepositoryClient client = new BaseRepositoryClient(url, "ADMIN", "ADMIN"); //$NON-NLS-1$ //$NON-NLS-2$
		return client.validateConfig(validations);
	}

	protected String getJazzServerUrl() {
		return getService(IServerDescriptionService.class).getJazzTeamServerURI();
	}
	
	protected String getServerConfigUrl() {
		return getJazzServerUrl().replace("/secure", "") + "service/com.ibm.team.repository.service.tests.IServerConfigurationTestRestService";
	}
	
	protected Object getProperty(String name, String interfaceName) throws TeamRepositoryException, TeamServiceRegistryException{
		Object value = null;
		// Returns null when no configuration is registered for the interface or the name has no
		// entry.
		ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfiguration(interfaceName);
		if(config != null){
			value = config.getPropertiesMap().get(name);
		}
		return value;
	}
	
	/**
	 * Builds the same update list as a JSON array and posts it to the configuration REST service
	 * obtained in-process rather than over HTTP; a null value leaves the "value" key out.
	 */
	protected void safeUpdateConfig(ConfigUpdate... updates) throws TeamRepositoryException {
		JSONArray updateArray = new JSONArray();
		for (ConfigUpdate update : updates) {
			JSONObject updateObj = new JSONObject();
			updateObj.put("serviceImplementationName", update.impl); //$NON-NLS-1$
			updateObj.put("name", update.name); //$NON-NLS-1$
			if (update.value != null) {
				updateObj.put("value", update.value); //$NON-NLS-1$
			}
			updateArray.add(updateObj);
		}
		IServerConfigurationRestService configSvc = getService(IServerConfigurationRestService.class);
		IServerConfigurationRestService.ParamsConfigurationUpdates parmUpdates = new IServerConfigurationRestService.ParamsConfigurationUpdates();
		parmUpdates.updates = updateArray.toString();
		configSvc.postConfigurationUpdates(parmUpdates);
	}

	protected boolean isDbProviderNamed(String providerName) {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IDbProvider provider = cmpms.getDbProvider();
		// Compares ignoring case; providerName must not be null.
		return providerName.equalsIgnoreCase(provider.getName()); 
	}

	protected JSONObject getAuthServerMetadata() throws IOException {
		// Returns null when OIDC is disabled, so callers must allow for it.
		if (!TestConfiguration.isOidcEnabled()) return null;

		String authServerUrl = TestConfiguration.authServerUrl();
		assertNotNull(authServerUrl);

		// Trimming the trailing slash first keeps the well-known path from getting a double slash.
		String authMetadataUrl = UriUtil.trimTrailingSlash(authServerUrl) + "/.well-known/openid-configuration"; //$NON-NLS-1$
		HttpGet request = new HttpGet(authMetadataUrl);

		// The handler asserts a 200 status and parses the body as UTF-8 JSON.
		return getHttpClient().execute(request, new ResponseHandler<JSONObject>() {
			@Override
			public JSONObject handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				assertEquals(200, response.getStatusLine().getStatusCode());
				InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8"); //$NON-NLS-1$
				return JSONObject.parse(reader);
			}
		});
	}

	protected JSONArray getRegisteredAuthClients() throws IOException {
		if (!TestConfiguration.isOidcEnabled()) return null;

		JSONObject metadata = getAuthServerMetadata();
		assertNotNull(metadata);

		// The registration endpoint from the metadata lists the clients, and the list is read from
		// the response's "data" member.
		String registrationEndpoint = (String)metadata.get("registration_endpoint"); //$NON-NLS-1$
		assertNotNull(registrationEndpoint);
		HttpGet request = new HttpGet(registrationEndpoint);
		addAuthAdminCredentials(request);

		return getHttpClient().execute(request, new ResponseHandler<JSONArray>() {
			@Override
			public JSONArray handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				assertEquals(200, response.getStatusLine().getStatusCode());
				InputStreamReader reader = new InputStreamReader(response.getEntity().getContent(), "UTF-8"); //$NON-NLS-1$
				JSONObject result = JSONObject.parse(reader);
				return (JSONArray)result.get("data"); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Deletes every client whose client_id was not in the snapshot taken earlier, so a test can
	 * call getRegisteredAuthClients before and pass that result here afterwards; with OIDC on,
	 * previousClients must not be null.
	 */
	protected void cleanupRegisteredAuthClients(JSONArray previousClients) throws IOException {
		if (!TestConfiguration.isOidcEnabled()) return;

		Set<String> previousClientIds = new HashSet<String>(previousClients.size());
		for (Object obj : previousClients) {
			previousClientIds.add((String)((JSONObject)obj).get("client_id")); //$NON-NLS-1$
		}

		JSONArray currentClients = getRegisteredAuthClients();
		for (Object obj : currentClients) {
			JSONObject client = (JSONObject)obj;
			String clientId = (String)client.get("client_id"); //$NON-NLS-1$
			if (!previousClientIds.contains(clientId)) {
				deleteRegisteredAuthClient(client);
			}
		}
	}

	protected void deleteRegisteredAuthClient(JSONObject client) throws IOException {
		// The client's own registration_client_uri is the target of the DELETE, sent with the
		// admin credentials.
		String registrationUri = (String)client.get("registration_client_uri"); //$NON-NLS-1$
		assertNotNull(registrationUri);
		HttpDelete request = new HttpDelete(registrationUri);
		addAuthAdminCredentials(request);

		getHttpClient().execute(request, new ResponseHandler<Void>() {
			@Override
			public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				int status = response.getStatusLine().getStatusCode();
				// Both 200 and 204 count as a successful delete.
				assertTrue(status == 200 || status == 204);
				return null;
			}
		});
	}

	protected void addAuthAdminCredentials(HttpRequest request) throws IOException {
		String basicCreds = "ADMIN:ADMIN"; //$NON-NLS-1$
		// Basic authentication: the UTF-8 bytes of "user:password" encoded in Base64 after "Basic
		// ".
		String authHeader = "Basic " + new String(Base64.encode(basicCreds.getBytes("UTF-8")), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		request.addHeader("Authorization", authHeader); //$NON-NLS-1$
	}

	/**
	 * Sets or, for a null value, clears the property in the JVM running this code; either way
	 * returns the previous value, which can be passed back to restore it.
	 */
	protected String setRemoteSystemProperty(String propName, String propValue) {
		if (propValue == null) {
			return System.clearProperty(propName);
		}
		return System.setProperty(propName, propValue);
	}

	protected void assertContains(String results, String... lookFor) {
		assertNotNull(results);
		// Fails on the first missing string, quoting it together with the full results.
		for (String expected : lookFor) {
			assertTrue("Results did not contain the expected string '"+expected+"'.  Results='"+results+"'",
					results.contains(expected));
		}
	}
}
