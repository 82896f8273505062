/*
 * A dashboard "new" context menu. It builds a menu manager that starts with a "group.new"
 * separator and the standard GEF action groups, followed by a separator. The new wizard submenu
 * for the active workbench window is added last.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.ui.RDMNewWizardMenu;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.figures.NewMenu;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * A context menu used for creating new entries on a dashboard.
 * 
 */
public class ProjectNewMenu extends NewMenu {

	public ProjectNewMenu(GraphicalEditPart graphicalEditPart,
			ActionRegistry actionRegistry) {
		super(graphicalEditPart, actionRegistry);
	}

	/**
	 * A fresh menu manager is built on each call, so the wizard submenu is bound to whichever
	 * workbench window is active at that moment.
	 */
	protected MenuManager getMenuManager() {
		MenuManager menu = new MenuManager("NewMenu"); //$NON-NLS-1$
		addStandardGroups(menu);
		menu.add(new Separator());

		menu.add(new RDMNewWizardMenu(RDMUIExplorerPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow()));
		return menu;
	}

	/**
	 * Adds the "group.new" group first, so it comes before the GEF standard groups.
	 */
	private void addStandardGroups(IMenuManager menu) {
		menu.add(new Separator("group.new")); //$NON-NLS-1$
		GEFActionConstants.addStandardActionGroups(menu);
	}
}
