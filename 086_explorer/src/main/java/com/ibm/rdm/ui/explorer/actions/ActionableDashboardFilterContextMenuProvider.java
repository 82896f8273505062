package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.ui.explorer.editparts.DashboardFilterPart;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Context menu provider for dashboard filters.
 * This menu includes actions on selected dashboard filters.
 * 
 * 
 */
public class ActionableDashboardFilterContextMenuProvider extends ContextMenuProvider {
	
	/** the registry the menu actions are looked up in */
	private ActionRegistry actionRegistry; 
	
	/** "group.new" context menu group constant */
	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$

	/**
	 * @param viewer the parent viewer
	 * @param actionRegistry the registry providing the menu actions
	 */
	public ActionableDashboardFilterContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		this.actionRegistry = actionRegistry;
	}
	
	public void buildContextMenu(IMenuManager menu) {		
		// The standard groups must exist before anything is appended, since appendToGroup needs
		// the named group to be present.
		addStandardGroups(menu);
	
		// The clear action is offered only when the focused part is a dashboard filter; any other
		// focus gives a menu of empty groups.
		if(getViewer().getFocusEditPart() instanceof DashboardFilterPart) {			
			IAction action = actionRegistry.getAction(ClearDashboardFilterAction.ID);
			// Disabled actions are left out of the menu rather than shown greyed.
			if (action.isEnabled()) {
			    menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
			}
		}
	}

	private void addStandardGroups(IMenuManager menu) {
		menu.add(new Separator(GROUP_NEW));
		GEFActionConstants.addStandardActionGroups(menu);		
	}
}
