/*
 * Adds the user's review role to a participant-result state error, so that its message also names
 * the role for which the from-to change is not allowed.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;

import org.eclipse.osgi.util.NLS;

public class ParticipantResultRoleBasedStateValidationError extends ParticipantResultStateValidationError {

	private ReviewRole reviewRole = null;
	
	public ParticipantResultRoleBasedStateValidationError( ReviewRole reviewRole, String fromState, String toState,
			String propertyUri ) {
		
		super(fromState, toState, propertyUri);
		
		this.reviewRole = reviewRole;
	}

	@Override
	public String getMessage() {
		// The message fills in the property's localized name, the from and to states, and then the
		// role's text. reviewRole must not be null, because getIl8nText is called on it.
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty( getChangedPropertyUri() );
		return NLS.bind(CommonMessages.Error_Participant_Result_Role_Based_State_Change_Validation_Message,
			new String[] { nlsPropertyName, getFromState(), getToState(), reviewRole.getIl8nText() }
		);
	}
}
