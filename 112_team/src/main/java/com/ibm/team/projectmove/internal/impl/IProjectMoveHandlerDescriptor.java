package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import java.util.List;

/**
 * A projectMoveHandler extension: the source, target and data handlers one component contributes
 * to moving projects between servers.
 */
public interface IProjectMoveHandlerDescriptor {

    /**
     * @return the component the handlers belong to, or null
     */
    String getComponentIdAttribute();

    void startProjectMoveHandlers() throws TeamServiceRegistryException;

    void stopProjectMoveHandlers() throws TeamServiceRegistryException;

    /**
     * Each handler getter may throw when the registry cannot supply the implementation.
     */
    IProjectMoveSourceHandler getSourceHandler() throws TeamServiceRegistryException;

    IProjectMoveTargetHandler getTargetHandler() throws TeamServiceRegistryException;

    IProjectMoveDataHandler getDataHandler() throws TeamServiceRegistryException;

    String getSourceHandlerName();

    String getTargetHandlerName();

    String getDataHandlerName();

    /**
     * @return the link types the source handler moves, or null
     */
    List<String> getSupportedLinkTypes();
}
