package com.ibm.sid.model.parts.internal;

import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.parts.PartDiagram;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.parts.PartsFactory;
import com.ibm.sid.model.parts.PartsPackage;
import com.ibm.sid.model.parts.Reuse;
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
public class PartsPackageImpl extends EPackageImpl implements PartsPackage {
	/**
	 * @generated
	 */
	private EClass partDocumentEClass = null;

	/**
	 * @generated
	 */
	private EClass partDiagramEClass = null;

	/**
	 * @generated
	 */
	private EClass reuseEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private PartsPackageImpl() {
		super(eNS_URI, PartsFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static PartsPackage init() {
		if (isInited) return (PartsPackage)EPackage.Registry.INSTANCE.getEPackage(PartsPackage.eNS_URI);

		PartsPackageImpl thePartsPackage = (PartsPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof PartsPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new PartsPackageImpl());

		isInited = true;

		DiagramPackage.eINSTANCE.eClass();
		WidgetsPackage.eINSTANCE.eClass();
		thePartsPackage.createPackageContents();
		thePartsPackage.initializePackageContents();
		thePartsPackage.freeze();

		EPackage.Registry.INSTANCE.put(PartsPackage.eNS_URI, thePartsPackage);
		return thePartsPackage;
	}

	/**
	 * @generated
	 */
	public EClass getPartDocument() {
		return partDocumentEClass;
	}

	/**
	 * @generated
	 */
	public EReference getPartDocument_Diagram() {
		return (EReference)partDocumentEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getPartDiagram() {
		return partDiagramEClass;
	}

	/**
	 * @generated
	 */
	public EClass getReuse() {
		return reuseEClass;
	}

	/**
	 * @generated
	 */
	public EReference getReuse_Part() {
		return (EReference)reuseEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public PartsFactory getPartsFactory() {
		return (PartsFactory)getEFactoryInstance();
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

		partDocumentEClass = createEClass(PART_DOCUMENT);
		createEReference(partDocumentEClass, PART_DOCUMENT__DIAGRAM);
		partDiagramEClass = createEClass(PART_DIAGRAM);
		reuseEClass = createEClass(REUSE);
		createEReference(reuseEClass, REUSE__PART);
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
		partDocumentEClass.getESuperTypes().add(theDiagramPackage.getModelElement());
		partDiagramEClass.getESuperTypes().add(theWidgetsPackage.getUIDiagram());
		reuseEClass.getESuperTypes().add(theWidgetsPackage.getWidget());

		initEClass(partDocumentEClass, PartDocument.class, "PartDocument", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getPartDocument_Diagram(), this.getPartDiagram(), null, "diagram", null, 0, 1, PartDocument.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(partDiagramEClass, PartDiagram.class, "PartDiagram", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(reuseEClass, Reuse.class, "Reuse", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getReuse_Part(), this.getPartDiagram(), null, "part", null, 0, 1, Reuse.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

} //PartsPackageImpl
