package com.ibm.rdm.ba.usecase;

import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model: the class Usecase (an artifact root with details) under the
 * namespace the saved usecase documents use.
 * @see com.ibm.rdm.ba.usecase.UsecaseFactory
 * @model kind="package"
 * @generated
 */
public interface UsecasePackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "usecase"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/UseCase/v0.1"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "usecase"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	UsecasePackage eINSTANCE = com.ibm.rdm.ba.usecase.impl.UsecasePackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.ba.usecase.impl.UsecaseImpl <em>Usecase</em>}' class.
	 * @generated
	 */
	int USECASE = 0;

	/**
	 * The feature id for the '<em><b>Details</b></em>' containment reference (after the features
	 * of ArtifactRoot).
	 * @generated
	 */
	int USECASE__DETAILS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 0;

	/**
	 * The number of structural features of the '<em>Usecase</em>' class.
	 * @generated
	 */
	int USECASE_FEATURE_COUNT = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 1;

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.ba.usecase.Usecase <em>Usecase</em>}'.
	 * @generated
	 */
	EClass getUsecase();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.ba.usecase.Usecase#getDetails <em>Details</em>}'.
	 * @generated
	 */
	EReference getUsecase_Details();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	UsecaseFactory getUsecaseFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.ba.usecase.impl.UsecaseImpl <em>Usecase</em>}' class.
		 * @generated
		 */
		EClass USECASE = eINSTANCE.getUsecase();

		/**
		 * The meta object literal for the '<em><b>Details</b></em>' containment reference feature.
		 * @generated
		 */
		EReference USECASE__DETAILS = eINSTANCE.getUsecase_Details();
	}

} // UsecasePackage
