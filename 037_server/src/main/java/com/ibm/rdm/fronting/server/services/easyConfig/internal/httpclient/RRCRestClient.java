package com.ibm.rdm.fronting.server.services.easyConfig.internal.httpclient;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.rqm.requirement.service.rmproxy.util.AuthenticationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Sends REST requests through a caller-supplied HttpClient, and on a 302 or 401 runs the OAuth and
 * form login flow once per client before retrying the request.
 */
public class RRCRestClient {

	private final String oauthDomainUrl;

    public RRCRestClient(String oauthDomainUrl) {
        this.oauthDomainUrl = oauthDomainUrl;
    }
	
	/**
	 * A null map means no extra headers. Each entry replaces any header of the same name already
	 * on the method.
	 */
	private static void applyRequestHeader(HttpMethodBase method, Map<String, String> requestHeaderAttributes) {
		if (requestHeaderAttributes != null) {
			Set<String> keys = requestHeaderAttributes.keySet();
			for (String headerName : keys) {
				method.setRequestHeader(headerName, requestHeaderAttributes.get(headerName));
			}
		}
	}

	/**
	 * Redirects are never followed, so a 302 reaches executeHttpMethod, where it starts
	 * authentication. An HTTP.Method other than the five handled leaves o null, and the cast and
	 * call below then throw a NullPointerException.
	 */
	private static HttpMethodBase createConnection(HTTP.Method method, String url) throws IOException {
		Object o = null;
		if (method == HTTP.Method.GET)
			o = new GetMethod();
		else if (method == HTTP.Method.PUT)
			o = new PutMethod();
		else if (method == HTTP.Method.DELETE)
			o = new DeleteMethod();
		else if (method == HTTP.Method.HEAD)
			o = new HeadMethod();			
		else if (method == HTTP.Method.POST)
			o = new PostMethod();
		
		((HttpMethodBase)o).setFollowRedirects(false);

        // The URL must already be escaped (URI(url, true)). If parsing fails, the trace is printed
        // and the method is given a null URI, so the failure shows up only later, at execution.
        URI uri = null;
        try
        {
                uri = new URI(url, true);
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
		((HttpMethodBase)o).setURI(uri);
		return (HttpMethodBase) o;
	}	

	/**
	 * Decodes with the platform default charset and ends every line with '\n', including the last
	 * one. The stream is left open.
	 */
	public static String readStream(InputStream stream) throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		StringBuilder buffer = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			buffer.append(line).append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Reads the remaining body so the connection can be reused, then closes the stream. A null
	 * stream is ignored.
	 */
	public static void flushStream(InputStream stream) throws IOException {
		if (stream == null)
			return;
		readStream(stream);
		stream.close();
	}

	
    /**
     * The connection is released before returning, so RestResponse must capture everything it
     * needs from the method in its constructor. The same applies to every perform method.
     */
    public RestResponse performDelete(HttpClient httpClient, String url,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase method = null;
		HttpMethod responseMethod = null;
		try {
			method = createConnection(HTTP.Method.DELETE, url);
			applyRequestHeader(method, requestHeaderAttributes);
			responseMethod = executeHttpMethod(httpClient, method, url);
			// Rest response object
			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null)
				responseMethod.releaseConnection();
		}
    }

