/*
 * Saves a review on the server in a background job and passes the outcome to the listener given at
 * construction.
 */
package com.ibm.rdm.review;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ServerInteractionJob;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job to save a review.
 */
public class ReviewSavingJob extends ServerInteractionJob<ClientSideReview>{

	private ClientSideReview review;
	
	public ReviewSavingJob(ClientSideReview review, ServerInteractionListener listener) {
		super("Saving Review");
		addListener(listener);
		this.review = review;
	}
	
	@Override
	protected ServerInteractionStatus<ClientSideReview> doRun() {
		try {
			review.save();
			IStatus status = new Status(IStatus.OK, ReviewUIPlugin.getPluginId(), "Success");
			return new ServerInteractionStatus<ClientSideReview>(status, review);
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, ReviewUIPlugin.getPluginId(), e.getMessage(), e);
			return new ServerInteractionStatus<ClientSideReview>(status, null);
		}
	}

}
