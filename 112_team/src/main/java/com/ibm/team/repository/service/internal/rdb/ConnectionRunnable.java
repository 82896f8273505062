package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;

/**
 * Adapts a transaction mediator to a plain JDBC connection. Subclasses override run or
 * runWithResult. This class holds per-call state, so one instance must not run concurrently.
 */
public abstract class ConnectionRunnable<T> implements IRepositoryRunnable<T> {

	private IRdbRepositoryDataMediator currentMediator;

	public T run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
		if (!(txMediator instanceof IRdbRepositoryDataMediator))
			return null;
		currentMediator = (IRdbRepositoryDataMediator) txMediator;
		Connection txConnection = currentMediator.getTxConnection();
		T result = runWithResult(txConnection);
		// If the runnable throws, this line is skipped and the mediator reference stays set until
		// the next call.
		currentMediator = null;
		return result;
	}

	protected T runWithResult(Connection txConnection) throws TeamRepositoryException {
		run(txConnection);
		return null;
	}

	protected void run(Connection txConnection) throws TeamRepositoryException {
	}

    /**
     * default getter for subclasses to obtain the rewriter of the current mediator.
     * 
     * @return the query rewriter of the current mediator
     * @throws InternalRepositoryException if the mediator fails to provide the rewriter
     */
    protected RepositoryQueryRewriter getRewriter() throws InternalRepositoryException {
        // Valid only while run is executing; at other times currentMediator is null.
        return currentMediator.getQueryRewriter();
    }
}
