package com.ibm.team.repository.common;

/**
 * The checked exception that the repository service and its callers throw when an operation on
 * the repository fails.
 */
public class TeamRepositoryException extends Exception {

    private static final long serialVersionUID = 1L;

    private transient Object data;

    public TeamRepositoryException() {
        super();
    }

    public TeamRepositoryException(String message) {
        super(message);
    }

    public TeamRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public TeamRepositoryException(Throwable cause) {
        super(cause);
    }

    /**
     * The object the failure concerns (an item, a handle, the arguments of a call), or
     * <code>null</code>.
     */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
