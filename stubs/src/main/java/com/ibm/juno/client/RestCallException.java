/*
 * Stand-in for com.ibm.juno.client.RestCallException of a REST/serialization framework
 * which can't be had: a REST call failed, with the status and text of the response when one
 * came.
 */
package com.ibm.juno.client;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class RestCallException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int responseCode;
	private final String responseMessage;
	private final transient HttpResponse response;

	/** A response with an error status; the message is the response body, else its reason phrase. */
	public RestCallException(int responseCode, String responseMessage, HttpResponse response, String callDescription) {
		super(callDescription + " returned " + responseCode + (responseMessage == null || responseMessage.isEmpty() ? "" : ": " + responseMessage));
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
		this.response = response;
	}

	/** The call failed without a usable response. */
	public RestCallException(Throwable cause) {
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
		this.responseCode = 0;
		this.responseMessage = null;
		this.response = null;
	}

	/** The HTTP status, 0 when no response came. */
	public int getResponseCode() {
		return responseCode;
	}

	/** The body (or reason phrase) of the error response. */
	public String getResponseMessage() {
		return responseMessage;
	}

	/** The error response (its body already read), null when none came. */
	public HttpResponse getHttpResponse() {
		return response;
	}
}
