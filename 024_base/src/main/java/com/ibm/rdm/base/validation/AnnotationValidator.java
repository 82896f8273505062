package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.Annotation}.
 */
public interface AnnotationValidator {
	/**
	 * Returns true when the annotation as a whole passes validation; the interface sets no rule
	 * beyond that.
	 */
	boolean validate();
}
