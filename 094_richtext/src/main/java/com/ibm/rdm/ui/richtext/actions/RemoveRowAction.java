/*
 * Removes one table row, or the whole table when it has only one row. Each case builds a
 * NonAppendingEditCommand whose undo range is the current selection and executes it at once.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveRowAction extends GenericRowAction {

	public RemoveRowAction(final IWorkbenchPart part) {
		super(part);
		init(this);
	}

	static final void init(IAction action){
		action.setImageDescriptor(RichTextActionIds.ICON_REMOVE_ROW_ENABLED);
		action.setId("com.ibm.rdm.richtext.remove.row"); //$NON-NLS-1$
		action.setText(Messages.RemoveRowAction_TableRow);
	}

	@Override
	protected void createAndExecuteCommand(Table table, int index, TableRow row) {
		// if remove last row, remove table by sending a RemoveNode for the whole table
		if(table.calculateNumRows() == 1){
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.RemoveRowAction_RemoveTable);
			command.appendEdit(new RemoveNode(table));
			command.setUndoRange(getSelectionRange());
			
			execute(command);
			
		} else {
			//	Remove current Row
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.RemoveRowAction_RemoveRow);
			// The row is looked up by index among the table's children.
			TableRow rowToRemove = (TableRow)table.getChildren().get(index);
			command.appendEdit(new RemoveNode(rowToRemove));
			command.setUndoRange(getSelectionRange());
			
			execute(command);		
		}
	}

	/**
	 * Returns the current row index unchanged.
	 */
	@Override
	protected int calculateNewRowIndex(int currentRowIndex) {
		return currentRowIndex;
	}

}
