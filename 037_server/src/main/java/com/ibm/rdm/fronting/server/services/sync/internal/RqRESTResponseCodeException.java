package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * A REST call answered with a status code other than the one expected; the code is kept so that
 * callers can react to particular statuses.
 */
public class RqRESTResponseCodeException extends RqRESTException {

	private static final long serialVersionUID = 1L;

	/**
	 * The status is kept apart from the message, so callers can branch on it without parsing text.
	 */
	private final int statusCode;

	public RqRESTResponseCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
