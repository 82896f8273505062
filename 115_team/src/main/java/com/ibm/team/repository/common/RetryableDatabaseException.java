package com.ibm.team.repository.common;

/**
 * Thrown when a database operation failed in a way that may succeed when the operation is tried again.
 */
public class RetryableDatabaseException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * This type only marks the failure as worth retrying. Nothing here retries.
     */
    public RetryableDatabaseException() {
        super();
    }

    public RetryableDatabaseException(String message) {
        super(message);
    }

    public RetryableDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public RetryableDatabaseException(Throwable cause) {
        super(cause);
    }
}
