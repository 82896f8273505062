/*
 * Tests how guest access changes anonymous HTTP requests, using a browser User-Agent or none.
 * enableGuestAccess runs as admin and writes the guest.access.enabled and guest.access.userId
 * properties of GuestAccessService through OSGi configuration updates. executeRequest sends a GET
 * through a fresh JazzHttpClient. The assertion helpers then check the status code, the body or
 * the auth-required header. Every test that turns guest access on turns it off again in a finally
 * block, so later tests start with it disabled.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfigurationUpdate;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.GuestAccessService;
import com.ibm.team.repository.service.internal.IGuestAccessService;
import com.ibm.team.repository.service.internal.ILicenseCheckerRestService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.license.AbstractLicenseTest;
import com.ibm.team.repository.service.tests.license.InstallLicenses;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class GuestAccessServiceTests extends AbstractLicenseTest {

	public GuestAccessServiceTests(String name) {
		super(name);
	}

	/**
	 * Two-argument form that defaults isBrowser to true, so requests sent this way carry the
	 * browser User-Agent.
	 */
	private HttpResponse executeRequest(HttpUriRequest request, HttpClient client) throws ClientProtocolException, IOException {
		return executeRequest(request, client, true);
	}
	
	/**
	 * The User-Agent header is set only when isBrowser is true; the thick-client tests pass false
	 * and send no User-Agent. The caller must release the returned response, which the tests do
	 * with HttpResponseUtil.finalize.
	 */
	private HttpResponse executeRequest(HttpUriRequest request, HttpClient client, boolean isBrowser) throws ClientProtocolException,
			IOException {
		if (isBrowser) {
			request.setHeader("User-Agent", "Mozilla/5.0");	/*This is to emulate firefox or a browser*/		
		}
		HttpResponse response = client.execute(request);
		return response;
	}

	/**
	 * With guest access on for TestJazzGuest1, an anonymous browser call to checkLicense should
	 * get 200 and no auth-required header. After guest access is switched off, the same call
	 * should get a 302 with the header.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	@InstallLicenses("good-developer.jar")
	public void testGuestAccessInBrowser() throws Exception {
		IContributorHandle contributor = getContributorService().fetchContributorByUserId("TestJazzGuest1");
		ILicenseAdminService adminSvc=getService(ILicenseAdminService.class);
		try {
			enableGuestAccess("TestJazzGuest1", true);
			
			// The guest contributor gets the test developer license before the license check is
			// requested. The finally block removes it again.
			adminSvc.assignLicense(contributor, "com.ibm.team.repository.test.developer");

			HttpClient httpClient = new JazzHttpClient();
			HttpResponse response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ILicenseCheckerRestService.class.getName()
					+ "/checkLicense?operationId=good-operation"), httpClient);
			int sc = response.getStatusLine().getStatusCode();
			// No auth-required header is expected while guest access is enabled for a browser
			// request.
			assertAuthRequiredHeader(response, false);
			assertEquals("Incorrect status code",200, sc);
			HttpResponseUtil.finalize(response);
			
			// This update keeps the guest user id but sets enabled to false, so the second request
			// on the same client runs with guest access off.
			updateConfig(
					new ConfigUpdate(
							"guest.access.userId",
							"TestJazzGuest1",
							GuestAccessService.class.getName()),
					new ConfigUpdate(
							"guest.access.enabled",
							"false",
							GuestAccessService.class.getName())
			);
			 response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ILicenseCheckerRestService.class.getName()
					+ "/checkLicense?operationId=good-operation"), httpClient);
			 sc = response.getStatusLine().getStatusCode();
			 assertEquals("Incorrect status code",302, sc);
			 assertAuthRequiredHeader(response, true);
			 HttpResponseUtil.finalize(response);
			 
		}
		finally {
			// Runs even when an assertion fails: the license is removed and guest access is
			// disabled, restoring the starting state.
			adminSvc.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
			enableGuestAccess("TestJazzGuest1", false);
			
		}
	}

	/**
	 * Even with guest access enabled and the license assigned, a request sent without a browser
	 * User-Agent is expected to get a 302 with the auth-required header.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	@InstallLicenses("good-developer.jar")
	public void testGuestAccessInThickClient() throws Exception {
		IContributorHandle contributor = getContributorService().fetchContributorByUserId("TestJazzGuest1");
		ILicenseAdminService adminSvc=getService(ILicenseAdminService.class);
		try {
			enableGuestAccess("TestJazzGuest1", true);

			adminSvc.assignLicense(contributor, "com.ibm.team.repository.test.developer");
			HttpClient httpClient = new JazzHttpClient();
			HttpResponse response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ILicenseCheckerRestService.class.getName()
					+ "/checkLicense?operationId=good-operation"), httpClient, false);
			int sc = response.getStatusLine().getStatusCode();
			assertAuthRequiredHeader(response, true);
			assertEquals("Incorrect status code",302, sc);
			HttpResponseUtil.finalize(response);
		}
		finally {
			adminSvc.unassignLicense(contributor, "com.ibm.team.repository.test.developer");
			enableGuestAccess("TestJazzGuest1", false);
			
		}
	}
	/**
	 * Setting the guest user to the admin account is expected to make the lookup return null
	 * instead of a service. The second argument of getService is false here.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	public void testSetGuestAccessUserToAdminUser() throws Exception {
		enableGuestAccess("TestJazzAdmin1", true);			
		try {
			IGuestAccessService svc = getService(
					IGuestAccessService.class,false);
			
			assertNull("Expected the request to fail because the guest access user cannot have jazz admins role",svc);
		}
		finally {
			// Resets the guest user id to TestJazzGuest1 and disables guest access, undoing the
			// admin id set above.
			enableGuestAccess("TestJazzGuest1", false);			
		}
	}
	
	/**
	 * Same check as the admin case, but with a user id that the test expects not to exist; the
	 * lookup must return null.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	public void testSetGuestAccessUserToBogusUser() throws Exception {
		enableGuestAccess("userThatDoesNotExistInJettyRegistry", true);			
		try {
			IGuestAccessService svc = getService(
					IGuestAccessService.class,false);
			
			assertNull("Expected test to fail.  The guest access user cannot be set to a non existent user",svc);
		}
		finally {
			enableGuestAccess("TestJazzGuest1", false);			
		}
	}
	
	
	/**
	 * Builds one configuration update, adds a single name/value pair to the configuration of the
	 * named implementation class, and applies it at once. Each call is a separate update, so two
	 * calls apply two separate updates.
	 */
	private void updateProperty(String serviceClassName, String name, String value) throws TeamRepositoryException {
		ServiceConfigurationUpdate configUpdate = OsgiServicesManager.INSTANCE
				.createConfigurationUpdate(false);
		ServiceConfiguration config = OsgiServicesManager.INSTANCE
				.getServiceConfigurationForImplementation(serviceClassName);
		config.addUpdate(configUpdate, name, value);
		configUpdate.apply();
	}
	
	
	/**
	 * Runs both property writes as admin: first the enabled flag, then the user id. The runnable
	 * returns null because no result is needed.
	 */
	private void enableGuestAccess(final String guestAccessUserId,final boolean enable) throws TeamRepositoryException {
		TeamServiceContext.runAsAdmin(new ITransactionRunnable<TeamRepositoryException>() {
			public TeamRepositoryException run() throws TeamRepositoryException {		
				updateProperty(GuestAccessService.class.getName(),
						"guest.access.enabled",
						Boolean.toString(enable));
			
				updateProperty(GuestAccessService.class.getName(),
						"guest.access.userId",
						guestAccessUserId);

			return null;
			}
		});		
	}
	

	/**
	 * Requires status 200, reads the whole body as UTF-8 and compares it exactly with the expected
	 * user name. The response is released in finally, so it is freed even when an assertion
	 * throws.
	 */
	private void assertUserNameInResponse(HttpResponse response, String userNameToTest)
			throws IOException {
		try {
			int sc = response.getStatusLine().getStatusCode();

			assertEquals("Unexpected status code", 200, sc);

			final String userName = IOUtils.toString(
					response.getEntity().getContent(), "utf-8");
			assertNotNull("Userid should not be null", userName);
			assertEquals("UserId", userNameToTest, userName);
		} finally {
			HttpResponseUtil.finalize(response);
		}
	}

	/**
	 * The anonymous who-am-I call should report TestJazzGuest1 while guest access is enabled. It
	 * should report GUEST once guest access is disabled on the same client.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	public void testAnonymousAccessReturnsGuestAccessUser() throws Exception {
		enableGuestAccess("TestJazzGuest1",true);
		try {
	
			HttpClient httpClient = new JazzHttpClient();
			HttpResponse response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ITestWhoAmiRestService.class.getName()
					+ "/authenticatedUser"), httpClient);
	
	
	
			assertUserNameInResponse(response, "TestJazzGuest1");
	
			// Disabled in the middle of the test so the second request shows the fallback
			// identity. The finally block disables it again in case an earlier step failed.
			enableGuestAccess("TestJazzGuest1", false);		
		 response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ITestWhoAmiRestService.class.getName()
					+ "/authenticatedUser"), httpClient);
	
			assertUserNameInResponse(response, "GUEST");
		}
		finally {
			enableGuestAccess("TestJazzGuest1", false);					
		}
	}
	/**
	 * Without a browser User-Agent the who-am-I call reports GUEST, even though guest access is
	 * enabled.
	 */
	@TestRunMode(mode= TestMode.JTS)
	@Secure(userid="TestJazzAdmin1")
	public void testAnonymousAccessReturnsGuestAccessUserInThickClient() throws Exception {
		enableGuestAccess("TestJazzGuest1",true);
		try {
	
			HttpClient httpClient = new JazzHttpClient();
			HttpResponse response=executeRequest(new HttpGet(getRepositoryURL()+"service/"
					+ITestWhoAmiRestService.class.getName()
					+ "/authenticatedUser"), httpClient, false);
	
			assertUserNameInResponse(response, "GUEST");
	
		}
		finally {
			enableGuestAccess("TestJazzGuest1", false);					
		}
	}

	/**
	 * Looks up the first X-com-ibm-team-repository-web-auth-msg header. Passing true requires the
	 * header to be present and passing false requires it to be absent. The failure message is
	 * picked to match the case being checked.
	 */
	private void assertAuthRequiredHeader(HttpResponse response, boolean headerInResponse) {
		Header header= response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
		assertTrue(
				headerInResponse ? 
						"Auth required is missing from header" :
						"Auth required was found in header",
				headerInResponse ? (null!=header) : (null==header));
		
	}

}
