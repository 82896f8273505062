/*
 * Completes an OAuth login for a repository's HttpClient after a request was redirected, then
 * points that request at the OAuth callback. authenticate follows the authorize URL from the
 * response headers and logs in by form against the OAuth domain taken from the service document.
 * It then reads oauth_token and oauth_callback from the next redirect, authorizes the token and
 * rewrites the method's URI. Each step turns redirects off so its Location header can be read, and
 * all steps share the client's cookies and stored credentials.
 */
package com.ibm.rdm.client.api.util;

import com.ibm.rdm.client.api.ILoginHandler;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.ServiceDocument;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;

public class ClientLoginHandler implements ILoginHandler {
	private static final String LOCATION_HEADER = "Location";
	private static final String JAZZ_WEB_OAUTH_HEADER = "X-jazz-web-oauth-url";
	
	/**
	 * handle the actual login
	 * @param repository - the repository to be managed
	 * @param method - existing get method
	 * @return the method, pointed at the authorized callback URI when the OAuth dance ran
	 * @throws org.apache.commons.httpclient.HttpException
	 * @throws java.io.IOException
	 */
	public HttpMethod authenticate(IRequirementsRepository repository,
			HttpMethod method) throws HttpException, IOException {
		// get the authentication info

		HttpClient client = repository.getHttpClient();
		// The cast assumes the repository stored username and password credentials under
		// AuthScope.ANY.
		UsernamePasswordCredentials storedCredentials = (UsernamePasswordCredentials) client
				.getState().getCredentials(AuthScope.ANY);
		//first authenticate the service document
		//get response header
		String oauthAuthorizeUrl = null;
		// The Jazz OAuth header wins over Location; with neither, the URL stays null.
		Header responseHeader = method.getResponseHeader(JAZZ_WEB_OAUTH_HEADER);
		if (responseHeader != null) {
			oauthAuthorizeUrl = responseHeader.getValue();
		} else {
			responseHeader = method.getResponseHeader(LOCATION_HEADER);
			if (responseHeader != null) {
				oauthAuthorizeUrl = responseHeader.getValue();
			}
		}
		GetMethod oauth_authorize = new GetMethod(oauthAuthorizeUrl);
		oauth_authorize.setFollowRedirects(false);
		client.executeMethod(oauth_authorize);
	
		responseHeader = oauth_authorize.getResponseHeader(LOCATION_HEADER);
		oauth_authorize.releaseConnection();
		String oauth_authorize_url = null;
		
		// Without a Location on the authorize response, the rest is skipped and the method is
		// returned with its URI unchanged.
		if (responseHeader != null) {
			oauth_authorize_url = responseHeader.getValue();
		
		GetMethod authrequired = new GetMethod(oauth_authorize_url);
		authrequired.setFollowRedirects(false);
		client.executeMethod(authrequired);
		authrequired.releaseConnection();
		//form based authentication with the oauth domain
		String oauthDomainUrl = getOauthDomainUrl(repository);
		String redirectUri = AuthenticationUtil.formBasedAuthenticate(oauthDomainUrl, client,
				storedCredentials);
		//do loginrequired
		GetMethod authenticated_identity = new GetMethod(redirectUri);
		authenticated_identity.setFollowRedirects(false);
		
		client.executeMethod(authenticated_identity);
		
		//get authenticated identity...
		String oauth_authorizeURL = authenticated_identity.getResponseHeader(LOCATION_HEADER).getValue();
		authenticated_identity.releaseConnection();
		//need to get the query string in this case (req)
		URL oauthURL = new URL(oauth_authorizeURL);
		String query = oauthURL.getQuery();
		Map<String, String> queryParams = getQueryMap(query);
		//form based authentication with the oauth domain
		AuthenticationUtil.formBasedOauthAuthenticate(oauthDomainUrl, client,
				queryParams.get("oauth_token"), queryParams.get("oauth_callback"));
		//now build the original request - this will run another request through the callback...
		method.releaseConnection();
		// getQueryMap does not decode, so the callback is decoded here before being parsed as an
		// escaped URI.
		String callbackUrl = queryParams.get("oauth_callback");
		callbackUrl =  URLDecoder.decode(callbackUrl,("UTF-8"));
		URI requestURI = new URI(callbackUrl, true);
		String currentQuery = requestURI.getQuery();
		String OAuthToken = "oauth_token=" + queryParams.get("oauth_token");
		
		// Example: callback query "a=1" and token T give "a=1&oauth_token=T"; a callback without a
		// query gives "oauth_token=T".
		String targetQuery = OAuthToken;
		if (currentQuery != null && currentQuery.length() > 0) {
			targetQuery = currentQuery + "&" + OAuthToken;
		}
		requestURI.setQuery(targetQuery);
		
		method.setURI(requestURI);
		
		// Drops every cookie gathered during the exchange, so the caller's next run of the method
		// starts with an empty cookie state.
		client.getState().clearCookies();
		
		
		}
		return method;
	}

	/**
	 * Cuts the jfs:storage service URL at its last slash, so ".../jts/storage" becomes ".../jts";
	 * with no service document the result is null.
	 */
	private String getOauthDomainUrl(IRequirementsRepository repository) {
		String oauthDomainUrl = null;
		ServiceDocument serviceDocument = repository.getServiceDocument();
		if (serviceDocument != null) {
			oauthDomainUrl = serviceDocument.getServiceURLFor("jfs:storage");
			oauthDomainUrl = oauthDomainUrl.substring(0,oauthDomainUrl.lastIndexOf("/"));
		}
		return oauthDomainUrl;
	}

	/**
	 * Splits without URL-decoding, so "oauth_token=T&oauth_callback=C%3F" gives oauth_token=T and
	 * oauth_callback=C%3F. A repeated name keeps its last value, text after a second "=" is lost,
	 * and a pair without "=" throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		String[] params = query.split("&");
		for (String param : params) {
			String name = param.split("=")[0];
			String value = param.split("=")[1];
			map.put(name, value);
		}
		return map;
	}
}
