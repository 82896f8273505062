/*
 * Lazily creates one ProjectMoveTaskManager from the server description service and forwards each
 * appended task to it. stopTaskManager stops and drops the manager, so the next appendTask builds
 * a new one. Creation and stop both lock on this service instance.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.internal.service.IProjectMoveTaskManagerService;
import com.ibm.team.projectmove.service.IProjectMoveTask;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

public class ProjectMoveTaskManagerService extends AbstractService implements IProjectMoveTaskManagerService {

  private ProjectMoveTaskManager projectMoveTaskManager;

  private ProjectMoveTaskManager getTaskManager() {
    // The description service is looked up on every call, outside the lock, though it is used only
    // on first creation.
    IServerDescriptionService descriptionService = getService(IServerDescriptionService.class);
    synchronized (this) {
      if(projectMoveTaskManager == null) {
        projectMoveTaskManager = new ProjectMoveTaskManager(descriptionService);
      }
      return projectMoveTaskManager;
    }
  }

  @Override
  public void appendTask(IProjectMoveTask task) {
    getTaskManager().appendTask(task);
  }

  public void stopTaskManager() {
    synchronized (this) {
      if(projectMoveTaskManager != null) {
        projectMoveTaskManager.stop();
        projectMoveTaskManager = null;
      }
    }
  }

}
