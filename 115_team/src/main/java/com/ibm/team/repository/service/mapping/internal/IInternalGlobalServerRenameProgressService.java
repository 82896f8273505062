package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Internal counterpart of IGlobalServerRenameProgressService, used to reload its state.
 */
public interface IInternalGlobalServerRenameProgressService {

	/**
	 * Reads the global rename state again from this server's and the remote applications' rename state.
	 */
	void initializeGlobalRenameState() throws TeamRepositoryException;
}
