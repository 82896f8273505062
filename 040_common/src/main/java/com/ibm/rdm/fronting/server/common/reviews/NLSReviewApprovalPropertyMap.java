/*
 * Maps a review or participant-result property URI to the localised label that names that
 * property. It compares the URI string against each known vocabulary property in turn and falls
 * back to a not-set label when none matches.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

import org.eclipse.osgi.util.NLS;

public class NLSReviewApprovalPropertyMap {

	/**
	 * propertyUri must be non-null, because equals is called on it. Matching is exact string
	 * equality, so a URI that differs only in case or in trailing characters gets the not-set
	 * label.
	 */
	public static String getNLSMessageForChangedProperty(String propertyUri) {
		String nlsPropertyName = CommonMessages.Review_Property_NotSet;
		
		if (propertyUri.equals(RRMReviews.reviewDueDate.getURI())) {
			// Every matched label except the artifact id one goes through NLS.bind with an empty
			// argument array before being returned.
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_DueDate, new String[0]);
		} else if (propertyUri.equals(RRMReviews.participantResultStatus.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Result_Property_Participant_Result_Status, new String[0]);
		} else if (propertyUri.equals(RRMReviews.hasArtifactReview.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_Has_Artifact_Review, new String[0]);
		} else if (propertyUri.equals(RRMReviews.hasParticipant.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_Has_ParticipantResult, new String[0]);
		} else if (propertyUri.equals(RRMReviews.reviewInstructions.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_Instruction, new String[0]);
		} else if (propertyUri.equals(RRMReviews.reviewRole.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_Review_Role, new String[0]);
		} else if (propertyUri.equals(RRMReviews.reviewStatus.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Review_Property_Review_Status, new String[0]);
		} else if (propertyUri.equals(RRMReviews.isDone.getURI())) {
			nlsPropertyName = NLS.bind(CommonMessages.Result_Property_Is_Done, new String[0]);
		} else if (propertyUri.equals(RRMReviews.artifactId.getURI())) {
			nlsPropertyName = CommonMessages.Review_Property_Artifact_Id;
		}		

		return nlsPropertyName;
	}

}
