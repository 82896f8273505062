package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;

/**
 * Represents a validation error where a user performed a particular
 * change to the status of a Participant Result Resource that is not allowed.
 */
public class ParticipantResultStateValidationError extends StateChangeValidatonError {

	public ParticipantResultStateValidationError(String fromState, String toState, String propertyUri) {
		super(fromState, toState, propertyUri);
	}

	/**
	 * Arguments are the localised property name, then the from and to states.
	 */
	public String getMessage(){
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(getChangedPropertyUri());
		String msg =
			NLS.bind(
					CommonMessages.Error_Participant_Result_State_Change_Validation_Message,
					new String[]{nlsPropertyName, getFromState(), getToState()});
		return msg;
	}
}
