package com.ibm.sid.model.flow;

import com.ibm.sid.model.flow.internal.FlowPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see FlowFactory
 * @generated
 */
public interface FlowPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "flow"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "http://www.ibm.com/sid/model/flow"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "flow"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	FlowPackage eINSTANCE = FlowPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.flow.ScreenFlowDocument <em>ScreenFlowDocument</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT = 0;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__ID = 4;

	/**
	 * The feature id for the '<em><b>Diagram</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT__DIAGRAM = 5;

	/**
	 * The number of structural features of the '<em>ScreenFlowDocument</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCREEN_FLOW_DOCUMENT_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.flow.FlowDiagram <em>FlowDiagram</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM = 1;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__ID = 4;

	/**
	 * The feature id for the '<em><b>Activities</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__ACTIVITIES = 5;

	/**
	 * The feature id for the '<em><b>Transitions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM__TRANSITIONS = 6;

	/**
	 * The number of structural features of the '<em>FlowDiagram</em>' class.
	 * @generated
	 * @ordered
	 */
	int FLOW_DIAGRAM_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.flow.UIActivity <em>UIActivity</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY = 2;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__ID = 4;

	/**
	 * The feature id for the '<em><b>Path</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__PATH = 5;

	/**
	 * The feature id for the '<em><b>Constraint</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY__CONSTRAINT = 6;

	/**
	 * The number of structural features of the '<em>UIActivity</em>' class.
	 * @generated
	 * @ordered
	 */
	int UI_ACTIVITY_FEATURE_COUNT = 7;

	/**
	 * The meta object id for the '{@link com.ibm.sid.model.flow.Transition <em>Transition</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TRANSITION = 3;

	/**
	 * The feature id for the '<em><b>Annotations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__ANNOTATIONS = 0;

	/**
	 * The feature id for the '<em><b>Links</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__LINKS = 1;

	/**
	 * The feature id for the '<em><b>Description</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__DESCRIPTION = 2;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__NAME = 3;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__ID = 4;

	/**
	 * The feature id for the '<em><b>Source</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__SOURCE = 5;

	/**
	 * The feature id for the '<em><b>Target</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TRANSITION__TARGET = 6;

	/**
	 * The number of structural features of the '<em>Transition</em>' class.
	 * @generated
	 * @ordered
	 */
	int TRANSITION_FEATURE_COUNT = 7;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.flow.ScreenFlowDocument <em>ScreenFlowDocument</em>}'.
	 * @generated
	 */
	EClass getScreenFlowDocument();

	/**
	 * Returns the meta object for the EReference '<em>diagram</em>'.
	 * @generated
	 */
	EReference getScreenFlowDocument_Diagram();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.flow.FlowDiagram <em>FlowDiagram</em>}'.
	 * @generated
	 */
	EClass getFlowDiagram();

	/**
	 * Returns the meta object for the EReference '<em>activities</em>'.
	 * @generated
	 */
	EReference getFlowDiagram_Activities();

	/**
	 * Returns the meta object for the EReference '<em>transitions</em>'.
	 * @generated
	 */
	EReference getFlowDiagram_Transitions();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.flow.UIActivity <em>UIActivity</em>}'.
	 * @generated
	 */
	EClass getUIActivity();

	/**
	 * Returns the meta object for the EAttribute '<em>path</em>'.
	 * @generated
	 */
	EAttribute getUIActivity_Path();

	/**
	 * Returns the meta object for the EReference '<em>constraint</em>'.
	 * @generated
	 */
	EReference getUIActivity_Constraint();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.sid.model.flow.Transition <em>Transition</em>}'.
	 * @generated
	 */
	EClass getTransition();

	/**
	 * Returns the meta object for the EReference '<em>source</em>'.
	 * @generated
	 */
	EReference getTransition_Source();

	/**
	 * Returns the meta object for the EReference '<em>target</em>'.
	 * @generated
	 */
	EReference getTransition_Target();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	FlowFactory getFlowFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.flow.ScreenFlowDocument <em>ScreenFlowDocument</em>}' EClass.
		 * @generated
		 */
		EClass SCREEN_FLOW_DOCUMENT = eINSTANCE.getScreenFlowDocument();

		/**
		 * The meta object literal for the '<em><b>Diagram</b></em>' feature.
		 * @generated
		 */
		EReference SCREEN_FLOW_DOCUMENT__DIAGRAM = eINSTANCE.getScreenFlowDocument_Diagram();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.flow.FlowDiagram <em>FlowDiagram</em>}' EClass.
		 * @generated
		 */
		EClass FLOW_DIAGRAM = eINSTANCE.getFlowDiagram();

		/**
		 * The meta object literal for the '<em><b>Activities</b></em>' feature.
		 * @generated
		 */
		EReference FLOW_DIAGRAM__ACTIVITIES = eINSTANCE.getFlowDiagram_Activities();

		/**
		 * The meta object literal for the '<em><b>Transitions</b></em>' feature.
		 * @generated
		 */
		EReference FLOW_DIAGRAM__TRANSITIONS = eINSTANCE.getFlowDiagram_Transitions();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.flow.UIActivity <em>UIActivity</em>}' EClass.
		 * @generated
		 */
		EClass UI_ACTIVITY = eINSTANCE.getUIActivity();

		/**
		 * The meta object literal for the '<em><b>Path</b></em>' feature.
		 * @generated
		 */
		EAttribute UI_ACTIVITY__PATH = eINSTANCE.getUIActivity_Path();

		/**
		 * The meta object literal for the '<em><b>Constraint</b></em>' feature.
		 * @generated
		 */
		EReference UI_ACTIVITY__CONSTRAINT = eINSTANCE.getUIActivity_Constraint();

		/**
		 * The meta object literal for the '{@link com.ibm.sid.model.flow.Transition <em>Transition</em>}' EClass.
		 * @generated
		 */
		EClass TRANSITION = eINSTANCE.getTransition();

		/**
		 * The meta object literal for the '<em><b>Source</b></em>' feature.
		 * @generated
		 */
		EReference TRANSITION__SOURCE = eINSTANCE.getTransition_Source();

		/**
		 * The meta object literal for the '<em><b>Target</b></em>' feature.
		 * @generated
		 */
		EReference TRANSITION__TARGET = eINSTANCE.getTransition_Target();
	}

} //FlowPackage
