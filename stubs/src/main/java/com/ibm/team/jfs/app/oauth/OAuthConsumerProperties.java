/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the OAuth consumer key and secret an application signs its requests with.
 */
package com.ibm.team.jfs.app.oauth;

import java.io.Serializable;

public class OAuthConsumerProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String consumerKey;
	public final String consumerSecret;

	public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OAuthConsumerProperties)) {
			return false;
		}
		OAuthConsumerProperties other = (OAuthConsumerProperties) o;
		return java.util.Objects.equals(consumerKey, other.consumerKey) && java.util.Objects.equals(consumerSecret, other.consumerSecret);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(consumerKey, consumerSecret);
	}
}
