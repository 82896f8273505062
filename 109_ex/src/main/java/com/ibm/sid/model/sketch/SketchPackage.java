package com.ibm.sid.model.sketch;

import com.ibm.sid.model.sketch.internal.SketchPackageImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see SketchFactory
 * @generated
 */
public interface SketchPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "sketch"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/sketch"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "sketch"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	SketchPackage eINSTANCE = SketchPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.sketch.SketchDocument <em>SketchDocument</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT = 0;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__ID = 4;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT__DIAGRAM = 5;

	/**
	 * The number of structural features of the '<em>SketchDocument</em>' class.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DOCUMENT_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.sketch.SketchDiagram <em>SketchDiagram</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__ID = 4;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__CHILDREN = 5;

	/**
	 * The feature id for the '<em><b>Master</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__MASTER = 6;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__WIDTH = 7;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM__HEIGHT = 8;

	/**
	 * The number of structural features of the '<em>SketchDiagram</em>' class.
	 * @generated
	 * @ordered
	 */
	int SKETCH_DIAGRAM_FEATURE_COUNT = 9;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.sketch.SketchDocument <em>SketchDocument</em>}'.
	 * @generated
	 */
	EClass getSketchDocument();

	/**
	 * Returns the meta object for the EReference '<em>diagram</em>'.
	 * @generated
	 */
	EReference getSketchDocument_Diagram();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.sketch.SketchDiagram <em>SketchDiagram</em>}'.
	 * @generated
	 */
	EClass getSketchDiagram();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	SketchFactory getSketchFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.sketch.SketchDocument <em>SketchDocument</em>}' EClass.
		 * @generated
		 */
		EClass SKETCH_DOCUMENT = eINSTANCE.getSketchDocument();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>' feature.
		 * @generated
		 */
		EReference SKETCH_DOCUMENT__DIAGRAM = eINSTANCE.getSketchDocument_Diagram();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.sketch.SketchDiagram <em>SketchDiagram</em>}' EClass.
		 * @generated
		 */
		EClass SKETCH_DIAGRAM = eINSTANCE.getSketchDiagram();
	}

} //SketchPackage
