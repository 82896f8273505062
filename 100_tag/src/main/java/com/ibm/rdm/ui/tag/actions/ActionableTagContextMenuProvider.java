/*
 * Builds the right-click menu for a tag viewer. It adds a "new" group and GEF's standard action
 * groups, then puts rename, edit and delete into the edit group when the focused edit part is a
 * TagPart. Actions come from the shared ActionRegistry by id, and each one is shown only if it
 * reports itself enabled.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.ui.tag.editparts.TagPart;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

public class ActionableTagContextMenuProvider extends ContextMenuProvider {

	/**
	 * Supplied by the owner of the viewer; it must hold actions registered under the rename, edit
	 * and delete ids.
	 */
	private ActionRegistry actionRegistry;
	
	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$
	
	public ActionableTagContextMenuProvider(final EditPartViewer viewer, final ActionRegistry actionRegistry) {
		super(viewer);
		
		this.actionRegistry = actionRegistry;
	}
	
	@Override
	public void buildContextMenu(IMenuManager menu) {
		
		// The groups have to exist before appendToGroup is called, because JFace rejects a group
		// id it cannot find.
		addStandardGroups(menu);
		
		// Enabled tag actions go into the edit group
		IAction action;
		// Other edit parts get only the empty standard groups.
		if (getViewer().getFocusEditPart() instanceof TagPart) {
			
			// getAction's result is used without a null check, so an id missing from the registry
			// fails at isEnabled.
			action = actionRegistry.getAction(RenameTagAction.ID);
			if(action.isEnabled()){
				menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
			}
			
			action = actionRegistry.getAction(EditTagAction.ID);
			if(action.isEnabled()){
				menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
			}
			
			action = actionRegistry.getAction(DeleteTagAction.ID);
			if(action.isEnabled()){
				menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
			}
		}
	}

	private void addStandardGroups(IMenuManager menu) {
		// The "new" separator goes ahead of the standard GEF groups, so it heads the menu.
		menu.add(new Separator(GROUP_NEW));
		GEFActionConstants.addStandardActionGroups(menu);
	}
}
