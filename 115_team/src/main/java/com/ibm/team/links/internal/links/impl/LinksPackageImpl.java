package com.ibm.team.links.internal.links.impl;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.links.internal.links.LinksFactory;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class LinksPackageImpl extends EPackageImpl implements LinksPackage {
	/**
	 * @generated
	 */
	private EClass auditableLinkHandleFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableLinkFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass itemReferenceFacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass urireferencefacadeEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableLinkHandleEClass = null;

	/**
	 * @generated
	 */
	private EClass auditableLinkEClass = null;

	/**
	 * @generated
	 */
	private EClass referenceEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private LinksPackageImpl() {
		super(eNS_URI, LinksFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static LinksPackage init() {
		if (isInited) return (LinksPackage)EPackage.Registry.INSTANCE.getEPackage(LinksPackage.eNS_URI);

		LinksPackageImpl theLinksPackage = (LinksPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof LinksPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new LinksPackageImpl());

		isInited = true;

		RepositoryPackage.eINSTANCE.eClass();
		theLinksPackage.createPackageContents();
		theLinksPackage.initializePackageContents();
		theLinksPackage.freeze();

		EPackage.Registry.INSTANCE.put(LinksPackage.eNS_URI, theLinksPackage);
		return theLinksPackage;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableLinkHandleFacade() {
		return auditableLinkHandleFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableLinkFacade() {
		return auditableLinkFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getItemReferenceFacade() {
		return itemReferenceFacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getURIReferenceFacade() {
		return urireferencefacadeEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableLinkHandle() {
		return auditableLinkHandleEClass;
	}

	/**
	 * @generated
	 */
	public EClass getAuditableLink() {
		return auditableLinkEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditableLink_Name() {
		return (EAttribute)auditableLinkEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EReference getAuditableLink_SourceRef() {
		return (EReference)auditableLinkEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EReference getAuditableLink_TargetRef() {
		return (EReference)auditableLinkEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getAuditableLink_Archived() {
		return (EAttribute)auditableLinkEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EClass getReference() {
		return referenceEClass;
	}

	/**
	 * @generated
	 */
	public EReference getReference_ReferencedItem() {
		return (EReference)referenceEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getReference_Uri() {
		return (EAttribute)referenceEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EAttribute getReference_Comment() {
		return (EAttribute)referenceEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * @generated
	 */
	public EAttribute getReference_ExtraInfo() {
		return (EAttribute)referenceEClass.getEStructuralFeatures().get(3);
	}

	/**
	 * @generated
	 */
	public EAttribute getReference_ContentType() {
		return (EAttribute)referenceEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * @generated
	 */
	public LinksFactory getLinksFactory() {
		return (LinksFactory)getEFactoryInstance();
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

		auditableLinkHandleFacadeEClass = createEClass(AUDITABLE_LINK_HANDLE_FACADE);
		auditableLinkFacadeEClass = createEClass(AUDITABLE_LINK_FACADE);
		itemReferenceFacadeEClass = createEClass(ITEM_REFERENCE_FACADE);
		urireferencefacadeEClass = createEClass(URI_REFERENCE_FACADE);
		auditableLinkHandleEClass = createEClass(AUDITABLE_LINK_HANDLE);
		auditableLinkEClass = createEClass(AUDITABLE_LINK);
		createEAttribute(auditableLinkEClass, AUDITABLE_LINK__NAME);
		createEReference(auditableLinkEClass, AUDITABLE_LINK__SOURCE_REF);
		createEReference(auditableLinkEClass, AUDITABLE_LINK__TARGET_REF);
		createEAttribute(auditableLinkEClass, AUDITABLE_LINK__ARCHIVED);
		referenceEClass = createEClass(REFERENCE);
		createEReference(referenceEClass, REFERENCE__REFERENCED_ITEM);
		createEAttribute(referenceEClass, REFERENCE__URI);
		createEAttribute(referenceEClass, REFERENCE__COMMENT);
		createEAttribute(referenceEClass, REFERENCE__EXTRA_INFO);
		createEAttribute(referenceEClass, REFERENCE__CONTENT_TYPE);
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

		RepositoryPackage theRepositoryPackage = (RepositoryPackage)EPackage.Registry.INSTANCE.getEPackage(RepositoryPackage.eNS_URI);
		auditableLinkHandleEClass.getESuperTypes().add(theRepositoryPackage.getAuditableHandle());
		auditableLinkHandleEClass.getESuperTypes().add(this.getAuditableLinkHandleFacade());
		auditableLinkEClass.getESuperTypes().add(theRepositoryPackage.getAuditable());
		auditableLinkEClass.getESuperTypes().add(this.getAuditableLinkHandle());
		auditableLinkEClass.getESuperTypes().add(this.getAuditableLinkFacade());
		referenceEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		referenceEClass.getESuperTypes().add(this.getItemReferenceFacade());
		referenceEClass.getESuperTypes().add(this.getURIReferenceFacade());

		initEClass(auditableLinkHandleFacadeEClass, ILinkHandle.class, "AuditableLinkHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableLinkFacadeEClass, ILink.class, "AuditableLinkFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(itemReferenceFacadeEClass, IItemReference.class, "ItemReferenceFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(urireferencefacadeEClass, IURIReference.class, "URIReferenceFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableLinkHandleEClass, AuditableLinkHandle.class, "AuditableLinkHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEClass(auditableLinkEClass, AuditableLink.class, "AuditableLink", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getAuditableLink_Name(), ecorePackage.getEString(), "name", null, 0, 1, AuditableLink.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAuditableLink_SourceRef(), this.getReference(), null, "sourceRef", null, 0, 1, AuditableLink.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getAuditableLink_TargetRef(), this.getReference(), null, "targetRef", null, 0, 1, AuditableLink.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getAuditableLink_Archived(), ecorePackage.getEBoolean(), "archived", null, 0, 1, AuditableLink.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(referenceEClass, Reference.class, "Reference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getReference_ReferencedItem(), theRepositoryPackage.getItemHandleFacade(), null, "referencedItem", null, 0, 1, Reference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getReference_Uri(), ecorePackage.getEString(), "uri", null, 0, 1, Reference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getReference_Comment(), ecorePackage.getEString(), "comment", null, 0, 1, Reference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getReference_ExtraInfo(), ecorePackage.getEString(), "extraInfo", null, 0, 1, Reference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getReference_ContentType(), ecorePackage.getEString(), "contentType", null, 0, 1, Reference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
		createTeamClassAnnotations();
		createQueryablePropertyAnnotations();
	}


	/**
	 * Initializes the annotations of the classes: each facade names the class it stands for.
	 * @generated
	 */
	protected void createTeamClassAnnotations() {
		String source = "teamClass"; //$NON-NLS-1$
		addAnnotation(auditableLinkFacadeEClass, source, new String[] {"facadeForClass", "AuditableLink"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(auditableLinkHandleFacadeEClass, source, new String[] {"facadeForClass", "AuditableLinkHandle"}); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Initializes the annotations of the queryable properties (those of the query models).
	 * @generated
	 */
	protected void createQueryablePropertyAnnotations() {
		String source = "queryableProperty"; //$NON-NLS-1$
		addAnnotation(getAuditableLink_Name(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getAuditableLink_Archived(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getAuditableLink_SourceRef(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getAuditableLink_TargetRef(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getReference_Uri(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getReference_Comment(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getReference_ExtraInfo(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getReference_ContentType(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
		addAnnotation(getReference_ReferencedItem(), source, new String[] {"unique", "false"}); //$NON-NLS-1$ //$NON-NLS-2$
	}
} //LinksPackageImpl
