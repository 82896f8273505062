/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): an OAuth request token,
 * its secret and, once the user has authorized it, the verifier the provider sent back.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthRequestToken {

	public final String token;
	public final String secret;
	public final String verifier;

	public OAuthRequestToken(String token, String secret) {
		this(token, secret, null);
	}

	public OAuthRequestToken(String token, String secret, String verifier) {
		this.token = token;
		this.secret = secret;
		this.verifier = verifier;
	}
}
