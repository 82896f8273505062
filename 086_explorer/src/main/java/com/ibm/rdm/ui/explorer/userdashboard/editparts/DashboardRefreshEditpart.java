/*
 * Base edit part for dashboard sections that installs no edit policies. It gives empty defaults
 * for the three DashboardRefresh hooks, so subclasses override only the refreshes they support.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.ui.explorer.userdashboard.DashboardRefresh;

import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class DashboardRefreshEditpart extends
		AbstractGraphicalEditPart implements DashboardRefresh {

	protected void createEditPolicies() {

	}
	
	public void refreshComments() {
		
	}

	public void refreshResources() {
		
	}

	public void refreshProjects() {
		
	}

}
