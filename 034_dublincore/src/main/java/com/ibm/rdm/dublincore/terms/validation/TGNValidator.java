/*
 * Declares boolean checks for the whole object and for one String value.
 */
package com.ibm.rdm.dublincore.terms.validation;

public interface TGNValidator {
	boolean validate();

	boolean validateValue(String value);
}
