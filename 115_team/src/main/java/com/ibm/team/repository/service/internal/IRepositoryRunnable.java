/*
 * Defines work run against a transaction's data mediator, returning a value of type T.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IRepositoryRunnable<T> {

    T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException;
}
