/*
 * Builds the context menu for a GEF viewer. The groups group.open and group.new are added first,
 * then GEF's standard action groups. ArtifactListActionUtil then fills the menu from the action
 * registry, and an "Open With" submenu is appended to group.open, shown only when
 * buildOpenWithMenu returns true.
 */
package com.ibm.rdm.ui.search.views;

import com.ibm.rdm.ui.search.actions.ArtifactListActionUtil;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class SearchContextMenuProvider extends ContextMenuProvider 
{
	private ActionRegistry actionRegistry;

	public SearchContextMenuProvider(EditPartViewer viewer, ActionRegistry actionRegistry) 
	{
		super(viewer);
		this.actionRegistry = actionRegistry;
	}
	
	public void buildContextMenu(IMenuManager menu) 
	{
		// Add standard action groups to the menu
		addStandardGroups(menu);
		// Runs after the groups are added, so every group they define is present when the actions
		// are filled in.
		ArtifactListActionUtil.buildContextMenu(menu, actionRegistry);
		
		IMenuManager openWithMenu = new MenuManager("Open With");
		openWithMenu.add(new Separator("group.openwith")); //$NON-NLS-1$
		// Needs the group.open separator added by addStandardGroups; without it appendToGroup has
		// no group to target.
		menu.appendToGroup("group.open", (IContributionItem) openWithMenu);
		// The submenu's own group.openwith separator is added before this call and gives its
		// entries a group inside the submenu.
		openWithMenu.setVisible(ArtifactListActionUtil.buildOpenWithMenu(openWithMenu, actionRegistry));
	}

	private void addStandardGroups(IMenuManager menu) 
	{
		// Added before GEF's standard groups, so the open and new groups come first in the menu.
		menu.add(new Separator("group.open"));	//$NON-NLS-1$
		menu.add(new Separator("group.new"));		//$NON-NLS-1$
		GEFActionConstants.addStandardActionGroups(menu);
	}

}
