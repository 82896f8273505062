/*
 * Declares a no-argument validate plus nine boolean checks that take an EMF FeatureMap, two
 * String-to-String EMaps, or single base and richtext model objects.
 */
package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.DocumentRoot}.
 */
public interface DocumentRootValidator {
	boolean validate();
	boolean validateMixed(org.eclipse.emf.ecore.util.FeatureMap value);
	/**
	 * Shares its EMap<String, String> parameter type with the next method, so only the method
	 * names tell them apart.
	 */
	boolean validateXMLNSPrefixMap(org.eclipse.emf.common.util.EMap<java.lang.String, java.lang.String> value);
	boolean validateXSISchemaLocation(org.eclipse.emf.common.util.EMap<java.lang.String, java.lang.String> value);
	boolean validateAnnotation(com.ibm.rdm.base.Annotation value);
	boolean validateArtifactRoot(com.ibm.rdm.base.ArtifactRoot value);
	boolean validateDescription(com.ibm.rdm.richtext.model.Body value);
	boolean validateElement(com.ibm.rdm.base.Element value);
	boolean validateLink(com.ibm.rdm.richtext.model.Link value);
	boolean validateStringAnnotation(com.ibm.rdm.base.StringAnnotation value);
}
