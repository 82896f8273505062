/*
 * Forwards each migration status change to the recording service, which stores the state only
 * while its recording flag is on.
 */
package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.migration.AbstractMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

/**
 * Migration State Change listener that records the migration state changes performed during a test run.
 */

public class RecordingMigrationStateChangeListener extends AbstractMigrationStatusChangeListener {

    public void migrationStatusChanged(String applicationId, MigrationState migrationState)
    {
        // The service is looked up on every notification, so the listener keeps no service
        // reference between calls.
        getRecordingMigrationStateChangeService().migrationStateChanged(applicationId, migrationState);
    }

    private IRecordingMigrationStatusChangeService getRecordingMigrationStateChangeService()
    {
        return (IRecordingMigrationStatusChangeService)getService(IRecordingMigrationStatusChangeService.class);
    }

}
