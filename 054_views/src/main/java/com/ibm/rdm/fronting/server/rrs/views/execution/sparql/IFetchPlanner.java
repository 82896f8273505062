package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.rql.expr.SelectExpr;

/**
 * Interface for planning the fetch of a resource based on a RQL query.
 */
public interface IFetchPlanner {

	/**
	 * Compute the fetch required for the query.
	 */
	void planFetch(SelectExpr select);

}
