/*
 * Stand-in for the host platform's shared outbound HTTP client service implementation
 * (com.ibm.team.http.client.impl.HttpClientService), backed by a pooled Apache HttpClient.
 */
package com.ibm.team.http.client.impl;

import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpClientService implements IHttpClientService {

	private static final HttpClient CLIENT = new DefaultHttpClient(new PoolingClientConnectionManager());

	public HttpResponse send(HttpHost target, HttpRequest request) throws IOException {
		return CLIENT.execute(target, request);
	}

	public HttpResponse send(HttpRequest request) throws IOException {
		if (request instanceof HttpUriRequest) {
			return CLIENT.execute((HttpUriRequest) request);
		}
		URI uri = URI.create(request.getRequestLine().getUri());
		return CLIENT.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request);
	}

	public void finalizeResponse(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
