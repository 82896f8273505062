package com.ibm.team.repository.service;

import org.eclipse.emf.ecore.EObject;

/**
 * A task run in the background after an outermost transaction ended, with the data the transaction handed it.
 */
public interface IPostOutermostTransactionTask extends IAsynchronousTask {

    /**
     * Runs after the transaction was rolled back.
     */
    void transactionFailed(EObject[] data);

    /**
     * Runs after the transaction was committed.
     *
     * @param wasReadOnly
     *            true when the transaction changed nothing
     */
    void transactionSucceeded(EObject[] data, boolean wasReadOnly);
}
