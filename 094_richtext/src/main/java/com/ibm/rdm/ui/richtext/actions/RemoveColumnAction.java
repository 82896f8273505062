/*
 * Removes the table column at a given index, or the whole table when only one column remains; the
 * work is built as a single NonAppendingEditCommand. When the column's width is percentage based,
 * resize edits for the remaining columns come first. The column node is removed next, then the
 * cell at that index in every row.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.impl.ParagraphImpl;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveColumnAction extends GenericColumnAction {

	public RemoveColumnAction(final IWorkbenchPart part) {
		super(part);
		init(this);
	}

	/**
	 * Static, so any IAction can be given this icon, id and text; the constructor applies it to
	 * this action.
	 */
	static final void init(IAction action){
		action.setImageDescriptor(RichTextActionIds.ICON_REMOVE_COLUMN_ENABLED);
		action.setId("com.ibm.rdm.richtext.remove.column"); //$NON-NLS-1$
		action.setText(Messages.RemoveColumnAction_TableColumn);
	}

	@Override
	protected Command getColumnCommand(Table table, int currentColumnIndex){
		
		// if it is the last table column
		if (table.calculateNumColumns() == 1) {
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.RemoveColumnAction_RemoveTable);
			command.appendEdit(new RemoveNode(table));
			command.setUndoRange(getSelectionRange());
			return command;
			
		} else {
			//	remove the specified column and resize existing columns to bring column widths 
			// up to 100%
			NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.RemoveColumnAction_RemoveColumn);
			
			// Column edits go into the command before the cell removals.
			List<MiniEdit> edits = removeColumnAndResize(table,currentColumnIndex);
			TableUtil.addEditsToCommand(command, edits);
			// remove tabledata of current column 
			edits = removeTableData(table,currentColumnIndex);
			TableUtil.addEditsToCommand(command, edits);
			
			command.setUndoRange(getSelectionRange());
			return command;
			
		}

	}

	/**
	 * Returns a new cell holding one empty paragraph.
	 */
	protected TableData createTableDataCommand(){
		// create a TableData with a nested paragraph
		TableData tableData = RichtextFactory.eINSTANCE.createTableData();
		tableData.getChildren().add(new ParagraphImpl());
		
		return tableData;
	}

	// remove the specified column and resize existing columns to bring column widths up to 100%
	protected List<MiniEdit> removeColumnAndResize(Table table, int currentIndex){
		// The child at currentIndex is cast to TableColumn, so the index must point at a column
		// among the table's children.
		TableColumn currentTableColumn = (TableColumn)table.getChildren().get(currentIndex);
		List<MiniEdit> edits = new LinkedList<MiniEdit>();
		
		if(currentTableColumn.isPercentageBased()){
			double percentage = currentTableColumn.getPercentageWidth();
			// Removing a 25% column gives 100/75*100 - 100 = 33.33, so -33.33 is passed to
			// resizeExistingColumns.
			double shrinkPercentage = (100.0 / (100.0-percentage))*100.0 - 100.0;
			shrinkPercentage *= -1.0;
				
			// The list from resizeExistingColumns replaces the empty one, and the column removal
			// is appended after the resize edits.
			edits = resizeExistingColumns(table,shrinkPercentage);
		}
	
		edits.add(new RemoveNode(table.getChildren().get(currentIndex)));
		return edits;
	}

	// remove table data for column specified via column index
	protected List<MiniEdit> removeTableData(Table table, int columnIndex){
		List<MiniEdit> edits = new LinkedList<MiniEdit>();
		
		for(FlowType flowType: table.getChildren()){
			if(flowType instanceof TableRow){
				TableRow row = (TableRow)flowType;
				edits.add(new RemoveNode(row.getChildren().get(columnIndex)));
			}
		}
		
		return edits;
	}

}
