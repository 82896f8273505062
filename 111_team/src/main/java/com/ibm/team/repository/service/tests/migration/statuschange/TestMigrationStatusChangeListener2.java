/*
 * Ignores every migration status change notification; because its body is empty, only its
 * registration has any effect.
 */
package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.migration.AbstractMigrationStatusChangeListener;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

public class TestMigrationStatusChangeListener2 extends AbstractMigrationStatusChangeListener
{
    public void migrationStatusChanged(String applicationId, MigrationState migrationState)
    {
        // do nothing 
    }
}
