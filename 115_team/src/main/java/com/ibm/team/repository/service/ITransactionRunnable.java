package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A block of work run inside a repository transaction.
 *
 * @param <T> the type of the block's result
 */
public interface ITransactionRunnable<T> {

    /**
     * Runs the block in the current transaction.
     *
     * @return the block's result
     * @throws TeamRepositoryException if the work fails; the transaction is then rolled back
     */
    T run() throws TeamRepositoryException;
}
