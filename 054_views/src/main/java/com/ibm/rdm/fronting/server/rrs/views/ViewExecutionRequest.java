/*
 * Executes a view and writes its query results into the response as an Atom feed, for requests
 * without a valid OSLC header. Execute picks a view id from the request path. With no id, the view
 * RDF comes from the request body. With an id, the saved view is first fetched by an ordinary GET,
 * and its response body is used. Either way the RDF is parsed into a View, request URI query
 * parameters are attached, and executeView runs it into a buffer before setting the entity and
 * status line. Subclasses change the output format by overriding getViewQueryResultsWriter.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorRegistry;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.atom.ViewQueryResultsFeedWriter;
import com.ibm.rdm.fronting.server.rrs.views.validation.ViewValidator;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;

public class ViewExecutionRequest extends ViewPostRequest 
{
	private static Log logger = LogFactory.getLog(ViewExecutionRequest.class);

	protected ViewExecutionRequest( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
        super( context, domainService );
    }

    public static IRRSServiceCommand create( IInternalHttpServiceExecutionContext context, IInternalDomainService domainService )
    {
    	// if the client specified an OSLC protocol version then this post is not matched here
    	// because that means they expect OSLC version 2 protocol to be used for the query
    	boolean oslcHeader = OslcViewExecutionRequest.hasValidOslcHeader(context);
    	if (oslcHeader)
    	{
    		return null;
    	}
    	else
    	{
            return new ViewExecutionRequest( context, domainService );
    	}
    }
    
    /**
     * The base post validation runs before the view validator that is registered for the RRS view
     * class.
     */
    @Override
    protected void validate() throws Exception 
    {
        super.validate();
        
        IValidatorRegistry validatorRegistry = context.getService(IValidatorRegistry.class);
        ViewValidator viewValidator = (ViewValidator)validatorRegistry.getResourceValidator(RRS30.viewClass);        
        viewValidator.validateView(httpContext);
    }	
    
    @Override
    protected void execute() throws Exception 
    {
    	long t1 = System.currentTimeMillis();
    	
    	IInternalHttpServiceExecutionContext context = jfsServices.getContext();
    	
    	// A null id means the view is sent inline in the post body. A path ending right after the
    	// views prefix yields an empty id, which still takes the persisted branch.
    	String viewId = getViewId(context);
    	if (viewId == null)
    	{
    		executeInlineView(context);
    	}
    	else
    	{
    		executePersistedView(context, viewId);
    	}

		if (logger.isDebugEnabled())
		{
			long latency = System.currentTimeMillis() - t1;
			logger.debug(NLS.bind("CRRRS4100I  View execution of ''{0}'' took: {1}ms", viewId==null?"inline view":viewId, latency));
		}
    }

	private void executeInlineView( IInternalHttpServiceExecutionContext context ) throws Exception 
	{
		// The cast assumes the request carries a body, which holds for a post matched by this
		// command.
		BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest) context.getRequest();
		executeView( context, request.getEntity().getContent() );
	}

	/**
	 * If the saved-view GET does not return 200, that GET's response is left in place as the
	 * result and no view is executed.
	 */
	private void executePersistedView( IInternalHttpServiceExecutionContext context, String viewId ) throws Exception 
	{
		// first do a regular GET on the saved view
		RRSGetRequest.create(context, domainService).call();
		
		HttpResponse response = context.getResponse();
		if (200 == response.getStatusLine().getStatusCode())
		{
			executeView(context, response.getEntity().getContent());
		}
	}

	private void executeView(IInternalHttpServiceExecutionContext context,
			InputStream is) throws Exception {
		byte[] bytes = StreamUtil.toBytes(is);
		View view = createView(bytes);
		
		// take the query parameters from the request URI
		Map<String, String[]> paramsMap = RequestUtils.getQueryParameterMapFromUrl(RequestUtils.getRequestURI(context.getRequest()));
		// Query parameters from the URI are bound against the view's own model, so the view's
		// query can use them during execution.
		Params params = new Params(view.getModel(), paramsMap);
		view.addParams(params);

		executeView(context, view);
	}
    
	private View createView(byte[] bytes) throws Exception
    {
    	// The view RDF is decoded as UTF-8, and viewStr.getBytes("UTF8") below re-encodes it as
    	// UTF-8.
    	String viewStr = new String(bytes, "UTF8");
    	
		String viewUrl = getResourceUriPath(httpContext);
		String id = getUriPathIdentifier(httpContext);
		if (id == null)
		{
			// When making an ad-hoc view execution request the 
			// path won't be the root resource URI, so a dummy
			// value is appended.
			viewUrl = viewUrl + "/dummy";
		}
    	// The view text passes through RdfXmlConv.replaceAbout with viewUrl before parsing, and
    	// parsing also uses viewUrl, so both steps work against the same URL.
    	viewStr = RdfXmlConv.replaceAbout(viewStr, viewUrl);

		Model model = RdfXmlConv.getInstance(viewUrl, "").toModel(new ByteArrayInputStream(viewStr.getBytes("UTF8")));    	
        return View.create(model);
    }
	    
	protected void executeView(IInternalHttpServiceExecutionContext context, View view) throws Exception
	{
		HttpResponse response = context.getResponse();
		
		try {
			// Results are buffered in full before the entity is set, so a failure part way through
			// never leaves a partial body in the response.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
            
            ViewExecutor viewExecutor = ViewExecutor.create(domainService, context, view);
            // remember if this was an OSLC query
            viewExecutor.setOslcQuery(OslcViewExecutionRequest.isOslcExecutionRequest(context));

            ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter = getViewQueryResultsWriter( view);
			viewExecutor.execute(bos, viewQueryResultsWriter );
			
            bos.close();
			
			HttpEntity responseEntity = new ByteArrayEntity(bos.toByteArray()); 
			
		    response.setEntity(responseEntity);
		    response.setHeader( "Content-Type", HttpContentTypes.AtomXml.getMimeType() + ";" + "charset" + "=" + CharSet.Utf8.toString()  );

		    // A reason from the writer takes priority; otherwise the reason phrase of the current
		    // status line is kept.
		    String reason = viewQueryResultsWriter.getReason();
		    
		    if( reason == null  && response.getStatusLine() != null ){
		    	reason = response.getStatusLine().getReasonPhrase();
		    }
		    
		    // 206 signals that the writer produced only part of the results; otherwise the status
		    // is 200.
		    int statusCode = viewQueryResultsWriter.getPartialResult() ? 206 : 200;
		    ProtocolVersion protocol = new ProtocolVersion("https", 1, 1);
		    StatusLine statusLine = new BasicStatusLine(protocol, statusCode, reason);
		    response.setStatusLine(statusLine);
		    
		} catch (Throwable th) {
			if (th.getCause() instanceof  UnexpectedResponseException && 401 == 
				(((UnexpectedResponseException)th.getCause()).getResponse().getStatusLine().getStatusCode()))
			{
				// an unauthorized response from a foreign repository is rethrown as is
				throw (UnexpectedResponseException)th.getCause();
			}
			th.printStackTrace();
			// A failure while building the error entity, such as a null message, is ignored so
			// that the 500 status and the original error still go out.
			try {
			response.setEntity(new StringEntity(th.getMessage(), CharSet.Utf8.toString()));
			} catch(Exception e){}
			response.setStatusCode(500);
			throw new RuntimeException(th);
		}
	}

	/**
	 * Default writer for Atom feed output; the request URI is passed in so the writer can refer
	 * back to the request.
	 */
	protected ViewQueryResultsWriterExecutor.ViewQueryResultsWriter getViewQueryResultsWriter(View view) 
	{
        String requestUri = (context==null) ? null : RequestUtils.getRequestURI(httpContext.getRequest());
        return new ViewQueryResultsFeedWriter(requestUri);
	}
	
	private String getViewId( IInternalHttpServiceExecutionContext context ) throws Exception
	{
		HttpRequest request = context.getRequest();
		String requestURI = RequestUtils.getRequestURI( request );
	    URL requestUriAsURL = new URL(requestURI);
	
		// the view id is whatever follows the views service name in the path
		String path = requestUriAsURL.getPath();
		String prefix = RRCConstants.Service.Views.getName() + "/";
		int idx = path.indexOf(prefix);
		if (idx >= 0)
		{
			// Everything after the views service name and a slash becomes the id. If that name
			// were V, the path /a/V/42 would give 42, and /a/V/42/x would give 42/x.
			return path.substring(idx + prefix.length());
		}
		else
		{
			return null;
		}
	}
}
