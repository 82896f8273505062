package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * The details of a contributor: a photo and extension values.
 */
public interface IContributorDetails extends IAuditable, IExtensibleItem, IContributorDetailsHandle {
    /**
     * The item type of the ContributorDetails items.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("ContributorDetails", RepositoryPackage.eNS_URI); //$NON-NLS-1$


    /**
     * The photo of the contributor, or <code>null</code>.
     */
    IContent getPhoto();
}
