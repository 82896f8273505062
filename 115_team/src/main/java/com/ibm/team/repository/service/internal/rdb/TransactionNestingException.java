package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

/**
 * Thrown when a transaction is started inside one of a kind it may not nest in (e.g. a write
 * transaction inside a read-only one).
 */
public class TransactionNestingException extends InternalRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public TransactionNestingException(String message) {
        super(message);
    }
}
