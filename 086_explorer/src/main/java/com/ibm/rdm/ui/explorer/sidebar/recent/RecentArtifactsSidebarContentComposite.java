/*
 * Shows recently changed artifacts as date-sorted groups in a graphical viewer. populateView first
 * runs the inherited population and then, if a project is set, installs a SortByDateEditPart as
 * the viewer contents. That edit part receives this composite for three of its arguments. accept
 * lets every entry through. collapseAll and expandAll toggle every group on the installed edit
 * part and then relayout.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.sidebar.recent.editparts.SortByDateEditPart;
import com.ibm.rdm.ui.figures.GroupFigureListener;

import org.eclipse.swt.widgets.Composite;

public class RecentArtifactsSidebarContentComposite extends RecentActivitySidebarContentComposite
			implements RecentActivityEntryFilter, GroupFigureListener {
	
	public RecentArtifactsSidebarContentComposite(Composite parent,
			SidebarSection section) {
		super(parent, section);
	}

	public void configureViewer() {
		super.configureViewer();
		// Set after the inherited configuration so this composite's factory is the one in effect
		// when populateView sets contents.
		viewer.setEditPartFactory(getEditPartFactory());
	}

	/**
	 * Subclasses that replace populateView call this to run the inherited population without
	 * creating this class's edit part.
	 */
	protected void superPopulateView(){
		super.populateView();
	}
	
	protected void populateView() {
		superPopulateView();
		
		if (project != null) {
			SortByDateEditPart editPart;
			// A non-null collapsedGroups is handed to the edit part; otherwise the shorter
			// constructor is used.
			if (collapsedGroups != null) {
				editPart = new SortByDateEditPart(project, this, this, this,
						getImageManager(), collapsedGroups);
			} else {
				editPart = new SortByDateEditPart(project, this, this, this,
						getImageManager());
			}
			viewer.setContents(editPart);
		}
	}

	@Override
	protected void collapseAll() {
		((SortByDateEditPart)viewer.getContents()).setGroupsVisibility(false);
		// Relayout is needed because showing or hiding groups changes the height of the content.
		layout(this);
	}

	@Override
	protected void expandAll() {
		((SortByDateEditPart)viewer.getContents()).setGroupsVisibility(true);
		layout(this);
	}
	
	protected SortByDateEditPart doGetSortByDateEditPart() {
		return new SortByDateEditPart(project, this, this, this,
				getImageManager());
	}

	/**
	 * Artifacts have no filter criteria, so every entry is accepted.
	 */
	public boolean accept(Object entry) {
		return true;
	}

	@Override
	protected String getSectionNameLoading() {
		return ExplorerMessages.RecentArtifactsSidebarContentComposite_1;
	}

	@Override
	protected String getSectionNameWithCount() {
		return ExplorerMessages.RecentArtifactsSidebarContentComposite_2;
	}
}
