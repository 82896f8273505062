/*
 * Produces the localized error text for a rejected participant result state change from the stored
 * from state, to state and changed property URI.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;

import org.eclipse.osgi.util.NLS;

public class ParticipantResultStateValidationError extends StateChangeValidatonError {

	public ParticipantResultStateValidationError(String fromState, String toState, String propertyUri) {
		super(fromState, toState, propertyUri);		
	}

	@Override
	public String getMessage() {
		// The property URI is mapped to its display name, then bound with the from and to states,
		// in that order, into the message template.
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(getChangedPropertyUri());
		return NLS.bind(CommonMessages.Error_Participant_Result_State_Change_Validation_Message, new String[] {nlsPropertyName, getFromState(), getToState()});
	}
}
