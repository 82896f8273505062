package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Puts a component's initial items into a new repository. Called once, when the repository is
 * created, in its own transaction (see
 * <code>com.ibm.team.repository.service.internal.verticalRegistry.BootstrapRegistry</code>).
 */
public abstract class AbstractRepositoryComponentInitializer {

    /**
     * Creates the component's initial items through the context.
     */
    public abstract void initializeNewRepository(IRepositoryInitializerContext initializerContext) throws TeamRepositoryException;
}
