/*
 * Cut action that, like RPCCopyTextAction, rewrites embeds and repository links in the HTML placed
 * on the clipboard. Its copier marks the cut contents as carrying element ids, which the paste
 * action checks before reusing block ids. When the cut covers exactly one whole leaf, it also
 * gives the containing block a fresh UUID.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.actions.CutTextAction;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;
import com.ibm.rdm.ui.richtext.ex.commands.ChangeIDEdit;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.ui.IWorkbenchPart;

public class RPCCutTextAction extends CutTextAction
{
	public RPCCutTextAction(IWorkbenchPart part) 
	{
		super(part);
	}

	protected Body getHtmlBody(FlowContainer fullBlock)
	{
		Body body = CopyTextAction.getHtmlContents(fullBlock);
		RPCCopyTextAction.convertRPCTags(body);
		return body;
	}
	
	
	
	protected SmartCopier createCopier(final FlowLeaf begin, final int beginOffset, final FlowLeaf end, final int endOffset)
	{
		return new SmartCopier(begin,beginOffset,end,endOffset)
		{
			protected EcoreUtil.Copier createCopier() 
			{
				// A plain EcoreUtil.Copier copies the id attributes along with everything else, so
				// the clipboard keeps the original ids.
				return new EcoreUtil.Copier();
			}

			public CopyContents copy()
			{
				CopyContents c = super.copy();
				//Mark the copied contents as carrying the ids of the cut elements.
				c.setHasIDs(true);
				return c;
			}
		};
	}
	
	/**
	 * The whole-leaf test needs both ends in the same leaf, begin offset 0 and end offset equal to
	 * the part length; for example 0 to 12 in a 12-character leaf qualifies, 1 to 12 does not. The
	 * new id moves the block off the cut id, so a later paste finds that id unused.
	 */
	protected void appendEdits(NonAppendingEditCommand cmd, SelectionRange range) 
	{
		super.appendEdits(cmd,range);

			FlowLeaf currentBeginLeaf = (FlowLeaf) range.begin.part.getModel();
			FlowContainer currentBlock = currentBeginLeaf.getContainingBlock();
			FlowLeaf currentEndLeaf = (FlowLeaf) range.end.part.getModel();

			// is the whole leaf selected? then give the block a new id
			if(currentBeginLeaf == currentEndLeaf && range.begin.offset == 0 && 
					range.end.offset == range.end.part.getLength() )
			{
				// The cast assumes the containing block is a BlockEntity; the edit is appended
				// after the inherited cut edits in the same command.
				ChangeIDEdit edit = new ChangeIDEdit((BlockEntity)currentBlock,EcoreUtil.generateUUID());
				cmd.appendEdit(edit);
		    }
	}

}
