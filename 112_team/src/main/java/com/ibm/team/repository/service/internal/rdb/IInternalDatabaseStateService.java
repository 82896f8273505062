package com.ibm.team.repository.service.internal.rdb;

/**
 * The repository's own access to the database state: changing what the state service reports
 * (while the database is created, or to test a server without a database).
 */
public interface IInternalDatabaseStateService {

    /**
     * Sets whether the database exists, and publishes it in the service's properties.
     */
    void setDatabaseState(boolean databaseExists);
}
