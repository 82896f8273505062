/*
 * Declares the diagnostics REST operations: listing all results, running one test, reading its
 * stored result, starting all tests, and cancelling a test.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO;

public interface IDiagnosticRestService extends ITeamModelledRestService {

	/**
	 * Carries the diagnostic id sent with a request; the service reads the public id field
	 * directly.
	 */
	final class ParamsID implements IParameterWrapper {
		public String id;
	}

	public abstract DiagnosticTestResultDTO[] getAllDiagnosticResults()
		throws TeamServiceRegistryException, TeamRepositoryException;

	public abstract DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID id)
		throws TeamServiceRegistryException, TeamRepositoryException;

	public abstract DiagnosticTestResultDTO getPreviousDiagnosticResult(ParamsID id)
		throws TeamServiceRegistryException, TeamRepositoryException;

	public abstract void getDiagnosticExecution()
		throws TeamServiceRegistryException, TeamRepositoryException;

	public abstract void postCancelDiagnostic(ParamsID id)
		throws TeamRepositoryException;

}
