package com.ibm.team.repository.migration.internal.impl;

/**
 * The part of the migration handler contract that only the migration framework calls.
 */
public interface IInternalMigrationHandler {

    /**
     * Called once after all items are imported, to complete the change events that could not be
     * completed while they were imported (such as events naming items imported later).
     */
    public void postProcessChangeEvents();
}
