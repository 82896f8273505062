/*
 * Checked exception raised when the proxy answers 401, carrying that response and the requested
 * URL so applyException can build the client's 401 reply.
 */
package com.ibm.rdm.fronting.server.core.internal;

import org.apache.http.HttpResponse;

public class CALMUnauthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final HttpResponse calmResponse;
	private final String calmUrl;
	
	CALMUnauthorizedException( HttpResponse calmResponse, String calmUrl) {
			this.calmResponse = calmResponse;
			this.calmUrl = calmUrl;
	}
	
	public HttpResponse getCalmResponse() {
		return calmResponse;
	}
	
	public String getCalmurl() {
		return calmUrl;
	}
	
	
}
