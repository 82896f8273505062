/*
 * Static helpers for table selection in a rich-text editor. They walk parent chains of edit parts
 * or model nodes up to the enclosing cell or table, check whether a selection's two ends lie in
 * different cells, and list the cells between two cells in row-major order. getCellsBetween uses
 * findCommonTable and getTablePosition to fix its start and end positions, then steps from cell to
 * cell.
 */
package com.ibm.rdm.ui.richtext.util;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.editparts.TablePart;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.tools.ToolUtilities;

public class TableUtil {

	public static boolean doesSpanMultipleCells(SelectionRange range) {
		TableDataPart begin = getTableDataPart(range.begin.part);
		TableDataPart end = getTableDataPart(range.end.part);
		// Compares by identity. A selection wholly outside tables gets null at both ends, so it
		// counts as a single cell.
		if (begin != end)
			return true;
		return false;
	}

	/**
	 * Returns the part itself when it is a cell, or null when neither it nor any ancestor is one.
	 */
	public static TableDataPart getTableDataPart(EditPart part) {
		while (part != null && !(part instanceof TableDataPart))
			part = part.getParent();

		return (TableDataPart) part;
	}

	public static TableData getTableData(FlowType flowType) {
		while (flowType != null && !(flowType instanceof TableData))
			flowType = flowType.getParent();

		return (TableData) flowType;
	}

	public static TablePart getTable(EditPart part) {
		while (part != null && !(part instanceof TablePart))
			part = part.getParent();

		return (TablePart) part;
	}

	public static Table getTable(FlowType flowType) {
		while (flowType != null && !(flowType instanceof Table))
			flowType = flowType.getParent();

		return (Table) flowType;
	}

	public static TablePart findCommonTable(TableDataPart cell1, TableDataPart cell2) {
		if (cell1 == null || cell2 == null)
			return null;

		EditPart commonAncestor = ToolUtilities.findCommonAncestor(cell1, cell2);
		return getTable(commonAncestor);
	}

	public static Point getTablePosition(TablePart table, TableDataPart cell) {
		// Climbs out of nested tables: while the cell belongs to an inner table, it moves to the
		// cell that encloses that table, and it throws if no enclosing cell belongs to the given
		// table.
		while (cell != null && (getTable(cell) != table))
			cell = getTableDataPart(cell.getParent());

		if (cell == null)
			throw new RuntimeException();
		
		int rowIndex = cell.getModel().getTable().getChildren().indexOf(cell.getModel().getRow());
		// Subtracts the column count from the child index; with 3 columns, a row at child index 4
		// becomes row 1.
		rowIndex -= cell.getModel().getTable().calculateNumColumns();
		int colIndex = cell.getModel().getRow().getChildren().indexOf(cell.getModel());
		// x holds the row and y the column, not screen coordinates.
		return new Point(rowIndex, colIndex);
	}

	public static List<TableDataPart> getCellsBetween(TableDataPart cell1, TableDataPart cell2) {
		if (cell1 == cell2) {
			return Arrays.asList(cell1);
		}
		
		TablePart tablePart = findCommonTable(cell1, cell2);
		int numCols = tablePart.getModel().calculateNumColumns();
		
		Point cell1Position = getTablePosition(tablePart, cell1);
		Point cell2Position = getTablePosition(tablePart, cell2);
		
		// these are the positions we're iterating over
		int rowPosition = cell1Position.x;
		int columnPosition = cell1Position.y;

		List<TableDataPart> cells = new LinkedList<TableDataPart>();
		TableDataPart currentCell = cell1;
		// With 3 columns, going from (0,2) to (1,0) wraps to the next row and collects two cells.
		// If cell2 comes before cell1, the list is empty.
		while (rowPosition < cell2Position.x || (rowPosition == cell2Position.x && columnPosition <= cell2Position.y)) {
			cells.add(currentCell);
			currentCell = currentCell.findNextCellInTable();
			if (columnPosition < numCols - 1)
				columnPosition++;
			else {
				rowPosition++;
				columnPosition = 0;
			}
		}
		
		return cells;
	}
	
	/**
	 * Edits are appended in list order.
	 */
	public static void addEditsToCommand(NonAppendingEditCommand editCommand, List<MiniEdit> edits) {
		for (MiniEdit edit : edits)
			editCommand.appendEdit(edit);
	}

}
