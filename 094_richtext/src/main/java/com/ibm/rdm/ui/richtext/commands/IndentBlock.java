/*
 * Wraps a block in a new block quote placed at the block's old index in its parent, and undoes
 * that by putting the block back at the quote's index. canApply refuses any block for which
 * TableUtil finds table data.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.List;

public class IndentBlock extends MiniEdit {

	private FlowContainer block;
	private FlowContainer newBlock;

	public IndentBlock(FlowContainer block) {
		assert (block instanceof BlockMixedContainer);

		this.block = block;
	}

	@Override
	public void apply() {
		// Created once; a redo after rollback goes through reapply and reuses this quote.
		newBlock = RichtextFactory.eINSTANCE.createBlockQuote();
		reapply();
	}

	@Override
	public boolean canApply() {
		if (TableUtil.getTableData(block) == null) {
			return true;
		}
		return false;
	}

	@Override
	public void reapply() {
		List<FlowType> siblings = block.getParent().getChildren();
		int index = siblings.indexOf(block);

		siblings.remove(index);
		newBlock.getChildren().add(block);
		siblings.add(index, newBlock);
	}

	@Override
	public void rollback() {
		List<FlowType> siblings = newBlock.getParent().getChildren();
		int index = siblings.indexOf(newBlock);

		// Removing the quote first frees its slot, so the block returns to where it was.
		siblings.remove(index);
		siblings.add(index, block);
	}

}
