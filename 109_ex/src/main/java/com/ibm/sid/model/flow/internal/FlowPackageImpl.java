package com.ibm.sid.model.flow.internal;

import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.flow.FlowDiagram;
import com.ibm.sid.model.flow.FlowFactory;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.flow.ScreenFlowDocument;
import com.ibm.sid.model.flow.Transition;
import com.ibm.sid.model.flow.UIActivity;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class FlowPackageImpl extends EPackageImpl implements FlowPackage {
	/**
	 * @generated
	 */
	private EClass screenFlowDocumentEClass = null;

	/**
	 * @generated
	 */
	private EClass flowDiagramEClass = null;

	/**
	 * @generated
	 */
	private EClass uiactivityEClass = null;

	/**
	 * @generated
	 */
	private EClass transitionEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private FlowPackageImpl() {
		super(eNS_URI, FlowFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static FlowPackage init() {
		if (isInited) return (FlowPackage)EPackage.Registry.INSTANCE.getEPackage(FlowPackage.eNS_URI);

		FlowPackageImpl theFlowPackage = (FlowPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof FlowPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new FlowPackageImpl());

		isInited = true;

		DiagramPackage.eINSTANCE.eClass();
		theFlowPackage.createPackageContents();
		theFlowPackage.initializePackageContents();
		theFlowPackage.freeze();

		EPackage.Registry.INSTANCE.put(FlowPackage.eNS_URI, theFlowPackage);
		return theFlowPackage;
	}

	/**
	 * @generated
	 */
	public EClass getScreenFlowDocument() {
		return screenFlowDocumentEClass;
	}

	/**
	 * @generated
	 */
	public EReference getScreenFlowDocument_Diagram() {
		return (EReference)screenFlowDocumentEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getFlowDiagram() {
		return flowDiagramEClass;
	}

	/**
	 * @generated
	 */
	public EReference getFlowDiagram_Activities() {
		return (EReference)flowDiagramEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getFlowDiagram_Transitions() {
		return (EReference)flowDiagramEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getUIActivity() {
		return uiactivityEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getUIActivity_Path() {
		return (EAttribute)uiactivityEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getUIActivity_Constraint() {
		return (EReference)uiactivityEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getTransition() {
		return transitionEClass;
	}

	/**
	 * @generated
	 */
	public EReference getTransition_Source() {
		return (EReference)transitionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getTransition_Target() {
		return (EReference)transitionEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public FlowFactory getFlowFactory() {
		return (FlowFactory)getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package.
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		screenFlowDocumentEClass = createEClass(SCREEN_FLOW_DOCUMENT);
		createEReference(screenFlowDocumentEClass, SCREEN_FLOW_DOCUMENT__DIAGRAM);
		flowDiagramEClass = createEClass(FLOW_DIAGRAM);
		createEReference(flowDiagramEClass, FLOW_DIAGRAM__ACTIVITIES);
		createEReference(flowDiagramEClass, FLOW_DIAGRAM__TRANSITIONS);
		uiactivityEClass = createEClass(UI_ACTIVITY);
		createEAttribute(uiactivityEClass, UI_ACTIVITY__PATH);
		createEReference(uiactivityEClass, UI_ACTIVITY__CONSTRAINT);
		transitionEClass = createEClass(TRANSITION);
		createEReference(transitionEClass, TRANSITION__SOURCE);
		createEReference(transitionEClass, TRANSITION__TARGET);
	}

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model.
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) return;
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		DiagramPackage theDiagramPackage = (DiagramPackage)EPackage.Registry.INSTANCE.getEPackage(DiagramPackage.eNS_URI);
		screenFlowDocumentEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		flowDiagramEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		uiactivityEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		transitionEClass.getESuperTypes().add(theDiagramPackage.getModelElement());

		initEClass(screenFlowDocumentEClass, ScreenFlowDocument.class, "ScreenFlowDocument", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getScreenFlowDocument_Diagram(), this.getFlowDiagram(), null, "diagram", null, 0, 1, ScreenFlowDocument.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(flowDiagramEClass, FlowDiagram.class, "FlowDiagram", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getFlowDiagram_Activities(), this.getUIActivity(), null, "activities", null, 0, -1, FlowDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getFlowDiagram_Transitions(), this.getTransition(), null, "transitions", null, 0, -1, FlowDiagram.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(uiactivityEClass, UIActivity.class, "UIActivity", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getUIActivity_Path(), theDiagramPackage.getURI(), "path", null, 0, 1, UIActivity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getUIActivity_Constraint(), theDiagramPackage.getERectangle(), null, "constraint", null, 0, 1, UIActivity.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(transitionEClass, Transition.class, "Transition", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getTransition_Source(), this.getUIActivity(), null, "source", null, 0, 1, Transition.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getTransition_Target(), this.getUIActivity(), null, "target", null, 0, 1, Transition.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

} //FlowPackageImpl
