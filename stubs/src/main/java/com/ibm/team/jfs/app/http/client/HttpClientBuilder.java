/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): makes the framework's HTTP
 * clients.
 */
package com.ibm.team.jfs.app.http.client;

public final class HttpClientBuilder {

	private HttpClientBuilder() {
	}

	public static JazzHttpClient buildDefaultHttpClient() {
		return new JazzHttpClient();
	}
}
