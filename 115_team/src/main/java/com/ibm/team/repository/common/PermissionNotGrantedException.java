package com.ibm.team.repository.common;

/**
 * Thrown when a permission check finds that the permission is not granted to the current user.
 */
public class PermissionNotGrantedException extends PermissionDeniedException {

    private static final long serialVersionUID = 1L;

    /**
     * As a PermissionDeniedException subclass, it is caught by handlers of that type and can carry
     * process report data.
     */
    public PermissionNotGrantedException() {
        super();
    }

    public PermissionNotGrantedException(String message) {
        super(message);
    }

    public PermissionNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionNotGrantedException(Throwable cause) {
        super(cause);
    }
}
