/*
 * Stand-in for the host platform's shared outbound HTTP client service
 * (com.ibm.team.http.client.IHttpClientService): sends a request to a host and hands back the
 * response, whose entity the caller releases with finalizeResponse.
 */
package com.ibm.team.http.client;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHttpClientService {

	/** Sends the request to the given host. */
	HttpResponse send(HttpHost target, HttpRequest request) throws HttpException, IOException;

	/** Sends the request to the host named by its absolute request URI. */
	HttpResponse send(HttpRequest request) throws IOException;

	/** Releases the response's entity (and so its connection); null is allowed. */
	void finalizeResponse(HttpResponse response);
}
