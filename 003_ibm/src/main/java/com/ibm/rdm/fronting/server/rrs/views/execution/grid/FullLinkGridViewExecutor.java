/*
 * Supplies the full-link variant of the link grid view by answering the hooks of
 * LinkGridViewExecutor: GridViewSparqlFactory builds the query text, the view state alone decides
 * reuse mode, and each GenContext gets its own derived-link retriever. GridViewExecutor.create
 * returns this class when the state asks for a full link request and not a summary link request.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid;

import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived.FullLinkGridViewExecutorDerivedLinkRetrieval;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived.IDerivedLinkRetrieval;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;

public class FullLinkGridViewExecutor extends LinkGridViewExecutor {

	public FullLinkGridViewExecutor(InternalHttpExecutionContext context, GridView view) {
		super(context, view);
	}
	
	@Override
	protected String createLinkViewQuerySparql(GenContext genContext, String linkSparql, String[] selectedObjects, String selectedLinkType, String selectedDirection) {
		// The static factory method receives the selected objects, link type and direction
		// unchanged and returns the query text the parent executor runs.
		return GridViewSparqlFactory.createFullLinkViewQuerySparql(genContext, linkSparql, selectedObjects, selectedLinkType, selectedDirection);
	}
	
	@Override
	protected boolean isReuseMode(GridViewState state) {
		// Reuse mode follows the state's reuse flag with no further condition.
		return state.isReuseEnabled();
	}
	
	@Override
	protected int linkDrillDownVarLevel() {
		// A constant level, whatever the view state holds.
		return 2;
	}

	@Override
	protected IDerivedLinkRetrieval createDerivedLinkRetrieval(GenContext genContext) {
		// A new retriever is returned on every call and is never null, so the derived-link step in
		// executeWithCountAndFormatResults is always reached for this executor outside compat
		// mode.
		return new FullLinkGridViewExecutorDerivedLinkRetrieval(genContext);
	}
}
