package com.ibm.rdm.commenting;

import com.ibm.rdm.ui.gef.editor.IFragment;

import java.net.URI;

/**
 * A comment attached to a document location, optionally directed to one person identified by a
 * URI.
 */
public interface IComment {

	/**
	 * The text of the comment
	 * 
	 * @return
	 */
	public String getText();
	
	/**
	 * The person to whom the comment is directed
	 * @return
	 */
	public URI getDirectedTo();
	
	/**
	 * The location of the comment in the document
	 * @return
	 */
	public IFragment getCommentLocation();
	
}
