/*
 * Declares lookup, saving and deletion of contributors, and mapping between contributors, user ids
 * and URIs. It also declares fetching and updating contributor records, and setting the details
 * attached to a contributor or to a record. Every method except getURIForUserId declares
 * TeamRepositoryException.
 */
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The contributors (users) of the repository, their records and details.
 */
public interface IContributorService {

    /**
     * @return the contributor with the user id, or null when there is none
     */
    IContributorHandle fetchContributorByUserId(String userId) throws TeamRepositoryException;

    /**
     * Receives a working copy and returns an IContributor.
     */
    IContributor saveContributor(IContributor contributorWorkingCopy) throws TeamRepositoryException;

    void deleteContributor(IContributorHandle contributorHandle) throws TeamRepositoryException;

    /**
     * Sets details on a contributor; setContributorRecordDetails below does the same for a record,
     * and both return IContributorDetails.
     */
    IContributorDetails setContributorDetails(IContributorHandle contributorHandle, IContributorDetails detailsWorkingCopy) throws TeamRepositoryException;

    /**
     * Both give a URI as a String; only the contributor form declares a checked exception, and
     * getContributorForURI maps a URI back to a handle.
     */
    String getURIForContributor(IContributorHandle contributorHandle) throws TeamRepositoryException;

    String getURIForUserId(String userId);

    /**
     * @return the contributor the URI denotes, or null
     */
    IContributorHandle getContributorForURI(String uri) throws TeamRepositoryException;

    /**
     * Takes an array of identities and returns an array of record handles; the identity and user
     * id forms below return one handle each.
     */
    IContributorRecordHandle[] fetchContributorRecordsByIdentities(IContributorIdentity[] identities) throws TeamRepositoryException;

    IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity) throws TeamRepositoryException;

    IContributorRecordHandle fetchContributorRecordByUserId(IContributorUserId userId) throws TeamRepositoryException;

    /**
     * Saves the given record working copies and deletes the given record handles in one call,
     * returning an array of records.
     */
    IContributorRecord[] updateContributorRecords(IContributorRecord[] contributorRecordWorkingCopiesToSave, IContributorRecordHandle[] contributorRecordsToDelete) throws TeamRepositoryException;

    IContributorDetails setContributorRecordDetails(IContributorRecordHandle contributorRecordHandle, IContributorDetails detailsWorkingCopy) throws TeamRepositoryException;
}
