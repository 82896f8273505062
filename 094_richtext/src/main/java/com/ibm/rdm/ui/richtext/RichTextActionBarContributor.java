/*
 * Supplies the rich-text editor's actions, its Edit menu entry and its toolbar layout, on top of
 * ContextActionBarContributor. buildActions adds two popup actions bound to the current page after
 * the inherited ones, and the retarget actions come from RichTextActionFactory.
 * contributeToToolBar arranges item groups from RichTextActionFactory and StyleActionFactory.
 * declareGlobalActionKeys names the workbench action ids this editor answers to.
 */
package com.ibm.rdm.ui.richtext;

import com.ibm.rdm.ui.gef.actions.PopupBackgroundAction;
import com.ibm.rdm.ui.gef.actions.PopupFontBrushAction;
import com.ibm.rdm.ui.gef.actions.StyleActionFactory;
import com.ibm.rdm.ui.gef.contexts.ContextActionBarContributor;
import com.ibm.rdm.ui.richtext.actions.RichTextActionFactory;

import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.actions.ActionFactory;

/**
 * RichTextActionBarContributor allows for the contribution of actions both in RichText 
 * UIs and in the platform.
 */
public class RichTextActionBarContributor 
	extends ContextActionBarContributor {

	@Override 
	protected void buildActions() {
		// The inherited actions are built first; the two popup actions are then added to the same
		// registry through addAction.
		super.buildActions();
		addAction(new PopupFontBrushAction(getPage()));
		addAction(new PopupBackgroundAction(getPage()));
	}

	@Override
	protected void contributeRetargetActions(List retargetActions) {
		RichTextActionFactory.contributeRetargetActions(retargetActions);
	}

	public void contributeToMenu(IMenuManager menu) {
		IMenuManager editMenu = menu.findMenuUsingPath("editMenu"); //$NON-NLS-1$
		if (editMenu != null) {
			String actionId = ActionFactory.FIND.getId();
			// The separator is named with the Find id, so it also serves as a menu group.
			// prependToGroup then puts the Find action, looked up by that same id, at the head of
			// the group. If no menu exists at the "editMenu" path, nothing is contributed.
			editMenu.add(new Separator(actionId));
			editMenu.prependToGroup(actionId, getAction(actionId));
		}
	}	

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		// Items appear in call order: spell check, block type, the style items of both factories
		// in one group, colors, alignment, then indentation, with a Separator between groups.
		RichTextActionFactory.contributeSpellCheckItems(toolBarManager, getActionRegistry());
		toolBarManager.add(new Separator());
		RichTextActionFactory.contributeBlockTypeItems(toolBarManager, getPage());
		toolBarManager.add(new Separator());
		StyleActionFactory.contributeStyleItems(toolBarManager, getActionRegistry(), getPage());
		RichTextActionFactory.contributeStyleItems(toolBarManager, getActionRegistry());
		toolBarManager.add(new Separator());
		StyleActionFactory.contributeColorActions(toolBarManager, getActionRegistry());
		toolBarManager.add(new Separator());
		RichTextActionFactory.contributeAlignmentItems(toolBarManager, getActionRegistry());
		toolBarManager.add(new Separator());
		RichTextActionFactory.contributeIndentItems(toolBarManager, getActionRegistry());
	}

	@Override
	protected void declareGlobalActionKeys() {
		addGlobalActionKey(ActionFactory.SAVE.getId());
		addGlobalActionKey(ActionFactory.UNDO.getId());
		addGlobalActionKey(ActionFactory.REDO.getId());
		addGlobalActionKey(ActionFactory.CUT.getId());
		addGlobalActionKey(ActionFactory.COPY.getId());
		addGlobalActionKey(ActionFactory.PASTE.getId());
		addGlobalActionKey(ActionFactory.FIND.getId());
		addGlobalActionKey(ActionFactory.SELECT_ALL.getId());
	}
}
