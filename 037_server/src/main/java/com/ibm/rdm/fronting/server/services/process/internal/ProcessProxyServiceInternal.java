/*
 * Forwards GET, HEAD, PUT, POST and DELETE requests to a remote URI taken from the "uri" request
 * parameter. Each handler builds the matching HttpClient request for that URI and copies in every
 * incoming header. It then strips hop-by-hop and listed headers, carries over the request
 * parameters and, for PUT and POST only, the body. executeRequest sends the request through
 * sendRequest, which authenticates it and uses the context's IHttpClientService. The remote
 * entity, headers, parameters and status are then copied into the context's response.
 * getProxyUriForJazzRequest rejects a missing URI with a bad request and throws a
 * SecurityException for a URI that fails DirectRequestCheck or does not contain the project-areas
 * path.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.http.client.protocol.RemoveHopByHopHeaders;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.protocol.HttpContext;

/**
 * Proxies Process domain requests to the Jazz server.
 */
public class ProcessProxyServiceInternal extends InternalDomainServiceBase 

{   
    /**
     * Name of the request parameter that holds the target URI; getParam reads its first value.
     */
    protected static final String URI_PARAM = "uri"; //$NON-NLS-1$
    /**
     * Names are kept in lower case because discardHeaders lower-cases each header name before the
     * lookup, so the match ignores case. Authorization is removed here because sendRequest later
     * adds its own credentials through the authentication service.
     */
    private static final Set<String> HEADERS_TO_DISCARD = new HashSet<String>(Arrays.asList(
            "user-agent", "host", "content-length", "authorization")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    
    
    /**
     * Runs the hop-by-hop remover first and then removes listed headers from a snapshot array.
     * removeHeaders drops every header with that name, so a repeated header is cleared on its
     * first hit. Every caller in this class passes a null context.
     */
    private void discardHeaders(HttpRequest httpRequest, HttpContext context) throws HttpException, IOException 
    {
    	new RemoveHopByHopHeaders().process(httpRequest, context);
        Header[] allHeaders = httpRequest.getAllHeaders();
		for (Header header : allHeaders) {
			// A null entry is skipped; the lower-casing lets "Authorization" match
			// "authorization".
			if (header != null && HEADERS_TO_DISCARD.contains(header.getName().toLowerCase())) {
				httpRequest.removeHeaders(header.getName());
			}
		}
	}
    
    
    /**
     * Forwards a DELETE with the same header and parameter handling as GET; no body is copied.
     */
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
         
        
        HttpResponse response =  context.getResponse();
        HttpRequest request  =context.getRequest();
        
        //TODO: handle other scheme ???
        String uri = getProxyUriForJazzRequest(context);
                
        // Targets only the URI from the "uri" parameter, which has already passed the checks in
        // getProxyUriForJazzRequest.
        HttpDelete httpDelete = new HttpDelete(uri);
        // Copies every header, including those removed next; the copy has to come first because
        // discardHeaders only filters what is already on the outgoing request.
        for (Header header : request.getAllHeaders())
        		httpDelete.addHeader(header);
        
        // This must run before sendRequest so that the authorization header added there is not
        // removed.
        discardHeaders(httpDelete , null);
        
        // Carries the incoming request's parameters over to the outgoing request.
        httpDelete.setParams(request.getParams());
          
        executeRequest(context,response,request,httpDelete);
    }

    
    /**
     * Forwards a HEAD request; as with GET there is no body to copy.
     */
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpResponse response =  context.getResponse();
        HttpRequest request  =context.getRequest();
        
        
        //TODO: handle other scheme ???
        String uri = getProxyUriForJazzRequest(context);
                
        HttpHead httpHead = new HttpHead(uri);
        for (Header header : request.getAllHeaders())
        		httpHead.addHeader(header);
        
        discardHeaders(httpHead , null);
        
