/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a friend, i.e. another
 * server this application trusts: where its root services document is, the URL prefixes
 * (OAuth domains) its resources live under, and the OAuth consumer key and secret used with it.
 */
package com.ibm.team.jfs.app.friendsconfig;

import java.net.URI;
import java.util.List;

public interface IFriend {

	/** How the server authenticates to the friend: OAuth 1.0a (consumer key and secret) or OAuth 2.0. */
	enum AuthType {
		OAUTH1, OAUTH2
	}

	String getTitle();

	URI getRootServicesLocation();

	List<String> getOauthDomains();

	String getOauthConsumerKey();

	String getOauthConsumerSecret();

	AuthType getAuthType();
}
