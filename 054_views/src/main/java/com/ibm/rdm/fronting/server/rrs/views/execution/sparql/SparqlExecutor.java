package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

public class SparqlExecutor {
	
	private IInternalHttpServiceExecutionContext context;
	
	public SparqlExecutor(IInternalHttpServiceExecutionContext context) {
		super();
		this.context = context;
	}
	
	/**
	 * Runs the query against the model if one is given, otherwise against the JFS.
	 * @param sparql
	 * @param model
	 * @param baselineUrl
	 * @param setContext whether the owning context is added to the JFS query URL
	 */
	public QueryResults executeSparql(String sparql, Model model, String baselineUrl, boolean setContext) {
		// A given model always wins; the JFS is used only when there is no model and there is a
		// context.
		if (model == null && context != null) {
			
			return QueryUtil.runQueryAgainstJfs(context, sparql, baselineUrl, setContext);
			
		} else if (model != null) {
			
			return QueryUtil.runQueryAgainstModel(model, sparql);
			
		}
		
		throw new RuntimeException(Messages.SparqlExecutor_0);
		
	}

}
