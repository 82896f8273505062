/*
 * Chooses which command handles a view POST by reading the OSLC header and the execution flags of
 * the request. The create factory sends OSLC executions to OslcViewExecutionRequest, plain
 * executions to ViewExecutionRequest and all other plain posts to ViewCreateRequest. A null result
 * means the combination is unsupported, and ViewServiceInternal turns that into a forbidden error.
 * isExecutionRequest lets permission checks treat either kind of execution alike.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;

import java.util.Map;

public abstract class ViewPostRequest extends RRSPostRequest {
	private static final String EXECUTE_PARAM = "execute";
	
	protected ViewPostRequest(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		super(context, domainService);
	}
	
	/**
	 * Decision order: with an OSLC header, only an OSLC execution is accepted. Without the header,
	 * the OSLC execution flag is rejected. Otherwise "execute=true" selects execution and anything
	 * else selects creation.
	 */
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context,
			IInternalDomainService domainService) {
		
		boolean oslc = OslcViewExecutionRequest.hasValidOslcHeader(context);
		boolean oslcExecution = OslcViewExecutionRequest.isOslcExecutionRequest(context);
			
		if( oslc ) {
			if( oslcExecution ) {
				return OslcViewExecutionRequest.create(context, domainService);
			} else {
				//At the moment there is no creation flow supported for oslc post
				return null;
			}
		}
		else if( oslcExecution ){
			//rrs post does not support the oslc execution param
			return null;
		}
		else if( isRRSExecutionRequest(context)) {
			return ViewExecutionRequest.create(context, domainService);
		} else {
			return ViewCreateRequest.create(context, domainService);
		}
	}
	

	
	public static boolean isExecutionRequest(IInternalHttpServiceExecutionContext context) {
		
		if( isRRSExecutionRequest(context) ||
			OslcViewExecutionRequest.isOslcExecutionRequest(context) ) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Only the exact query value "true" counts, so "TRUE", "1" or a missing parameter all give
	 * false.
	 */
	private static boolean isRRSExecutionRequest(IInternalHttpServiceExecutionContext context) {
		Map<String, String> params = 
			RequestUtils.buildQueryParamsMap( RequestUtils.getRequestURI( context.getRequest()));
		
		String execute = params.get(EXECUTE_PARAM);
		return Boolean.TRUE.toString().equals(execute);
	}
}
