package com.ibm.rdm.fronting.server.services.requirements.internal.validation;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;

/**
 * An error found while validating a requirement or a change to it; it carries a fixed message.
 */
public class RequirementValidationError extends ValidationError {

	private String errorMessage;

	/**
	 * getMessage returns the text exactly as given, null included.
	 */
	public RequirementValidationError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getMessage() {
		return errorMessage;
	}
}
