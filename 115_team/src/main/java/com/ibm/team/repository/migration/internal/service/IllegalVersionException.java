package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when the model version of exported data does not match the version the import needs.
 */
public class IllegalVersionException extends TeamRepositoryException {

    /**
     * Fixed serial version; change it only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    public IllegalVersionException(String message) {
        super(message);
    }
}
