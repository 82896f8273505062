/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the OAuth provider
 * refused a token as invalid or expired (a 401 whose challenge says "invalid_expired_token", or
 * any 401 to a token exchange).
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

public class OAuthInvalidOrExpiredTokenException extends JfsHttpException {

	private static final long serialVersionUID = 1L;

	public OAuthInvalidOrExpiredTokenException(String message) {
		super(message);
	}
}
