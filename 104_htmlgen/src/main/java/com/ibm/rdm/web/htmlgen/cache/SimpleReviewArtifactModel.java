package com.ibm.rdm.web.htmlgen.cache;

import java.net.URL;

/**
 * A SimpleArtifactModel that is cognizant of its review
 * origin. 
 */
public class SimpleReviewArtifactModel extends SimpleArtifactModel {

	/**
	 * Stays 0 when built with the two-argument constructor, so any positive review start time
	 * makes such a cached model look stale.
	 */
	private long reviewTimestamp;

	public SimpleReviewArtifactModel(URL artifactURL, String revisionNumber) {
		super(artifactURL, revisionNumber);
	}
	
	/**
	 * The timestamp is in milliseconds, matching Date.getTime() of the review start.
	 */
	public SimpleReviewArtifactModel(URL artifactURL, String revisionNumber, long reviewTimestamp) {
		super(artifactURL, revisionNumber);
		this.reviewTimestamp = reviewTimestamp;
	}

	/** 
	 * Returns the timestamp of the review when this model
	 * was built, or 0 if none was set.
	 */
	public long getReviewTimestamp() {
		return reviewTimestamp;
	}
	
	/** 
	 * Sets the timestamp of the review when this model
	 * was built
	 */
	public void setReviewTimestamp(long reviewTimestamp) {
		this.reviewTimestamp = reviewTimestamp;
	}


}
