/*
 * Runs queued project move tasks one at a time on a background thread, each under an administrator
 * service context. start and stop change the started flag while holding the runner's monitor. The
 * worker loop reads that flag and the manager's pending state, so after stop it keeps taking tasks
 * until none remain, and stop joins it.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.service.IProjectMoveTask;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

public class ProjectMoveTaskRunner {

	private Thread thread;
	/**
	 * Volatile because the worker reads it in its loop condition while start and stop write it
	 * from other threads.
	 */
	private volatile boolean started;
	private final ProjectMoveTaskManager projectMoveTaskManager;
	private final IServerDescriptionService descriptionService;

	public ProjectMoveTaskRunner(ProjectMoveTaskManager taskManager,
			IServerDescriptionService descriptionService) {
		this.projectMoveTaskManager = taskManager;
		this.descriptionService = descriptionService;
		started = false;
	}

	public void start() {
		synchronized (this) {
			if (isStarted())
				return;
			startThread();
		}
	}

	private boolean isStarted() {
		return started;
	}

	private void startThread() {
		thread = ThreadHelper.createThread(new Runnable() {

			@Override
			public void run() {
				// Keep draining the queue after stop until no tasks are pending.
				while (started
						|| projectMoveTaskManager.hasPendingTasks()) {
					try {
						IProjectMoveTask projectMoveTask = projectMoveTaskManager
								.getNextTask();
						if (projectMoveTask != null) {
							runTask(projectMoveTask);		
						}

					} catch (InterruptedException e) {
					}
				}

			}
		}, "Run project move tasks", descriptionService);
		// Set before the thread starts so the first loop test sees true; otherwise a worker with
		// no pending tasks could exit at once.
		started = true;
		thread.start();
	}

	private void runTask(IProjectMoveTask moveTask) {
		TeamServiceContext oldContext = setAdminContext();
		try {
			// Any Throwable from a task is printed and swallowed so one failing task does not end
			// the worker loop.
			moveTask.executeTask();
		} catch (Throwable exception) {
			exception.printStackTrace();
		} finally {
			setContext(oldContext);
		}
	}

	private TeamServiceContext setAdminContext() {
		final TeamServiceContext newContext = TeamServiceContext
				.duplicateContext();
		newContext.clear();
		newContext.setUserid("ADMIN");
		newContext.setContributorUUID(Contributor.ADMIN_UUID);
		newContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
		newContext.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
		// setCurrent hands back the context it replaces, which runTask later reinstates.
		return TeamServiceContext.setCurrent(newContext);
	}

	private void setContext(TeamServiceContext context) {
		TeamServiceContext tsc = TeamServiceContext.getCurrent();
		// Clears the admin context set up for the task before the earlier context is put back.
		tsc.clear();
		TeamServiceContext.setCurrent(context);
	}

	public void stop() {
		synchronized (this) {
			if (!isStarted())
				return;
			stopThread();
		}
	}

	public void stopThread() {
		started = false;
		// The interrupt surfaces as InterruptedException from getNextTask, which the loop swallows
		// and then rechecks its condition with started now false.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
		} finally {
			thread = null;
		}
	}
}
