package com.ibm.team.projectmove.handler;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IStatus;

/**
 * Abstract implementation of an {@link IProjectMoveDataHandler} that other such 
 * handlers can subclass. This handler only provides service functionality and 
 * does not do anything directly in response to the invocation of its 
 * handler methods.
 */
public abstract class AbstractProjectMoveDataHandler extends AbstractProjectMoveHandler implements IProjectMoveDataHandler {

	/**
	 * {@inheritDoc}
	 */
	public void start() {
	}

	/**
	 * {@inheritDoc}
	 */
	public IStatus preProjectMove() throws TeamRepositoryException {
		// Subclasses that need no preparation inherit this OK status, which lets the move proceed.
		return createOKStatus();
	}

}
