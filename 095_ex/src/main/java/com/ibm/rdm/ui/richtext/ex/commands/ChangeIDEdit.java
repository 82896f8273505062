/*
 * Reversible edit that sets a block's ID. apply swaps the stored ID with the block's current one,
 * so rollback just applies again. For example, a block with ID "a" and an edit holding "b" go to
 * "b", then back to "a".
 */
package com.ibm.rdm.ui.richtext.ex.commands;

import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;

public class ChangeIDEdit extends MiniEdit {

	BlockEntity blockEntity;
	String id;
	
	public ChangeIDEdit(BlockEntity blockEntity, String id) {
		this.blockEntity = blockEntity;
		this.id = id;
	}
	
	@Override
	public void apply() {
		String tmp = blockEntity.getId();
		blockEntity.setId(id);
		id = tmp;		
	}

	@Override
	public boolean canApply() {
		return true;
	}

	@Override
	public void rollback() {
		apply();
	}
}
