/*
 * Decides whether a request asks for JSON, so the RDF/JSON normaliser commands know when to
 * convert. One shared instance is handed out by getInstance and installed by those commands
 * through setRequestDetector. A header value matches when the inherited getMimeType reduces it to
 * the JSON MIME type.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser.json;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.normaliser.RequestDetector;

import org.apache.http.Header;

public class JsonRequestDetector extends RequestDetector
{
	private static JsonRequestDetector instance = new JsonRequestDetector();

	public static JsonRequestDetector getInstance() 
	{
		return instance;
	}
	
	public boolean isMatchingResponse(IInternalServiceExecutionContext context) 
	{
		// Contexts that are not HTTP contexts have no headers to inspect, so they never match.
		if (context instanceof IInternalHttpServiceExecutionContext)
		{
			IInternalHttpServiceExecutionContext httpContext = (IInternalHttpServiceExecutionContext)context;
			Header[] accepted = httpContext.getRequest().getHeaders("Accept");
			// A single matching Accept header is enough. With no Accept header the array is empty,
			// the loop does nothing and the result is false.
			for (Header accept:accepted)
			{
				String contentType = accept.getValue();
				if (isMatchingContentType(contentType))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected boolean isMatchingContentType(String contentType) 
	{
    	return HttpContentTypes.Json.getMimeType().equals(getMimeType(contentType));
	}
}
