/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an HTTP error status met
 * while serving or sending a request (an HTTP protocol-level failure, hence an HttpException).
 */
package com.ibm.team.jfs.app.http;

import org.apache.http.HttpException;

public class JfsHttpException extends HttpException {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public JfsHttpException(String message) {
		this(0, message);
	}

	/** An error with the HTTP status that came with it. */
	public JfsHttpException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	/** The HTTP status, or 0 when none is known. */
	public int getStatusCode() {
		return statusCode;
	}
}
