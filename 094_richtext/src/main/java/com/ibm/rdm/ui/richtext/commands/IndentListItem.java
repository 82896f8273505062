/*
 * Indents a list item one level: removes it from its list, then appends it to the sibling list
 * just before its old position, or, if that sibling is not a list, to a new list of the parent's
 * class placed at that position.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;

import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class IndentListItem extends ChangeRecordingEdit {
    private ListItem block;

	public IndentListItem(ListItem block) {
		this.block = block;
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	protected void doIt() {
		FlowContainer list = null;
		FlowContainer parent = block.getParent();
		List<FlowType> siblings = parent.getChildren();
		int index = siblings.indexOf(block);
		
		siblings.remove(index);

		// see if we can add us to a sibling's list
		if (index > 0) {
			// After the remove, index - 1 is the item's former preceding sibling; for example,
			// removing index 2 makes siblings.get(1) that neighbour.
			FlowType prevBlock = siblings.get(index - 1);
			if (prevBlock instanceof ListEntity) {
				list = (FlowContainer)prevBlock;
			}
		}
		
		// not so much? make our own
		if (null == list) {
			list = (FlowContainer)EcoreUtil.create(parent.eClass());
			siblings.add(index, list);
		}
			
		list.getChildren().add(block);		
	}

	@Override
	protected Notifier getChangeTarget() {
		return block.getParent();
	}
}
