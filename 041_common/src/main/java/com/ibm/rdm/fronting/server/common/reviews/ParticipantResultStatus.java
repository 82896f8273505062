/*
 * Converts between the fixed English strings that store a participant's result status and the enum
 * constants, and maps each constant to a localized label from CommonMessages. The text given to
 * each constant is exactly the string parseString accepts, so parseString(s.getText()) returns s
 * for every constant. Use getText for stored values and getIl8nText only for display.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;

public enum ParticipantResultStatus {
	NotStarted("Not Started"),
	InProgress("In Progress"),
	Reviewed("Reviewed"),
	Approved("Approved"),
	Disapproved("Disapproved"),
	Abstained("Abstained"),
	Finalised("Finalised");
	
	private final String text;
	
	/**
	 * Matching is exact and case-sensitive on the spaced text, not the constant name. For example,
	 * "In Progress" gives InProgress, while "InProgress", "in progress" or null fall through to
	 * the IllegalArgumentException. The spelling "Finalised" is accepted here and "Finalized" is
	 * not.
	 */
	public static ParticipantResultStatus parseString(String participantResultString){
		if ("Not Started".equals(participantResultString)){
			return ParticipantResultStatus.NotStarted;
		} else if ("In Progress".equals(participantResultString)) {
			return ParticipantResultStatus.InProgress;
		} else if ("Reviewed".equals(participantResultString)){
			return ParticipantResultStatus.Reviewed;
		} else if ("Approved".equals(participantResultString)) {
			return ParticipantResultStatus.Approved;
		} else if ("Disapproved".equals(participantResultString)){
			return ParticipantResultStatus.Disapproved;
		} else if ("Abstained".equals(participantResultString)){
			return ParticipantResultStatus.Abstained;
		} else if ("Finalised".equals(participantResultString)){
			return ParticipantResultStatus.Finalised;
		} else {
			throw new IllegalArgumentException("The parameter " + participantResultString + " did not correspond to a known Participant Result Status value");
		}
	}
	
	public String getIl8nText(){
		return getIl8nText(this);
	}
	
	/**
	 * Reached only through the instance method with this, so status is not null here. Each
	 * constant has its own branch, so only a constant added without a branch would reach the
	 * exception.
	 */
	private static String getIl8nText(ParticipantResultStatus status){
		if (ParticipantResultStatus.NotStarted == status){
			return CommonMessages.Participant_Result_Status_NotStarted;
		} else if (ParticipantResultStatus.InProgress == status){
			return CommonMessages.Participant_Result_Status_InProgress;
		} else if (ParticipantResultStatus.Reviewed == status){
			return CommonMessages.Participant_Result_Status_Reviewed;
		} else if (ParticipantResultStatus.Approved == status){
			return CommonMessages.Participant_Result_Status_Approved;
		} else if (ParticipantResultStatus.Disapproved == status){
			return CommonMessages.Participant_Result_Status_Disapproved;
		} else if (ParticipantResultStatus.Abstained == status){
			return CommonMessages.Participant_Result_Status_Abstained;
		} else if (ParticipantResultStatus.Finalised == status){
			return CommonMessages.Participant_Result_Status_Finalised;
		} else {
			throw new IllegalArgumentException("The parameter " + status.getText() + " did not correspond to a known Participant Result Status value");
		}
	}
	
	ParticipantResultStatus(String text) {
        this.text=text;
    }
     
    public String getText() { 
        return this.text; 
    }
}
