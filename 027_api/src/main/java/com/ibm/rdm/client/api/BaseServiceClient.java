package com.ibm.rdm.client.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common base of the service clients: copies the caller's request headers into a request and the
 * outcome of a response back into the caller's RestMethodObject.
 */
public class BaseServiceClient {

	/**
	 * Adds the request headers held by the RestMethodObject to the given header map; a null
	 * RestMethodObject adds nothing.
	 */
	protected static void applyHeaders(RestMethodObject restMethodObject, Map<String, String> requestHeaderAttributes) {
		if (restMethodObject != null && restMethodObject.getRequestHeaderAttributes() != null) {
			// Added after the caller's defaults, so a caller header with the same key replaces the
			// default.
			requestHeaderAttributes.putAll(restMethodObject.getRequestHeaderAttributes());
		}
	}

	/**
	 * Records the response code, status text and headers in the RestMethodObject. Nothing is
	 * recorded when there is no response (the request failed before one was received).
	 */
	protected static void updateRestMethodObjectWithResponse(RestMethodObject restMethodObject, RestResponse restResponse) {
		if (restMethodObject == null || restResponse == null) {
			return;
		}
		restMethodObject.setResponseCode(restResponse.getResponseCode());
		restMethodObject.setResponseText(restResponse.getStatusText());
		// Case-insensitive keys let callers find a header as "content-type" or "Content-Type";
		// names that differ only in case keep one entry.
		Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		responseHeaders.putAll(restResponse.getResponseHeaders());
		restMethodObject.setResponseHeaderAttributes(responseHeaders);
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	protected static String inputStreamToString(InputStream inputStream) throws UnsupportedEncodingException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
		} finally {
			// Closed in finally so the stream is released even when a read throws.
			inputStream.close();
		}
		// Decoded only once all bytes are in, so a multi-byte UTF-8 character split across two
		// buffer fills stays intact.
		return bytes.toString("UTF-8");
	}
}
