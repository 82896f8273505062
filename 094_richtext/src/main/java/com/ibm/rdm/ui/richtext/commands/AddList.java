package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Wraps a block in a new list.
 */
public class AddList extends MiniEdit {

    private EClass type;
	private FlowContainer block;
	private FlowContainer newList;

    /**
	 * Creates a new List
	 * 
	 * @param block - the block to wrap in the list
	 */
	public AddList(FlowContainer block, EClass typeOfList) {
        // can't split list on list or something else
        assert block instanceof BlockMixedContainer && !(block.getContainingBlock() instanceof ListItem);
		this.block = block;
		this.type = typeOfList;
	}

	public void apply() {
		// The list is created only on the first apply, so a redo after rollback puts the same list
		// and item back.
		if (newList == null)
		{
            // puts an empty list item in the list
			newList = (FlowContainer)RichtextFactory.eINSTANCE.create(type);
			FlowContainer item = RichtextFactory.eINSTANCE.createListItem();
			newList.getChildren().add(item);
		}
		// replace block with list
		List siblings = block.getParent().getChildren();
		int index = siblings.indexOf(block);
		siblings.remove(index);
        ListItem item = (ListItem) newList.getChildren().get(0);
        // add block into item and item/list into outline
		item.getChildren().add(block);
		siblings.add(index, newList);
	}

	public boolean canApply() {
		return true;
	}

	public void rollback() {
		// The list keeps the block in its item after rollback, and apply adds it back there again.
		List siblings = newList.getParent().getChildren();
		int index = siblings.indexOf(newList);
		siblings.remove(index);
		siblings.add(index, block);
	}
}
