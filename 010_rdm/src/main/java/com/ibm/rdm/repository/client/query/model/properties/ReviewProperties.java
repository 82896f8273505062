package com.ibm.rdm.repository.client.query.model.properties;

import com.ibm.rdm.repository.client.query.model.QueryNamespace;

import java.util.Date;

/**
 * The properties of a review resource, by the predicates the server keeps reviews in.
 */
public class ReviewProperties {

	/**
	 * Only constants live here, so no instance is ever made; the review properties are the static
	 * fields below.
	 */
	private ReviewProperties() {
	}

	/**
	 * The namespace of the review predicates.
	 */
	public static final QueryNamespace REVIEWS = new QueryNamespace("rrmReview", "http://www.ibm.com/xmlns/rrm/reviews/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * When the review was started.
	 */
	public static final QueryProperty<Date> REVIEWTIMESTAMP_PROPERTY = new ResourceProperties.DateProperty(REVIEWS, "reviewTimestamp"); //$NON-NLS-1$

	/**
	 * The id of the review's status (Draft, Started, Paused, ...).
	 */
	public static final QueryProperty<String> STATUS_PROPERTY = new QueryProperty<String>(REVIEWS, "reviewStatus"); //$NON-NLS-1$
}
