package com.ibm.rdm.fronting.server.services.calm.internal;

import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.FakeRequest;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.SelectExpr;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and runs a grid view in two stages: first the module's items, then their properties in
 * chunks. The view is loaded once, when the object is constructed.
 */
public class MaterializedViewExecutor {

	
	public static final String R1 = "R1";
	/**
	 * Caps the number of item URIs per data query. For 120 items the loop runs three queries of
	 * 50, 50 and 20.
	 */
	private static final int CHUNK_SIZE = 50;
	private GridView view;
	private String moduleUrl;
	private final CoreParams context;

	public MaterializedViewExecutor(String viewUrl, CoreParams context) {

		//If we are passed a URI to a CMV, we should load from and execute the corresponding SMV
		if( OSLC20ContentHandler.isMaterializedViewURI(viewUrl)) {
			// A CMV URI is swapped for its SMV URI before anything is loaded, so the view and its
			// module come from the SMV.
			viewUrl = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(viewUrl).toString();			
		}
	
		// This must be set before loadView, because the view lookup reads the configuration URI
		// from context.
		this.context = context; 
		loadView(viewUrl);
	}

	private void loadView(String viewUrl) {
		RestParams restParams = new RestParams();
		context.copy(restParams).setURI(viewUrl);
		Model viewResourceModel = getViewResourceAsModel(viewUrl);
		view = (GridView) GridView.create(viewResourceModel);
		ViewState viewState = new GridViewState(viewResourceModel);
		view.setViewState(viewState);
		// A view without a module statement makes getModule throw a NullPointerException. A
		// missing view model fails earlier, in getViewResourceAsModel.
		moduleUrl = getModule(view);
	}

	private String getModule(View view) {
		Model viewModel = view.getModel();
		Property viewsOwningModuleProperty = viewModel.createProperty(RRS30.NS, "module");
		Resource viewResource = viewModel.getResource(view.getResource().getURI());
		Statement moduleStatement = viewResource.getProperty(viewsOwningModuleProperty);
		return moduleStatement.getResource().toString();
	}

	/*
	 * To execute the view in two stages: (1) get list of module items in the
	 * requested module, (2) using those ids from 1, fetch requested
	 * properties.
	 * 
	 * New will duplicate the view and set with new parameters then execute. Old
	 * view will not be modified.
	 */
	public ViewQueryResults executeToRetrieveStructure() {
		// Copies the loaded view's model so that the view held by this object keeps its own state
		// and select clause.
		GridView structureView = new GridView(view.getModel());
		ViewState viewState = structureView.getViewState();
		viewState.setCountEnabled(false);
		viewState.setReuseEnabled(true);
		viewState.setExtrinsicReuseEnabled(view.getDisplayBaseProperties());
		// With fetch large on, the structure query would pull more data per row than the R1 URIs
		// this stage needs.
		viewState.setFetchLargeEnabled(false); // fetch large needs to always be false to keep
											// performance flat.
		viewState.setFullObjectEnabled(false);
		// Only R1 is selected, so each solution contributes nothing but its object URL.
		setSelectFields(structureView, Arrays.asList(new String[] { R1 }));
		addModuleConstraint(structureView, moduleUrl);

		return executeView(structureView);
	}

	/*
	 * Execute chunks of data and append them together. Note: memory is an issue here so would be good to remove
	 * this once it has been appended once.
	 * @param maxResults, can be null. Set to indicate max results that should be returned from the Structure Query. 
	 */
	public ViewQueryResults executeToRetrieveData(List<String> selectFields, ViewQueryResults structureResults, Integer maxResults) {
		// Join the results of execution to get data back.
		List<String> filteredModuleItems = Lists.newArrayList();
		Iterator<ViewQuerySolution> viewSolutionIterator = structureResults.iterator();
		int n = 0;
		// n is only incremented while maxResults is non-null, so a null maxResults means no limit.
		// A maxResults of 0 or less yields empty results.
		while( viewSolutionIterator != null && viewSolutionIterator.hasNext() && (maxResults == null || n++ < maxResults)){
			ViewQuerySolution currentViewSolution = viewSolutionIterator.next();
			filteredModuleItems.add(currentViewSolution.getObjectUrl());
			
		}
		ViewQueryResults viewResults;
		// With no items, no data query runs, since an empty "in" list would give malformed RQL.
		if (filteredModuleItems.size() > 0) {
			viewResults = executeInChunksToRetrieveData(selectFields,
					filteredModuleItems);
		} else {
			viewResults = ViewQueryResults.emptyResults();
		}
		return viewResults;
	}

	private ViewQueryResults executeInChunksToRetrieveData(
			List<String> selectFields, List<String> inList) {
		ViewQueryResults results = ViewQueryResults.emptyResults();

		DataViewBuilder dataViewBuilder = new DataViewBuilder();
		int inListSize = inList.size();
		for (int i = 0; i < inListSize; i = i + CHUNK_SIZE) {
			// subList is a view onto inList. The last chunk is trimmed to the remaining size.
			List<String> inChunk = inList.subList(i, Math.min(i + CHUNK_SIZE, 	inListSize));
			GridView view = dataViewBuilder.createDataView(moduleUrl,
					selectFields, inChunk);

			ViewQueryResults res = executeView(view);
			// Every chunk is appended to one result, so all rows are held in memory at once.
			results.append(res);
		}

		return results;
	}

