package com.ibm.team.repository.migration.internal.export.impl;

import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportPackage;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.export.Package;
import com.ibm.team.repository.migration.internal.export.Repository;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 * @generated
 */
public class ExportPackageImpl extends EPackageImpl implements ExportPackage {
	/**
	 * @generated
	 */
	private EClass repositoryEClass = null;

	/**
	 * @generated
	 */
	private EClass packageEClass = null;

	/**
	 * @generated
	 */
	private EClass exportedItemEClass = null;

	/**
	 * @generated
	 */
	private EClass exportedAuditableEClass = null;

	/**
	 * Creates an instance of the model <b>Package</b>, registered with the package registry.
	 * @generated
	 */
	private ExportPackageImpl() {
		super(eNS_URI, ExportFactory.eINSTANCE);
	}

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model.
	 * @generated
	 */
	public static ExportPackage init() {
		if (isInited) return (ExportPackage)EPackage.Registry.INSTANCE.getEPackage(ExportPackage.eNS_URI);

		ExportPackageImpl theExportPackage = (ExportPackageImpl)(EPackage.Registry.INSTANCE.get(eNS_URI) instanceof ExportPackageImpl ? EPackage.Registry.INSTANCE.get(eNS_URI) : new ExportPackageImpl());

		isInited = true;

		theExportPackage.createPackageContents();
		theExportPackage.initializePackageContents();
		theExportPackage.freeze();

		EPackage.Registry.INSTANCE.put(ExportPackage.eNS_URI, theExportPackage);
		return theExportPackage;
	}

	/**
	 * @generated
	 */
	public EClass getRepository() {
		return repositoryEClass;
	}

	/**
	 * @generated
	 */
	public EReference getRepository_Packages() {
		return (EReference)repositoryEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getPackage() {
		return packageEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getPackage_NamespaceURI() {
		return (EAttribute)packageEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EAttribute getPackage_Version() {
		return (EAttribute)packageEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * @generated
	 */
	public EClass getExportedItem() {
		return exportedItemEClass;
	}

	/**
	 * @generated
	 */
	public EReference getExportedItem_Item() {
		return (EReference)exportedItemEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public EClass getExportedAuditable() {
		return exportedAuditableEClass;
	}

	/**
	 * @generated
	 */
	public EAttribute getExportedAuditable_Current() {
		return (EAttribute)exportedAuditableEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	public ExportFactory getExportFactory() {
		return (ExportFactory)getEFactoryInstance();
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

		repositoryEClass = createEClass(REPOSITORY);
		createEReference(repositoryEClass, REPOSITORY__PACKAGES);
		packageEClass = createEClass(PACKAGE);
		createEAttribute(packageEClass, PACKAGE__NAMESPACE_URI);
		createEAttribute(packageEClass, PACKAGE__VERSION);
		exportedItemEClass = createEClass(EXPORTED_ITEM);
		createEReference(exportedItemEClass, EXPORTED_ITEM__ITEM);
		exportedAuditableEClass = createEClass(EXPORTED_AUDITABLE);
		createEAttribute(exportedAuditableEClass, EXPORTED_AUDITABLE__CURRENT);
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

		exportedAuditableEClass.getESuperTypes().add(this.getExportedItem());

		initEClass(repositoryEClass, Repository.class, "Repository", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getRepository_Packages(), this.getPackage(), null, "packages", null, 0, -1, Repository.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(packageEClass, Package.class, "Package", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getPackage_NamespaceURI(), ecorePackage.getEString(), "namespaceURI", null, 0, 1, Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getPackage_Version(), ecorePackage.getEString(), "version", null, 0, 1, Package.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(exportedItemEClass, ExportedItem.class, "ExportedItem", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getExportedItem_Item(), ecorePackage.getEObject(), null, "item", null, 0, 1, ExportedItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEClass(exportedAuditableEClass, ExportedAuditable.class, "ExportedAuditable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getExportedAuditable_Current(), ecorePackage.getEBoolean(), "current", null, 0, 1, ExportedAuditable.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		createResource(eNS_URI);
	}

} //ExportPackageImpl
