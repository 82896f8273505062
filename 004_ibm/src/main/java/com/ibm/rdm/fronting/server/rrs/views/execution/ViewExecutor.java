package com.ibm.rdm.fronting.server.rrs.views.execution;

import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IGridViewExecutor;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.FullArtifactGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.FullLinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.SummaryArtifactGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.SummaryLinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.QueryUtil;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.Param;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an abstract superclass for the appropriate view executors based on the view state. 
 * 
 */
public abstract class ViewExecutor implements ISparqlExecution, IGridViewExecutor{
	
	@SuppressWarnings("hiding")


	public static final String RESOURSE_FIELD_LETTER = "R";
	
	/** the field letter for the links table */
	public static final String LINK_FIELD_LETTER = "L";
	
	public static final String R1_FIELD = "R1";
	
	public static final String R2_FIELD = "R2";
	
	public static final String R1_LITERAL = "?R1";
	
	public static final String L1_FIELD = "L1";
	
	public static final String LinkDir_FIELD = "linkDir";
	
	public static final String LinkType_FIELD = "linkType";

	public static final String FIELD_URI_OPENER = "<";
	
	public static final String FIELD_URI_CLOSER = ">";
	
	public static final String BINDINGNAME_R1_resourceContext = "R1_resourceContext";
	
	
	public static final String BINDINGNAME_R1_component = "R1_component";
		
	public static final String UNMATCHABLE_LINK_TYPE = "http://com.ibm.rdm/unmatchable_link"; //$NON-NLS-1$
	
	public static final String RQL_DIR = "http://www.ibm.com/xmlns/rdm/rql/dir";
	
	//  **** Filed declarations ****
	protected static Log logger = LogFactory.getLog(ViewExecutor.class);   

	private final InternalHttpExecutionContext context;

	private final GridView gridView;	
	
	private final ViewPagingController pagingController;

	private final String resourceContext;

	private final String componentUri;
	/**
	 * 
	 * Is the given <code>fieldObject</code> a top level field, eg a 
	 * a field that has a selectFrom
	 */
	public static boolean isTopLevelFieldObject (String fieldObject){
		return R1_FIELD.equals(fieldObject)==true;
	}
	
	/**
	 * 
	 * Factory method 
	 * @param httpContext
	 * @param view
	 */
	public static ViewExecutor create(InternalHttpExecutionContext httpContext, View view){
		// The cast assumes every view passed here carries a GridViewState and is a GridView; any
		// other view type fails with ClassCastException before an executor is chosen.
		GridViewState viewState = (GridViewState)view.getViewState();
		// Checks run in this order, so a state reporting several request kinds resolves to the
		// first match; anything matching none falls through to the full artifact executor.
		if (viewState.isSummaryLinkRequest()){
			return  new SummaryLinkGridViewExecutor(httpContext, (GridView)view );
		}else if (viewState.isFullLinkRequest()){ 
			return new FullLinkGridViewExecutor(httpContext, (GridView)view);
		}else if (viewState.isSummaryArtifactRequest()){
			return new SummaryArtifactGridViewExecutor(httpContext, (GridView)view);
		}else{
			return  new FullArtifactGridViewExecutor(httpContext, (GridView)view );
		}
	}	
	
	/**
	 * 
	 * Factory method 
	 * 
	 * 
	 * @param view
	 */
	public static ViewExecutor create(View view){
		// With no HTTP context the executor has null resource context and component URI, and
		// executeSparql will reject every call with a bad request.
		return create(null, view);
	}
	/**
	 * 
	 * Get the resource context from the request of the given context,
	 * or null if there is no context or no request
	 * @param context
	 */
	public static String getResourceContext(InternalHttpExecutionContext context){

		if ((context == null) || (context.getRequest()==null) ) return null;
		return RequestUtils.getResourceContext(context.getRequest());

	}
	
	/**
	 * Constructor is protected; called from subclasses 
	 * 
	 * @param httpContext The request context; may be null.
	 * @param view
	 */
	protected ViewExecutor(InternalHttpExecutionContext httpContext, View view) {
		super();	
		context = httpContext;	
		gridView = (GridView) view; 
		
		// The paging controller receives this object before the subclass constructor has run, so
		// it must not call back into subclass state during its own construction.
		pagingController = new ViewPagingController(this);
		resourceContext=getResourceContext(httpContext);
		// Null when there is no HTTP context, matching the null resource context from
		// getResourceContext.
		componentUri=httpContext != null ? httpContext.getComponentUri() : null;
		
	}

	@Override
	public void execute(OutputStream stm, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter){		
		execute(null, stm, viewQueryResultsWriter);
	}
	/**
	 * 
	 * Call executeGridViewRequest to get data, then 
	 * convert data to xml and write to ouputstream
	 */
	public void execute(GenContext parentContext, OutputStream stm, ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter){
				
		if (logger.isDebugEnabled()){
			logger.debug("\n" + gridView.toRdfXml() + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
					"------------------------- View to execute END ---------------------------\n"); //$NON-NLS-1$
			if (pagingController.getPaging() != null) {
				logger.debug("View is paged: " + pagingController.getPaging()); //$NON-NLS-1$
			} else {
				logger.debug("View is not paged"); //$NON-NLS-1$
			}
		}
		

		GridViewState state = getViewState();

		// Results are fetched in full before any writing starts; the same stream is handed to the
		// subclass, which may write to it as well.
		ViewQueryResults queryResults = executeGridViewRequest(parentContext,stm);
		ViewQueryResultsWriterExecutor resultsExecutor = new ViewQueryResultsWriterExecutor(queryResults, state, stm, viewQueryResultsWriter);
		try {
			resultsExecutor.execute();
		} catch (IOException e) {
			// An IOException while writing is rethrown unchecked with the localized message
			// prefixed, so callers of execute see no checked exception.
			throw new RuntimeException(((Messages) RRSNLS.getNLS(Messages.class)).GridViewExecutor_0 + e, e); 	
		}
		
		
	}
	@Override
	public ViewQueryResults executeGridViewRequest() {
		// Null parent context and null stream; subclasses must tolerate a missing output stream on
		// this path, since the results are only returned.
		return executeGridViewRequest(null,null);

	}

