package com.ibm.team.repository.db.internal.createtables;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Does a component's work once the repository's tables have been created (see
 * {@link CreateTablesParticipantRegistry}).
 */
public interface ICreateTablesParticipant {

    /**
     * @return the name the participant is registered with
     */
    String getName();

    /**
     * Set by the registry to the name the participant is registered with.
     */
    void setName(String name);

    /**
     * Runs after the tables have been created.
     * 
     * @return the outcome
     */
    IStatus postCreateTables() throws TeamRepositoryException;
}
