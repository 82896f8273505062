/*
 * Accepts XHTML validation only through POST, while DELETE, GET, HEAD and PUT are answered with a
 * method-not-allowed error. A POST reads the processLinks and baseUri parameters from the request
 * parameter map. It then uses the last path segment of the request URI to pick the request or
 * response validation command. It runs that command through the command runner service taken from
 * the context and logs an error if it does not finish as Complete.
 */
package com.ibm.rdm.fronting.server.rrs.content.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.content.command.XhtmlRequestValidationCommand;
import com.ibm.rdm.fronting.server.rrs.content.command.XhtmlResponseValidationCommand;
import com.ibm.rdm.fronting.server.rrs.content.command.XhtmlValidationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationServiceInternal extends InternalDomainServiceBase {

	public static final String PROCESS_LINKS_PARAM_NAME = "processLinks";
	
	public static final String BASE_URI_PARAM_NAME = "baseUri";
	
	/**
	 * the last URI segment for request validation commands 
	 */
	public static final String VALIDATION_REQUEST_URI_SEGMENT = "request";
	
	/**
	 * the last URI segment for response validation commands 
	 */
	public static final String VALIDATION_RESPONSE_URI_SEGMENT = "response";
	
	private static final Log log = LogFactory.getLog(ValidationServiceInternal.class);

	
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)throws Exception {
		throw RRSException.newMethodNotAllowException();		
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		throw RRSException.newMethodNotAllowException();		
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		throw RRSException.newMethodNotAllowException();		
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// Each map value is cast to a String array, and only its first element is read.
		Map httpRequestParams = (Map)
				context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		
		// An absent parameter means false. Boolean.parseBoolean is true only for "true" in any
		// letter case, so values such as "1" or "yes" also give false.
		boolean processLinks = 
			httpRequestParams.get(PROCESS_LINKS_PARAM_NAME) != null 
				&& Boolean.parseBoolean(((String[])httpRequestParams.get(PROCESS_LINKS_PARAM_NAME))[0]);

		String requestUri = RequestUtils.getRequestURI(context.getRequest());
		// Dropping the query string makes ".../response?x=1" end in "response". String.split also
		// drops trailing empty strings, so ".../response/" still yields "response" as the last
		// segment.
		requestUri = requestUri.split("\\?")[0];
		String[] requestUriSegments = requestUri.split("/");
		String requestOrResponse = requestUriSegments[requestUriSegments.length - 1];

		String baseUri = httpRequestParams.get(BASE_URI_PARAM_NAME) == null 
				? null
				: ((String[])httpRequestParams.get(BASE_URI_PARAM_NAME))[0];
				
		// A base URI is required only when links are processed; otherwise baseUri may stay null
		// and is passed through as null.
		if (processLinks && baseUri == null)
			throw RRSException.newBadRequestException("missing param: " + BASE_URI_PARAM_NAME.toLowerCase());
				
		XhtmlValidationCommand xhtmlValidationCommand = null;

		// The segment is compared case-sensitively, and any value other than "response" or
		// "request" is rejected as method not allowed.
		if (VALIDATION_RESPONSE_URI_SEGMENT.equals(requestOrResponse))
			xhtmlValidationCommand = (XhtmlValidationCommand)XhtmlResponseValidationCommand.
				create(context, this, baseUri, processLinks);
		else if (VALIDATION_REQUEST_URI_SEGMENT.equals(requestOrResponse))
			xhtmlValidationCommand = (XhtmlValidationCommand)XhtmlRequestValidationCommand.
					create(context, this, baseUri, processLinks);
		else
			throw RRSException.newMethodNotAllowException();
		
		ICommandRunnerService commandRunnerService =
				context.getService(ICommandRunnerService.class);
		// A status other than Complete is only logged, so the method still returns normally to its
		// caller.
		IRRSCommandResult commandResult = commandRunnerService.runCommand(xhtmlValidationCommand);
		if(RRSCommandStatus.Complete != commandResult.getCommandStatus()){
			log.error(ServerMessages.Command_Not_Complete);
		}
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		
		throw RRSException.newMethodNotAllowException();		
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// No service info is provided for this service; null is returned for every URI.
		return null;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

}
