package com.ibm.sid.model.parts;

import com.ibm.sid.model.parts.internal.PartsPackageImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see PartsFactory
 * @generated
 */
public interface PartsPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "parts"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/parts"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "parts"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	PartsPackage eINSTANCE = PartsPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.parts.PartDocument <em>PartDocument</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT = 0;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__ID = 4;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT__DIAGRAM = 5;

	/**
	 * The number of structural features of the '<em>PartDocument</em>' class.
	 * @generated
	 * @ordered
	 */
	int PART_DOCUMENT_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.parts.PartDiagram <em>PartDiagram</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__ID = 4;

	/**
	 * The feature id for the '<em><b>Children</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__CHILDREN = 5;

	/**
	 * The feature id for the '<em><b>Master</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__MASTER = 6;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__WIDTH = 7;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM__HEIGHT = 8;

	/**
	 * The number of structural features of the '<em>PartDiagram</em>' class.
	 * @generated
	 * @ordered
	 */
	int PART_DIAGRAM_FEATURE_COUNT = 9;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.parts.Reuse <em>Reuse</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REUSE = 2;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REUSE__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REUSE__ID = 4;

	/**
	 * The feature id for the '<em><b>Text</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REUSE__TEXT = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__CONSTRAINT = 6;

	/**
	 * The feature id for the '<em><b>Style</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__STYLE = 7;

	/**
	 * The feature id for the '<em><b>Part</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REUSE__PART = 8;

	/**
	 * The number of structural features of the '<em>Reuse</em>' class.
	 * @generated
	 * @ordered
	 */
	int REUSE_FEATURE_COUNT = 9;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.parts.PartDocument <em>PartDocument</em>}'.
	 * @generated
	 */
	EClass getPartDocument();

	/**
	 * Returns the meta object for the EReference '<em>diagram</em>'.
	 * @generated
	 */
	EReference getPartDocument_Diagram();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.parts.PartDiagram <em>PartDiagram</em>}'.
	 * @generated
	 */
	EClass getPartDiagram();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.parts.Reuse <em>Reuse</em>}'.
	 * @generated
	 */
	EClass getReuse();

	/**
	 * Returns the meta object for the EReference '<em>part</em>'.
	 * @generated
	 */
	EReference getReuse_Part();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	PartsFactory getPartsFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.parts.PartDocument <em>PartDocument</em>}' EClass.
		 * @generated
		 */
		EClass PART_DOCUMENT = eINSTANCE.getPartDocument();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>' feature.
		 * @generated
		 */
		EReference PART_DOCUMENT__DIAGRAM = eINSTANCE.getPartDocument_Diagram();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.parts.PartDiagram <em>PartDiagram</em>}' EClass.
		 * @generated
		 */
		EClass PART_DIAGRAM = eINSTANCE.getPartDiagram();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.parts.Reuse <em>Reuse</em>}' EClass.
		 * @generated
		 */
		EClass REUSE = eINSTANCE.getReuse();

		/**
		 * The meta object literal for the '<em><b>Part</b></em>' feature.
		 * @generated
		 */
		EReference REUSE__PART = eINSTANCE.getReuse_Part();
	}

} //PartsPackage
