/*
 * Runs a grid view request and streams its formatted results. The create factory picks one of four
 * concrete executors from flags in the view state. execute lets the parent run first, has the
 * subclass produce results through executeGridViewRequest, and then writes them with
 * ViewQueryResultsWriterExecutor. Subclasses usually build their results through
 * executeWithCountAndFormatResults. It adds project and component clauses, rejects paging where
 * unsupported, and runs the query through a FilteredSparqlExecutor loaded by reflection. It then
 * renames bindings, runs a count query when needed, adds derived links and aggregates. The count
 * result is cached in a field, so repeated calls on one executor reuse the first count.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IGridViewExecutor;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.ISparqlExecution;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived.IDerivedLinkRetrieval;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.filter.FilteredSparqlExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.http.Header;

/**
 * Executes a grid view request in the context of a specific connection.
 */
public abstract class GridViewExecutor extends ViewExecutor implements IGridViewExecutor {
	
	/**
	 * Shared by all instances; transformAndAggregate uses it to time the aggregation step.
	 */
	private static Log perfLogger = PerfLog.getPerfLogger(GridViewExecutor.class);
	
	/**
	 * Builds the count query and the project and component clauses added to each view query.
	 */
	protected GridViewSparqlFactory sparqlFactory = new GridViewSparqlFactory();
	
	/**
	 * The query results corresponding to a count only query - initially just used for linkviews
	 */
	protected QueryResults countResults = null;
	
	/**
	 * Leaves the execution context null.
	 */
	public GridViewExecutor(GridView view) {
		this(null, view);
	}
	
	public GridViewExecutor(InternalHttpExecutionContext context, GridView view) {
		super(context, view);
	}
	
	/**
	 * Creates the executor with no execution context.
	 */
	public static GridViewExecutor create(GridView view) {
		return create(null, view);
	}
	
	/**
	 * Returns false here; a subclass can override it to report summary mode.
	 */
	protected boolean isSummary() {
		return false;
	}
	
	/**
	 * The flags are tested in a fixed order, so a state with both the summary-link and full-link
	 * flags gets a SummaryLinkGridViewExecutor. Any state with none of the three flags gets a
	 * FullArtifactGridViewExecutor.
	 */
	public static GridViewExecutor create(InternalHttpExecutionContext context, GridView view) {
        // The cast requires the view's state to be a GridViewState, otherwise a ClassCastException
        // is thrown.
        GridViewState state = (GridViewState) view.getViewState();
        GridViewExecutor viewExecutor = null;
        if (state.isSummaryLinkRequest()) {
            viewExecutor = new SummaryLinkGridViewExecutor(context, view);
        } else if (state.isFullLinkRequest()) {
            viewExecutor = new FullLinkGridViewExecutor(context, view);
        } else if (state.isSummaryArtifactRequest()) {
            viewExecutor = new SummaryArtifactGridViewExecutor(context, view);
        } else {
            viewExecutor = new FullArtifactGridViewExecutor(context, view);
        }
        return viewExecutor;
    }
	
    public void execute(OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter) {
        // A null parent context means the request is not nested in another generation context.
        execute(null, out, viewQueryResultsWriter);
    }
	
    public void execute(GenContext parentContext, OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter) {
        // The parent's execute runs before the grid query, and the query results are fully built
        // before anything is written to out.
        super.execute(parentContext, out, viewQueryResultsWriter);
        GridViewState state = (GridViewState) view.getViewState();
        ViewQueryResults results = executeGridViewRequest(parentContext, out, view);
        ViewQueryResultsWriterExecutor viewQueryResultsWriterExecutor = new ViewQueryResultsWriterExecutor(results, state, out, viewQueryResultsWriter);
        try {
            viewQueryResultsWriterExecutor.execute();
        } catch (IOException e) {
            // Write failures become unchecked exceptions with a localized message prefix, and the
            // original IOException is kept as the cause.
            throw new RuntimeException(((Messages) RRSNLS.getNLS(Messages.class)).GridViewExecutor_0 + e, e);
        }
    }

    public ViewQueryResults executeGridViewRequest(View view) {
        // Passes a null GenContext and a null stream, so the subclass must cope with both being
        // absent.
        return executeGridViewRequest(null, null, view);
    }
    
    
    /**
     * Returns true if the kind of view supports paging. If the kind of view
     * does not support paging, and paging has been specified, the request
     * is rejected with a method forbidden exception.
     */
    protected abstract boolean supportsPaging(GenContext genContext);
	
	/**
	 * Executes the the given viewQuerySparql and returns a ViewQueryResults object that includes the expected
	 * output of the view in either formatted or raw form, depending on the values specified in the GridViewState
	 */
	protected abstract ViewQueryResults executeGridViewRequest(GenContext genContext, OutputStream out, View view);

