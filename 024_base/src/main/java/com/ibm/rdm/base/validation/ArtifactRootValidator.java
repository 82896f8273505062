/*
 * Declares a no-argument validate plus five boolean checks, each taking one dublincore
 * SimpleLiteral.
 */
package com.ibm.rdm.base.validation;

/**
 * A sample validator interface for {@link com.ibm.rdm.base.ArtifactRoot}.
 */
public interface ArtifactRootValidator {
	boolean validate();
	boolean validateSynopsis(com.ibm.rdm.dublincore.elements.SimpleLiteral value);
	boolean validateIdentifier(com.ibm.rdm.dublincore.elements.SimpleLiteral value);
	boolean validateTitle(com.ibm.rdm.dublincore.elements.SimpleLiteral value);
	/**
	 * Description1 and Dcdescription are distinct methods whose signatures differ only by name, so
	 * implementers supply both.
	 */
	boolean validateDescription1(com.ibm.rdm.dublincore.elements.SimpleLiteral value);
	boolean validateDcdescription(com.ibm.rdm.dublincore.elements.SimpleLiteral value);
}
