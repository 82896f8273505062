/*
 * Takes the same component id and task id pair by which an IAsynchronousTask identifies itself.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IAsynchronousTaskSchedulerService {

    void schedule(String componentId, String taskId) throws TeamRepositoryException;
}
