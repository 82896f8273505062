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
		// A comment shows only when it carries a review id that equals the loaded review's URI
		// or its last path segment; comments with no review id are hidden.
		String reviewURI = reviewLoader.getReview().getReviewInfo().getURI();
		if(comment.reviewId != null && (reviewURI.equals(comment.reviewId) || reviewURI.endsWith("/" + comment.reviewId))) {
			return true;
		}
		return false;
	}

}
