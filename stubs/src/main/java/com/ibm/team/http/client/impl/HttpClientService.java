/*
 * Stand-in for the host platform's shared outbound HTTP client service implementation
 * (com.ibm.team.http.client.impl.HttpClientService), backed by a pooled Apache HttpClient. Like
 * the host's service it hands back responses whose entity is read into memory, so the connection
 * is back in the pool at once and the body stays readable after finalizeResponse.
 */
package com.ibm.team.http.client.impl;

import com.ibm.team.http.client.IHttpClientFactory;
import com.ibm.team.http.client.IHttpClientService;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;

public class HttpClientService implements IHttpClientService {

	private static final HttpClient CLIENT = new DefaultHttpClient(new PoolingClientConnectionManager());

	private final HttpClient client;

	/** Sends with the shared pooled client. */
	public HttpClientService() {
		this.client = CLIENT;
	}

	/** Sends with the client of the factory. */
	public HttpClientService(IHttpClientFactory clientFactory) {
		this.client = clientFactory.getHttpClient();
	}

	public HttpResponse send(HttpHost target, HttpRequest request) throws IOException {
		return buffered(client.execute(target, request));
	}

	public HttpResponse send(HttpRequest request) throws IOException {
		if (request instanceof HttpUriRequest) {
			return buffered(client.execute((HttpUriRequest) request));
		}
		URI uri = URI.create(request.getRequestLine().getUri());
		return buffered(client.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request));
	}

	private static HttpResponse buffered(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null && !entity.isRepeatable()) {
			response.setEntity(new BufferedHttpEntity(entity));
		}
		return response;
	}

	public void finalizeResponse(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
