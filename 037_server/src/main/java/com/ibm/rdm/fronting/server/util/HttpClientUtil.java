/*
 * Sends HTTP requests through an IHttpClientService and copies the responses it gets onto another
 * HttpResponse. Instances hold an OAuth consumer and access token plus the client service; every
 * public request method builds a request and funnels it through sendHttpRequest, which turns off
 * redirects and adds an OAuth Authorization header when both credentials are present. PUT
 * overloads end in updateContent and POST overloads in createContent, which differ in how they
 * treat custom headers and the response body. The static methods rewrite Location and
 * Content-Location so a relayed response points at the caller's request URI instead of the
 * server's.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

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
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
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

public class HttpClientUtil {

    public static String UTF_8 = "UTF-8";

    private static Log logger = LogFactory.getLog(HttpClientUtil.class);

    /**
     * Used by sendHttpRequest for every request and by finalizeResponse to release a response.
     */
    private IHttpClientService httpClientService = null;
    /**
     * Requests are signed only when this and accessToken are both non-null; otherwise they are
     * sent without an Authorization header.
     */
    private OAuthConsumerProperties consumer =null;
    private OAuthAccessToken accessToken = null;
  
    public HttpClientUtil(OAuthConsumerProperties consumer, OAuthAccessToken token, IHttpClientService httpClientService){
    	this.consumer = consumer;
    	this.accessToken = token;
    	this.httpClientService = httpClientService;
    }
    /**
     * Same as the three-argument constructor, but the client service comes from the Activator
     * singleton, so that singleton must already be available.
     */
    public HttpClientUtil(OAuthConsumerProperties consumer, OAuthAccessToken token) {
    	this.consumer = consumer;
    	this.accessToken = token;
    	this.httpClientService = Activator.getInstance().getHttpClientService();
    }
    
  /**
   * do a GET to retrieve the resource, accepting any content type
   */
	public HttpResponse getResource(String url){
		return getResource(url,"*");
	}
	/**
	 * Any status is returned as is, including 4xx and 5xx, while any exception is logged and
	 * turned into null. A null result therefore means no response at all, never a failed status.
	 */
	public HttpResponse getResource(String url, String accept){
	    HttpResponse resp = null;
	    try {
      
    	HttpGet req = new HttpGet(url);
        req.addHeader("Accept", accept);
       
        logger.debug("CRRRS4120I  GET: " + url);
        resp = sendHttpRequest(req);	       
  
        logger.debug("CRRRS4120I   " + resp.getStatusLine());
        resp.getStatusLine().getStatusCode();
       
	    } catch (Exception e) {
	    	logger.error("CRRRS4142E  " + e.getMessage());
	    	logger.error("CRRRS4140I  Could not retrieve resource: " + url);
	    	return null;
	    }
	    return resp;
	}
	
	/**
	 * POST a SPARQL query to the JFS query URL; the response is returned whatever its status.
	 */
	public HttpResponse query(String url, String sparql) throws IOException {
		HttpPost req = new HttpPost(url);
		StringEntity postContent = new StringEntity(sparql, CharSet.Utf8.toString());
		req.setEntity(postContent);
		req.addHeader("Content-Type", HttpContentTypes.SparqlUtf8.getMimeType());
		logger.debug("CRRRS4120I  QUERY: " + url);
		try {
			HttpResponse resp = sendHttpRequest(req);
			logger.debug("CRRRS4120I   " + resp.getStatusLine());
			return resp;
		} catch (HttpException e) {
			throw new IOException(e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the response only for 200, 404 or 410, so a caller can tell present from absent or
	 * gone. Any other status, or any exception, gives null, which means the state could not be
	 * determined.
	 */
	public HttpResponse headResource(String url){
    	HttpResponse resp = null;
    	try {
    		HttpHead req = new HttpHead(url);
    		req.addHeader("DoorsRP-Request-Type", "private");
    		logger.debug("CRRRS4120I  HEAD: " + url);
    		resp = sendHttpRequest(req);
    		logger.debug("CRRRS4120I   " + resp.getStatusLine());
    		int retCode = resp.getStatusLine().getStatusCode();
    		if (retCode == 200 || retCode == 404 || retCode == 410) {
    			
    		} else {
    			resp = null;
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		resp = null;
    	}
		return resp;
	}
	
	/**
	 * Whatever status comes back, the body stream is passed to StreamUtil.flushStream before
	 * returning. If the response has no entity, getEntity().getContent() throws, the catch block
	 * handles it and the method returns null.
	 */
	public HttpResponse deleteResource(String url, String ifMatch)
	{
		HttpResponse resp = null;
		try {
			HttpDelete req = new HttpDelete(url);
			req.addHeader("If-Match",ifMatch);
			logger.debug("CRRRS4120I   DELETE: " + url);
			resp = sendHttpRequest(req);
			logger.debug("CRRRS4120I    " + resp.getStatusLine());
			resp.getStatusLine().getStatusCode();
			InputStream iStream = resp.getEntity().getContent();
			StreamUtil.flushStream(iStream);
		} catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		return resp;
	}


	/**
	 * PUT text content to an update resource
	 */
	public HttpResponse putResource(String url, InputStream content, long length, String contentType, ProjectContext projectContext)
	{
		InputStreamEntity putContent = new InputStreamEntity(content, length);
		putContent.setContentType(contentType);
		
		// "*" goes into the If-Match header, which under HTTP means the PUT succeeds only if the
		// resource already exists at url.
		return updateContent(HttpPut.METHOD_NAME, url, putContent, null, "*", projectContext, null);
	}
	
    /** PUT text content to an update resource */
	public HttpResponse putResource(String url, String content, String contentType, ProjectContext projectContext)
    {
		try {
	        StringEntity putContent = new StringEntity(content, CharSet.Utf8.toString());
	        putContent.setContentType(contentType);
	        return updateContent(HttpPut.METHOD_NAME, url, putContent, null, "*", projectContext, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
    }
    
	/**
	 * A null response is ignored. Otherwise the client service releases it, which matters for
	 * responses whose body these methods leave unread, such as those from getResource, query and
	 * updateContent.
	 */
	public void finalizeResponse(HttpResponse response) throws IOException
	{
		if(response != null) httpClientService.finalizeResponse(response);
	}
	
	
    /**
     * PUT binary content to an update resource. If the update resource doesn't have a content type it
     * must be specified by passing in a content type string. */
	public HttpResponse putResource(String url, byte[] content, long length, String contentType, ProjectContext projectContext)
    {
    	// Delegates through the Map overload to the eTag overload with "*", so the PUT requires
    	// only that the resource exist.
    	return putResource(url, content, length, contentType, projectContext, null);
    }
	
	public HttpResponse putResource(String url, byte[] content, long length, String contentType, ProjectContext projectContext, Map<String, String> customHeaders)
    {
    	return putResource(url, content, length, contentType, "*", projectContext, customHeaders);
    }
	
	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, ProjectContext projectContext)
    {
		// The entity length comes from the array itself; the length argument does not reach the
		// request.
		ByteArrayEntity putContent = new ByteArrayEntity(content);
		putContent.setContentType(contentType);
	    return updateContent(HttpPut.METHOD_NAME, url, putContent, null, eTag, projectContext, null);
    }
	
	public HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag, ProjectContext projectContext, Map<String, String> customHeaders)
    {
		ByteArrayEntity putContent = new ByteArrayEntity(content);
		putContent.setContentType(contentType);
	    return updateContent(HttpPut.METHOD_NAME, url, putContent, null, eTag, projectContext, customHeaders);
    }
	
    /**
     * POST binary content to a container to create a new resource.
     * @param name A string title to use for the new resource.
     */
	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, ProjectContext projectContext)
	{
		return postResource(url, content, length, contentType, name, projectContext, null);
	}
	
	public HttpResponse postResource(String url, byte[] content, long length, String contentType, String name, ProjectContext projectContext, Map<String, String> customHeaders)
    {
		ByteArrayEntity postContent = new ByteArrayEntity(content);
        postContent.setContentType(contentType);
		return createContent(HttpPost.METHOD_NAME, url, postContent, name, projectContext, customHeaders);
    }
	
    /**
     * POST text content to a container to create a new resource.
     * @param name A string title to use for the new resource.
     */
	public HttpResponse postResource(String url, String content, String contentType, String name, ProjectContext projectContext)
	{
		return postResource(url, content, contentType, name, projectContext, null);
	}
	
    /**
     * The text is encoded as UTF-8, while the Content-Type is taken as given, so a caller wanting
     * a charset parameter must include it in contentType.
     */
    public HttpResponse postResource(String url, String content, String contentType, String name, ProjectContext projectContext, Map<String, String> customHeaders)
    {
    	try {
	        StringEntity postContent = new StringEntity(content, CharSet.Utf8.toString());
	        postContent.setContentType(contentType);
	        return createContent(HttpPost.METHOD_NAME, url, postContent, name, projectContext, customHeaders);
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * updateContent
     *
     * @param method the method
     * @param name the name (can be null)
     *
     * @return the response, or null on failure
     */
    private HttpResponse updateContent(String method, String url,
        HttpEntity content, String name, String eTag, ProjectContext projectContext, Map<String, String> customHeaders)
    {
    	HttpResponse resp = null;
        try {
          // Any method string other than "POST" produces a PUT.
          HttpEntityEnclosingRequestBase req= HttpPost.METHOD_NAME.equals(method) ? new HttpPost(url) : new HttpPut(url);
          
          // The precondition is set before the custom headers; setHeader replaces existing values,
          // so a custom If-Match, Name or Slug entry overrides it.
          req.setHeader("If-Match", eTag);
      
   
          if(name != null){
              req.setHeader("Name", name);
              req.setHeader("Slug",name);
          }
          if (customHeaders != null) {
        	  for (String header : customHeaders.keySet()) {
        		  // only skip over these if we are updating. for creation we need these guys
        		  if(!(header.equals("X-Jazz-Creator") || header.equals("X-Jazz-Created"))){
        			  req.setHeader(header, customHeaders.get(header));
        		  }
        	  }
        	  
          }
          // Set after the custom headers, so this value wins over a custom header of the same
          // name.
          if (projectContext != null && projectContext.getOwningContext()!=null){
        	  req.setHeader("net.galbenia.jfs.owning-context",projectContext.getOwningContext());
          }
         
          req.setEntity(content);
       
      	  logger.debug("CRRRS4120I   PUT " + url);
          resp = sendHttpRequest(req);
          logger.debug("CRRRS4120I    " + resp.getStatusLine());
          // The body is left unread for the caller, unlike createContent, which passes it to
          // StreamUtil.flushStream.
          return resp;
        } catch (Exception ex) {
        	ex.printStackTrace();
        } 
        return null;
    }

    /**
     * createContent, sends content to create a new resource
     */
    private HttpResponse createContent(String method, String url,
        HttpEntity content, String name, ProjectContext projectContext, Map<String, String> customHeaders) {
        HttpResponse resp = null;
        try {
          HttpEntityEnclosingRequestBase req= HttpPost.METHOD_NAME.equals(method) ? new HttpPost(url) : new HttpPut(url);         
          // PUT-based creation sends If-None-Match: *, which under HTTP makes the request fail
          // when a resource already exists at url. POST sends no precondition.
          if (HttpPut.METHOD_NAME.equals(method)){ 
              req.setHeader("If-None-Match", "*");
          }
          if(name != null){
              req.setHeader("Name", name);
              req.setHeader("Slug",name);
          }
          
          if (customHeaders != null) {
        	  for (String header : customHeaders.keySet()) {
        		  req.setHeader(header, customHeaders.get(header));
        	  }
          }
          if (projectContext != null && projectContext.getOwningContext()!=null){
        	  req.setHeader("net.galbenia.jfs.owning-context",projectContext.getOwningContext());
          }
          
          req.setEntity(content);
          logger.debug("CRRRS4120I   POST: " + url);
          resp = sendHttpRequest(req);
          // Location is read only for the debug log; the caller must read it from the returned
          // response itself.
          String location = resp.getFirstHeader("Location") != null ?  resp.getFirstHeader("Location").getValue() : null;
          logger.debug("CRRRS4120I    " + resp.getStatusLine() + ":" + location);
          // A response without an entity makes getContent throw here, so such a creation returns
          // null even when the server reported success.
          InputStream iStream = resp.getEntity().getContent();
          StreamUtil.flushStream(iStream);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } 
        return resp;
    }

	private HttpResponse sendHttpRequest(HttpUriRequest request)
	throws HttpException, IOException, URISyntaxException {
		// Redirects are turned off for this request, so any 3xx reaches the caller as the result
		// instead of being followed.
		HttpClientParams.setRedirecting(request.getParams(),false);  
		HttpHost	target = null;
		URI	uri = request.getURI();
		// For an absolute URI the target host is built from host, port (-1 when the URI has none)
		// and scheme. For a relative URI the target stays null and the client service gets the
		// request alone.
		if ( uri.isAbsolute() ) {
			target = new HttpHost(uri.getHost(),uri.getPort(),uri.getScheme());
		}
		if (consumer!=null && accessToken!=null) {
			// The Authorization header is added last, after all other headers and the entity are
			// set.
			OAuthHelper.addAuthorizationHeader(request, consumer, accessToken);
		}                 
		return httpClientService.send(target,request);
	}
	
    /**
     * Location is replaced outright by requestURI and Content-Location is rewritten by
     * normaliseContentLocation; every other header is copied. Because setHeader replaces, repeated
     * headers with one name collapse to the last of them.
     */
    public static void setResponseHeaders(HttpResponse response, Header[] jfsResponseHeaders, String requestURI)
    {
    	for (Header header : jfsResponseHeaders) 
    	{
    		if ("Location".equals(header.getName()))
    		{
    			response.setHeader(header.getName(), requestURI);
    		}
    		else if ("Content-Location".equals(header.getName()))
    		{
    			String normalised = normaliseContentLocation(requestURI, header.getValue());
    			response.setHeader(header.getName(), normalised);
    		}
    		else
    		{
    			response.setHeader(header);
    		}
    	}
    }

    /**
     * Only the first Content-Location header is read, and setHeader then replaces all headers of
     * that name with the one normalised value.
     */
    public static void normaliseContentLocation(String requestURI, HttpResponse httpResponse)
    {
		Header contentLocationHeader = httpResponse.getFirstHeader("Content-Location");
		if (contentLocationHeader != null)
		{
			String normalised = normaliseContentLocation(requestURI, contentLocationHeader.getValue());
			httpResponse.setHeader(contentLocationHeader.getName(), normalised);
		}
    }

	public static String normaliseContentLocation(String requestURI, String contentLocation)
	{
		String normalised = contentLocation;
		//Normalise the content location to match the request IRI 
		try
		{
			URI relativeContentLocation = new URI(contentLocation);
			// URI.getQuery returns the decoded query, so percent-escapes such as %20 reach the
			// result already decoded.
			String query = relativeContentLocation.getQuery();
			if(requestURI != null){
				if (requestURI.endsWith("/")) requestURI = requestURI.substring(0,requestURI.length()-1);
				normalised = query != null ? requestURI + "?" + query : requestURI;
			}
		}
		catch (URISyntaxException e) {
			// keep the content location unchanged
		}
		return normalised;
	}
	
    public static void setResponseHeaders(HttpResponse response, HttpResponse jfsResponse, String requestURI)
    {
    	setResponseHeaders(response, jfsResponse.getAllHeaders(),requestURI);
    }

    /**
     * Headers, then body, then status line, so the copied status replaces whatever status the
     * target already had. The source must have an entity, or setResponseBody throws.
     */
    public static void setResponse(HttpResponse response, HttpResponse jfsResponse, String requestURI)
	throws IOException
    {
    	setResponseHeaders(response, jfsResponse, requestURI);
    	setResponseBody(response, jfsResponse);
    	response.setStatusLine(jfsResponse.getStatusLine());
    }

    public static void setResponseBody(HttpResponse response, HttpResponse jfsResponse)
	throws IOException
    {
    	// The source body stream goes through StreamUtil.copy and the result becomes the content
    	// of a fresh BasicHttpEntity; the source entity itself is not attached to the target.
    	InputStream content = jfsResponse.getEntity().getContent();
    	BasicHttpEntity outEntity = new BasicHttpEntity();
    	response.setEntity(outEntity);
    	outEntity.setContent(StreamUtil.copy(content));
    }

    public static void setBodyResponse(HttpResponse response, String bodyText)
    {
	    StringBuffer buf = new StringBuffer();
	    buf.append("<html><body>");
	    // bodyText is inserted into the markup as is, so any angle brackets in it are read as
	    // HTML.
	    buf.append("<h1>" + bodyText + "</h1>");
	    buf.append("</body></html>");
	    setStringResponse(response, buf.toString());
    }
    
    /**
     * Always sets status 200, overwriting any earlier status on the response, and labels the UTF-8
     * body as text/html. Any exception is rethrown unchecked.
     */
    public static void setStringResponse(HttpResponse response, String text)
    {
        try {
    	    StringEntity body = new StringEntity(text, CharSet.Utf8.toString());
    	    body.setContentType("text/html; charset=UTF-8");
    	    response.setEntity(body);
    	    response.setStatusCode(200);
        } catch (Exception e) {
      	   throw new RuntimeException(e);
        }
    }
}
