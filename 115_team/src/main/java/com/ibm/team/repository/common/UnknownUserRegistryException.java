/*
 * Defines the checked repository exception for an unknown configured user registry; each
 * constructor only forwards to TeamRepositoryException.
 */
package com.ibm.team.repository.common;

/**
 * Thrown when the configured user registry is not known.
 */
public class UnknownUserRegistryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public UnknownUserRegistryException() {
        super();
    }

    public UnknownUserRegistryException(String message) {
        super(message);
    }

    public UnknownUserRegistryException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Through Exception's constructor, the message becomes cause.toString(), or null when cause is
     * null.
     */
    public UnknownUserRegistryException(Throwable cause) {
        super(cause);
    }
}
