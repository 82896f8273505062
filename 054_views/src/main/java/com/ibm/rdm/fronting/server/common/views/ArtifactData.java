package com.ibm.rdm.fronting.server.common.views;

/**
 * The full content of one artifact fetched for a view: its representation as text and the ETag
 * it was served with (null when the response carried none).
 */
public class ArtifactData {

	/**
	 * Both fields stay null until set, and no value is checked.
	 */
	private String object;
	private String etag;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
