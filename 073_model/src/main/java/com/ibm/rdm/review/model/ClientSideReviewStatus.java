/*
 * Maps each review-level status to a server ReviewStatus text and a localized label, with lookups
 * from either form.
 */
package com.ibm.rdm.review.model;

import com.ibm.rdm.fronting.server.common.reviews.ReviewStatus;

public enum ClientSideReviewStatus {

	Draft(ReviewStatus.Draft.getText(), Messages.Draft),
	Started(ReviewStatus.Started.getText(), Messages.Started),
	Paused(ReviewStatus.Paused.getText(), Messages.Paused),
	/**
	 * Complete shows the Messages.Reviewed label rather than a label of its own, so
	 * findByDisplayText given that text returns Complete.
	 */
	Complete(ReviewStatus.Complete.getText(), Messages.Reviewed),
	Finalized(ReviewStatus.Finalized.getText(), Messages.Finalized);
	
	private final String id;
	private final String displayText;

	private ClientSideReviewStatus(String id, String displayText){
		this.id = id;
		this.displayText = displayText;
	}
	
	public String getId() {
		return id;
	}
	
    public String getDisplayText() {
        return displayText;
    }

    /**
     * Unlike the ArtifactStatus lookups, both finders here return null when nothing matches, so
     * callers must handle null.
     */
    public static ClientSideReviewStatus findByDisplayText(String name){
    	if (Draft.getDisplayText().equals(name)) return Draft;
    	if (Started.getDisplayText().equals(name)) return Started;
    	if (Paused.getDisplayText().equals(name)) return Paused;
    	if (Complete.getDisplayText().equals(name)) return Complete;
    	if (Finalized.getDisplayText().equals(name)) return Finalized;
    	return null;
    }
    
    
    public static ClientSideReviewStatus findByID(String id){
    	if (Draft.getId().equals(id)) return Draft;
    	if (Started.getId().equals(id)) return Started;
    	if (Paused.getId().equals(id)) return Paused;
    	if (Complete.getId().equals(id)) return Complete;
    	if (Finalized.getId().equals(id)) return Finalized;
    	return null;
    }
}
