/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): helpers on HTTP responses.
 */
package com.ibm.team.jfs.app.http.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public final class HttpResponseUtil {

	private HttpResponseUtil() {
	}

	/**
	 * Releases a response: a streamed body is read to the end and closed, so the connection of a
	 * response received from a client goes back to the pool. The body read stays the response's
	 * (services finalize the response they are about to send too). A null response, or one
	 * without a streamed body, is left alone.
	 */
	public static void finalize(HttpResponse response) {
		if (response != null && response.getEntity() != null && response.getEntity().isStreaming()) {
			try {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			} catch (IOException e) {
				EntityUtils.consumeQuietly(response.getEntity());
			}
		}
	}
}
