package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.impl.ParagraphImpl;
import com.ibm.rdm.richtext.model.impl.TableRowImpl;
import com.ibm.rdm.ui.richtext.commands.RemoveRange;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class GenericRowAction extends SelectionRangeAction {
	
	public GenericRowAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * Enabled only when both selection ends are on active edit parts and share a common TableRow
	 * ancestor.
	 */
	protected boolean calculateEnabled() {
		SelectionRange range = getSelectionRange();
		if (range == null) {
			return false;
		}
		// start or finish part is not an active edit part
		if(!range.begin.part.isActive() || !range.end.part.isActive())
			return false;
		// selection starts / finishes in different rows
		if (findCommonRow() == null)
			return false;
		return true;
	}
	
	protected TableRow findCommonRow()
	{
		SelectionRange range = getSelectionRange();
		// Will be null when there isn't a valid editor selected
		if (range == null)
			return null;
		FlowContainer parent = RemoveRange.findCommonAncestor((FlowType) range.begin.part.getModel(), (FlowType) range.end.part.getModel());
		return findTableRowParent(parent);
	}
	
	/*
	 * Returns the nearest enclosing TableRow, or null if there is none
	 */
	protected TableRow findTableRowParent(FlowType flow) {
		while (flow != null && !(flow instanceof TableRow))
			flow = flow.getParent();
		return (TableRow) flow;
	}
	
	protected TableDataPart findTableDataParent() {
		SelectionRange range = getSelectionRange();
		TableDataPart cellPart = null;
        // A cell part is looked up only when the selection starts and ends in the same part;
        // otherwise null. The range is not null-checked here.
        if (range.begin.part == range.end.part) {
            cellPart = findTableDataParent(range.begin.part);
        }
		return cellPart;
	}
	
	/*
	 * Returns the nearest enclosing TableDataPart, or null if there is none
	 */
	protected TableDataPart findTableDataParent(EditPart editPart) {
		while (editPart != null && !(editPart instanceof TableDataPart))
			editPart = editPart.getParent();
		return (TableDataPart) editPart;
	}
	
	/*
	 * Creates a new row and populates it with empty Table Data entries
	 */
	protected TableRow createNewRow(int numColumns) {
		// Every new cell gets an empty paragraph, so each cell has a position the caret can enter.
		TableRow row = new TableRowImpl();

		for (int c=0;c<numColumns;c++) {
			TableData data = RichtextFactory.eINSTANCE.createTableData();
			data.getChildren().add(new ParagraphImpl());
			row.getChildren().add(data);
		}
		return row;
	}
	
	public void run() {
		TableRow row = findCommonRow();
		// The new row takes the table's computed column count, not the current row's cell count.
		int numColumns = row.getTable().calculateNumColumns();
		TableRow newRow = createNewRow(numColumns);
		// The index is among all table children, and subclasses turn it into the insertion point.
		int currentRow = row.getTable().getChildren().indexOf(row);
		int indexToInsert = calculateNewRowIndex(currentRow);
		createAndExecuteCommand(row.getTable(), indexToInsert, newRow);
	}

	/**
	 * Creates the command that is to be performed and executes it
	 */
	protected abstract void createAndExecuteCommand(Table table, int newRowIndex, TableRow newRow);

	/**
	 * Calculates where to put the new row (before or after the current row)
	 * @param currentRow
	 * @return
	 */
	protected abstract int calculateNewRowIndex(int currentRow);
}
