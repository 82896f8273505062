package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Read-only view. The flag is set through IInternalServerRenameProgressService.
 */
public interface IServerRenameProgressService {

	/**
	 * @return true while this server is processing a server rename
	 */
	boolean isServerRenameInProgress() throws TeamRepositoryException;
}
