/*
 * Replaces a block container with a new node of another model class that keeps the same id and
 * takes over all its children, at the same index in the parent. The two nodes trade places on each
 * reapply, so rollback and redo are the same swap.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

public class ConvertNode extends MiniEdit {

	private FlowContainer originalNode;
	private FlowContainer newNode;
	private EClass convertTo;
	
	public ConvertNode(FlowContainer node, EClass newClass) {
		assert (node instanceof BlockMixedContainer);
		assert (node.eClass() != newClass);
		
		originalNode = node;
		convertTo = newClass;
	}
	
	@Override
	public void apply() {
		// Made only on the first apply; a later redo goes straight to reapply and reuses this
		// node.
		newNode = (FlowContainer)RichtextFactory.eINSTANCE.create(convertTo);
		newNode.setId(originalNode.getId());
		
		reapply();
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	public void reapply() {
		newNode.getChildren().addAll(originalNode.getChildren());
		
		FlowContainer parent = originalNode.getParent();
		List<FlowType> children = parent.getChildren();
		int index = children.indexOf(originalNode);
		children.remove(index);
		children.add(index, newNode);
		
		// swap so that the next reapply converts back
		FlowContainer temp = originalNode;
		originalNode = newNode;
		newNode = temp;
	}

	@Override
	public void rollback() {
		reapply();
	}

}
