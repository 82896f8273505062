package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Tells the sessions of the server's users that the read-only state of the server changed.
 */
public interface IReadOnlyModeMessageService {

	/**
	 * Called after a lock is added to or removed from IReadOnlyModeService.
	 */
	void signalStateChange() throws TeamRepositoryException;
}
