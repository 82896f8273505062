package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.impl.ParagraphImpl;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Inserts a column next to the column holding the selection, with an empty cell in every row. In a
 * table sized in percentages the new column gets an equal share and the others shrink to make room;
 * otherwise it is as wide as the current column.
 */
public abstract class AddColumnAction extends GenericColumnAction {

	public AddColumnAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Where the new column goes, given the index of the current one.
	 */
	protected abstract int calculateNewColumnIndex(int currentColumn);

	@Override
	protected Command getColumnCommand(Table table, int currentColumn) {
		NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.AddColumnAction_AddTableColumn);
		TableColumn current = (TableColumn) table.getChildren().get(currentColumn);
		TableColumn column = RichtextFactory.eINSTANCE.createTableColumn();
		if (current.isPercentageBased()) {
			// Every column gets an equal share after the insert. With 3 columns each gets 100 / 4
			// = 25.0, written as "25.0%".
			double percentage = 100.0 / (table.calculateNumColumns() + 1);
			// The resize edits of the existing columns go into the command before the insert.
			TableUtil.addEditsToCommand(command, resizeExistingColumns(table, percentage));
			column.setWidth(Double.toString(percentage) + '%');
		} else {
			// In a table not sized in percentages, the current column's width string is copied as
			// it is.
			column.setWidth(current.getWidth());
		}
		// Columns come first among the table's children, so this index places the new column. Each
		// row gets its new cell at the same index.
		int index = calculateNewColumnIndex(currentColumn);
		command.appendEdit(new InsertNodes(table, index, column));
		for (FlowType child : table.getChildren()) {
			if (child instanceof TableRow) {
				// Each row needs its own cell, since an EMF object can have only one container.
				TableData cell = RichtextFactory.eINSTANCE.createTableData();
				cell.getChildren().add(new ParagraphImpl());
				command.appendEdit(new InsertNodes((TableRow) child, index, cell));
			}
		}
		command.setUndoRange(getSelectionRange());
		return command;
	}
}
