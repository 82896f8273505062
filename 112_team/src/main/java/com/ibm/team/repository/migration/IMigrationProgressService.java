package com.ibm.team.repository.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;

/**
 * Service for managing migration status of applications.
 */
public interface IMigrationProgressService {

	/**
	 * Start tracking the status of a new online migration.
	 * 
	 * @param appName The name of the application that is being migrated.
	 * @param migrationId The id of the migration that is beginning.
	 */
	public void startTrackingOnlineMigrationStatus(String appName, String migrationId) throws TeamRepositoryException;

	/**
	 * Check if migration is currently in progress.
	 * 
	 * @return <code>true</code> if migration is currently in progress.
	 */
	public boolean isMigrationInProgress() throws TeamRepositoryException;

	/**
	 * Check if migration for a specific application is currently in progress. 
	 * 
	 * @param appName The name of the application that is being migrated.
	 * 
	 * @return <code>true</code> if migration is currently in progress.
	 */
	public boolean isApplicationMigrationInProgress(String appName) throws TeamRepositoryException;

	/**
	 * Get the list of known migrations that are in progress.
	 * 
	 * @return The list of known migrations that are in progress.
	 */
	public String[] getMigrationsInProgress() throws TeamRepositoryException;

	/** 
	 * Update the migration status
	 * 
	 * @param migrationId The id of the migration.
	 * @param status The <code>MigrationState</code> describing the state of the migration.
	 */
	public void updateMigrationStatus(String migrationId, MigrationState status) throws TeamRepositoryException;

	/** 
	 * Report when a migration is completed
	 * 
	 * @param migrationId - The id of the migration.
	 */
	public void reportMigrationCompleted(String migrationId) throws TeamRepositoryException;

	/** 
	 * Report when a migration has failed with errors.
	 * 
	 * @param migrationId The id of the migration.
	 * @param errors A diagnostic report containing error information.
	 */
	public void reportMigrationFailedWithErrors(String migrationId, String errors) throws TeamRepositoryException;

	/**
	 * Return the status of a migration
	 * 
	 * @param migrationId The id of the migration.
	 * @return the status storage object that describes the status of the migration.
	 */
	public MigrationStatusDTO getMigrationStatus(String migrationId) throws TeamRepositoryException;

}
