/*
 * Sends an empty POST to the VVC SDK event handling service on the test server as user ADMIN and
 * expects status 200.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class RepositoryVVCEventHandlingServiceTests extends AbstractRemoteServiceTestCase {

	private static final String EVENT_SERVICE = "service/com.ibm.team.repository.service.vvc.sdk.IVVCSDKEventHandlingService";

	public RepositoryVVCEventHandlingServiceTests(String name) {
		super(name);
	}

	private void doPost() throws Exception {
		String serverURL = getJazzServerUrl();
		PostMethod post = new PostMethod(serverURL + EVENT_SERVICE);
		try {
			addUseridHeader("ADMIN", post);
			HttpClient client = new HttpClient();
			int status = client.executeMethod(post);
			try {
				assertEquals("return status", 200, status);
			} finally {
				// Printing in a finally block shows the response body even when the status
				// assertion fails; the outer finally releases the connection either way.
				System.out.println(post.getResponseBodyAsString());
			}
		} finally {
			post.releaseConnection();
		}
	}

	public void testEventService() throws Exception {
		doPost();
	}

	/**
	 * A null user id adds no header. Otherwise the id is URL-encoded as UTF-8, and if that
	 * encoding throws, the raw id is sent instead.
	 */
	private static void addUseridHeader(String userId, HttpMethod method) {
		if (userId == null) {
			return;
		}
		try {
			userId = URLEncoder.encode(userId, HttpUtil.CharsetEncoding.UTF8.name());
		} catch (UnsupportedEncodingException e) {

		}
		method.addRequestHeader("X-com-ibm-team-userid", userId);
	}
}
