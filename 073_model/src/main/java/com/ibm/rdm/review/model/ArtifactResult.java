/*
 * Pairs one artifact with a participant's status for it and records who overrode that status. A
 * new result starts at NotStarted.
 */
package com.ibm.rdm.review.model;

public class ArtifactResult {
    private ArtifactInfo artifact;
    private ArtifactStatus status;
    private String overriddenBy;
    private ClientSideReview review;
    
    public ArtifactResult(ArtifactInfo artifact, ClientSideReview review){
    	this.artifact = artifact;
    	this.review = review;
    	this.status = ArtifactStatus.NotStarted;
    }
    
    public ArtifactInfo getArtifact() {
        return artifact;
    }
    
	/**
	 * Fires ReviewProperties.RESULTS on the review, whereas setOverridenBy changes its value
	 * silently.
	 */
	public void setStatus(ArtifactStatus status) {
		this.status = status;
		review.notify(ReviewProperties.RESULTS);
	}

    public ArtifactStatus getStatus() {
        return status;
    }
  
    public String getOverriddenBy(){
    	return overriddenBy;
    }
    
    public void setOverridenBy(String userId){
    	overriddenBy = userId;
    }

}
