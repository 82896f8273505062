/*
 * Adds a table column to the right of the column holding the selection; AddColumnAction does the
 * work, and this class only picks the insertion index.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class AddColumnAfterAction extends AddColumnAction {

	public AddColumnAfterAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}

	/**
	 * Static, so the same id, label and icon can be put on any IAction, not only on this one.
	 */
	static final void init(IAction action) {
		action.setImageDescriptor(RichTextActionIds.ICON_INSERT_COLUMN_AFTER_ENABLED);
		action.setId(RichTextActionIds.ADD_COLUMN_AFTER);
		action.setText(Messages.AddColumnAfterAction_TableColumnAfter);
	}

	@Override
	protected int calculateNewColumnIndex(int currentColumn) {
		// One past the current column: with the selection in column 0, the new column goes in at
		// index 1.
		return currentColumn + 1;
	}
}
