/*
 * Supplies the overview details for one review. When fetchResource runs, it either uses, once, a
 * result already given to the constructor, or schedules a ReviewLoadingJob that reports to the
 * listener. On a successful result the listener wraps the review in a resource helper. Then, on
 * the display thread, it builds the section content the first time and only updates the properties
 * after that.
 */
package com.ibm.rdm.review.ui.sidebar;

import com.ibm.icu.text.DateFormat;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.review.ReviewLoadingJob;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.util.ServerInteractionJob.ServerInteractionListener;
import com.ibm.rdm.review.model.util.ServerInteractionJob.ServerInteractionStatus;
import com.ibm.rdm.ui.sidebar.OverviewSection;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;

public class ReviewOverviewSection extends OverviewSection {

	/**
	 * Preloaded result. It is used by the first fetch and then cleared.
	 */
	private ServerInteractionStatus loadedReview;

	private ServerInteractionListener serverInteractionListener = new ServerInteractionListener() {
		@Override
		public void serverInteractionComplete(ServerInteractionStatus status) {
			// Results with a non-OK severity are ignored, so the previous helper and content stay
			// as they were.
			if (status.getStatus().getSeverity() == IStatus.OK) {
				ClientSideReview review = (ClientSideReview) status.getResult();
				resourceHelper = new ReviewResourceHelper(review);
				refresh();
			}
		}

		protected void refresh() {
			// The listener can be called from the loading job's thread, so the UI work is posted
			// to the display thread.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					runWithLayout(new Runnable() {
						public void run() {
							if (!initialized) {
								addContent();
							} else {
								updateResourceProperties();
							}
						}
					});
				}
			});
		}
	};

	public ReviewOverviewSection(ServerInteractionStatus serverInteractionStatus) {
		this.loadedReview = serverInteractionStatus;
	}

	protected void fetchResource() {
		URL url = resource.getURL();
		if (loadedReview == null) {
			ReviewLoadingJob job = new ReviewLoadingJob(url.toString(), serverInteractionListener, false);
			job.schedule();
		} else {
			serverInteractionListener.serverInteractionComplete(loadedReview);
			// Cleared so that any later fetch loads the review from the server again.
			loadedReview = null;
		}
	}

	/**
	 * Reads the review's info. Dates use medium date and time style, and the entry and resource id
	 * are always null.
	 */
	private class ReviewResourceHelper implements ResourceHelper {

		private ClientSideReview review;

		public ReviewResourceHelper(ClientSideReview review) {
			this.review = review;
		}

		@Override
		public String getCreatedTime() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
					.format(review.getReviewInfo().getCreatedDate());
		}

		@Override
		public Entry getEntry() {
			return null;
		}

		@Override
		public String getLastModifiedTime() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
					review.getReviewInfo().getLastModifiedDate());
		}

		@Override
		public String getResourceLocation() {
			return review.getReviewInfo().getProject().getName();
		}

		@Override
		public String getResourceName() {
			return review.getReviewInfo().getName();
		}

		@Override
		public String getUserLastModified() {
			return review.getReviewInfo().getLastModifiedBy();
		}

		@Override
		public String getResourceId() {
			return null;
		}
	}

}
