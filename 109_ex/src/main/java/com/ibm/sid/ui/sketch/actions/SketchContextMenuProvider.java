package com.ibm.sid.ui.sketch.actions;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The context menu of a sketch: the standard groups and an "open" group, with undo, redo and
 * paste where they apply.
 */
public class SketchContextMenuProvider extends ContextMenuProvider {

	/** The group of actions that open what a widget refers to. */
	public static final String GROUP_OPEN = "com.ibm.sid.open"; //$NON-NLS-1$

	private final ActionRegistry actionRegistry;

	public SketchContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		this.actionRegistry = registry;
	}

	public ActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	public void buildContextMenu(IMenuManager menu) {
		// The standard groups must be in the menu before anything is appended to them, since
		// appendToGroup fails on a group the menu lacks.
		GEFActionConstants.addStandardActionGroups(menu);
		// The open group follows the standard groups, so its actions come last in the menu.
		menu.add(new Separator(GROUP_OPEN));
		appendIfEnabled(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
		appendIfEnabled(menu, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());
		appendIfEnabled(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.PASTE.getId());
	}

	/**
	 * Adds the registered action only while it is enabled, so a disabled undo, redo or paste is
	 * left out rather than greyed. With no registry or no such action, nothing is added.
	 */
	protected void appendIfEnabled(IMenuManager menu, String group, String actionId) {
		IAction action = actionRegistry == null ? null : actionRegistry.getAction(actionId);
		if (action != null && action.isEnabled())
			menu.appendToGroup(group, action);
	}
}
