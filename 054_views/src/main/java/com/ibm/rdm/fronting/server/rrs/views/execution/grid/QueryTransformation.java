/*
 * Applies an ordered chain of query transformers, built once in the constructor, to a row query or
 * its SPARQL. Each transformer's output feeds the next, and the partial-results flag is gathered
 * from all of them. With a null context the chain is empty, so both transform methods return their
 * input unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.textsearch.NonPersistedTextSearchQueryTransformer;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.util.ArrayList;
import java.util.List;

public class QueryTransformation {

	private List<QueryTransformer> queryTransformers;

	private IInternalDomainService domainService;

	private IInternalHttpServiceExecutionContext context;

	private View view;

	/**
	 * Once set, it stays true for the life of this instance, across both transformQuery and
	 * transformSparql calls.
	 */
	private boolean partialResults;

	
	public QueryTransformation(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, View view) {
		this.context = context;
		this.domainService = domainService;
		this.view = view;
		this.queryTransformers = createQueryTransformers();
	}

	/**
	 * Only adds the text search transformer when there is an HTTP context to give it.
	 */
	public List<QueryTransformer> createQueryTransformers() {
		List<QueryTransformer> queryTransformers = new ArrayList<QueryTransformer>();
		
		if( context != null ) {
			queryTransformers.add(new NonPersistedTextSearchQueryTransformer(context, domainService, view));
		}
		
		// NOTE:  Add more query transformers here.
		
		return queryTransformers;
	}
	
	public RqlQuery transformQuery(RqlQuery rowQuery) throws NoResultsException {
		for(QueryTransformer queryTransformer : queryTransformers) {
			rowQuery = queryTransformer.transformQuery(rowQuery);
			// The flag is read after each transform, so a transformer that reports partial results
			// during its own call is counted.
			this.partialResults = partialResults || queryTransformer.isPartialResults();
		}
		return rowQuery;
	}
	
	public String transformSparql(String rowSparql) throws ViewExecutionException {
		for(QueryTransformer queryTransformer : queryTransformers) {
			rowSparql = queryTransformer.transformSparql(rowSparql);
			this.partialResults = partialResults || queryTransformer.isPartialResults();
		}
		return rowSparql;
	}

	public boolean isPartialResults() {
		return partialResults;
	}

	/**
	 * Cleans up every transformer even if earlier ones fail. The last failure is kept, with
	 * checked throwables wrapped, and rethrown at the end.
	 */
	public void cleanup() {
		RuntimeException runtimeException = null;
		for(QueryTransformer queryTransformer : queryTransformers) {
			try {
				queryTransformer.cleanup();
			} catch(Throwable t) {
				runtimeException = t instanceof RuntimeException ? ((RuntimeException)t) : new RuntimeException(t);
			}
		}
		if( runtimeException != null ) {
			throw runtimeException;
		}
	}



}
