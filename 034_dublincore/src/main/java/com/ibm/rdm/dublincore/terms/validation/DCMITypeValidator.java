/*
 * Declares two boolean checks: one for the whole object, and one for a single EMF Enumerator
 * value.
 */
package com.ibm.rdm.dublincore.terms.validation;

import org.eclipse.emf.common.util.Enumerator;

public interface DCMITypeValidator {
	boolean validate();

	boolean validateValue(Enumerator value);
}
