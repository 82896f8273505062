package com.ibm.team.repository.common;

/**
 * Thrown when the current user may not perform the requested operation.
 */
public class PermissionDeniedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the report is dropped when the exception is serialized; afterwards the getter
     * returns null.
     */
    private transient Object processReportData;

    public PermissionDeniedException() {
        super();
    }

    public PermissionDeniedException(String message) {
        super(message);
    }

    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionDeniedException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the report of the process checks that denied the operation, or null
     */
    public Object getProcessReportData() {
        return processReportData;
    }

    public void setProcessReportData(Object processReportData) {
        this.processReportData = processReportData;
    }
}
