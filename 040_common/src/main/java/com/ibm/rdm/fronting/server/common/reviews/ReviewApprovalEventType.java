/*
 * Names the kinds of event that review approval changes are sorted into, plus an Unknown value.
 */
package com.ibm.rdm.fronting.server.common.reviews;

public enum ReviewApprovalEventType {

	ParticipantAdded, 
	ParticipantRemoved,
	ParticipantResultChanged,
	ParticipantReviewRoleChanged, 
	ReviewArtifactAdded, 
	ReviewArtifactRemoved,
	ReviewStarted,
	ReviewPropertyAdded, 
	ReviewPropertyChanged, 
	Unknown
}
