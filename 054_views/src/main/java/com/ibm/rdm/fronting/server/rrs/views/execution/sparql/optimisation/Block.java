package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One block of the WHERE clause seen as a list of expressions: the terms of a {@link Terms}
 * block, in order. The parsed clause is flat (every OPTIONAL block is a Terms of its own in the
 * TermsList), so a block has no child blocks.
 */
public class Block implements Expr {

	private final Terms terms;

	public Block(Terms terms) {
		this.terms = terms;
	}

	/**
	 * The block's live list of terms: reordering this list reorders the block.
	 */
	@SuppressWarnings("unchecked")
	public List<Expr> getExprs() {
		// The unchecked cast makes no copy of its own; the Expr view stands for the Terms' list of
		// Term elements.
		return (List<Expr>) (List<?>) terms.getTerms();
	}

	/**
	 * Replaces the block's terms; the list holds the block's terms, only regrouped.
	 */
	public void setExprs(List<Expr> exprs) {
		List<Term> newTerms = new ArrayList<Term>(exprs.size());
		for (Expr expr : exprs) {
			// Each element must be a Term, or the cast throws ClassCastException. An empty list
			// leaves the block with no terms.
			newTerms.add((Term) expr);
		}
		terms.setTerms(newTerms);
	}

	public List<Block> getChildBlocks() {
		return Collections.emptyList();
	}

	/**
	 * A block built from a Terms is not nested in another block, so it stands first.
	 */
	public int getPosition() {
		return 1;
	}
}