	/**
	 * Execute the the sparql.
 	 * This is the code for the skeletal implementation.
	 *
	 *
	 */
	protected abstract ViewQueryResults executeGridViewRequest(GenContext parentContext, OutputStream outStream);
	

	/**
	 * Whether links are generated first; implemented by subclasses.
	 */
	protected abstract boolean genLinksFirst();

	/**
	 * Run a raw SPARQL query. The query will be executed, the results wrapped
	 * and returned.
	 * 
	 * @param sparql
	 *            sparql query
	 * @param setContext
	 *            whether to set the jena graph url.
	 * @param setConfiguration
	 *            whether to set the authentication realm and service mapping in the RRSSessionContext thread local
	 */
	public QueryResults executeSparql(String sparql, boolean setContext, boolean setConfiguration) {
		// Raw SPARQL needs the HTTP context for configuration and paging, so executors built
		// without one cannot run queries.
		if (context == null) {
			throw RRSException.newBadRequestException(((Messages) RRSNLS.getNLS(Messages.class)).SparqlExecutor_0); 
		}
		
		long exec_start = System.currentTimeMillis();
		
		// The context page size is passed to the query as its result limit.
		int sparqlLimit = context.getPageSize();

		if (logger.isDebugEnabled()) {
			logger.debug(context.getConfiguration());
		}	

		QueryResults queryResults = QueryUtil.runQueryAgainstJfs(context, sparql, setContext, setConfiguration, sparqlLimit);
				
		long exec_end = System.currentTimeMillis();
		// Wall-clock milliseconds around the query only, used solely for debug logging.
		long execTime = (exec_end - exec_start);
		if (logger.isDebugEnabled()){
			logger.debug("SPARQL execution took: " + execTime + "ms"); //$NON-NLS-1$ //$NON-NLS-2$
			QueryUtil.dumpResults(queryResults);
		}
		return queryResults;
	}

	protected  GridView getView() {
		return gridView;
	}

	protected  GridViewState getViewState(){
		return (GridViewState)gridView.getViewState();		
	}
	protected ViewPagingController getPagingController(){
		return pagingController;
	}
	protected InternalHttpExecutionContext getHttpExecutionContext(){
		
		return context;
	}
	protected String getResourceContext(){
		return resourceContext;
		
	}
	protected String getComponentUri(){
		return componentUri;
		
	}
	
	protected GenContext createGenContext(){
		GenContext genContext= new GenContext(getResourceContext(),getComponentUri());
		genContext.setMultiValueFetchEnabled(	getViewState().isMultiValueFetchEnabled());
		genContext.setFullObjectFetchEnabled( getViewState().isFullObjectEnabled());
		genContext.setFetchLargeEnabled(getViewState().isFetchLargeEnabled());
		return genContext;
	}
	/**
	 * 
	 * Set parameters onto a generation context. This is a convenient way to set common parameters.
	 * @param query to be executed in this context, required or will have no effect.
	 * @param generateWithOps flag to indicate if context is being used to generator an operation (set or clear) query. 
	 * Context is effected by this flag additional switches to skip join and where for operations like copyTo 
	 * @param isReuseEnabled 
	 * 
	 *
	 */
	protected void initGenContext(GenContext genContext,RqlQuery query,boolean generateWithOps, boolean isReuseEnabled){
		
		genContext.setHttpContext(context);
		// All settings are copied onto the given context; calling this again overwrites the
		// earlier values.
		genContext.setModel(gridView.getModel());
		genContext.setQuery(query); 
		genContext.setQueryController(pagingController);
		genContext.setParams(gridView.getParams());
		genContext.setGenerateWithOps(generateWithOps);
		genContext.setArtifactType(getViewState().getArtifactType());
		genContext.setReuseEnabled(isReuseEnabled);
		genContext.setExtrinsicReuseEnabled(getViewState().isExtrinsicReuseEnabled());
		// Asks the subclass, so the link-first ordering follows the concrete executor type rather
		// than the view state.
		genContext.setGenLinksFirst(genLinksFirst());
		// Must come after setParams, because the lookup reads the parameters just placed on the
		// context.
		boolean includeReviewComments = getValueOfBooleanParamFromGenContext(genContext, "includeReviewComments", Boolean.FALSE);
		genContext.setIncludeReviewComments(includeReviewComments);
		// Folders and modules are searched unless a parameter turns them off, while review
		// comments stay excluded unless requested.
		boolean includeFolders = getValueOfBooleanParamFromGenContext(genContext, "searchInFolders", Boolean.TRUE);
		genContext.setSearchInFolders(includeFolders);
		boolean includeModules = getValueOfBooleanParamFromGenContext(genContext, "searchInModules", Boolean.TRUE);
		genContext.setSearchInModules(includeModules);

	}

	private boolean getValueOfBooleanParamFromGenContext(
			GenContext genContext, String viewParam,
			boolean defaultValue) {
		Param includeCommentParam = genContext.getParam(viewParam);
		if (includeCommentParam != null)
		{
			// Boolean.valueOf is true only for a case-insensitive "true"; any other present value,
			// including an empty string, gives false rather than the default.
			return Boolean.valueOf(includeCommentParam.getValueAsString());
		}
		// The default applies only when the parameter is absent altogether.
		return defaultValue;
	}
}
