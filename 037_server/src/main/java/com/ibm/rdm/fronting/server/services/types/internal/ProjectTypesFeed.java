/*
 * Holds one result for a project's types feed: the serialized bytes, the parsed model, the etag
 * and the last-modified date. Two flags record whether the feed was not modified and whether it
 * came from a cache. Instances are created only within this package.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.Date;

public class ProjectTypesFeed {
	private Model feedModel;
	private byte[] feedBytes;
	private String etag;
	private boolean isNotModifed;
	private boolean isCacheHit;
	private Date lastModified;

	/**
	 * Every object argument is required and a null throws IllegalArgumentException, so none of the
	 * getters returns null.
	 */
	ProjectTypesFeed(boolean isNotModifed, boolean isCacheHit, Date lastModified, byte[] feedBytes, Model feedModel, String etag) {
		if(feedBytes == null) {
			throw new IllegalArgumentException("Argument feedBytes must not be null.");
		}
		if(etag == null) {
			throw new IllegalArgumentException("Argument etag must not be null.");
		}
		if(lastModified == null) {
			throw new IllegalArgumentException("Argument lastModified must not be null.");
		}
		if(feedModel == null) {
			throw new IllegalArgumentException("Argument feedModel must not be null.");
		}
		this.isNotModifed = isNotModifed;
		this.isCacheHit = isCacheHit;
		this.etag = etag;
		this.feedBytes = feedBytes;
		this.lastModified = lastModified;
		this.feedModel = feedModel;
	}

	/**
	 * Returns the stored array itself, so a caller that writes to it changes this feed.
	 */
	public byte[] getFeedBytes() {
		return feedBytes;
	}

	public String getEtag() {
		return etag;
	}

	public boolean isNotModifed() {
		return isNotModifed;
	}

	public boolean isCacheHit() {
		return isCacheHit;
	}

	public Date getLastModified() {
		return lastModified;
	}
	
	public Model getFeedModel() {
		return feedModel;
	}
}
