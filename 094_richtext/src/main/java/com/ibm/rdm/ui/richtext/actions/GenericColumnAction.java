package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveRange;
import com.ibm.rdm.ui.richtext.commands.ResizeColumn;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base action for column operations; enabled when the selection lies inside a single cell
 */
public abstract class GenericColumnAction extends SelectionRangeAction {
	
	public GenericColumnAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Enabled only when both selection ends share a single TableData ancestor.
	 */
	protected boolean calculateEnabled() {
		TableData cell = findCommonCell();
        if (cell != null) {
            return true;
        }
		return false;
	}
	
	/*
	 * If the selection is locked inside a cell, return it's TableData, otherwise return null
	 */
	protected TableData findCommonCell()
	{
		SelectionRange range = getSelectionRange();
		// Will be null when there isn't a valid editor selected
		if (range == null)
			return null;
		// A selection spanning two cells has a common ancestor above the cells, so no TableData is
		// found and null comes back.
		FlowContainer parent = RemoveRange.findCommonAncestor((FlowType) range.begin.part.getModel(), (FlowType) range.end.part.getModel());
		return findTableDataParent(parent);
	}
	
	/*
	 * Returns the nearest enclosing TableData, or null if there is none
	 */
	protected TableData findTableDataParent(FlowType flow) {
		// Walks up from the given node itself, so a TableData passed in is returned unchanged; a
		// null start returns null.
		while (flow != null && !(flow instanceof TableData))
			flow = flow.getParent();
		return (TableData) flow;
	}
	
	/**
	 * @param percentage percentage of the existing columns combined; the table will be resized for all children
	 * to take up a total of (100 - percentage)%
	 * @return the resize edits for the existing columns
	 */
	protected List<MiniEdit> resizeExistingColumns(Table table, double percentage) {
		List<MiniEdit> edits = new LinkedList<MiniEdit>();

        for (FlowType flow : table.getChildren()) {
            if (flow instanceof TableColumn) {
            	TableColumn column = (TableColumn) flow;
            	// Scales each column by (100 - percentage)/100; for example, adding a 20% column
            	// turns a 50% column into 50 * 0.8 = 40.0%.
            	double newPercentage = column.getPercentageWidth() * ((100.d - percentage) / 100.d);
            	// Double.toString gives "40.0", so the width string becomes "40.0%".
            	String newWidth = new StringBuilder(Double.toString(newPercentage)).append('%').toString();
            	// The index is the position among all table children, including any that are not
            	// columns, and that is the index ResizeColumn receives.
            	edits.add(new ResizeColumn(table, table.getChildren().indexOf(flow), newWidth));
            }
        }
        return edits;
	}
	
	public void run() {
		TableData cell = findCommonCell();
		// Assumes the action is enabled; with no common cell, cell is null and this throws.
		TableRow row = cell.getRow();
		// The cell's position in its row is taken as the column index, which holds only if no cell
		// spans several columns.
		int cellIndex = row.getChildren().indexOf(cell);
		Command command = getColumnCommand(row.getTable(), cellIndex);
		execute(command);
	}

	protected abstract Command getColumnCommand(Table table, int currentColumn);


}
