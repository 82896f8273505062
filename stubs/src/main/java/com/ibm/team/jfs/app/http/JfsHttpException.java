/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an HTTP error status met
 * while serving or sending a request (an HTTP protocol-level failure, hence an HttpException).
 */
package com.ibm.team.jfs.app.http;

import org.apache.http.HttpException;

public class JfsHttpException extends HttpException {

	private static final long serialVersionUID = 1L;

	public JfsHttpException(String message) {
		super(message);
	}
}
