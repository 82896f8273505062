/*
 * Defines the checked repository exception for a failed login; its four constructors pass message
 * and cause unchanged to TeamRepositoryException.
 */
package com.ibm.team.repository.common;

/**
 * Thrown when a user cannot be logged in.
 */
public class LoginFailureException extends TeamRepositoryException {

    /**
     * Changing this value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public LoginFailureException() {
        super();
    }

    public LoginFailureException(String message) {
        super(message);
    }

    public LoginFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public LoginFailureException(Throwable cause) {
        super(cause);
    }
}