	/**
	 * Takes the view query with and without its SELECT, applies paging checks, runs it, optionally
	 * counts, adds derived links and aggregates. The local countResults stays null unless the
	 * count branch below runs.
	 */
	protected ViewQueryResults executeWithCountAndFormatResults(GenContext genContext, List<Var> selectVars, String viewQuerySparql, String viewQuerySparqlWithoutSelect, View view, String joinName, boolean optional, boolean drillDown, boolean summary, boolean setContext, boolean setConfiguration) {
		GridViewState state = (GridViewState) view.getViewState();
		
		QueryResults countResults = null;
		
		// The project clause is added first, then the component clause is added to that result.
		String sparqlWithProject = addProjectToViewQuery(optional, viewQuerySparql);
		sparqlWithProject = addComponentToViewQuery(sparqlWithProject);
		Header callerHeader = genContext.getHttpContext().getRequest().getFirstHeader("X-com-ibm-rdm-caller");
		// A caller header value of "x" yields the line "caller=x" in the debug text; with no
		// header the part is empty.
		String callerStr = (callerHeader == null) ? "" : "caller=" + callerHeader.getValue() + "\n"; //$NON-NLS-2$
		String projectContextStr = (setContext && (genContext.getResourceContext() != null)) ? "resourceContext=" + genContext.getResourceContext() + "\n" : ""; //$NON-NLS-2$
		debug("" + "\n" + ((Messages) RRSNLS.getNLS(Messages.class)).GridViewExecutor_2 + callerStr +  projectContextStr + QueryUtil.addLineNumbers(sparqlWithProject) + "\n" + ((Messages) RRSNLS.getNLS(Messages.class)).GridViewExecutor_4);
		debug("Project context parameter set: " + setContext);
		
		// Any one of size, page or minCount makes the request paged; for example, only minCount=5
		// still counts.
		boolean paging = (state.getSize() != null || state.getPage() != null || state.getMinCount() != null);
		
		// The check runs before any query, so an unsupported paged request runs no SPARQL at all.
		if (paging && (!supportsPaging(genContext)))
            throw RRSException.newMethodForbiddenException("Paging is not supported for this kind of view"); //$NON-NLS-1$
		
    	QueryResults results = executeSparqlWithSupportForAutopagedFilter(sparqlWithProject, setContext, setConfiguration, genContext);
    	// Columns must be renamed before aggregation, which reads bindings by the view variable
    	// names.
    	mapBindingNames(selectVars, results);

		boolean isFirstPage = (state.getPage() == null || state.getPage().longValue() == 1);
		// With size 25 and 10 rows on page 1, isFullPage is false and isFirstPage is true, so no
		// count runs. The same 10 rows on page 2 do trigger the count.
		boolean isFullPage = (state.getSize() == null || (results.getResults() == null) || (state.getSize().longValue() == results.getResults().size()));
    	
		// when paging, run a count query to get the total number of results unless this is a partly filled first page
		if (paging && !results.getTimeoutReached() && (isFullPage || (!isFirstPage))) {
				
			countResults = executeCount(genContext, state, viewQuerySparqlWithoutSelect, drillDown, summary, setContext, setConfiguration);
		}

		// for linkviews, add items to results if we're not executing in compat mode
		if (context.getRestParams().internalGetParameter("OSLC-Core-Version") == null
		        && context.getRequest().getFirstHeader("OSLC-Core-Version") == null ) {
		    IDerivedLinkRetrieval derivedLinkRetrieval = createDerivedLinkRetrieval(genContext);
			if (derivedLinkRetrieval != null) {
		        // Links are added either when the retriever asks for them or when LQE links were
		        // gathered while a global configuration is set.
		        if (derivedLinkRetrieval.shouldAddDerivedLinks(view) || (genContext.getLinksToSearchInLQE().size()>0 && context.getGlobalConfiguration() != null)) {
		            derivedLinkRetrieval.addDerivedLinks(view, results, derivedLinkRetrieval.retrieveDerivedLinks(view));
		        }
			}
		}

		// countResults may be null here when paging is off, the count was skipped or counting is
		// disabled.
		ViewQueryResults viewResults = transformAndAggregate(genContext, view, joinName, countResults, results);
		
		return viewResults;
	}

