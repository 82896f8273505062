/*
 * Sends GET, HEAD, DELETE, SPARQL query and PUT/POST write requests through a shared HTTP client
 * service, signing each with an OAuth authorization header when both a consumer and an access
 * token were given at construction. Each request method builds an Apache HttpClient request, adds
 * its own headers and hands it to sendHttpRequest. That method turns off redirects, derives the
 * target host from an absolute URI, and records the request with the HTTP log service before
 * sending and the status and content type after. Static helpers copy a backend response's headers,
 * body and status onto another response, rewriting Location and Content-Location to the request
 * URI, or fill in a small HTML body.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.log.HttpLogService;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.publish.PublishService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;

public class PubHttpClientUtil {

	/**
	 * Alternating header name and value, read two at a time by getResource; the default asks for
	 * any media type with "*".
	 */
	private static final String[] ACCEPT_HEADERS = new String[] { "Accept", "*" };
	public static String UTF_8 = "UTF-8"; //$NON-NLS-1$

	private static Log logger = LogFactory.getLog(PubHttpClientUtil.class);
	/**
	 * Taken from the Activator once per instance and used both to send requests and to finalize
	 * responses.
	 */
	private IHttpClientService httpClientService;

	/**
	 * OAuth signing happens only when this and accessToken are both non-null.
	 */
	private OAuthConsumerProperties consumer = null;
	private OAuthAccessToken accessToken = null;



	public PubHttpClientUtil(OAuthConsumerProperties consumer,OAuthAccessToken token) {
		this.consumer = consumer;
		this.accessToken = token;

		httpClientService = Activator.getInstance().getHttpClientService();
	}

	public HttpResponse getResource(String url) throws IOException {
		return getResource(url, ACCEPT_HEADERS);
	}

	/**
	 * addHeaders must hold name/value pairs, so its length must be even: with an odd length the
	 * last name has no value and addHeaders[i + 1] reads past the end.
	 */
	public HttpResponse getResource(String url, String[] addHeaders) throws IOException {
		HttpGet req = new HttpGet(url);
		if (addHeaders != null)
			for (int i = 0; i < addHeaders.length; i += 2)
				req.addHeader(addHeaders[i], addHeaders[i + 1]);
		logger.debug("GET: " + url); //$NON-NLS-1$
		
		HttpResponse resp = null;
		resp = sendHttpRequest(req);
		
		
		logger.debug(" " + resp.getStatusLine()); //$NON-NLS-1$
		
		//If GONE, then return null; no entity anyway
		int retCode = resp.getStatusLine().getStatusCode();
		// A 410 Gone gives callers null, so they must check for it; every other status, 404
		// included, is returned as is.
		if (retCode==HttpStatus.SC_GONE){
			resp=null;			
		}
		
		return resp;
	}

	/**
	 * Only 200, 404 and 410 are returned; any other status, such as 500 or a 3xx that is not
	 * followed, gives null.
	 */
	public HttpResponse headResource(String url) throws IOException {
		HttpHead req = new HttpHead(url);
		logger.debug("HEAD: " + url); //$NON-NLS-1$
		HttpResponse resp = sendHttpRequest(req);
		logger.debug(" " + resp.getStatusLine()); //$NON-NLS-1$
		int retCode = resp.getStatusLine().getStatusCode();
		if (retCode==HttpStatus.SC_OK || retCode==HttpStatus.SC_NOT_FOUND || retCode == HttpStatus.SC_GONE)
			return resp;
		return null;
	}

	public HttpResponse query(String url, String sparql) throws IOException {
		logger.debug("sparql: \n" + sparql); //$NON-NLS-1$
		
		if (url != null && !url.contains("size="))  //$NON-NLS-1$
			url += "&size=512";				 //$NON-NLS-1$
		
		HttpPost jfsRequest = new HttpPost(url);		
		// The query text is encoded as UTF-8 to match the SPARQL UTF-8 content type set on the
		// request.
		StringEntity postContent = new StringEntity(sparql, CharSet.Utf8.toString());
		jfsRequest.setEntity(postContent);
		jfsRequest.addHeader("Content-Type", HttpContentTypes.SparqlUtf8.getMimeType()); //$NON-NLS-1$

		HttpResponse resp = sendHttpRequest(jfsRequest);
		logger.debug(resp.getStatusLine());
		
		
		return resp;
	}

	public HttpResponse deleteResource(String url, String ifMatch) throws IOException {
		HttpDelete req = new HttpDelete(url);
		// ifMatch goes out as the If-Match precondition header.
		req.addHeader("If-Match", ifMatch); //$NON-NLS-1$
		logger.debug("DELETE: " + url); //$NON-NLS-1$
		
		HttpResponse resp = sendHttpRequest(req);
		
		logger.debug(" " + resp.getStatusLine()); //$NON-NLS-1$
		// Drains the body, when there is one, so the connection can be reused.
		if (resp.getEntity() != null)
			StreamUtil.flushStream(resp.getEntity().getContent());
		return resp;
	}

	public HttpResponse putResource(String url, InputStream content, long length, String contentType, ProjectContext projectContext) throws IOException {
		// An InputStreamEntity is not repeatable, so preExecute logs an empty body for this
		// request.
		InputStreamEntity putContent = new InputStreamEntity(content, length);
		putContent.setContentType(contentType);
		// An If-Match of "*" lets the PUT go through only if the resource already exists; with a
		// null name no Name or Slug header is sent.
		return updateContent("PUT", url, putContent, null, "*", projectContext, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public HttpResponse putResource(String url, String content, String contentType, ProjectContext projectContext) throws IOException {
		StringEntity putContent = new StringEntity(content, CharSet.Utf8.toString());
		putContent.setContentType(contentType);
		return updateContent("PUT", url, putContent, null, "*", projectContext, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Accepts null, so it can be called on the null results of getResource or headResource.
	 */
	public void finalizeResponse(HttpResponse response) throws IOException {
		if(response != null)
			httpClientService.finalizeResponse(response);
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, ProjectContext projectContext)
			throws IOException {
		return putResource(url, content, length, contentType, projectContext, null);
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, ProjectContext projectContext,
			Map<String, String> customHeaders) throws IOException {
		// Defaults the If-Match precondition to "*".
		return putResource(url, content, length, contentType, "*", projectContext, customHeaders); //$NON-NLS-1$
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, ProjectContext projectContext)
			throws IOException {
		ByteArrayEntity putContent = new ByteArrayEntity(content);
		putContent.setContentType(contentType);
		// eTag becomes the If-Match header, so the PUT applies only if the resource still matches
		// that entity tag.
		return updateContent("PUT", url, putContent, null, eTag, projectContext, null); //$NON-NLS-1$ 
	}

	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, ProjectContext projectContext,
			Map<String, String> customHeaders) throws IOException {
		ByteArrayEntity putContent = new ByteArrayEntity(content);
		putContent.setContentType(contentType);
		return updateContent("PUT", url, putContent, null, eTag, projectContext, customHeaders); //$NON-NLS-1$ 
	}

	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, ProjectContext projectContext)
			throws IOException {
		return postResource(url, content, length, contentType, name, projectContext, null);
	}

	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, ProjectContext projectContext,
			Map<String, String> customHeaders) throws IOException {
		ByteArrayEntity postContent = new ByteArrayEntity(content);
		postContent.setContentType(contentType);
		// The name, when non-null, is sent as both the Name and Slug headers of the creation
		// request.
		return createContent("POST", url, postContent, name, projectContext, customHeaders); //$NON-NLS-1$ 
	}

	public HttpResponse postResource(String url, String content, String contentType, String name, ProjectContext projectContext)
			throws IOException {
		return postResource(url, content, contentType, name, projectContext, null);
	}

	public HttpResponse postResource(String url, String content, String contentType, String name, ProjectContext projectContext,
			Map<String, String> customHeaders) throws IOException {
		StringEntity postContent = new StringEntity(content, CharSet.Utf8.toString());
		postContent.setContentType(contentType);
		return createContent("POST", url, postContent, name, projectContext, customHeaders); //$NON-NLS-1$ 
	}

	/**
	 * Chooses POST or PUT from method and sends eTag as If-Match. Custom headers are copied except
	 * the two creator headers, then the owning context is added when the project context has one.
	 */
	private HttpResponse updateContent(String method, String url, HttpEntity content, String name, String eTag,
			ProjectContext projectContext, Map<String, String> customHeaders) throws IOException {
		HttpEntityEnclosingRequestBase req = ("POST".equals(method)) ? new HttpPost(url) : new HttpPut(url); //$NON-NLS-1$
		req.setHeader("If-Match", eTag); //$NON-NLS-1$
	
		if (name != null) {
			req.setHeader("Name", name); //$NON-NLS-1$
			req.setHeader("Slug", name); //$NON-NLS-1$
		}
	
		if (customHeaders != null) {
			for (String header : customHeaders.keySet()) {
				// These two headers are dropped on update; createContent copies them like any
				// other header.
				if (header.equals("X-Jazz-Creator") || header.equals("X-Jazz-Created")) //$NON-NLS-1$ //$NON-NLS-2$
					continue;
	
				// setHeader replaces any header of the same name, so a custom If-Match, Name or
				// Slug overrides the one set above.
				req.setHeader(header, customHeaders.get(header));
			}
		}
	
		// Set after the custom headers, so it wins over a custom header of the same name.
		if (projectContext != null && projectContext.getOwningContext() != null) 
			req.setHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContext()); //$NON-NLS-1$
	
		req.setEntity(content);
		logger.debug("PUT " + url); //$NON-NLS-1$
		HttpResponse resp = sendHttpRequest(req);

		logger.debug(" " + resp.getStatusLine()); //$NON-NLS-1$
	
		return resp;
	}

	/**
	 * Sends If-None-Match "*" only when method is "PUT", so a PUT here only creates and never
	 * overwrites; with "POST" that header is left off.
	 */
	private HttpResponse createContent(String method, String url, HttpEntity content, String name, ProjectContext projectContext,
			Map<String, String> customHeaders) throws IOException {
		HttpEntityEnclosingRequestBase req = ("POST".equals(method)) ? new HttpPost(url) : new HttpPut(url); //$NON-NLS-1$
	
		//Add if-none-match header
		if ("PUT".equals(method)){ //$NON-NLS-1$
			req.setHeader("If-None-Match", "*");//Applicable for PUT //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (name != null) {
			req.setHeader("Name", name); //$NON-NLS-1$
			req.setHeader("Slug", name); //$NON-NLS-1$
		}
	
		if (customHeaders != null) {
			for (String header : customHeaders.keySet())
				req.setHeader(header, customHeaders.get(header));
		}
	
		if (projectContext != null && projectContext.getOwningContext() != null) 
			req.setHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContext()); //$NON-NLS-1$
	
		req.setEntity(content);
		logger.debug("POST: " + url); //$NON-NLS-1$
		HttpResponse resp = sendHttpRequest(req);
		// Location, when present, is read only for the debug log; callers read it from the
		// returned response.
		String location = (resp.getFirstHeader("Location") != null) ? resp.getFirstHeader("Location").getValue() : null; //$NON-NLS-1$ //$NON-NLS-2$
		logger.debug(" " + resp.getStatusLine() + ":" + location); //$NON-NLS-1$ //$NON-NLS-2$
		// The body is drained before returning, so callers get the status and headers but no
		// readable body.
		if (resp.getEntity() != null)
			StreamUtil.flushStream(resp.getEntity().getContent());
	
		return resp;
	}

	private HttpResponse sendHttpRequest(HttpUriRequest request) throws IOException {
	
		// With redirects off, any 3xx comes back to the caller instead of being followed.
		HttpClientParams.setRedirecting(request.getParams(), false);
	
		HttpHost target = null;

		URI uri = request.getURI();
		if (uri.isAbsolute()) {
			// A relative URI leaves target null and the client service resolves the host; a URI
			// without a port gives -1, which HttpHost takes as the scheme's default port.
			target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		}
	
		
		//If consumer not null, assume we need to oauth 
		if (consumer!=null && accessToken!=null){
			try {
				// Signing comes before preExecute and send, so the Authorization header is on the
				// request that is logged and sent. A URISyntaxException is only logged, and the
				// request then goes out unsigned.
				OAuthHelper.addAuthorizationHeader(request, consumer, accessToken, true);
			} catch (URISyntaxException e) {
				PublishService.logger.error(e.getMessage(), e);
			}
		}
		
		String token = preExecute(target,request);
		
		HttpResponse response = null;
		try {
			// An HttpException is logged and null is returned; an IOException propagates and the
			// log capture is never ended.
			response = httpClientService.send(target, request);
			
			postExecute(response, token);
		} catch (HttpException e) {
			PublishService.logger.error(e.getMessage(), e);
		}
		return response;
	}

	
	/**
	 * Returns the token from captureStart, or null if anything throws. The body is read only from
	 * repeatable entities, as UTF-8; writing a repeatable entity here leaves it readable for the
	 * send that follows.
	 */
	private String preExecute(HttpHost target, HttpUriRequest request)
	{

		try {
			
			String requestBody= ""; //$NON-NLS-1$
		    if (request instanceof HttpEntityEnclosingRequest) {
		        HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
		        HttpEntity entity = entityRequest.getEntity();

		        entity.getContentLength();
		        if(entity.isRepeatable()) {
		            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
		            entity.writeTo(bytesOutputStream);	            
		            requestBody = bytesOutputStream.toString("UTF-8"); //$NON-NLS-1$
		        }
			
		    }		
		    
		    // Exact matches: the JFS login check URL, the front-side resources collection and the
		    // storage resources namespace all log an empty body.
		    if (request.getURI().toString().equals(Config.getInstance().getJFSServerURL() + "/j_security_check") //$NON-NLS-1$
		    		|| request.getURI().toString().equals(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName())  //$NON-NLS-1$
		    		|| request.getURI().toString().equals(Config.getInstance().getJFSStorageUrl() +RRCConstants.Service.Resources.getNamespace())){
		    	requestBody=""; //$NON-NLS-1$
		    }	    
		    else if (request.getURI().toString().startsWith(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() + "/" + "rrc") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    		|| request.getURI().toString().startsWith(Config.getInstance().getJFSStorageUrl() +RRCConstants.Service.Resources.getNamespace() + "/" + "rrc")){ //$NON-NLS-1$ //$NON-NLS-2$
		    	// Prefix matches: any URI under ".../rrc" on either resources base also logs an
		    	// empty body.
		    	requestBody=""; //$NON-NLS-1$
		    }
		    
			// The log entry holds, in order, the URI, the HTTP method and the captured body.
			return HttpLogService.getService().captureStart(new String[] {request.getURI().toString(), request.getMethod(),requestBody});

			
		} catch (Exception e) {
			PublishService.logger.error(e.getMessage(), e);
		} 
		return null;
	}
	
	/**
	 * token may be null when preExecute failed. The content type is logged as
	 * "Content-Type:value", or as "" when the header is absent.
	 */
	private void postExecute(HttpResponse response, String token)
	{
		int responsecode = response.getStatusLine().getStatusCode();

		Header contenttype = response.getFirstHeader("Content-Type"); //$NON-NLS-1$
		String ctype = ""; //$NON-NLS-1$
		if(contenttype!=null){ctype = contenttype.getName()+":"+contenttype.getValue(); //$NON-NLS-1$
		}		
		
		HttpLogService.getService().captureEnd(token, new String[]{responsecode+"", ctype}); //$NON-NLS-1$
	}
	

	/**
	 * Location is replaced outright by requestURI and Content-Location keeps only its query. A
	 * Content-Location that does not parse is copied unchanged, as are all other headers.
	 * setHeader replaces, so of repeated header names only the last survives.
	 */
	public static void setResponseHeaders(HttpResponse response, HttpResponse jfsResponse, String requestURI) {
		for (Header header : jfsResponse.getAllHeaders()) {
			if ("Location".equals(header.getName())) { //$NON-NLS-1$
				response.setHeader(header.getName(), requestURI);
			} else if ("Content-Location".equals(header.getName())) { //$NON-NLS-1$
				try {
					URI relativeContentLocation = new URI(header.getValue());
					String query = relativeContentLocation.getQuery();
					// Only the backend query is kept, appended to requestURI. A Content-Location
					// without a query gives requestURI alone.
					response.setHeader(header.getName(), query != null ? requestURI + "?" + query : requestURI); //$NON-NLS-1$
				} catch (URISyntaxException e) {
					response.setHeader(header);
				}
			} else {
				response.setHeader(header);
			}
		}
	}
	
	public static void setResponse(HttpResponse response, HttpResponse jfsResponse, String requestURI) throws IOException {
		setResponseHeaders(response, jfsResponse, requestURI);
		// jfsResponse must have an entity. Its body is copied into a new entity, while
		// Content-Type arrives only as a copied header.
		InputStream content = jfsResponse.getEntity().getContent();
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(StreamUtil.copy(content));
		// The backend status line is copied last, so the response ends up with the backend's
		// status code.
		response.setStatusLine(jfsResponse.getStatusLine());
	}
	
	/**
	 * Wraps bodyText in an h1 of a minimal UTF-8 HTML page and sets status 200 whatever the status
	 * was before.
	 */
	public static void setBodyResponse(HttpResponse response, String bodyText) throws UnsupportedEncodingException{
		StringBuffer buf = new StringBuffer();
		buf.append("<html><body>"); //$NON-NLS-1$
		buf.append("<h1>"+bodyText+"</h1>"); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append("</body></html>"); //$NON-NLS-1$
		StringEntity body = new StringEntity(buf.toString(), CharSet.Utf8.toString());
		body.setContentType("text/html; charset=UTF-8"); //$NON-NLS-1$
		response.setEntity(body);
		response.setStatusCode(HttpStatus.SC_OK);		
		
	}
	
}
