package com.ibm.team.repository.common;

/**
 * Thrown when the next page of a query is requested after its cached result has expired.
 */
public class QueryExpiredException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The constructors mirror TeamRepositoryException, taking a message, a cause, both or neither.
     */
    public QueryExpiredException() {
        super();
    }

    public QueryExpiredException(String message) {
        super(message);
    }

    public QueryExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryExpiredException(Throwable cause) {
        super(cause);
    }
}
