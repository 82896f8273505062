/*
 * Removes one node from its parent. apply remembers the parent and the position so rollback can
 * reinsert the node at the same index, which means rollback must come after apply.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;

public class RemoveNode extends MiniEdit {
	private FlowType node;
	private int index = -1;
	private FlowContainer parent;

	public RemoveNode(FlowType node) {
		this.node = node;
	}

	@Override
	public void apply() {
		parent = node.getParent();
		index = parent.getChildren().indexOf(node);
		parent.getChildren().remove(index);
	}

	@Override
	public boolean canApply() {
		if (node != null)
			return true;
		return false;
	}

	@Override
	public void rollback() {
		parent.getChildren().add(index, node);
	}
}
