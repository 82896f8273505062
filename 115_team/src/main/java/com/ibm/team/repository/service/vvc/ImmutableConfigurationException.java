package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A change was asked of a configuration that cannot change (a baseline or a committed change set).
 */
public class ImmutableConfigurationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown with the caller's message only; no configuration is attached as data.
     */
    public ImmutableConfigurationException(String message) {
        super(message);
    }
}
