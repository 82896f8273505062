/*
 * Declares the contributor item, a user of the repository: its name, user id, e-mail address,
 * archived flag and a handle to a separate details item, with its item type looked up once from
 * the type registry.
 */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * A user of the repository.
 */
public interface IContributor extends IAuditable, IContributorHandle {
    /**
     * The item type of the Contributor items.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("Contributor", RepositoryPackage.eNS_URI); //$NON-NLS-1$


    /**
     * String keys naming three of the properties below.
     */
    String NAME_PROPERTY = "name"; //$NON-NLS-1$

    String USERID_PROPERTY = "userId"; //$NON-NLS-1$

    String EMAIL_ADDRESS_PROPERTY = "emailAddress"; //$NON-NLS-1$

    String getName();

    void setName(String name);

    String getUserId();

    void setUserId(String userId);

    String getEmailAddress();

    void setEmailAddress(String emailAddress);

    boolean isArchived();

    void setArchived(boolean archived);

    IContributorDetailsHandle getDetails();

    void setDetails(IContributorDetailsHandle details);
}
