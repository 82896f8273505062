package com.ibm.team.repository.common;

/**
 * Thrown when an operation needs a logged in user and there is none.
 */
public class NotLoggedInException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror TeamRepositoryException, taking a message, a cause, both or neither.
     */
    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(Throwable cause) {
        super(cause);
    }
}
