package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;

/**
 * Told when the migration state of an application changes (contributed per application through
 * the migration status change listener extension point).
 */
public interface IMigrationStatusChangeListener {

    /**
     * Sets the name the listener is registered under.
     */
    void setName(String name);

    /**
     * The migration state of the application changed to the given state.
     */
    void migrationStatusChanged(String applicationId, MigrationState migrationState);
}
