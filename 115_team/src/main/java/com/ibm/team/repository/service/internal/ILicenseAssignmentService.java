package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Assigns the licences of the server to contributors.
 */
public interface ILicenseAssignmentService {

    /**
     * Takes all licences from the contributor (e.g. when the contributor is archived).
     */
    void unassignAllLicenses(IContributorHandle contributor) throws TeamRepositoryException;
}
