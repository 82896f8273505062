package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Context menu provider for saved filters.
 * This menu includes actions on selected saved filters.
 * 
 * 
 */
public class ActionableSavedFilterContextMenuProvider extends ContextMenuProvider {

	/** the registry the menu actions are looked up in */
	private ActionRegistry actionRegistry; 

	/** "group.new" context menu group constant */
	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$

	/**
	 * @param viewer the parent viewer
	 * @param actionRegistry the registry providing the menu actions
	 */
	public ActionableSavedFilterContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		this.actionRegistry = actionRegistry;
	}

	public void buildContextMenu(IMenuManager menu) {		
		// Groups are added first so that GROUP_EDIT exists for the appends below.
		addStandardGroups(menu);

		// Rename and delete are offered only when the focused part is a saved filter.
		if(getViewer().getFocusEditPart() instanceof SavedFilterPart) {			
			IAction action = actionRegistry.getAction("rdm.ui.savedfilter.rename"); //$NON-NLS-1$
			// Each action is added only while enabled, so the menu can hold rename, delete, both
			// or neither.
			if (action.isEnabled()) {
				menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
			}
			// Delete is appended after rename, so it appears below it within the edit group.
			action = actionRegistry.getAction("rdm.ui.savedfilter.delete"); //$NON-NLS-1$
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
