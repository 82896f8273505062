/*
 * Shows a pair of toggle buttons that switch the My Projects view between more and less detail,
 * storing the choice in the shared UserDashboardSettings.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings.MyProjectsDisplayState;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;

public class ShowInfoFigure extends Figure {

	private Action moreAction;
	private Action lessAction;

	public ShowInfoFigure(ResourceManager manager) {

		moreAction =  new DisplayAction(MyProjectsDisplayState.MORE, Icons.SHOW_MORE_INFO, ExplorerMessages.ShowInfoFigure_0);
		lessAction =  new DisplayAction(MyProjectsDisplayState.LESS, Icons.SHOW_LESS_INFO, ExplorerMessages.ShowInfoFigure_1);
		setLayoutManager(new ToolbarLayout(true));
		Action defaultAction = null;
		// Any stored state other than MORE, null included, selects the less button.
		if (MyProjectsDisplayState.MORE.equals(UserDashboardSettings.getInstance().getMyProjectsDisplayState())){
			defaultAction = moreAction;
		} else {
			defaultAction = lessAction;
		}

		// Passed as less then more, which sets the left-to-right order of the buttons.
		IFigure buttonGroup = new SingleSelectionActionGroup(defaultAction, manager, lessAction, moreAction);
		add(buttonGroup);
	}
	
	/**
	 * An action that carries one display state; run writes that state to the settings singleton.
	 */
	class DisplayAction extends Action {
		private MyProjectsDisplayState state;
		
		public DisplayAction(MyProjectsDisplayState displayState, ImageDescriptor desc, String toolTip) {
			setImageDescriptor(desc);
			state = displayState;
			setToolTipText(toolTip);
		}

		public void run(){
			UserDashboardSettings.getInstance().setMyProjectsDisplayState(state);
		}
	}

}
