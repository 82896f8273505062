/*
 * Stand-in for the host platform's factory of the HTTP clients its outbound HTTP client service
 * sends with (com.ibm.team.http.client.IHttpClientFactory).
 */
package com.ibm.team.http.client;

import org.apache.http.client.HttpClient;

public interface IHttpClientFactory {

	/** The client to send requests with. */
	HttpClient getHttpClient();
}
