package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.client.api.Project;

/**
 * Interface to create overview properties to be dispalyed in the sidebar
 * of the Project Dashboard
 * 
 */
public interface IProjectOverviewSectionPropertyProvider {
	/**
	 * Invoked by RDM to create property providers to be displayed the Overview section
	 * of the Project Dashboard
	 * 
	 * @param project The Project object (read-only) corresponding to the Dashboard 
	 * @return An array of one or more IProjectOverviewSectionProperty objects that
	 *         would display properties and values in the overview section of the Project Dashboard
	 */
	public IProjectOverviewSectionProperty[] createProperties(Project project);
}
