package com.ibm.team.repository.service.internal.permission.read;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Map;
import java.util.Set;

/**
 * Read-only service used for validating context UUIDS
 *
 */
public interface IInternalReadOnlyContextManagerService {
	/**
	 * True when the UUID names a known context. ContextVerifier uses this to accept project ids.
	 */
	boolean isValidContext(UUID contextUUID) throws TeamRepositoryException;

	/**
	 * For each of the contexts, whether the current user may read items in it (as
	 * IReadOnlyContextManagerService.isUserInContext answers for one context).
	 */
	Map<UUID, Boolean> isUserInContexts(Set<UUID> contextIds) throws TeamRepositoryException;
}
