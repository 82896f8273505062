/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the three endpoints of an
 * OAuth 1.0 provider.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthProviderProperties {

	public final String requestTokenUrl;
	public final String userAuthorizationUrl;
	public final String accessTokenUrl;

	public OAuthProviderProperties(String requestTokenUrl, String userAuthorizationUrl, String accessTokenUrl) {
		this.requestTokenUrl = requestTokenUrl;
		this.userAuthorizationUrl = userAuthorizationUrl;
		this.accessTokenUrl = accessTokenUrl;
	}
}
