/*
 * A unit of move work with a single method that runs it and may throw TeamRepositoryException.
 */
package com.ibm.team.projectmove.service;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IProjectMoveTask {

    void executeTask() throws TeamRepositoryException;
}
