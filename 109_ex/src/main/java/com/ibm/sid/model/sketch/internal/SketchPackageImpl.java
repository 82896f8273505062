package com.ibm.sid.model.sketch.internal;

import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.sketch.SketchDiagram;
import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.sketch.SketchFactory;
import com.ibm.sid.model.sketch.SketchPackage;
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
public class SketchPackageImpl extends EPackageImpl implements SketchPackage {
	/**
	 * @generated
	 */
	private EClass sketchDocumentEClass = null;

	/**
	 * @generated
	 */
	private EClass sketchDiagramEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private SketchPackageImpl() {
		super(eNS_URI, SketchFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static SketchPackage init() {
		if (isInited) return (SketchPackage)EPackage.Registry.INSTANCE.getEPackage(SketchPackage.eNS_URI);

		SketchPackageImpl theSketchPackage = (SketchPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof SketchPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new SketchPackageImpl());

		isInited = true;

		DiagramPackage.eINSTANCE.eClass();
		WidgetsPackage.eINSTANCE.eClass();
		theSketchPackage.createPackageContents();
		theSketchPackage.initializePackageContents();
		theSketchPackage.freeze();

		EPackage.Registry.INSTANCE.put(SketchPackage.eNS_URI, theSketchPackage);
		return theSketchPackage;
	}

	/**
	 * @generated
	 */
	public EClass getSketchDocument() {
		return sketchDocumentEClass;
	}

	/**
	 * @generated
	 */
	public EReference getSketchDocument_Diagram() {
		return (EReference)sketchDocumentEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getSketchDiagram() {
		return sketchDiagramEClass;
	}

	/**
	 * @generated
	 */
	public SketchFactory getSketchFactory() {
		return (SketchFactory)getEFactoryInstance();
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

		sketchDocumentEClass = createEClass(SKETCH_DOCUMENT);
		createEReference(sketchDocumentEClass, SKETCH_DOCUMENT__DIAGRAM);
		sketchDiagramEClass = createEClass(SKETCH_DIAGRAM);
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
		sketchDocumentEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		sketchDiagramEClass.getESuperTypes().add(theWidgetsPackage.getUIDiagram());

		initEClass(sketchDocumentEClass, SketchDocument.class, "SketchDocument", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getSketchDocument_Diagram(), this.getSketchDiagram(), null, "diagram", null, 0, 1, SketchDocument.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(sketchDiagramEClass, SketchDiagram.class, "SketchDiagram", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		createResource(eNS_URI);
	}

} //SketchPackageImpl
