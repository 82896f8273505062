package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.ElementWithID}.
 */
public interface ElementWithIDValidator {
	boolean validate();
	/**
	 * Checks a candidate string for the id feature.
	 */
	boolean validateId(java.lang.String value);
}
