/*
 * Creates the requirement model objects and converts values of the State enumeration to and from
 * text. init first looks up a factory already registered under the package's namespace URI and
 * falls back to a new instance, logging any lookup failure. The generic create, createFromString
 * and convertToString methods dispatch on the classifier ID to the typed methods below. The
 * StateObject variants delegate to the State ones with the STATE literal, so both data types parse
 * and print identically.
 */
package com.ibm.rdm.requirement.impl;

import com.ibm.rdm.requirement.DocumentRoot;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.State;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class RequirementFactoryImpl extends EFactoryImpl implements
		RequirementFactory {

	/**
	 * Creates the default factory implementation.
	 */
	public static RequirementFactory init() {
		// A failed lookup, including a registered factory of the wrong type (ClassCastException on
		// the cast), is logged rather than thrown, so init always returns a factory.
		try {
			RequirementFactory theRequirementFactory = (RequirementFactory) EPackage.Registry.INSTANCE
					.getEFactory("http://galbenia.net/xmlns/alm/rm/Requirement/v0.1");
			if (theRequirementFactory != null) {
				return theRequirementFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		// Reached when nothing is registered under the URI or the lookup threw; this new instance
		// is not registered by init.
		return new RequirementFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public RequirementFactoryImpl() {
		super();
	}

	public EObject create(EClass eClass) {
		// Only the three concrete classes are handled; any other classifier ID raises
		// IllegalArgumentException naming the class.
		switch (eClass.getClassifierID()) {
		case RequirementPackage.DOCUMENT_ROOT:
			return createDocumentRoot();
		case RequirementPackage.MANAGED_REQUIREMENT:
			return createManagedRequirement();
		case RequirementPackage.REQUIREMENT:
			return createRequirement();
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName()
					+ "' is not a valid classifier");
		}
	}

	public Object createFromString(EDataType eDataType, String initialValue) {
		// Only STATE and STATE_OBJECT can be parsed from text; any other data type raises
		// IllegalArgumentException.
		switch (eDataType.getClassifierID()) {
		case RequirementPackage.STATE:
			return createStateFromString(eDataType, initialValue);
		case RequirementPackage.STATE_OBJECT:
			return createStateObjectFromString(eDataType, initialValue);
		default:
			throw new IllegalArgumentException("The datatype '"
					+ eDataType.getName() + "' is not a valid classifier");
		}
	}

	public String convertToString(EDataType eDataType, Object instanceValue) {
		switch (eDataType.getClassifierID()) {
		case RequirementPackage.STATE:
			return convertStateToString(eDataType, instanceValue);
		case RequirementPackage.STATE_OBJECT:
			return convertStateObjectToString(eDataType, instanceValue);
		default:
			throw new IllegalArgumentException("The datatype '"
					+ eDataType.getName() + "' is not a valid classifier");
		}
	}

	public DocumentRoot createDocumentRoot() {
		DocumentRootImpl documentRoot = new DocumentRootImpl();
		return documentRoot;
	}

	public ManagedRequirement createManagedRequirement() {
		ManagedRequirementImpl managedRequirement = new ManagedRequirementImpl();
		return managedRequirement;
	}

	public Requirement createRequirement() {
		RequirementImpl requirement = new RequirementImpl();
		return requirement;
	}

	public State createStateFromString(EDataType eDataType, String initialValue) {
		// State.get resolves the literal text; an unknown string yields null, which is turned into
		// an exception instead of being returned.
		State result = State.get(initialValue);
		if (result == null)
			throw new IllegalArgumentException("The value '" + initialValue
					+ "' is not a valid enumerator of '" + eDataType.getName()
					+ "'");
		return result;
	}

	public String convertStateToString(EDataType eDataType, Object instanceValue) {
		// Null stays null so an absent value round-trips; otherwise the enumerator's toString
		// supplies its literal.
		return instanceValue == null ? null : instanceValue.toString();
	}

	public State createStateObjectFromString(EDataType eDataType,
			String initialValue) {
		// The passed data type is replaced by STATE, so an error message names STATE even when a
		// StateObject value was being parsed.
		return createStateFromString(
				RequirementPackage.Literals.STATE, initialValue);
	}

	public String convertStateObjectToString(EDataType eDataType,
			Object instanceValue) {
		return convertStateToString(RequirementPackage.Literals.STATE,
				instanceValue);
	}

	public RequirementPackage getRequirementPackage() {
		// Returns the package this factory was attached to; the cast fails if it was attached to
		// some other package.
		return (RequirementPackage) getEPackage();
	}

	@Deprecated
	public static RequirementPackage getPackage() {
		return RequirementPackage.eINSTANCE;
	}

} //RequirementFactoryImpl
