/*
 * Removes the link anchor around the contracted selection. findSelectedAnchor decides enablement,
 * and run passes the selected leaves and the begin and end offsets to a RemoveAnchor edit in one
 * undoable command.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.RemoveAnchor;
import com.ibm.rdm.ui.richtext.commands.RemoveRange;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for unlinking existing anchors
 */
public class RemoveLinkAction extends SelectionRangeAction {

	/**
	 * Locate the nearest anchor enclosing the selection, stopping at the containing block.
	 */
	public static Anchor findSelectedAnchor(SelectionRange range) {
		// An empty range starts from the model of the caret part's parent. Any other range starts
		// from the common ancestor of its two end leaves.
		FlowContainer ancestor = null; 

		if (range.isEmpty()) {
			ancestor = (FlowContainer) range.getCaretLocation().part.getParent().getModel();
		} else {
			ancestor = RemoveRange.findCommonAncestor((FlowType) range.begin.part.getModel(), (FlowType) range.end.part.getModel());
		}
		
		// The walk stops at the first block, so an anchor above the containing block is never
		// returned, and the method returns null.
		while (ancestor != null && !(ancestor instanceof Anchor) && !(ancestor instanceof BlockEntity)) {
			ancestor = ancestor.getParent();
		}
		
		if (ancestor instanceof Anchor) {
			return (Anchor)ancestor;
		}
		
		return null;
	}
	
	
	/**
	 * Constructor
	 * @param part the workbench part containing this action
	 */
	public RemoveLinkAction(IWorkbenchPart part) {
		super(part);
		init(this);
	}

	protected boolean calculateEnabled() {
		// Enabled only when the contracted range exists, both of its end parts are active, and an
		// enclosing anchor is found.
		SelectionRange range = getContractedRange();
		
		// both parts of the range must be active
		boolean enabled = range != null && range.begin.part.isActive() && range.end.part.isActive();
		
		if (!enabled)
			return false;
		
		Anchor anchor = findSelectedAnchor(range);
		if (anchor != null)
			return true;
		
		return false;
	}

	/**
	 * Besides the id, icons and labels, this sets the action definition id, which links the action
	 * to the workbench command of the same id.
	 */
	public static void init(IAction action){
		action.setId("com.ibm.rdm.richtext.unlink"); //$NON-NLS-1$
		action.setActionDefinitionId("com.ibm.rdm.richtext.unlink"); //$NON-NLS-1$
		action.setImageDescriptor(RichTextActionIds.ICON_REMOVE_LINK);
		action.setDisabledImageDescriptor(RichTextActionIds.ICON_DISABLED_REMOVE_LINK);
		action.setToolTipText(Messages.RemoveLinkAction_Remove_Link_Tip);
		action.setText(Messages.RemoveLinkAction_Remove_Link_Text);
	}

	public void run() {
		SelectionRange range = getContractedRange();
		
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.RemoveLinkAction_Remove_Link);
		cmd.setUndoRange(range);
	
		// collect the models of all selected leaves
		List leaves = new ArrayList(range.getLeafParts().size());
		// The model of each leaf part in the range is collected, in the order getLeafParts returns
		// them.
		for (Iterator iter = range.getLeafParts().iterator(); iter.hasNext();) {
			TextEditPart part = (TextEditPart) iter.next();
			leaves.add(part.getModel());	
		}
		RemoveAnchor remove = new RemoveAnchor(leaves, range.begin.offset, range.end.offset);
		
		cmd.appendEdit(remove);
		execute(cmd);
	}
	
}
