package com.ibm.team.repository.service.internal;

/**
 * Called on the transaction's thread once the outermost transaction has ended.
 */
public interface IPostOutermostTransactionSyncExecutor {

    /**
     * @param wasReadOnly whether the outermost transaction was a read transaction
     */
    void transactionSucceeded(boolean wasReadOnly);

    /**
     * The outermost transaction did not succeed.
     */
    void transactionFailed();
}
