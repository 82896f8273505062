/*
 * Builds the right-click menu for the collection editor's graphical viewer. It lays out the named
 * groups first, then lets CollectionActionUtil fill them from the shared action registry. Last it
 * adds an "Open With" submenu that is hidden when nothing is added to it.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.collection.ui.util.CollectionActionUtil;
import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class CollectionContextMenuProvider extends ContextMenuProvider {

	private ActionRegistry actionRegistry;

	public CollectionContextMenuProvider(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer);
		actionRegistry = registry;
	}
	
	/**
	 * @see org.eclipse.gef.ContextMenuProvider#buildContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void buildContextMenu(IMenuManager menu) {
		// Add the open and new groups
		menu.add(new Separator("group.open"));
		menu.add(new Separator("group.new"));
		
		// Add support for standard GEF groups
		GEFActionConstants.addStandardActionGroups(menu);
		// This must follow the group setup above, because the helper places its actions into those
		// group ids.
		CollectionActionUtil.buildContextMenu(menu, actionRegistry);
		
		// Add the Open With menu if applicable
		final IMenuManager openWithMenu = new MenuManager(RDMUIMessages.OpenWith);
		openWithMenu.add(new Separator("group.openwith"));
		// The submenu is attached to the open group before it is filled. Its visibility then comes
		// from the helper's boolean result, so an empty submenu is hidden.
		menu.appendToGroup("group.open", (IContributionItem)openWithMenu);
		openWithMenu.setVisible(CollectionActionUtil.buildOpenWithMenu(openWithMenu, actionRegistry));
	}
	
}
