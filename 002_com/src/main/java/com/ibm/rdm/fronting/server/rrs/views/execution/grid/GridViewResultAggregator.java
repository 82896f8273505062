/*
 * Builds the results of a grid view query from a row query and an optional count query. The
 * constructor stores the model, execution context, type model and view state, which aggregate
 * passes to the result transformers it creates for each call. aggregate wraps the row results in a
 * ViewQueryResults with a fixed list of ten transformers. It then copies the total count and the
 * timeout flag from the count query when one was supplied.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolutionTransformer;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.DirSuffixLinkDirTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.DrillDownLinkDirTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.FullObjectFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.ObjectTypeFilterTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic.LockDynamicFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic.ModuleDynamicFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic.OSLCDynamicFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic.PrimaryTextFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.dynamic.RevisionDynamicFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch.MultiValueFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;

import java.util.List;

public class GridViewResultAggregator {
	protected Model model;
	protected InternalHttpExecutionContext context;
	protected IViewExecutionTypeModel typeModel;
	protected ViewState viewState;
	
	public GridViewResultAggregator(Model model, InternalHttpExecutionContext context, IViewExecutionTypeModel typeModel, ViewState viewState) {
		this.model = model;
		this.context = context;
		this.typeModel = typeModel;
		this.viewState = viewState;
	}
	
	/**
	 * A null countResults leaves the count unset and the timeout flag false; rowResults is wrapped
	 * as is, and its own timeout state is not read here.
	 */
	public ViewQueryResults aggregate(GenContext genContext, View view, String joinName, QueryResults countResults, QueryResults rowResults, String baselineUrl) {
		// transform the result binding values
		ViewQueryResults results = new ViewQueryResults(rowResults, 
				new ViewQuerySolutionTransformer[] {
					FullObjectFetchTransformer.create(genContext, typeModel, viewState, baselineUrl),
					MultiValueFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl),	
					DrillDownLinkDirTransformer.create(),
					DirSuffixLinkDirTransformer.create(genContext),
					ModuleDynamicFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl),
					LockDynamicFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl),
					RevisionDynamicFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl),
					OSLCDynamicFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl),
					ObjectTypeFilterTransformer.create(genContext, typeModel, viewState, baselineUrl),
					PrimaryTextFetchTransformer.create(genContext, view, model, context, typeModel, viewState, baselineUrl)
				});
		
		// set the count if available
		if (countResults != null) {
			List<Result> countResultsList = countResults.getResults();
			// An empty or null result list leaves the count unset but still lets the timeout flag
			// be copied below.
			if(countResultsList != null && countResultsList.size() > 0) {
				Result countRes = countResultsList.get(0);
				// Only the first result row's binding named "count" is read.
				Binding countBinding = countRes.getBindingByName("count");
				Literal countLiteral = countBinding.getLiteral();
				// The literal's text is parsed as a decimal long, so content "42" gives a count of
				// 42; non-numeric content makes parseLong throw NumberFormatException, which
				// propagates out of aggregate.
				long count = Long.parseLong(countLiteral.getContent());
				results.setCount(count);		
			}
			
			// set timeout if available
			if(countResults.getTimeoutReached())
				results.setTimeoutReached(true);
		
		}
		return results;
	}	
	
}
