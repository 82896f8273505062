package com.ibm.sid.ui.sketch.ex.actions;

import com.ibm.sid.ui.sketch.actions.SketchContextMenuProvider;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * An extension of the sketch context menu provider which adds the extra 
 * RPC specific actions to it
 * 
 */
public class RPCSketchContextMenuProvider extends SketchContextMenuProvider {

	public RPCSketchContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer,registry);
	}

	public void buildContextMenu(IMenuManager manager) {
		super.buildContextMenu(manager);
		addRPCActionsToMenu(manager, getActionRegistry());
	}
	
	/**
	 * Adds the enabled refactor and image selection actions
	 * 
	 * @param manager
	 * @param registry
	 */
	public static void addRPCActionsToMenu(IMenuManager manager, ActionRegistry registry) {
		// getAction is assumed to return non-null for both ids; an unregistered id would throw on
		// isEnabled.
		IAction action = registry.getAction("com.ibm.sid.refactor.component");
		// Disabled actions are left out of the menu rather than shown greyed.
		if (action.isEnabled()) manager.appendToGroup("org.eclipse.gef.group.edit", action);

		action = registry.getAction("sid.image.select");
		if (action.isEnabled()) manager.appendToGroup("com.ibm.sid.open", action);
		
		// The separator is appended whether or not either action was added.
		manager.appendToGroup("org.eclipse.gef.group.edit", new Separator());
	}
}
