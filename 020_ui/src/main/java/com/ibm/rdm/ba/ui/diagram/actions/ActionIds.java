/*
 * Holds the string ids under which diagram actions such as cut, copy, paste, search navigation and
 * property editing are known.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

public interface ActionIds {
	public static final String CopyToImageAction = "CopyToImageAction"; //$NON-NLS-1$
	public static final String ShowPropertiesAction = "_ShowProperties"; //$NON-NLS-1$
	public static final String DeletePartAction = "DeletePartAction";


	public static final String CUT = "com.ibm.rdm.ba.cut";

	public static final String COPY = "com.ibm.rdm.ba.copy";

	public static final String PASTE = "com.ibm.rdm.ba.paste";

	
	public static final String SEARCH = "com.ibm.rdm.ba.search";
	public static final String SEARCH_NEXT = "com.ibm.rdm.ba.search.next";
	public static final String SEARCH_PREVIOUS = "com.ibm.rdm.ba.search.previous";
	public static final String HIGHLIGHT_ALL = "com.ibm.rdm.ba.search.highlightall";
	/**
	 * The same literal appears in the decorator id list of BAExtendedActions, which places the
	 * properties entry there.
	 */
	public static final String EDIT_BA_PROPERTIES = "com.ibm.rdm.ba.ui.properties";
	
	
}
