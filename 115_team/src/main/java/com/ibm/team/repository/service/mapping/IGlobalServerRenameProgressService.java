package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
/**
 * Rename state that spans several applications. IServerRenameProgressService covers only this
 * server.
 */
public interface IGlobalServerRenameProgressService {

    /**
     * The id of the read-only mode lock held while a global server rename is in progress (the name is chosen here).
     */
    String READ_ONLY_MODE_LOCK_ID = "globalServerRename"; //$NON-NLS-1$

    boolean isApplicationRenameInProgress() throws TeamRepositoryException;

    void setApplicationRenameProgress(boolean isAppRenameInProgress);

    void resetApplicationRenameProgress() throws TeamRepositoryException;

    void setValidationMode(boolean isValidationMode) throws TeamRepositoryException;

    boolean isValidationMode() throws TeamRepositoryException;
}
