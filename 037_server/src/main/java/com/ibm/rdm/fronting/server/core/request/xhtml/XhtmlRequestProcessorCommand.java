/*
 * Sends an incoming request body to the Validation service and puts that service's answer into
 * this command's response. execute posts the original body and Content-Type to the service's
 * request endpoint, with link processing on and a base URI. It then copies the returned status
 * code and entity into the response. Requests without an entity skip the call, and the
 * 'Request-URI' header is reset afterwards in every case. validate is empty, so all the work
 * happens in execute.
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
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

public class XhtmlRequestProcessorCommand extends RRSHttpCommandBase
{
    public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) throws Exception
    {    	
   	return new XhtmlRequestProcessorCommand(context, domainService);
   } 
    
   protected XhtmlRequestProcessorCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService)
   {
   	super(context, domainService);
   }
    
	protected void execute() throws Exception 
	{
   	// Remember the request URI so the 'Request-URI' header can be restored afterwards
    	String requestUri = RequestUtils.getRequestURI(httpContext.getRequest());
		// POST requests use a placeholder base URI
    	boolean requiresPlaceHolder = httpContext.getRequest().getRequestLine().getMethod().equals(HttpConstants.HttpMethod.POST.name());
    	// Only POST asks getBaseUri for the placeholder form; other methods, such as PUT, pass
    	// false.
    	String placeHolderRequestUri = RequestUtils.getBaseUri(httpContext, requiresPlaceHolder);
		try {
			// The access token and correlation id are read from the original request and passed to
			// the internal POST.
			IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
			OAuthAccessToken accessToken = internalExecutionService.getAccessTokenFromRequest(httpContext.getRequest());
			String correlationId = internalExecutionService.getCorrelationIdFromRequest(httpContext.getRequest());
			// Stays empty: no extra headers are added to the internal POST.
			Map<String, String> headers = new HashMap<String, String>();
			// Only requests that carry a body are forwarded. For any other request the response
			// stays as it was, and only the header reset in the finally block runs.
			if (httpContext.getRequest() instanceof HttpEntityEnclosingRequest) 
			{
				HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest) httpContext.getRequest();
				HttpEntity entity = httpEntityReq.getEntity();
				Header contentType = httpContext.getRequest().getFirstHeader("Content-Type");
				
				// With front-side URL F and service name V, this yields
				// "F/V/request?processLinks=true&baseUri=B", where B is the base URI computed
				// above, appended as is.
				String location = httpContext.getService(IConfig.class).getRDMFrontSideURL()
					+ "/"
					+ RRCConstants.Service.Validation.getName()
					+ "/"
					+ "request"
					+ "?"
					+ "processLinks"
					+ "="
					+ Boolean.toString(true)
					+ "&"
					+ "baseUri"
					+ "="
					+ placeHolderRequestUri
					  ;
	
				// The request entity's stream is handed over as the POST body, together with the
				// request's own Content-Type value.
				IInternalHttpServiceExecutionContext internalContext = internalExecutionService.createCommandContextForPost(
						accessToken, 
						RRCConstants.Service.Validation,
						location,
						entity.getContent(), 
						contentType.getValue(),
						headers,
						correlationId);
				context.share(internalContext);
				HttpResponse requestResponse = internalExecutionService.doPost(internalContext, RRCConstants.Service.Validation);
				// The status is taken from the return value of doPost, while the body is read from
				// the internal context's response.
				httpContext.getResponse().setStatusCode(requestResponse.getStatusLine().getStatusCode());
				// The response receives the request's Content-Type header and the service's
				// entity, so the returned body is labelled with the type the client sent.
				HttpEntity stringEntity = internalContext.getResponse().getEntity();
				// Set the Header
				httpContext.getResponse().setHeader(contentType);
				// set the body
				httpContext.getResponse().setEntity(stringEntity);
			}
		} finally { // restore the original URI header
			// Runs even when the internal POST throws, and puts back the value read at the start
			// of execute.
			httpContext.getRequest().setHeader(new BasicHeader("Request-URI", requestUri));
		}
	}

	protected void validate() throws Exception 
	{
		// nothing to do
	}

}
