package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Finds the items of a component's types that item path locations name (see
 * {@link com.ibm.team.repository.common.Location}).
 */
public interface ILocationResolver {

    /**
     * @param path the segments of the item path
     * @param uri the location, for messages
     * @return the item the path names, or null
     */
    IItemHandle fetchItemByPath(IItemType itemType, String[] path, String uri) throws TeamRepositoryException;
}
