package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * A button that when clicked displays a menu allowing the user to choose the status of the term
 */
public class StatusMenu extends ButtonWithContextMenu {
	private ActionRegistry actionRegistry;

	public StatusMenu(GraphicalEditPart graphicalEditPart, ActionRegistry actionRegistry) {
		super(graphicalEditPart);
		this.actionRegistry = actionRegistry;
	}

	protected MenuManager getMenuManager() {
		MenuManager manager = new MenuManager(Messages.STATUS_MENU_LABEL);
		manager.add(new Separator());
		// The menu order is draft, published, deprecated; the ids must match registered actions.
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.draft")); //$NON-NLS-1$
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.published")); //$NON-NLS-1$
		manager.add(actionRegistry.getAction("com.ibm.rdm.glossary.deprecated")); //$NON-NLS-1$
		return manager;
	}
}
