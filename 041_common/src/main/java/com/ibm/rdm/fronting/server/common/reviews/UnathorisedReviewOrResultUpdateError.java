package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;

import org.eclipse.osgi.util.NLS;

/**
 * Defines a Validation Error class that is used to return an appropriate error message regarding an unauthorised attempt to update 
 * an attribute of a ParticipantResult or artifact status
 * 
 *
 */
public class UnathorisedReviewOrResultUpdateError extends ValidationError {

	private String currentUserUrl;
	
	/**
	 * Built by the validator with the URL of the user whose update was refused.
	 */
	public UnathorisedReviewOrResultUpdateError(String currentUserUrl){
		this.currentUserUrl = currentUserUrl;
	}
	
	@Override
	public String getMessage() {
		// The URL is inserted as the first placeholder of the localised message, and the message
		// is formatted on each call.
		return NLS.bind(CommonMessages.Error_Unauthorized_Review_Update_Message, new String[]{currentUserUrl});
	}

}
