/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the identity token a
 * request carries (the "jazz-identity" cookie), issued by the team server for a signed-in user.
 */
package com.ibm.team.jfs.app.auth;

public final class IdentityToken {

	private final String token;

	public IdentityToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IdentityToken && token.equals(((IdentityToken) obj).token);
	}

	@Override
	public int hashCode() {
		return token.hashCode();
	}
}
