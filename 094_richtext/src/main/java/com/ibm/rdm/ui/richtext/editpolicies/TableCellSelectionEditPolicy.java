package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.ui.richtext.commands.RemoveRange;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.editparts.TablePart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Edit policy that widens a REQ_ADJUST_SELECTION_RANGE request so a selection crossing table cells
 * covers whole cells, or whole tables.
 */
public class TableCellSelectionEditPolicy extends AbstractEditPolicy{
	public static final String KEY = "CellSelectionAdjuster"; //$NON-NLS-1$

	/** 
	 * Adjusts selection requests if they span multiple cells
	 * and setting the SelectionRange to start at the cell's first leaf node
	 * and end at the cell's last leaf node.
	 */
	public Command getCommand(Request request) {
		// Reference comparison of the request type; only the adjust-selection type is handled, and
		// the policy never contributes a command.
		if (TextRequest.REQ_ADJUST_SELECTION_RANGE == request.getType())
		{
			// The adjustment is made by replacing the range in the request's extended data, so the
			// caller reads the result from the request, not from the return value.
			adjustSelectionRange(request);
		}
		
		return null;
	}

	/**
	 * The host becomes the target only for REQ_ADJUST_SELECTION_RANGE, so this policy ignores all
	 * other request types.
	 */
	public EditPart getTargetEditPart(Request request) {
		// if it matches then return the host edit part, this policy's parent 
		if (TextRequest.REQ_ADJUST_SELECTION_RANGE == request.getType())
		{
			return getHost();
		}
		return null;
	}
	
