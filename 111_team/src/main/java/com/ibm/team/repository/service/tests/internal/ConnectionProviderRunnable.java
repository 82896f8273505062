/*
 * Adapts a repository runnable to code that needs a relational connection provider. The
 * transactional run returns null for a mediator that is not relational. Otherwise it keeps the
 * mediator in a field only while the subclass's run(IConnectionProvider) executes, and clears it
 * in a finally block even when that call throws.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdb.IConnectionProvider;

public abstract class ConnectionProviderRunnable<T> implements IRepositoryRunnable<T> {

	private IRdbRepositoryDataMediator currentMediator;

	public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		if (!(txMediator instanceof IRdbRepositoryDataMediator))
			return null;

		currentMediator = (IRdbRepositoryDataMediator) txMediator;
		IConnectionProvider connProvider = currentMediator.getConnectionProvider();
		T result = null;
		try {
			result = run(connProvider);
		} finally {
			currentMediator = null;
		}
		return result;
	}

	protected abstract T run(IConnectionProvider connectionProvider) throws TeamRepositoryException;

}
