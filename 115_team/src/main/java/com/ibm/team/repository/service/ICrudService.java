package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.net.URISyntaxException;
public interface ICrudService {

    /**
     * Fails with URISyntaxException when no valid URI can be formed for the object.
     */
    Location getLocation(Object item) throws TeamRepositoryException,URISyntaxException;

    /**
     * The type (item type or virtual type) of the resource at the location, or null.
     */
    IType getType(Location loc);

    /**
     * The handle of the item at the location.
     */
    IItemHandle getItemHandle(Location loc) throws TeamRepositoryException;
}
