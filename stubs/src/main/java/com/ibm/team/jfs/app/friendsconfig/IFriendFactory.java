/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): makes friends.
 */
package com.ibm.team.jfs.app.friendsconfig;

import com.ibm.team.jfs.app.friendsconfig.internal.FriendFactory;

import java.net.URI;
import java.util.List;

public interface IFriendFactory {

	IFriendFactory INSTANCE = new FriendFactory();

	IFriend createFriend(String title, List<String> oauthDomains, URI rootServicesLocation, String oauthConsumerKey,
			String oauthConsumerSecret);
}
