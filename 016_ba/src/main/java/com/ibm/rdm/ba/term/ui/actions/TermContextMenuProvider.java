/*
 * Builds the right-click menu for the term viewer. It installs GEF's standard action groups and
 * fills the edit group from the action registry passed in at construction, with linking and
 * comment entries above a separator and clipboard entries below it.
 */
package com.ibm.rdm.ba.term.ui.actions;

import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.linking.requirements.ui.actions.ManageRequirementsAction;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

public class TermContextMenuProvider extends ContextMenuProvider {
	/**
	 * The menu only reads actions from this registry and never registers any, so every action it
	 * shows must already be registered under the id it is looked up by.
	 */
	private ActionRegistry actionRegistry;
	
	public TermContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		this.actionRegistry = actionRegistry;
	}

	@Override
	public void buildContextMenu(IMenuManager manager) {
		// appendToGroup targets a named group, so the standard groups must exist in the manager
		// before anything is appended to GROUP_EDIT.
		GEFActionConstants.addStandardActionGroups(manager);
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction(ManageRequirementsAction.ID));
		// The add-link action is looked up by a literal id string, so it must stay equal to the id
		// the action is registered with.
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction("com.ibm.rdm.linking.actions.addlink")); //$NON-NLS-1$
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, actionRegistry.getAction(EditCommentAction.ID));
		// The separator splits the requirement, link and comment entries from the cut, copy and
		// paste entries that follow.
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		// The clipboard actions are fetched by the workbench ActionFactory ids, so the registry
		// must hold them under those standard ids.
		IAction action = actionRegistry.getAction(ActionFactory.CUT.getId());
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		action = actionRegistry.getAction(ActionFactory.COPY.getId());
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		action = actionRegistry.getAction(ActionFactory.PASTE.getId());
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
	}

    /**
     * Returns the <code>ActionRegistry</code> associated with this.
     * 
	 * @return the ActionRegistry
     */
    protected ActionRegistry getRegistry() {
        return actionRegistry;
    }
}
