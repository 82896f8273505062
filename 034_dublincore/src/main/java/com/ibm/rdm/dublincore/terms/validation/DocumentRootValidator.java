/*
 * Declares checks for a Dublin Core terms document root: validate() takes no argument, and each
 * other method takes the value of one feature and returns a boolean. The interface fixes only the
 * signatures and leaves what each check accepts to its implementations. Adding a feature to the
 * root means adding a matching method here and to every implementing class.
 */
package com.ibm.rdm.dublincore.terms.validation;

import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A validator interface for {@link com.ibm.rdm.dublincore.terms.DocumentRoot}.
 */
public interface DocumentRootValidator
{
	/**
	 * It takes no argument, so it can only check state the implementing object already holds,
	 * unlike the per-feature checks below, which are each given a value.
	 */
	boolean validate();

	/**
	 * The mixed feature arrives as an EMF FeatureMap, which holds text and element entries in
	 * document order, rather than as a single literal.
	 */
	boolean validateMixed(FeatureMap value);
	/**
	 * Both map checks receive maps with String keys and String values, for the namespace prefix
	 * map and the xsi schema location entries.
	 */
	boolean validateXMLNSPrefixMap(EMap<String, String> value);
	boolean validateXSISchemaLocation(EMap<String, String> value);
	/**
	 * From here to the end, each check takes a SimpleLiteral, and the methods differ only in which
	 * term feature they stand for.
	 */
	boolean validateAbstract(SimpleLiteral value);
	boolean validateDescription(SimpleLiteral value);
	boolean validateAccessRights(SimpleLiteral value);
	boolean validateRights(SimpleLiteral value);
	boolean validateAccrualMethod(SimpleLiteral value);
	boolean validateAccrualPeriodicity(SimpleLiteral value);
	boolean validateAccrualPolicy(SimpleLiteral value);
	boolean validateAlternative(SimpleLiteral value);
	boolean validateTitle(SimpleLiteral value);
	boolean validateAudience(SimpleLiteral value);
	boolean validateAvailable(SimpleLiteral value);
	boolean validateDate(SimpleLiteral value);
	boolean validateBibliographicCitation(SimpleLiteral value);
	boolean validateIdentifier(SimpleLiteral value);
	boolean validateConformsTo(SimpleLiteral value);
	boolean validateRelation(SimpleLiteral value);
	boolean validateContributor(SimpleLiteral value);
	boolean validateCoverage(SimpleLiteral value);
	boolean validateCreated(SimpleLiteral value);
	boolean validateCreator(SimpleLiteral value);
	boolean validateDateAccepted(SimpleLiteral value);
	boolean validateDateCopyrighted(SimpleLiteral value);
	boolean validateDateSubmitted(SimpleLiteral value);
	boolean validateEducationLevel(SimpleLiteral value);
	boolean validateExtent(SimpleLiteral value);
	boolean validateFormat(SimpleLiteral value);
	boolean validateHasFormat(SimpleLiteral value);
	boolean validateHasPart(SimpleLiteral value);
	boolean validateHasVersion(SimpleLiteral value);
	boolean validateInstructionalMethod(SimpleLiteral value);
	boolean validateIsFormatOf(SimpleLiteral value);
	boolean validateIsPartOf(SimpleLiteral value);
	boolean validateIsReferencedBy(SimpleLiteral value);
	boolean validateIsReplacedBy(SimpleLiteral value);
	boolean validateIsRequiredBy(SimpleLiteral value);
	boolean validateIssued(SimpleLiteral value);
	boolean validateIsVersionOf(SimpleLiteral value);
	boolean validateLanguage(SimpleLiteral value);
	boolean validateLicense(SimpleLiteral value);
	boolean validateMediator(SimpleLiteral value);
	boolean validateMedium(SimpleLiteral value);
	boolean validateModified(SimpleLiteral value);
	boolean validateProvenance(SimpleLiteral value);
	boolean validatePublisher(SimpleLiteral value);
	boolean validateReferences(SimpleLiteral value);
	boolean validateReplaces(SimpleLiteral value);
	boolean validateRequires(SimpleLiteral value);
	boolean validateRightsHolder(SimpleLiteral value);
	boolean validateSource(SimpleLiteral value);
	boolean validateSpatial(SimpleLiteral value);
	boolean validateSubject(SimpleLiteral value);
	boolean validateTableOfContents(SimpleLiteral value);
	boolean validateTemporal(SimpleLiteral value);
	boolean validateType(SimpleLiteral value);
	/**
	 * validateValid checks the feature named valid and is separate from the no-argument validate()
	 * above.
	 */
	boolean validateValid(SimpleLiteral value);
}
