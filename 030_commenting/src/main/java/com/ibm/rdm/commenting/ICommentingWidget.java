package com.ibm.rdm.commenting;

import com.ibm.rdm.ui.gef.editor.IFragment;

/**
 * Commenting editor widget for viewing and adding comments
 */
public interface ICommentingWidget {

	/**
	 * Display a comment dialog at the current text selection in the editor
	 */
	public void displayCommentForm(IFragment fragment);
	
	/**
	 * Add a comment to the UI
	 * 
	 * @param comment
	 */
	public void addComment(IComment comment);
}
