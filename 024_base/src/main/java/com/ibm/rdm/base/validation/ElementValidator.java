/*
 * Declares a no-argument validate plus five boolean checks: two take EMF ELists of annotations or
 * links, two take richtext Body values, and one takes a String.
 */
package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.Element}.
 */
public interface ElementValidator {
	boolean validate();
	boolean validateAnnotations(org.eclipse.emf.common.util.EList<com.ibm.rdm.base.Annotation> value);
	boolean validateLinks(org.eclipse.emf.common.util.EList<com.ibm.rdm.richtext.model.Link> value);
	boolean validateSummary(com.ibm.rdm.richtext.model.Body value);
	boolean validateDescription(com.ibm.rdm.richtext.model.Body value);
	boolean validateName(java.lang.String value);
}
