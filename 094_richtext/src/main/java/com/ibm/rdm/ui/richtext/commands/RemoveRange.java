package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for removing a range of the model.
 */
public class RemoveRange {

	private RemoveRange() {
	}

	/**
	 * Returns the nearest container above both nodes, which is the parent when both are the same
	 * node, or null when they are in different trees.
	 */
	public static FlowContainer findCommonAncestor(FlowType first, FlowType second) {
		Set<FlowContainer> ancestors = new HashSet<FlowContainer>();
		// The walk starts from the parents, so when one node contains the other, the result is the
		// outer node's parent, not the outer node.
		for (FlowContainer parent = first.getParent(); parent != null; parent = parent.getParent())
			ancestors.add(parent);
		for (FlowContainer parent = second.getParent(); parent != null; parent = parent.getParent()) {
			// The first ancestor of the second node that the first node shares is the nearest
			// common one.
			if (ancestors.contains(parent))
				return parent;
		}
		return null;
	}
}
