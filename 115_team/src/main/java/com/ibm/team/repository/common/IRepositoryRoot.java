package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.RepositoryPackage;

/**
 * The root item of a repository.
 */
public interface IRepositoryRoot extends IAuditable {
    /**
     * The item type of the RepositoryRoot items.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("RepositoryRoot", RepositoryPackage.eNS_URI); //$NON-NLS-1$

}
