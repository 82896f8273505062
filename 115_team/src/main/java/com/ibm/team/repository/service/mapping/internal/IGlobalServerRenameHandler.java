package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Is told when a server rename of all the applications has finished.
 */
public interface IGlobalServerRenameHandler {

    /**
     * Called once the global rename is completed, from postServerRenameOverallStatus of the
     * overall status service.
     */
    void renameFinished() throws TeamRepositoryException;
}
