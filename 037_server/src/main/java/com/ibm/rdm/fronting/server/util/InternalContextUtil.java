package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;

/**
 * Builds synthetic request and response pairs so that one service call can chain further internal
 * requests.
 */
public class InternalContextUtil {

	/**
	 * Create an internal request context from a request and response
	 * used to support multiple chained request.
     * @param context
     * @return request context created from the given request and response
     */
    public static IInternalHttpServiceExecutionContext createContext(IInternalHttpServiceExecutionContext context)
    {
    	// The chained request reuses the URI and, in the next overload, the HTTP method of the
    	// incoming request.
    	String uri = context.getRequest().getRequestLine().getUri();
    	return createContext(context, uri) ;   
    }
    
	/**
	 * Create an internal request context from a request and response
	 * used to support multiple chained request.
     * @param context
     * @param uri
     * @return request context created from the given request and response
     */
    public static IInternalHttpServiceExecutionContext createContext(IInternalHttpServiceExecutionContext context, String uri)
    {
    	String method = context.getRequest().getRequestLine().getMethod();
    	return createContext(context, HttpMethod.fromString(method), uri) ;   
    }
    
	/**
	 * Create an internal request context from a request and response
	 * used to support multiple chained request.
     * @param context
     * @param method
     * @param uri
     * @return request context created from the given request and response
     */
    public static IInternalHttpServiceExecutionContext createContext(IInternalHttpServiceExecutionContext context, HttpMethod method, String uri)
    {
		// Only the owning context header of the original request is carried over.
    	Header resourceContextHeader = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
		// A missing owning context header yields null, and the new request then carries no such
		// header.
		String resourceContext = resourceContextHeader == null ? null : resourceContextHeader.getValue();

    	return createContext(resourceContext, method, uri) ; 		
    }
    
    
	/**
	 * Create an internal request context from a request and response
	 * used to support multiple chained request.
     * @param resourceContext
     * @param method
     * @param uri
     * @return request context created from the given request and response
     */
    public static IInternalHttpServiceExecutionContext createContext(String resourceContext, HttpMethod method, String uri)
    {
		// Every synthetic request uses protocol name "https" with version 1.1.
		ProtocolVersion httpVersion = new ProtocolVersion("https", 1, 1);
    	
		// A BasicHttpRequest cannot hold an entity; use createEntityContext for POST or PUT
		// bodies.
		HttpRequest request = new BasicHttpRequest(method.name(), uri, httpVersion);
		
		// Default request additions
		request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", new HashMap());
		
		// Adds the owning context header only when one was given, so a null context never produces
		// an empty header.
		if (resourceContext != null) {
            request.setHeader(new BasicHeader("net.galbenia.jfs.owning-context", resourceContext));
		}

        // The response starts as 200 OK and is filled in by whatever service handles the chained
        // request.
        HttpResponse response = new BasicHttpResponse(httpVersion, 200, "OK");
        
        // Return creates the internal context
        return new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
    }

    
    /**
     * Same as createContext, but the created request can carry an HTTP entity.
     * @param context
     * @param method
     * @param uri
     * @return request context created from the given request and response
     */
    public static IInternalHttpServiceExecutionContext createEntityContext(IInternalHttpServiceExecutionContext context, HttpMethod method, String uri)
    {
		// Same header carry over as createContext, so entity requests stay in the same owning
		// context.
		Header resourceContextHeader = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context");
		String resourceContext = resourceContextHeader == null ? null : resourceContextHeader.getValue();
    	
    	return createEntityContext(resourceContext, method, uri);
    	
    }
    
    /** Same as createContext, but the created request can carry an HTTP entity. */
    public static IInternalHttpServiceExecutionContext createEntityContext(String resourceContext, HttpMethod method, String uri)
    {
		ProtocolVersion httpVersion = new ProtocolVersion("https", 1, 1);
		
		// An entity enclosing request lets the caller attach a body before sending it.
		HttpRequest request = new BasicHttpEntityEnclosingRequest(method.name(), uri, httpVersion);	
		
		// Default request additions
		request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", new HashMap());

		if (resourceContext != null) {
            request.setHeader(new BasicHeader("net.galbenia.jfs.owning-context", resourceContext));
		}

        // The final true flag is passed to the context exactly as in createContext.
        HttpResponse response = new BasicHttpResponse(httpVersion, 200, "OK");
        
        // Return creates the internal context
        return new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
    }
}
