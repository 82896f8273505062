/*
 * Decides whether a request or response qualifies for handling from the media type in its
 * Content-Type header. A context that is not HTTP never matches. The header value is cut at the
 * first ';' to drop parameters such as charset, and the bare type, or null when the header is
 * missing, goes to the subclass's isMatchingContentType.
 */
package com.ibm.rdm.fronting.server.core.request.normaliser;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;

public abstract class RequestDetector implements IRequestDetector {

	public boolean isMatchingRequest(IInternalServiceExecutionContext
			context) {
		// Only HTTP contexts expose messages with headers; any other context is reported as not
		// matching.
		if(context instanceof IInternalHttpServiceExecutionContext) {
			IInternalHttpServiceExecutionContext	httpContext = (IInternalHttpServiceExecutionContext)context; 
			return isMatchingContentType(getRequestContentType(httpContext));
		}
		return false;
	}

	public boolean isMatchingResponse(IInternalServiceExecutionContext
			context) {
		if(context instanceof IInternalHttpServiceExecutionContext) {
			IInternalHttpServiceExecutionContext	httpContext = (IInternalHttpServiceExecutionContext)context; 
			return isMatchingContentType(getResponseContentType(httpContext));
		}
		return false;
	}

	/**
	 * Receives null when the header is absent, so implementations must treat null as a possible
	 * input.
	 */
	protected abstract boolean isMatchingContentType(String contentType);

	protected String getRequestContentType(IInternalHttpServiceExecutionContext httpContext) {
		HttpRequest request = httpContext.getRequest();
		
		return getMimeType(request.getFirstHeader(HTTP.CONTENT_TYPE));
	}

	protected String getResponseContentType(IInternalHttpServiceExecutionContext httpContext) {
		HttpResponse response = httpContext.getResponse();
		
		return getMimeType(response.getFirstHeader(HTTP.CONTENT_TYPE));
	}

	protected String getMimeType(Header header) {
		if(header == null) {
			return null;
		}
		return getMimeType(header.getValue());
	}
	
	protected String getMimeType(String contentType) {
		// For example, "application/rdf+xml; charset=UTF-8" gives "application/rdf+xml"; nothing
		// is trimmed, so "text/xml ;q=1" gives "text/xml " with a trailing space.
		return contentType == null ? null : contentType.split(";")[0];
	}
}
