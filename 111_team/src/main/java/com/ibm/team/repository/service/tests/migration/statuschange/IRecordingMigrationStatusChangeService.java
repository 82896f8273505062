package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

/**
 * Service that keeps track of migration state changes performed during the last test run.
 */
public interface IRecordingMigrationStatusChangeService {

    /**
     * Determines if this service should record migration state changes
     * 
     * @return <code>true</code> if recordings must be made, <code>false</code> otherwise
     */
    boolean isRecording();

    /**
     * Indicates if the migration status change events must be recorded
     * 
     * @param shouldRecord <code>true</code> if migration status change events must be recorded, <code>false</code> otherwise
     */
    void setRecording(boolean shouldRecord);    
    
    /**
     * Resets tracked migration states
     */
    void resetData();

    /**
     * This method must be invoked when the migration state changes
     * 
     * @param applicationId the application identifier
     * @param migrationState the new migration state
     */
    void migrationStateChanged(String applicationId, MigrationState migrationState);
    
    /**
     * Returns the migration state for the given application identifier.
     * 
     * @param applicationId the application identifier
     * @return the migration state, or <code>null</code> if unknown state
     */
    MigrationState getMigrationState(String applicationId);
}
