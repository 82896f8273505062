/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a 401 answer; the message
 * holds the server's authentication challenge(s).
 */
package com.ibm.team.jfs.app.http;

public class HttpUnauthorizedException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public HttpUnauthorizedException(String message) {
		super(message);
	}
}
