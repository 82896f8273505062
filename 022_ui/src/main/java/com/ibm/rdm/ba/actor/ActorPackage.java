package com.ibm.rdm.ba.actor;

import com.ibm.rdm.base.BasePackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model: the class Actor (an artifact root with details) under the
 * namespace the saved actor documents use.
 * @see com.ibm.rdm.ba.actor.ActorFactory
 * @model kind="package"
 * @generated
 */
public interface ActorPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "actor"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://galbenia.net/xmlns/alm/rm/actor/v0.1"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "actor"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	ActorPackage eINSTANCE = com.ibm.rdm.ba.actor.impl.ActorPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.rdm.ba.actor.impl.ActorImpl <em>Actor</em>}' class.
	 * @generated
	 */
	int ACTOR = 0;

	/**
	 * The feature id for the '<em><b>Details</b></em>' containment reference (after the features
	 * of ArtifactRoot).
	 * @generated
	 */
	int ACTOR__DETAILS = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 0;

	/**
	 * The number of structural features of the '<em>Actor</em>' class.
	 * @generated
	 */
	int ACTOR_FEATURE_COUNT = BasePackage.ARTIFACT_ROOT_FEATURE_COUNT + 1;

	/**
	 * Returns the meta object for class '{@link com.ibm.rdm.ba.actor.Actor <em>Actor</em>}'.
	 * @generated
	 */
	EClass getActor();

	/**
	 * Returns the meta object for the containment reference '{@link com.ibm.rdm.ba.actor.Actor#getDetails <em>Details</em>}'.
	 * @generated
	 */
	EReference getActor_Details();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	ActorFactory getActorFactory();

	/**
	 * Defines literals for the meta objects that represent each class and each feature.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.rdm.ba.actor.impl.ActorImpl <em>Actor</em>}' class.
		 * @generated
		 */
		EClass ACTOR = eINSTANCE.getActor();

		/**
		 * The meta object literal for the '<em><b>Details</b></em>' containment reference feature.
		 * @generated
		 */
		EReference ACTOR__DETAILS = eINSTANCE.getActor_Details();
	}

} // ActorPackage
