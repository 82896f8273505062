/*
 * Holds the generation context and the query's Where clause that optimisation subclasses work on.
 * Both are set once at construction, and the recursive traversal reads its root block from where.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.optimisations;

import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.optimisation.Where;

public abstract class SparqlOptimisation implements ISparqlOptimisation {

	protected GenContext context;
	protected Where where;

	protected SparqlOptimisation(GenContext context, Where where) {
		this.context = context;
		this.where = where;
	}

}
