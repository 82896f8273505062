package com.ibm.team.repository.common.transport;

/**
 * The request is malformed (answered with 400 Bad Request).
 */
public class BadRequestException extends RuntimeException {

    /**
     * Fixed serial version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public BadRequestException() {
        super();
    }

    public BadRequestException(String message) {
        super(message);
    }
}
