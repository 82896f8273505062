/*
 * Serves a HEAD on the resource named by the request URI. It sends a HEAD to storage and accepts
 * only 200. It copies the storage headers to the front response, adds the directory version header
 * when the storage content type marks a directory, and then copies the status line. The storage
 * response is finalized whatever the outcome.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DoorsServiceHeadRequest extends DoorsServiceRetrieveRequest
{
	public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil)
	{
		return new DoorsServiceHeadRequest(resourceUtil);
	}
	
	protected DoorsServiceHeadRequest(IDoorsResourceUtil resourceUtil)
	{
		super(resourceUtil);
	}
	
	/**
	 * There are no request checks; unlike GET, the Accept header is not examined.
	 */
	protected void validate()
	throws Exception
	{
	}

	protected void execute()
	throws Exception
	{
		headResource();
	}

	private void headResource()  
	throws Exception
	{
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		DoorsResourceName resourceName = DoorsResourceName.fromURI(requestURI);
		IRRSResourceMapping resourceMapping = new DoorsDataRRSResourceMappingAdapter(httpContext, resourceName);
		HttpResponse headResponse = jfsServices.headResource(resourceMapping);
		try
		{
			// Only 200 passes here, whereas GET also accepts 304.
			if (HttpStatus.SC_OK != headResponse.getStatusLine()
					.getStatusCode())
			{
				throw new UnexpectedResponseException(headResponse);
			}
			HttpClientUtil
			    .setResponseHeaders(frontingServerResponse, headResponse, RequestUtils.getRequestURI(frontingServerRequest));
			if(getDoorsResourceUtil().isDirectory(headResponse))
			{
				setDirectoryVersionHeader(headResponse, frontingServerResponse);			
			}
			// The status line is copied after the headers and the optional directory version
			// header are set.
			frontingServerResponse.setStatusLine(headResponse.getStatusLine());
		}
		finally
		{
			jfsServices.finalizeResponse(headResponse);
		}
	}
}
