package com.ibm.rdm.ui.sidebar;

/**
 * Interface for clients of the sidebar that wish to
 * enable opening and closing the sidebar.
 */
public interface IEditorPartWithSidebar {
	
	/**
	 * Toggle the visibility of the sidebar and place focus on the appropriate control
	 * when becoming visible
	 */
	void toggleSidebar();
	
	/**
	 * Checks to see whether the sidebar is visible
	 */
	boolean isSidebarVisible();
	
	/**
     * Shows/hides the sidebar at the specified <code>visible</code> state.
     * Does nothing if the sidebar is already at the desired visibility
     * state. 
     *
     * @param visible <code>true</code> to show the sidebar and <code>false</code> to hide it
     */
	void setSidebarVisible(boolean visible);
}
