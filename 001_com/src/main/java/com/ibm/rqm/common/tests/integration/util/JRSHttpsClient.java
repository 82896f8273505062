/*
 * Integration-test HTTP client that logs in to a server through form authentication and then
 * follows 302 redirects by hand, approving OAuth prompts along the way. Cookies live in the
 * inherited HttpClient state, so login's initial GET, the credential POST and every redirect
 * request share one session, which getSessionCookie later reads. registerTrustingSSL changes the
 * static https Protocol registration, so it affects every HttpClient in the JVM, not just this
 * one.
 */
package com.ibm.rqm.common.tests.integration.util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

public class JRSHttpsClient extends HttpClient {

	private String protocol;
	private String host;
	private int port;
	private String contextRoot;
	private URL serverURL;
	private String oauthtoken;

	public JRSHttpsClient(String protocol, String host, int port, String contextRoot) throws MalformedURLException {
		super();
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.contextRoot = contextRoot;
		serverURL = new URL(this.protocol, this.host, this.port, "/");

		// The RQM_CLIENT_COOKIE_POLICY environment variable overrides the cookie policy; when it
		// is unset, the compatibility policy is used.
		String cookiePolicy = System.getenv("RQM_CLIENT_COOKIE_POLICY");
		if (cookiePolicy == null) {
			cookiePolicy = CookiePolicy.COMPATIBILITY;
		}

		getParams().setCookiePolicy(cookiePolicy);
	}

	public void registerTrustingSSL() throws GeneralSecurityException {

		Protocol.registerProtocol("https", new Protocol("https", TrustingSSLProtocolSocketFactory.getInstance(), 443));
	}

	@Override
	public int executeMethod(HttpMethod method) throws HttpException, IOException {
		return super.executeMethod(method);
	}

	public int login(String user, String password) throws URISyntaxException, HttpException, IOException {
		return login(user, password, contextRoot);
	}

	/**
	 * same as login(String, String), but will contact the RM server indicated by
	 * 'contextRoot' parameter
	 * 
	 * @param user
	 * @param password
	 * @param contextRoot
	 * @return
	 * @throws URISyntaxException
	 * @throws HttpException
	 * @throws IOException
	 */
	public int login(String user, String password, String contextRoot) throws URISyntaxException, HttpException,
			IOException {

		// This GET sets up the session cookie before the credentials are posted; its status code
		// is ignored.
		GetMethod get = new GetMethod(serverURL.toString() + contextRoot);
		executeMethod(get);

		String securityCheckUrl = null;
		// The "admin" context root posts its credentials to jts/authenticated/j_security_check
		// instead of its own path.
		if(contextRoot.equals("admin")) {
			securityCheckUrl = "jts/authenticated/j_security_check";
		} else {
			securityCheckUrl = contextRoot + "/j_security_check";
		}

		PostMethod post = new PostMethod(serverURL.toString() + securityCheckUrl);
		// Redirects are turned off so followRedirects can read each Location header and handle the
		// OAuth steps itself.
		post.setFollowRedirects(false);
		NameValuePair[] nvps = new NameValuePair[2];
		nvps[0] = new NameValuePair("j_username", user);
		nvps[1] = new NameValuePair("j_password", password);

		post.addParameters(nvps);
		post.addRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

		int responseCode = executeMethod(post);
		responseCode = followRedirects(post, responseCode);

		Header location = post.getResponseHeader("Location");
		// A Location header containing "authfailed" is reported as 401, even if redirects ended
		// with a success code.
		if (location != null && location.getValue().indexOf("authfailed") >= 0) {
			return 401;
		}

		return responseCode;
	}

	protected int followRedirects(HttpMethodBase method, int responseCode) throws HttpException, IOException {

		Header location = method.getResponseHeader("Location");
		// The loop runs only while a Location header is present and the status is 302; any other
		// status ends it.
		while (location != null && responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
			String redirect = location.getValue();

			/* approve oauth requests along the way
			 */
			if (redirect.contains("oauth")) {
				// call oauth_callback
				PostMethod post = new PostMethod(redirect + "&oauth_callback=&authorize=true");
				// The OAuth step posts the authorize request, then posts again to the Location it
				// returns, and expects both requests to send a Location header.
				responseCode = executeMethod(post);

				// get approve page
				redirect = post.getResponseHeader("Location").getValue();
				post = new PostMethod(redirect);
				responseCode = executeMethod(post);
				location = post.getResponseHeader("Location");
			}

			// make the redirect URI absolute. Sometimes the redirect is relative to the server,
			// and sometimes relative to the context root. A leading context root is stripped
			// before the context root is prepended.
			redirect = location.getValue();

			boolean isAbsolute = URI.create(redirect).isAbsolute();
			if (!isAbsolute) {
				redirect = redirect.trim();
				if(redirect.startsWith("/")) {
					redirect = redirect.substring(1);
				}
				if (redirect.equals(contextRoot) || (redirect.startsWith(contextRoot + "/"))) {
					redirect = redirect.substring(contextRoot.length());
				}
				if(!redirect.startsWith("/")) {
					redirect = "/" + redirect;
				}
				redirect = serverURL.toString() + contextRoot + redirect;
			}

			GetMethod get2 = new GetMethod(redirect);
			responseCode = executeMethod(get2);
			// Only a 200 response stores the token: everything from "oauth_token" onward, e.g.
			// "oauth_token=abc".
			if ((responseCode == 200) && (redirect.indexOf("oauth_token")>=0))
				oauthtoken = redirect.substring(redirect.indexOf("oauth_token"));
			location = get2.getResponseHeader("Location");
		}
		return responseCode;
	}
    
    public  String getSessionCookie(){
    	// Returns the first JSESSIONID cookie's value, or null if no such cookie is set.
    	Cookie[] cookies = getState().getCookies();
    	for (int i = 0; i < cookies.length; i++) {
    	    if (cookies[i].getName().equals("JSESSIONID")) {
    	    	return cookies[i].getValue();
    	    }
    	}
    	
    	return null;
    }
    
}
