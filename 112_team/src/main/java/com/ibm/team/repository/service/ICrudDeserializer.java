package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the resource (an item or a virtual resource) sent in the body of a request to a CRUD REST
 * service, in the representation named by the request's content type.
 */
public interface ICrudDeserializer {

    /**
     * The model object in the request's body, for the resource at the location.
     */
    Object deserialize(HttpServletRequest request, Location loc) throws TeamRepositoryException, IOException;
}
