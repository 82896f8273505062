package com.ibm.rdm.fronting.server.services.types.internal.validation;

import com.ibm.rdm.fronting.server.common.validation.ValidationError;

/**
 * An error found while validating a type model or a change to it; it carries a fixed message.
 */
public class TypeValidationError extends ValidationError {

	private String errorMessage;

	public TypeValidationError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String getMessage() {
		// Returns the message given at construction, or null if null was given.
		return errorMessage;
	}
}
