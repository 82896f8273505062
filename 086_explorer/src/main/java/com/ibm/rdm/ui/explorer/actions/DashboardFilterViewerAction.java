/*
 * Base for actions that work on the dashboard filter that has focus in a filter viewer. Subclasses
 * call getSelectedDashboardFilter to get the focused DashboardFilterPart's model, or null when
 * something else has focus.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterPart;
import com.ibm.rdm.ui.explorer.figures.DashboardFilterFigure;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;

import org.eclipse.jface.action.Action;

/**
 * Base class for actions that deal with selected dashboard filters
 * 
 */
public class DashboardFilterViewerAction extends Action {

	/**
	 * ClearDashboardFilterAction declares its own ID, which hides this one.
	 */
	public static final String ID = "rdm.ui.dashboardfilter.action"; //$NON-NLS-1$

	protected AbstractArtifactsPage.DashboardFilterViewer dashboardFilterViewer;
	protected DashboardFilterFigure fig;

	/**
	 * @param dashboardFilterViewer Dashboard filter viewer
	 * @param text action text to be displayed to the user
	 */
	public DashboardFilterViewerAction(AbstractArtifactsPage.DashboardFilterViewer dashboardFilterViewer, String text) { 
		super(text);		
		this.dashboardFilterViewer = dashboardFilterViewer;
	}


	/**
	 * Always enabled here; ClearDashboardFilterAction overrides this to require a focused filter.
	 */
	public boolean isEnabled() { 
		return true;
	}
	
	/**
	 * Dereferences the viewer, so the action needs the viewer passed to the constructor.
	 */
	public DashboardFilter getSelectedDashboardFilter() {
		if(dashboardFilterViewer.getFocusEditPart() != null &&
				dashboardFilterViewer.getFocusEditPart() instanceof DashboardFilterPart) {
			DashboardFilterPart dashboardFilterPart = (DashboardFilterPart) dashboardFilterViewer.getFocusEditPart();
			return dashboardFilterPart.getModel();
		}	
		return null;
	}

	/**
	 * Delegates to the viewer, which knows the project it shows.
	 */
	public Project getProject() { 
		return dashboardFilterViewer.getProject();
	}
}
