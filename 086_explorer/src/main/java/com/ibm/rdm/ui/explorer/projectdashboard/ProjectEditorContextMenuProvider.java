/*
 * Builds the project editor's context menu. It first creates the named separator groups, then
 * places the edit-attributes action, shared artifact-list actions and an Open With submenu into
 * them.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class ProjectEditorContextMenuProvider extends ContextMenuProvider {

	private ActionRegistry actionRegistry;

	public ProjectEditorContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry) {
		super(viewer);
		this.actionRegistry = actionRegistry;
	}

	public void buildContextMenu(IMenuManager menu) {

		// Add standard action groups to the menu
		addStandardGroups(menu);

		// Groups must already exist, because JFace's appendToGroup throws when the named group is
		// missing.
		IAction action;

		// add the edit attributes action when it is enabled
		action = actionRegistry.getAction("rdm.ui.attribute.editAttributes"); //$NON-NLS-1$
		// The action is added only when it is registered and enabled; otherwise the group stays
		// empty.
		if (action != null && action.isEnabled())
			menu.appendToGroup("rdm.ui.attribute.editAttributes", action); //$NON-NLS-1$

		ArtifactListActionUtil.buildContextMenu(menu, actionRegistry);

		// Create the Open With Menu
		MenuManager openWithMenu = new MenuManager(RDMUIMessages.OpenWith);
		openWithMenu.add(new Separator("group.openwith")); //$NON-NLS-1$
		// The submenu is inserted before it is filled. Its visibility then follows the boolean
		// returned by buildOpenWithMenu, so an empty Open With menu stays hidden.
		menu.appendToGroup("group.open", openWithMenu);

		openWithMenu.setVisible(ArtifactListActionUtil.buildOpenWithMenu(openWithMenu, actionRegistry));
	}

	private void addStandardGroups(IMenuManager menu) {
		// Order matters: the three custom groups come before GEF's standard groups, so they appear
		// first in the menu.
		menu.add(new Separator("rdm.ui.attribute.editAttributes")); //$NON-NLS-1$
		menu.add(new Separator("group.open")); //$NON-NLS-1$
		menu.add(new Separator("group.new")); //$NON-NLS-1$
		GEFActionConstants.addStandardActionGroups(menu);
	}

}
