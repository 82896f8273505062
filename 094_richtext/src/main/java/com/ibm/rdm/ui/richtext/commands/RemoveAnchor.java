/*
 * Unwraps anchor containers around a run of leaves. For each leaf, the nearest enclosing anchor
 * below its block is found and replaced in its parent by the anchor's own children. canApply is
 * true only when at least one leaf lies inside an anchor. Afterwards the caret goes to endOffset
 * in the last leaf.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextPackage;

import java.util.List;

import org.eclipse.emf.common.notify.Notifier;

public class RemoveAnchor extends ChangeRecordingEdit {
	protected List<FlowLeaf> leaves;
	protected FlowLeaf begin;
	protected FlowLeaf end;
	protected int beginOffset;
	protected int endOffset;
	
	public RemoveAnchor(List<FlowLeaf> leaves, int so, int eo) {
		assert(leaves.size() > 0);
		this.leaves = leaves;
		beginOffset = so;
		endOffset = eo;
		begin = this.leaves.get(0);
		end = this.leaves.get(this.leaves.size() - 1);
	}
	
	public boolean canApply() {
		for (FlowLeaf leaf : leaves) {
			FlowContainer anchor = RemoveStyle.getStyleContainer(leaf, RichtextPackage.Literals.ANCHOR);
			if (anchor != null)
				return true;
		}
		return false;
	}

	protected void doIt() {
		for (FlowLeaf leaf : leaves) {
			findAndRemoveAnchor(leaf);
		}
		resultingLocation = new ModelLocation(end, endOffset);
	}

	/**
	 * given a leaf, finds the first anchor container and removes it from the
	 * model.
	 * 
	 * @param leaf
	 *            the starting point
	 */
	public static void findAndRemoveAnchor(FlowLeaf leaf) {
		FlowContainer anchor = RemoveStyle.getStyleContainer(leaf, RichtextPackage.Literals.ANCHOR);
		if (anchor != null)
			removeAnchor(anchor);
	}

	/**
	 * removes anchorContainer from the model
	 * 
	 * @param anchorContainer
	 */
	public static void removeAnchor(FlowContainer anchorContainer) {
		List<FlowType> list = anchorContainer.getParent().getChildren();

		int idx = list.indexOf(anchorContainer);

		// The children are inserted just after the anchor before it is removed, so idx still
		// points at the anchor. For an anchor at index 2 with children a and b, the list becomes
		// [.., anchor, a, b, ..] and then [.., a, b, ..].
		list.addAll(idx + 1, anchorContainer.getChildren());
		list.remove(idx);
	}

	protected Notifier getChangeTarget() {
		// Changes are recorded on the nearest container that holds both the first and the last
		// leaf's blocks.
		return RemoveRange.findCommonAncestor(begin.getContainingBlock(), end.getContainingBlock());
	}
}
