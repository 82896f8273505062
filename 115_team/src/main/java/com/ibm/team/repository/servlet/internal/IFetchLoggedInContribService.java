package com.ibm.team.repository.servlet.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ContributorRecord;

import javax.servlet.http.HttpServletRequest;

/**
 * Fetches the contributor record of the user a request was authenticated for.
 */
public interface IFetchLoggedInContribService {

    /**
     * @return the contributor record of the user; for a request that does not require
     *         authentication the guest's record when the user has no valid record
     * @throws TeamRepositoryException an InvalidContributorException of the implementation when
     *             the user may not be served (unknown, without identities, archived, or the
     *             disabled ADMIN)
     */
    ContributorRecord fetchLoggedInContributorCheckingValidity(String userId, HttpServletRequest request) throws TeamRepositoryException;
}
