package com.ibm.rdm.ui.presentations.widgets;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;

/**
 * A tab of a ReqComposerCTabFolder. Holds the background colours the client gives a selected
 * editor tab, which the editors' headers reuse so that header and tab are of one colour.
 */
public class ReqComposerCTabItem extends CTabItem {

	/**
	 * Background of the selected tab of a project editor (project dashboard).
	 */
	public static final Color projectEditorSelectedBackground = new Color(234, 241, 250);

	/**
	 * Background of the selected tab of an editor that shows a past revision (history).
	 */
	public static final Color historyEditorSelectedBackground = new Color(250, 244, 226);

	/**
	 * Only a ReqComposerCTabFolder can be the parent, so these tabs always live in this client's
	 * folders.
	 */
	public ReqComposerCTabItem(ReqComposerCTabFolder parent, int style) {
		super(parent, style);
	}

	/**
	 * index is where the tab goes among the folder's existing tabs, from 0 to the current item
	 * count.
	 */
	public ReqComposerCTabItem(ReqComposerCTabFolder parent, int style, int index) {
		super(parent, style, index);
	}

	/**
	 * Subclassing is allowed for this item (SWT refuses subclasses of its items by default).
	 */
	protected void checkSubclass() {
	}
}
