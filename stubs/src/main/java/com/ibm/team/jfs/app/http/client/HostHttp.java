/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the host's own outgoing
 * calls (discovery and root services documents, OAuth token exchanges), sent through one shared
 * pooled client with the bodies read into memory.
 */
package com.ibm.team.jfs.app.http.client;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public final class HostHttp {

	private static final int TIMEOUT_MILLIS = 30000;
	private static JazzHttpClient client;

	private HostHttp() {
	}

	/** The answer to one call: its status, headers and whole body. */
	public static final class Result {
		public final int status;
		public final Header[] headers;
		public final byte[] body;

		Result(int status, Header[] headers, byte[] body) {
			this.status = status;
			this.headers = headers;
			this.body = body;
		}

		public String getHeader(String name) {
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
			return null;
		}

		public String bodyText() {
			return new String(body, java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private static synchronized JazzHttpClient client() {
		if (client == null) {
			client = new JazzHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MILLIS);
			HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MILLIS);
		}
		return client;
	}

	/** GETs the URL, asking for the given media type (none if null). */
	public static Result get(String url, String accept) throws IOException {
		HttpGet get = new HttpGet(url);
		if (accept != null) {
			get.setHeader("Accept", accept);
		}
		return execute(get);
	}

	public static Result execute(HttpUriRequest request) throws IOException {
		HttpResponse response = client().execute(request);
		try {
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			return new Result(response.getStatusLine().getStatusCode(), response.getAllHeaders(), body);
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
