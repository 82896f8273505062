/*
 * Maps a review property URI to a localized label for a changed property. The URI is compared with
 * each RRMReviews term's URI in turn, and the first match's message is returned. A URI that
 * matches none of them falls back to the "not set" message. The input must be non-null, because
 * equals is called on it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

public class NLSReviewApprovalPropertyMap {

	
	public static String getNLSMessageForChangedProperty(String property) {
		// This default is what callers get for any property URI not listed below.
		String result = CommonMessages.Review_Property_NotSet;
		if(property.equals(RRMReviews.reviewDueDate.getURI())) {
			// No arguments are bound, so NLS.bind only applies its pattern formatting to the
			// message text before returning it.
			result = NLS.bind(CommonMessages.Review_Property_DueDate, new String[]{});
		}
		else if(property.equals(RRMReviews.participantResultStatus.getURI())) {
			result = NLS.bind(CommonMessages.Result_Property_Participant_Result_Status, new String[]{});
		}
		else if(property.equals(RRMReviews.hasArtifactReview.getURI())) {
			result = NLS.bind(CommonMessages.Review_Property_Has_Artifact_Review, new String[]{});
		}
		else if(property.equals(RRMReviews.hasParticipant.getURI())) {
			result = NLS.bind(CommonMessages.Review_Property_Has_ParticipantResult, new String[]{});
		}
		else if(property.equals(RRMReviews.reviewInstructions.getURI())) {
			result = NLS.bind(CommonMessages.Review_Property_Instruction, new String[]{});
		}
		else if(property.equals(RRMReviews.reviewRole.getURI())) {
			result = NLS.bind(CommonMessages.Review_Property_Review_Role, new String[]{});
		}
		else if(property.equals(RRMReviews.reviewStatus.getURI())) {
			result = NLS.bind(CommonMessages.Review_Property_Review_Status, new String[]{});
		}
		else if(property.equals(RRMReviews.isDone.getURI())) {
			result = NLS.bind(CommonMessages.Result_Property_Is_Done, new String[]{});
		}
		else if(property.equals(RRMReviews.artifactId.getURI())) {
			// This label is returned as is, without going through NLS.bind.
			result = CommonMessages.Review_Property_Artifact_Id;
		}
		return result;
	}
}
