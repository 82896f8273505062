package com.ibm.rdm.commenting.model;

/**
 * What a comment can hang under: the group of the commented element (for a root comment) or
 * another comment (for a reply).
 */
public interface ICommentElement {

	/**
	 * The URL of the comment, or the path of the commented resource for an element group.
	 */
	public String getCommentURL();
}