	private Model getViewResourceAsModel(String requestURI) {
		IStorageService storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		Model model = null;
		try {
			// requestURI is the conceptUri of the view
			String vvcRevision = InternalHttpExecutionContext.getVersion(context.getConfigurationUri(), requestURI);
			StorageParams params = new StorageParams();
			params.setURI(vvcRevision); // Sets the base uri
			params.setConceptUri(requestURI); // Sets the uri of the resource
											// being retrieved

			IServiceResponse response = storage.retrieveResource(params);
			model = (Model) response.getAdapter(Model.class);

		} catch (Exception e) {
			// On failure an internal server error is thrown, so loadView never gets a null model.
			throw RRSException.newInternalServerErrorException("Error Retrieving View: " + requestURI);
		}
		return model;
	}

	private void setSelectFields(GridView view, List<String> selectFields) {
		// With a null list the view keeps its existing select clause.
		if (selectFields != null) {
		SelectExpr selectExpr = new SelectExpr(view.getModel());
		List<FieldValue> fields = new ArrayList<FieldValue>();
		for (String field : selectFields) {
			FieldValue fv = new FieldValue(view.getModel());
			fv.setName(field);
			fields.add(fv);
		}
		selectExpr.setFields(fields);
		view.getRowQuery().setSelect(selectExpr);
		}
	}

	private ViewQueryResults executeView(GridView view) {
		IViewExecutionService viewExecutionService = (IViewExecutionService) Activator.getInstance().getService(IViewExecutionService.class);
		RestParams params = context.init(new RestParams());
		// Always set the URI to the parsed request URI.
		params.setURI(context.internalGetParameter("parseduri").toString());

		// The view service is handed a synthetic request built from these params, not the caller's
		// live request.
		FakeContext fakeContext = FakeContext.fakeContext(params);
		fakeContext.setRequest(FakeRequest.create(params));

		return viewExecutionService.createGridViewExecutor(fakeContext, view).executeGridViewRequest(view);
	}

	public static void addModuleConstraint(GridView gridView, String module) {
		Model gridModel = gridView.getModel();

		WhereExpr where = gridView.getRowQuery().getWhere();
		Op moduleOp = new GenericOp(gridModel);
		// This is the constraint R1.<module> = <moduleUrl>, which keeps rows to items of the given
		// module.
		moduleOp.setE1(new FieldValue(gridModel, R1, "<" + RRMModules.module.getURI() + ">"));//$NON-NLS-1$
		moduleOp.setOp("="); //$NON-NLS-1$
		moduleOp.setE2("<" + module + ">"); //$NON-NLS-1$
		where.addOp(moduleOp);
	}

	private static class DataViewBuilder {
		private final static String MODULE_FIELD = "R1.<" + RRMModules.module
				+ ">";

		public GridView createDataView(String module, List<String> selectFields,
				List<String> inList) {
			GridView view = new GridView();

			ViewState viewState = new GridViewState(view.getModel());
			view.setViewState(viewState);
			viewState.setCountEnabled(false);
			viewState.setReuseEnabled(true);
			viewState.setExtrinsicReuseEnabled(view
					.getDisplayBaseProperties());
			// Unlike the structure view, this view fetches large values, because here the selected
			// properties are wanted.
			viewState.setFetchLargeEnabled(true);
			viewState.setFullObjectEnabled(false);

			// Set the select and where clause on this new view.
			Model viewModel = view.getModel();

			ViewNs.setPrefixes(viewModel);
			String rowQuery = createRowQuery(module, selectFields, inList);
			// The prefixes set just above must be on the model before parsing, because the query
			// text may use prefixed names.
			RqlQuery rowQueryExpr = RqlQuery.parse(viewModel, rowQuery);
			view.setRowQuery(rowQueryExpr);

			// Set some properties on the new view
			view.setTitle("");//$NON-NLS-1$
			view.setDescription(""); //$NON-NLS-1$
			view.setOfType("GridView");//$NON-NLS-1$
			view.setScope("public");//$NON-NLS-1$
			return view;
		}

		/**
		 * Builds RQL text of the form "select a, b\nwhere R1 in <u1>, <u2>and R1.<module> =
		 * <m>\n". selectFields must not be null.
		 */
		private String createRowQuery(String module, List<String> selectFields,
				List<String> inList) {
			StringBuilder rowQuery = new StringBuilder();
			rowQuery.append("select ");
			int n = 0;
			for (String selectField : selectFields) {
				if (n++ > 0) {
					rowQuery.append(", ");
				}
				rowQuery.append(selectField);
			}
			rowQuery.append("\n");
			String where = createWhere(module, inList);
			rowQuery.append(where);
			rowQuery.append("\n");
			return rowQuery.toString();
		}

		private String createWhere(String module, List<String> inList) {
			StringBuilder where = new StringBuilder();
			where.append("where R1 in ");
			String binding;
			for (int i = 0; i < inList.size(); i++) {
				if (i > 0)
					where.append(", ");
				binding = inList.get(i);
				where.append("<").append(binding).append(">");
			}
			where.append("and ").append(MODULE_FIELD).append(" = <")
					.append(module).append(">");
			return where.toString();
		}
	}

}
