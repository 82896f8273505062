/*
 * Sets the alignment of each innermost block in the selection to one value that is fixed when the
 * action is built, and shows as a check box. refresh recomputes the checked state from the blocks.
 * run gathers one SetFeature per block that differs into a single command, with the selection as
 * the undo range.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Aligns the blocks of the selection left, centered or right. It shows as checked when every
 * selected block already has its alignment.
 */
public class ChangeAlignmentAction extends SelectionRangeAction {

	private AlignmentEnum alignment;

	public ChangeAlignmentAction(IWorkbenchPart part, AlignmentEnum alignment) {
		super(part, IAction.AS_CHECK_BOX);
		this.alignment = alignment;
		// Enablement and checked state are recomputed on each selection change instead of only on
		// demand.
		setLazyEnablementCalculation(false);
		// Any alignment other than CENTER or RIGHT, null included, gets the left id, texts and
		// icon.
		if (alignment == AlignmentEnum.CENTER)
			center(this);
		else if (alignment == AlignmentEnum.RIGHT)
			right(this);
		else
			left(this);
	}

	/**
	 * The three static helpers give each alignment its own id, command id, texts and icon, so the
	 * same setup can be applied to any IAction.
	 */
	public static IAction left(IAction action) {
		action.setId(RichTextActionIds.ALIGN_LEFT);
		action.setActionDefinitionId(RichTextActionIds.ALIGN_LEFT);
		action.setText(Messages.ChangeAlignmentAction_Align_Left_Text);
		action.setToolTipText(Messages.ChangeAlignmentAction_Align_Left_Tipe);
		action.setImageDescriptor(RichTextActionIds.ICON_ALIGN_LEFT);
		return action;
	}

	public static IAction center(IAction action) {
		action.setId(RichTextActionIds.ALIGN_CENTER);
		action.setActionDefinitionId(RichTextActionIds.ALIGN_CENTER);
		action.setText(Messages.ChangeAlignmentAction_Align_Center_Text);
		action.setToolTipText(Messages.ChangeAlignmentAction_Align_Center_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_ALIGN_CENTER);
		return action;
	}

	public static IAction right(IAction action) {
		action.setId(RichTextActionIds.ALIGN_RIGHT);
		action.setActionDefinitionId(RichTextActionIds.ALIGN_RIGHT);
		action.setText(Messages.ChangeAlignmentAction_Align_Right_Text);
		action.setToolTipText(Messages.ChangeAlignmentAction_Align_Right_Tip);
		action.setImageDescriptor(RichTextActionIds.ICON_ALIGN_RIGHT);
		return action;
	}

	/**
	 * Enabled for any selection, including one that spans several blocks.
	 */
	protected boolean calculateEnabled() {
		return getSelectionRange() != null;
	}

	protected void refresh() {
		super.refresh();
		SelectionRange range = getSelectionRange();
		// With no selection the action stays unchecked. A block whose model is not a BlockEntity
		// also clears the check.
		boolean checked = range != null;
		if (checked) {
			for (TextEditPart block : range.getInnermostBlocks()) {
				Object model = block.getModel();
				if (!(model instanceof BlockEntity) || ((BlockEntity) model).getAlignment() != alignment) {
					checked = false;
					break;
				}
			}
		}
		setChecked(checked);
	}

	public void run() {
		SelectionRange range = getSelectionRange();
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.ChangeAlignmentAction_Change_Alignment);
		// Blocks that already have the alignment, or are not BlockEntity, get no edit. If every
		// block is skipped, the empty command is still passed to execute.
		for (TextEditPart block : range.getInnermostBlocks()) {
			Object model = block.getModel();
			if (model instanceof BlockEntity && ((BlockEntity) model).getAlignment() != alignment)
				cmd.appendEdit(new SetFeature(Messages.ChangeAlignmentAction_Change_Alignment, (BlockEntity) model,
						RichtextPackage.Literals.BLOCK_ENTITY__ALIGNMENT, alignment));
		}
		cmd.setUndoRange(range);
		execute(cmd);
		// Set to checked right after the edits, before the next refresh recomputes it.
		setChecked(true);
	}
}
