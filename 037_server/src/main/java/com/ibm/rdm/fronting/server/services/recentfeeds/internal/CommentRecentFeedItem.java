/*
 * Holds one queued change to the recent-comments feed: the comment URL with any query string
 * dropped, the owning project URL, OAuth consumer and token, response headers, extra request
 * headers, and a flag marking a deletion. CommentsRecentFeedsWorker reads the project URL, comment
 * URL, delete flag and additional headers while it processes a queued item; a null project URL
 * makes the worker look the project up from the comment.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.services.internal.IRecentFeedItem;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.Map;

import org.apache.http.Header;

public class CommentRecentFeedItem implements IRecentFeedItem {

	private String recentCommentURL;
	private String projectURL;
	private OAuthConsumerProperties consumer;
	private OAuthAccessToken accessToken;
	/**
	 * Defaults to false, so an item counts as an add or update unless setDeleteComment(true) is
	 * called; the worker reads it when a run processes the item.
	 */
	private boolean deleteComment;
	private Header[] jfsRespHeaders;
	private Map<String, String> additionalHeaders;

	/**
	 * Stores every argument as given except the comment URL; the header array and map are kept by
	 * reference, not copied.
	 */
	public CommentRecentFeedItem(String sRecentComment, String sProjectURL,
			OAuthConsumerProperties OAuthConsumer,
			OAuthAccessToken OAuthAccessToken, Header[] respHeaders,
			Map<String, String> additionalHeaders) {
		// Only the part before the first '?' is kept, e.g. "a/b?x=1" becomes "a/b"; a URL without
		// '?' is kept whole, and a null comment URL throws NullPointerException at indexOf.
		String sRecentCommentUri = sRecentComment;
		//need to get just the uri with out the query params
		if(sRecentCommentUri.indexOf("?")>-1){
			sRecentCommentUri=sRecentCommentUri.substring(0,sRecentCommentUri.indexOf("?"));
		}
		recentCommentURL = sRecentCommentUri;
		projectURL = sProjectURL;
		consumer = OAuthConsumer;
		accessToken = OAuthAccessToken;
		this.jfsRespHeaders = respHeaders;
		this.additionalHeaders =additionalHeaders;
	}

	/**
	 * @return the recentCommentURL
	 */
	public String getFeedItemURL() {
		// The trimmed URL is the key the worker uses to skip duplicate adds and to build and match
		// the entry's self link.
		return recentCommentURL;
	}

	/**
	 * @return the projectURL
	 */
	public String getProjectURL() {
		return projectURL;
	}

	/**
	 * @return the accessToken
	 */
	public OAuthAccessToken getOAuthAccessToken() {
		return accessToken;
	}

	/**
	 * @return the consumer
	 */
	public OAuthConsumerProperties getOAuthConsumer() {
		return consumer;
	}

	/**
	 * @return the deleteComment
	 */
	public boolean isDeleteComment() {
		return deleteComment;
	}

	/**
	 * @param deleteComment
	 *            the deleteComment to set
	 */
	public void setDeleteComment(boolean deleteComment) {
		this.deleteComment = deleteComment;
	}

	/**
	 * @return the jfsRespHeaders
	 */
	public Header[] getJfsRespHeaders() {
		return jfsRespHeaders;
	}

	/**
	 * @return the additionalHeaders
	 */
	public Map<String, String> getAdditionalHeaders() {
		return additionalHeaders;
	}


}
