/*
 * Declares transaction control: running work in the current, a new, a read-uncommitted or an
 * exclusive transaction, reading the current and outermost transaction types and status, and
 * queueing tasks and executors for after the outermost transaction.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

import org.eclipse.emf.ecore.EObject;

public interface IInternalTransactionService {

    void queuePostOutermostTransactionTask(String taskType, String taskId, EObject[] objectsList);

    /**
     * The executor is told, on the transaction's thread, whether the outermost transaction succeeded.
     */
    void queuePostOutermostTransactionSyncExecutor(IPostOutermostTransactionSyncExecutor executor);

    /**
     * Transaction types are plain ints, the same kind that checkValidTransaction takes.
     */
    int currentTransactionType();

    int outermostTransactionType();

    /**
     * Throws a runtime exception if the transaction type is wrong.
     */
    void checkValidTransaction(int allowedTransactionType);

    <E> E runInTransaction(boolean isReadTransaction, IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

    <E> E runInNewTransaction(boolean isReadTransaction, ITransactionRunnable<E> runnable) throws TeamRepositoryException;

    <E> E runReadUncommittedTransaction(IRepositoryRunnable<E> runnable)throws TeamRepositoryException;

    <E> E runExclusive(IRepositoryRunnable<E> runnable) throws TeamRepositoryException;

    ITransactionStatus getCurrentTransactionStatus();

    boolean isDBRowVersioned() throws TeamRepositoryException;

    /**
     * Returned as a long rather than a Timestamp.
     */
    long getEarliestTransactionStartTime() throws TeamRepositoryException;
}
