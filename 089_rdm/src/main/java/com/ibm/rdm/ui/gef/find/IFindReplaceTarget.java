package com.ibm.rdm.ui.gef.find;

/**
 * API for adapting views to the {@link FindReplaceBar}.
 * 
 */
public interface IFindReplaceTarget {

	boolean isEditable();

	boolean supportsHighlight();

	/**
	 * Find the string, starting at the selection (if there is one). If a match
	 * is found, the result should be selected. If no match is found, the
	 * selection should be removed.
	 * 
	 * @param findString
	 *            string to search for
	 * @param forward
	 *            forward search if true, backward otherwise
	 * @param matchCase
	 *            true if consider case in search, false otherwise
	 * @return true if match found, false otherwise
	 */
	boolean findString(String findString, boolean forward, boolean matchCase); 

	void replaceSelection(String replaceString);

	/**
	 * FindReplaceBar always passes true for matchCase here.
	 */
	void highlightAll(String findString, boolean matchCase);

	void clearSelection();

	/*
	 * Should return a message to display in the status, or null if no message is to be displayed.
	 */
	String getStatus();
}
