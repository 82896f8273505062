/*
 * Holds one fetched feed response: its body as a string, its ETag, its headers and its status
 * line, as passed to the constructor. Every field except the status line can be replaced after
 * construction.
 */
package com.ibm.rdm.fronting.server.cache.recentfeeds;

import org.apache.http.Header;
import org.apache.http.StatusLine;

public class RecentFeedsContent {

    private String resourceContent;  //Full content of the resource
    private Header[] resourceHeaders; //Headers of the resource
    private String eTag;
    private StatusLine statusLine;

    /**
     * No argument is checked, so any field may be null.
     */
    public RecentFeedsContent(String resourceContent, String eTag, Header[] resourceHeaders, StatusLine statusLine) {
		this.resourceContent = resourceContent;
		this.eTag = eTag;
		this.resourceHeaders = resourceHeaders;
		this.statusLine = statusLine;
	}

	public String getResourceContent() {
		return resourceContent;
	}

	public void setResourceContent(String resourceContent) {
		this.resourceContent = resourceContent;
	}

	public Header[] getResourceHeaders() {
		return resourceHeaders;
	}

	public void setResourceHeaders(Header[] resourceHeaders) {
		this.resourceHeaders = resourceHeaders;
	}

	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * @return status line
	 */
	public StatusLine getStatusLine() {
		return statusLine;
	}


}
