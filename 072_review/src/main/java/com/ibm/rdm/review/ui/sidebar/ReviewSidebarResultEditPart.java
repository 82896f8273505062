/*
 * Edit part for one review in the sidebar result list. It keeps the project and figure
 * customizations it is given and passes them, with the viewer's resource manager, to the entry
 * figure it creates.
 */
package com.ibm.rdm.review.ui.sidebar;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.sidebar.ReviewEntrySidebarEntryFigure.ReviewSidebarFigureCustomizations;
import com.ibm.rdm.ui.explorer.sidebar.result.editparts.SidebarResultEditPart;
import com.ibm.rdm.ui.explorer.sidebar.result.figures.SidebarResultFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;

public class ReviewSidebarResultEditPart extends SidebarResultEditPart<ClientSideReview> {
	
	private Project project;
	private ReviewSidebarFigureCustomizations customization;

	public ReviewSidebarResultEditPart(ClientSideReview rev, GroupBy groupBy, SidebarSection sidebarSection, Project project, 
			ReviewSidebarFigureCustomizations customization) {
		super(rev, groupBy, sidebarSection);	
		this.project = project;
		
		this.customization = customization;
	}

	@Override
	protected SidebarResultFigure doCreateEntrySidebarEntryFigure(ClientSideReview revToAdd,
			final SidebarSection sidebarSection) {

		// The part must already be in a viewer here, because the resource manager comes from
		// getViewer().
		return new ReviewEntrySidebarEntryFigure(revToAdd, getViewer().getResourceManager(), sidebarSection, project, customization);
	}

}
