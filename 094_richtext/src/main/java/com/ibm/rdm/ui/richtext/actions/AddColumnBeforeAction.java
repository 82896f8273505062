/*
 * Adds a table column to the left of the column holding the selection; AddColumnAction does the
 * work, and this class only picks the insertion index.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class AddColumnBeforeAction extends AddColumnAction {

	public AddColumnBeforeAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}

	static final void init(IAction action) {
		action.setImageDescriptor(RichTextActionIds.ICON_INSERT_COLUMN_BEFORE_ENABLED);
		action.setId(RichTextActionIds.ADD_COLUMN_BEFORE);
		action.setText(Messages.AddColumnBeforeAction_TableColumnBefore);
	}

	@Override
	protected int calculateNewColumnIndex(int currentColumn) {
		// The current index itself, so the new column takes its place and the current column moves
		// one to the right.
		return currentColumn;
	}
}
