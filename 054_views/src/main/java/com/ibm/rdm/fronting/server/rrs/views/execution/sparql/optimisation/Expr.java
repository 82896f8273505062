package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation;

/**
 * An element of a block of the WHERE clause: a term (triple or filter) or a nested block.
 */
public interface Expr {

	/**
	 * @return the element's place in its block, counted from 1
	 */
	public int getPosition();
}
