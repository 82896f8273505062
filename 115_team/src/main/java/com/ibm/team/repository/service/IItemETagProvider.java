package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;

/**
 * Computes the entity tags of a component's items for concurrency control: the tag a request is
 * compared against and the tag an answer carries. Registered per component (see
 * <code>ItemETagProviderRegistry</code>).
 */
public interface IItemETagProvider {

    /**
     * @return the entity tag of the item that the request's precondition is compared against
     */
    String getETagForRequest(HttpServletRequest request, IItem item) throws TeamRepositoryException;

    /**
     * @return the entity tag the answer about the item carries
     */
    String getETagForResponse(HttpServletRequest request, IItem item) throws TeamRepositoryException;
}
