package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.IPrimitiveTransactionService;

/**
 * The transaction service with the runners over the mediator and the database behind it.
 */
public interface IInternalPrimitiveTransactionService extends IPrimitiveTransactionService, IInternalTransactionService {

    IRepositoryDatabase getRepositoryDatabase();
}
