/*
 * Time-frame group for the requirements section's recent activity. Each artifact becomes a
 * RecentActivityEntryRequirementsEditPart whose figure is built at once. Its group figure paints
 * no separator between the Today, Yesterday and later groups. Loading, filtering and header counts
 * come unchanged from RecentActivityGroupEditPart.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.editparts;

import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.ui.explorer.sidebar.recent.ReadFeedJob;
import com.ibm.rdm.ui.explorer.sidebar.recent.RecentActivityEntryFilter;
import com.ibm.rdm.ui.figures.GroupFigureListener;
import com.ibm.rdm.ui.figures.SidebarGroupFigure;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.resource.ResourceManager;

public class RecentActivityGroupRequirementsEditPart  extends RecentActivityGroupEditPart {
	public RecentActivityGroupRequirementsEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, ReadFeedJob query, RecentActivityEntryFilter entryFilter, 
			GroupFigureListener groupFigureListener, ResourceManager resourceManager) {
		super(howRecent, query, entryFilter, groupFigureListener, resourceManager);
	}
	public RecentActivityGroupRequirementsEditPart(RecentActivityUtil.RecentActivityTimeFrame howRecent, ReadFeedJob query, RecentActivityEntryFilter entryFilter, 
			GroupFigureListener groupFigureListener, ResourceManager resourceManager, boolean collapse) {
		super(howRecent, query, entryFilter, groupFigureListener, resourceManager, collapse);
	}
	protected EditPart doCreateChild(Object model){
		// Loading placeholders never reach this point because the base createChild handles them,
		// so the model is always an artifact.
		RecentActivityEntryRequirementsEditPart recentActivityEntryRequirementsEditPart = new RecentActivityEntryRequirementsEditPart((RecentArtifactInfo)model, resourceManager);
		recentActivityEntryRequirementsEditPart.fetchDefferedProperties();
		return recentActivityEntryRequirementsEditPart;
	}
	
	/**
	 * Will remove the separator from between the Today, Yesterday ... 
	 * sections of the Requirements section's Recent Activity.
	 */
	@Override
	protected SidebarGroupFigure doCreateSidebarGroupFigure() {
		// getViewer resolves through the parent, so this group must already be attached when its
		// figure is created.
		return new SidebarGroupFigure(howRecent, getViewer().getResourceManager()){ 
			@SuppressWarnings("unused")
			protected boolean shouldPaintSeparator(){
				return false;
			}
		};
	}
}
