package com.ibm.team.repository.migration.internal.export.impl;

import com.ibm.team.repository.migration.internal.export.ExportFactory;
import com.ibm.team.repository.migration.internal.export.ExportPackage;
import com.ibm.team.repository.migration.internal.export.ExportedAuditable;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.export.Package;
import com.ibm.team.repository.migration.internal.export.Repository;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 * @generated
 */
public class ExportFactoryImpl extends EFactoryImpl implements ExportFactory {
	/**
	 * Creates the default factory implementation.
	 * @generated
	 */
	public static ExportFactory init() {
		try {
			ExportFactory theExportFactory = (ExportFactory)EPackage.Registry.INSTANCE.getEFactory("com.ibm.team.repository.migration.export"); //$NON-NLS-1$
			if (theExportFactory != null) {
				return theExportFactory;
			}
		}
		catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new ExportFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 * @generated
	 */
	public ExportFactoryImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case ExportPackage.REPOSITORY: return (EObject)createRepository();
			case ExportPackage.PACKAGE: return (EObject)createPackage();
			case ExportPackage.EXPORTED_ITEM: return (EObject)createExportedItem();
			case ExportPackage.EXPORTED_AUDITABLE: return (EObject)createExportedAuditable();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	public Repository createRepository() {
		RepositoryImpl repository = new RepositoryImpl();
		return repository;
	}

	/**
	 * @generated
	 */
	public Package createPackage() {
		PackageImpl package_ = new PackageImpl();
		return package_;
	}

	/**
	 * @generated
	 */
	public ExportedItem createExportedItem() {
		ExportedItemImpl exportedItem = new ExportedItemImpl();
		return exportedItem;
	}

	/**
	 * @generated
	 */
	public ExportedAuditable createExportedAuditable() {
		ExportedAuditableImpl exportedAuditable = new ExportedAuditableImpl();
		return exportedAuditable;
	}

	/**
	 * @generated
	 */
	public ExportPackage getExportPackage() {
		return (ExportPackage)getEPackage();
	}
} //ExportFactoryImpl
