package com.ibm.rdm.ui.image;

import com.ibm.rdm.ui.image.internal.ImageService;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base class for jobs that belong to the image service's job family.
 */
public abstract class AbstractImageServiceBlockingJob extends Job {

	/**
	 * @param name of job
	 */
	public AbstractImageServiceBlockingJob(String name) {
		// Only the display name is set here.
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#belongsTo(java.lang.Object)
	 */
	@Override
	public boolean belongsTo(Object family) {
		// Membership is tested against the current image service instance, so job-manager calls
		// that pass that service as the family select every such job.
		return ImageService.getService().equals(family);
	}

}
