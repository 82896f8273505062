/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an OAuth provider refused a
 * request (e.g. 401 when the access token is missing or not accepted).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

public class OAuthRequestException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public OAuthRequestException(int statusCode, String message) {
		super(statusCode, message);
	}
}
