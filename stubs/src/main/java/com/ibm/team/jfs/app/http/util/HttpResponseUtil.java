/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): helpers on HTTP responses.
 */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public final class HttpResponseUtil {

	private HttpResponseUtil() {
	}

	/**
	 * Releases a response received from a client: its body is read to the end and closed, so the
	 * connection goes back to the pool. A null response, or one without body, is left alone.
	 */
	public static void finalize(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
