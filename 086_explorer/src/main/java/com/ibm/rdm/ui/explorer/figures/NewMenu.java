/*
 * A button whose context menu offers creation actions. The menu holds the "new folder" action from
 * the given registry, a separator, and a new-wizard submenu bound to the active workbench window.
 * getMenuManager builds a fresh menu on every call.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.ui.RDMNewWizardMenu;
import com.ibm.rdm.ui.gef.figures.ButtonWithContextMenu;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class NewMenu extends ButtonWithContextMenu {

	public static final String GROUP_NEW = "group.new"; //$NON-NLS-1$
	private ActionRegistry actionRegistry;

	/**
	 * Constructor that initializes the Menu popup.
	 * @param mainFig
	 */
	public NewMenu(GraphicalEditPart mainFig, ActionRegistry actionRegistry) {
		super(mainFig);
		this.actionRegistry = actionRegistry;
	}

	/**
	 * Creates the menu manager.
	 * @return the created menu manager.
	 */
	protected MenuManager getMenuManager() {
		MenuManager menu = new MenuManager("NewMenu"); //$NON-NLS-1$

		// GROUP_NEW comes first, followed by GEF's standard action groups, so contributors can
		// target these group ids.
		addStandardGroups(menu);
		// The id must already be registered in the ActionRegistry passed to the constructor.
		menu.add(actionRegistry.getAction("rdm.explorer.newfolder")); //$NON-NLS-1$
		menu.add(new Separator());
		// The active window is looked up when the menu is built, not when the button is created.
		menu.add(new RDMNewWizardMenu(RDMSearchUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow()));
		return menu;
	}



	private void addStandardGroups(IMenuManager menu) {
		menu.add(new Separator(GROUP_NEW));
		GEFActionConstants.addStandardActionGroups(menu);
	}
}
