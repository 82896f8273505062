/*
 * Header for the recently-updated section, with two actions that switch between the table view and
 * the detailed-list view. Each action only writes the chosen state into the shared
 * UserDashboardSettings. The header reads that state once, to pick which action starts selected,
 * and it cannot be collapsed.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.RecentUpdateDisplayState;
import com.ibm.rdm.ui.search.icons.Icons;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.RGB;

public class RecentlyUpdatedHeaderFigure extends SectionHeader {


	public RecentlyUpdatedHeaderFigure(String title, GraphicalEditPart editPart, RGB headerBGColor, ResourceManager resourceManager) {
		super(title, editPart, headerBGColor);
		// The action fields are initialized after super returns and before this line, and manager
		// is set here. createButtons runs next and needs both.
		manager = resourceManager;
		buttonFigure.add(createButtons());

		
	}
	
	private ResourceManager manager;
	private Action displayTableAction = new DisplayAction(RecentUpdateDisplayState.TABLE, Icons.DISPLAY_TABLE, ExplorerMessages.RecentlyUpdatedHeaderFigure_View_Table);
	private Action displayListDetailsAction = new DisplayAction(RecentUpdateDisplayState.DETAILED_LIST,
			Icons.DISPLAY_THUMBNAIL_LIST, ExplorerMessages.RecentlyUpdatedHeaderFigure_View_Detailed_List);

	
	private IFigure createButtons() {
		// Starts on the table action only when the saved state is TABLE; any other value,
		// including null, starts on the detailed list.
		Action defaultAction = null;
		if(RecentUpdateDisplayState.TABLE.equals((UserDashboardSettings.getInstance().getRecentUpdatDisplayState())))
		{
			defaultAction  = displayTableAction ;
		}
		else
		{
			defaultAction  = displayListDetailsAction;
		}
		return new SingleSelectionActionGroup(defaultAction, manager, displayTableAction, displayListDetailsAction);
	}
	
	
	/**
	 * Action that stores its fixed display state in the shared settings when run; it is shown only
	 * through its icon and tooltip.
	 */
	class DisplayAction extends Action {
		private RecentUpdateDisplayState state;
	
		public DisplayAction(RecentUpdateDisplayState displayState, ImageDescriptor icon, String tooltip) {
			super();
			setImageDescriptor(icon);
			state = displayState;
			setToolTipText(tooltip);
		}

		@Override
		public void run() {
			UserDashboardSettings.getInstance().setRecentUpdateDisplayState(state);
		}
		
	}
	@Override
	protected boolean isCollapsable() {
		return false;
	}
}
