package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * This class is an implementation of a GET request for the RRS client API.
 * It forwards the request to the JFS, and proxies the content of the response from JFS back to the client
 * 
 */
public class RRSGetRequest extends RRSRetrieveRequest implements IBatchableCommand {

	/**
	 * Only the JFS call differs from other retrieves; the forwarding is done in
	 * RRSRetrieveRequest.
	 */
	protected RRSGetRequest(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService) {
		super(httpContext, domainService);
	}
	
	/**
	 * Create a new instance of RRSGetRequest command.
	 * 
	 * @param httpContext - the http context for this request
	 * @param domainService - the domain service for this request
	 * @return a new RRSGetRequest command object
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService){
		return new RRSGetRequest(httpContext, domainService) ;
	}

	@Override
	protected HttpResponse doRetrieve(IRRSResourceMapping resourceMapping) throws Exception {
		return jfsServices.getResource(resourceMapping);
	}

	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		return this.httpContext;
	}

	@Override
	public List<IBatchableCommand> getSubCommands() {
		// No sub-commands; a fresh list is returned on each call.
		return new ArrayList<IBatchableCommand>();
	}

	@Override
	public void postExecute() throws Exception, IOException, UnsupportedEncodingException {
		// no-op
	}

	@Override
	public boolean preExecute() throws Exception, UnsupportedEncodingException {
		// no need to do anything here
		return true;
	}

	@Override
	public void validateBatch() throws Exception {
		// we don't have any batch specific validation (currently)
	}

}
