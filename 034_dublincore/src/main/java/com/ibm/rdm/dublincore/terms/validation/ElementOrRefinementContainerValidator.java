/*
 * Declares boolean checks for the whole object, for two FeatureMap groups, and for a typed list of
 * SimpleLiteral entries held in an EMF EList.
 */
package com.ibm.rdm.dublincore.terms.validation;

import com.ibm.rdm.dublincore.elements.SimpleLiteral;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.FeatureMap;

public interface ElementOrRefinementContainerValidator {
	boolean validate();

	boolean validateGroup(FeatureMap value);

	boolean validateAnyGroup(FeatureMap value);

	boolean validateAny(EList<SimpleLiteral> value);
}
