/*
 * Base for optimisations applied to every block of the query. optimise() starts at the root block
 * of the shared Where and visits each block before its children, depth-first.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Block;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Where;

/**
 * This optimisation is run on every block of the query recursively (depth-first).
 * 
 */
public abstract class RecursiveSparqlOptimisation extends SparqlOptimisation {

	protected RecursiveSparqlOptimisation(GenContext context, Where where) {
		super(context, where);
	}

	public void optimise() {
		optimiseBlocksRecursively(where.getBlock());
	}

	/**
	 * A block's child blocks are fetched only after the block itself has been optimised.
	 */
	public void optimiseBlocksRecursively(Block block) {
		optimise(block);
		for (Block childBlock : block.getChildBlocks()) {
			optimiseBlocksRecursively(childBlock);
		}
	}

	abstract public void optimise(Block block);

}
