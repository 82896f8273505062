package com.ibm.team.repository.db.createtables;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.db.internal.createtables.ICreateTablesParticipant;
import com.ibm.team.repository.service.AbstractService;

import org.eclipse.core.runtime.IStatus;

/**
 * Base of the create-tables participants: a service that keeps the name it is registered with.
 */
public abstract class AbstractCreateTablesParticipant extends AbstractService implements ICreateTablesParticipant {

    /**
     * The registry sets the name, and other threads may read it.
     */
    private volatile String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The method is redeclared abstract, so every participant must supply its own work.
     */
    public abstract IStatus postCreateTables() throws TeamRepositoryException;
}
