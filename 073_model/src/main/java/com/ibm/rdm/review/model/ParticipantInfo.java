/*
 * Describes one review participant: user id, user name, role type and a done flag. Only setType
 * notifies the review, with ReviewProperties.PARTIPCANTS; the id, name and done setters change
 * state silently.
 */
package com.ibm.rdm.review.model;

public class ParticipantInfo {
	private ParticipantType type;
	private String userId;
	private String userName;
	private boolean done;
	private ClientSideReview review;
	
	public ParticipantInfo(ClientSideReview review){
		this.review = review;
	}
	
	public ParticipantType getType() {
		return type;
	}
	public void setType(ParticipantType type) {
		this.type = type;
		review.notify(ReviewProperties.PARTIPCANTS);
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
		
	}
	public String getUserName() {
		return userName;
	}
	
	/**
	 * Gives the user id, a space and the type's label, for example "u1 Approver". A null id prints
	 * "null", but the type must be set first.
	 */
	@Override
	public String toString(){
		return new StringBuilder(String.valueOf(getUserId())).append(' ').append(getType().getDisplayText()).toString();
	}

	public void setDone(boolean done) {
	    this.done = done;
	}
	
	public boolean isDone(){
	    return done;
	}
}
