package com.ibm.rdm.ui.gef.actions;

/**
 * Lets a host be told when a style edit has been applied.
 */
public abstract class EditSession {
	
	/**
	 * called when an edit has been applied
	 */
	public abstract void notifyApplied();
}
