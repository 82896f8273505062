/*
 * Represents the five lifecycle states of a review and converts between the stored English
 * strings, the enum constants and localized labels. ReviewChangeValidator parses both the stored
 * status and the from and to values of a status change through parseString, and keys its
 * allowed-transition table on these constants, so each stored string must match one text exactly.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;

import org.eclipse.osgi.util.NLS;

public enum ReviewStatus {
	Draft("Draft"),
	Started("Started"),
	Paused("Paused"),
	Complete("Complete"),
	Finalized("Finalized");

	private final String text;
	
	/**
	 * Unlike the other review enums, an unknown or null string produces a localized message, built
	 * by NLS.bind from Review_Status_Unknown with the bad value inserted. The spelling here is
	 * "Finalized", not the "Finalised" used by ParticipantResultStatus.
	 */
	public static ReviewStatus parseString(String reviewStatusString){
		if ("Draft".equals(reviewStatusString)){
			return ReviewStatus.Draft;
		} else if ("Started".equals(reviewStatusString)) {
			return ReviewStatus.Started;
		} else if ("Paused".equals(reviewStatusString)){
			return ReviewStatus.Paused;
		} else if ("Complete".equals(reviewStatusString)) {
			return ReviewStatus.Complete;
		} else if ("Finalized".equals(reviewStatusString)){
			return ReviewStatus.Finalized;
		} else {
			String msg = NLS.bind(CommonMessages.Review_Status_Unknown, new String[]{reviewStatusString});
			throw new IllegalArgumentException(msg);
		}
	}
	
	public String getIl8nText(){
		return getIl8nText(this);
	}
	
	private static String getIl8nText(ReviewStatus reviewStatus){
		if (ReviewStatus.Draft == reviewStatus){
			return CommonMessages.Review_Status_Draft;
		} else if (ReviewStatus.Started == reviewStatus){
			return CommonMessages.Review_Status_Started;
		} else if (ReviewStatus.Paused == reviewStatus){
			return CommonMessages.Review_Status_Paused;
		} else if (ReviewStatus.Complete == reviewStatus){
			return CommonMessages.Review_Status_Complete;
		} else if (ReviewStatus.Finalized == reviewStatus){
			return CommonMessages.Review_Status_Finalized;
		} else {
			String msg = NLS.bind(CommonMessages.Review_Status_Unknown, new String[]{reviewStatus.getText()});
			throw new IllegalArgumentException(msg);
		}
	}
	
	
	ReviewStatus(String text) {
        this.text=text;
    }
     
    public String getText() { 
        return this.text; 
    }
}
