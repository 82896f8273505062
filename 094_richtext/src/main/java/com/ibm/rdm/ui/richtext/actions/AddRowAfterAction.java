/*
 * Adds a table row below the row holding the selection, using AddRowAction for the insertion.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowAfterAction extends AddRowAction {

	public AddRowAfterAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}

	static final void init(IAction action) {
		action.setImageDescriptor(RichTextActionIds.ICON_INSERT_ROW_AFTER_ENABLED);
		action.setId(RichTextActionIds.ADD_ROW_AFTER);
		action.setText(Messages.AddRowAfterAction_TableRowAfter);
	}

	@Override
	protected int calculateNewRowIndex(int currentRow) {
		// One past the current row: with the selection in row 2, the new row goes in at index 3.
		return currentRow + 1;
	}
}
