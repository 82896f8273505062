package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

import java.util.List;

/**
 * The user ids and identities under which one user is known to the repository.
 */
public interface IContributorRecord extends IAuditable, IContributorRecordHandle {
    /**
     * The item type of the ContributorRecord items.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("ContributorRecord", RepositoryPackage.eNS_URI); //$NON-NLS-1$


    String getName();

    void setName(String name);

    void setEmailAddress(String emailAddress);

    String getEmailAddress();

    /**
     * Read-only here: the record has no setter for the archived flag.
     */
    boolean isArchived();

    /**
     * One user may be known under several user ids and identities; these lists hold all of them.
     */
    List<IContributorUserId> getUserIds();

    List<IContributorIdentity> getIdentities();

    IContributorDetailsHandle getDetails();

    void setDetails(IContributorDetailsHandle details);
}
