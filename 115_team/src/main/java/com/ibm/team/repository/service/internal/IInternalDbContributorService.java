package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

/**
 * The contributor service over the repository database: the public contributor service together
 * with the server-internal lookups.
 */
public interface IInternalDbContributorService extends IContributorService, IInternalContributorService {

    /**
     * @return whether the contributor with the user id is archived
     */
    boolean fetchIsArchived(String userId) throws TeamRepositoryException;
}
