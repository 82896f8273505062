/*
 * Stand-in for com.ibm.juno.client.RestCall of a REST/serialization framework,
 * which can't be had: one REST call of a RestClient: headers, retries, redirects of POSTs, and the
 * response read as text or parsed by the client's parser. A status of 400 or more ends the call
 * with a RestCallException.
 */
package com.ibm.juno.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.Serializer;
import com.ibm.juno.core.serializer.WriterSerializer;
import com.ibm.juno.core.utils.IOUtils;

public class RestCall implements Closeable {

	private static final int MAX_REDIRECTS = 10;

	private final RestClient client;
	private HttpRequestBase request;
	private final List<RestCallInterceptor> interceptors = new ArrayList<RestCallInterceptor>();
	private int retries;
	private long retryInterval;
	private RetryOn retryOn = RetryOn.DEFAULT;
	private boolean redirectPosts;
	private HttpResponse response;
	private boolean closed;
	private RestCallException contentError;

	RestCall(RestClient client, HttpRequestBase request, Object content) {
		this.client = client;
		this.request = request;
		this.interceptors.addAll(client.getInterceptors());
		for (Map.Entry<String,String> h : client.getHeaders().entrySet())
			request.setHeader(h.getKey(), h.getValue());
		Parser<?> p = client.getParser();
		if (p != null && request.getFirstHeader("Accept") == null)
			request.setHeader("Accept", p.getMediaTypes()[0]);
		if (content != null && request instanceof HttpEntityEnclosingRequestBase) {
			try {
				((HttpEntityEnclosingRequestBase) request).setEntity(entity(content, client.getSerializer()));
			} catch (SerializeException e) {
				contentError = new RestCallException(e);
			}
		}
	}

	private static HttpEntity entity(Object content, Serializer<?> s) throws SerializeException {
		if (content instanceof HttpEntity)
			return (HttpEntity) content;
		if (content instanceof InputStream)
			return new InputStreamEntity((InputStream) content, -1);
		if (content instanceof Reader) {
			try {
				return new StringEntity(IOUtils.read((Reader) content), ContentType.create("text/plain", "UTF-8"));
			} catch (IOException e) {
				throw new SerializeException(e);
			}
		}
		if (!(s instanceof WriterSerializer))
			throw new SerializeException("No serializer to write content of class ''{0}''", content.getClass().getName());
		return new StringEntity(((WriterSerializer) s).serialize(content), ContentType.create(s.getResponseContentType(), "UTF-8"));
	}

	/** Sets a header of this call; returns this call. */
	public RestCall setHeader(String name, Object value) {
		request.setHeader(name, value == null ? null : value.toString());
		return this;
	}

	/**
	 * Retries the call up to that many times, waiting the interval (ms) before each retry, while
	 * retryOn says so for the status (RetryOn.DEFAULT when null); returns this call.
	 */
	public RestCall setRetryable(int retries, long interval, RetryOn retryOn) {
		this.retries = retries;
		this.retryInterval = interval;
		this.retryOn = retryOn == null ? RetryOn.DEFAULT : retryOn;
		return this;
	}

	/** Whether redirects of POSTs (and other methods than GET) are followed; returns this call. */
	public RestCall allowRedirectsOnPosts(boolean b) {
		this.redirectPosts = b;
		return this;
	}

	/** Adds an interceptor for this call only; returns this call. */
	public RestCall setInterceptor(RestCallInterceptor interceptor) {
		interceptors.add(interceptor);
		return this;
	}

	/** Sends the request (once); a status of 400 or more (after retries) throws RestCallException. */
	public RestCall connect() throws RestCallException {
		if (response != null)
			return this;
		if (contentError != null)
			throw contentError;
		int tries = 0, redirects = 0;
		while (true) {
			HttpResponse res;
			try {
				res = client.execute(request);
			} catch (Exception e) {
				if (e instanceof RestCallException)
					throw (RestCallException) e;
				if (tries++ < retries && retryOn.onCode(0)) {
					pause();
					continue;
				}
				throw new RestCallException(e);
			}
			int status = res.getStatusLine().getStatusCode();
			for (RestCallInterceptor i : interceptors)
				i.onConnect(this, status, request, res);
			status = res.getStatusLine().getStatusCode();
			Header location = res.getFirstHeader("Location");
			if (redirectPosts && location != null && status >= 300 && status < 400 && status != 304 && redirects++ < MAX_REDIRECTS
				&& !request.getMethod().equals("GET")) {
				EntityUtils.consumeQuietly(res.getEntity());
				request = redirected(request, status, request.getURI().resolve(location.getValue()));
				continue;
			}
			if (tries < retries && retryOn.onCode(status)) {
				tries++;
				for (RestCallInterceptor i : interceptors)
					i.onRetry(this, status, request, res);
				EntityUtils.consumeQuietly(res.getEntity());
				pause();
				continue;
			}
			if (status >= 400) {
				String body = null;
				try {
					body = res.getEntity() == null ? null : EntityUtils.toString(res.getEntity(), "UTF-8");
				} catch (IOException e) {
					// no body text
				}
				if (body == null || body.isEmpty())
					body = res.getStatusLine().getReasonPhrase();
				throw new RestCallException(status, body, res, toString());
			}
			response = res;
			return this;
		}
	}

	// 307 and 308 repeat the request at the new location; the other redirects become a GET.
	private static HttpRequestBase redirected(HttpRequestBase req, int status, URI to) {
		HttpRequestBase r;
		if (status == 307 || status == 308) {
			r = req;
			r.setURI(to);
			return r;
		}
		r = new HttpGet(to);
		r.setHeaders(req.getAllHeaders());
		r.removeHeaders("Content-Type");
		r.removeHeaders("Content-Length");
		return r;
	}

	private void pause() throws RestCallException {
		try {
			Thread.sleep(retryInterval);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RestCallException(e);
		}
	}

	/** The response (the call is sent first when it wasn't yet). */
	public HttpResponse getResponse() throws RestCallException {
		connect();
		return response;
	}

	/** The response body as text; the call is closed afterwards. */
	public String getResponseAsString() throws IOException {
		try {
			HttpEntity e = getResponse().getEntity();
			return e == null ? "" : EntityUtils.toString(e, "UTF-8");
		} finally {
			close();
		}
	}

	/** The response body parsed by the client's parser into the type; the call is closed afterwards. */
	@SuppressWarnings("unchecked")
	public <T> T getResponse(Class<T> type) throws IOException, ParseException {
		String body = getResponseAsString();
		Parser<Reader> p = (Parser<Reader>) client.getParser();
		if (p == null)
			throw new ParseException("The client has no parser");
		return p.parse(new StringReader(body), type);
	}

	/** Sends the request and closes the call; returns the HTTP status. */
	public int execute() throws RestCallException {
		try {
			return getResponse().getStatusLine().getStatusCode();
		} finally {
			close();
		}
	}

	/** Frees the connection of the response. */
	public void close() {
		if (closed)
			return;
		closed = true;
		if (response != null)
			EntityUtils.consumeQuietly(response.getEntity());
		for (RestCallInterceptor i : interceptors)
			i.onClose(this);
	}

	@Override
	public String toString() {
		return request.getMethod() + " " + request.getURI();
	}
}
