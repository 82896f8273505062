/*
 * Checks that the server's CSRF check rejects a plain POST to a REST service with 403 until the
 * servlet.disable.csrfCheck.filter setting names that service and method, after which the same
 * POST gets 200. setUp clears the setting, so each test starts with the check enforced and first
 * confirms the 403. updateFilter turns a service pattern and a method pattern into the
 * "service:method" value and pushes it to the server's configuration. executePost sends the POST,
 * retries on 503 and then asserts the status. The tests cover exact names, wildcards that match
 * and wildcards that don't, empty or blank method names, and trailing spaces.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.service.internal.ServletConfigurationService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.ITestModelledRestService;
import com.ibm.team.repository.service.tests.ITestRawRestService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class CSRFFilterTests extends AbstractRemoteServiceTestCase {
	/**
	 * One client is shared by every request that a test instance sends.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	private static final int NUM_RETRIES_ON_503 = 3;  // number of times to repeat an HTTP client request when getting a 503 response from the server

	public CSRFFilterTests(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		// An empty value clears any exemption left by an earlier test, so the first POST in each
		// test is expected to get 403.
		updateFilter("");
	}

	private void updateFilter(String value) throws Exception {
		updateLocalConfig(new ConfigUpdate("servlet.disable.csrfCheck.filter", value, ServletConfigurationService.class.getName()));
	}

	/**
	 * For example, ("com.ibm.*", "post*") gives "com.ibm.*:post*", and (name, null) gives
	 * "name:*". Only null becomes "*": an empty method stays empty and gives "name:".
	 */
	private void updateFilter(String serviceImpl, String method) throws Exception {
		String value;

		if (method == null) {
			method = "*";
		}

		value = String.format("%s:%s", serviceImpl, method);

		updateFilter(value);
	}

	private void executePost(String uri, int expectedStatus) throws Exception {
		HttpResponse response = null;
		// If every attempt returns 503, the loop sleeps after each of the three, ends, and the
		// assert below sees 503.
		for(int i = 0; i < NUM_RETRIES_ON_503; ++i) {
			HttpPost post = new HttpPost(uri);
			// Sends a browser-style User-Agent, and the tests expect this POST to be blocked
			// unless it is exempted.
			post.setHeader("User-Agent", "Mozilla/5.0");
			response = httpClient.execute(post);
			// Consumes the body before the next attempt so the shared client can reuse its
			// connection; the status line is still read from the response object afterwards.
			HttpResponseUtil.finalize(response); // consume the response to release resources
			if(response.getStatusLine().getStatusCode() == 503) {
				// retry and hope for success
				Thread.sleep(1000);
			} else {
				break;
			}
		}

		// The server's reason phrase becomes the failure message.
		assertEquals(response.getStatusLine().getReasonPhrase(), expectedStatus, response.getStatusLine().getStatusCode());   

	}

	public void testRawRestService() throws Exception {
		// A raw service is addressed by the interface name alone, with no method segment.
		String postUri = getRepositoryURL() + "service/" + ITestRawRestService.class.getName();

		executePost(postUri, 403);

		updateFilter(ITestRawRestService.class.getName(), null);

		executePost(postUri, 200);
	}

	public void testRawRestService_Wildcard() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestRawRestService.class.getName();

		executePost(postUri, 403);

		// The package-prefix wildcard covers the interface, so the service is exempted with every
		// method.
		updateFilter("com.ibm.*", "*");

		executePost(postUri, 200);
	}

	public void testRawRestService_BadWildcard() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestRawRestService.class.getName();

		executePost(postUri, 403);

		updateFilter("com.bogus.*", "*");

		executePost(postUri, 403);
	}

	public void testModelledRestService() throws Exception {
		// A modelled service appends "/test"; the passing cases show that a POST there is matched
		// as the method postTest.
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), null);

		executePost(postUri, 200);
	}

	public void testModelledRestService_SpecificMethodName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), "postTest");

		executePost(postUri, 200);
	}

	public void testModelledRestService_WildcardMethodName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), "post*");

		executePost(postUri, 200);
	}

	public void testModelledRestService_BadWildcardMethodName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		// "get*" does not match the POST method postTest, so the request stays blocked.
		updateFilter(ITestModelledRestService.class.getName(), "get*");

		executePost(postUri, 403);
	}

	public void testModelledRestService_WildcardMethodAndServiceName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter("com.ibm.*", "post*");

		executePost(postUri, 200);
	}

	public void testModelledRestService_BadWildcardMethodAndServiceName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter("com.ibm.*", "get*");

		executePost(postUri, 403);
	}

	public void testModelledRestService_BadMethodName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), "bogus");

		executePost(postUri, 403);
	}

	public void testModelledRestService_BadMethodName2() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		// The empty string is not replaced by "*", so the value "name:" exempts no method.
		updateFilter(ITestModelledRestService.class.getName(), "");

		executePost(postUri, 403);
	}

	public void testModelledRestService_BadMethodName3() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), "   ");

		executePost(postUri, 403);
	}

	public void testModelledRestService_MethodNameHasSpaces() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		// Expects 200, so the server's match has to ignore the trailing spaces in the method name.
		updateFilter(ITestModelledRestService.class.getName(), "postTest   ");

		executePost(postUri, 200);
	}

	public void testModelledRestService_ServiceNameHasSpaces() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		// Likewise, trailing spaces after the service name must not stop the match.
		updateFilter(ITestModelledRestService.class.getName() + "    ", "postTest");

		executePost(postUri, 200);
	}

	public void testModelledRestService_BadServiceName() throws Exception {
		String postUri = getRepositoryURL() + "service/" + ITestModelledRestService.class.getName() + "/test";

		executePost(postUri, 403);

		updateFilter(ITestModelledRestService.class.getName(), "");

		executePost(postUri, 403);
	}
}
