/*
 * Service-side helpers for a move: copying one item to the target repository with extra request
 * headers and getting a ServerResponse back, copying one portion of a data handler's data from a
 * start marker, turning string content back into an object, and reaching the
 * ProjectMoveHandlerDispatcher. The start marker parameter matches the one
 * IProjectMoveDataHandler.writeData takes, which is null for the first portion.
 */
package com.ibm.team.projectmove.internal.service;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.ProjectMoveHandlerDispatcher;
import com.ibm.team.projectmove.util.ServerResponse;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.List;
import java.util.Map;
public interface IInternalProjectMoveHelperService {

    ServerResponse copyItemToTarget(IItem itemToCopy, boolean isCurrent, Object context, List<IItemHandle> projectAreasToMove, String targetRepository, Map<String, String> additionalRequestHeaders) throws TeamRepositoryException;

    Object deserializeObject(String content) throws TeamRepositoryException;

    String copyDataToTarget(IProjectMoveDataHandler dataHandler, String startMarker, List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException;

    ProjectMoveHandlerDispatcher getProjectMoveHandlerDispatcher();
}
