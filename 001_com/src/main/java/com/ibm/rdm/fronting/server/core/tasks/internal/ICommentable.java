package com.ibm.rdm.fronting.server.core.tasks.internal;

/**
 * Indicates that a task implements a comment
 *  
 */
public interface ICommentable {
		/**
		 * May return null when the task has no comment.
		 */
		public String getComment();
}
