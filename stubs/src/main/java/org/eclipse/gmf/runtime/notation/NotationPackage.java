/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds only what the client models use: the View class with its semantic element and its
 * diagram, and the Diagram class, under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the notation model.
 * @see org.eclipse.gmf.runtime.notation.NotationFactory
 * @generated
 */
public interface NotationPackage extends EPackage {
	/** @generated */
	String eNAME = "notation";

	/** @generated */
	String eNS_URI = "http://www.eclipse.org/gmf/runtime/1.0.1/notation";

	/** @generated */
	String eNS_PREFIX = "notation";

	/** @generated */
	NotationPackage eINSTANCE = org.eclipse.gmf.runtime.notation.impl.NotationPackageImpl.init();

	/** @generated */
	int VIEW = 0;

	/** @generated */
	int VIEW__ELEMENT = 0;

	/** @generated */
	int VIEW__DIAGRAM = 1;

	/** @generated */
	int VIEW_FEATURE_COUNT = 2;

	/** @generated */
	int DIAGRAM = 1;

	/** @generated */
	int DIAGRAM__ELEMENT = VIEW__ELEMENT;

	/** @generated */
	int DIAGRAM__DIAGRAM = VIEW__DIAGRAM;

	/** @generated */
	int DIAGRAM_FEATURE_COUNT = VIEW_FEATURE_COUNT + 0;

	/** @generated */
	EClass getView();

	/** @generated */
	EReference getView_Element();

	/** @generated */
	EReference getView_Diagram();

	/** @generated */
	EClass getDiagram();

	/** @generated */
	NotationFactory getNotationFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/** @generated */
		EClass VIEW = eINSTANCE.getView();

		/** @generated */
		EReference VIEW__ELEMENT = eINSTANCE.getView_Element();

		/** @generated */
		EReference VIEW__DIAGRAM = eINSTANCE.getView_Diagram();

		/** @generated */
		EClass DIAGRAM = eINSTANCE.getDiagram();
	}

} // NotationPackage
