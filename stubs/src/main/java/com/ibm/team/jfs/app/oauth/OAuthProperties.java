/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): what a server needs to call
 * an OAuth provider: the provider's host, the consumer key/secret and the provider's endpoints.
 */
package com.ibm.team.jfs.app.oauth;

import org.apache.http.HttpHost;

public class OAuthProperties {

	private final HttpHost host;
	private final OAuthConsumerProperties consumerProperties;
	private final OAuthProviderProperties providerProperties;

	public OAuthProperties(HttpHost host, OAuthConsumerProperties consumerProperties,
			OAuthProviderProperties providerProperties) {
		this.host = host;
		this.consumerProperties = consumerProperties;
		this.providerProperties = providerProperties;
	}

	public HttpHost getHost() {
		return host;
	}

	public OAuthConsumerProperties getOauthConsumerProperties() {
		return consumerProperties;
	}

	public OAuthProviderProperties getOauthProviderProperties() {
		return providerProperties;
	}
}
