/*
 * Filters comments by the information of the review they belong to, and gives the filter a display
 * name. DEFAULT accepts a review only when its status id maps to Started or Paused, and it rejects
 * a null review and any other status.
 */
package com.ibm.rdm.commenting.customizations;

import com.ibm.rdm.commenting.model.ReviewInfo;
import com.ibm.rdm.commenting.ui.Messages;
import com.ibm.rdm.review.model.ClientSideReviewStatus;

public interface ICommentByReviewFilter {
	public boolean accept(ReviewInfo commentReviewStatus);
	public String getFilterDisplayName();
	
	public static ICommentByReviewFilter DEFAULT = new ICommentByReviewFilter() {
		public boolean accept(ReviewInfo commentReview) {
			if (commentReview != null) {
				ClientSideReviewStatus status = ClientSideReviewStatus.findByID(commentReview.getStatus());
				if (status == ClientSideReviewStatus.Started || status == ClientSideReviewStatus.Paused) {
					return true;
				}
			}
			return false;
		}

		public String getFilterDisplayName() {
			return Messages.ICommentByReviewFilter_filterActive;
		}
	};

}
