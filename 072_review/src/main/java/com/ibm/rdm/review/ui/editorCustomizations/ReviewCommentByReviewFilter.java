/*
 * Filters comments by review. accept passes a ReviewInfo only when it is non-null and its URI
 * equals the URI of the review held by the ReviewLoader. The filter's display name comes from the
 * localized Messages.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.commenting.customizations.ICommentByReviewFilter;
import com.ibm.rdm.commenting.model.ReviewInfo;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewLoader;

public class ReviewCommentByReviewFilter implements ICommentByReviewFilter {

	private ReviewLoader reviewLoader;

	public ReviewCommentByReviewFilter(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}

	public boolean accept(ReviewInfo commentReview) {
		// The null check comes first, so getURI is never called on a missing review.
		if (commentReview == null || !commentReview.getURI().equals(reviewLoader.getReview().getReviewInfo().getURI())) 
			return false;
		
		return true;
	}

	public String getFilterDisplayName() {
		return Messages.ReviewCommentByReviewFilter;
	}
}
