/*
 * Lists the statuses a participant result can hold, each paired with the display text that is
 * stored and compared, and converts that text back into a constant.
 */
package com.ibm.rdm.fronting.server.common.reviews;

public enum ParticipantResultStatus {

	NotStarted("Not Started"),
	InProgress("In Progress"),
	Reviewed("Reviewed"),
	Approved("Approved"),
	Disapproved("Disapproved"),
	Abstained("Abstained"),
	Finalised("Finalised");
	
	public static ParticipantResultStatus parseString(String participantResultString)
	{
		// Matching is exact and case-sensitive against getText, so "Not Started" gives NotStarted,
		// while "NotStarted", "not started" or null match nothing and end in the
		// IllegalArgumentException.
		if (NotStarted.getText().equals(participantResultString))
				return NotStarted;
		else if (InProgress.getText().equals(participantResultString))
				return InProgress;
		else if (Reviewed.getText().equals(participantResultString))
		return Reviewed;
		else if (Approved.getText().equals(participantResultString))
				return Approved;
		else if (Disapproved.getText().equals(participantResultString))
				return Disapproved;
		else if (Abstained.getText().equals(participantResultString))
				return Abstained;		
		else if (Finalised.getText().equals(participantResultString))
			return Finalised;
		else
				throw new IllegalArgumentException("The parameter " + participantResultString + " did not correspond to a known Participant Result Status value");		
	}

	private ParticipantResultStatus(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	private final String text;

}
