/*
 * Grid-view base shared by the grid executors. create picks the summary-link, full-link or
 * artifact executor from the view state. execute logs the view, asks the subclass for results
 * through executeGridViewRequest, and streams them with a ViewQueryResultsWriterExecutor.
 * executeWithCountAndFormatResults is the common query path: it wraps the row SPARQL with the
 * project clause and runs it. It then renames bindings to the view's names, runs a count query
 * when one is worth it, and aggregates both into ViewQueryResults.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class GridViewExecutor extends ViewExecutor {

	protected GridViewSparqlFactory sparqlFactory = new GridViewSparqlFactory();
	
	public GridViewExecutor(GridView view) {
		
		// With no domain service or context, baselineUrl and resourceContext stay null.
		this(null, null, view);
		
	}
	
	public GridViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context, GridView view) {
		
		super(domainService, context, view);
		
	}

	public static GridViewExecutor create(GridView view) {
		return create(null, null, view);
	}
	
	protected boolean isSummary() {
		return false;
	}
	
	public static GridViewExecutor create(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context, GridView view) {

		GridViewExecutor executor;
		GridViewState state = (GridViewState)view.getViewState();
		
		// Summary is tested first, so a state flagged both summary and full link gets the summary
		// executor; with neither flag the artifact executor is used.
		if(state.isSummaryLinkRequest())
			executor = new SummaryLinkGridViewExecutor(domainService, context, view);
		else if (state.isFullLinkRequest())
			executor = new FullLinkGridViewExecutor(domainService, context, view);
		else 
			executor = new ArtifactGridViewExecutor(domainService, context, view);
		
		return executor;
		
	}
	
	@Override
	public void execute(OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter)
	{
		execute(null, out, viewQueryResultsWriter);
	}

	
	@Override
	public void execute(GenContext parentContext, OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter) {

		// The base step logs the view before the subclass runs the query.
		super.execute(parentContext, out, viewQueryResultsWriter);

		GridViewState state = (GridViewState) view.getViewState();

		ViewQueryResults results = executeGridViewRequest(parentContext, out, state);

		ViewQueryResultsWriterExecutor viewQueryResultsWriterExecutor;

		viewQueryResultsWriterExecutor = new ViewQueryResultsWriterExecutor(results, state, out, viewQueryResultsWriter);

		try {
			viewQueryResultsWriterExecutor.execute();
		} catch (IOException e) {
			// Write failures are rethrown unchecked.
			throw new RuntimeException(Messages.GridViewExecutor_0 + e, e);
		}
	}

	protected abstract ViewQueryResults executeGridViewRequest(GenContext parentContext, OutputStream out, GridViewState state);

	protected ViewQueryResults executeWithCountAndFormatResults(GenContext genContext, List<Var> selectVars, String viewQuerySparql,
																String viewQuerySparqlWithoutSelect,
			GridViewState state, String joinName, boolean optional,
			boolean drillDown, boolean summary, boolean setContext) {
		
		QueryResults countResults = null;
		
		String sparqlWithProject = addProjectToViewQuery(optional, viewQuerySparql);
	
		debug("\n"+Messages.GridViewExecutor_2+QueryUtil.addLineNumbers(sparqlWithProject)+"\n"+Messages.GridViewExecutor_4);
		debug("Project context parameter set: "+setContext);
		QueryResults results = executeSparql(sparqlWithProject, setContext);
				
		// Renaming happens before aggregation, so the aggregated results carry the view's variable
		// names.
		mapBindingNames(selectVars, results);
		
		// The count is skipped only when it adds nothing: a first (or unnumbered) page holding
		// fewer rows than the page size is already the whole set. E.g. with size 25, page 1 with
		// 10 rows runs no count, while page 2 with 10 rows, or page 1 with exactly 25 rows, runs
		// it. A partial row result never runs a count, and a null size or result list counts as a
		// full page.
		boolean isFirstPage = state.getPage() == null || state.getPage().longValue() == 1L;
		boolean isFullPage = state.getSize() == null
								|| results.getResults() == null
								|| state.getSize().longValue() == results.getResults().size();		
		
		if (!results.getPartialResult() && (isFullPage || !isFirstPage)) {
			countResults = executeCount(state, viewQuerySparqlWithoutSelect, drillDown, summary, setContext);
		}
		
		return transformAndAggregate(genContext, joinName, countResults,
				results);
	}

	/**
	 * Gives an empty row list with count 0 without running any query.
	 */
	protected ViewQueryResults emptyResults() {
		QueryResults emptyResults = new QueryResults();
		emptyResults.setResults(new ArrayList<Result>());
		ViewQueryResults results = new ViewQueryResults(emptyResults);
		results.setCount(0L);
		return results;
		
	}

	private ViewQueryResults transformAndAggregate(GenContext genContext,
			String joinName, QueryResults countResults, QueryResults results) {


		// Uses the model set through setModel, which may differ from the view's model used when
		// generating SPARQL.
		GridViewResultAggregator aggregator = new GridViewResultAggregator(model, context, getTypeModel(), view.getViewState());
		
		return aggregator.aggregate(genContext, joinName, countResults,
				results, baselineUrl);

	}

	private QueryResults executeCount(GridViewState state,
			String viewQuerySparqlWithoutSelect, boolean drillDown, boolean summary, boolean setContext) {
		
		QueryResults countResults = null;
		
		// When counting is disabled, this returns null and the aggregator leaves the count unset.
		if(state.isCountEnabled()) {
			
			// The count SPARQL is built from the select-less variant and scoped by the resource
			// context.
			String countSparql = sparqlFactory.createCountViewQuerySparql(getResourceContext(), viewQuerySparqlWithoutSelect, drillDown, summary);
			debug("\n"+Messages.GridViewExecutor_3+QueryUtil.addLineNumbers(countSparql)+"\n"+Messages.GridViewExecutor_5);
			debug("Project context parameter set: "+setContext);
			countResults = executeSparql(countSparql, setContext);
		}
		
		return countResults;

	}

	private String addProjectToViewQuery(boolean optional,
			String viewQuerySparql) {
		
		return sparqlFactory.createArtifactViewQuerySparqlWithProject(optional, viewQuerySparql);
		
	}

	private void mapBindingNames(List<Var> selectVars, QueryResults rowResults) {
		List<Result> results = rowResults.getResults();
		if (results != null) {
			for (Result result : results) {
				for (Var var : selectVars) {
					// The generated variable name without its first character is looked up, e.g.
					// gen var ?v3 finds binding v3, which is then renamed to the view variable's
					// name; rows lacking it are left unchanged. Every select variable's value must
					// be a FieldValue.
					Binding binding = result.getBindingByName(((FieldValue) var.getValue()).getGenVar().substring(1));
					if (binding != null) {
						binding.setName(var.getName());
					}
				}
			}			
		}
	}
	
	/**
	 * Carries both generated queries and their contexts from generation to execution; its fields
	 * are package-visible and set directly.
	 */
	protected static class GeneratedSparql {
		GenContext genContext;
		String sparql;
		GenContext genContextWithoutSelect;
		String sparqlWithoutSelect;
		List<Var> selectVars;
		boolean partialResults;
		boolean hasLink;
	}



}
