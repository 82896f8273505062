package com.ibm.team.repository.common;

/**
 * Thrown when the current user holds no licence that grants the requested operation.
 */
public class LicenseNotGrantedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by ILicenseService.assertLicense; it is checked, so its callers must handle or
     * declare it.
     */
    public LicenseNotGrantedException() {
        super();
    }

    public LicenseNotGrantedException(String message) {
        super(message);
    }

    public LicenseNotGrantedException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseNotGrantedException(Throwable cause) {
        super(cause);
    }
}
