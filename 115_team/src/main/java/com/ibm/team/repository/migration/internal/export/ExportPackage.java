package com.ibm.team.repository.migration.internal.export;

import com.ibm.team.repository.migration.internal.export.impl.ExportPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see ExportFactory
 * @generated
 */
public interface ExportPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "export"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository.migration.export"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "export"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	ExportPackage eINSTANCE = ExportPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.export.Repository <em>Repository</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY = 0;

	/**
	 * The feature id for the '<em><b>Packages</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY__PACKAGES = 0;

	/**
	 * The number of structural features of the '<em>Repository</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.export.Package <em>Package</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PACKAGE = 1;

	/**
	 * The feature id for the '<em><b>NamespaceURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE__NAMESPACE_URI = 0;

	/**
	 * The feature id for the '<em><b>Version</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE__VERSION = 1;

	/**
	 * The number of structural features of the '<em>Package</em>' class.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.export.ExportedItem <em>ExportedItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_ITEM = 2;

	/**
	 * The feature id for the '<em><b>Item</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_ITEM__ITEM = 0;

	/**
	 * The number of structural features of the '<em>ExportedItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_ITEM_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.migration.internal.export.ExportedAuditable <em>ExportedAuditable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_AUDITABLE = 3;

	/**
	 * The feature id for the '<em><b>Item</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_AUDITABLE__ITEM = 0;

	/**
	 * The feature id for the '<em><b>Current</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_AUDITABLE__CURRENT = 1;

	/**
	 * The number of structural features of the '<em>ExportedAuditable</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXPORTED_AUDITABLE_FEATURE_COUNT = 2;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.export.Repository <em>Repository</em>}'.
	 * @generated
	 */
	EClass getRepository();

	/**
	 * Returns the meta object for the EReference '<em>packages</em>'.
	 * @generated
	 */
	EReference getRepository_Packages();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.export.Package <em>Package</em>}'.
	 * @generated
	 */
	EClass getPackage();

	/**
	 * Returns the meta object for the EAttribute '<em>namespaceURI</em>'.
	 * @generated
	 */
	EAttribute getPackage_NamespaceURI();

	/**
	 * Returns the meta object for the EAttribute '<em>version</em>'.
	 * @generated
	 */
	EAttribute getPackage_Version();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.export.ExportedItem <em>ExportedItem</em>}'.
	 * @generated
	 */
	EClass getExportedItem();

	/**
	 * Returns the meta object for the EReference '<em>item</em>'.
	 * @generated
	 */
	EReference getExportedItem_Item();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.migration.internal.export.ExportedAuditable <em>ExportedAuditable</em>}'.
	 * @generated
	 */
	EClass getExportedAuditable();

	/**
	 * Returns the meta object for the EAttribute '<em>current</em>'.
	 * @generated
	 */
	EAttribute getExportedAuditable_Current();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	ExportFactory getExportFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.export.Repository <em>Repository</em>}' EClass.
		 * @generated
		 */
		EClass REPOSITORY = eINSTANCE.getRepository();

		/**
		 * The meta object literal for the '<em><b>Packages</b></em>' feature.
		 * @generated
		 */
		EReference REPOSITORY__PACKAGES = eINSTANCE.getRepository_Packages();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.export.Package <em>Package</em>}' EClass.
		 * @generated
		 */
		EClass PACKAGE = eINSTANCE.getPackage();

		/**
		 * The meta object literal for the '<em><b>NamespaceURI</b></em>' feature.
		 * @generated
		 */
		EAttribute PACKAGE__NAMESPACE_URI = eINSTANCE.getPackage_NamespaceURI();

		/**
		 * The meta object literal for the '<em><b>Version</b></em>' feature.
		 * @generated
		 */
		EAttribute PACKAGE__VERSION = eINSTANCE.getPackage_Version();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.export.ExportedItem <em>ExportedItem</em>}' EClass.
		 * @generated
		 */
		EClass EXPORTED_ITEM = eINSTANCE.getExportedItem();

		/**
		 * The meta object literal for the '<em><b>Item</b></em>' feature.
		 * @generated
		 */
		EReference EXPORTED_ITEM__ITEM = eINSTANCE.getExportedItem_Item();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.migration.internal.export.ExportedAuditable <em>ExportedAuditable</em>}' EClass.
		 * @generated
		 */
		EClass EXPORTED_AUDITABLE = eINSTANCE.getExportedAuditable();

		/**
		 * The meta object literal for the '<em><b>Current</b></em>' feature.
		 * @generated
		 */
		EAttribute EXPORTED_AUDITABLE__CURRENT = eINSTANCE.getExportedAuditable_Current();
	}

} //ExportPackage
