/*
 * A test diagnostic that overrides execute itself. It acquires the given semaphores one at a time
 * in array order, so a test can release permits to move it forward step by step. Failures are
 * recorded in fields that the test reads afterwards through the getters.
 */
package com.ibm.team.repository.service.tests.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.AbstractDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Takes a list of semaphores: {@link Semaphore#tryAcquire(long, TimeUnit)} on each of them in a loop.
 * Record any error conditions in fields.
 */
public class SemaphoreControlledDiagnostic extends AbstractDiagnostic {

	private Semaphore[] sems;
	private String id;
	private String errorMessage = null;
	private Throwable errorThrowable = null;

	public SemaphoreControlledDiagnostic(Semaphore[] sems, String id) {
		this.sems = sems;
		this.id = id;
	}
	
	@Override
	public IDiagnosticTestResult execute(IProgressMonitor monitor) throws TeamRepositoryException {
		try {
			for (int i = 0; i < sems.length; i++) {
				Semaphore sem = sems[i];
				// Cancellation is checked before each acquire, so a cancelled monitor ends the run
				// without waiting on the remaining semaphores.
				if (monitor.isCanceled()) {
					return null;
				} 
				// Each semaphore is waited on for at most 10 seconds, so a test that never
				// releases one fails here instead of hanging.
				boolean acquired = sem.tryAcquire(10, TimeUnit.SECONDS);
				if (!acquired) {
					String message = "Semaphore " 
							+ i
							+ " was not acquired in time for diagnostic " 
							+ getId();
					errorMessage = message; 
					throw new TeamRepositoryException(message);
				}
			}
		} catch (InterruptedException e) {
			errorMessage = "Interrupted while acquiring semaphore"; //$NON-NLS-1$
			errorThrowable = e;
		}
		// Returns null on every path that does not throw, including full success, so the outcome
		// shows only in the error fields.
		return null;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Throwable getErrorThrowable() {
		return errorThrowable;
	}

	public String getId() {
		return id;
	}
}
