/*
 * IOException that also records a StatusCode category and a URI string. Both are set once in the
 * constructor and only read afterwards.
 */
package com.ibm.rdm.ba.resource;

import java.io.IOException;

/**
 * Extension of IOException that carries a status code and the URI involved.
 */

public class CommonIOException extends IOException {

    
    public enum StatusCode {
        BAD_OPERATION,
        CONFLICT,
        ERROR,
        NOT_FOUND
    } 
    
    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;
    private final String     uri;

    /**
     * Neither statusCode nor uri is checked, so either getter may return null.
     */
    public CommonIOException(String message, StatusCode statusCode, String uri) {
        super(message);
        this.statusCode = statusCode;
        this.uri = uri;
    }

    
    /**
     * Lets callers branch on the failure kind without parsing the message.
     */
    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getURI() {
        return uri;
    }
}
