package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import org.eclipse.osgi.util.NLS;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.validation.StateChangeValidatonError;

/**
 * Represents an error in the validation of a Review State change
 */
public class ReviewStateValidationError extends StateChangeValidatonError {

	private String reviewState;
	
	public ReviewStateValidationError(String reviewState, String fromState, String toState, String propertyUri) {
		super(fromState, toState, propertyUri);
		this.reviewState = reviewState;
	}
	
	/**
	 * Builds the error message from the changed property name, the from and to values
	 * and the review state
	 */
	@Override
	public String getMessage() {
		// Message arguments in order: localized property name, from value, to value, then the
		// review state the rule was checked against.
		String nlsPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(getChangedPropertyUri());
		
		return NLS.bind(CommonMessages.Error_Review_State_Change_Validation_Message, new String[] {nlsPropertyName, getFromState(), getToState(), reviewState});
	}
}
