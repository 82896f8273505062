/*
 * Glossary submenu for rich text editors, filled with the link, create and search term actions
 * that it looks up by id in the part's ActionRegistry.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ui.actions.GlossaryContextMenu;

import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchPart;

public class RichTextGlossaryContextMenu extends MenuManager implements GlossaryContextMenu {
	
	private ActionRegistry registry;
	
	public RichTextGlossaryContextMenu(IWorkbenchPart part) {
		super(Messages.RichTextContextMenu_Glossary, "com.ibm.rdm.ui.actions.glossaryContextMenu"); //$NON-NLS-1$
		registry = part.getAdapter(ActionRegistry.class);
		initActions();
	}

	protected void initActions() {	
        // Menu order follows these calls; the first two ids match those set by
        // LinkGlossaryTermAction.init and CreateGlossaryTermAction.init.
        add(registry.getAction("com.ibm.rdm.ui.linkTerm")); //$NON-NLS-1$
        add(registry.getAction("com.ibm.rdm.ui.createTerm")); //$NON-NLS-1$
        add(registry.getAction("com.ibm.rdm.ui.searchTerms")); //$NON-NLS-1$
	}
}
