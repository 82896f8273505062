package com.ibm.team.repository.service;

/**
 * The transaction service as the repository's own services see it.
 */
public interface IPrimitiveTransactionService extends ITransactionService {
}