        httpHead.setParams(request.getParams());
        
        
        executeRequest(context,response,request,httpHead);
        
    }

  
    /**
     * Forwards a PUT and, when there is one, its body.
     */
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpResponse response =  context.getResponse();
        HttpRequest request  =context.getRequest();
        
        //TODO: handle other scheme ???
        String uri = getProxyUriForJazzRequest(context);
                
        HttpPut httpPut = new HttpPut(uri);
        
        for (Header header : request.getAllHeaders())
        	httpPut.addHeader(header);
        
        discardHeaders(httpPut , null);
        
        httpPut.setParams(request.getParams());
        
        // Only requests that can carry an entity have a body to pass on; otherwise the PUT is sent
        // with no entity.
        if(request instanceof HttpEntityEnclosingRequest)
        {
        	HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
        	// Passes the incoming entity object itself, so the body is streamed through rather
        	// than read here.
        	httpPut.setEntity(entityRequest.getEntity());
        	
        }
        
        executeRequest(context,response,request,httpPut);
        
    }

    /**
     * Forwards a POST the same way as PUT, including the body when there is one.
     */
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpResponse response =  context.getResponse();
        HttpRequest request  =context.getRequest();
        
        
        //TODO: handle other scheme ???
        String uri = getProxyUriForJazzRequest(context);
                
        HttpPost httpPost = new HttpPost(uri);
        
        for (Header header : request.getAllHeaders())
        	httpPost.addHeader(header);
        
        discardHeaders(httpPost , null);
        
        httpPost.setParams(request.getParams());
        
        // Without an enclosing entity the POST goes out with an empty body.
        if(request instanceof HttpEntityEnclosingRequest)
        {
        	HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
        	httpPost.setEntity(entityRequest.getEntity());
        	
        }
        
        
        executeRequest(context,response,request,httpPost);
        
    }

    
    /**
     * Returns the first value of a String[] entry, or null when the map is null, the key is
     * missing or the array is empty. For example, {"uri": ["a", "b"]} gives "a". Each value is
     * cast to String[], so the map has to hold arrays.
     */
    private String getParam(Map<?, ?> paramMap, String paramName) 
    {
        if (paramMap != null) {
            String[] param = (String[]) paramMap.get(paramName);
            String p = null;
            if (param != null && param.length > 0) {
                p = param[0];
            }
            return p;
        }
        return null;
    }
    
    /**
     * Forwards a GET; it follows the same steps as the other verbs, without a body.
     */
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws HttpException, IOException, RRSException 
    {
        HttpResponse response =  context.getResponse();
        HttpRequest request  =context.getRequest();
        
        
        String uri = getProxyUriForJazzRequest(context);
                
        HttpGet httpGet = new HttpGet(uri);
        
        for (Header header : request.getAllHeaders())
        	httpGet.addHeader(header);
        
        discardHeaders(httpGet , null);
        
        httpGet.setParams(request.getParams());
        
        
        executeRequest(context,response,request,httpGet);
    }

   
    /**
     * Copies the remote entity, headers, parameters and status line into the context's response in
     * that order. If sendRequest throws, nothing is copied.
     */
    private void executeRequest(IInternalHttpServiceExecutionContext context,HttpResponse response, HttpRequest originalRequest, HttpRequest newRequest) throws RRSException
    {
    	
        HttpResponse remoteResponse = sendRequest(context, originalRequest, newRequest);
        try
        {
	        response.setEntity(remoteResponse.getEntity());
	        response.setHeaders(remoteResponse.getAllHeaders());
	        response.setParams(remoteResponse.getParams());
	        response.setStatusLine(remoteResponse.getStatusLine());
	        
	        // The check comes after the copy, so a 401 leaves the response already filled while
	        // the exception, carrying the remote response, goes up to the caller.
	        if(response.getStatusLine().getStatusCode()==401)
	        {
	        	throw new UnexpectedResponseException(remoteResponse);
	        }
        }
        finally
        {
        	// Runs whether or not the 401 exception is thrown.
        	HttpResponseUtil.finalize(remoteResponse);
        }
    }
    
    /**
     * Authenticates the outgoing request from the original one and then sends it. Any exception,
     * including the IllegalStateException from a missing client service, is wrapped in an
     * RRSException naming its class and message.
     */
    private HttpResponse sendRequest(IInternalHttpServiceExecutionContext context, HttpRequest request, HttpRequest remoteRequest) throws RRSException
    {
    	IAuthenticationService authService = context.getService(IAuthenticationService.class);
    	HttpResponse remoteResponse = null;
        try {
        	authService.authenticateRequest(remoteRequest, request);
	    	remoteResponse = getSDKHttpClientService(context).send(remoteRequest);
    	
        } catch (Exception e) {
            throw new RRSException("Exception sending JTS request: " + e.getClass().getName() + ": " + e.getLocalizedMessage(), e);  //$NON-NLS-1$ //$NON-NLS-2$
        } 
        return remoteResponse;
    }
    
    /**
     * Builds the project-areas suffix that a target URI must contain. If the configured
     * project-areas URL starts with the viewlet service root, the root is cut off: root "/a" and
     * URL "/a/b" give "/b". With a null or empty root, or no prefix match, the whole URL is the
     * suffix.
     */
    private String getProxyUriForJazzRequest(IInternalHttpServiceExecutionContext context) throws RRSException
    {
    	 String proxyUri = null;
    	 IConfig config = context.getService(IConfig.class);
         String jtsContextRoot = config.getJFSServiceFor("jd:viewletServiceRoot"); //$NON-NLS-1$
         String jfsProjectAreasUrl = config.getJFSProjectAreasUrl();
         String projectAreasUrlSuffix = jfsProjectAreasUrl;
         if (jtsContextRoot != null && jtsContextRoot.length() > 0
                 && jfsProjectAreasUrl.startsWith(jtsContextRoot)) {    
             projectAreasUrlSuffix = jfsProjectAreasUrl.substring(jtsContextRoot.length());
         }

     
         // The request parameters arrive as a raw map stored under this key in the request's
         // HttpParams; getParam handles it being null.
         Map paramMap = (Map) context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
         proxyUri = getParam(paramMap, URI_PARAM); 
    	 
         // A missing, empty-array or absent parameter all end up here as a bad request.
         if (proxyUri == null) 
         {
     		 throw RRSException.newBadRequestException("No proxy URI specified");  //$NON-NLS-1$
         }

         // only proxy safe requests that target the project areas service
         if (!DirectRequestCheck.isDirectRequestSafe(proxyUri) || !proxyUri.contains(projectAreasUrlSuffix))
         {
             throw new SecurityException(ServerMessages.DirectRequest_Vulnerability);
         }
         
         
         return proxyUri;
    }

    /**
     * Fails fast with IllegalStateException when no client service is registered; sendRequest
     * wraps that failure.
     */
    protected IHttpClientService getSDKHttpClientService(IInternalHttpServiceExecutionContext context) {
        IHttpClientService httpClientService = context.getService(IHttpClientService.class);
        if (httpClientService == null)
            throw new IllegalStateException("No IHttpClientService available."); //$NON-NLS-1$
        return httpClientService;
    }

    /**
     * The URI is ignored; this class always reports the ProcessProxy service.
     */
    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
    
        return RRCConstants.Service.ProcessProxy;
    }

    /**
     * Proxy calls skip the license check.
     */
    @Override
    public boolean requiresLicenseCheck() {
        return false;
    }
    
}
