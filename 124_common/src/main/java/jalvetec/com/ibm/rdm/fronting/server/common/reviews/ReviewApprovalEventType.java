/*
 * Kinds of Review and Approval events, with Unknown as the catch-all.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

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
