/*
 * Supplies the diagram editor's right-click menu from actions looked up in a GEF action registry,
 * and also reports which standard actions are enabled as a string map. The menu fills the edit
 * group with direct edit, add link, add comment, then clipboard and delete actions, split by
 * separators, and skips any action the registry lacks. dispose drops the registry reference, so
 * both build methods must run before it.
 */
package com.ibm.rdm.ba.ui.diagram.providers;

import com.ibm.rdm.commenting.base.actions.AddCommentAction;
import com.ibm.rdm.ui.base.facade.IContextMenuBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

public class BaseDiagramContextMenuProvider extends ContextMenuProvider implements IContextMenuBuilder{

	/**
	 * Source of every action shown or reported; set in the constructor and cleared by dispose.
	 */
	protected ActionRegistry registry;

	public BaseDiagramContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		this.registry = registry;
	}
	
	// Records the enabled state of the standard context menu actions by action id.
	public void buildContextMenu(Map<String, String> enablement) {
		// Ids the registry lacks come back null and are skipped in the loop below, so the map only
		// gets ids of registered actions, each mapped to "true" or "false".
		Collection<IAction> ret = new ArrayList<IAction>();
		IAction action;
		action = registry.getAction("org.eclipse.gef.direct_edit"); //$NON-NLS-1$
		ret.add(action);
 		action = registry.getAction(ActionFactory.UNDO.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.REDO.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.CUT.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.COPY.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.PASTE.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.DELETE.getId());
 		ret.add(action);
 		action = registry.getAction(ActionFactory.SELECT_ALL.getId());
 		ret.add(action);
 		for(IAction act: ret){
 			if (act != null) {
 				enablement.put(act.getId(), String.valueOf(act.isEnabled()));
 			}
 		}
	}

	public void buildContextMenu(IMenuManager menu) {
		IAction action;
		
		menu.add(new Separator("elaborate")); //should appear at the top //$NON-NLS-1$
		GEFActionConstants.addStandardActionGroups(menu);
		
		// Separators split the edit group into blocks: direct edit, linking, commenting, then
		// clipboard and delete.
		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		action = registry.getAction("org.eclipse.gef.direct_edit"); //$NON-NLS-1$
		if (action != null && action.isEnabled())
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		
		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		action =  registry.getAction("com.ibm.rdm.linking.actions.addlink"); //$NON-NLS-1$
		if (action != null && action.isEnabled()) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		
		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		
		// add action for commenting on diagram
		action = registry.getAction(AddCommentAction.ID);
		if (action != null && action.isEnabled()) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}

		menu.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		// Cut, copy and paste are added whenever registered, even when disabled, while direct
		// edit, add link, add comment and delete are left out unless enabled.
		action = registry.getAction(ActionFactory.CUT.getId());
		if(action != null) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		action = registry.getAction(ActionFactory.COPY.getId());
		if(action != null) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		action = registry.getAction(ActionFactory.PASTE.getId());
		if(action != null) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
		action = registry.getAction(ActionFactory.DELETE.getId());
		if(action != null && action.isEnabled()) {
			menu.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}
	}

	public ActionRegistry getActionRegistry(){
		return registry;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Clearing the reference releases the registry; any build call after this would hit a null
		// registry.
		registry = null;
	}

}
