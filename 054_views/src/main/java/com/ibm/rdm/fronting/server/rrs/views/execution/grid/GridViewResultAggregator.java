/*
 * Wraps grid row results in a ViewQueryResults carrying four transformers (full-object fetch,
 * multi-value fetch, drill-down link direction and direction suffix). It then copies the total
 * count and the partial flag from the count query results.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.DirSuffixLinkDirTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.DrillDownLinkDirTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.FullObjectFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer.multifetch.MultiValueFetchTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;

import java.util.List;

public class GridViewResultAggregator {
	
	protected Model model;
	protected IInternalHttpServiceExecutionContext context;
	protected IViewExecutionTypeModel typeModel;
	protected ViewState viewState;
	
	public GridViewResultAggregator(Model model, IInternalHttpServiceExecutionContext context,
			IViewExecutionTypeModel typeModel, ViewState viewState) {
		
		this.model = model;
		this.context = context;
		this.typeModel = typeModel;
		this.viewState = viewState;

	}

	
	public ViewQueryResults aggregate(GenContext genContext, String joinName, QueryResults countResults,
			QueryResults rowResults, String baselineUrl) {

		// The transformers are built on each call from the constructor's state, the baseline URL
		// and the GenContext used for row generation.
		ViewQueryResults results = new ViewQueryResults(
				rowResults,
				FullObjectFetchTransformer.create(context, viewState, baselineUrl),
				MultiValueFetchTransformer.create(genContext, model, context, typeModel, viewState, baselineUrl),
				DrillDownLinkDirTransformer.create(),
				DirSuffixLinkDirTransformer.create(genContext));
		// With no count results, the count keeps whatever ViewQueryResults starts with; an empty
		// count list leaves it unset too.
		if (countResults != null) {
			List<Result> countResultsList = countResults.getResults();
			if (countResultsList != null && countResultsList.size() > 0) {
				// Only the first row's count binding is read, and its literal is parsed as a long,
				// e.g. "137" gives 137; a non-numeric literal throws NumberFormatException.
				Result countRes = countResultsList.get(0);
				Binding countBinding = countRes.getBindingByName("count");
				Literal countLiteral = countBinding.getLiteral();
				long count = Long.parseLong(countLiteral.getContent());
				results.setCount(count);
			}

			// A partial count marks the whole result partial, even when the rows themselves were
			// complete.
			if (countResults.getPartialResult()) {
				results.setPartialResult(true);
			}
		}

		return results;

	}

}
