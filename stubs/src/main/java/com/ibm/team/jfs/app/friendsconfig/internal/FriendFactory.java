/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the factory of plain
 * friend values.
 */
package com.ibm.team.jfs.app.friendsconfig.internal;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.friendsconfig.IFriendFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendFactory implements IFriendFactory {

	public IFriend createFriend(String title, List<String> oauthDomains, URI rootServicesLocation,
			String oauthConsumerKey, String oauthConsumerSecret) {
		return new Friend(title, oauthDomains, rootServicesLocation, oauthConsumerKey, oauthConsumerSecret);
	}

	static final class Friend implements IFriend {
		private final String title;
		private final List<String> oauthDomains;
		private final URI rootServicesLocation;
		private final String oauthConsumerKey;
		private final String oauthConsumerSecret;

		Friend(String title, List<String> oauthDomains, URI rootServicesLocation, String oauthConsumerKey,
				String oauthConsumerSecret) {
			this.title = title;
			this.oauthDomains = Collections.unmodifiableList(
					new ArrayList<String>(oauthDomains == null ? Collections.<String> emptyList() : oauthDomains));
			this.rootServicesLocation = rootServicesLocation;
			this.oauthConsumerKey = oauthConsumerKey;
			this.oauthConsumerSecret = oauthConsumerSecret;
		}

		public String getTitle() {
			return title;
		}

		public URI getRootServicesLocation() {
			return rootServicesLocation;
		}

		public List<String> getOauthDomains() {
			return oauthDomains;
		}

		public String getOauthConsumerKey() {
			return oauthConsumerKey;
		}

		public String getOauthConsumerSecret() {
			return oauthConsumerSecret;
		}

		/** Friends of the friends configuration are OAuth 1.0a friends (consumer key and secret). */
		public AuthType getAuthType() {
			return AuthType.OAUTH1;
		}
	}
}
