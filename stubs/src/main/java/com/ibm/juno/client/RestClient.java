/*
 * Stand-in for com.ibm.juno.client.RestClient of a REST/serialization framework,
 * which can't be had: makes REST calls over Apache HttpClient. Request content is written by the
 * client's serializer, responses are read by its parser; headers and interceptors set here apply
 * to every call. Subclasses can send the requests differently by overriding execute.
 */
package com.ibm.juno.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.Serializer;

public class RestClient implements Closeable {

	private final Serializer<?> serializer;
	private final Parser<?> parser;
	private final Map<String,String> headers = Collections.synchronizedMap(new LinkedHashMap<String,String>());
	private final List<RestCallInterceptor> interceptors = new CopyOnWriteArrayList<RestCallInterceptor>();
	private HttpClient httpClient;

	public RestClient(Serializer<?> serializer, Parser<?> parser) {
		this.serializer = serializer;
		this.parser = parser;
	}

	/** Sets a property of the serializer and the parser; returns this client. */
	public RestClient setProperty(String name, Object value) {
		if (serializer != null)
			serializer.setProperty(name, value);
		if (parser != null)
			parser.setProperty(name, value);
		return this;
	}

	/** Sets a header sent with every call; returns this client. */
	public RestClient setHeader(String name, Object value) {
		headers.put(name, value == null ? null : value.toString());
		return this;
	}

	/** Adds an interceptor told of every call; returns this client. */
	public RestClient addInterceptor(RestCallInterceptor interceptor) {
		interceptors.add(interceptor);
		return this;
	}

	public Serializer<?> getSerializer() {
		return serializer;
	}

	public Parser<?> getParser() {
		return parser;
	}

	List<RestCallInterceptor> getInterceptors() {
		return interceptors;
	}

	Map<String,String> getHeaders() {
		synchronized (headers) {
			return new LinkedHashMap<String,String>(headers);
		}
	}

	public RestCall doGet(Object url) {
		return new RestCall(this, new HttpGet(String.valueOf(url)), null);
	}

	public RestCall doDelete(Object url) {
		return new RestCall(this, new HttpDelete(String.valueOf(url)), null);
	}

	/** A POST of the content (an HttpEntity, a stream or reader, or an object the serializer writes). */
	public RestCall doPost(Object url, Object content) {
		return new RestCall(this, new HttpPost(String.valueOf(url)), content);
	}

	/** A PUT of the content (an HttpEntity, a stream or reader, or an object the serializer writes). */
	public RestCall doPut(Object url, Object content) {
		return new RestCall(this, new HttpPut(String.valueOf(url)), content);
	}

	/** A call of any method; content is sent when the method takes a body. */
	public RestCall doCall(final String method, Object url, Object content) {
		HttpRequestBase req;
		if (content != null) {
			req = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
		} else {
			req = new HttpRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
		}
		req.setURI(java.net.URI.create(String.valueOf(url)));
		return new RestCall(this, req, content);
	}

	/** Sends the request; by default through this client's HttpClient. */
	protected HttpResponse execute(HttpUriRequest req) throws Exception {
		return getHttpClient().execute(req);
	}

	/** The HttpClient the default execute uses, created on first use. */
	protected synchronized HttpClient getHttpClient() {
		if (httpClient == null)
			httpClient = createHttpClient();
		return httpClient;
	}

	protected HttpClient createHttpClient() {
		return new DefaultHttpClient();
	}

	public synchronized void close() throws IOException {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
}
