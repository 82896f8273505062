package com.ibm.rdm.ui.gef.contexts;

/**
 * Filters out a set of contexts.
 */
public interface IContextFilter {
	
	/**
	 * Indicate whether the given context should be hidden.
	 * 
	 * @param context context to check
	 * @return true to indicate that the context should be hidden
	 */
	public boolean hideContext(UIContext context);
}
