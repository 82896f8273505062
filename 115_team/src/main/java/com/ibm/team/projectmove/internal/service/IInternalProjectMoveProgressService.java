/*
 * Records the life of a project move: starting it in the target (with both repository URLs and the
 * projects) or in the source, reporting each phase, tracking the thread that runs the move along
 * with its end point and move type, and ending, cancelling or force completing it. It also gives
 * the handle of the move's status item and saves component analysis reports.
 */
package com.ibm.team.projectmove.internal.service;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.List;
public interface IInternalProjectMoveProgressService {

    void startProjectMoveInTarget(String sourceRepositoryURL, String targetRepositoryURL, List<IItemHandle> projectAreasToMove) throws TeamRepositoryException;

    void endProjectMove() throws TeamRepositoryException;

    IProjectMoveStatusHandle getProjectMoveStatusHandle() throws TeamRepositoryException;

    void trackProgress(Thread projectMoveThread, String sourceRepositoryURL, String targetRepositoryURL, ProjectMoveEndPoint endPoint, ProjectMoveType projectMoveType, List<IItemHandle> projectAreasMoved) throws TeamRepositoryException;

    /**
     * Takes the report interface but returns the model class ComponentAnalysisReport.
     */
    ComponentAnalysisReport saveComponentAnalysisReport(IComponentAnalysisReport report) throws TeamRepositoryException;

    void startProjectMoveInSource() throws TeamRepositoryException;

    void forceComplete() throws TeamRepositoryException;

    void reportProgress(ProjectMovePhase movePhase) throws TeamRepositoryException;

    void cancelProjectMove() throws TeamRepositoryException;
}
