/*
 * Forwards a GET on a query-service URL to the JFS server and streams the JFS entity and status
 * into the fronting response. It then buffers and parses that response to capture the first
 * describe result. validate restricts the request URI to the configured JFS query URL prefix.
 * execute runs preExecute, the forwarding step and postExecute in that order, and it finalizes the
 * JFS response even when the status is rejected. As a batchable command it has no sub-commands,
 * and batch validation reuses validate.
 */
package com.ibm.rdm.fronting.server.services.requirements.internal;

import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HTTP;

public class DescribeRequest extends RRSGetRequest implements IBatchableCommand {

	/**
	 * Stays null unless the response is 200 and the parser returns a non-empty list, so
	 * getDescribeResult can return null.
	 */
	private DescribeResult describeResult;
	
	protected DescribeRequest(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		super(context, domainService);
	}

	@Override
	protected void execute() throws Exception {
		boolean shouldExecute = preExecute();		
		if( !shouldExecute )
			return;
		
		String requestURI =	RequestUtils.getRequestURI(frontingServerRequest);
		HttpResponse jfsGetResponse =  jfsServices.getJFSRequest(requestURI);
		try {
			if ( jfsGetResponse.getEntity() != null) {
				InputStream content = jfsGetResponse.getEntity().getContent();
				// A new entity wraps the JFS content stream so the body is passed through without
				// being read here; its length is copied from the JFS entity.
				BasicHttpEntity outEntity = new BasicHttpEntity();
				outEntity.setContentLength(jfsGetResponse.getEntity().getContentLength());
				if (jfsGetResponse.containsHeader(HTTP.CONTENT_TYPE)) {
					Header contentTypeHeader = jfsGetResponse.getFirstHeader(HTTP.CONTENT_TYPE);
					outEntity.setContentEncoding(contentTypeHeader);	
				}
				
				jfsServices.getContext().getResponse().setEntity(outEntity);
	            outEntity.setContent(content);
			}
			// Only 200 and 304 are passed through with the JFS headers and status line. Any other
			// status raises UnexpectedResponseException, and the entity already set on the
			// response stays there.
			if (HttpStatus.SC_OK == jfsGetResponse.getStatusLine().getStatusCode()
				|| HttpStatus.SC_NOT_MODIFIED == jfsGetResponse.getStatusLine().getStatusCode()) {
				HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsGetResponse, jfsServices.getRequestURI());
				jfsServices.getContext().getResponse().setStatusLine(jfsGetResponse.getStatusLine());					
			}
			else {
	            throw new UnexpectedResponseException(jfsGetResponse);
	        }			
		} finally {
			// Runs on both the success path and the exception path, releasing the JFS response
			// through the wrapper service.
			context.getService(IHttpClientWrapperService.class).finalizeResponse(jfsGetResponse);
		}
		
		// Reached only after a 200 or 304, and postExecute then parses only a 200.
		postExecute();
	}

	@Override
	public void postExecute() throws Exception, IOException,
			UnsupportedEncodingException {
		HttpResponse response = ((IInternalHttpServiceExecutionContext)context).getResponse();
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// Buffering reads the passed-through stream into memory, so it can be parsed here and
			// still be written to the client; the buffered entity replaces the original on the
			// response.
			HttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
			response.setEntity(bufferedEntity);
			DescribeQueryResultsParser qp = new DescribeQueryResultsParser(bufferedEntity.getContent());
			List<DescribeResult> describeResults = qp.getDescribeResults();
			if(describeResults != null && !describeResults.isEmpty()) {
				// Only the first result is kept, and any further results are ignored.
				describeResult = describeResults.get(0);
			}
		}	
	}

	@Override
	public boolean preExecute() throws Exception, UnsupportedEncodingException {
		// no 404 checking for describe command
		// set the status of this command to Running
		this.setStatus(RRSCommandStatus.Running);
		// Always returns true, so execute never stops early.
		return true;
	}

	@Override
	protected void validate() throws Exception {
		super.validate();
		String requestURI = RequestUtils.getRequestURI(((IInternalHttpServiceExecutionContext)context).getRequest());    
		IConfig config = context.getService(IConfig.class);
		String queryURL = config.getJFSQueryUrl();
		// A null request URI passes. Otherwise, with query URL Q, a URI such as Q?query=...
		// passes, and any URI not starting with Q is rejected as a validation error.
		if (requestURI != null && !requestURI.startsWith(queryURL)) {
			throw DefaultValidatorsService.buildValidationErrorException(new RequirementValidationError("Request URI must be for query service..."));
		}
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
		return new DescribeRequest(context, domainService);
	}


	// IBatchableCommand method
	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		return (IInternalHttpServiceExecutionContext) this.context;
	}
	
	@Override
	public void validateBatch() throws Exception {
		// Batch validation runs the same base checks and query-prefix check as a single request.
		this.validate();
	}
	
	@Override
	public List<IBatchableCommand> getSubCommands() {
		// An immutable empty list, because a describe command has no nested commands.
		return Collections.emptyList();
	}
	
	public DescribeResult getDescribeResult() {
		return describeResult;
	}
	
}
