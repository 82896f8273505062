package com.ibm.team.repository.common;

/**
 * Thrown when a request fails the cross-site request forgery check: the permission is denied.
 */
public class CSRFException extends PermissionDeniedException {

    private static final long serialVersionUID = 1L;

    /**
     * This extends PermissionDeniedException, so handlers of denied permissions also catch a
     * failed forgery check.
     */
    public CSRFException() {
        super();
    }

    public CSRFException(String message) {
        super(message);
    }

    public CSRFException(String message, Throwable cause) {
        super(message, cause);
    }

    public CSRFException(Throwable cause) {
        super(cause);
    }
}
