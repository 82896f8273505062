/*
 * Tags comments with the loaded review's id. decorateComment delegates to the static
 * doDecorateComment, which can also be called with any ClientSideReview; it sets reviewId on the
 * comment in place and returns that same object.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.commenting.customizations.ICommentDecorator;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.ReviewLoader;

import org.eclipse.emf.common.util.URI;

public class ReviewCommentDecorator implements ICommentDecorator {

	private ReviewLoader reviewLoader;

	public ReviewCommentDecorator(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}

	public Comment decorateComment(Comment comment) {
		return doDecorateComment(comment, reviewLoader.getReview());
	}

	public static Comment doDecorateComment(Comment comment, ClientSideReview review){
		URI reviewURI = URI.createURI(review.getReviewInfo().getURI());

		// The id is the last path segment of the review URI, for example .../reviews/R42 gives
		// R42. This matches the endsWith("/" + reviewId) check in ReviewCommentFilter.
		comment.reviewId = reviewURI.segment(reviewURI.segmentCount()-1);
		
		return comment;
	}
	
}
