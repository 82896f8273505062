package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * A button that when clicked displays a menu allowing the user to choose to show/hide various parts of the Term
 */
public class ShowMenu extends ButtonWithContextMenu {

	private ActionRegistry actionRegistry;

	public ShowMenu(GraphicalEditPart graphicalEditPart, ActionRegistry actionRegistry) {
		super(graphicalEditPart);
		this.actionRegistry = actionRegistry;
	}

	protected MenuManager getMenuManager() {
		MenuManager manager = new MenuManager(Messages.SHOW_MENU_LABEL);
		manager.add(new Separator());
		// These ids must match actions registered in the editor's ActionRegistry; a missing id
		// would pass null to the menu.
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.show_definition")); //$NON-NLS-1$
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.show_details")); //$NON-NLS-1$
        manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.show_status")); //$NON-NLS-1$
		return manager;
	}

}
