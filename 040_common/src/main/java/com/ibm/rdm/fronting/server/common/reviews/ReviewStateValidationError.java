/*
 * Validation error for a change that the review's current state forbids, whose message names the
 * changed property, both values and that state.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;

import org.eclipse.osgi.util.NLS;

/**
 * Represents an invalid review state change 
 *
 */
public class ReviewStateValidationError extends StateChangeValidatonError {

	/**
	 * Review status text shown in the message, separate from the from and to values of the change.
	 */
	private String reviewState;
	
	public ReviewStateValidationError(String reviewState, String fromState, String toState, String propertyUri) {
		super(fromState, toState, propertyUri);
		this.reviewState = reviewState;
	}

	@Override
	public String getMessage() {
		// The changed property URI is first turned into a localized property name. The message is
		// then bound with that name, the from value, the to value and the review state, in that
		// order.
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(getChangedPropertyUri());
		return NLS.bind(CommonMessages.Error_Review_State_Change_Validation_Message, new String[] { nlsPropertyName, getFromState(), getToState(), reviewState });
	}
	
}
