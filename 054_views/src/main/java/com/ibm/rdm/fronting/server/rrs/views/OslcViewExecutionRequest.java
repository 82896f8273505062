/*
 * Handles view execution requests that carry an OSLC-Core-Version header of 2.0 or higher by
 * turning the request's OSLC query parameters into an RQL grid view. The create factory admits a
 * request only when the header check passes. Execute then builds the view through OslcQueryToRql,
 * keeps that converter in a field, and hands the view to the inherited executeView, which calls
 * back into getViewQueryResultsWriter for an OSLC results writer. Paging comes from oslc.paging,
 * oslc.pageSize, pageno and page. The other view factories call the header and parameter checks
 * here to step aside for OSLC requests.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.oslc.OslcViewQueryResultsWriter;
import com.ibm.rdm.oslc.query.rql.OslcQueryToRql;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.eclipse.osgi.util.NLS;

public class OslcViewExecutionRequest extends ViewExecutionRequest
{
    // lowest OSLC-Core-Version header value accepted for OSLC query execution
    private static final double MINIMUM_SUPPORTED_OSLC_VERSION = 2.0;
    
	public static final String OSLC_PARAM_PREFIX = "oslc.";

	/**
	 * Page size used when paging is switched on but no oslc.pageSize value is given.
	 */
	private static final int DEFAULT_PAGE_SIZE = 25;

	private static final String OSLC_PAGING = "oslc.paging";
	
	private static final String OSLC_PAGE_SIZE = "oslc.pageSize";
	
	private static final String PAGE = "page";
	private static final String PAGENO = "pageno";
	
	private static final String BASE_URI = "baseUri";
	
    private static Log logger = LogFactory.getLog(OslcViewExecutionRequest.class);	

	/**
	 * Set only by the instance createViewFromOslcQuery, so execute must build the view before
	 * getViewQueryResultsWriter reads the mapped select parameters from it.
	 */
	private OslcQueryToRql oslcQueryToRql;

    protected OslcViewExecutionRequest( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
        super( context, domainService );
    }

    /**
     * Returning null means this command does not match, which leaves the request to another
     * factory.
     */
    public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
        boolean oslcHeader = hasValidOslcHeader( context );
        if ( oslcHeader)
        {
            return new OslcViewExecutionRequest( context, domainService );
        }
        return null;
    }

    /**
     * True as soon as any parameter key starts with "oslc.", for example "oslc.where" or
     * "oslc.select", whatever its value.
     */
    public static boolean isOslcExecutionRequest( IInternalHttpServiceExecutionContext context )
    {
		Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest());
		for (String key : params.keySet())
		{
			if (key.startsWith(OSLC_PARAM_PREFIX))
			{
				return true;
			}
		}
		return false;
	}

    
    public static boolean hasValidOslcHeader(IInternalHttpServiceExecutionContext context)
    {
    	// see if they are sending an OSLC core version header to define the protocol used for
    	// the query.  the header must be present and greater or equal to the minimum supported version
    	// we return 'true' if we see the header and it is in the right range, others 'false'
		Header oslcHeader = context.getRequest().getFirstHeader("OSLC-Core-Version");
    	if (oslcHeader != null)
    	{
    		String version = oslcHeader.getValue();
    		if (version != null)
    		{
    			// A non-numeric value such as "2.x" makes parseDouble throw NumberFormatException
    			// out of this check. "1.0" returns false and "2.0" returns true.
    			double versionNumber = Double.parseDouble(version);
    			if (versionNumber >= MINIMUM_SUPPORTED_OSLC_VERSION )
    				return true;
    		}
    	}
    	return false;
    }
    
    protected void validate() throws Exception 
    {
    }	
    
    protected void execute() throws Exception 
    {
    	long t1 = System.currentTimeMillis();
    	
    	IInternalHttpServiceExecutionContext context = jfsServices.getContext();
    	
    	// Building the view first also sets oslcQueryToRql, which the results writer lookup inside
    	// executeView depends on.
    	View view = createViewFromOslcQuery(context);
        executeView(context, view);

		if (logger.isDebugEnabled())
		{
			long latency = System.currentTimeMillis() - t1;
			logger.debug(NLS.bind("CRRRS4100I  View execution took: {1}ms", latency));
		}
    }
    
    protected ViewQueryResultsWriterExecutor.ViewQueryResultsWriter getViewQueryResultsWriter(View view) 
    {
        String requestUri = (context==null) ? null : RequestUtils.getRequestURI(httpContext.getRequest());
        GridView gridView = (GridView)view;
        RqlQuery oslcQuery = gridView.getRowQuery();
        oslcQuery.getSelect();
        // The writer is given the OSLC select names already mapped to internal property names, so
        // its output follows what the client selected.
        List<String> selectParams = oslcQueryToRql.getSelectParamsMappedToInternalProperties();
        return new OslcViewQueryResultsWriter(selectParams, requestUri);
    }
    
    private View createViewFromOslcQuery(IInternalHttpServiceExecutionContext context)
	{
		// determine base uri of model to be queried
    	String baseUrl = RequestUtils.getBaseUri(context, false);
    	boolean isQueryBaseUrl = true;
    	Map<String, String[]> params = RequestUtils.getParameterMap(context.getRequest());
    	// A non-empty baseUri parameter replaces the request-derived base URI with its first value
    	// and clears isQueryBaseUrl. An empty value array keeps the request's base URI.
    	if (params.containsKey(BASE_URI))
    	{
    		String[] baseUriParamValues = params.get(BASE_URI);
    		if (baseUriParamValues.length > 0)
    		{ 
    			baseUrl = baseUriParamValues[0];
    			isQueryBaseUrl = false;
    		}
    	}
    	
    	// build view
    	oslcQueryToRql = new OslcQueryToRql(params, baseUrl, isQueryBaseUrl);
    	return createViewFromOslcQuery(oslcQueryToRql);
	}

	/**
	 * Converts the OSLC query to RQL, then sizes the grid view's state from the paging parameters.
	 * The link direction defaults to outgoing, and no link query is set.
	 */
	public static View createViewFromOslcQuery(OslcQueryToRql oslcQuery)
    {
    	RqlQuery rowQuery = oslcQuery.toRql();
    	GridViewState state = new GridViewState(rowQuery.getModel());
    	
    	Map<String, String[]> params = oslcQuery.getParams();
		// pageno wins over page, and the page falls back to 1. With pageno=3 and page=7 the page
		// is 3; with neither it is 1.
		Long page = getLongParam(params, PAGENO);
		if (page == null)
		{
			page = getLongParam(params, PAGE);
		}
		if (page == null)
		{
			page = 1L;
		}
		
    	// With no oslc.paging and pageno=3, paging is on, so the size is 25 and the page is 3.
    	// With oslc.paging=false and no oslc.pageSize, neither size nor page is set.
    	if (isPagingEnabled(params))
    	{
    		state.setSize(Integer.valueOf(DEFAULT_PAGE_SIZE));
    		state.setPage(page);
    	}
    	
    	// An explicit page size always applies, even when oslc.paging=false, and it overrides the
    	// default. oslc.pageSize=10 with page=2 gives size 10, page 2.
    	Long pageSize = getLongParam(params, OSLC_PAGE_SIZE);
    	if (pageSize != null)
    	{
    		state.setSize(pageSize);
    		state.setPage(page);
    	}
    	
    	state.setDefaultLinkDir("out");
    	
    	return buildGridView(state, rowQuery, null);
    }

	/**
	 * Returns null when the parameter is absent or has no values. A non-numeric first value throws
	 * NumberFormatException.
	 */
	private static Long getLongParam(Map<String, String[]> params, String name)
	{
		String[] pageParam = params.get(name);
		if (pageParam != null && pageParam.length > 0)
		{
			return new Long(Long.parseLong(pageParam[0]));
		}
		return null;
	}

	/**
	 * With a null state the grid view gets a model of its own; otherwise it shares the state's
	 * model. The view namespace prefixes are set on that model before the fixed title, type and
	 * scope are added.
	 */
	private static GridView buildGridView(GridViewState state, RqlQuery rowQuery, RqlQuery linkQuery)
	{
		GridView gridView;
		if (state == null)
		{
			gridView = new GridView();
		}
		else
		{
			gridView = new GridView(state.getModel());
		}
		
		gridView.setViewState(state);
		Model viewModel = gridView.getModel();
		ViewNs.setPrefixes(viewModel);
		
		gridView.setTitle("OSLC View");
		gridView.setDescription("OSLC View");
		
		gridView.setOfType("GridView");
		gridView.setScope("public");
		
		gridView.setRowQuery(rowQuery);
		gridView.setLinkQuery(linkQuery);
		
		return gridView;
	}

	/**
	 * An explicit oslc.paging value decides on its own: "TRUE" in any case enables paging, and any
	 * other value disables it. Without oslc.paging, the presence of oslc.pageSize, page or pageno
	 * turns paging on.
	 */
	private static boolean isPagingEnabled(Map<String, String[]> params)
	{
		String[] paging = params.get(OSLC_PAGING);
		if (paging != null && paging.length > 0)
		{
			return "true".equalsIgnoreCase(paging[0]);
		}
		
		return anyParamSet(params, OSLC_PAGE_SIZE, PAGE, PAGENO);
	}

	/**
	 * A parameter whose value array is empty counts as unset.
	 */
	private static boolean anyParamSet(Map<String, String[]> params, String... ps)
	{
		for (String p : ps)
		{
			String[] values = params.get(p);
			if (values != null && values.length > 0)
			{
				return true;
			}
		}
		return false;
	}
}
