package com.ibm.team.repository.service.internal.diagnostic;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service that answers the detailed results of the diagnostics (implemented by DiagnosticDetailedResultsService, which handles its HTTP requests itself).
 */
public interface IDiagnosticDetailedResultsService extends ITeamRestService {
}
