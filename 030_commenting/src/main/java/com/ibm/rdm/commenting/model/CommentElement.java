package com.ibm.rdm.commenting.model;

/**
 * Every subclass supplies the location of its in-context comment.
 */
public abstract class CommentElement {
	
	public CommentElement parent;
	
	/**
	 * Return the location of the In Context comment.
	 */
	protected abstract String getLocation();
}
