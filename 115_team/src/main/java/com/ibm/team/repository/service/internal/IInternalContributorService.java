package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

/**
 * The server-internal lookups of contributors.
 */
public interface IInternalContributorService {

    /**
     * @return the item id of the contributor with the user id, or null when there is none
     */
    UUID fetchContributorItemIdByUserId(String userId) throws TeamRepositoryException;

    /**
     * @return the item id of the contributor record with the user id, or null when there is none
     */
    UUID fetchContributorRecordItemIdByUserId(String userId) throws TeamRepositoryException;

    /**
     * Saves the contributor record and its details together.
     */
    IContributorRecord saveContributorRecordAndDetails(IContributorRecord contributorRecordWorkingCopy, IContributorDetails detailsWorkingCopy) throws TeamRepositoryException;
}
