package com.ibm.team.repository.migration.internal.export;

import com.ibm.team.repository.migration.internal.export.impl.ExportFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface ExportFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	ExportFactory eINSTANCE = ExportFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Repository</em>'.
	 * @generated
	 */
	Repository createRepository();

	/**
	 * Returns a new object of class '<em>Package</em>'.
	 * @generated
	 */
	Package createPackage();

	/**
	 * Returns a new object of class '<em>ExportedItem</em>'.
	 * @generated
	 */
	ExportedItem createExportedItem();

	/**
	 * Returns a new object of class '<em>ExportedAuditable</em>'.
	 * @generated
	 */
	ExportedAuditable createExportedAuditable();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	ExportPackage getExportPackage();
} //ExportFactory
