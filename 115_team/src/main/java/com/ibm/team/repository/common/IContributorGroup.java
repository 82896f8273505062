package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorGroup;

import java.util.List;

/**
 * A named group of contributors, with a summary and a description.
 */
public interface IContributorGroup extends IAuditable {

    /**
     * Taken from the model class, unlike the other item types here, which are looked up in the
     * registry.
     */
    IItemType ITEM_TYPE = ContributorGroup.ITEM_TYPE;

    String getName();

    void setName(String name);

    String getSummary();

    void setSummary(String summary);

    String getDescription();

    void setDescription(String description);

    /**
     * @return the members (contributor handles), changeable on a working copy
     */
    List getContributors();
}
