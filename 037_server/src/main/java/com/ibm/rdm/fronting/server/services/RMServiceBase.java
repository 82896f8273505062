package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * 	Abstract base request service for handling RM REST API requests
 */
public abstract class RMServiceBase extends ServiceBase {
	
		/**
	 * 	Some standard URL string definitions
	 */
	public static final String NAMESPACE_OSLC_RM = "http://open-services.net/xmlns/rm/1.0/";
	public static final String NAMESPACE_RM = "http://www.ibm.com/xmlns/rrm/1.0/";

	/**
	 * 	byte format
	 */
	public static final String BYTE_FORMAT_UTF8 = "UTF-8";
	
	/**
	 * 	logger
	 */	
	private static Log logger = LogFactory.getLog(RMServiceBase.class);

	
	/**
	 * 	Handles PUT requests for an internal entity
	 */
	protected void doPutInternal(
		HttpRequest request, 
		HttpResponse response, 
		java.lang.String namespace) throws IOException {
		
		String requestURI = getRequestURI(request);
		
		// If the URI has no slash, lastIndexOf gives -1 and the whole URI becomes the entity ID; a
		// trailing slash gives an empty ID.
		int dashIndex = requestURI.lastIndexOf("/");
		
		// Grab the resource ID from the request
		String entityId = requestURI.substring(dashIndex + 1);
		
		logger.debug(request.getRequestLine().getMethod() + ": " + requestURI);		

		
		// Read the content from the request
		byte[] content = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)request).getEntity().getContent());
		
		// Get the content type from the request
		String contentType = request.getFirstHeader("Content-Type").getValue();
	
			
		// Prepare the jfs url by adding the storage url and the namespace
		String updateURL = Config.getInstance().getJFSStorageUrl() + namespace + "/" + entityId;

		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(request);
		
		// Pass our request context 
		ProjectContext projctx = new ProjectContext(request);
		
		// PUT the resource via jfs
		HttpResponse jfsPutResponse = httpClientUtil.putResource(updateURL, content, content.length, contentType, projctx);
		
		// Starts at 200, but if the storage call returns no response it is replaced by 500 before
		// the finally block sets it on the response.
		int statusCode = HttpStatus.SC_OK;
		try {
			if(jfsPutResponse == null) {
				statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				return;
			}

			statusCode = jfsPutResponse.getStatusLine().getStatusCode();
			HttpClientUtil.setResponseHeaders(response, jfsPutResponse, requestURI);
		} finally {
			// Runs on both the null and non-null paths, so the storage response is always passed
			// to finalizeResponse, even when it is null.
			httpClientUtil.finalizeResponse(jfsPutResponse);
			response.setStatusCode(statusCode);
		}	
	}
	
	/**
	 * Handle POST requests for an internal entity and send it to jfs
	 */
	protected void doPostInternal(
			HttpRequest request, 
			HttpResponse response,
			java.lang.String namespace) throws IOException {
		
		String requestURI = getRequestURI(request);
		
		// Strip the query string if it is there
		if( requestURI.indexOf("?") > -1) {
			// Strips the query so that it does not end up inside the front resource location.
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		// Appending the slash here lets the front location be built by simple concatenation with
		// the storage ID further down.
		if(!requestURI.endsWith("/")) {
			requestURI = requestURI + "/";
		}
		
		
		
		logger.debug(request.getRequestLine().getMethod() + ": " + requestURI);
		
		
		// Read the content from the request
		byte[] content = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)request).getEntity().getContent());
		
		// Get the content type from the request
		String contentType = request.getFirstHeader("Content-Type").getValue();
		
		String slug = getSlug(request);
		
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(request);
		
		// The resource is posted to the storage url + namespace; the front location
		// is built from the request URI after the storage responds.
		ProjectContext projctx = new ProjectContext(request);
		
		// Create the resource via jfs
		HttpResponse jfsPostResponse = httpClientUtil.postResource(
				Config.getInstance().getJFSStorageUrl() + namespace, 
				content, 
				content.length, 
				contentType, 
				slug, 
				projctx);
		
		// Left unassigned here; the compiler requires both branches of the try to set it before it
		// is used after the finally block.
		int statusCode;
		String frontUrl = null;
		
		try {
			if(jfsPostResponse == null) {
				statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
			} else {
			
				statusCode = jfsPostResponse.getStatusLine().getStatusCode();
				
				// Grab the Location header from the jfsPostResponse
				Header jfsLocation = jfsPostResponse.getFirstHeader("Location");
			
				// Parse the id from the jfs storage location for filling the front resource location
				
				if(jfsLocation != null) {
				
					// Keeps only the last path segment of the storage Location; for
					// ".../ns/abc123" the ID is "abc123".
					String entityId = jfsLocation.getValue().substring(jfsLocation.getValue().lastIndexOf("/") + 1);
				
					// requestURI was forced to end with "/" above, so "/rm/things" plus "abc123"
					// gives "/rm/things/abc123".
					frontUrl = requestURI + entityId;

					// Response headers are copied only when storage returns a Location; otherwise
					// only the status is passed on.
					HttpClientUtil.setResponseHeaders(response, jfsPostResponse, frontUrl);
				}
			}
			
		} finally {
			httpClientUtil.finalizeResponse(jfsPostResponse);
		}

		// Set the jfs status code
		response.setStatusCode(statusCode);
	}
	
	
	protected void doGetResourceInternal(
		HttpRequest request, 
		HttpResponse response,
		java.lang.String namespace) throws UnsupportedEncodingException, IOException {
		
		String requestURI = getRequestURI(request);
		
		logger.debug(request.getRequestLine().getMethod() + ": " + requestURI); 
		
		String jfsLocation = getStorageLocation(requestURI, namespace);
		
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(request);
		
		HttpResponse jfsResponse = null;
		
		// GET-ing the resource
		jfsResponse = httpClientUtil.getResource(jfsLocation);
		
		// Error
		if(jfsResponse == null) {
			// A null storage response is reported as 500 and returns early, so finalizeResponse is
			// never called with null on this path.
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		try {
			HttpClientUtil.setResponse(response, jfsResponse, requestURI);
		} finally {
			httpClientUtil.finalizeResponse(jfsResponse);
		}		
	}
	

	protected void doHeadResourceInternal(
			HttpRequest request, 
			HttpResponse response, 
			String namespace) throws UnsupportedEncodingException, IOException {
		String requestURI = getRequestURI(request);
		logger.debug(request.getRequestLine().getMethod() + ": " + requestURI); 
		String jfsLocation = getStorageLocation(requestURI, namespace);
		
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(request);
		
		HttpResponse jfsResponse = null;
		
		// HEAD request to the jfs resource
		jfsResponse = httpClientUtil.headResource(jfsLocation);
		
		// Error
		if(jfsResponse == null) {
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		int statusCode = HttpStatus.SC_OK;
		try {
			// Read the jfs status code
			statusCode = jfsResponse.getStatusLine().getStatusCode();

			// Override the location header back to the front entity
			HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);

		} finally {
			httpClientUtil.finalizeResponse(jfsResponse);
		}

		// Set the status code
		response.setStatusCode(statusCode);
	}
	

	protected void doDeleteInternal(
			HttpRequest request, 
			HttpResponse response,
			String namespace) throws IOException {
		String requestURI = getRequestURI(request);
		logger.debug(request.getRequestLine().getMethod() + ": " + requestURI); 
		HttpClientUtil httpClientUtil = getHttpClientWithOAuth(request);
		String jfsLocation = getStorageLocation(requestURI, namespace);
		// The "*" is passed to deleteResource as its second argument.
		HttpResponse jfsResponse = httpClientUtil.deleteResource(jfsLocation, "*");
		// When storage returns nothing, the response status is left as it was.
		if (jfsResponse != null) {
			try {
				// Copy status line
				response.setStatusLine(jfsResponse.getStatusLine());
				
				// Override the location header back to the front entity
				HttpClientUtil.setResponseHeaders(response, jfsResponse, requestURI);
			} finally {
				httpClientUtil.finalizeResponse(jfsResponse);
			}
		}
	}
	
	
	/**
	 * 	Helper to get the slug if there is one
	 */
	protected String getSlug(HttpRequest request) {
		String slug = null;
		try {
			// A missing Slug header makes getFirstHeader return null, and the resulting
			// NullPointerException is caught, so the method returns null.
			slug = request.getFirstHeader("Slug").getValue();
		} catch (NullPointerException e) {
			// must be no slug
		}
		return slug;
	}
	
	
	protected String getStorageLocation(String requestURI, String namespace) {
		// Grab the resource ID from the request
		String entityId = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		// Example: storage URL "S", namespace "ns", and request "/a/b/42" give "Sns/42".
		return Config.getInstance().getJFSStorageUrl() + namespace + "/" + entityId;
	}
	
	/**
	 * Takes a URI with a query string in this format 
	 * 	/xyz?myquery=asdf;another=qwerty
	 * and returns a map where the key is the param name and the value is the param value
	 */
	protected Map<String, String> buildQueryParamsMap(String theUri)
	{
		Map<String, String> resultMap = new HashMap<String, String>();
		// URI.create throws IllegalArgumentException on a malformed URI string.
		URI uri = URI.create(theUri);
		String queryStr = uri.getQuery();
		
		if(queryStr == null)
			return resultMap;
	
		// myquery=asdf;another=qwerty
		// split on the ;
		String[] params = queryStr.split(";");
		for(String param : params)
		{
			// myquery=asdf
			// split on the = 
			String[] kevVal = param.split("=");
			// A parameter without "=" throws ArrayIndexOutOfBoundsException, and "a=b=c" keeps
			// only "b". A repeated name keeps the last value.
			resultMap.put(kevVal[0], kevVal[1]);
		}
		
		return resultMap;
	}

	/**
	 * 	Update with JFS' OAuth requirements 
	 */
	public HttpClientUtil getHttpClientWithOAuth(HttpRequest request) throws IOException {
		
		// Get access tokens
		OAuthAccessToken accesstoken = getAccessToken(request);
		
		OAuthConsumerProperties consumer = getConsumer();
		
		// A new client is built for each call, carrying this request's access token along with the
		// consumer.
		return new HttpClientUtil(consumer, accesstoken);
	}
	
}
