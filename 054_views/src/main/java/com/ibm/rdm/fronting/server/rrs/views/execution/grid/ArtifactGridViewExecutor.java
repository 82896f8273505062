/*
 * Runs a plain artifact grid view. A QueryTransformation rewrites the row query, which is then
 * turned into two SPARQL strings: the full row query and a count variant that selects only R1 and
 * has no sort. Both go to executeWithCountAndFormatResults with join name R1. A transformation
 * that reported partial results marks the outcome with a reason, and NoResultsException yields an
 * empty result with count 0.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.SortExpr;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.io.OutputStream;
import java.util.Arrays;

public class ArtifactGridViewExecutor extends GridViewExecutor {
	
	private static final String TOO_MANY_RESULTS = "Too many results";
	
	public ArtifactGridViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context,
	                                GridView view) {
		super(domainService, context, view);
	}

	@Override
	public ViewQueryResults executeGridViewRequest(GenContext parentContext, OutputStream out, GridViewState state) {
		try {
			GridView gridView = (GridView) view;
			RqlQuery rowQuery = gridView.getRowQuery();
						
			GeneratedSparql sparql = generateSparql(gridView, rowQuery);
			// The project context parameter is set only when the generated query has no link.
			boolean setContext = !sparql.hasLink;
			ViewQueryResults vqr =  executeWithCountAndFormatResults(sparql.genContext, sparql.selectVars, sparql.sparql, 
					sparql.sparqlWithoutSelect,
					state, "R1", false, false, false, setContext);
			if(sparql.partialResults){
				vqr.setPartialResult(true);
				vqr.setReason(TOO_MANY_RESULTS);
			}
			
			return vqr;
		} catch (NoResultsException e) {
			return emptyResults();
		} catch (ViewExecutionException vee) {
			// Any other view execution failure is rethrown unchecked.
			throw new RuntimeException("Unrecognised view execution exception: " + vee, vee);
		}
	}
	
	private GeneratedSparql generateSparql(GridView gridView, RqlQuery rowQuery) throws ViewExecutionException {
		QueryTransformation searchTransformation = null;
		try {
			GeneratedSparql sparql = new GeneratedSparql();
			searchTransformation = new QueryTransformation(context, domainService, view);
			// Both SPARQL strings below are built from the transformed query, not from the one
			// passed in.
			rowQuery = searchTransformation.transformQuery(rowQuery);

			GenContext genContext = createGenContext();
			sparql.genContext = genContext;
			genContext.setHttpContext(context);
			String rowSparql = queryToSparql(genContext, rowQuery, gridView.getParams(), gridView.getPaging());
			// The select variables and the link flag are only known after generation, so they are
			// read from genContext here.
			sparql.selectVars = genContext.getSelectVars();
			sparql.hasLink = genContext.hasLink();

			// Multi-value fetch settings found during generation are written back to the view
			// state for later steps that read it.
			GridViewState gridViewState = (GridViewState) gridView.getViewState();
			gridViewState.setMultiValueToFetch(genContext.getMultiValueToFetch());
			gridViewState.setMultiValueFetchEnabled(genContext.isMultiValueFetchEnabled());

			//Generate a count query with only 1 field
			genContext = createGenContext();
			sparql.genContextWithoutSelect = genContext;
			genContext.setHttpContext(context);
			// The view's own query is edited in place, so its select and sort are saved here and
			// put back right after the count SPARQL is built; without that, the view would keep
			// the R1-only select.
			SelectExpr selectExpr = rowQuery.getSelect();
			SortExpr sort = rowQuery.getSort();
			SelectExpr selectR1Only = new SelectExpr(rowQuery.getModel());
			FieldValue r1Field = new FieldValue(rowQuery.getModel());
			r1Field.setObject("R1");
			selectR1Only.setFields(Arrays.asList(r1Field));
			rowQuery.setSelect(selectR1Only);
			rowQuery.setSort(null);
			// Set minUseCount to 0 for the count query
			genContext.setMinUseCount(0);

			String countSparql = queryToSparql(genContext, rowQuery, gridView.getParams(), gridView.getPaging());
			rowQuery.setSelect(selectExpr);
			rowQuery.setSort(sort);
			sparql.sparql = searchTransformation.transformSparql(rowSparql);
			sparql.sparqlWithoutSelect = searchTransformation.transformSparql(countSparql);

			// Read here, before the finally block runs cleanup.
			sparql.partialResults = searchTransformation.isPartialResults();
			return sparql;
		}
		finally {
			// Cleanup runs even when generation throws; the null check covers a failure in the
			// QueryTransformation constructor.
			if (searchTransformation != null) {
				searchTransformation.cleanup();
			}
		}
	}


}
