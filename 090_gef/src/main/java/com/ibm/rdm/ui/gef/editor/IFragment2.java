package com.ibm.rdm.ui.gef.editor;

/**
 * Provides additional information about the capabilities of a fragment, such as whether
 * commenting or linking is allowed on it.
 */
public interface IFragment2 {
	/**
	 * Whether this fragment allows commenting.
	 */
	public boolean allowCommenting();
	
	/**
	 * Whether this fragment allows linking.
	 */
	public boolean allowLinking();
}
