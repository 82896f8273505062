package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * The REST service of the repository diagnostics (implemented by RepositoryDiagnosticsService, which handles its HTTP requests itself).
 */
public interface IRepositoryDiagnosticsService extends ITeamRestService {
}
