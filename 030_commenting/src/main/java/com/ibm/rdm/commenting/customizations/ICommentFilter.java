/*
 * Decides for each comment whether it is shown; true means show.
 */
package com.ibm.rdm.commenting.customizations;

import com.ibm.rdm.commenting.model.Comment;

public interface ICommentFilter {
	public boolean showComment(Comment comment);
}
