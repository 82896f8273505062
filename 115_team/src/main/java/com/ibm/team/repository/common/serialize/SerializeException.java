package com.ibm.team.repository.common.serialize;

/**
 * An object could not be written to or read from its serialized form (JSON, RDF, URI).
 */
public class SerializeException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializeException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the conversion as the cause.
     */
    public SerializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
