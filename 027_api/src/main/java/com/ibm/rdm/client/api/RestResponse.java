package com.ibm.rdm.client.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

/**
 * The outcome of one REST call: status code and text, response headers and the body. The body is
 * read in full when the response is built, because the connection is released right after.
 */
public class RestResponse {

	private int responseCode;
	private String statusText;
	/**
	 * Keyed without regard to case, so a lookup for "content-encoding" finds a header sent as
	 * "Content-Encoding".
	 */
	private Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private InputStream stream;
	private int contentLength;

	/**
	 * Leaves status, headers and body unset; newEmptyResponse relies on this.
	 */
	protected RestResponse() {
	}

	public RestResponse(HttpMethod responseMethod) throws IOException {
		responseCode = responseMethod.getStatusCode();
		statusText = responseMethod.getStatusText();
		for (Header header : responseMethod.getResponseHeaders()) {
			// Repeated headers are joined with ", ": values "a" then "b" under one name give "a,
			// b".
			String previous = responseHeaders.get(header.getName());
			responseHeaders.put(header.getName(), previous == null ? header.getValue() : previous + ", " + header.getValue());
		}
		InputStream body = responseMethod.getResponseBodyAsStream();
		if (body != null) {
			// The gzip body is decoded before buffering, so the stream and the length hold the
			// decoded bytes.
			if (HTTP.GZIP_ENCODING.equalsIgnoreCase(responseHeaders.get(HTTP.Headers.CONTENT_ENCODING))) {
				body = new GZIPInputStream(body);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = body.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			body.close();
			// The length is the number of bytes buffered, not the Content-Length header. For gzip
			// it is the decompressed size.
			setStream(new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
		}
	}

	/**
	 * A response with no status, headers or body, to be filled from a cache.
	 */
	public static RestResponse newEmptyResponse() {
		return new RestResponse();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getStatusText() {
		return statusText;
	}

	/**
	 * Header names are matched without regard to case.
	 */
	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(Map<String, String> responseHeaders) {
		// Copied into a new case-insensitive map, so lookups ignore case whatever map is passed
		// in. Null leaves the headers empty.
		this.responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (responseHeaders != null) {
			this.responseHeaders.putAll(responseHeaders);
		}
	}

	/**
	 * The body, or null when the response had none (for example a HEAD).
	 */
	/**
	 * The character set the Content-Type header names, UTF-8 when it names none.
	 */
	public String getCharset() {
		String contentType = responseHeaders.get("Content-Type"); //$NON-NLS-1$
		if (contentType != null) {
			for (String part : contentType.split(";")) { //$NON-NLS-1$
				part = part.trim();
				// The match ignores case, and quotes are stripped: "text/html;
				// Charset=\"ISO-8859-1\"" gives ISO-8859-1.
				if (part.regionMatches(true, 0, "charset=", 0, 8)) { //$NON-NLS-1$
					return part.substring(8).replace("\"", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return "UTF-8"; //$NON-NLS-1$
	}

	/**
	 * Null when the response had no body.
	 */
	public InputStream getStream() {
		return stream;
	}

	public void setStream(InputStream stream, int contentLength) {
		this.stream = stream;
		this.contentLength = contentLength;
	}

	public int getContentLength() {
		return contentLength;
	}

	public String getETag() {
		return responseHeaders.get(HTTP.Headers.E_TAG);
	}

	/**
	 * The Location header as a URL, or null when there is none.
	 */
	public URL getLocation() throws MalformedURLException {
		String location = responseHeaders.get(HTTP.Headers.LOCATION);
		return location == null ? null : new URL(location);
	}
}
