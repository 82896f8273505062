package com.ibm.rdm.commenting.model;

/**
 * Category grouping comments by how recent they are
 *
 */
public class CommentDateGroup extends CommentGroup {

	/**
	 * 
	 * @param howRecent The date range of the grouped comments
	 * @param displayName The name of the group
	 */
	public CommentDateGroup(Comment.HowRecent howRecent, String displayName) {	
		// Date groups sort their comments by author, as set up in CommentGroup.
		super(CommentsList.GroupBy.DATE, howRecent, displayName);
	}
	

}
