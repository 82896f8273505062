package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.migration.AbstractMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

/**
 * Test Migration Status Change Listener for a specific application.
 */
public class TestMigrationStatusChangeListener extends AbstractMigrationStatusChangeListener {
    /**
     * Exists only so it can be registered for one application and found by name in the registry
     * tests.
     */
    public void migrationStatusChanged(String applicationId, MigrationState migrationState) {
        // do nothing 
    }
}
