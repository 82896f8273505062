package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

import org.apache.http.Header;

/**
 * A recent feed entry together with the OAuth credentials used to fetch it.
 */
public interface IRecentFeedItem {
  /**
   * URL of the entry, fetched with the consumer and access token returned below.
   */
  public String getFeedItemURL();
  public OAuthConsumerProperties getOAuthConsumer();
  public OAuthAccessToken getOAuthAccessToken();
  /** The headers of the storage response the entry was made from; may be null. */
  public Header[] getJfsRespHeaders();
  /** Extra headers to send when the entry is recorded; may be null. */
  public Map<String, String> getAdditionalHeaders();
}
