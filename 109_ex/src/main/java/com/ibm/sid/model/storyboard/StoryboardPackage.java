package com.ibm.sid.model.storyboard;

import com.ibm.sid.model.storyboard.internal.StoryboardPackageImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see StoryboardFactory
 * @generated
 */
public interface StoryboardPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "storyboard"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/storyboard"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "storyboard"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	StoryboardPackage eINSTANCE = StoryboardPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.storyboard.Storyboard <em>Storyboard</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD = 0;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__ID = 4;

	/**
	 * The feature id for the '<em><b>Frames</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__FRAMES = 5;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD__DIAGRAM = 6;

	/**
	 * The number of structural features of the '<em>Storyboard</em>' class.
	 * @generated
	 * @ordered
	 */
	int STORYBOARD_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.storyboard.Frame <em>Frame</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FRAME = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FRAME__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FRAME__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FRAME__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FRAME__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FRAME__ID = 4;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FRAME__CHILDREN = 5;

	/**
	 * The feature id for the '<em><b>Master</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FRAME__MASTER = 6;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FRAME__WIDTH = 7;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FRAME__HEIGHT = 8;

	/**
	 * The number of structural features of the '<em>Frame</em>' class.
	 * @generated
	 * @ordered
	 */
	int FRAME_FEATURE_COUNT = 9;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.storyboard.Storyboard <em>Storyboard</em>}'.
	 * @generated
	 */
	EClass getStoryboard();

	/**
	 * Returns the meta object for the EReference '<em>frames</em>'.
	 * @generated
	 */
	EReference getStoryboard_Frames();

	/**
	 * Returns the meta object for the EReference '<em>diagram</em>'.
	 * @generated
	 */
	EReference getStoryboard_Diagram();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.storyboard.Frame <em>Frame</em>}'.
	 * @generated
	 */
	EClass getFrame();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	StoryboardFactory getStoryboardFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.storyboard.Storyboard <em>Storyboard</em>}' EClass.
		 * @generated
		 */
		EClass STORYBOARD = eINSTANCE.getStoryboard();

		/**
		 * The meta object literal for the '<em><b>Frames</b></em>' feature.
		 * @generated
		 */
		EReference STORYBOARD__FRAMES = eINSTANCE.getStoryboard_Frames();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>' feature.
		 * @generated
		 */
		EReference STORYBOARD__DIAGRAM = eINSTANCE.getStoryboard_Diagram();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.storyboard.Frame <em>Frame</em>}' EClass.
		 * @generated
		 */
		EClass FRAME = eINSTANCE.getFrame();
	}

} //StoryboardPackage
