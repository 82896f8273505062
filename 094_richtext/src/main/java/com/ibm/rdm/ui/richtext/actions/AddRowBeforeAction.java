/*
 * Adds a table row above the row holding the selection, using AddRowAction for the insertion.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowBeforeAction extends AddRowAction {

	public AddRowBeforeAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}

	static final void init(IAction action) {
		action.setImageDescriptor(RichTextActionIds.ICON_INSERT_ROW_BEFORE_ENABLED);
		action.setId(RichTextActionIds.ADD_ROW_BEFORE);
		action.setText(Messages.AddRowBeforeAction_TableRowBefore);
	}

	@Override
	protected int calculateNewRowIndex(int currentRow) {
		// The current index itself, so the new row takes that place and the current row moves down
		// by one.
		return currentRow;
	}
}
