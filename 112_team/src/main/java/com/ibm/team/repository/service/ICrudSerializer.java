package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the resources of a CRUD REST service (items, virtual resources, lists of them) into a
 * response, in the representation the request asks for; a failure is sent as an HTTP error.
 */
public interface ICrudSerializer {

    /**
     * The location of an item (handle) or virtual resource.
     */
    Location getLocation(Object item) throws TeamRepositoryException, URISyntaxException;

    /**
     * Writes one item, the resource at the location.
     */
    void serializeItem(HttpServletRequest request, HttpServletResponse response, Location loc, IItem item) throws IOException;

    /**
     * Writes a list of items as a single response.
     */
    void serializeItems(HttpServletRequest request, HttpServletResponse response, Location loc, List<IItem> items) throws IOException;

    /**
     * Writes one virtual resource.
     */
    void serializeVirtual(HttpServletRequest request, HttpServletResponse response, Location loc, IVirtual item) throws IOException;

    /**
     * Writes a list of virtual resources as a single response.
     */
    void serializeVirtuals(HttpServletRequest request, HttpServletResponse response, Location loc, List<IVirtual> items)
            throws IOException;

    /**
     * Writes an item, a virtual resource or a list of them.
     */
    void serialize(HttpServletRequest request, HttpServletResponse response, Location loc, Object items) throws IOException;
}
