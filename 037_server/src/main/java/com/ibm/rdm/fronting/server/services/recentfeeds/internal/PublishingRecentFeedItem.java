package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

import org.apache.http.Header;

/**
 * Represents a recent artifacts queue entry that carries a publishing link.
 * In this case recentLinkTo is the value that represents the URL of the publishing link.
 * 
 *
 */
public class PublishingRecentFeedItem extends ArtifactRecentFeedItem{

	String recentLinkTo;
	boolean isLink=false;
	
	/**
	 * Constructor
	 * 
	 * @param sRecentArtifact
	 * @param sRecentLinkTo
	 * @param sProjectURL
	 * @param OAuthConsumer
	 * @param OAuthAccessToken
	 * @param respHeaders
	 * @param additionalHeaders 
	 * @param deletedTimeStamp
	 */
	public PublishingRecentFeedItem(String sRecentArtifact, String sRecentLinkTo, String sProjectURL, OAuthConsumerProperties OAuthConsumer, OAuthAccessToken OAuthAccessToken, Header[] respHeaders, Map<String,String> additionalHeaders, String deletedTimeStamp) {
		// Always uses the constructor that takes a deletion timestamp. That timestamp may be null.
		super(sRecentArtifact, sProjectURL,  OAuthConsumer, OAuthAccessToken, respHeaders, additionalHeaders, deletedTimeStamp);
        this.recentLinkTo=sRecentLinkTo;
        isLink=true;
	}
	
	
	/**
	 * Returns the URL of the publishing link.
	 *  
	 */
	public String getLinkToUrl(){
		return this.recentLinkTo;
	}
	
	/**
	 * Returns true if this entry carries a publishing link.
	 * 
	 */
	public boolean isLink(){
		return isLink;
	}

}
