package com.ibm.rdm.ba.glossary.ui.actions;

/**
 * Ids that actions return from getId and that listeners match as property names in change events.
 */
public interface GlossaryActionIds {

	/**
	 * Id for action to display A-Z order of terms.
	 */
	String AToZ = "com.ibm.rdm.glossary.AToZ"; //$NON-NLS-1$

	/**
	 * Id for action to display draft status in front of published terms.
	 */
	String DRAFT = "com.ibm.rdm.glossary.draft"; //$NON-NLS-1$

	/**
	 * Id for action to display published status in front of published terms.
	 */
	String PUBLISHED = "com.ibm.rdm.glossary.published"; //$NON-NLS-1$

	/**
	 * Id for action to display definition of terms.
	 */
	String SHOW_DEFINITION = "com.ibm.rdm.glossary.show_definition"; //$NON-NLS-1$

	/**
	 * Id for action to display details for terms.
	 */
	String SHOW_DETAILS = "com.ibm.rdm.glossary.show_details"; //$NON-NLS-1$

	/**
	 * Id for action to display status for terms.
	 */
	String SHOW_STATUS = "com.ibm.rdm.glossary.show_status"; //$NON-NLS-1$

	/**
	 * Id for action to remove a term entry.
	 */
	String REMOVE_TERM = "com.ibm.rdm.glossary.remove_term"; //$NON-NLS-1$

	/**
	 * Id for action to delete a term entry.
	 */
	String DELETE_TERM = "com.ibm.rdm.glossary.delete_term"; //$NON-NLS-1$

	/**
	 * Id for action to edit a term entry.
	 */
	String EDIT_TERM = "com.ibm.rdm.glossary.edit_term"; //$NON-NLS-1$

	/**
	 * Id for action to display Z-A order of terms.
	 */
	String ZToA = "com.ibm.rdm.glossary.ZToA"; //$NON-NLS-1$

	
	
	/**
	 * Id for action to search text. 
	 */
	String SEARCH = "com.ibm.rdm.glossary.search"; //$NON-NLS-1$

	/**
	 * Id for action to show the deprecated entries
	 */
	String DEPRECATED = "com.ibm.rdm.glossary.deprecated"; //$NON-NLS-1$

	/**
	 * Id for action to show lookin all
	 */
	String LOOKINALL = "com.ibm.rdm.glossary.search.lookInAll"; //$NON-NLS-1$
	
	/**
	 * Id for action to show search next
	 */
	String SEARCH_NEXT = "com.ibm.rdm.glossary.search.next"; //$NON-NLS-1$
	
	/**
	 * Id for action to show search previous
	 */
	String SEARCH_PREVIOUS = "com.ibm.rdm.glossary.search.previous"; //$NON-NLS-1$	
	
	/**
	 * id for toggling highlighting of all search matches
	 */
	String HIGHLIGHT_ALL = "com.ibm.rdm.glossary.search.highlightall"; //$NON-NLS-1$	

	/**
	 * Id used by TermEditWrapupAction, whose event holds the edit part as its new value.
	 */
	String EDIT_WRAPUP = "com.ibm.rdm.glossary.editwrapup"; //$NON-NLS-1$	
	
}
