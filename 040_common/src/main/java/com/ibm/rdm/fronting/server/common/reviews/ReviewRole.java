/*
 * The three participant roles in a review, each paired with the display text used to read and
 * write it.
 */
package com.ibm.rdm.fronting.server.common.reviews;

/**
 * Enumeration of review roles
 *
 */
public enum ReviewRole {

	RequiredReviewer("Required Reviewer"),
	OptionalReviewer("Optional Reviewer"),
	Approver("Approver");

	private final String text;

	/**
	 * Accepts only the exact, case-sensitive display texts. Any other string, including null,
	 * throws IllegalArgumentException instead of returning null.
	 */
	public static ReviewRole parseString(String reviewRole) {
		ReviewRole role = null;
		if ("Required Reviewer".equals(reviewRole)) {
			role = ReviewRole.RequiredReviewer;
		} else if ("Optional Reviewer".equals(reviewRole)) {
			role = ReviewRole.OptionalReviewer;
		} else if ("Approver".equals(reviewRole)) {
			role = ReviewRole.Approver;
		} else {
			throw new IllegalArgumentException("The parameter " + reviewRole + " did not correspond to a known Review Role value");
		}
		return role;
	}
	
	private ReviewRole(final String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

}
