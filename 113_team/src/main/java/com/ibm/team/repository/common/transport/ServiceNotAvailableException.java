package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The requested service is not available on the server; the HTTP status the server answered with tells why (e.g. 501 when the service is not implemented, 503 when it is unavailable).
 */
public class ServiceNotAvailableException extends TeamRepositoryException {

    /**
     * Kept fixed so serialized instances stay compatible with this class as long as its fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set once by a constructor and never checked; the value is whatever status the caller passed,
     * not necessarily 501 or 503.
     */
    private final int statusCode;

    public ServiceNotAvailableException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ServiceNotAvailableException(String message, Throwable cause, int statusCode) {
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
