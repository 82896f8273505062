/*
 * Plain holder for a copied block and two flags, set and read through paired accessors; it does no
 * checking, so getFullBlock returns null until setFullBlock is called.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowContainer;

public class CopyContents {

	private FlowContainer fullBlock;
	private boolean inSameBlock;
	private boolean hasIDs;
	
	public FlowContainer getFullBlock() {
		return fullBlock;
	}
	
	public boolean isIntraBlock() {
		return inSameBlock;
	}
	
	public void setFullBlock(FlowContainer block) {
		fullBlock = block;
	}
	
	public void setIntraBlock(boolean value) {
		inSameBlock = value;
	}
	
	public boolean hasIDs() {
		return hasIDs;
	}
	
	public void setHasIDs(boolean idsCopied) {
		hasIDs = idsCopied;
	}
}
