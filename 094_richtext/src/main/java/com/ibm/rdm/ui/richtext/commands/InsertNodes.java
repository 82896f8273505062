/*
 * Inserts the given nodes into a parent at an index, keeping their order, and undoes that by
 * removing as many nodes at that index. A negative index means append; apply replaces it with the
 * list size, so rollback removes from the same spot.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

public class InsertNodes extends MiniEdit {

	private FlowContainer parent;
	private FlowType[] children;
	int index;
	
	public InsertNodes(FlowContainer inParent, int where, FlowType... inChildren) {
		this.parent = inParent;
		this.children = inChildren;
		this.index = where;
	}
	
	@Override
	public void apply() {
		// a negative index appends at the end
		if (index < 0) {
			index = parent.getChildren().size();
		}
		// Adding in reverse at a fixed index keeps the given order: for nodes A, B at index 3, B
		// goes to 3, then A goes to 3 and pushes B to 4.
		for (int i = children.length - 1; i >= 0; i--) {
			parent.getChildren().add(index, children[i]);
		}
	}

	@Override
	public boolean canApply() {
		if (parent == null || children == null) {
			return false;
		}
		
		if (children.length > 0) {
			return true;
		}
		
		return false;
	}

	@Override
	protected ModelLocation getResultingLocation() {
	    if (resultingLocation == null) {
            // Assumes at least one child, which canApply checks; the result is cached after the
            // first call.
            FlowType last = children[children.length - 1];
            
            FlowLeaf node = last.getPrecedingLeafNode(true, true);
            if (node != null) {
                resultingLocation = new ModelLocation(node, node.size());
            }
	    }

        return resultingLocation;
	}

	@Override
	public void rollback() {
		// we just want remove "n" items at the insertion index where "n" is the length of children
		for (int i = 0; i < children.length; i++) {
			parent.getChildren().remove(index);
		}
	}
}
