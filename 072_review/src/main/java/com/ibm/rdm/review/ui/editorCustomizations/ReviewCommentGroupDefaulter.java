/*
 * Sets how the comment list starts out in a review editor. Comments are grouped by review, and
 * only the group whose id is the ReviewInfo of the loaded review, matched by URI, starts expanded.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.commenting.customizations.ICommentGroupDefaulter;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.commenting.model.ReviewInfo;
import com.ibm.rdm.review.ui.ReviewLoader;

public class ReviewCommentGroupDefaulter implements ICommentGroupDefaulter {
	private ReviewLoader reviewLoader;

	public ReviewCommentGroupDefaulter(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}

	public boolean expandGroupInitially(CommentGroup commentGroup) {
		
		// The cast relies on the list being grouped by review, as getInitialGroupBy sets up. A
		// group with a null groupId stays collapsed.
		if (commentGroup.groupId != null
				&& ((ReviewInfo) commentGroup.groupId).getURI().equals(reviewLoader.getReview().getReviewInfo().getURI())) {
			return true;
		}
		return false;
		
	}

	public CommentsList.GroupBy getInitialGroupBy() {
		return CommentsList.GroupBy.REVIEW;
	}


}
