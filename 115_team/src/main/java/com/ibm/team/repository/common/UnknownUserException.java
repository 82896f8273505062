package com.ibm.team.repository.common;

/**
 * Thrown when a user id is not known to the repository or its user registry.
 */
public class UnknownUserException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The four constructors mirror those of TeamRepositoryException: none, a message, a message
     * with a cause, or a cause.
     */
    public UnknownUserException() {
        super();
    }

    public UnknownUserException(String message) {
        super(message);
    }

    public UnknownUserException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownUserException(Throwable cause) {
        super(cause);
    }
}
