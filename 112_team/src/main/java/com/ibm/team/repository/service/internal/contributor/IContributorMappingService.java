package com.ibm.team.repository.service.internal.contributor;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Maps contributors to the URIs that stand for them outside the repository, and back.
 */
public interface IContributorMappingService {

    /**
     * @return the URI that stands for the contributor
     */
    String getMappingURIForContributor(IContributorHandle contributorHandle) throws TeamRepositoryException;

    /**
     * @return the contributor the URI stands for
     */
    IContributorHandle getContributorForMappingURI(String uri) throws TeamRepositoryException;
}
