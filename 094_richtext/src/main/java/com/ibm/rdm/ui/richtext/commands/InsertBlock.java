/*
 * Inserts a block entity into the container that holds the block at a location, splitting content
 * at the location's offset up to that container. The cursor then goes to offset 0 of the leaf the
 * new block's getFollowingLeafNode returns.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;

import org.eclipse.emf.common.notify.Notifier;

public class InsertBlock extends ChangeRecordingEdit {

	ModelLocation where;
	BlockEntity block;
	
	public InsertBlock(ModelLocation where, BlockEntity block) {
		this.where = where;
		this.block = block;
	}
	
	@Override
	protected void doIt() {
		
		FlowContainer blockContainer = where.model.getContainingBlock().getParent();

		// The block goes in at the index of the node split returns, so it lands just before that
		// node.
		FlowType result = where.model.split(where.offset, blockContainer);

		int index = blockContainer.getChildren().indexOf(result);
		
		blockContainer.getChildren().add(index, block);
		
	}

	@Override
	protected Notifier getChangeTarget() {
		
		FlowContainer container = where.model.getContainingBlock();
		return container.getParent();
		
	}

	@Override
	protected ModelLocation getResultingLocation() {
		return new ModelLocation(block.getFollowingLeafNode(true, true),0);
	}

	@Override
	public boolean canApply() {
		
		//allow all insertions
		return true;
		
	}
}
