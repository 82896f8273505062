package com.ibm.sid.model.storyboard.internal;

import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.flow.FlowPackage;
import com.ibm.sid.model.storyboard.Frame;
import com.ibm.sid.model.storyboard.Storyboard;
import com.ibm.sid.model.storyboard.StoryboardFactory;
import com.ibm.sid.model.storyboard.StoryboardPackage;
import com.ibm.sid.model.widgets.WidgetsPackage;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class StoryboardPackageImpl extends EPackageImpl implements StoryboardPackage {
	/**
	 * @generated
	 */
	private EClass storyboardEClass = null;

	/**
	 * @generated
	 */
	private EClass frameEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private StoryboardPackageImpl() {
		super(eNS_URI, StoryboardFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static StoryboardPackage init() {
		if (isInited) return (StoryboardPackage)EPackage.Registry.INSTANCE.getEPackage(StoryboardPackage.eNS_URI);

		StoryboardPackageImpl theStoryboardPackage = (StoryboardPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof StoryboardPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new StoryboardPackageImpl());

		isInited = true;

		DiagramPackage.eINSTANCE.eClass();
		WidgetsPackage.eINSTANCE.eClass();
		FlowPackage.eINSTANCE.eClass();
		theStoryboardPackage.createPackageContents();
		theStoryboardPackage.initializePackageContents();
		theStoryboardPackage.freeze();

		EPackage.Registry.INSTANCE.put(StoryboardPackage.eNS_URI, theStoryboardPackage);
		return theStoryboardPackage;
	}

	/**
	 * @generated
	 */
	public EClass getStoryboard() {
		return storyboardEClass;
	}

	/**
	 * @generated
	 */
	public EReference getStoryboard_Frames() {
		return (EReference)storyboardEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getStoryboard_Diagram() {
		return (EReference)storyboardEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getFrame() {
		return frameEClass;
	}

	/**
	 * @generated
	 */
	public StoryboardFactory getStoryboardFactory() {
		return (StoryboardFactory)getEFactoryInstance();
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

		storyboardEClass = createEClass(STORYBOARD);
		createEReference(storyboardEClass, STORYBOARD__FRAMES);
		createEReference(storyboardEClass, STORYBOARD__DIAGRAM);
		frameEClass = createEClass(FRAME);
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
		WidgetsPackage theWidgetsPackage = (WidgetsPackage)EPackage.Registry.INSTANCE.getEPackage(WidgetsPackage.eNS_URI);
		FlowPackage theFlowPackage = (FlowPackage)EPackage.Registry.INSTANCE.getEPackage(FlowPackage.eNS_URI);
		storyboardEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		frameEClass.getESuperTypes().add(theWidgetsPackage.getUIDiagram());

		initEClass(storyboardEClass, Storyboard.class, "Storyboard", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getStoryboard_Frames(), this.getFrame(), null, "frames", null, 0, -1, Storyboard.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getStoryboard_Diagram(), theFlowPackage.getFlowDiagram(), null, "diagram", null, 0, 1, Storyboard.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(frameEClass, Frame.class, "Frame", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //StoryboardPackageImpl
