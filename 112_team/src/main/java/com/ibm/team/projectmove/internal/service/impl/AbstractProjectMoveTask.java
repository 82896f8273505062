/*
 * Runs a subclass's execute step and lets other threads block until it ends: executeTask sets
 * hasRun, runs execute, logs and rethrows repository errors, and always sets hasFinished and wakes
 * waiters.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.service.IProjectMoveTask;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProjectMoveTask implements IProjectMoveTask{

	protected volatile boolean hasRun = false;
	protected volatile boolean hasFinished = false;

	public void executeTask() throws TeamRepositoryException {
		try{
			hasRun = true;
			execute();
		} catch(TeamRepositoryException e){
			logError(e);
			throw e;
		}finally{
			// Set in finally so that a failing task still releases waitForCompletion.
			hasFinished = true;
			synchronized(this){notifyAll();}	
		}
		
	}

	protected void logError(TeamRepositoryException e) {
	
	}

	protected abstract void	execute() throws TeamRepositoryException;

	public void waitForCompletion() {
		synchronized (this) {			
			while(!hasRun || !hasFinished){
				try{
				wait();
				}catch(InterruptedException e){
					
				}
			}
		}
	}

}
