package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * What a component's initializer (see {@link AbstractRepositoryComponentInitializer}) uses to put
 * its initial items into a new repository.
 */
public interface IRepositoryInitializerContext {

    /**
     * Saves a new auditable item of the component under the given item id.
     */
    void addNewAuditable(Auditable newItem, UUID sentinel) throws TeamRepositoryException;

    /**
     * Saves a new simple item of the component under the given item id.
     */
    void addNewSimpleItem(SimpleItem newItem, UUID sentinel) throws TeamRepositoryException;

    /**
     * @return the content service, to store the contents of the initial items
     */
    IContentService getContentService() throws TeamRepositoryException;
}
