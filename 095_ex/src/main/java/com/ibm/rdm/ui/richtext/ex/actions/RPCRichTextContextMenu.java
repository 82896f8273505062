/*
 * Extends the base rich text context menu with embedding, comment, linking and save-as entries.
 * buildContextMenu lets the superclass build the menu first. It then appends entries by group ID
 * to the edit and copy groups and adds a linking group of its own. A save-as submenu is filled by
 * addCalmActions, which looks up two actions by ID in the registry.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.ui.richtext.actions.RichTextContextMenu;
import com.ibm.rdm.ui.richtext.ex.Icons;
import com.ibm.rdm.ui.richtext.ex.Messages;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class RPCRichTextContextMenu extends RichTextContextMenu {

	public RPCRichTextContextMenu(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer, registry);
	}

	/**
	 * Each action is added only if it is registered and currently enabled, so the submenu can end
	 * up with no items at all.
	 */
	protected void addCalmActions(IMenuManager manager, String group) {
		IAction action = getRegistry().getAction("com.ibm.rdm.integration.calm.ui.actions.SaveAsDevelopmentItemAction");
		if (action != null && action.isEnabled())
			manager.appendToGroup(group, action);
			
		action = getRegistry().getAction("com.ibm.rdm.integration.calm.ui.actions.SaveAsTestCaseAction");
		if (action != null && action.isEnabled())
			manager.appendToGroup(group, action);
	}
	
	public void buildContextMenu(IMenuManager manager) {
		// The superclass call has to come first, because JFace's appendToGroup fails when the
		// named group does not yet exist in the menu.
		super.buildContextMenu(manager);
		ActionRegistry registry = getRegistry();
		
		IAction action = registry.getAction(RPCRichTextActionIds.EMBED_DIAGRAM);
		if (action != null) {
			manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		}

		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, new Separator());
		action = registry.getAction(com.ibm.rdm.commenting.ui.EditCommentAction.ID);
		manager.appendToGroup(GEFActionConstants.GROUP_EDIT, action);
		

		// This separator creates the linking group that the three link actions below are appended
		// to, so it must be added before them.
		manager.add(new Separator("com.ibm.rdm.linking"));

		IMenuManager saveAsMenu = new MenuManager(Messages.RPCRichTextContextMenu_SaveSelectionAs, Icons.SAVE_SELECTION_AS, RPCRichTextActionIds.SAVE_SELECTION_AS_GROUP);
		// The submenu needs its own group marker with this ID because addCalmActions appends by
		// group name rather than with add.
		saveAsMenu.add(new Separator(RPCRichTextActionIds.SAVE_SELECTION_AS_GROUP));
		addCalmActions(saveAsMenu, RPCRichTextActionIds.SAVE_SELECTION_AS_GROUP);
		manager.appendToGroup(GEFActionConstants.GROUP_COPY, saveAsMenu);

		action = registry.getAction("com.ibm.rdm.richtext.link");
		manager.appendToGroup("com.ibm.rdm.linking", action);
		
		action = registry.getAction("com.ibm.rdm.richtext.unlink");
		manager.appendToGroup("com.ibm.rdm.linking", action);
		
		action = registry.getAction("com.ibm.rdm.richtext.editlink");
		manager.appendToGroup("com.ibm.rdm.linking", action);

		
	}
}
