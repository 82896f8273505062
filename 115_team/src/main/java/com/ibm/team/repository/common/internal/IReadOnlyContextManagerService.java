package com.ibm.team.repository.common.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * Read-only view of the contexts (read access groups) of the repository and the current user's
 * membership in them.
 */
public interface IReadOnlyContextManagerService {

    /**
     * @return whether read permission (context) checks are on
     */
    boolean isReadPermissionEnabled();

    /**
     * @return whether the current user is a member of the context
     */
    boolean isUserInContext(UUID contextId) throws TeamRepositoryException;

    /**
     * @return the contexts the current user belongs to
     */
    UUID[] getUserContexts() throws TeamRepositoryException;

    /**
     * @return the contexts everybody may read
     */
    UUID[] getPublicContexts() throws TeamRepositoryException;

    /**
     * @return the id of the context of the given URL
     */
    UUID getContextIDFor(String contextURL) throws TeamRepositoryException;
}