	/**
	 * We need to make sure we execute the sparql via the FilteredSparqlExecutor to support
	 * autopaged filterlets.
	 * 
	 * FilteredSparqlExecutor has a different constructor signature than
	 * ISparqlExecution.execute so this method needs to do all of the reflection
	 * nonsense.
	 */
	protected QueryResults executeSparqlWithSupportForAutopagedFilter(String sparql, boolean setContext, boolean setConfiguration, GenContext genContext) {
		// The configured class must be a FilteredSparqlExecutor with a public constructor taking
		// (ISparqlExecution, View, GenContext). This executor is passed as the ISparqlExecution.
		String filteredSparqlExecutor = Config.getInstance().getRDMViewFilteredSparqlExecutor();
		try {
			@SuppressWarnings("rawtypes")
			Class filteredSparqlExecutorClass = Class.forName(filteredSparqlExecutor);
			@SuppressWarnings({"unchecked", "rawtypes"})
			Constructor con = filteredSparqlExecutorClass.getConstructor(
				new Class[]{ISparqlExecution.class, View.class, GenContext.class});
			FilteredSparqlExecutor executor = (FilteredSparqlExecutor)con.newInstance(this, view, genContext);
			return executor.execute(sparql, setContext, setConfiguration);
		}
		
		catch(ClassNotFoundException cnfe) {
			// Class-loading and constructor failures are rethrown unchecked, so they reach the
			// caller as RuntimeExceptions.
			throw new RuntimeException(cnfe);
		}
		
		catch(NoSuchMethodException nsme) {
			throw new RuntimeException(nsme);
		}
		
		catch(IllegalAccessException iae) {
			throw new RuntimeException(iae);
		}
		
		catch(InstantiationException ie) {
			throw new RuntimeException(ie);
		}
		
		catch(InvocationTargetException ite) {
			// the cause of the exception should always be a runtime exception
			// (sort of like the diff between checked and unchecked exceptions
			// in a method signature)
			Throwable th = ite.getTargetException();
			// Runtime exceptions thrown inside the constructor are rethrown as they are, so
			// callers see the original type. Checked causes are wrapped.
			if(th instanceof RuntimeException) {
				throw (RuntimeException)th;	
			}
			
			throw new RuntimeException(th);			
		}
	}
	
	protected abstract IDerivedLinkRetrieval createDerivedLinkRetrieval(GenContext genContext);
	
	/**
	 * Gives an empty, non-null row list with a count of 0, so writers need no null handling.
	 */
	protected ViewQueryResults emptyResults() {
		QueryResults emptyResults = new QueryResults();
		emptyResults.setResults(new ArrayList<Result>());
		
		ViewQueryResults results = new ViewQueryResults(emptyResults);
		results.setCount(0L);
		return results;
	}
		
	/**
	 * Transforms the results of the view query, together with the count results, into the aggregated
	 * ViewQueryResults of the view, timing the work in the performance log.
	 */
	protected ViewQueryResults transformAndAggregate(GenContext genContext, View view, String joinName, QueryResults countResults, QueryResults results) {
        // Timing covers only the aggregation, not the query execution.
        PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "transformAndAggregate"); //$NON-NLS-1$
        perfLog.startTiming();
        GridViewResultAggregator aggregator = new GridViewResultAggregator(model, context, getTypeModel(), view.getViewState());
        ViewQueryResults vqr = aggregator.aggregate(genContext, view, joinName, countResults, results);
        perfLog.endTiming();
        return vqr;
    }
	

	private QueryResults executeCount(GenContext genContext, GridViewState state, String viewQuerySparqlWithoutSelect, boolean drillDown, boolean summary, boolean setContext, boolean setConfiguration) {
		// The count query runs at most once per executor while its result is non-null. When
		// counting is disabled the cached field is returned instead, which may be null.
		if (state.isCountEnabled() && (countResults == null)) {
			// The count query is built from the SELECT-less view query plus the drill-down and
			// summary flags.
			String countSparql = sparqlFactory.createCountViewQuerySparql(genContext, getResourceContext(), viewQuerySparqlWithoutSelect, drillDown, summary);
			String projectContextStr = (setContext && (genContext.getResourceContext() != null)) ? "resourceContext=" + genContext.getResourceContext() + "\n" : ""; //$NON-NLS-2$
			debug("\n" + projectContextStr + QueryUtil.addLineNumbers(countSparql) + "\n" + ((Messages) RRSNLS.getNLS(Messages.class)).GridViewExecutor_5); //$NON-NLS-1$
			debug("Project context parameter set: " + setContext);
			// Stores the result in the field, not a local, which is what makes later calls reuse
			// it.
			countResults = executeSparql(countSparql, setContext, setConfiguration);
		}
		
		return countResults;
	}	
	
	private String addProjectToViewQuery(boolean optional, String viewQuerySparql) {
		// The optional flag is forwarded to the factory along with the unchanged query text.
		return sparqlFactory.createArtifactViewQuerySparqlWithProject(optional,
				viewQuerySparql);
	}
	
	private String addComponentToViewQuery(String viewQuerySparql) {
		String viewQuerySparqlWithComponent = viewQuerySparql;
        // The factory's output is the only value returned.
        viewQuerySparqlWithComponent = sparqlFactory.createArtifactViewQuerySparqlWithComponent(viewQuerySparql);
		return viewQuerySparqlWithComponent;
	}

   /**
    * Renames each row's bindings from generated variable names to the view's variable names. A
    * null row list is left as it is.
    */
   private void mapBindingNames(List<Var> selectVars,  QueryResults rowResults) {
		List<Result> results = rowResults.getResults();
		if(results != null) {
			for(Result result : results){
				for (Var var : selectVars) {
					// The generated variable loses its first character before lookup, so "?a" is
					// looked up as "a". The cast requires each Var value to be a FieldValue.
					Binding binding = result.getBindingByName(((FieldValue) var.getValue()).getGenVar().substring(1));
					// Rows lacking that binding are skipped, so optional columns stay absent
					// rather than failing.
					if (binding!=null) {
					  binding.setName(var.getName());
					}
				}
			}
		}
   }

}
