/*
 * Serves the diagnostics REST calls: it lists the latest result of each visible, enabled
 * diagnostic, runs one diagnostic and waits for its result, reads a stored result after waiting
 * for any run in progress, starts every visible diagnostic in the background, and cancels a run by
 * id. Descriptors and diagnostic objects come from DiagnosticRegistry, which this service starts
 * on activation and stops on deactivation. Stored results come from IDiagnosticResultService, and
 * running, progress and cancelling go through IDiagnosticExecutionService. Each result is turned
 * into a DTO by convertToResultDTO. One semaphore is shared by all callers, so only one request at
 * a time can start the background runs.
 */
package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.diagnostic.IDiagnostic;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem;
import com.ibm.team.repository.service.internal.dto.DiagnosticTestResultDTO;
import com.ibm.team.repository.service.internal.dto.DtoFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DiagnosticRestService extends AbstractService implements
		IDiagnosticRestService {

	/**
	 * Both patterns are bound with NLS, which puts the requested id in place of {0}.
	 */
	private static final String COULD_NOT_FIND_DESCRIPTION = "Could not find description for id {0}"; //$NON-NLS-1$
	private static final String COULD_NOT_FIND_TEST = "Could not find test for id {0}"; //$NON-NLS-1$

	/**
	 * Puts errors first, then warnings, then the rest, and orders by id inside each group. For
	 * example, a warning "a", an error "z" and a plain "b" sort as z, a, b.
	 */
	private class DiagnosticTestResultDTOComparator implements Comparator<DiagnosticTestResultDTO> {
		
		public int compare(DiagnosticTestResultDTO o1, DiagnosticTestResultDTO o2) {
			if (o1.isError() && !o2.isError()) {
				return -1;
			} else if (o2.isError() && !o1.isError()) {
				return 1;
			} else if (o1.isWarning() && !o2.isWarning()) {
				return -1;
			} else if (o2.isWarning() && !o1.isWarning()) {
				return 1;
			} else {
				return compareUsingIds(o1, o2);
			}
		}

		private int compareUsingIds(DiagnosticTestResultDTO o1,
				DiagnosticTestResultDTO o2) {
			return o1.getId().compareTo(o2.getId());
		}
	
	}
	
	/**
	 * Holds a single permit, so a second caller of getDiagnosticExecution blocks until the first
	 * has finished submitting.
	 */
	private Semaphore diagnosticExecution;

	public DiagnosticRestService() {
		this.diagnosticExecution = new Semaphore(1);
	}

	protected void activate() {
		super.activate();
		// The registry starts only after the base service is active, and deactivate stops it
		// before the base service shuts down, which is the reverse order.
		DiagnosticRegistry.INSTANCE.start();
	}
	
	protected void deactivate() {
		DiagnosticRegistry.INSTANCE.stop();
		super.deactivate();
	}

	public DiagnosticTestResultDTO[] getAllDiagnosticResults()
			throws TeamServiceRegistryException, TeamRepositoryException {
		DiagnosticDescriptor[] descriptions = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		List<DiagnosticTestResultDTO> dtosList = new ArrayList<DiagnosticTestResultDTO>(descriptions.length);
		for (DiagnosticDescriptor description : descriptions) {
			// Hidden descriptors are skipped, so they never show up in the list.
			if (description.isVisible()) {
				String id = description.getId();
				// only enabled diagnostics are reported
				IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
				if (diag.isEnabled()) {
					// When no result is stored, the DTO has no status and its error and warning
					// flags are both false.
					DiagnosticTestResultItem result = getDiagnosticResultService().getResult(id);
					DiagnosticTestResultDTO dto = convertToResultDTO(result, description);
					// Progress is copied only when the execution service reports one; otherwise
					// the DTO keeps its default progress.
					Integer progress = getDiagnosticExecutionService().getExecutionProgress(id);
					if (progress != null) {
						dto.setCurrentProgress(progress);
					}
					dtosList.add(dto);
				}
			}
		}
		DiagnosticTestResultDTO[] dtos = dtosList.toArray(new DiagnosticTestResultDTO[dtosList.size()]);
		// Sorting happens after every DTO is built, so errors come first in the returned array.
		Arrays.sort(dtos, new DiagnosticTestResultDTOComparator());
		return dtos;
	}

	public DiagnosticTestResultDTO getNewDiagnosticResult(ParamsID id)
			throws TeamServiceRegistryException, TeamRepositoryException {
		// The descriptor is checked before the diagnostic, so an id missing from both is reported
		// as a missing description.
		DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id.id);
		if (desc == null) {
			String message = NLS.bind(COULD_NOT_FIND_DESCRIPTION, id.id);
			throw new TeamRepositoryException(message);
		}
		IDiagnostic test = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id.id);
		if (test == null) {
			String message = NLS.bind(COULD_NOT_FIND_TEST, id.id);
			throw new TeamRepositoryException(message);
		}
		// Runs in the caller's thread. A null result from the execution service comes back to the
		// client as null and not as a DTO.
		IDiagnosticTestResult result = getDiagnosticExecutionService().execute(test);
		if (result == null) {
			return null;
		}
		return convertToResultDTO(result, desc);
	}

	public DiagnosticTestResultDTO getPreviousDiagnosticResult(ParamsID id)
			throws TeamServiceRegistryException, TeamRepositoryException {
		// Waits for any run of this id that is still going, so the stored result read next is the
		// one that run produced.
		getDiagnosticExecutionService().joinWithDiagnosticInProgress(id.id);
		DiagnosticDescriptor desc = DiagnosticRegistry.INSTANCE.getDescriptionForId(id.id);
		DiagnosticTestResultItem result = getDiagnosticResultService().getResult(id.id);
		return convertToResultDTO(result, desc);
	}

	public void getDiagnosticExecution() throws TeamServiceRegistryException, TeamRepositoryException {
		// Only allow one diagnostic execution at a time
		try {
			// If the thread is interrupted while waiting, the method returns without starting any
			// run.
			this.diagnosticExecution.acquire();
		} catch (InterruptedException e1) {
			return;
		}
		try {
			executeAllDiagnosticsInBackground();
		} finally {
			// Released in finally, so the permit comes back even when a submission throws.
			this.diagnosticExecution.release();
		}
	}

	public void postCancelDiagnostic(IDiagnosticRestService.ParamsID id) throws TeamRepositoryException {
		// The boolean from cancel is dropped, so the client cannot tell whether a run was
		// cancelled.
		getDiagnosticExecutionService().cancel(id.id);
	}

	private DiagnosticTestResultDTO convertToResultDTO(
			IDiagnosticTestResult result, DiagnosticDescriptor desc) {
		DiagnosticTestResultDTO dto = DtoFactory.eINSTANCE.createDiagnosticTestResultDTO();
		dto.setId(desc.getId());
		dto.setTitle(desc.getTitle());
		dto.setDescription(desc.getDescription());
		if (result == null) {
			dto.setError(false);
			dto.setWarning(false);
		} else {
			dto.setStatus(result.getLongStatusDescription());
			String status = result.getStatus();
			// Status strings other than "ERROR" and "WARN" leave both flags false.
			dto.setError("ERROR".equals(status)); //$NON-NLS-1$
			dto.setWarning("WARN".equals(status)); //$NON-NLS-1$
			dto.setExecutionTime(result.getExecutionTime());
			dto.setExecutionDuration(result.getExecutionDuration());
		}
		return dto;
	}

	private void executeAllDiagnosticsInBackground()
			throws TeamRepositoryException, TeamServiceRegistryException {
		DiagnosticDescriptor[] descriptions = DiagnosticRegistry.INSTANCE.getAllDiagnosticDescriptions();
		// Unlike getAllDiagnosticResults, this checks visibility but not whether a diagnostic is
		// enabled.
		for (DiagnosticDescriptor description : descriptions) {
			if (description.isVisible()) {
				String id = description.getId();
				IDiagnostic diag = DiagnosticRegistry.INSTANCE.getDiagnosticForId(id);
				if (diag == null) {
					String message = NLS.bind(COULD_NOT_FIND_TEST, id);
					// Throwing stops the loop, so later diagnostics are not submitted; those
					// already submitted keep their runs.
					throw new TeamRepositoryException(message);
				}
				getDiagnosticExecutionService().executeAsynchronously(diag);
			}
		}
	}

	private IDiagnosticExecutionService getDiagnosticExecutionService() {
		// The service is looked up again on every call, and no reference to it is kept.
		return getService(IDiagnosticExecutionService.class);
	}

	private IDiagnosticResultService getDiagnosticResultService() {
		return getService(IDiagnosticResultService.class);
	}
}
