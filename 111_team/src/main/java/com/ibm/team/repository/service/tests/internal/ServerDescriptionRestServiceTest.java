/*
 * Calls two methods of the server description REST service, isJazzTeamServer and
 * jazzTeamServerURI, with plain HTTP GETs through a client from
 * HttpClientUtil.createTrustingClient. Each response body is printed line by line. Nothing is
 * asserted, so the test fails only if a request or read throws.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.internal.util.HttpClientUtil;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ServerDescriptionRestServiceTest extends
		AbstractRepositoryServiceTest {

	public ServerDescriptionRestServiceTest(String name) {
		super(name);
	}

	public void testMe() throws Exception {
		HttpClient client = HttpClientUtil.createTrustingClient();
		// The URL is built as repository URL + "service/" + fully qualified interface name + '/' +
		// method name.
		HttpGet get = new HttpGet(getRepositoryURL() + "service/" 
				+ "com.ibm.team.repository.service.IServerDescriptionRestService" + '/' + "isJazzTeamServer");
		// Asks the server to treat the request as user ADMIN and to reply with JSON.
		get.addHeader("X-com-ibm-team-userid", "ADMIN");
		get.addHeader("Accept", "text/json");
		HttpResponse response = client.execute(get);
		String line = "";
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		// Reads the first body to its end before the same client sends the second request.
		while((line = reader.readLine()) != null)
		{
			System.out.println(line);
		}
		
		get = new HttpGet(getRepositoryURL() + "service/" 
				+ "com.ibm.team.repository.service.IServerDescriptionRestService" + '/' + "jazzTeamServerURI");
		get.addHeader("X-com-ibm-team-userid", "ADMIN");
		get.addHeader("Accept", "text/json");
		response = client.execute(get);
		line = "";
		
		reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		while((line = reader.readLine()) != null)
		{
			System.out.println(line);
		}
	}
}
