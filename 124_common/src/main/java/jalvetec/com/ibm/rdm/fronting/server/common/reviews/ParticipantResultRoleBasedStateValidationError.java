package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;

/**
 * Represents state chane validation error where the current reviewer
 * does not have a Review Role that allows them to change the status of
 * a a Participant Result Resoruce in Review and Approval.
 *
 */
public class ParticipantResultRoleBasedStateValidationError extends ParticipantResultStateValidationError {
		
		/**
		 * The role named in the message as the one that lacks permission.
		 */
		private ReviewRole reviewRole = null;
		
		public ParticipantResultRoleBasedStateValidationError(ReviewRole reviewRole, String fromState, String toState, String propertyUri) {
			super(fromState, toState, propertyUri);
			this.reviewRole = reviewRole;
		}
		
		/**
		 * Message arguments are property name, from state, to state, then role text. A null role
		 * throws here.
		 */
		public String getMessage(){
			String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(getChangedPropertyUri());
			String msg =
				NLS.bind(
						CommonMessages.Error_Participant_Result_Role_Based_State_Change_Validation_Message,
						new String[]{nlsPropertyName, getFromState(), getToState(), reviewRole.getText()});
			return msg;
		}

}
