/*
 * Cuts the selection by first running the inherited copy, then removing the selected range with
 * one RemoveRange2 edit inside an undoable command. A selection that crosses table-cell boundaries
 * is refused, both when computing enablement and again at run time.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.List;

import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CutTextAction extends CopyTextAction {

	public CutTextAction(IWorkbenchPart part) {
		super(part);
	}
	
	protected void init() {
		setText(Messages.CutTextAction_Cut_Text); 
		setToolTipText(Messages.CutTextAction_Cut_Tip); 
		setId(ActionFactory.CUT.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
	}
	
	public void run() {
		// The clipboard is filled before the table-cell check, so a selection that spans cells is
		// still copied, even though nothing is removed.
		super.run();
		
		SelectionRange range = getSelectionRange();
		if( doesSpanTableCells(range) ) {
			return;
		}

		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.CutTextAction_Cut);
		appendEdits(cmd, range);
		execute(cmd);	
	}
	

	

	
	/**
	 * The undo range is the original selection, and the single edit removes everything from the
	 * begin leaf and offset to the end leaf and offset.
	 */
	protected void appendEdits(NonAppendingEditCommand cmd, SelectionRange range) {
		cmd.setUndoRange(range);

		FlowLeaf begin = (FlowLeaf) range.begin.part.getModel();
		RemoveRange2 edit = new RemoveRange2(begin, range.begin.offset, (FlowLeaf)range.end.part.getModel(), range.end.offset);

		cmd.appendEdit(edit);
	}
	
	/**
	 * Check if the selection spans table cells: it does unless both ends lie in the
	 * same table cell, or both ends lie outside of any table.
	 */
	
	protected boolean doesSpanTableCells( SelectionRange selectionRange) {
		TextEditPart beginPart = selectionRange.begin.part;
		TableDataPart beginTableDataPart = TableUtil.getTableDataPart(beginPart);
		
		TextEditPart endPart = selectionRange.end.part;
		TableDataPart endTableDataPart = TableUtil.getTableDataPart(endPart);
		
		// Example: ends in two different cells, or one end in a cell and the other in body text,
		// both fall through to true.
		if( (beginTableDataPart != null && beginTableDataPart == endTableDataPart))
		{
			return false;
		}
		else if( !(beginPart instanceof TablePart) && beginTableDataPart == null &&
				!(endPart instanceof TablePart) && endTableDataPart == null)
		{
			return false;
		}
		
		return true;
	}
	
	public static String getHTML(XMLResource resource, List<FlowType> nodes) {

		throw new UnsupportedOperationException();
	}

	
	
	protected boolean calculateEnabled() {
		// Enabled only when the inherited check sees a non-empty selection and the selection does
		// not span table cells.
		if( super.calculateEnabled() && !doesSpanTableCells(getSelectionRange()) ) {
			return true;
		}
		return false;
	}

}
