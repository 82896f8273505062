/*
 * Tests of the server status REST service, called in-process through getService, checking what it
 * reports about the running server. One test looks for the test's own remote call among the active
 * requests and checks its user and stack trace. Others collect error statuses from every component
 * and service, skipping the names in EXPECTED_FAILING_SERVICES, and check single-service status
 * with developer mode switched off and then on. Further tests check the server info and status,
 * and a disabled test starts and stops a bundle to watch a component come and go. setUp installs
 * log filters for the expected failure messages, and tearDown removes them.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.service.internal.IDeveloperModeRestService;
import com.ibm.team.repository.service.internal.IServerStatusRestService;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.dto.ActiveServiceDTO;
import com.ibm.team.repository.service.internal.dto.ActiveServiceInfoDTO;
import com.ibm.team.repository.service.internal.dto.ComponentConfigDTO;
import com.ibm.team.repository.service.internal.dto.ComponentDTO;
import com.ibm.team.repository.service.internal.dto.ComponentStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import com.ibm.team.repository.service.internal.dto.ServerStatusDTO;
import com.ibm.team.repository.service.internal.dto.ServiceDTO;
import com.ibm.team.repository.service.internal.dto.ServiceStatusDTO;
import com.ibm.team.repository.service.internal.dto.StatusCode;
import com.ibm.team.repository.service.internal.dto.StatusDTO;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import com.ibm.team.repository.service.productregistry.ProductRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.internal.activate.IServiceC;
import com.ibm.team.repository.service.tests.license.LicenseServiceTests;
import com.ibm.team.repository.service.tests.remotetests.RemoteTestService;
import com.ibm.team.repository.service.tests.utils.BundleStarter;
import com.ibm.team.repository.service.tests.utils.BundleStopper;
import com.ibm.team.repository.service.tests.utils.NotifyingBundleListener;
import com.ibm.team.repository.tests.common.service.IFailingService;
import com.ibm.team.repository.tests.common.service.IMissingDependencyService;
import com.ibm.team.repository.tests.common.service.INoClassDefFoundService;
import com.ibm.team.repository.tests.common.service.IUnregisteredService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;

/**
 * Tests the {@link IServerStatusRestService}
 */
public class ServerStatusRestServiceTest extends AbstractRemoteServiceTestCase {
	
	//interface names of services that are expected to fail
	private static final String[] EXPECTED_FAILING_SERVICES = new String[] {
		INoClassDefFoundService.class.getName(),
		IFailingService.class.getName(),
		IUnregisteredService.class.getName(),
		IMissingDependencyService.class.getName(),
		IServiceC.class.getName()
	};
	
	// log filters installed for the duration of each test
	private Stack<EliminateExpectedLogs.ILogFilter> filters = new Stack<EliminateExpectedLogs.ILogFilter>();
	
	/**
	 * JUnit 3 style constructor: the name selects which test method the base class runs.
	 */
	public ServerStatusRestServiceTest(String testName) {
		super(testName);
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Runs after super.setUp so the filters sit on a fully prepared environment, and they stay
		// for the whole test method.
		installFilters();
	}
	
	@Override
	protected void tearDown() throws Exception {
		// Filters come off before super.tearDown, undoing setUp in reverse order.
		uninstallAllFilters();
		super.tearDown();
	}

	/**
	 * Suppresses log messages containing either substring, which come from activation failures and
	 * class-loading failures like those of the services listed as expected to fail.
	 */
	private void installFilters() {
		installMessageFilter("Service failed to activate"); //$NON-NLS-1$
		installMessageFilter(" was unable to load class "); //$NON-NLS-1$
	}
	
	private void installMessageFilter(String filteredMessage) {
		EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterIfMessageContains(filteredMessage, null);
		EliminateExpectedLogs.installFilter(filter);
		// Each installed filter is pushed so uninstallAllFilters can find it later; the stack
		// hands filters back newest first.
		filters.push(filter);
	}
	
