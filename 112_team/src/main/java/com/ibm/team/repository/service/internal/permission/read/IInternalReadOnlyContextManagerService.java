package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Read-only service used for validating context UUIDS
 *
 */
public interface IInternalReadOnlyContextManagerService {
	/**
	 * True when the UUID names a known context. ContextVerifier uses this to accept project ids.
	 */
	boolean isValidContext(UUID contextUUID) throws TeamRepositoryException;
}
