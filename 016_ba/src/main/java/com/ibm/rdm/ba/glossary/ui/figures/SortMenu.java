package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * A button that when clicked displays a menu allowing the user to choose the order of the terms
 */
public class SortMenu extends ButtonWithContextMenu {
	private ActionRegistry actionRegistry;

	public SortMenu(GraphicalEditPart graphicalEditPart, ActionRegistry actionRegistry) {
		super(graphicalEditPart);
		this.actionRegistry = actionRegistry;
	}

	protected MenuManager getMenuManager() {
		MenuManager manager = new MenuManager(Messages.SORT_MENU_LABEL);
		manager.add(new Separator());
		// The ids must match the sort actions registered in the editor's ActionRegistry.
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.AToZ")); //$NON-NLS-1$
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.ZToA")); //$NON-NLS-1$
		return manager;
	}
}
