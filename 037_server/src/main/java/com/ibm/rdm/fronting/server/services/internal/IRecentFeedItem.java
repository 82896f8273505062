package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

/**
 * A recent feed entry together with the OAuth credentials used to fetch it.
 */
public interface IRecentFeedItem {
  public String getFeedItemURL();
  public OAuthConsumerProperties getOAuthConsumer();
  public OAuthAccessToken getOAuthAccessToken();
}
