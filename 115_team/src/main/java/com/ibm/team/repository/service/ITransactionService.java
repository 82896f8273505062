package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

public interface ITransactionService {

    /**
     * Checks the current transaction against a mask of allowed transaction types.
     */
    void checkValidTransaction(int validTxnMask);

    int currentTransactionType();

    /**
     * Runs the block in the current transaction, or in a new one when none is running.
     */
    <T> T runInTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException;

    /**
     * Runs the block in a transaction of its own, even when one is already running.
     */
    <T> T runInNewTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException;

    <T> T runReadUncommittedTransaction(ITransactionRunnable<T> block) throws TeamRepositoryException;
}
