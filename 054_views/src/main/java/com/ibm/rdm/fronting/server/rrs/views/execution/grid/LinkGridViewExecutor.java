/*
 * Runs a link grid view for the objects, link type and direction chosen in the view state. It
 * gives the link query the row query's select, generates SPARQL twice through generateSparql, and
 * wraps both texts with the subclass's createLinkViewQuerySparql. It then passes them, with the
 * first pass's context and select variables, to executeWithCountAndFormatResults. Subclasses
 * decide the query shape and the three link-ordering flags that createGenContext copies into each
 * new GenContext.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public abstract class LinkGridViewExecutor extends GridViewExecutor {

	public LinkGridViewExecutor(IInternalDomainService service,
			IInternalHttpServiceExecutionContext context, GridView view) {
		super(service, context, view);
	}
	
	@Override
	public ViewQueryResults executeGridViewRequest(GenContext parentGenContext, OutputStream out, GridViewState state) {
        GridView gridView = (GridView) view;
        
        String[] selectedObjects = state.getSelectedObjects();
        String  selectedLinkType = state.getSelectedLinkType();
        String  selectedDirection = state.getSelectedDirection();
        
        // A null selection is rejected here. An empty array is allowed, and the factory's
        // addUrlFilter then leaves the link WHERE without a URL filter.
        if( selectedObjects == null) {
        	throw new RuntimeException(Messages.GridViewExecutor_6);
	    } 
		
		RqlQuery rowQuery = gridView.getRowQuery();
		
		RqlQuery linkQuery = gridView.getLinkQuery();
		// Replaces the link query's select with the row query's, so the first generation pass uses
		// the row view's columns.
		linkQuery.setSelect(rowQuery.getSelect());
		
		
		GridViewExecutor.GeneratedSparql sparql = generateSparql(gridView, linkQuery);
		debug("\n"+Messages.GridViewExecutor_11+QueryUtil.addLineNumbers(sparql.sparql)+"\n"+Messages.GridViewExecutor_13); //$NON-NLS-2$
		
		List<Var> selectVars = sparql.selectVars;

		// Both texts get the same selection, link type and direction constraints, so the full
		// query and the R1-only query describe the same rows.
		String drillDownSparql = createLinkViewQuerySparql(sparql.sparql, selectedObjects, selectedLinkType, selectedDirection);
		String drillDownSparqlWithoutSelect = createLinkViewQuerySparql(sparql.sparqlWithoutSelect, selectedObjects, selectedLinkType, selectedDirection);
		
		debug("\n"+Messages.GridViewExecutor_15+QueryUtil.addLineNumbers(drillDownSparql)+"\n"+Messages.GridViewExecutor_17); //$NON-NLS-2$
		
	
		return executeWithCountAndFormatResults(sparql.genContext, selectVars, 
			drillDownSparql, drillDownSparqlWithoutSelect, state, "R1", true, true, isSummary(), false);
	}


	/**
	 * Runs queryToSparql twice with separate GenContexts: first with the current select, then with
	 * a select of R1 alone and a min use count of zero. The original select is put back after the
	 * second pass, so later users of linkQuery see the select from the first pass.
	 */
	private GeneratedSparql generateSparql(GridView gridView, RqlQuery linkQuery) {
		GeneratedSparql sparql = new GeneratedSparql();
		
		
		GenContext genContext = createGenContext();
		sparql.genContext = genContext;
		genContext.setHttpContext(this.context);

		sparql.sparql = queryToSparql( genContext, linkQuery, gridView.getParams() );
		sparql.selectVars = genContext.getSelectVars();
		
		//Second generation with the min use count set to zero
		genContext = createGenContext();
		sparql.genContextWithoutSelect = genContext;
		SelectExpr selectExpr = linkQuery.getSelect();
		// selectR1Only is set on linkQuery for the second pass only; the original select is
		// restored afterwards.
		SelectExpr selectR1Only = new SelectExpr(linkQuery.getModel());
		FieldValue r1Field = new FieldValue(linkQuery.getModel());
		r1Field.setObject("R1");
		selectR1Only.setFields(Arrays.asList(r1Field));
		linkQuery.setSelect(selectR1Only);
		genContext.setMinUseCount(0);
		sparql.sparqlWithoutSelect = queryToSparql(genContext, linkQuery, gridView.getParams());
		linkQuery.setSelect(selectExpr);
		
		return sparql;
	}
	
	protected abstract boolean isLinkSubjectFirst();
	protected abstract boolean isExplicitSubjectObjectFirst();
	protected abstract boolean isOptimiseLinkFromToEnabled();
	
	protected abstract String createLinkViewQuerySparql(String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection);

	
	/**
	 * Called once per pass in generateSparql. Settings such as the second pass's min use count
	 * therefore never reach the first pass's context, which is the one handed on for result
	 * formatting.
	 */
	@Override
	protected GenContext createGenContext() {
		GenContext genContext = new GenContext(null);
		genContext.setMultiValueFetchEnabled(true);
		genContext.setGenArtifact(false);
		genContext.setLinkSubjectFirst(isLinkSubjectFirst());
		genContext.setExplicitSubjectObjectFirst(isExplicitSubjectObjectFirst());
		genContext.setOptimiseLinkFromToEnabled(isOptimiseLinkFromToEnabled());
		genContext.setGenLinksFirst(true);
		return genContext;
	}
}
