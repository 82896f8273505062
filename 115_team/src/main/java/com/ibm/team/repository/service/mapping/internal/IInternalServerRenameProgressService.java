package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.service.mapping.IServerRenameProgressService;

/**
 * The rename progress flags the server rename itself sets.
 */
public interface IInternalServerRenameProgressService extends IServerRenameProgressService {

	/**
	 * Sets the flag that isServerRenameInProgress reports.
	 */
	void setServerRenameInProgress(boolean inProgress);

	/**
	 * Whether the server description service may be active while the rename runs (it is activated for the rename
	 * reports).
	 */
	void setServerDescriptionServiceActivationState(boolean active);
}
