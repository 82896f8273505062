/*
 * Applies the enabled rewrites to one RQL query in place and returns that same query object. Term
 * reordering is the only rewrite wired in.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.rql.optimisation;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.rql.expr.RqlQuery;

/**
 * Performs optimisations on an RQL query.
 */
public class RqlOptimiser {

	/**
	 * Static, so it is shared by all instances. While it is false, optimise returns the query
	 * unchanged.
	 */
	public static boolean termReorderingEnabled = false;
	
	private GenContext context;
	private RqlQuery	query;
	
	public RqlOptimiser(GenContext context, RqlQuery query) {
		this.context = context;
		this.query = query;
	}
	
	public RqlQuery optimise() {
		optimiseQuery();
		return query;
	}
	
	private void optimiseQuery() {
		if (termReorderingEnabled) {
			TermReorderingRqlOptimisation reorderingOp = new TermReorderingRqlOptimisation(context, query);
			reorderingOp.optimise();
		}
	}
}
