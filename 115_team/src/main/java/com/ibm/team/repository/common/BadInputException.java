package com.ibm.team.repository.common;

/**
 * Thrown when a request carries input that the service cannot accept.
 */
public class BadInputException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * This is a TeamRepositoryException subclass, so callers that catch that base type also catch
     * bad input.
     */
    public BadInputException() {
        super();
    }

    public BadInputException(String message) {
        super(message);
    }

    public BadInputException(String message, Throwable cause) {
        super(message, cause);
    }

    public BadInputException(Throwable cause) {
        super(cause);
    }
}
