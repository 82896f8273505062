package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Moves a component's data that is kept outside items (its own tables) into and out of a
 * repository export archive.
 */
public interface IDataMigrationHandler {

    /**
     * Starts the handler; nothing in this interface says whether parameters must be set before it
     * is called.
     */
    void start();

    void setMigrationParameters(Map<String, String> migrationParameters);

    /**
     * The handler's own name, which is separate from the component id that getComponentId returns.
     */
    String getName();

    /**
     * @return the component whose data the handler moves
     */
    String getComponentId();

    /**
     * Writes the component's data to the archive entry.
     */
    void exportData(OutputStream out) throws TeamRepositoryException;

    /**
     * Reads the component's data from an archive entry exportData wrote.
     */
    void importData(InputStream in) throws TeamRepositoryException;
}
