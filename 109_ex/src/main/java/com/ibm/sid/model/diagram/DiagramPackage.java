package com.ibm.sid.model.diagram;

import com.ibm.sid.model.diagram.internal.DiagramPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see DiagramFactory
 * @generated
 */
public interface DiagramPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "diagram"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/diagram"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "diagram"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	DiagramPackage eINSTANCE = DiagramPackageImpl.init();

	/**
	 * The meta object id for the '{@link org.eclipse.emf.common.util.URI <em>URI</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int URI = 0;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.diagram.ModelElement <em>ModelElement</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT__ID = 4;

	/**
	 * The number of structural features of the '<em>ModelElement</em>' class.
	 * @generated
	 * @ordered
	 */
	int MODEL_ELEMENT_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.diagram.EPoint <em>EPoint</em>}' class.
	 * @generated
	 * @ordered
	 */
	int E_POINT = 2;

	/**
	 * The feature id for the '<em><b>X</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_POINT__X = 0;

	/**
	 * The feature id for the '<em><b>Y</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_POINT__Y = 1;

	/**
	 * The number of structural features of the '<em>EPoint</em>' class.
	 * @generated
	 * @ordered
	 */
	int E_POINT_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.diagram.ERectangle <em>ERectangle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE = 3;

	/**
	 * The feature id for the '<em><b>X</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE__X = 0;

	/**
	 * The feature id for the '<em><b>Y</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE__Y = 1;

	/**
	 * The feature id for the '<em><b>Width</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE__WIDTH = 2;

	/**
	 * The feature id for the '<em><b>Height</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE__HEIGHT = 3;

	/**
	 * The number of structural features of the '<em>ERectangle</em>' class.
	 * @generated
	 * @ordered
	 */
	int E_RECTANGLE_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.diagram.DocumentRoot <em>DocumentRoot</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT = 4;

	/**
	 * The feature id for the '<em><b>Document</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT__DOCUMENT = 0;

	/**
	 * The number of structural features of the '<em>DocumentRoot</em>' class.
	 * @generated
	 * @ordered
	 */
	int DOCUMENT_ROOT_FEATURE_COUNT = 1;

	/**
	 * Returns the meta object for EDataType '{@link org.eclipse.emf.common.util.URI <em>URI</em>}'.
	 * @generated
	 */
	EDataType getURI();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.diagram.ModelElement <em>ModelElement</em>}'.
	 * @generated
	 */
	EClass getModelElement();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.diagram.EPoint <em>EPoint</em>}'.
	 * @generated
	 */
	EClass getEPoint();

	/**
	 * Returns the meta object for the EAttribute '<em>x</em>'.
	 * @generated
	 */
	EAttribute getEPoint_X();

	/**
	 * Returns the meta object for the EAttribute '<em>y</em>'.
	 * @generated
	 */
	EAttribute getEPoint_Y();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.diagram.ERectangle <em>ERectangle</em>}'.
	 * @generated
	 */
	EClass getERectangle();

	/**
	 * Returns the meta object for the EAttribute '<em>width</em>'.
	 * @generated
	 */
	EAttribute getERectangle_Width();

	/**
	 * Returns the meta object for the EAttribute '<em>height</em>'.
	 * @generated
	 */
	EAttribute getERectangle_Height();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.diagram.DocumentRoot <em>DocumentRoot</em>}'.
	 * @generated
	 */
	EClass getDocumentRoot();

	/**
	 * Returns the meta object for the EReference '<em>document</em>'.
	 * @generated
	 */
	EReference getDocumentRoot_Document();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	DiagramFactory getDiagramFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link org.eclipse.emf.common.util.URI <em>URI</em>}' EDataType.
		 * @generated
		 */
		EDataType URI = eINSTANCE.getURI();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.diagram.ModelElement <em>ModelElement</em>}' EClass.
		 * @generated
		 */
		EClass MODEL_ELEMENT = eINSTANCE.getModelElement();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.diagram.EPoint <em>EPoint</em>}' EClass.
		 * @generated
		 */
		EClass E_POINT = eINSTANCE.getEPoint();

		/**
		 * The meta object literal for the '<em><b>X</b></em>' feature.
		 * @generated
		 */
		EAttribute E_POINT__X = eINSTANCE.getEPoint_X();

		/**
		 * The meta object literal for the '<em><b>Y</b></em>' feature.
		 * @generated
		 */
		EAttribute E_POINT__Y = eINSTANCE.getEPoint_Y();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.diagram.ERectangle <em>ERectangle</em>}' EClass.
		 * @generated
		 */
		EClass E_RECTANGLE = eINSTANCE.getERectangle();

		/**
		 * The meta object literal for the '<em><b>Width</b></em>' feature.
		 * @generated
		 */
		EAttribute E_RECTANGLE__WIDTH = eINSTANCE.getERectangle_Width();

		/**
		 * The meta object literal for the '<em><b>Height</b></em>' feature.
		 * @generated
		 */
		EAttribute E_RECTANGLE__HEIGHT = eINSTANCE.getERectangle_Height();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.diagram.DocumentRoot <em>DocumentRoot</em>}' EClass.
		 * @generated
		 */
		EClass DOCUMENT_ROOT = eINSTANCE.getDocumentRoot();

		/**
		 * The meta object literal for the '<em><b>Document</b></em>' feature.
		 * @generated
		 */
		EReference DOCUMENT_ROOT__DOCUMENT = eINSTANCE.getDocumentRoot_Document();
	}

} //DiagramPackage
