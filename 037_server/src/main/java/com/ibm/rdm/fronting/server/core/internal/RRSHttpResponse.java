package com.ibm.rdm.fronting.server.core.internal;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This class represents the HttpResponse of an http call and contains a reference to the original http request
 */
public final class RRSHttpResponse 
	extends WrappedHttpResponse 
{
	/**
	 * This stays null until setRequest is called. The constructor takes only the response.
	 */
	private HttpRequest request;

	public RRSHttpResponse(HttpResponse wrapped) {
		super(wrapped);
	}

	/**
	 * This lets later handling of the response see which request produced it.
	 */
	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public HttpRequest getRequest() {
		return request;
	}
}
