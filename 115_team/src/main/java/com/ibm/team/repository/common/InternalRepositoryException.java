package com.ibm.team.repository.common;

/**
 * The unchecked exception for an internal failure of the repository that callers are not
 * expected to handle.
 */
public class InternalRepositoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the data is not serialized; a deserialized exception carries null here.
     */
    private transient Object data;

    /**
     * Unchecked, so it need not be declared, and it passes through methods that declare only
     * TeamRepositoryException.
     */
    public InternalRepositoryException() {
        super();
    }

    public InternalRepositoryException(String message) {
        super(message);
    }

    public InternalRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public InternalRepositoryException(Throwable cause) {
        super(cause);
    }

    /**
     * @return what the failure was about (for example the item whose row failed), or
     *         <code>null</code>
     */
    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
