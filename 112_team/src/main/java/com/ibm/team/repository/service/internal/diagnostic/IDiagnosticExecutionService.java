/*
 * Declares how diagnostics are run: synchronously with a result, or in the background, along with
 * cancelling one run by id or all runs, reading a run's progress, and waiting for a run still in
 * progress.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

public interface IDiagnosticExecutionService {

	public abstract IDiagnosticTestResult execute(IDiagnostic test)
		throws TeamRepositoryException;

	public abstract void executeAsynchronously(IDiagnostic test)
		throws TeamRepositoryException;

	public abstract boolean cancel(String id);

	public abstract boolean cancelAll();

	public abstract Integer getExecutionProgress(String id);

	public abstract void joinWithDiagnosticInProgress(String id) throws TeamRepositoryException;

}
