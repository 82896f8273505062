/*
 * Validation error reporting that a resource lacks an expected property.
 */
package com.ibm.rdm.fronting.server.common.validation;

import com.ibm.rdm.fronting.server.common.CommonMessages;

import org.eclipse.osgi.util.NLS;

public class ExpectedPropertyValidatonError extends ValidationError {
	
	private String associatedResourceUrl;
	private String expectedPropertyUrl;
		
	public ExpectedPropertyValidatonError(String resourceUrl, String expectedPropertyUrl) {		
		this.associatedResourceUrl = resourceUrl;	
		this.expectedPropertyUrl = expectedPropertyUrl;			
	}

	@Override
	public String getMessage() {
		// NLS.bind fills the message's {0} with the expected property URL and {1} with the
		// resource URL; toString returns the same text.
		return NLS.bind(CommonMessages.Error_Expected_Property_Message,new String[]{expectedPropertyUrl,associatedResourceUrl});		
	}	
	
	public String toString() {
		return getMessage();
	}
	
	public String getAssociatedResourceUrl() {
		return associatedResourceUrl;
	}
	
	public String getExpectedProperyUrl() {
		return expectedPropertyUrl;
	}
}
