package com.ibm.rdm.dublincore.elements.validation;

import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A sample validator interface for {@link com.ibm.rdm.dublincore.elements.SimpleLiteral}.
 */
public interface SimpleLiteralValidator {
	/**
	 * validate() covers the whole literal; the other methods check one feature each.
	 */
	boolean validate();

	boolean validateMixed(FeatureMap value);
	boolean validateLang(String value);
}
