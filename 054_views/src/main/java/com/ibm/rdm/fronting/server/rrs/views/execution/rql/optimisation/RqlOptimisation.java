/*
 * Abstract base for query rewrites: each subclass receives the generation context and the RQL
 * query when constructed, and optimise changes that query in place.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.rql.optimisation;

import com.ibm.rdm.fronting.server.rrs.views.execution.Optimisation;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.rql.expr.RqlQuery;

public abstract class RqlOptimisation implements Optimisation {

	protected GenContext context;
	protected RqlQuery query;
	
	public RqlOptimisation(GenContext context, RqlQuery query) {
		this.context = context;
		this.query = query;
	}
	
	abstract public void optimise();
}
