package com.ibm.rdm.commenting.model;

import com.ibm.rdm.repository.client.User;

/**
 * Category grouping comments by author
 *
 */
public class CommentAuthorGroup extends CommentGroup {

	/**
	 * 
	 * @param id The author of the grouped comments
	 * @param displayName The name of the group
	 */
	public CommentAuthorGroup(User id, String displayName) {	
		// Author groups sort their comments by date, as set up in CommentGroup.
		super(CommentsList.GroupBy.AUTHOR, id, displayName);
	}
	
}
