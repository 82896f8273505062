package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.StringAnnotation}.
 */
public interface StringAnnotationValidator {
	boolean validate();
	/**
	 * Key and value are checked separately, each as a plain string.
	 */
	boolean validateKey(java.lang.String value);
	boolean validateValue(java.lang.String value);
}
