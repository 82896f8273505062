package com.ibm.team.repository.common;

/**
 * Thrown when a contributor is saved with a user id that another contributor already has.
 */
public class DuplicateUserIdException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * This is checked, so code that saves contributors must declare or handle a user id clash.
     */
    public DuplicateUserIdException() {
        super();
    }

    public DuplicateUserIdException(String message) {
        super(message);
    }

    public DuplicateUserIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuplicateUserIdException(Throwable cause) {
        super(cause);
    }
}
