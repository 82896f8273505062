/*
 * Builds a screen flow's context menu from GEF's standard action groups. Undo and redo are added
 * to the undo group only when the registry given at construction holds them and they are enabled
 * at the moment the menu is built, so the entries can differ each time the menu opens.
 */
package com.ibm.sid.ui.screenflow.actions;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The context menu of a screen flow: the standard groups, with undo and redo where they apply.
 */
public class ScreenFlowContextMenuProvider extends ContextMenuProvider {

	private final ActionRegistry actionRegistry;

	public ScreenFlowContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		this.actionRegistry = registry;
	}

	public ActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	public void buildContextMenu(IMenuManager menu) {
		GEFActionConstants.addStandardActionGroups(menu);
		for (String id : new String[] { ActionFactory.UNDO.getId(), ActionFactory.REDO.getId() }) {
			// A null registry is allowed and leaves both entries out, as does an id with no
			// registered action.
			IAction action = actionRegistry == null ? null : actionRegistry.getAction(id);
			if (action != null && action.isEnabled())
				menu.appendToGroup(GEFActionConstants.GROUP_UNDO, action);
		}
	}
}
