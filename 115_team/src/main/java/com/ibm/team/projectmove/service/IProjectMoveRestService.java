package com.ibm.team.projectmove.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;

public interface IProjectMoveRestService {

    /**
     * The projects to move (item ids of project areas, comma separated) and the public URL of
     * the repository they move to.
     */
    public static class ParmsMoveProjects implements IParameterWrapper {
        /**
         * Project area item ids separated by commas. IProjectMoveService takes them as an array of
         * strings.
         */
        public String projectAreas;
        public String targetRepository;
    }

    /**
     * The item id of the project move status a request acts on.
     */
    public static class ParmsProjectMoveStatus implements IParameterWrapper {
        /**
         * Suspend, resume and cancel all name the move by this status item id.
         */
        public String moveStatusItemId;
    }

    /**
     * Takes the same parameters as postMoveProjects, so an analysis and the move that follows it
     * name the same projects and target.
     */
    void postAnalyzeProjectsToMove(ParmsMoveProjects parmsAnalyzeMoveProjects) throws TeamRepositoryException;

    void postSuspendProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus) throws TeamRepositoryException;

    void postResumeProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus) throws TeamRepositoryException;

    void postCancelProjectMove(ParmsProjectMoveStatus parmsProjectMoveStatus) throws TeamRepositoryException;

    void postMoveProjects(ParmsMoveProjects parmsMoveProjects) throws TeamRepositoryException;
}
