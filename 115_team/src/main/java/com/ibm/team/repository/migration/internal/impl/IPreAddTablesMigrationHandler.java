package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A component's check before the tables of a new model version are added to the database (see
 * <code>PreAddTablesMigrationHandlerRegistry</code>): it validates the data in the database and
 * gives the message the administrator has to confirm before the tables are added.
 */
public interface IPreAddTablesMigrationHandler {

    /**
     * @param oldVersion the model version of the package in the database (null when it has none)
     */
    void setOldVersion(String oldVersion);

    /**
     * @param newVersion the model version of the package the tables are added for
     */
    void setNewVersion(String newVersion);

    /**
     * @return whether the data in the database allows adding the tables
     */
    boolean performPreAddTablesValidation() throws TeamRepositoryException;

    /**
     * @return the message the administrator has to confirm before the tables are added, or null
     *         when there is nothing to confirm
     */
    String getAddTablesConfirmationMessage() throws TeamRepositoryException;
}
