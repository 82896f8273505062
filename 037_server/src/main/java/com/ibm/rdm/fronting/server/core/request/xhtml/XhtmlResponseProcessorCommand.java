/*
 * Sends a response body to the Validation service's response endpoint with link processing on. It
 * then replaces this command's response status, Content-Type and body with the service's result.
 * The base URI is the one passed to create or, when none was given, the request URI. As in the
 * request processor, the 'Request-URI' header is reset in a finally block, and validate does
 * nothing.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class XhtmlResponseProcessorCommand extends RRSHttpCommandBase
{
	/**
	 * Fixed at construction. A null value makes execute use the request URI as the base.
	 */
	private final String baseUri;
	
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
   {
		// Without an explicit base, execute falls back to the request URI.
		return new XhtmlResponseProcessorCommand(context, domainService, null);
   } 
    
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String baseUri)
   {
		return new XhtmlResponseProcessorCommand(context, domainService, baseUri);
   } 
	    
	protected XhtmlResponseProcessorCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService, String baseUri)
	{
		super(context, domainService);
		this.baseUri = baseUri;
	}
	
	protected void execute() throws Exception 
	{
		// Returns early only when both are missing: no buffered response body and no Jena model
		// stored in the context. A model on its own is enough to continue.
		if (!(httpContext.getBufferedContentProvider().hasResponseBody()) && context.getObject(IInternalHttpServiceExecutionContext.JENA_MODEL) == null)
		{
			// nothing to process without a response body or a Jena model
			return; 
		}
		
		// Remember the request URI so the 'Request-URI' header can be restored afterwards
        String requestUri = RequestUtils.getRequestURI(httpContext.getRequest());
		try {
			IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
			OAuthAccessToken accessToken = internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest());
			String correlationId = internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest());
			// Stays empty: no extra headers are added to the internal POST.
			Map<String, String> headers = new HashMap<String, String>();
			// The body is read from the response entity and sent with the response's own
			// Content-Type.
			InputStream content = httpContext.getResponse().getEntity().getContent();
			Header contentType = httpContext.getResponse().getFirstHeader("Content-Type");
			
			// For example, with front-side URL F, service name V, no base given and request URI R,
			// this yields "F/V/response?processLinks=true&baseUri=R".
			String location = httpContext.getService(IConfig.class).getRDMFrontSideURL()
				+ "/"
				+ RRCConstants.Service.Validation.getName()
				+ "/"
				+ "response"
				+ "?"
				+ "processLinks"
				+ "="
				+ Boolean.toString(true)
				+ "&"
				+ "baseUri"
				+ "="
				+ (baseUri != null ? baseUri:requestUri);
			
			IInternalHttpServiceExecutionContext internalContext = internalExecutionService.createCommandContextForPost(
					accessToken, 
					RRCConstants.Service.Validation,
					location,
					content, 
					contentType.getValue(),
					headers,
					correlationId);
			internalContext.share(context);
			HttpResponse requestResponse = internalExecutionService.doPost(internalContext, RRCConstants.Service.Validation);
			// The status is taken from the return value of doPost, while the entity comes from the
			// internal context's response.
			httpContext.getResponse().setStatusCode(requestResponse.getStatusLine().getStatusCode());
			HttpEntity stringEntity = internalContext.getResponse().getEntity();
			// Set the Header
			httpContext.getResponse().setHeader(contentType);
			// set the body
			httpContext.getResponse().setEntity(stringEntity);
		} finally { // restore the original URI header
			// Runs even when the internal POST throws, and restores the value read before the try.
			// The early return above happens before any header is touched, so it needs no reset.
			httpContext.getRequest().setHeader(new BasicHeader("Request-URI", requestUri));
		}
		
	}
	
	protected void validate() throws Exception 
	{
		// nothing to do
	}
}
