package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;

/**
 * EditPolicy that determines if certain commands are within the table cell or
 * just on the table boundary. If it's within the cell, the command is executed.
 * If not, then the command is forwarded to the next level in the editpart
 * hierarchy.
 * 
 */
public class TableDataEditPolicy extends BlockEditPolicy<TableData> {

	/**
	 * Key under which this policy is installed on the host.
	 */
	public static final String KEY = "tableCellEditing"; //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.richtext.editpolicies.BlockEditPolicy#getBackspaceCommand(com.ibm.rdm.gef.text.TextRequest)
	 */
	@Override
	protected Command getBackspaceCommand(TextRequest request) {
		TextEditPart beginPart = request.getSelectionRange().begin.part;
		// Caret at offset 0 of the cell's first direct child: backspace is blocked so it cannot
		// merge into the previous cell.
		if ((request.getSelectionRange().begin.offset == 0)
				&& getHost().getChildren().contains(beginPart)
				&& getHost().getChildren().indexOf(beginPart) == 0) {
			return (UnexecutableCommand.INSTANCE);
		}
		// Also blocked when nothing lies between the cell's start and the caret, for example when
		// the caret is in a nested block at the cell's start.
		if (request.getSelectionRange().begin.offset == 0
				&& ((TableDataPart) getHost()).getPrecedingLeafNode(false,
						false) == beginPart.getPrecedingLeafNode(false, false)) {
			// Caret is at the start of the cell; do not merge across the cell boundary
			return (UnexecutableCommand.INSTANCE);
		}
		return forwardToParent(request);
	}

	@Override
	protected Command getDeleteCommand(TextRequest request) {
		TextEditPart beginPart = request.getSelectionRange().begin.part;
		// Caret at the end of the child whose index equals the host length: delete is blocked at
		// the cell end.
		if ((request.getSelectionRange().begin.offset == request
				.getSelectionRange().begin.part.getLength())
				&& getHost().getChildren().contains(beginPart)
				&& getHost().getChildren().indexOf(beginPart) == getHost()
						.getLength()) {
			return (UnexecutableCommand.INSTANCE);
		}
		// Blocked too when the cell and the caret part share the same following leaf, meaning the
		// caret is at the cell's last position.
		if (request.getSelectionRange().begin.offset == request
				.getSelectionRange().begin.part.getLength()
				&& ((TableDataPart) getHost()).getFollowingLeafNode(false,
						false) == beginPart.getFollowingLeafNode(false, false)) {
			// Caret is at the end of the cell; do not merge across the cell boundary
			return (UnexecutableCommand.INSTANCE);
		}
		return forwardToParent(request);
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		Object type = request.getType();
		// File drops are not targeted at cells; returning null lets another part take them.
		if (type == ExRequestConstants.REQ_FILE_DROP) {
			return null;
		}
		return super.getTargetEditPart(request);
	}
}
