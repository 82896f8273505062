/*
 * Inserts a new row into the table as one undoable edit. The table, the new row and its index come
 * from GenericRowAction, and subclasses only choose the index through calculateNewRowIndex.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Inserts an empty row next to the row holding the selection.
 */
public abstract class AddRowAction extends GenericRowAction {

	public AddRowAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected void createAndExecuteCommand(Table table, int newRowIndex, TableRow newRow) {
		// Builds the command from a single InsertNodes edit and records the current selection with
		// it as the undo range before running it.
		NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.AddRowAction_AddTableRow);
		command.appendEdit(new InsertNodes(table, newRowIndex, newRow));
		command.setUndoRange(getSelectionRange());
		execute(command);
	}
}
