package com.ibm.team.repository.service.internal.diagnostics;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Reads the lock status of the repository database (who holds and who waits for which locks).
 */
public interface IFetchDBLockStatusService {

    /**
     * The lock status as readable text.
     */
    String fetchDBLockStatus() throws TeamRepositoryException;
}
