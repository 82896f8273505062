/*
 * Builds the folder-tree context menu from the shared action registry each time the menu is
 * filled. buildContextMenu first declares the group separators, then places actions into them by
 * id. Only actions that are registered and enabled at that moment are shown, so the same provider
 * yields different menus depending on the current selection state of each action.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.ui.actions.CopyAsLinkAction;
import com.ibm.rdm.ui.actions.EmailArtifactAction;
import com.ibm.rdm.ui.actions.NewProjectAction;
import com.ibm.rdm.ui.explorer.actions.DownloadAction;
import com.ibm.rdm.ui.explorer.actions.EditRepositoryAction;
import com.ibm.rdm.ui.explorer.actions.ManageRequirementsAction;
import com.ibm.rdm.ui.explorer.actions.NewFolderAction;
import com.ibm.rdm.ui.explorer.actions.NewRepositoryAction;
import com.ibm.rdm.ui.explorer.actions.OpenAction;
import com.ibm.rdm.ui.explorer.actions.UploadAction;
import com.ibm.rdm.ui.search.RDMNewWizardMenu;
import com.ibm.rdm.ui.search.RDMUISearchMessages;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The context menu of the folder trees (repository explorer, dashboards): the "New" submenu
 * (when asked for) and the enabled folder actions of the registry, each in its group.
 */
public class ExplorerContextMenu extends ContextMenuProvider {

	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$
	public static final String GROUP_OPEN = "group.open"; //$NON-NLS-1$

	private ActionRegistry actionRegistry;
	private boolean newEnabled;

	/**
	 * Menus made with this constructor always include the "New" submenu.
	 */
	public ExplorerContextMenu(EditPartViewer viewer, ActionRegistry actionRegistry) {
		this(viewer, actionRegistry, true);
	}

	/**
	 * @param newEnabled whether the menu has the "New" submenu
	 */
	public ExplorerContextMenu(EditPartViewer viewer, ActionRegistry actionRegistry, boolean newEnabled) {
		super(viewer);
		this.actionRegistry = actionRegistry;
		this.newEnabled = newEnabled;
	}

	public void buildContextMenu(IMenuManager menu) {
		// The groups must exist before any appendToGroup call, since JFace throws
		// IllegalArgumentException for an unknown group. The open and new groups are declared
		// first so they sit above GEF's standard groups.
		menu.add(new Separator(GROUP_OPEN));
		menu.add(new Separator(GROUP_NEW));
		// Supplies the edit, copy and rest groups used below.
		GEFActionConstants.addStandardActionGroups(menu);

		// The submenu goes after the groups are created, because it is appended to GROUP_NEW.
		if (newEnabled) {
			addNewMenu(menu);
		}

		// Within a group, items keep this call order; any group whose actions are all skipped
		// stays empty.
		append(menu, GROUP_OPEN, OpenAction.ID);
		append(menu, GROUP_OPEN, DownloadAction.ID);
		append(menu, GROUP_OPEN, UploadAction.ID);
		append(menu, GROUP_OPEN, ManageRequirementsAction.ID);

		append(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());
		append(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.MOVE.getId());
		append(menu, GEFActionConstants.GROUP_EDIT, ActionFactory.RENAME.getId());
		append(menu, GEFActionConstants.GROUP_EDIT, EditRepositoryAction.ID);

		append(menu, GEFActionConstants.GROUP_COPY, CopyAsLinkAction.ID);
		append(menu, GEFActionConstants.GROUP_COPY, EmailArtifactAction.ID);

		append(menu, GEFActionConstants.GROUP_REST, ActionFactory.REFRESH.getId());
	}

	/**
	 * The "New" submenu: repository, project and folder, then the new-artifact wizards.
	 */
	private void addNewMenu(IMenuManager menu) {
		MenuManager newMenu = new MenuManager(RDMUISearchMessages.New);
		addIfEnabled(newMenu, NewRepositoryAction.ID);
		addIfEnabled(newMenu, NewProjectAction.ID);
		addIfEnabled(newMenu, NewFolderAction.ID);
		// The wizard menu is added even when all three actions above are skipped, so the submenu
		// always has content.
		newMenu.add(new Separator());
		newMenu.add(new RDMNewWizardMenu(RDMUIExplorerPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow()));
		menu.appendToGroup(GROUP_NEW, newMenu);
	}

	/**
	 * Uses plain add because the submenu declares no groups of its own.
	 */
	private void addIfEnabled(IMenuManager menu, String actionId) {
		IAction action = actionRegistry.getAction(actionId);
		if (action != null && action.isEnabled()) {
			menu.add(action);
		}
	}

	/**
	 * Appends the registry's action of this id to the group when it is there and enabled.
	 */
	private void append(IMenuManager menu, String group, String actionId) {
		// getAction returns null for ids this registry never received.
		IAction action = actionRegistry.getAction(actionId);
		if (action != null && action.isEnabled()) {
			menu.appendToGroup(group, action);
		}
	}
}
