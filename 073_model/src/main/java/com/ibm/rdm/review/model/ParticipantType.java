/*
 * Lists the three review roles, each pairing a server ReviewRole text with a localized label.
 */
package com.ibm.rdm.review.model;

import com.ibm.rdm.fronting.server.common.reviews.ReviewRole;

public enum ParticipantType {
	
	Approver(ReviewRole.Approver.getText(), Messages.Approver),
	/**
	 * Reviewer stands for the server's RequiredReviewer role.
	 */
	Reviewer(ReviewRole.RequiredReviewer.getText(), Messages.Reviewer),
	OptionalReviewer(ReviewRole.OptionalReviewer.getText(), Messages.Optional_Reviewer);
	
	
	private final String id;
	private final String displayText;
	
	private ParticipantType(String id, String displayText){
		this.id = id;
		this.displayText = displayText;
	}

	public String getDisplayText(){
		return displayText;
	}
	
	public String getId(){
		return id;
	}

	
	/**
	 * Both finders test each constant in declaration order and return null for an unknown or null
	 * input, so callers must check the result.
	 */
	public static ParticipantType findTypeByID(String id){
		if (Approver.getId().equals(id)) return Approver;
		if (Reviewer.getId().equals(id)) return Reviewer;
		if (OptionalReviewer.getId().equals(id)) return OptionalReviewer;
		return null;
	}
	
	public static ParticipantType findTypeByDisplayText(String displayText){
		if (Approver.getDisplayText().equals(displayText)) return Approver;
		if (Reviewer.getDisplayText().equals(displayText)) return Reviewer;
		if (OptionalReviewer.getDisplayText().equals(displayText)) return OptionalReviewer;
		return null;
	}
	
	/**
	 * Returns the localized label, so string conversion shows that text instead of the constant
	 * name.
	 */
	@Override
	public String toString(){
		return getDisplayText();
	}
	
}
