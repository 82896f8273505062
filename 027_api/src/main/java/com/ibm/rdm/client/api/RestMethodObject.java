/*
 * Carries per-call request headers into a service client and brings back the response code, text,
 * headers and error string. Response setters are package-private, so only classes in this package
 * fill them.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.ObjectUtil;

import java.util.HashMap;
import java.util.Map;

public class RestMethodObject {

	/**
	 * Created in the constructor, so it is never null; clients read it for each request.
	 */
	private Map<String,String> requestHeaderAttributes;

	private int responseCode;
	private String responseText;
	private Map<String,String> responseHeaderAttributes;
	private String errorString;
	
	public RestMethodObject() {
		super();
		requestHeaderAttributes = new HashMap<String, String>();
	}

	public Map<String,String> getResponseHeaderAttributes() {
		return responseHeaderAttributes;
	}
	
	void setResponseHeaderAttributes(Map<String,String> responseHeaderAttributes) {
		this.responseHeaderAttributes = responseHeaderAttributes;
	}

	public int getResponseCode() {
		return responseCode;
	}

	void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	/**
	 * The body of an error reply, as recorded by the query client.
	 */
	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	/**
	 * Returns the live map, so changes made by a caller show up in later requests made with this
	 * object.
	 */
	public Map<String,String> getRequestHeaderAttributes() {
		return requestHeaderAttributes;
	}

	public void setRequestHeaderAttributes(Map<String,String> requestHeaderAttributes) {
		// Merges into the existing map instead of replacing it; for a key present in both, the
		// argument's value wins.
		this.requestHeaderAttributes.putAll(requestHeaderAttributes);
	}
	
	public void setResourceContext ( String url ) {
		// A second call overwrites the earlier context, since the header key is fixed.
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", url);
	}
	
	@Override
	public String toString() {
		// errorString is left out, and responseHeaderAttributes is still null until a response has
		// been recorded.
		return "RestMethodObject ["
				+ "requestHeaderAttributes=" + ObjectUtil.renderMap ( requestHeaderAttributes ) +

				", responseCode=" + responseCode +
				
				", responseHeaderAttributes=" +  ObjectUtil.renderMap ( responseHeaderAttributes ) +

				", responseText=" + responseText +
				"]";
	}
}
