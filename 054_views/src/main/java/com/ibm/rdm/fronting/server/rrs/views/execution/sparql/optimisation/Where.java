package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

/**
 * The part of the WHERE clause a block optimisation works on: its top block.
 */
public class Where {

	private final Block block;

	public Where(Terms terms) {
		// The block wraps the given Terms, so reordering through the block changes those Terms.
		this.block = new Block(terms);
	}

	public Block getBlock() {
		return block;
	}
}
