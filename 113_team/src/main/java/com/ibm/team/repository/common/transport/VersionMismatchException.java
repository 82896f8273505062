package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The client and the server run versions that can't work together; carries the HTTP status the server answered with.
 */
public class VersionMismatchException extends TeamRepositoryException {

    /**
     * Kept fixed so serialized instances stay compatible with this class as long as its fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set once by a constructor and never checked against any range; it holds whatever status the
     * caller passed.
     */
    private final int statusCode;

    public VersionMismatchException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public VersionMismatchException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status code of the server's answer
     */
    public int getStatusCode() {
        return statusCode;
    }
}
