/*
 * Collects grid rows together with their links and hands them to a link-by-attribute processor. It
 * builds a grid view, a links view and, for generic link types only, a cross-project links view,
 * all from the request's REST parameters. The grid runs first, and the R1 artifact URIs it returns
 * become the selection for the link views. The processor then receives all three result sets in
 * one call.
 */
package com.ibm.rdm.fronting.server.rrs.importer.linkbyattribute.internal;

import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.importer.linkbyattribute.internal.processor.ILinkByAttributeProcessor;
import com.ibm.rdm.fronting.server.rrs.views.ViewExecutionRequest;

import java.util.Iterator;
import java.util.List;

public class LinkByAttributeViewExecutionRequest extends ViewExecutionRequest {
	
	
	/**
	 * Decides whether a cross-project links view is needed, and receives the three result sets
	 * once every query has run.
	 */
	private ILinkByAttributeProcessor processor;
	
	protected LinkByAttributeViewExecutionRequest(InternalHttpExecutionContext context, ILinkByAttributeProcessor processor) {
		super(context);
		this.processor = processor;
	}

	@Override
	protected void execute() throws Exception {
		
		View gridView = null;
		View linksView = null;
		View crossLinksView = null ;
		
		// Each view is built by its own builder instance created from the same REST parameters;
		// one builder is never reused for a second view.
		LinkByAttributeViewBuilder viewBuilder = new LinkByAttributeViewBuilder(context.getRestParams());
		gridView = viewBuilder.buildGridView();
		
		viewBuilder = new LinkByAttributeViewBuilder(context.getRestParams());
		linksView = viewBuilder.buildLinksView();
		
		// For non-generic link types crossLinksView stays null, and executeView then passes empty
		// cross-link results.
		if(processor.isGenericLinkType()){
			viewBuilder = new LinkByAttributeViewBuilder(context.getRestParams());
			crossLinksView = viewBuilder.buildCrossprojectLinksView(); 
		}

		executeView(getContext(),gridView,linksView,crossLinksView);
		
	}
	
	
	
	/**
	 * The grid results drive the rest: their R1 URIs select what the link queries cover, and each
	 * result set defaults to empty when its query does not run.
	 */
	protected void executeView( InternalHttpExecutionContext context, View gridView,View linksView,View crossLinksView){
		IViewExecutionService viewExecutionService = (IViewExecutionService) Activator.getInstance()
				.getService(IViewExecutionService.class);
		
		ViewQueryResults gridResults = viewExecutionService.createGridViewExecutor(context, (GridView) gridView)
				.executeGridViewRequest(gridView);
		
		List<String> uris=Lists.newArrayList();
		for (Iterator it = gridResults.iterator(); it.hasNext();) {
			ViewQuerySolution result = (ViewQuerySolution) it.next();
			// Assumes every grid solution binds R1 to a Binding carrying a URI.
			String resourceUri = ((Binding)result.get("R1")).getUri();
			uris.add(resourceUri);
		}
		// When the grid returns no rows the links query is skipped, and the processor gets these
		// empty results instead.
		ViewQueryResults linkResults = ViewQueryResults.emptyResults();
		if(uris!=null && uris.size() >0){
			GridViewState state = (GridViewState) linksView.getViewState();
			// Limits the links query to the grid's artifacts; grid rows for A and B give selected
			// objects [A, B].
			state.setSelectedObjects(uris.toArray(new String[0]));
			linkResults = viewExecutionService.createGridViewExecutor(context, (GridView) linksView)
					.executeGridViewRequest(linksView);
		}
		ViewQueryResults crossLinkResults = ViewQueryResults.emptyResults();
		if(crossLinksView!=null && uris!=null && uris.size() >0){
			GridViewState state = (GridViewState) crossLinksView.getViewState();
			state.setSelectedObjects(uris.toArray(new String[0]));
			crossLinkResults = viewExecutionService.createGridViewExecutor(context, (GridView) crossLinksView)
					.executeGridViewRequest(crossLinksView);
		}
		this.processor.execute(gridResults, linkResults, crossLinkResults);
	}
	
}
