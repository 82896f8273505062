package com.ibm.rdm.platform.ui.sidebar;

/**
 * Lets callers be told when a SidebarSection reports that its content has changed.
 */
public interface ISidebarSectionListener {
	
	/**
	 * Notification that the Sidebar Content has been updated.
	 * @param source - indicates the SidebarSection which performed the update. 
	 * @param data - contains any relevant data about the update.
	 */
    public void sidebarUpdated (SidebarSection source, Object data);
    
}