	private void uninstallAllFilters() {
		// Pops until empty, so every filter pushed by installMessageFilter is removed and the
		// stack is empty for the next test.
		while (!filters.empty()) {
			EliminateExpectedLogs.ILogFilter filter = filters.pop();
			EliminateExpectedLogs.uninstallFilter(filter);
		}
	}
	
	/**
	 * The test itself runs inside a remote call to RemoteTestService.run, so that call is still
	 * active while getActiveServiceInfo runs and should appear in the list with the caller's user
	 * id and a stack trace of its thread.
	 */
	public void testGetActiveServices() throws TeamRepositoryException {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ActiveServiceInfoDTO info = serverStatus.getActiveServiceInfo();
		String callingUserId = TeamServiceContext.getCurrent().getUserid();
		ActiveServiceDTO getActiveServicesService = null;
		List<ActiveServiceDTO> activeServices = info.getServices();
		for(ActiveServiceDTO activeService : activeServices) {
			// Takes the first entry whose service is RemoteTestService and whose method is run;
			// break stops at that match.
			if(activeService.getService().equals(RemoteTestService.class.getName()) && activeService.getMethod().equals("run")) { //$NON-NLS-1$
				getActiveServicesService = activeService;
				break;
			}
		}
		assertNotNull("The IServerStatusRestService service could not be found", getActiveServicesService); //$NON-NLS-1$
		String userId = getActiveServicesService.getUserId();
		assertEquals("UserId", callingUserId, userId); //$NON-NLS-1$
		String stackTrace = getActiveServicesService.getStacktrace();
		assertNotNull("Thread stacktrace should not be null", stackTrace); //$NON-NLS-1$
		
		// indexOf returns -1 when the frame text is absent, which the next assert checks for.
		int getActiveServiceInfoIndex = stackTrace.indexOf("com.ibm.team.repository.service.internal.ServerStatusRestService.getActiveServiceInfo"); //$NON-NLS-1$
		assertNotSame("getActiveServiceInfo was not found in stack trace", -1, getActiveServiceInfoIndex); //$NON-NLS-1$

		int testGetActiveServicesIndex = stackTrace.indexOf("com.ibm.team.repository.service.tests.internal.ServerStatusRestServiceTest.testGetActiveServices"); //$NON-NLS-1$
		assertNotSame("testGetActiveServices was not found in stack trace", -1, testGetActiveServicesIndex); //$NON-NLS-1$

		// A Java stack trace lists the innermost frame first, so getActiveServiceInfo, called from
		// within testGetActiveServices, must appear at a smaller index than the test method.
		assertTrue("The getActiveServiceInfo call should come after the testGetActiveServices call", getActiveServiceInfoIndex < testGetActiveServicesIndex); //$NON-NLS-1$
	}
	
	/**
	 * Walks every service of every component and records each ERROR status whose interface is not
	 * in EXPECTED_FAILING_SERVICES.
	 */
	public void testGetComponentsAndStatus() throws Exception {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ComponentStatusDTO[] cStatuses = serverStatus.getComponentsAndStatus();
		// LinkedHashMap keeps the order the failures were found, for the assertion message; a
		// repeated interface name keeps only its last message.
		Map<String, String> failingService = new LinkedHashMap<String, String>();
		for(ComponentStatusDTO cStatus : cStatuses) {
			for(ServiceStatusDTO service : cStatus.getServiceStatuses()) {
				StatusDTO status = service.getStatus();
				if(status.getCode().equals(StatusCode.ERROR_LITERAL) && 
						!serviceExpectedToFail(status.getInterfaceName())) {
					failingService.put(status.getInterfaceName(), status.getMessage());
				}
			}
		}
		// Comparing the size with 0, rather than failing at the first hit, lets the message list
		// every unexpected failure at once.
		assertEquals("Some unexpected failing services including " + failingService.toString(), 0, failingService.size()); //$NON-NLS-1$
	}
	
