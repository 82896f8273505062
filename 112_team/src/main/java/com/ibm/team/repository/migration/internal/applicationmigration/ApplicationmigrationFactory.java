package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.migration.internal.applicationmigration.impl.ApplicationmigrationFactoryImpl;
import org.eclipse.emf.ecore.EFactory;

/**
 * The <b>Factory</b> for the model.
 * @generated
 */
public interface ApplicationmigrationFactory extends EFactory {
	/**
	 * The singleton instance of the factory.
	 * @generated
	 */
	ApplicationmigrationFactory eINSTANCE = ApplicationmigrationFactoryImpl.init();

	/**
	 * Returns a new object of class '<em>Application Migration Status</em>'.
	 * @generated
	 */
	ApplicationMigrationStatus createApplicationMigrationStatus();

	/**
	 * Returns a new object of class '<em>Application Migration Status Handle</em>'.
	 * @generated
	 */
	ApplicationMigrationStatusHandle createApplicationMigrationStatusHandle();

	/**
	 * Returns a new object of class '<em>Migration Status DTO</em>'.
	 * @generated
	 */
	MigrationStatusDTO createMigrationStatusDTO();

	/**
	 * Returns the package supported by this factory.
	 * @generated
	 */
	ApplicationmigrationPackage getApplicationmigrationPackage();
} //ApplicationmigrationFactory
