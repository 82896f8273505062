package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;

/**
 * The read access contexts (projects, groups) and their members.
 */
public interface IContextManagerService extends IReadOnlyContextManagerService {

    /**
     * The contributors that are members of the context.
     */
    IContributorHandle[] fetchMembersInContext(UUID contextId) throws TeamRepositoryException;

    /**
     * All contexts that have members.
     */
    UUID[] getAllUserContexts() throws TeamRepositoryException;
}
