/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an OAuth access token and its secret.
 */
package com.ibm.team.jfs.app.oauth;

import java.io.Serializable;

public class OAuthAccessToken implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String token;
	public final String secret;

	public OAuthAccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OAuthAccessToken)) {
			return false;
		}
		OAuthAccessToken other = (OAuthAccessToken) o;
		return java.util.Objects.equals(token, other.token) && java.util.Objects.equals(secret, other.secret);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(token, secret);
	}
}
