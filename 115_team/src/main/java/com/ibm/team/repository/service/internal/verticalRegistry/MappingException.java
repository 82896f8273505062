package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.InternalRepositoryException;

/**
 * Thrown when a component's model cannot be mapped to database tables.
 */
public class MappingException extends InternalRepositoryException {

    /**
     * Fixed so serialized instances stay compatible while the class keeps its form.
     */
    private static final long serialVersionUID = 1L;

    public MappingException(String message) {
        super(message);
    }

    public MappingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MappingException(Throwable cause) {
        super(cause);
    }
}
