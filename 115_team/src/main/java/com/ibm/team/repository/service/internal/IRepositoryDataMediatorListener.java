package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Told by a data mediator of the steps of its transaction.
 */
public interface IRepositoryDataMediatorListener {

    /**
     * The transaction is about to commit; the pending changes are not written yet. Throwing fails
     * the commit.
     */
    void preTransactionCommit() throws TeamRepositoryException;

    /**
     * The pending changes were written to the database.
     */
    void writtenPendingChanges() throws TeamRepositoryException;

    /**
     * The transaction committed.
     */
    void transactionCommitted();

    /**
     * The transaction rolled back.
     */
    void transactionRolledBack();
}
