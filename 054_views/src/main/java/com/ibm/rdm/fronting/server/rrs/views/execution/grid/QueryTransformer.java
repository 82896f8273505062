/*
 * Base transformer whose hooks all pass input through unchanged; subclasses override them and may
 * set partialResults.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.rql.expr.RqlQuery;

public abstract class QueryTransformer {
	protected boolean partialResults;
	
	
	public RqlQuery transformQuery(RqlQuery query) throws NoResultsException {
		return query;
	}
	
	public String transformSparql(String rowSparql) throws ViewExecutionException {
		return rowSparql;
	}
	
	public void cleanup() {
	}

	public boolean isPartialResults() {
		return partialResults;
	}

}
