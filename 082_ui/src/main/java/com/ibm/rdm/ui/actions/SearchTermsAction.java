/*
 * Holds the search-terms key constant and a hook that prepares an action and returns it.
 */
package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;

public interface SearchTermsAction {
	public static final String SEARCH_TERMS = "com.ibm.rdm.ui.searchTerms";
	IAction init(IAction action);
}
