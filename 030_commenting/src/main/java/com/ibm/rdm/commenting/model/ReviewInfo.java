package com.ibm.rdm.commenting.model;

import java.util.Date;

/**
 * A review that comments were made in, as the comments list shows and filters by it.
 */
public class ReviewInfo {

	private final String uri;
	private final String name;
	private final Date startTimestamp;
	private final String status;

	/**
	 * @param uri the URL of the review resource
	 * @param name the name of the review
	 * @param startTimestamp when the review was started
	 * @param status the id of the review's status (see ClientSideReviewStatus)
	 */
	public ReviewInfo(String uri, String name, Date startTimestamp, String status) {
		// The Date is stored as given and not copied, so changes to it by the caller show through
		// here.
		this.uri = uri;
		this.name = name;
		this.startTimestamp = startTimestamp;
		this.status = status;
	}

	public String getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public Date getStartTimestamp() {
		return startTimestamp;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Shown by its name wherever the review is rendered as text. This is null when the name is
	 * null.
	 */
	public String toString() {
		return name;
	}
}
