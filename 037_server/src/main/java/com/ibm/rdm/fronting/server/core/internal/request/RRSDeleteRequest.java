package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

/**
 * This class is an implementation of a DELETE request for the RRS client API.
 * It forwards the request to the JFS, and proxies the content of the response from JFS back to the client
 * 
 */
public class RRSDeleteRequest extends RRSHttpCommandBase {


	protected RRSDeleteRequest(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService)  {
		super( httpContext, domainService);
	}

	
	/**
	 * Create a new instance of RRSDeleteRequest command.
	 * 
	 * @param httpContext - the http context for this request
	 * @param domainService - the domain service for this request
	 * @return a new RRSDeleteRequest command object
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService){
		// The factory hides the protected constructor.
		return new RRSDeleteRequest(httpContext, domainService) ;
	}
	
	@Override
	protected void execute() throws Exception {
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// the front-side request URI may contain query parameters; these are 
		// not part of the resource path to be deleted.
		requestURI = requestURI.split("\\?")[0];
		IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(requestURI);
		// The second argument is passed as true; its meaning is defined by IJFSServices.
		HttpResponse response = jfsServices.deleteResource(resourceMapping,true);
		try {
			if(response.getEntity()!=null){
				// The JFS response body is streamed to the client rather than copied.
				InputStream content = response.getEntity().getContent();
				BasicHttpEntity entity = new BasicHttpEntity();
				httpContext.getResponse().setEntity(entity);
				entity.setContent(content);
			}
		} finally {
			// Runs even if setting up the entity fails, so the JFS response is always finalized.
			jfsServices.finalizeResponse(response);
		}
		// The headers and status line are copied after finalizing, which reads only the header and
		// status objects.
		HttpClientUtil.setResponseHeaders(frontingServerResponse, response, requestURI);
		frontingServerResponse.setStatusLine(response.getStatusLine());
	}
	
	@Override
	protected void validate() throws Exception {
		// A DELETE has no body, so null is passed as the content bytes to the permission check.
		checkPermissions(jfsServices.getContext(),null);
	}


}
