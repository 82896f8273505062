package com.ibm.team.repository.common;

/**
 * Thrown when content cannot be stored in or read from the content store.
 */
public class ContentStorageException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * ContentNotFound extends this, so catching this type also catches missing content, not only
     * failed reads or writes.
     */
    public ContentStorageException() {
        super();
    }

    public ContentStorageException(String message) {
        super(message);
    }

    public ContentStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentStorageException(Throwable cause) {
        super(cause);
    }
}
