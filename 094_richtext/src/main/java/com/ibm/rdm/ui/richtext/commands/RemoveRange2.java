package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;

/**
 * For a given range to be removed, this command splits the nodes which contain the begin 
 * and end offsets (for the first and last leaves respectively), then removes all the intervening 
 * nodes, while remembering them.  
 * 
 */
public class RemoveRange2  extends ChangeRecordingEdit {
    private List<FlowType> removedObjects;
    private FlowType 	begin;
    private FlowType 	end;
    private int 		beginOffset;
    private int 		endOffset;
    private FlowContainer ancestor;
    
	public RemoveRange2(FlowLeaf begin, int beginOffset, FlowLeaf end, int endOffset) 
	{
		this.begin = begin;
		this.end = end;
		this.beginOffset = beginOffset;
		this.endOffset = endOffset;
		ancestor = RemoveRange.findCommonAncestor(begin, end);
	}

	public boolean canApply() 
	{
		// right now just assume its true
		return true;
	}

	protected void doIt() 
	{
		removedObjects = new ArrayList<FlowType>();
		// The end is split first so splitting the begin cannot shift the end offset.
		FlowType newEnd = end.split(endOffset, ancestor);
		FlowType newBegin = begin.split(beginOffset, ancestor);
		
		List<FlowType> children = ancestor.getChildren();
		
		int index = children.indexOf(newBegin);
		// Removes children from newBegin up to, but not including, newEnd; the list shifts left,
		// so index stays fixed.
		while (true) {
			removedObjects.add(children.remove(index));
			if (children.get(index) == newEnd)
				break;
		}

		// The node just before the removed run.
		newBegin = children.get(index-1);
		FlowLeaf firstLeaf = RemoveStyle.getFirstLeaf(newEnd);
		
		this.resultingLocation = new ModelLocation(firstLeaf, 0);
		// If either side is a block, the blocks around the gap are merged into one.
		if (newBegin instanceof BlockEntity || newEnd instanceof BlockEntity) {
			// we need to join the blocks before and after the leaves
			FlowLeaf lastLeaf = RemoveStyle.getLastLeaf(newBegin);
			MergeBlocks merge = new MergeBlocks(lastLeaf.getContainingBlock(), firstLeaf.getContainingBlock());
			merge.apply();
		}
	}

	protected Notifier getChangeTarget() {
		return ancestor;
	}

	public List<FlowType> getRemovedNodes() {
		return removedObjects;
	}	
}