    public RestResponse performGet(HttpClient httpClient, String url,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase method = null;
		HttpMethod responseMethod = null;
		try {
			method = createConnection(HTTP.Method.GET, url);
			applyRequestHeader(method, requestHeaderAttributes);
			responseMethod = executeHttpMethod(httpClient, method, url);
			// Rest response object
			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null)
				responseMethod.releaseConnection();
		}
    }
	
    /**
     * Same as the three-argument form with no extra headers.
     */
    public RestResponse performHead(HttpClient httpClient, String url) throws IOException {
    	return performHead(httpClient, url, null);
    }   
    
    public RestResponse performHead(HttpClient httpClient, String url, Map<String, String> requestHeaderAttributes) throws IOException
    {
		HttpMethodBase method = null;
		HttpMethod responseMethod = null;
		try {
			method = createConnection(HTTP.Method.HEAD, url);
			applyRequestHeader(method, requestHeaderAttributes);
			responseMethod = executeHttpMethod(httpClient, method, url);
			// Rest response object
			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null)
				responseMethod.releaseConnection();
		}
    }

    /**
     * The body is streamed from contents as the request is sent. The caller keeps ownership of the
     * stream.
     */
    public RestResponse performPost(HttpClient httpClient, String url,
			InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase method = null;
		HttpMethod responseMethod = null;
		try {
			method = createConnection(HTTP.Method.POST, url);
			PostMethod postMethod = (PostMethod) method;
			applyRequestHeader(method, requestHeaderAttributes);
			RequestEntity requestEntity = new InputStreamRequestEntity(
					contents, contentType);
			postMethod.setRequestEntity(requestEntity);
			responseMethod = executeHttpMethod(httpClient, method, url);
			// Rest response object
			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null)
				responseMethod.releaseConnection();
		}
    }
	
    public RestResponse performPut(HttpClient httpClient, String url,
			InputStream contents, String contentType,
			Map<String, String> requestHeaderAttributes) throws IOException {
		HttpMethodBase method = null;
		HttpMethod responseMethod = null;
		try {
			method = createConnection(HTTP.Method.PUT, url);
			PutMethod putMethod = (PutMethod) method;
			applyRequestHeader(method, requestHeaderAttributes);
			RequestEntity requestEntity = new InputStreamRequestEntity(
					contents, contentType);
			putMethod.setRequestEntity(requestEntity);
			responseMethod = executeHttpMethod(httpClient, method, url);
			// Rest response object
			return new RestResponse(responseMethod);
		} finally {
			if (responseMethod != null)
				responseMethod.releaseConnection();
		}
    }
    

    
	/**
	 * Returns the method that actually produced the final response. After authentication this can
	 * have a rewritten URI with the OAuth token added, so callers must read the response from the
	 * returned method, not from the one they passed in.
	 */
	private HttpMethod executeHttpMethod(HttpClient httpClient, HttpMethod method, String url) throws HttpException, IOException {
		int statusCode = -1;
		// reset the 'Request-URI' header
		try
		{
			method.removeRequestHeader("Request-URI");
		}
		catch (Exception e)
		{}
		// Removing the header first keeps exactly one Request-URI header on a method that is
		// retried after a 302 or 401.
		method.addRequestHeader("Request-URI", url);
		method.addRequestHeader("Accept-Encoding", "gzip");

		//If this client is already authenticated then don't lock, just execute
		if(authenticatedClients.contains(httpClient))
		{
			statusCode = httpClient.executeMethod(method);
			// A client that was authenticated but gets a 302 or 401 again is dropped from the set.
			// The request is then re-run on the locking path below, which logs in again. Recursion
			// goes one level at most per pass, because the client is no longer in the set.
			if (statusCode == 302 || statusCode == 401) {
				method.releaseConnection();
				authenticatedClients.remove(httpClient);
				return executeHttpMethod(httpClient, method, url);
			}
		}
		else
		{
			//Try to create and authenticate a new HTTP connection
		    //Use a synchronized block so that only 1 user at a time will authenticate
			synchronized (httpClient) {
				// The lock on the client makes concurrent first requests on the same HttpClient
				// take turns, so only one of them logs in. Requests that follow then see the
				// cookies it set.
				statusCode = httpClient.executeMethod(method);
				if (statusCode == 302 || statusCode == 401) {
					method.releaseConnection();
					try
					{
						//Redirected for authentication.  Login and retry the request.
						HttpMethod authenticatedMethod = authenticate(method, httpClient);
						//Execute the original request, this has the oauth_token query added.
						statusCode = httpClient.executeMethod(authenticatedMethod);
						//Overwrite the passed in HttpMethod with the authenticated version
						method = authenticatedMethod;
					}
					catch (Exception e)
					{
						throw new IOException("Authentication failed", e);
					}
				}
				//If the client is now authenticated then add them to the authenticated clients list
				if(statusCode != 302 && statusCode != 401)
				{
					authenticatedClients.add(httpClient);
				}
				return method;
			}
		}
		return method;
	}
	
	//Maintain a collection of clients that are authenticated in order to know when to lock anyone else trying to authenticate
	private static final Collection<HttpClient> authenticatedClients = Collections.synchronizedCollection(new HashSet<HttpClient>());
	
	public static boolean isAuthenticated(HttpClient client)
	{
		return authenticatedClients.contains(client);
	}
	
	public static void deauthenticateClient(HttpClient client)
	{
		// Clears the cookies as well, so the next request cannot ride on an old session and has to
		// log in again.
		client.getState().clearCookies();
		//Wipe this client out of the known authenticated clients list
		authenticatedClients.remove(client);
	}
	
	private static final String LOCATION_HEADER = "Location";
	private static final String JAZZ_WEB_OAUTH_HEADER = "X-jazz-web-oauth-url";
	/**
	 * 
	 * @throws HttpException
	 * @throws IOException
	 * @return The new http method.  Should use this for all future executions.
	 */
	public HttpMethod authenticate(HttpMethod method, HttpClient client) throws HttpException, IOException
	{
		//Get credentials
		UsernamePasswordCredentials	storedCredentials = (UsernamePasswordCredentials)client.getState().getCredentials(AuthScope.ANY);

		// The OAuth start URL comes from X-jazz-web-oauth-url if present, and otherwise from
		// Location. If neither header exists, the URL stays null and the GetMethod constructor
		// fails.
		String oauthAuthorizeUrl = null;
		Header responseHeader = method.getResponseHeader(JAZZ_WEB_OAUTH_HEADER);
		if (responseHeader != null)
			oauthAuthorizeUrl = responseHeader.getValue();
		else {
			responseHeader = method.getResponseHeader(LOCATION_HEADER);
			if (responseHeader != null)
				oauthAuthorizeUrl = responseHeader.getValue();
		}

		// Each hop runs with redirects disabled, so every Location header is read and followed by
		// hand in the order the OAuth handshake needs.
		GetMethod oauth_authorize = new GetMethod(oauthAuthorizeUrl);
		oauth_authorize.setFollowRedirects(false);
		client.executeMethod(oauth_authorize);
		
		//Step 1 is get a temp oauth token from Location header
		responseHeader = oauth_authorize.getResponseHeader(LOCATION_HEADER);
		String oauth_authorize_url = null;
		if (responseHeader != null) {
			oauth_authorize_url = responseHeader.getValue();
			//The oAuthAuthorize method will have a Location header if it can be redirected to the authrequired method
			oauth_authorize.releaseConnection();
			
			//At this point we should have the token - need to login, so we'll execute the oAuth_url
			GetMethod authrequired = new GetMethod(oauth_authorize_url);
			authrequired.setFollowRedirects(false);
			client.executeMethod(authrequired);
			authrequired.releaseConnection();
		
			// Posts the stored username and password as a form to oauthDomainUrl and returns the
			// next redirect target.
			String redirectUri = AuthenticationUtil.formBasedAuthenticate(oauthDomainUrl, client, storedCredentials);
			//This will redirect like to the authorize endpoint for oAuth
			GetMethod authenticated_identity = new GetMethod(redirectUri);
			authenticated_identity.setFollowRedirects(false);
		
			client.executeMethod(authenticated_identity);
			String oauth_authorizeURL;
		
		    // Assumes this response always carries a Location header. If it does not, this throws
		    // a NullPointerException, which executeHttpMethod reports as an IOException.
		    oauth_authorizeURL = authenticated_identity.getResponseHeader(LOCATION_HEADER).getValue();
			authenticated_identity.releaseConnection();
		
			URL oauthURL = new URL(oauth_authorizeURL);
		
			String query = oauthURL.getQuery();
			//Make sure we have the token
			Map<String, String> queryParams = getQueryMap(query);
		
			//oAuth Authorizing with callback is the "authorize" endpoint
			AuthenticationUtil.formBasedOauthAuthenticate(oauthDomainUrl, client, queryParams.get("oauth_token"), queryParams.get("oauth_callback"));

			// The original request is reused. Its URI becomes the decoded callback with the token
			// added. For example, a callback of "/a?x=1" with token T becomes
			// "/a?x=1&oauth_token=T".
			method.releaseConnection();
			
		
			//The callback arrives URL encoded in the query.  Decode it.
		    String new1 = queryParams.get("oauth_callback");
		    new1 = URLDecoder.decode(new1, "UTF-8");
			URI requestURI = new URI(new1, true);
			// get the queryData and append the oauthToken to it
			String currentQuery = requestURI.getQuery();
			String OAuthToken = "oauth_token="+queryParams.get("oauth_token");
			String targetQuery = OAuthToken;
			// preserve any current query data
			if (currentQuery != null && currentQuery.length() > 0)
			{
				targetQuery = currentQuery + "&" + OAuthToken;
			}
			requestURI.setQuery(targetQuery);
			method.setURI(requestURI);
			
			// Clear the cookies
			client.getState().clearCookies(); 

			return method;
		}
		//Just return back the same method, shouldn't have reached this point, but if so nothing is lost
		return method;
	}

	/**
	 * Assumes every parameter has the form name=value. A parameter with no '=' throws
	 * ArrayIndexOutOfBoundsException, and a value containing '=' is cut at the first one. If a
	 * name repeats, the last value wins. A null query throws a NullPointerException.
	 */
	private static Map<String, String> getQueryMap(String query)  
	{  
	    Map<String, String> map = new HashMap<String, String>();
	    String[] params = query.split("&");
	    for (String param : params)  
	    {  
	        String name = param.split("=")[0];  
	        String value = param.split("=")[1];  
	        map.put(name, value);  
	    }
	    return map;  
	}
}
