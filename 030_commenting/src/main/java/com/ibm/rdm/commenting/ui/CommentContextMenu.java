package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.ui.richtext.actions.RichTextContextMenu;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;

/**
 * The context menu of the comment text in the comment dialog: the rich-text menu (spelling,
 * tables, clipboard) and the actions that create, edit and remove links.
 */
public class CommentContextMenu extends RichTextContextMenu {

	private static final String GROUP_LINKING = "com.ibm.rdm.linking"; //$NON-NLS-1$

	private static final String[] LINK_ACTION_IDS = { "com.ibm.rdm.richtext.link", //$NON-NLS-1$
			"com.ibm.rdm.richtext.unlink", //$NON-NLS-1$
			"com.ibm.rdm.richtext.editlink" }; //$NON-NLS-1$

	public CommentContextMenu(EditPartViewer viewer, ActionRegistry registry) {
		super(viewer, registry);
	}

	public void buildContextMenu(IMenuManager menu) {
		super.buildContextMenu(menu);
		// The link actions go last, after the rich-text items, under their own separator.
		menu.add(new Separator(GROUP_LINKING));
		for (String id : LINK_ACTION_IDS) {
			IAction action = getRegistry().getAction(id);
			// Link actions that are not registered with this registry are left out. The rest keep
			// the order of LINK_ACTION_IDS.
			if (action != null) {
				menu.appendToGroup(GROUP_LINKING, action);
			}
		}
	}
}
