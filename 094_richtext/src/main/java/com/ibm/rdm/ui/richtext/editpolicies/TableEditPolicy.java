package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.impl.ParagraphImpl;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;

/**
 * Block policy for tables: blocks indenting, and turns removal across cells into clearing cells or
 * deleting rows.
 */
public class TableEditPolicy extends BlockEditPolicy<Table> {

	public static final String KEY = "tableEditing"; //$NON-NLS-1$

	/**
	 * Tables cannot be outdented or indented.
	 */
	@Override
	protected Command getOutdentCommand(TextRequest request) {
		return UnexecutableCommand.INSTANCE;
	}

	@Override
	protected Command getIndentCommand(TextRequest request) {
		return UnexecutableCommand.INSTANCE;
	}

	@Override
	protected Command getRemoveRangeCommand(TextRequest request) {
		// Forward to the parent if the range does not overlap multiple cells.
		// Otherwise something special must be done.
		if (TableUtil.doesSpanMultipleCells(request.getSelectionRange())) {
			// Set to true by clearContents only when some cell held content to remove.
			BooleanWrapper wrapper = new BooleanWrapper(false);
			// Remove any contents in cells
			Command command = clearContents(request.getSelectionRange(), wrapper);
			// If any cell had content, this removal only clears cells; a range over cells that are
			// already empty instead deletes rows.
			if (wrapper.getValue()) {
				return command;
			}
			// Delete Row(s)
			return deleteRows(request.getSelectionRange());
		}
		return forwardToParent(request);
	}

	/**
	 * Finds the cells in the selection range. It then uses
	 * clearCellContentsCommand() to find the commands to clear their contents.
	 * They are used to create a Command. This is the resulting command that is
	 * returned. If no edits are created, null is returned. The
	 * didClearContents BooleanWrapper is used to determine if any contents were
	 * cleared.
	 * 
	 * @returns resultCommand
	 * @param range
	 * @param bool
	 */
	protected Command clearContents(SelectionRange range, BooleanWrapper bool) {
		TableDataPart currCell = TableUtil.getTableDataPart(range.begin.part);
		TableDataPart endCell = TableUtil.getTableDataPart(range.end.part);
		NonAppendingEditCommand resultCommand = new NonAppendingEditCommand(
				Messages.TableEditPolicy_ClearTableCells);
		resultCommand.setUndoRange(range);

		// Walks cells in table order from the begin cell to the end cell; if endCell is never met
		// the walk stops at null after the last cell.
		while (currCell != null && currCell != endCell) {
			TableUtil.addEditsToCommand(resultCommand,
					clearCellContentsCommand(currCell, range, bool));
			currCell = currCell.findNextCellInTable();
		}
		// Includes the end cell itself, which the loop condition leaves out.
		if (currCell != null) {
			TableUtil.addEditsToCommand(resultCommand,
					clearCellContentsCommand(currCell, range, bool));
		}
		if (resultCommand.doesContainEdits()) {
			return resultCommand;
		}
		// Null rather than an empty command when no cell had content.
		return null;
	}

	/**
	 * Creates a list of MiniEdits to be used in creating a Command. It adds a
	 * RemoveNode edit for every child of the given cell that is not an empty
	 * paragraph. If any were added, an InsertNodes edit for a new paragraph
	 * is added at the end.
	 * 
	 * @returns edits
	 * @param currentCell
	 * @param range
	 * @param bool
	 */
	protected List<MiniEdit> clearCellContentsCommand(
			TableDataPart currentCell, SelectionRange range, BooleanWrapper bool) {
		List<MiniEdit> edits = new LinkedList<MiniEdit>();

		for (int i = 0; i < currentCell.getModel().getChildren()
				.size(); i++) {
			FlowType currModel = currentCell.getModel()
					.getChildren().get(i);
			// A paragraph is kept when its text length is at most 1, which the code treats as
			// empty; any other child is removed.
			if (!(currModel instanceof Paragraph)
					|| (currModel instanceof Paragraph && ((Paragraph) currModel)
							.getTextLength() > 1)) {
				edits.add(new RemoveNode(currModel));
				bool.setValue(true);
			}

		}
		if (edits.size() == 0) {
			return edits;
		}
		// adds a paragraph node so that the cell isn't empty
		edits.add(new InsertNodes((FlowContainer) currentCell.getModel(), 0,
				new ParagraphImpl()));
		return edits;
	}

