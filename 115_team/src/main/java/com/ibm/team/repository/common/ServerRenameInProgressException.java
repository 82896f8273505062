package com.ibm.team.repository.common;

/**
 * Thrown when an operation is refused because a server rename is in progress.
 */
public class ServerRenameInProgressException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror TeamRepositoryException. This type lets callers tell a rename
     * refusal apart.
     */
    public ServerRenameInProgressException() {
        super();
    }

    public ServerRenameInProgressException(String message) {
        super(message);
    }

    public ServerRenameInProgressException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerRenameInProgressException(Throwable cause) {
        super(cause);
    }
}
