package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.List;

import org.eclipse.emf.common.notify.Notifier;

/**
 * Outdent Command: un-indents a flow container either by removing it from its parent if the
 * parent's parent doesn't accept it as a child, otherwise by adding it as an additional
 * child of the parent's parent.  This also supports cases where the flow container
 * is not at the edge of its parent (e.g. its neither the first nor the last) child,
 * and will split the parent as necessary.  
 * 
 */
public class OutdentBlock extends ChangeRecordingEdit {

	protected FlowContainer item;
	
	public OutdentBlock(FlowContainer block) {
		assert (block instanceof BlockMixedContainer || block instanceof ListItem);
		item = block;
	}

	/**
	 * Cells inside table data cannot be outdented.
	 */
	public boolean canApply() {
		if (item.getParent() != null &&
				item.getParent().getParent() != null && 
				TableUtil.getTableData(item) == null)
			return true;
		return false;
	}

	protected void doIt() 
	{
		FlowContainer parent = item.getParent();
		FlowContainer grandparent = parent.getParent();
		List<FlowType> pc = parent.getChildren();
		List<FlowType> ppc = grandparent.getChildren();

		int myIndex = pc.indexOf(item);
		int pIndex = ppc.indexOf(parent);
		int addAt = -1;
		// First child goes before the parent, last child goes after it; a middle child splits the
		// parent.
		if (myIndex == 0)
			addAt = pIndex;
		else if (myIndex == pc.size() - 1)
			addAt = pIndex + 1;
		else {
			addAt = pIndex + 1;
			// The new sibling has the parent's class and takes every child after the item, so the
			// parent keeps only the children before it.
			FlowContainer newParent = (FlowContainer)RichtextFactory.eINSTANCE.create(parent.eClass());
			ppc.add(addAt, newParent);
			
			// addAll moves these children out of the parent, since a model object has only one
			// container.
			newParent.getChildren().addAll(pc.subList(myIndex + 1, pc.size()));
		}
		if (grandparent.acceptsChild(item))
			ppc.add(addAt, item);
		else {
			// When the grandparent rejects the item, only its children are moved up and the item
			// itself is dropped.
			grandparent.adaptAndAdd(item.getChildren(), addAt);
			pc.remove(item);
		}
		// A parent left with no children is removed rather than kept as an empty container.
		if (pc.isEmpty())
			ppc.remove(parent);
	}

	/**
	 * Read before doIt runs, while the item still sits under the original grandparent.
	 */
	protected Notifier getChangeTarget() {
		return item.getParent().getParent();
	}
}
