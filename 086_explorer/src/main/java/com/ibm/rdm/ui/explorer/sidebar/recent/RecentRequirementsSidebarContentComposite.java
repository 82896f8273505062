/*
 * Content composite for recent requirements. It inherits accept, the edit part factory setup and
 * collapse/expand from the artifacts composite, but installs a SortByDateRequirementsEditPart as
 * the viewer contents.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.SortByDateRequirementsEditPart;

import org.eclipse.swt.widgets.Composite;

public class RecentRequirementsSidebarContentComposite extends
		RecentArtifactsSidebarContentComposite {
	
	public RecentRequirementsSidebarContentComposite(
			Composite parent, SidebarSection section) {
		super(parent, section);
	}

	@Override
	protected void populateView() {
		// Goes through superPopulateView so the inherited population runs without the parent's
		// SortByDateEditPart being built and then replaced.
		superPopulateView();
	
		if (project != null) {
			SortByDateRequirementsEditPart editPart;
			// A non-null collapsedGroups is passed on; otherwise the shorter constructor is used.
			if (collapsedGroups != null) {
				editPart = new SortByDateRequirementsEditPart(project, this, this, this,
						getImageManager(), collapsedGroups);
			} else {
				editPart = new SortByDateRequirementsEditPart(project, this, this, this,
						getImageManager());		
			}
			viewer.setContents(editPart);
		}
	}
	
	protected String getSectionNameLoading() {		
		return ExplorerMessages.RecentRequirementsSidebarContentComposite_0;
	}

	@Override
	protected String getSectionNameWithCount() {		
		return ExplorerMessages.RecentRequirementsSidebarContentComposite_1;
	}
}
