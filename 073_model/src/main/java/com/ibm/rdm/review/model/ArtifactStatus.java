/*
 * Maps each per-artifact review status to a server id and a localized display label, and converts
 * either form back into a constant.
 */
package com.ibm.rdm.review.model;

import com.ibm.rdm.fronting.server.common.reviews.ParticipantResultStatus;

public enum ArtifactStatus {
    	
    	/**
    	 * Most ids are taken from ParticipantResultStatus texts, but Abstained uses a literal id.
    	 */
    	Approved(ParticipantResultStatus.Approved.getText(),Messages.Approved), //$NON-NLS-1$
    	Disapproved(ParticipantResultStatus.Disapproved.getText(), Messages.Disapproved), //$NON-NLS-1$
    	Abstained("Abstained", Messages.Abstained), //$NON-NLS-1$
    	Reviewed(ParticipantResultStatus.Reviewed.getText(), Messages.Reviewed), //$NON-NLS-1$ 
    	InProgress(ParticipantResultStatus.InProgress.getText(), Messages.In_Progress), //$NON-NLS-1$  
    	NotStarted(ParticipantResultStatus.NotStarted.getText(), Messages.Not_Started); //$NON-NLS-1$   

    	
        private String id;
    	private String displayText;


    	private ArtifactStatus(String id, String displayText){
    		this.id = id;
    		this.displayText = displayText;	
    	}
    	
    	public String getId(){
    		return this.id;
    	}
    	
        public String getDisplayText() {
            return displayText;
        }
        
        /**
         * Checks Approved, Reviewed, Disapproved, Abstained and NotStarted in that order. Any
         * other input falls to InProgress, including an unknown or null id and InProgress's own
         * id, so this never returns null.
         */
        public static ArtifactStatus findByID(String id){
        	if (Approved.getId().equals(id)) return Approved;
        	else if (Reviewed.getId().equals(id)) {
        		return Reviewed;
        	}
        	else if (Disapproved.getId().equals(id)) return Disapproved;
        	else if (Abstained.getId().equals(id)) return Abstained;
        	else if (NotStarted.getId().equals(id)) return NotStarted;
        	//fallback for any unmatched id
        	return InProgress;
        }
        
        /**
         * Uses the same order and fallback over the display labels. Because the labels come from
         * the message bundle, text in another locale or with different wording resolves to
         * InProgress.
         */
        public static ArtifactStatus findByDisplayText(String displayText){
        	if (Approved.getDisplayText().equals(displayText)) return Approved;
        	else if (Reviewed.getDisplayText().equals(displayText)) {
        		return Reviewed;
        	}
        	else if (Disapproved.getDisplayText().equals(displayText)) return Disapproved;
        	else if (Abstained.getDisplayText().equals(displayText)) return Abstained;
        	else if (NotStarted.getDisplayText().equals(displayText)) return NotStarted;
        	//fallback for any unmatched text
        	return InProgress;
        }
    }
