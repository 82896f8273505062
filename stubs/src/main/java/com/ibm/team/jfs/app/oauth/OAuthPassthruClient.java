/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): sends requests on behalf
 * of a user, each signed with the user's OAuth access token for the given consumer.
 */
package com.ibm.team.jfs.app.oauth;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class OAuthPassthruClient {

	private final HttpClient client;
	private final OAuthConsumerProperties consumer;
	private final OAuthAccessToken accessToken;

	public OAuthPassthruClient(HttpClient client, OAuthConsumerProperties consumer, OAuthAccessToken accessToken) {
		this.client = client;
		this.consumer = consumer;
		this.accessToken = accessToken;
	}

	/** Signs the request with the user's token and sends it; the response is the caller's to release. */
	public HttpResponse send(HttpUriRequest request) throws IOException, URISyntaxException {
		OAuthHelper.addAuthorizationHeader(request, consumer, accessToken);
		return client.execute(request);
	}
}
