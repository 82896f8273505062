/*
 * Keeps a fixed primary update job, a job for suspended activity sources, and one lazily created
 * job per repository, all built from the same update manager, sync model and workspace manager.
 * Callers fetch a job to queue work on it. isBusy checks every job's queue and Job state, so
 * callers can tell whether any update is pending or running.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners;

import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.util.UpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.repository.client.ITeamRepository;

import org.eclipse.core.runtime.jobs.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class EventManagerJobPool {

	UpdateManager updateManager;
	ComponentSyncModel model;
	IActiveWorkspaceManager manager;

	UpdateChangesJob mainJob;
	UpdateChangesJob updateSuspendedActivitySourcesJob;
	/**
	 * Every access to this map synchronizes on the map itself.
	 */
	Map<ITeamRepository, UpdateChangesJob> secondaryJobs = new HashMap<ITeamRepository, UpdateChangesJob>();

	public EventManagerJobPool(UpdateManager updateManager, ComponentSyncModel model, IActiveWorkspaceManager manager) {
		this.updateManager = updateManager;
		this.model = model;
		this.manager = manager;

		// Both fixed jobs get a null repository, while each secondary job is bound to one
		// repository.
		this.mainJob = new UpdateChangesJob(updateManager, model, manager, null);
		this.updateSuspendedActivitySourcesJob = new UpdateChangesJob(updateManager, model, manager, null);
	}

	public UpdateChangesJob getPrimaryJob() {
		return this.mainJob;
	}

	public UpdateChangesJob getUpdateSuspendedActivitySourcesJob() {
		return this.updateSuspendedActivitySourcesJob;
	}

	public UpdateChangesJob getSecondaryJob(ITeamRepository repo) {
		UpdateChangesJob result;
		synchronized (this.secondaryJobs) {
			result = this.secondaryJobs.get(repo);
			if (result == null)
				result = new UpdateChangesJob(updateManager, model, manager, repo);
			// The first call for a repository creates its job, and later calls return that same
			// instance; put also runs when the job already exists, storing it again.
			this.secondaryJobs.put(repo, result);
		}
		return result;
	}

	public boolean isBusy() {
		// A job counts as busy if its queue holds work or its state is RUNNING. A WAITING or
		// SLEEPING job with an empty queue counts as idle.
		if (!this.mainJob.isQueueEmpty() || this.mainJob.getState() == Job.RUNNING)
			return true;
		if (!this.updateSuspendedActivitySourcesJob.isQueueEmpty() || this.updateSuspendedActivitySourcesJob.getState() == Job.RUNNING)
			return true;
		return isSecondaryJobsBusy();
	}

	public boolean isSecondaryJobsBusy() {
		Collection<UpdateChangesJob> jobs;
		synchronized (this.secondaryJobs) {
			// The values are copied while the lock is held, so the job checks below run without
			// holding it.
			jobs = new ArrayList<UpdateChangesJob>(this.secondaryJobs.values());
		}
		for (UpdateChangesJob job : jobs)
			if (!job.isQueueEmpty() || job.getState() == Job.RUNNING)
				return true;
		return false;
	}
}
