/*
 * Declares boolean checks for a Dublin Core elements document root: one whole-object check, plus
 * one check per feature value.
 */
package com.ibm.rdm.dublincore.elements.validation;

import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A sample validator interface for {@link com.ibm.rdm.dublincore.elements.DocumentRoot}.
 */
public interface DocumentRootValidator {
	/**
	 * Takes no argument, so an implementation must already hold the object it checks.
	 */
	boolean validate();

	/**
	 * Each check below receives only the candidate value, not its owner.
	 */
	boolean validateMixed(FeatureMap value);
	boolean validateXMLNSPrefixMap(EMap<String, String> value);
	boolean validateXSISchemaLocation(EMap<String, String> value);
	/**
	 * Any uses the same SimpleLiteral type as the fifteen named elements after it, so all sixteen
	 * element checks take one value type.
	 */
	boolean validateAny(SimpleLiteral value);
	boolean validateContributor(SimpleLiteral value);
	boolean validateCoverage(SimpleLiteral value);
	boolean validateCreator(SimpleLiteral value);
	boolean validateDate(SimpleLiteral value);
	boolean validateDescription(SimpleLiteral value);
	boolean validateFormat(SimpleLiteral value);
	boolean validateIdentifier(SimpleLiteral value);
	boolean validateLanguage(SimpleLiteral value);
	boolean validatePublisher(SimpleLiteral value);
	boolean validateRelation(SimpleLiteral value);
	boolean validateRights(SimpleLiteral value);
	boolean validateSource(SimpleLiteral value);
	boolean validateSubject(SimpleLiteral value);
	boolean validateTitle(SimpleLiteral value);
	boolean validateType(SimpleLiteral value);
}
