package com.ibm.sid.model.diagram.internal;

import com.ibm.rdm.base.BasePackage;
import com.ibm.sid.model.diagram.DiagramFactory;
import com.ibm.sid.model.diagram.DiagramPackage;
import com.ibm.sid.model.diagram.DocumentRoot;
import com.ibm.sid.model.diagram.EPoint;
import com.ibm.sid.model.diagram.ERectangle;
import com.ibm.sid.model.diagram.ModelElement;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class DiagramPackageImpl extends EPackageImpl implements DiagramPackage {
	/**
	 * @generated
	 */
	private EDataType uriEDataType = null;

	/**
	 * @generated
	 */
	private EClass modelElementEClass = null;

	/**
	 * @generated
	 */
	private EClass epointEClass = null;

	/**
	 * @generated
	 */
	private EClass erectangleEClass = null;

	/**
	 * @generated
	 */
	private EClass documentRootEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private DiagramPackageImpl() {
		super(eNS_URI, DiagramFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static DiagramPackage init() {
		if (isInited) return (DiagramPackage)EPackage.Registry.INSTANCE.getEPackage(DiagramPackage.eNS_URI);

		DiagramPackageImpl theDiagramPackage = (DiagramPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof DiagramPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new DiagramPackageImpl());

		isInited = true;

		BasePackage.eINSTANCE.eClass();
		theDiagramPackage.createPackageContents();
		theDiagramPackage.initializePackageContents();
		theDiagramPackage.freeze();

		EPackage.Registry.INSTANCE.put(DiagramPackage.eNS_URI, theDiagramPackage);
		return theDiagramPackage;
	}

	/**
	 * @generated
	 */
	public EDataType getURI() {
		return uriEDataType;
	}

	/**
	 * @generated
	 */
	public EClass getModelElement() {
		return modelElementEClass;
	}

	/**
	 * @generated
	 */
	public EClass getEPoint() {
		return epointEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getEPoint_X() {
		return (EAttribute)epointEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getEPoint_Y() {
		return (EAttribute)epointEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getERectangle() {
		return erectangleEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getERectangle_Width() {
		return (EAttribute)erectangleEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getERectangle_Height() {
		return (EAttribute)erectangleEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getDocumentRoot() {
		return documentRootEClass;
	}

	/**
	 * @generated
	 */
	public EReference getDocumentRoot_Document() {
		return (EReference)documentRootEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public DiagramFactory getDiagramFactory() {
		return (DiagramFactory)getEFactoryInstance();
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

		uriEDataType = createEDataType(URI);
		modelElementEClass = createEClass(MODEL_ELEMENT);
		epointEClass = createEClass(E_POINT);
		createEAttribute(epointEClass, E_POINT__X);
		createEAttribute(epointEClass, E_POINT__Y);
		erectangleEClass = createEClass(E_RECTANGLE);
		createEAttribute(erectangleEClass, E_RECTANGLE__WIDTH);
		createEAttribute(erectangleEClass, E_RECTANGLE__HEIGHT);
		documentRootEClass = createEClass(DOCUMENT_ROOT);
		createEReference(documentRootEClass, DOCUMENT_ROOT__DOCUMENT);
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

		BasePackage theBasePackage = (BasePackage)EPackage.Registry.INSTANCE.getEPackage(BasePackage.eNS_URI);
		modelElementEClass.getESuperTypes().add(theBasePackage.getElementWithID());
		erectangleEClass.getESuperTypes().add(this.getEPoint());

		initEDataType(uriEDataType, URI.class, "URI", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(modelElementEClass, ModelElement.class, "ModelElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(epointEClass, EPoint.class, "EPoint", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getEPoint_X(), ecorePackage.getEInt(), "x", null, 0, 1, EPoint.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getEPoint_Y(), ecorePackage.getEInt(), "y", null, 0, 1, EPoint.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(erectangleEClass, ERectangle.class, "ERectangle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getERectangle_Width(), ecorePackage.getEInt(), "width", "-1", 0, 1, ERectangle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getERectangle_Height(), ecorePackage.getEInt(), "height", "-1", 0, 1, ERectangle.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(documentRootEClass, DocumentRoot.class, "DocumentRoot", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getDocumentRoot_Document(), this.getModelElement(), null, "document", null, 0, 1, DocumentRoot.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

} //DiagramPackageImpl
