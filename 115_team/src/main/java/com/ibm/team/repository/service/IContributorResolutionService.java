/*
 * Converts in both directions between a URI string and an IContributorHandle, with one method for
 * each direction.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
public interface IContributorResolutionService {

    IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;

    String getURIForContributor(IContributorHandle contributorHandle) throws TeamRepositoryException;
}
