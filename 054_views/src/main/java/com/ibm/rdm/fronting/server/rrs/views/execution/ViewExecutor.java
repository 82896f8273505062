/*
 * Base for running a View as SPARQL queries. The constructor keeps the domain service, HTTP
 * context and view, builds a SparqlExecutor, and reads the baseline URL and resource context from
 * the request. Subclasses turn RQL queries into SPARQL with queryToSparql, which fills a
 * GenContext and runs a visitor from the shared static factory. They then run that text with
 * executeSparql against the model given to setModel. The base execute only logs the view, and
 * create picks the concrete grid executor.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.Paging;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.GridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.IRqlVisitorFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlRqlVisitor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.SparqlRqlVisitorFactory;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ViewExecutor {

	private static Log logger = LogFactory.getLog(ViewExecutor.class);


	protected static final boolean DEBUG = true;

	protected IInternalHttpServiceExecutionContext context;
	protected View view;
	protected SparqlExecutor sparqlExecutor;
	protected Model resultsModel;
	protected Resource resultSets;
	protected String baselineUrl;
	protected String resourceContext;
	protected Model model;
	protected IInternalDomainService domainService;
	protected boolean oslcQuery;
	
	/**
	 * Shared by every instance, so setSparqlRqlVisitorFactory swaps it for all executors at once;
	 * each create() call yields the visitor used for one conversion.
	 */
	private static IRqlVisitorFactory sparqlRqlVisitorFactory = new SparqlRqlVisitorFactory();

	public ViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context, View view) {
		this.domainService = domainService;
		this.context = context;
		this.view = view;
		sparqlExecutor = new SparqlExecutor(context);
		// getBaseline reads the context field, so this must follow the assignment above; with a
		// null context both baselineUrl and resourceContext stay null.
		baselineUrl = getBaseline();
		resourceContext = getResourceContext(context);
	}

	/**
	 * The view must be a GridView or the cast throws ClassCastException; GridViewExecutor.create
	 * then picks the subclass from the view state.
	 */
	public static ViewExecutor create(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context, View view) {
		return GridViewExecutor.create(domainService, context, (GridView) view);
	}

	public void execute(OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter)
	{
		execute(null, out, viewQueryResultsWriter);
	}
	
	public void execute(GenContext parentContext, OutputStream out, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter)
	{
		// The base step only logs the view as RDF/XML; overriding subclasses call it first and
		// then do the real work.
		debug("\n"+Messages.ViewExecutor_1 + view.toRdfXml()+"\n"+Messages.ViewExecutor_3);
	}

	protected QueryResults executeSparql(String sparql, boolean setContext) {
		long t1 = System.currentTimeMillis();
		// Runs against whatever model setModel stored, which is null if it was never called; the
		// elapsed milliseconds are logged and the results dumped before returning.
		QueryResults queryResults = sparqlExecutor.executeSparql(sparql, model, baselineUrl, setContext);
		long elapsed = System.currentTimeMillis() - t1;
		debug(Messages.ViewExecutor_4+elapsed+Messages.ViewExecutor_5);
		QueryUtil.dumpResults(queryResults);

		return queryResults;
	}

	protected GenContext createGenContext() {
		GenContext genContext = new GenContext(resourceContext);
		genContext.setMultiValueFetchEnabled(view.getViewState().isMultiValueFetchEnabled());
		return genContext;
	}
	/**
	 * The shorter overloads fill the gaps with a fresh GenContext, null params and paging, and
	 * generateWithOps set to true.
	 */
	protected String queryToSparql(RqlQuery query) {
		return queryToSparql(createGenContext(), query, null, null, true);
	}

	protected String queryToSparql(RqlQuery query, Params params) {
		return queryToSparql(createGenContext(), query, params, null, true);
	}

	protected String queryToSparql(GenContext genContext, RqlQuery query, Params params) {
		return queryToSparql(genContext, query, params, null, true);
	}

	protected String queryToSparql(GenContext genContext, RqlQuery query, Params params, Paging paging) {
		return queryToSparql(genContext, query, params, paging, true);
	}

	protected String queryToSparql(GenContext genContext, RqlQuery query, Params params, Paging paging, boolean generateWithOps) {
		long t1 = System.currentTimeMillis();

		// The passed GenContext is filled in place, so callers can read generated state such as
		// select variables from it afterwards; the view's own model is used here, not the field
		// set by setModel.
		genContext.setDomainService(domainService);
		genContext.setHttpContext(context);
		genContext.setModel(view.getModel());
		genContext.setQuery(query);
		genContext.setPaging(paging);
		genContext.setParams(params);
		genContext.setGenerateWithOps(generateWithOps);
		// A new visitor from the static factory walks the query, and the string form of its result
		// is the SPARQL text.
		String sparql = query.accept(genContext, sparqlRqlVisitorFactory.create()).toString();

		if (logger.isDebugEnabled()) {
			long latency = System.currentTimeMillis() - t1;
			logger.debug("Converting RQL query to SPARQL took " + latency + "ms");
		}
		return sparql;
	}

	protected IViewExecutionTypeModel getTypeModel() {
		// Builds a new visitor only to read its type model, so a replacement factory must return
		// SparqlRqlVisitor instances or this cast fails.
		return ((SparqlRqlVisitor) sparqlRqlVisitorFactory.create()).getTypeModel();
	}

	protected String getBaseline() {
		if (context == null) {
			return null;
		}
		// Takes the baseline query parameter from the request URI, e.g. ...?baseline=b1 yields
		// "b1"; when the parameter is absent, Map.get returns null.
		Map<String,String>params = 
			RequestUtils.buildQueryParamsMap(RequestUtils.getRequestURI(context.getRequest()));
		return params.get("baseline");
	}

	public static String getResourceContext(IInternalHttpServiceExecutionContext context) {
		if (context != null && context.getRequest() != null) {
			return RequestUtils.getResourceContext(context.getRequest());
		}
		return null;
	}

	protected String getResourceContext() {
		return resourceContext;
	}

	/**
	 * Replaces the value derived in the constructor; later createGenContext calls pass the new
	 * value on.
	 */
	public void setResourceContext(String resourceContext) {
		this.resourceContext = resourceContext;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public static void setSparqlRqlVisitorFactory(IRqlVisitorFactory factory) {
		sparqlRqlVisitorFactory = factory;
	}

	public boolean isOslcQuery() {
		return oslcQuery;
	}

	public void setOslcQuery(boolean oslcQuery) {
		this.oslcQuery = oslcQuery;
	}

	/**
	 * Every message gets the same fixed prefix and is written only at debug level.
	 */
	protected void debug(String msg) {
		logger.debug("CRRRS4100I  "+msg);
	}
}
