package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import org.apache.http.HttpResponse;

/**
 * This class is an implementation of a HEAD request for the RRS client API.
 * It forwards the request to the JFS, and proxies the content of the response from JFS back to the client
 */
public class RRSHeadRequest extends RRSRetrieveRequest {

	/**
	 * Same as GET, but sends a HEAD to the JFS, so there is no body to forward.
	 */
	protected RRSHeadRequest(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainsService) {
		super(httpContext, domainsService);
	}
	
	/**
	 * Create a new instance of RRSHeadRequest command.
	 * 
	 * @param httpContext - the http context for this request
	 * @param domainService - the domain service for this request
	 * @return a new RRSHeadRequest command object
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService){
		return new RRSHeadRequest(httpContext, domainService) ;
	}

	@Override
	protected HttpResponse doRetrieve(IRRSResourceMapping resourceMapping) throws Exception {
		return jfsServices.headResource(resourceMapping);
	}

	

}
