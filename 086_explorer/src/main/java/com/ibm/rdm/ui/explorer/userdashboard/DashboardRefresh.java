package com.ibm.rdm.ui.explorer.userdashboard;

/**
 * A part of the user dashboard that reloads what it shows when the repository tells of changed
 * comments, resources or projects.
 */
public interface DashboardRefresh {

	/**
	 * UserDashboardEditPart casts every child part to this type, so each column part must
	 * implement it.
	 */
	public void refreshComments();

	public void refreshResources();

	public void refreshProjects();
}
