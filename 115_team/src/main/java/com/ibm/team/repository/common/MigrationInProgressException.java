package com.ibm.team.repository.common;

/**
 * Thrown when an operation is refused because a repository migration is in progress.
 */
public class MigrationInProgressException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror TeamRepositoryException. This type lets callers tell a migration
     * refusal apart from other failures.
     */
    public MigrationInProgressException() {
        super();
    }

    public MigrationInProgressException(String message) {
        super(message);
    }

    public MigrationInProgressException(String message, Throwable cause) {
        super(message, cause);
    }

    public MigrationInProgressException(Throwable cause) {
        super(cause);
    }
}
