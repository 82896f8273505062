package com.ibm.team.repository.service.internal;

/**
 * The transaction service with the runners over the mediator and the database behind it.
 */
public interface IInternalPrimitiveTransactionService extends IInternalTransactionService {

    /**
     * The database behind the transaction runners.
     */
    IRepositoryDatabase getRepositoryDatabase();
}
