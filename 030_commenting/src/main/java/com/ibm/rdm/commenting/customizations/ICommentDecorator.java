/*
 * Transforms a comment before it is used. DEFAULT is the identity decorator and returns the same
 * instance it receives.
 */
package com.ibm.rdm.commenting.customizations;

import com.ibm.rdm.commenting.model.Comment;

public interface ICommentDecorator {

	public Comment decorateComment(Comment comment);
	
	public static ICommentDecorator DEFAULT = new ICommentDecorator() {
		
		public Comment decorateComment(Comment comment) {
			return comment;
		}
	};
}
