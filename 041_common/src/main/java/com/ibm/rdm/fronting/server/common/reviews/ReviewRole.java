/*
 * Maps the three roles a participant can hold in a review between their stored English strings,
 * the enum constants and localized labels from CommonMessages. getText returns the same string
 * parseString expects, so the two round-trip.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;

public enum ReviewRole {
	RequiredReviewer("Required Reviewer"),
	OptionalReviewer("Optional Reviewer"),
	Approver("Approver");
	
	private final String text;


	/**
	 * Exact, case-sensitive match on the spaced text. For example, "Required Reviewer" gives
	 * RequiredReviewer, but "RequiredReviewer" or null throws IllegalArgumentException.
	 */
	public static ReviewRole parseString(String reviewRole){
		if ("Required Reviewer".equals(reviewRole)){
			return ReviewRole.RequiredReviewer;
		} else if ("Optional Reviewer".equals(reviewRole)) {
			return ReviewRole.OptionalReviewer;
		} else if ("Approver".equals(reviewRole)) {
			return ReviewRole.Approver;
		} else {
			throw new IllegalArgumentException("The parameter " + reviewRole + " did not correspond to a known Review Role value");
		}
	}
	
	
	ReviewRole(String text){
		this.text=text;
	}
	
	public String getText() {
        return text;
    }
	
	public String getIl8nText(){
		return getIl8nText(this);
	}
	
	/**
	 * The branch order differs from the declaration order, but each constant has exactly one
	 * branch, so the order does not change the result.
	 */
	private static String getIl8nText(ReviewRole reviewRole){
		if (ReviewRole.Approver == reviewRole){
			return CommonMessages.Review_Role_Approver;
		} else if (ReviewRole.RequiredReviewer == reviewRole){
			return CommonMessages.Review_Role_Required_Reviewer;
		} else if (ReviewRole.OptionalReviewer == reviewRole){
			return CommonMessages.Review_Role_Optional_Reviewer;
		} else {
			throw new IllegalArgumentException("There is no Il8n text for " + reviewRole.name());
		}
	}
}
