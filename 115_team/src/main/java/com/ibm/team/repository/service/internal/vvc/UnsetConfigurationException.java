package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.InternalRepositoryException;

/**
 * An exception indicating that a configuration is unset.
 */
public class UnsetConfigurationException extends InternalRepositoryException {
    
    /**
     * Keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 2896747977915068291L;

    /**
     * Unchecked, as it extends InternalRepositoryException.
     */
    public UnsetConfigurationException(String message) {
        super(message);
    }
}
