/*
 * Loads a review for a URI in a background server-interaction job and reports the result to the
 * listener given at construction, wrapped in a ServerInteractionStatus. With caching on, the
 * review comes from the shared ReviewModelManager, so each successful load counts as one checkout
 * that the caller should later match with checkinEditModel. Otherwise the review is read afresh
 * from the project that owns the URI.
 */
package com.ibm.rdm.review;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ServerInteractionJob;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job to load or initialise a review. 
 */
public class ReviewLoadingJob extends ServerInteractionJob<ClientSideReview> {	
	
	private String uri;
	/**
	 * When true, the review is checked out from the shared manager, which raises its usage count,
	 * instead of being read directly.
	 */
	private boolean doCache;
	
	public ReviewLoadingJob(String reviewURI, ServerInteractionListener listener, boolean doCache) {
		super("Loading Review");
		addListener(listener);
		this.uri = reviewURI;
		this.doCache = doCache;
	}

	/**
	 * An IOException from either path, including a malformed URI, yields an ERROR status that
	 * carries the exception and a null review; success yields OK with the review.
	 */
	protected ServerInteractionStatus<ClientSideReview> doRun() {
		try {
			ClientSideReview review = null;
			if (doCache){
				review = ReviewModelManager.getInstance().checkoutEditModel(uri);
			} else {
				Project project = ProjectUtil.getInstance().getProject(new URL(uri));
				review = ReviewUtil.getReview(project, uri);
			}
				IStatus status = new Status(IStatus.OK, ReviewUIPlugin.getPluginId(), "Success");
				return new ServerInteractionStatus<ClientSideReview>(status, review);
		} catch (IOException e) {
			IStatus status = new Status(IStatus.ERROR, ReviewUIPlugin.getPluginId(), e.getMessage(), e);
			return new ServerInteractionStatus<ClientSideReview>(status, null);
		}
	}
 
	/**
	 * Only the editor-load job family matches, compared by identity, so code that waits on or
	 * cancels that family also covers this job.
	 */
	public boolean belongsTo(Object family) {
		if (EditorUtil.EDITOR_LOAD_FAMILY == family) {
			return true;
		}
		return false;
	}
}
