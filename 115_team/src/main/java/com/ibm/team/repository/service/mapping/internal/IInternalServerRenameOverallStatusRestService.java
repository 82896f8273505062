package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.service.internal.dto.ServerRenameStatusDTO;

/**
 * The modelled REST service of the overall status of a global server rename: the rename status of every registered application and of the
 * finalization.
 */
public interface IInternalServerRenameOverallStatusRestService extends ITeamModelledRestService {

	/**
	 * @return one status for each registered application, then the status of the finalization; empty when there is
	 *         nothing to process
	 */
	ServerRenameStatusDTO[] getServerRenameOverallStatus() throws TeamRepositoryException;

	/**
	 * Completes the validated global rename: the rename filter is completed, the global rename handlers run and the
	 * mapping events are marked completed.
	 */
	void postServerRenameOverallStatus() throws TeamRepositoryException;
}
