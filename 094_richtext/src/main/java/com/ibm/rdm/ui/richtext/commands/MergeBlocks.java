package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.ArrayList;
import java.util.List;

public class MergeBlocks extends MiniEdit {

	protected FlowContainer first;
	protected FlowContainer second;
	protected List<MiniEdit> edits = new ArrayList<MiniEdit>();
	protected List<FlowType> mergedChildren = null;
	
	public MergeBlocks(FlowContainer block1, FlowContainer block2) {
		assert(null != block1);
		assert(null != block2);
		assert(block1 != block2);	// shouldn't merge a block with itself
		
		first = block1;
		second = block2;
	}
	
	@Override
	public void apply() {
		// Set before the merge, so the caret stays where the first block's text ended.
		initResultingLocation();
		
		// simply joins the lists of items from block1 and block2
		if (null == mergedChildren) {
			// The moved children are kept so rollback and redo move the same nodes.
			mergedChildren = new ArrayList<FlowType>(second.getChildren());
		}
		first.getChildren().addAll(mergedChildren);

		FlowContainer parent = second;		// used with ancestor to climb the tree
		FlowContainer ancestor = RemoveRange.findCommonAncestor(first, second);
		if (edits.isEmpty()) {
			// remove the emptied block and any parents that become empty,
			// up until our ancestor
			do {
				MiniEdit edit = new RemoveNode(parent);
				parent = parent.getParent();
				edit.apply();
				edits.add(edit);
			}
			while (parent != ancestor && parent.isEmpty());
		}
		else {
			// we're going to do the edits we did before
			for (MiniEdit edit : edits) {
				edit.reapply();
			}
		}
	}
	
	protected void initResultingLocation() {
		if (resultingLocation == null) {
			FlowType model = first.getPrecedingLeafNode(true, true);
			resultingLocation = new ModelLocation(model,model.size());
		}
		
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	public void rollback() {
		// Children go back first, then each removed node is put back.
		second.getChildren().addAll(mergedChildren);
		for (MiniEdit edit : edits) {
			edit.rollback();
		}
	}
}
