/*
 * Handles the mail resource's HTTP methods. POST reads the request body as a message and hands it
 * to the ISendMailService found through the context, while GET relays the mailer resource from the
 * configured JFS server back to the caller. PUT and HEAD are rejected. A failed upstream call
 * surfaces as an UnexpectedResponseException carrying the upstream response.
 */
package com.ibm.rdm.fronting.server.services.mail.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.InputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * This service handles the work of talking to JFS 
 */
public class MailServiceInternal extends InternalDomainServiceBase
{

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		// Normalizes the path by dropping any query and ensuring a trailing slash, so "/mail?x=1"
		// becomes "/mail/".
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		if(requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		if(!requestURI.endsWith("/")){
			requestURI += "/";
		}
		// Reads the entire request body into one string, which is passed unchanged as the SMTP
		// message.
		String message = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest)frontingServerRequest).getEntity().getContent());
		ISendMailService sendMailService = context.getService(ISendMailService.class);
		// Calls the two-argument sendMail, which posts directly without the enablement check that
		// the waitForResult variant performs.
		HttpResponse sendMailResponse = sendMailService.sendMail(message, context);
		// Any status other than 200 becomes an exception, and a successful POST writes nothing to
		// the outgoing response here.
		if(HttpStatus.SC_OK != sendMailResponse.getStatusLine().getStatusCode()){
			throw new UnexpectedResponseException(sendMailResponse);
		}
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		// Sends the incoming request along to the mailer resource on the configured server.
		HttpResponse jfsResponse = httpClient.getResource(Config.getInstance().getJFSServerURL() + "/mailer", incomingFrontServerRequest);
		try {
			if(HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode()){
				// this block handles all cases where JFS returns a status code other than 200
				throw new UnexpectedResponseException(jfsResponse);
			}else{
				InputStream content = jfsResponse.getEntity().getContent();
				// On a 200 reply, the body, headers and status line are all copied from the
				// upstream response to the outgoing one.
				setResponseEntity(outgoingFrontServerResponse, content);
				HttpClientUtil.setResponseHeaders(outgoingFrontServerResponse, jfsResponse, requestURI);
				outgoingFrontServerResponse.setStatusLine(jfsResponse.getStatusLine());
			}
		}finally{
			// Runs both when the status check throws and when the copy succeeds, so the upstream
			// response is handed back to the client wrapper on both paths.
			if(jfsResponse != null)
				httpClient.finalizeResponse(jfsResponse);
		}
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		// PUT and HEAD are not supported for this resource.
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String resourceURI)
	{
		return RRCConstants.Service.Mail;
	}

	@Override
	public boolean requiresLicenseCheck()
	{
		// Requests to this service go through the license check.
		return true;
	}
}