	/**
	 * Deletes the rows covered by the selection range. If the whole table is
	 * selected, the table itself is removed.
	 * 
	 * @return command
	 */
	protected Command deleteRows(SelectionRange range) {
		TableDataPart begin = TableUtil.getTableDataPart(range.begin.part);
		TableDataPart end = TableUtil.getTableDataPart(range.end.part);
		TablePart selectedTable = TableUtil.findCommonTable(begin, end);
		Point beginCoord = TableUtil.getTablePosition(selectedTable, begin);
		Point endCoord = TableUtil.getTablePosition(selectedTable, end);
		// Positions are read as x = row and y = column, given how they are compared with the
		// column and row counts below.
		int numCols = selectedTable.getModel().calculateNumColumns();
		NonAppendingEditCommand deleteRows = new NonAppendingEditCommand(
				Messages.TableEditPolicy_DeleteTableRows);
		deleteRows.setUndoRange(range);

		// If the entire table is selected
		if (beginCoord.x == 0 && beginCoord.y == 0
				&& endCoord.y == numCols - 1
				&& endCoord.x == selectedTable.getModel()
						.calculateNumRows() - 1) {
			// Delete Table instead of deleting rows
			RemoveNode edit = new RemoveNode((FlowType) selectedTable
					.getModel());
			// The caret goes to the start of the first leaf after the selection end.
			TextEditPart after = range.end.part.getFollowingLeafNode(false,
					true);
			edit.setResultingLocaiton(new ModelLocation(
					(FlowType) after.getModel(), 0));
			deleteRows.appendEdit(edit);
			return deleteRows;
		}

		// Removes the beginning row only if the selection covers it from its
		// first column to its end
		if (beginCoord.y == 0
				&& (beginCoord.x < endCoord.x || endCoord.y == numCols - 1)) {
			// The child index is row plus numCols, which assumes the table's children list holds
			// numCols entries before the rows.
			deleteRows.appendEdit(removeRowFromTable(
					selectedTable.getModel(), beginCoord.x + numCols,
					range));
		}
		for (int i = beginCoord.x + 1; i <= endCoord.x; i++) {
			// Removes the end row only if the selection reaches its last column
			if (i < endCoord.x || endCoord.y == numCols - 1) {
				deleteRows.appendEdit(removeRowFromTable(
						selectedTable.getModel(), i + numCols, range));
			}
		}
		return deleteRows;
	}

	/**
	 * From the given table, removes the row at the index specified
	 * 
	 * @param model
	 * @param index
	 * @param range
	 *            - the SelectionRange to create a ResultingLocation
	 * @return
	 */
	protected MiniEdit removeRowFromTable(Table model, int index,
			SelectionRange range) {
		// If there is only one row left, remove the table
		if (model.calculateNumRows() == 1) {
			RemoveNode edit = new RemoveNode(model);
			TextEditPart after = range.end.part.getFollowingLeafNode(false,
					true);
			edit.setResultingLocaiton(new ModelLocation(
					(FlowType) after.getModel(), 0));
			return edit;
		}

		// The index is a position in the table's children list, so it must already include the
		// offset added by the caller.
		TableRow rowToRemove = (TableRow) model.getChildren().get(
				index);
		RemoveNode edit = new RemoveNode(rowToRemove);
		TextEditPart after = range.end.part.getFollowingLeafNode(false, true);
		edit.setResultingLocaiton(new ModelLocation((FlowType) after.getModel(),
				0));
		return edit;
	}

	/**
	 * Utility class to return a Boolean. Used by methods that need
	 * to return two values.
	 */
	class BooleanWrapper {
		private boolean bool;

		public BooleanWrapper(boolean bool) {
			this.bool = bool;
		}

		public boolean getValue() {
			return bool;
		}

		public void setValue(boolean bool) {
			this.bool = bool;
		}
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		Object type = request.getType();
		if (type == ExRequestConstants.REQ_FILE_DROP) {
			return null;
		}
		return super.getTargetEditPart(request);
	}
}
