package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Thrown when an object cannot be written to or read from its transport form.
 */
public class MarshallingException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by every marshaller operation, wrapping IO, parse and reflection failures alike.
     */
    public MarshallingException(String message) {
        super(message);
    }

    public MarshallingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MarshallingException(Throwable cause) {
        super(cause);
    }
}
