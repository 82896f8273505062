package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;

import org.eclipse.core.runtime.jobs.Job;

/**
 * A feed-based edit-part where the edit-part shares a job with other edit-parts
 * 
 */
public abstract class JobSharingFeedBasedEditPart extends FeedBasedEditPart {

	/**
	 * Constructor
	 * 
	 * @param repo
	 */
	public JobSharingFeedBasedEditPart(Repository repo) {
		super(repo);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.userdashboard.editparts.FeedBasedEditPart#createJob()
	 */
	protected AbstractReadFeedJob createJob() {
		return getSharedJob();
	}

	/**
	 * Gets the job that this edit-part shares with other edit-parts
	 * 
	 * @return job
	 */
	protected abstract AbstractReadFeedJob getSharedJob();
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.userdashboard.editparts.FeedBasedEditPart#primRefreshChildren()
	 */
	protected void primRefreshChildren() {
		// All parts sharing the job register themselves, so one read notifies each of them.
		AbstractReadFeedJob job2 = getSharedJob();
		job2.addQueryListener(this);
		
		// A running job is not rescheduled; its results reach this part through the listener just
		// added.
		if (Job.RUNNING != job2.getState()) {
			// schedule it a little into the future so that other edit parts
			// refreshed shortly afterwards get a chance to share the job
			job2.schedule(200);
		}
	}

}
