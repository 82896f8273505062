/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the OAuth provider's
 * implicit keys: consumer keys a server uses to call itself (or a trusting server) on behalf of
 * a user without asking the user.
 */
package com.ibm.team.jfs.app.oauth;

import net.oauth.OAuthException;

public interface IOAuthImplicitKeyService {

	/** An implicit consumer key and its secret. */
	class KeyAndSecret {
		public final String key;
		public final String secret;

		public KeyAndSecret(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}
	}

	/**
	 * The implicit consumer of the provider for the user.
	 * @return null when the provider has none
	 */
	KeyAndSecret getKeyAndSecret(String providerName, String userId) throws OAuthException;

	/** An access token of the consumer for the user. */
	String getAccessToken(String consumerKey, String userId) throws OAuthException;
}
