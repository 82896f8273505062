package com.ibm.rdm.fronting.server.services.multiRequest;

import java.util.HashMap;

/**
 * One request of a multi-request: the target location (the rdf:about of its MultiRequest
 * element), the HTTP method, the extra headers and, for PUT and POST, the content and its type.
 */
public class MultiRequestInfo {

	private String location;
	private String method;
	/**
	 * Never null. As a HashMap it holds one value per header name, so putting the same name twice
	 * keeps the last value, and order is not kept.
	 */
	private HashMap<String, String> headers = new HashMap<String, String>();
	private String contentType;
	private String content;

	/**
	 * Leaves location and method null.
	 */
	public MultiRequestInfo() {
	}

	public MultiRequestInfo(String location, String method) {
		this.location = location;
		this.method = method;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Returns the live header map, so callers add headers to it directly.
	 */
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
