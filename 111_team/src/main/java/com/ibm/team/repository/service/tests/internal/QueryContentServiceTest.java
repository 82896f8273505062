/*
 * Base for tests that fetch HTTP pages under a root URL supplied by a subclass.
 * invokePageAndVerifyResult joins that root, a path section and optional query parameters into a
 * GET, sends it with a user-id header, asserts a 200 status, optionally asserts that the body
 * contains a given string, and returns the body. performChangeEventQuery runs a change-event query
 * through the service layer for subclasses to call.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public abstract class QueryContentServiceTest extends AbstractRemoteServiceTestCase {

	public QueryContentServiceTest(String name) {
		super(name);
	}

	/**
	 * The path section is appended straight after this value with no separator inserted between
	 * them.
	 */
	protected abstract String getQueryStatUrl();
	protected String invokePageAndVerifyResult(String pageUrlSection, String expectedString) throws IOException {
		// Null params means no query string is added.
		return invokePageAndVerifyResult(pageUrlSection,expectedString,null);
	}
	
	protected String invokePageAndVerifyResult(String pageUrlSection, String expectedString, Map<String,String> params) throws IOException {
		// we will do a GET on the page and verify we get the correct response.
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(getQueryStatUrl()).append(pageUrlSection);
		// Example: params {a=1, b=2} and section "/x" give root + "/x?a=1&b=2". The first entry
		// gets '?' and later ones '&', keys and values go in unencoded, and the order is the map's
		// iteration order.
		if (params != null) {
			boolean firstTime = true;
			for(Map.Entry<String, String> param : params.entrySet()) {
				if (firstTime) {
					firstTime = false;
					urlBuffer.append('?');
				} else {
					urlBuffer.append('&');
				}
				urlBuffer.append(param.getKey()).append('=').append(param.getValue());
			}
		}
		String url = urlBuffer.toString();
		HttpGet get = new HttpGet(url);
		get.setHeader("X-com-ibm-team-userid", "ADMIN");
		HttpClient httpClient = HttpClientUtil.createTrustingClient();
		HttpResponse response = httpClient.execute(get);
		// A non-200 status fails here, before the body is read.
		assertEquals(HttpServletResponse.SC_OK, response.getStatusLine().getStatusCode());
		String pageContents = getResponseContentIntoStream(response);
		if(expectedString != null) {
			// The whole page is the assertion message, so a failure shows what was actually
			// returned.
			assertTrue(pageContents, pageContents.indexOf(expectedString) >= 0);
		}
		return pageContents;
	}
	
	protected void performChangeEventQuery() throws TeamRepositoryException {
		List<String> categoryList = new ArrayList<String>();
		categoryList.add("testCategory");
		// Both user ids must resolve to contributors, since user1 is dereferenced for its item
		// type below.
		IContributorHandle user1 = getContributorService().fetchContributorByUserId( "TestJazzUser1" );
		IContributorHandle user2 = getContributorService().fetchContributorByUserId( "TestJazzUser2" );
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// The query's result is not used; the upper time bound is the current moment and the last
		// argument is 10.
		getChangeEventService().findByQuery( categoryList, user1.getItemType(), user1, user2, true, null, timestamp, 10 );
	}
	
	private String getResponseContentIntoStream(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		assertNotNull(entity);
		InputStream content = entity.getContent();
		
		char[] b = new char[1024];
		StringBuilder result = new StringBuilder();
		
		// this assumes the page being returned from the test is in UTF-8 format
		Reader contentReader = new InputStreamReader(content,"UTF-8");
		try {
			int byteCount = 0;
			// Reads up to 1024 chars per pass until read returns -1; despite its name, byteCount
			// counts chars, and a count of 0 appends nothing.
			while((byteCount = contentReader.read(b,0,1024)) >= 0) {
				result.append(b,0,byteCount);
			}
		} finally {
			// Closing the reader in finally also closes the entity stream beneath it, even when a
			// read fails.
			contentReader.close();
		}
		
		return result.toString();
	}
	
	private IChangeEventService getChangeEventService() {
		return getService( IChangeEventService.class );
	}
	
	private IContributorService getContributorService() {
		return getService( IContributorService.class );
	}
}
