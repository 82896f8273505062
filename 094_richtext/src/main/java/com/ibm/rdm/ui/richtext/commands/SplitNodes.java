/*
 * Recorded edit that splits a node at an offset up to a stop container and records changes on that
 * container. It places the caret at the start of the first leaf after the split point, unless a
 * location is already set.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import org.eclipse.emf.ecore.EObject;

public class SplitNodes extends ChangeRecordingEdit {

	protected FlowType node;
	protected FlowType result;
	protected FlowContainer upto;
	protected int offset;

	public SplitNodes(FlowType node, int offset, FlowContainer stopAt) {
		this.node = node;
		this.offset = offset;
		this.upto = stopAt;
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	protected void doIt() {
		result = node.split(offset, upto);
	}

	@Override
	protected EObject getChangeTarget() {
		return upto;
	}

	@Override
	protected ModelLocation getResultingLocation() {
		if(resultingLocation != null)
			return resultingLocation;
		return new ModelLocation(result.getFollowingLeafNode(true, true), 0);
	}

}
