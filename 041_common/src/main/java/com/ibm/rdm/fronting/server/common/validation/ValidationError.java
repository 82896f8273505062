package com.ibm.rdm.fronting.server.common.validation;

/**
 * Base type of all validation results; each subclass supplies its own readable message.
 */
public abstract class ValidationError {
	/**
	 * @return a readable description of the error
	 */
	public abstract String getMessage();

}
