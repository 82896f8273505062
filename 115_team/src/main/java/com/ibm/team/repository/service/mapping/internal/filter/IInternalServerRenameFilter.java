package com.ibm.team.repository.service.mapping.internal.filter;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The servlet filter that holds requests back while a global server rename is being finished.
 */
public interface IInternalServerRenameFilter {

	/**
	 * Registers the filter (requests are held back from then on).
	 */
	void registerServletFilter() throws TeamRepositoryException;

	/**
	 * Activates the server's services again and unregisters the filter: the global rename is complete.
	 */
	void completeGlobalRename() throws TeamRepositoryException;

	/**
	 * Checks the finished global rename; throws when it is not valid.
	 */
	void validateGlobalRename() throws TeamRepositoryException;
}
