/*
 * Queues project move tasks by appending them, and can stop the task manager.
 */
package com.ibm.team.projectmove.internal.service;

import com.ibm.team.projectmove.service.IProjectMoveTask;
public interface IProjectMoveTaskManagerService {

    void appendTask(IProjectMoveTask task);

    void stopTaskManager();
}
