package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.services.internal.IRecentFeedItem;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

import org.apache.http.Header;

/**
 * ArtifactRecentFeedItem. The class that represents the individual entries in the recent artifacts queue.
 * 
 *
 */
public class ArtifactRecentFeedItem implements IRecentFeedItem{
	
	private String recentArtifactURL;
	private String projectURL;
	private OAuthConsumerProperties consumer;
	private OAuthAccessToken accessToken;
	private boolean deleteArtifact=false;
	/**
	 * The header array is stored as given and returned as-is by getJfsRespHeaders, so callers
	 * share the same array.
	 */
	private Header[] jfsRespHeaders;
	private int failedAttempts=0;
	/**
	 * The map is kept by reference, so changes the caller makes afterwards are visible through
	 * getAdditionalHeaders. It may be null.
	 */
	private Map<String,String> additionalHeaders;
	private String deletedTimeStamp;
	
	/**
	 * Constructor
	 * 
	 * @param sRecentArtifact
	 * @param sProjectURL
	 * @param OAuthConsumer
	 * @param OAuthAccessToken
	 * @param respHeaders
	 * @param additionalHeaders 
	 */
	public ArtifactRecentFeedItem(String sRecentArtifact, String sProjectURL, OAuthConsumerProperties OAuthConsumer, OAuthAccessToken OAuthAccessToken, Header[] respHeaders, Map<String,String> additionalHeaders){
		this.recentArtifactURL=sRecentArtifact;
		this.projectURL=sProjectURL;
		this.consumer=OAuthConsumer;
		this.accessToken=OAuthAccessToken;
		this.jfsRespHeaders=respHeaders;
		this.additionalHeaders = additionalHeaders;
	}
	
	/**
	 * Constructor
	 * 
	 * @param sRecentArtifact
	 * @param sProjectURL
	 * @param OAuthConsumer
	 * @param OAuthAccessToken
	 * @param respHeaders
	 * @param additionalHeaders
	 * @param deletedTimeStamp 
	 */
	public ArtifactRecentFeedItem(String sRecentArtifact, String sProjectURL, OAuthConsumerProperties OAuthConsumer, OAuthAccessToken OAuthAccessToken, Header[] respHeaders, Map<String,String> additionalHeaders, String deletedTimeStamp){
		// Delegates to the base constructor, then records when the deletion happened. The other
		// constructor leaves this value null.
		this(sRecentArtifact, sProjectURL, OAuthConsumer, OAuthAccessToken, respHeaders, additionalHeaders);
		this.deletedTimeStamp=deletedTimeStamp;
	}	
	 
	/**
	 * Returns the exact URL of the entry
	 * 
	 */
	public String getFeedItemURL(){
		return recentArtifactURL;
	}
	
	/**
	 * Returns the project URL of the recent artifact
	 * 
	 */
	public String getProjectURL(){
		return projectURL;
	}
	
	/**
	 * Sets the projectURL
	 * 
	 */
	public void setProjectURL(String projectURL){
		// The project URL is the only identifying field that can change after construction.
		this.projectURL = projectURL;
	}
	
	/**
	 * Returns the OAuth Access token
	 * 
	 */
	public OAuthAccessToken getOAuthAccessToken(){
		return accessToken;
	}

	/**
	 * Returns the OAuth consumer properties
	 * 
	 */	
	public OAuthConsumerProperties getOAuthConsumer(){
		return consumer;
	}
	
	/**
	 * Returns true if the Artifacts were deleted in JFS 
	 */
	public boolean isDeleteArtifact() {
		return deleteArtifact;
	}
	
	/**
	 * Sets whether the artifact was deleted in JFS
	 * 
	 */
	public void setDeleteArtifact(boolean deleteArtifact) {
		this.deleteArtifact = deleteArtifact;
	}
	
	/**
	 * Returns the response headers returned from JFS
	 * 
	 * @return jfsRespHeaders
	 */
	@Override
	public Header[] getJfsRespHeaders() {
		return jfsRespHeaders;
	}
	
    /**
     * increments the number of failed attempts
     * 
     */
	public void incrementAttemptedCounter(){
		// This counter is not synchronized. FeedsConstants.RECENT_ARTIFACTS_MAXIMUM_RETRIES is the
		// retry cap meant for comparison against it.
		failedAttempts++;
	}
	
    /**
     * returns the number of failed attempts
     *  
     */	
	public int getFailedAttempts(){
		return failedAttempts;
	}

	@Override
	public Map<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}
	
	public String getDeletedTimeStamp() {
		return deletedTimeStamp;
	}
	
	public void setDeletedTimeStamp(String deletedTimeStamp) {
		this.deletedTimeStamp=deletedTimeStamp;
	}
}
