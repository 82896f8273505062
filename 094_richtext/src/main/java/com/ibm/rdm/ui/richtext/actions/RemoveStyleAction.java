/*
 * Clears formatting across the contracted selection through a ClearFormatting edit. The edit is
 * built from both ends of the range and runs in one undoable command.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.ClearFormatting;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Remove all styling information on text in a selection range.
 * 
 *
 */
public class RemoveStyleAction extends SelectionRangeAction {

	public RemoveStyleAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}
	
	protected boolean calculateEnabled() {
		SelectionRange range = getContractedRange();
		// A null or collapsed range disables the action. Otherwise a freshly built edit's canApply
		// decides.
		if (range == null || range.isEmpty()) return false;
		return getMiniEdit().canApply();
	}
	
	public void run() {
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.RemoveStyleAction_CommandText);
		cmd.setUndoRange(getContractedRange());
		cmd.appendEdit(getMiniEdit());
		execute(cmd);
	}

	/**
	 * A new edit is built on each call, so calculateEnabled and run each use their own instance
	 * built from the contracted range.
	 */
	private MiniEdit getMiniEdit(){
		SelectionRange range=getContractedRange();

		return new ClearFormatting((FlowType)range.begin.part.getModel(), 
				range.begin.offset,
				(FlowType)range.end.part.getModel(),
				range.end.offset);
	}

	/**
	 * Returns the action it was given, so a call can configure and pass it on in one expression.
	 */
	public static IAction init(IAction action) {
		action.setId("com.ibm.rdm.style.removeStyle"); //$NON-NLS-1$
		action.setText(Messages.RemoveStyleAction_ActionText);
		action.setToolTipText(Messages.RemoveStyleAction_ToolTipText);
		action.setImageDescriptor(RichTextActionIds.ICON_REMOVE_STYLE);
		return action;
	}
}
