/*
 * Entry points for moving project areas to another repository: analyzing them, moving them, and
 * suspending, resuming, cancelling or listing moves. The first two take project area handles as
 * strings plus the target repository URL; the later calls name a move by the item id of its
 * status, and one resume overload takes an analysis report instead.
 */
package com.ibm.team.projectmove.service;

import com.ibm.team.projectmove.analysisreport.IProjectMoveAnalysisReport;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
public interface IProjectMoveService {

    void analyzeItemsForProjectMove(String[] projectAreaHandles, String targetRepositoryURL) throws TeamRepositoryException;

    void suspendProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException;

    void resumeProjectMove(IProjectMoveAnalysisReport analysisReport) throws TeamRepositoryException;

    void resumeProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException;

    void cancelProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException;

    ProjectMoveStatusDTO[] getAllProjectMoveRecords() throws TeamRepositoryException;

    void moveProjects(String[] projectAreaHandles, String targetRepositoryURL) throws TeamRepositoryException;
}