	/**
	 * Changes the SelectionRange of the TextRequest to start at the beginning
	 * of the begin cell's first leaf node and end at the end of the end cell's
	 * last leaf node.
	 * 
	 * If the SelectionRange does not span multiple cells, no action is done.
	 * If the SelectionRange spans multiple cells in the same table, it is changed
	 * to span leaf nodes from the beginning of the begin cell and the end of the
	 * end cell, but still within the same table.
	 * If the SelectionRange spans multiple tables, it is changed to span from the
	 * beginning of the first cell to the end of the last cell in the top most
	 * table.
	 * 
	 * @param request
	 */
	void adjustSelectionRange(Request request)
	{

		SelectionRange selectionRange = (SelectionRange) request.getExtendedData().get(TextRequest.DATA_SELECTION_RANGE);
		int beginOffset = selectionRange.begin.offset;
		TextEditPart beginPart = selectionRange.begin.part;
		int endOffset = selectionRange.end.offset;
		TextEditPart endPart = selectionRange.end.part;
		TablePart enclosingTable = null;
		
		// A Table or TableRow as common ancestor means the two ends sit in different cells
		// somewhere inside the same table tree.
		FlowContainer commonAncestor = RemoveRange.findCommonAncestor((FlowType) selectionRange.begin.part.getModel(), (FlowType) selectionRange.end.part.getModel());
		if(commonAncestor instanceof Table || commonAncestor instanceof TableRow){
			// Both ends in the same innermost table: snap begin to the first leaf of its cell and
			// end to the last leaf of its cell.
			if(getContainingTable(selectionRange.begin.part) == getContainingTable(selectionRange.end.part)){
				beginPart = getContainingTableData(selectionRange.begin.part);
				beginPart = beginPart.getFollowingLeafNode(true, true);
				beginOffset = 0;
				
				endPart = getContainingTableData(selectionRange.end.part);
				endPart = endPart.getPrecedingLeafNode(true, true);
				// End offset is the full leaf length so the whole last leaf is included.
				endOffset = endPart.getLength();
			}else{
				Table commonAnscestorTable;
				if(commonAncestor instanceof TableRow){
					commonAnscestorTable = ((TableRow)commonAncestor).getTable();
				}else{
					commonAnscestorTable = (Table)commonAncestor;
				}
				 
				// Edit part of the outermost table shared by both ends, found through the viewer's
				// registry by model object.
				TablePart startTablePart = (TablePart) selectionRange.begin.part.getViewer().getEditPartRegistry().get(commonAnscestorTable);
				enclosingTable = getContainingTable(selectionRange.begin.part);
				// Begin lies in a nested table other than the shared one, so the whole nested
				// table is taken from its first leaf.
				if(enclosingTable != startTablePart){
					beginPart = enclosingTable;
					beginPart = beginPart.getFollowingLeafNode(true, true);
					beginOffset = 0;
				}else{
					beginPart = getContainingTableData(selectionRange.begin.part);
					beginPart = beginPart.getFollowingLeafNode(true, true);
					beginOffset = 0;
				}
				enclosingTable = getContainingTable(selectionRange.end.part);
				// Same rule for the end: a nested table is taken whole, up to its last leaf.
				if(enclosingTable != startTablePart){
					endPart = enclosingTable;
					endPart = endPart.getPrecedingLeafNode(true, true);
					endOffset = endPart.getLength();
				}else{
					endPart = getContainingTableData(selectionRange.end.part);
					endPart = endPart.getPrecedingLeafNode(true, true);
					endOffset = endPart.getLength();
				}
			}
		}else if(!isSameCell(selectionRange.begin.part, selectionRange.end.part)){
			enclosingTable = getContainingTable(selectionRange.begin.part);
			if(enclosingTable != null){
				TablePart temp = enclosingTable;
				// Walks outward to the topmost table so the selection covers every table nesting
				// the begin part.
				while(temp != null){
					enclosingTable = temp;
					temp = getContainingTable(temp);
				}
				beginPart = enclosingTable;
				beginPart = beginPart.getFollowingLeafNode(true, true);
				beginOffset = 0;
			}

			// The end is widened independently; an end outside any table keeps its original
			// location.
			enclosingTable = getContainingTable(selectionRange.end.part);
			if(enclosingTable != null){
				TablePart temp = enclosingTable;
				while(temp != null){
					enclosingTable = temp;
					temp = getContainingTable(temp);
				}
				endPart = enclosingTable;
				endPart = endPart.getPrecedingLeafNode(true, true);
				endOffset = endPart.getLength();
			}
		}
		
		TextLocation begin = new TextLocation(beginPart, beginOffset);
		TextLocation end = new TextLocation(endPart, endOffset);
		
		// A new range replaces the old one; direction is kept and the last flag is always true.
		request.getExtendedData().put(TextRequest.DATA_SELECTION_RANGE, new SelectionRange(begin, end, selectionRange.isForward, true));
	}
	
	/**
	 * Returns the containing TablePart, or null if not found
	 * 
	 * @param part
	 * @return
	 */
	public TablePart getContainingTable(EditPart part){
		// Starts at the parent, so a TablePart passed in yields its enclosing table, not itself;
		// null when no ancestor is a table.
		EditPart result = part.getParent();
		while(result != null
				&& !(result instanceof TablePart)){
			result = result.getParent();
		}
		return (TablePart) result;
	}
	
	/**
	 * Returns the containing TableDataPart, or null if not found
	 * 
	 * @param part
	 * @return
	 */
	public TableDataPart getContainingTableData(EditPart part){
		// Starts at the parent; null when the part is not inside any cell.
		EditPart result = part.getParent();
		while(result != null
				&& !(result instanceof TableDataPart)){
			result = result.getParent();
		}
		return (TableDataPart) result;
	}
	
	/**
	 * Returns true if part1 and part2 are contained within the same table cell
	 * 
	 * @param part1
	 * @param part2
	 * @return
	 */
	public boolean isSameCell(EditPart part1, EditPart part2){
		// Two parts outside any cell both yield null and so count as the same cell.
		if(getContainingTableData(part1) == getContainingTableData(part2)){
			return true;
		}
		return false;
	}
}
