package com.ibm.team.repository.common;

/**
 * Thrown when the database runs out of a resource (space, locks, connections) while doing an operation.
 */
public class DatabaseResourceExhaustedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public DatabaseResourceExhaustedException() {
        super();
    }

    public DatabaseResourceExhaustedException(String message) {
        super(message);
    }

    public DatabaseResourceExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseResourceExhaustedException(Throwable cause) {
        super(cause);
    }

    /**
     * False unless set; no constructor sets it, so the thrower has to call the setter after
     * building the exception.
     */
    private boolean couldBeTransactionLogOverflow;

    /**
     * @return whether the exhausted resource may be the database's transaction log (the work of
     *         one transaction was too large)
     */
    public boolean getCouldBeTransactionLogOverflow() {
        return couldBeTransactionLogOverflow;
    }

    /**
     * Call this before throwing; readers see only the value set at that point, and the default
     * stays false.
     */
    public void setCouldBeTransactionLogOverflow(boolean couldBeTransactionLogOverflow) {
        this.couldBeTransactionLogOverflow = couldBeTransactionLogOverflow;
    }
}
