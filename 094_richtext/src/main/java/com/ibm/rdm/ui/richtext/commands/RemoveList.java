package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;

/**
 * Remove List Command: this class extends OutdentBlock so that it can
 * multi-outdent a list item.
 * 
 */
public class RemoveList extends OutdentBlock {

	public RemoveList(FlowContainer block) {
		super(block);
	}
	
	/**
	 * Unlike OutdentBlock, this allows items inside table data.
	 */
	@Override
	public boolean canApply() {
		if (item.getParent() != null &&
				item.getParent().getParent() != null) 
			return true;
		return false;
	}
}
