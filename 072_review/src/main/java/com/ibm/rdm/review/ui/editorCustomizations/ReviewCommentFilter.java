package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.commenting.customizations.ICommentFilter;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.review.ui.ReviewLoader;

public class ReviewCommentFilter implements ICommentFilter {

	private ReviewLoader reviewLoader;
	
	public ReviewCommentFilter(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}
	
	public boolean showComment(Comment comment) {
		// A comment shows only when it carries a review id that the loaded review's URI ends with;
		// comments with no review id are hidden.
		if(comment.reviewId != null && reviewLoader.getReview().getReviewInfo().getURI().endsWith(comment.reviewId)) {
			return true;
		}
		return false;
	}

}
