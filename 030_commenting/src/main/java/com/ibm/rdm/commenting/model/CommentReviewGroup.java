package com.ibm.rdm.commenting.model;

import com.ibm.rdm.commenting.ui.Messages;

/**
 * Category grouping comments by review
 *
 */
public class CommentReviewGroup extends CommentGroup {

	/**
	 * 
	 * @param reviewRef The review, or null for comments not in a review
	 * @param sb The sort method of the group
	 */
	public CommentReviewGroup(ReviewInfo reviewRef, CommentsList.SortBy sb) {	
		// A null review gets the localized "not in review" name, while groupId stays null.
		super(CommentsList.GroupBy.REVIEW, 
				reviewRef, 
				reviewRef == null ? Messages.CommentReviewGroup_NotInReview 
								  : reviewRef.getName());

		// Applied after super, which sets no default for REVIEW groups.
		setSortBy(sb);
	}
}
