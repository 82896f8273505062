package com.ibm.rqm.xml.tests.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class JRSHttpsClient extends HttpClient {
    private String     protocol;
    private String     host;
    private int        port;
    private String     contextRoot;
    private URL        serverURL;
    private List<String>       cachedCreatedResourceUrls;
    private boolean   isCacheCreatedResourceUrls;

    public static final String CONTENT_LOCATION_HEADER = "Content-Location";

    /**
     * Constructor: initialize the JRSHttpsClient
     * 
     * @param protocol
     * @param host
     * @param port
     * @param contextRoot
     * @throws MalformedURLException
     */
    public JRSHttpsClient(String protocol, String host, int port, String contextRoot)
            throws MalformedURLException {
        super();
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.contextRoot = contextRoot;
        this.serverURL = new URL(this.protocol, this.host, this.port, "/");
        this.cachedCreatedResourceUrls = new ArrayList<String>();
        this.isCacheCreatedResourceUrls = false;
        
        // Set the cookie parameters; the cookie policy can be overridden through RQM_CLIENT_COOKIE_POLICY
        HttpMethodParams params = getParams();
        // Only one Cookie header is sent per request, with all cookies joined into it.
        params.setParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, true);  // only send one cookie header
        // The policy is read once, when the client is built. Only a missing variable falls back to
        // browser compatibility; any value that is set is passed through unchanged.
        String cookiePolicy = System.getenv("RQM_CLIENT_COOKIE_POLICY"); //$NON-NLS-1$
        if(null == cookiePolicy) {
        	cookiePolicy = CookiePolicy.BROWSER_COMPATIBILITY; // by default, use browser compatibility 
        }
        params.setCookiePolicy(cookiePolicy);
    }

    public void setIsCacheCreatedResourceUrls(boolean isCacheCreatedResourceUrls) {
        this.isCacheCreatedResourceUrls = isCacheCreatedResourceUrls;
    } // setIsCacheCreatedResourceUrls

    /**
     * This returns the live list, so the caller sees later additions and clear() empties it too.
     */
    public List<String> getCachedCreatedResourceUrls() {
        return this.cachedCreatedResourceUrls;
    }

    public void clearCachedCreatedResourceUrls() {
        this.cachedCreatedResourceUrls.clear();
    }

    /**
     * Enable SSL support with trust-all behavior
     * 
     * @throws GeneralSecurityException
     */
    public void registerTrustingSSL() throws GeneralSecurityException {

        // registerProtocol is static, so this replaces the https handler for every HttpClient in
        // the JVM, not only for this instance.
        Protocol.registerProtocol("https", //$NON-NLS-1$
            new Protocol("https", TrustingSSLProtocolSocketFactory.getInstance(), 443)); //$NON-NLS-1$
    } // registerTrustingSSL

    /**
     * Provide CSRF protection. In case the user provides an HttpPostMethod, it will set the Referer HTTP header and then call super.execute(). If the response's status code is 200, 201 or 303 it will cache the resource URL in case the method is POST or PUT.
     * 
     * @param method
     * @return int
     * @throws HttpException
     * @throws IOException
     */
    @Override
    public int executeMethod(HttpMethod method) throws HttpException, IOException {

        // if this is a post request, add the referer header
        if (method instanceof PostMethod) method.addRequestHeader("Referer", method.getURI().toString()); //$NON-NLS-1$

        // call super's execute
        int statusCode = super.executeMethod(method);

        // if caching created resource requested, handle all 200, 201 and 303 response based on the HTTP method
        if (this.isCacheCreatedResourceUrls && 
            (method instanceof PutMethod || method instanceof PostMethod) && 
            (statusCode == 200 || statusCode == 201 || statusCode == 303)) {
            
            // A 303 takes Content-Location as it is. A PUT records its request URI. A POST
            // answered with 200 or 201 joins the two, so a POST to ".../resources" with
            // Content-Location "abc" records ".../resources/abc".
            String url = null; 
            
            //If the statusCode is 303 then the URL is in the Content-Location response header
            if (statusCode == 303) { 
                Header header = method.getResponseHeader(CONTENT_LOCATION_HEADER);
                if (null != header)  {
                    url = header.getValue();
                }
            // else if it is PUT then the URL is the request URI
            } else if (method instanceof PutMethod) { 
               url = method.getURI().toString();
            // else if it is POST then the URL is the request URI followed by the Content-Location response header
            } else if (method instanceof PostMethod) { // using Content_Location header
                Header header = method.getResponseHeader(CONTENT_LOCATION_HEADER);
                if (null != header)  {
                    url = method.getURI().toString() + "/" + header.getValue() ; //$NON-NLS-1$
                }
            }
            // if the url was extracted, add it to the cache
            if (null != url && !url.trim().isEmpty() && !cachedCreatedResourceUrls.contains(url)) {
                cachedCreatedResourceUrls.add(url);
            }
        }

        return statusCode;
    }// execute

    //
    // login method
    //
    public int login(String userid, String password) throws URISyntaxException, HttpException,
            IOException {

        return login(userid,password,this.contextRoot);
    }

   // login method
    //
    public int login(String userid, String password,String contextRoot) throws URISyntaxException, HttpException,
            IOException {
        GetMethod getAuthMethod = null;
        HttpMethodBase method = null;

        // Need to send a GET to force the servlet security re-challenge
        getAuthMethod = new GetMethod(this.serverURL.toString() + contextRoot + "/auth/authrequired"); //$NON-NLS-1$
        // The result of this request is not checked; only the identity request below decides how
        // to log in.
        int status = executeMethod(getAuthMethod);
        followRedirects (getAuthMethod, status);

        // Request the identity to find out which authentication method is required
        GetMethod identityMethod = new GetMethod(this.serverURL.toString()+ contextRoot + "/authenticated/identity"); //$NON-NLS-1$
        status = executeMethod(identityMethod);
        followRedirects (identityMethod, status);
        
        // if the result code indicates that we need to supply authentication credentials
        // AND specifies that the authentication method is BASIC
        // (not FORM) then we will force HttpClient to use basic auth
        if ((status == 401) &&
                identityMethod.getResponseHeader("WWW-Authenticate") != null && //$NON-NLS-1$
            	identityMethod.getResponseHeader("WWW-Authenticate").getValue().toLowerCase(java.util.Locale.ROOT).indexOf("basic realm") == 0) {  //$NON-NLS-1$
        	((HttpClient)this).getState().setCredentials(
        	                   new AuthScope(this.host, this.port),
        	                   new UsernamePasswordCredentials(userid, password));
    
            method = new GetMethod(this.serverURL.toString() + contextRoot+ "/authenticated/identity"); //$NON-NLS-1$
            status = super.executeMethod(identityMethod);
        } else {
            // Form based login through j_security_check
            method = new PostMethod(this.serverURL.toString() + contextRoot + "/j_security_check"); //$NON-NLS-1$

            NameValuePair[] nvps = new NameValuePair[2];
            nvps[0] = new NameValuePair("j_username", userid); //$NON-NLS-1$
            nvps[1] = new NameValuePair("j_password", password); //$NON-NLS-1$
            ((PostMethod) method).addParameters(nvps);
            // The form is sent as UTF-8, so user ids and passwords outside ASCII are encoded
            // consistently.
            method.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8"); //$NON-NLS-1$ //$NON-NLS-2$
            status = executeMethod(method); 
            // a redirect to authfailed means the login was rejected
            Header location = method.getResponseHeader("Location"); //$NON-NLS-1$
            // The server can answer a rejected form login with a redirect, so "authfailed" in
            // Location is turned into 401 to make the check below throw.
            if (location != null && location.getValue().indexOf("authfailed") >= 0) { //$NON-NLS-1$
        	status = 401;
            }
        }
        
        // Any return code other than 200 or 302 means that the login failed
        if (!((status == 200) || (status == 302))) {    	
            // A failure to read the body is ignored so that the IOException still reports the
            // status code.
            String responseBody = ""; //$NON-NLS-1$
            try {
                responseBody = method.getResponseBodyAsString();
            }
            catch (Exception ex) {
                // swallow exceptions here
            }
            throw new IOException("login error (response code) - " + status + "\n" + "Response Body: " + responseBody); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        
        followRedirects(method, status);
        
        // After a successful login, Need to make a request to get initdata
        // which will start a web session. 
        GetMethod initDataMethod = new GetMethod(this.serverURL.toString() + contextRoot
             + "/service/com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService/initializationData"); //$NON-NLS-1$
        status = executeMethod(initDataMethod);
        followRedirects(initDataMethod, status);
        return status;
    }
    
    /**
     * Only a 302 that carries a Location header is followed. Any other status returns without a
     * request.
     */
    private void followRedirects(HttpMethodBase method, int status) throws IOException 
    {
        // A successful HTTP POST to login will return an 
        // Http 302 to redirect the user to their desired page
        // It is possible that following this GET request will
        // cause a 302 that needs investigation. 
        GetMethod getrequest = null;		
    	Header locationHeader = method.getResponseHeader("Location");    	
		while ((locationHeader != null) && (status == 302)) 
		{
			String redirectURL = locationHeader.getValue();
			if (!URI.create(redirectURL).isAbsolute()) 
			{
				redirectURL = redirectURL.trim();
				if (redirectURL.startsWith("/")) { //$NON-NLS-1$
					redirectURL = redirectURL.substring(1);
				}
				if (redirectURL.equals(contextRoot)
						|| redirectURL.startsWith(contextRoot + "/")) { //$NON-NLS-1$
					redirectURL = redirectURL.substring(contextRoot.length());
				}
				if (!redirectURL.startsWith("/")) { //$NON-NLS-1$
					redirectURL = "/" + redirectURL; //$NON-NLS-1$
				}
				redirectURL = serverURL.toString() + contextRoot + redirectURL;
			}
			
			getrequest = new GetMethod(redirectURL);
            status = executeMethod(getrequest);
            locationHeader = getrequest.getResponseHeader("Location"); //$NON-NLS-1$
			
            // Any followed request that does not answer 200 throws, including a further 302.
            if (status != 200) { 
            	throw new IOException("After login, attempt to access init data returned: " + status); //$NON-NLS-1$
        	}
		}
    }
    
}