	public void testGetComponentsWithServiceConfig() {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ComponentConfigDTO[] cConfigs = serverStatus.getComponentsWithServiceConfig();
		for (ComponentConfigDTO cConfig : cConfigs)
		{
			// Only checks that each config carries its component info; an empty array passes with
			// no checks.
			assertTrue("A " + ComponentConfigDTO.class.getSimpleName() + " is missing its " + ComponentDTO.class.getSimpleName() + ".", cConfig.isSetComponentInfo()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}
	
	
	public void testGetServiceStatus() {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		IServerStatusRestService.ParamsSingleInterfaceName param = new IServerStatusRestService.ParamsSingleInterfaceName();
		// Asks for the status of the status service itself, which is answering this call and so is
		// expected to be OK.
		param.interfaceName = "com.ibm.team.repository.service.internal.IServerStatusRestService"; //$NON-NLS-1$
		StatusDTO status = serverStatus.getServiceStatus(param);
		assertEquals("com.ibm.team.repository.service.internal.IServerStatusRestService", status.getInterfaceName()); //$NON-NLS-1$
		assertEquals(StatusCode.OK_LITERAL, status.getCode());
	}
	
	/**
	 * Runs the check with developer mode off, then on, then writes back the mode read at the start
	 * so later tests see the earlier setting.
	 */
	public void testGetServiceStatusException() throws TeamRepositoryException {
		IDeveloperModeRestService dmrs = getService(IDeveloperModeRestService.class);
		Boolean value = dmrs.getDevModeLocal();
		IDeveloperModeRestService.DevMode dm = new IDeveloperModeRestService.DevMode();
		dm.mode = Boolean.FALSE;
		dmrs.postDevModeLocal(dm);
		doTestGetServiceStatusException(false);
		dm.mode = Boolean.TRUE;
		dmrs.postDevModeLocal(dm);
		doTestGetServiceStatusException(true);
		dm.mode = value;
		dmrs.postDevModeLocal(dm);
	}

	/**
	 * Matches a stack frame line such as "  at a.B.c(B.java:10)": optional whitespace, "at", one
	 * or more spaces, then anything up to a closing parenthesis.
	 */
	private static final Pattern stackTracePatter1 = Pattern.compile("\\s*at[ ]+.*\\)"); //$NON-NLS-1$
	/**
	 * Matches whitespace followed by text containing three dots in a row, as in a trailing "... 12
	 * more" line of a chained stack trace.
	 */
	private static final Pattern stackTracePatter2 = Pattern.compile("\\s.*\\.{3}.*"); //$NON-NLS-1$
	
	/**
	 * Builds {"serviceNames":["<IFailingService name>"]}, posts it, and expects exactly one ERROR
	 * status for that service whose message contains the error code below. With showStackTrace
	 * true, the trace must hold the exception text plus at least one frame line and one "..."
	 * line; with false, the trace must be the empty string.
	 */
	private void doTestGetServiceStatusException(boolean showStackTrace) throws TeamRepositoryException {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		String failingServiceName = IFailingService.class.getName();
		JSONArray serviceList = new JSONArray();
		serviceList.add(failingServiceName);
		JSONObject param = new JSONObject();
		param.put("serviceNames", serviceList); //$NON-NLS-1$
		IServerStatusRestService.ParamsServiceNames psn = new IServerStatusRestService.ParamsServiceNames();
		// The service reads its parameters as one JSON string, so the object is serialized into
		// jsonString.
		psn.jsonString = param.toString();
		StatusDTO[] statuses = serverStatus.postStatusForServices(psn);
		assertTrue("Only one status should have been returned", statuses.length == 1); //$NON-NLS-1$
		StatusDTO status = statuses[0];
		assertEquals("Service name mismatch", failingServiceName, status.getInterfaceName()); //$NON-NLS-1$
		assertEquals("Service status mismatch", StatusCode.ERROR_LITERAL, status.getCode()); //$NON-NLS-1$
		String expectedErrorCode = "CRJAZ1092E"; //$NON-NLS-1$
		// The message only needs to contain the code somewhere, not equal it.
		assertTrue(String.format("The expected error code '%s' was not found in the status message '%s'", expectedErrorCode, status.getMessage()), status.getMessage().contains(expectedErrorCode)); //$NON-NLS-1$
		String expectedStackTrace = "RuntimeException for testcases"; //$NON-NLS-1$
		String realStackTrace = status.getStacktrace();
		if(showStackTrace) {
			assertTrue(String.format("The expected stacktrace '%s' was not found in the stack trace '%s'", expectedStackTrace, realStackTrace), realStackTrace.contains(expectedStackTrace)); //$NON-NLS-1$
			assertTrue("Real stacktrace: " + realStackTrace, stackTracePatter1.matcher(realStackTrace).find()); //$NON-NLS-1$
			assertTrue("Real stacktrace: " + realStackTrace, stackTracePatter2.matcher(realStackTrace).find()); //$NON-NLS-1$
		} else {
			assertTrue("Stacktrace should be empty, but was not: " + realStackTrace, realStackTrace.length() == 0); //$NON-NLS-1$
			assertFalse("Real stacktrace: " + realStackTrace, stackTracePatter1.matcher(realStackTrace).find()); //$NON-NLS-1$
			assertFalse("Real stacktrace: " + realStackTrace, stackTracePatter2.matcher(realStackTrace).find()); //$NON-NLS-1$
		}
	}

	/**
	 * Same off, on, restore sequence as testGetServiceStatusException, here for a service whose
	 * implementation class cannot be loaded.
	 */
	public void testGetServiceStatusNoClassDef() throws TeamRepositoryException {
		IDeveloperModeRestService dmrs = getService(IDeveloperModeRestService.class);
		Boolean value = dmrs.getDevModeLocal();
		IDeveloperModeRestService.DevMode dm = new IDeveloperModeRestService.DevMode();
		dm.mode = Boolean.FALSE;
		dmrs.postDevModeLocal(dm);
		doTestGetServiceStatusNoClassDef(false);
		dm.mode = Boolean.TRUE;
		dmrs.postDevModeLocal(dm);
		doTestGetServiceStatusNoClassDef(true);
		dm.mode = value;
		dmrs.postDevModeLocal(dm);
	}

	/**
	 * JUnit 3 runs only methods whose names start with "test", so this helper runs only through
	 * testGetServiceStatusNoClassDef.
	 */
	public void doTestGetServiceStatusNoClassDef(boolean showStacktraces) throws TeamRepositoryException {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		String failingServiceName = INoClassDefFoundService.class.getName();
		JSONArray serviceList = new JSONArray();
		serviceList.add(failingServiceName);
		JSONObject param = new JSONObject();
		param.put("serviceNames", serviceList); //$NON-NLS-1$
		IServerStatusRestService.ParamsServiceNames psn = new IServerStatusRestService.ParamsServiceNames();
		psn.jsonString = param.toString();
		StatusDTO[] statuses = serverStatus.postStatusForServices(psn);
		assertTrue("Only one status should have been returned", statuses.length == 1); //$NON-NLS-1$
		StatusDTO status = statuses[0];
		assertEquals("Service name mismatch", failingServiceName, status.getInterfaceName()); //$NON-NLS-1$
		assertEquals("Service status mismatch", StatusCode.ERROR_LITERAL, status.getCode()); //$NON-NLS-1$
		// Checks the creation-failure text in the message; the class-loading detail is expected
		// only in the stack trace, and only in developer mode.
		assertTrue("The expected error text was not found", status.getMessage().contains("Failed to create service")); //$NON-NLS-1$ //$NON-NLS-2$
		if (showStacktraces) {
			// The trace must name the implementation class that failed to load.
			assertTrue("The expected stacktrace was not found", status.getStacktrace().contains("unable to load class com.ibm.team.repository.tests.service.internal.NoClassDefFoundService")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			assertTrue("The stacktrace should be empty but was not", status.getStacktrace().length() == 0); //$NON-NLS-1$
		}
	}
	
	public void testGetServerInfo() {
		long startTime = RepoServiceBundleActivator.getStartTime();
		// Uptime is measured before the call, so the server's figure, taken later, must be at
		// least this value: start 1000 and now 5000 give 4000, and the server must then report
		// 4000 or more.
		long uptime = System.currentTimeMillis() - startTime;
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ServerInfoDTO info = serverStatus.getServerInfo();
		assertTrue("The uptime is wrong", info.getUptime() >= uptime); //$NON-NLS-1$
		assertEquals("The version string is wrong", ProductRegistry.getProductVersion(), info.getVersion()); //$NON-NLS-1$
		assertEquals("The build id string is wrong", ProductRegistry.getBuildId(), info.getBuildId()); //$NON-NLS-1$
		// All three memory figures must be strictly positive; zero fails too.
		assertTrue("The freeMemory should not be negative", info.getFreeMemory() > 0); //$NON-NLS-1$
		assertTrue("The maxMemory should not be negative", info.getMaxMemory() > 0); //$NON-NLS-1$
		assertTrue("The totalMemory should not be negative", info.getTotalMemory() > 0); //$NON-NLS-1$
		assertTrue("The database should be available", info.isDatabaseAvailable()); //$NON-NLS-1$
		// Expects the server to report the same java.vm.info as the JVM running this test.
		assertEquals("VM info", System.getProperty("java.vm.info"), info.getVmInfo());  //$NON-NLS-1$//$NON-NLS-2$
	}

	public void testGetServerStatus() {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ServerStatusDTO status = serverStatus.getServerStatus();
		assertTrue("The repository database should have been available", status.isRepoInitSuccess()); //$NON-NLS-1$
		assertEquals("The version string is wrong", ProductRegistry.getProductVersion(), status.getVersion()); //$NON-NLS-1$
		assertEquals("The build id string is wrong", ProductRegistry.getBuildId(), status.getBuildId()); //$NON-NLS-1$
	}

	/**
	 * Sends one status request per component, listing all of that component's service interface
	 * names, and collects every ERROR not in EXPECTED_FAILING_SERVICES.
	 */
	public void testAllServicesOk() throws TeamRepositoryException {
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		ComponentDTO[] components = serverStatus.getComponents();
		Map<String, String> failingService = new LinkedHashMap<String, String>();
		for(ComponentDTO component: components) {
			List serviceArray = component.getServices();
			// getServices is used as a raw List here; toArray with a ServiceDTO[] argument returns
			// an array of that type, so the cast holds.
			ServiceDTO[] services = (ServiceDTO[]) serviceArray.toArray(new ServiceDTO[serviceArray.size()]);
			JSONObject jsonServicesObj = new JSONObject();
			JSONArray jsonServicesArray = new JSONArray();
			for (ServiceDTO service : services)
			{
				String serviceName = service.getInterfaceName();
				jsonServicesArray.add(serviceName);
			}
			jsonServicesObj.put("serviceNames", jsonServicesArray); //$NON-NLS-1$
			IServerStatusRestService.ParamsServiceNames psn = new IServerStatusRestService.ParamsServiceNames();
			psn.jsonString = jsonServicesObj.toString();
			// A component with no services sends an empty serviceNames array.
			StatusDTO[] status = serverStatus.postStatusForServices(psn);
			for(StatusDTO serviceStatus : status) {
				if(serviceStatus.getCode().equals(StatusCode.ERROR_LITERAL) && !serviceExpectedToFail(serviceStatus.getInterfaceName())) {
					failingService.put(serviceStatus.getInterfaceName(), serviceStatus.getMessage());
				}
			}
		}
		// A failure lists every unexpected failing service with its message.
		assertEquals("Some unexpected failing services including " +  failingService.toString(), 0, failingService.size());  //$NON-NLS-1$
	}
	
	/**
	 * Exact, case-sensitive linear search over EXPECTED_FAILING_SERVICES.
	 */
	private boolean serviceExpectedToFail(String interfaceName) {
		for(String failingService : EXPECTED_FAILING_SERVICES) {
			if(interfaceName.equals(failingService)) 
				return true;
		}
		return false;
	}
	
	
	/* test if a component is dynamically loaded after a bundle is started and
	 * removed after the bundle is stopped
	 */
	public void _testAddAndRemoveBundleWithServices() throws Exception {
		// The leading underscore in the method name keeps JUnit 3 from running it; when run, it
		// returns at once for the db2i, db2z and oracle providers.
		if (isDbProviderNamed("db2i") || isDbProviderNamed("db2z") || isDbProviderNamed("oracle")) return;
		IServerStatusRestService serverStatus = getService(IServerStatusRestService.class);
		// Baseline count; after the bundle starts, exactly one more component is expected.
		int startComponentCount =  serverStatus.getComponents().length;
		boolean componentFound;
		Bundle dynamicServiceBungle = null;
		// A latch with count 1, handed to both the listener, which watches for STARTED of the
		// dynamic service bundle, and the starter.
		CountDownLatch startLock = new CountDownLatch(1);
		BundleListener bundleStartListener = new NotifyingBundleListener(startLock,
				"com.ibm.team.repository.service.tests.dynamic.service", BundleEvent.STARTED); //$NON-NLS-1$
		// The listener is registered before the starter thread begins, so the STARTED event cannot
		// slip past.
		RepositoryTestsActivator.addBundleChangeListener(bundleStartListener);
		try {
			BundleStarter starter = new BundleStarter("com.ibm.team.repository.service.tests.dynamic.service_1.0.0.jar", startLock); //$NON-NLS-1$
			new Thread(starter).start();
			// Waits at most 60 seconds; a timeout only logs a warning, and the checks below then
			// decide the outcome.
			if(!startLock.await(60000, TimeUnit.MILLISECONDS)) {
				LogFactory.getLog(ServerStatusRestServiceTest.class).warn("Timed out waiting for bundle notification lock"); //$NON-NLS-1$
			}
			dynamicServiceBungle = starter.getBundleThatWasStarted(); 
			BundleException errorDuringStart = starter.getError();
			// A start error is rethrown as is, failing the test after the finally block has
			// cleaned up.
			if (errorDuringStart != null)
				throw errorDuringStart;
			assertNotNull("The test dynamic service bundle was not started", dynamicServiceBungle); //$NON-NLS-1$
			componentFound =false;
			// Polls the components extension point for the bundle's namespace. --tries > 0 allows
			// 9 one-second sleeps: the assertion fails on the tenth miss, when tries reaches 0.
			int tries = 10;
			IExtensionPoint componentsEP = ClientLocalizingExtensionRegistry.getDefault()
					.getExtensionPoint("com.ibm.team.repository.common.components"); //$NON-NLS-1$
			while(!componentFound) {
				IExtension[] currentExts = componentsEP.getExtensions();
				for(int i = 0; !componentFound && i < currentExts.length; i++) {
					IExtension iExtension = currentExts[i];
					if(iExtension.getNamespaceIdentifier().equals("com.ibm.team.repository.service.tests.dynamic.service")) { //$NON-NLS-1$
						componentFound = true;
					}
				}
				if(!componentFound) {
					assertTrue("com.ibm.team.repository.service.tests.dynamic.service component failed to load.", --tries > 0); //$NON-NLS-1$
					Thread.sleep(1000);
				}
			}
			ComponentDTO[] components = serverStatus.getComponents();
			// Requires exactly one new component, matching the baseline taken before the start.
			assertEquals(startComponentCount + 1, components.length);
			boolean serviceFound = false;
			tries = 10;
			// Polls the service provider registry the same way until the dynamic interface has a
			// descriptor.
			while(!serviceFound) {
				if(ServiceProviderRegistry.INSTANCE.getServiceProviderElementDescriptorForInterface("com.ibm.team.repository.service.tests.dynamic.service.IDynamicTestService") != null) { //$NON-NLS-1$
					serviceFound = true;
				} else {
					assertTrue("com.ibm.team.repository.service.tests.dynamic.service.IDynamicTestService failed to load.", --tries > 0); //$NON-NLS-1$
					Thread.sleep(1000);
				}
			}
			boolean found = false;
			// Finds the dynamic component by id, then polls up to 12 times, 5 seconds apart, until
			// its single service reports both interface and implementation class names, which are
			// then checked against the expected values.
			for (int i = 0; !found && i < components.length; i++) {
				if (components[i].getId().equals("com.ibm.team.repository.service.tests.dynamic.service")) { //$NON-NLS-1$
					tries = 12;
					while (tries > 0) {
						List<ServiceDTO> serviceArray = components[i].getServices();
						assertEquals(1, serviceArray.size());
						ServiceDTO service = serviceArray.get(0);
						if (service.isSetInterfaceName() && service.isSetImplementationClassName()) {
							assertEquals("com.ibm.team.repository.service.tests.dynamic.service.IDynamicTestService", service.getInterfaceName()); //$NON-NLS-1$
							assertEquals("com.ibm.team.repository.service.tests.dynamic.service.DynamicTestService", service.getImplementationClassName()); //$NON-NLS-1$
							found = true;
							break;
						}
						Thread.sleep(5000);
						--tries;
					}
					assertTrue("Failed to retrieve com.ibm.team.repository.service.tests.dynamic.service interface or implementation class information.", found); //$NON-NLS-1$
				}
			}
			assertTrue("The com.ibm.team.repository.service.tests.dynamic.service component was not found.", found); //$NON-NLS-1$
		} catch (InterruptedException e) {
			fail("The test dynamic service bundle was not activated in a reasonable amount of time"); //$NON-NLS-1$
		} finally {
			// Always stops and uninstalls the bundle on another thread, waiting up to 60 seconds
			// for its UNINSTALLED event.
			CountDownLatch stopLock = new CountDownLatch(1);
			BundleListener bundleStopListener = new NotifyingBundleListener(stopLock,
					"com.ibm.team.repository.service.tests.dynamic.service", BundleEvent.UNINSTALLED); //$NON-NLS-1$
			RepositoryTestsActivator.addBundleChangeListener(bundleStopListener);
			new Thread(new BundleStopper(dynamicServiceBungle, stopLock)).start();
			try {
				if(!stopLock.await(60000, TimeUnit.MILLISECONDS)) {
					LogFactory.getLog(LicenseServiceTests.class).warn("Timed out waiting for bundle stop notification lock"); //$NON-NLS-1$
				}
			} catch (InterruptedException e) {
				//nothing to do if we didn't successfully uninstall it, but don't let InterruptedException "escape"
			} finally {
				// The inner finally removes both listeners even if waiting for the stop is
				// interrupted.
				RepositoryTestsActivator.removeBundleChangeListener(bundleStartListener);
				RepositoryTestsActivator.removeBundleChangeListener(bundleStopListener);
			}
		}
		
		// Starts as true to enter the loop, then polls until the extension registry no longer
		// lists the dynamic namespace, with the same 9-sleep limit as the loading check.
		componentFound =true;
		int tries = 10;
		IExtensionPoint componentsEP = ClientLocalizingExtensionRegistry.getDefault()
				.getExtensionPoint("com.ibm.team.repository.common.components"); //$NON-NLS-1$
		while(componentFound) {
			componentFound = false;
			try {
				IExtension[] currentExts = componentsEP.getExtensions();
				for(int i = 0; !componentFound && i < currentExts.length; i++) {
					IExtension iExtension = currentExts[i];
					if(iExtension.getNamespaceIdentifier().equals("com.ibm.team.repository.service.tests.dynamic.service")) { //$NON-NLS-1$
						componentFound = true;
					}
				}
			} catch (InvalidRegistryObjectException e) {
				// An InvalidRegistryObjectException while reading the extensions counts as still
				// present, so the loop sleeps and tries again.
				componentFound = true;
			}
			if(componentFound) {
				assertTrue("com.ibm.team.repository.service.tests.dynamic.service component failed to unload.", --tries > 0); //$NON-NLS-1$
				Thread.sleep(1000);
			}
		}
	}
	
}
