package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.http.client.IHttpClientFactory;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.http.util.HostUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthInvalidOrExpiredTokenException;
import com.ibm.team.jfs.app.oauth.OAuthProperties;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestException;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;
import com.ibm.team.jfs.app.util.oauth.ICookieFilter;
import com.ibm.team.jfs.app.util.oauth.OAuthCookieNames;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.RepoServiceBundleActivator;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.oauth.ILegacyOAuthConsumerService;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

public class LegacyOAuthConsumerService extends AbstractService implements ILegacyOAuthConsumerService {
	
	private final ConcurrentMap<IFriend, SoftReference<OAuthProperties>> _oauthProviders = new ConcurrentHashMap<IFriend, SoftReference<OAuthProperties>>(7);
	
	/* Constants */
    
    private static final Date THE_PAST = new Date(0L);
	static final String RESPONSE_HEADER_AUTH_REQUIRED = "X-com-ibm-team-repository-web-auth-msg";
	static final String AUTH_REQUIRED_KEY = "authrequired";
    private static final String X_OAUTH_AUTHORIZATION_URL = "X-jazz-web-oauth-url";
	
	
	/* Implementation */
	
	
	/* See com.ibm.team.repository.service.oauth.IOAuthConsumerService.send(HttpHost, HttpRequest, boolean, IResponseProcessor) */
	
	@Override
	public IOAuthConsumerService.ProviderStatus send(HttpHost host, HttpRequest request, boolean handleAuthResponse, IOAuthConsumerService.IResponseProcessor responseProcessor) throws IOException, TeamRepositoryException {
		
		if (host == null)
			throw new IllegalArgumentException("host must not be null");
		if (request == null)
			throw new IllegalArgumentException("request must not be null");
		
		// update the request
		request = updateRequestFromServlet(request);

		// Look up the OAuth parameters for this request
		IInternalFriendsService friendsService = getFriendsService();
		FriendsConfig friends = friendsService.getFriendsConfig();
		
		// construct the URI from request (need this both to lookup OAuthProperties and to get OAuth token cookie name)
		URI absoluteUri = null;
		try {
    		String uri = null;
    		// For a RequestWrapper the URI of the original request is used, because the wrapper's
    		// own request line may have been rewritten to a relative path.
    		if (request instanceof RequestWrapper) {
    			uri = ((RequestWrapper)request).getOriginal().getRequestLine().getUri();
    		} else {
    			uri = request.getRequestLine().getUri();
    		}
			absoluteUri = new URI(uri);
			// A relative URI is resolved against the host, since friend matching and cookie names
			// need the absolute form.
			if (! absoluteUri.isAbsolute()) {
				absoluteUri = HostUtil.hostToUri(host, uri);
			}
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(String.format("Unable to construct absolute URI from request: %s", e.getMessage()), e);
		}
		
		// make sure there is a friend for this request
		IFriend friend = friends.getFriendMatchForOauthDomain(absoluteUri);
		if (friend == null)
			throw new TeamRepositoryException(String.format("The URI \"%s\" cannot be the target of a request, as it is not a trusted friend.", absoluteUri));
		
		// locate or create an OAuthProperties for this domain
		OAuthProperties oauthProperties = getOAuthProperties(absoluteUri, host);
		if (oauthProperties == null)
			throw new TeamRepositoryException(String.format("The URI \"%s\" has no OAuth authorization information associated to it.", absoluteUri));
		
		// The context path is the path of the token cookies, so an empty one would make cookies
		// that cannot be scoped to this application.
		String contextPath = getContextPath();
		if (contextPath.length() == 0)
			throw new TeamRepositoryException("The referenced httpRequest must contain a context path");

        // The cookie names depend on the friend and on every known provider, so the same friend
        // gets the same names across requests.
        OAuthCookieNames oauthCookieSet = new OAuthCookieNames(request, friend, contextPath, _oauthProviders.keySet());
		
		try {
			String providerUri = absoluteUri.toString();
			OAuthAccessToken accessToken = null;
			// A token already held in cookies is preferred; a request token from an authorization
			// redirect is exchanged only when no access token cookies are present.
			if (OAuthHelper.hasAccessToken(request, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName())) {
				accessToken = OAuthHelper.getAccessTokenFromRequest(request, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName());
			} else if (OAuthHelper.hasAuthorizedRequestToken(request)) {
				OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(request);
				
				accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(oauthProperties.getOauthProviderProperties(), oauthProperties.getOauthConsumerProperties(),
						requestToken);
				
				// got an access token, enable it but remove it from the request URI
				// Note: can't set access token cookies onto the servlet response here,
				// wait until the response to this request comes before doing this
				providerUri = stripOAuthParms(absoluteUri);
				removeOAuthParmsFromServlet();
				request = cloneRequest(request, UriUtil.toRelativeUri(providerUri, false));
			}
			if (accessToken != null) {
				// The header is signed over providerUri, which is the stripped URI after a token
				// exchange, so the signature matches the request line that cloneRequest just
				// rebuilt.
				String authHeader = OAuthHelper.getAuthorizationHeader(request, providerUri, request.getRequestLine().getMethod(),
						oauthProperties.getOauthConsumerProperties(), accessToken, true);
				request.addHeader("Authorization", authHeader);
			}
			
			// remove any incoming access token cookies from the request under consideration since these apply to our server
            OAuthCookieNames.stripOAuthCookies(request);
            
            // All Cookie headers are taken off the request; only values the cookie filter returns
            // are put back, so with no filter registered the provider gets no cookies at all.
            Header[] cookieHeaders = request.getHeaders("Cookie");
            request.removeHeaders("Cookie");
            
            ICookieFilter cookieFilter = RepoServiceBundleActivator.getCookieFilter();
            if (cookieFilter != null) {
                for (Header header: cookieHeaders) {
                    String value = cookieFilter.filter(providerUri, header.getValue());
                    if (null != value) {
                        // put back any contract-approved cookies from the request being handled
                        request.addHeader("Cookie", value);
                    }
                }
            }
			
			// ready to send the request
			
			ClosableClientFactory clientFactory = new ClosableClientFactory();
			try {
			    IHttpClientService httpClientService = getHttpClientService(clientFactory);
			    HttpResponse response = httpClientService.send(host, request);
			    try {
			        // isNotAuthorized covers both a real 401 challenge and a 200/302 that carries
			        // the auth-required marker header.
			        if (isNotAuthorized(response)) {
		                if (handleAuthResponse) {
			                writeProviderAuthRequest(getServletResponse(), request.getRequestLine().getUri(), oauthProperties, oauthCookieSet);
			                return IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH;
			            } else {
			                return IOAuthConsumerService.ProviderStatus.PROVIDER_DENIED_AUTH;
			            }
			        } else {
			            // Any status other than 200 is checked for an OAuth token failure, since a
			            // provider may reject a token without sending WWW-Authenticate.
			            if (response.getStatusLine().getStatusCode() != 200) {
	    			        // check unauthorized anyway if the status code is not OK - there may not be a
	                        // WWW-Authenticate header, but we still want to check for OAuth failure
    				        try {
    				            OAuthHelper.checkUnauthorizedResponse(response);
    				        } catch (OAuthInvalidOrExpiredTokenException e) {
                                if (handleAuthResponse) {
                                    writeProviderAuthRequest(getServletResponse(), request.getRequestLine().getUri(), oauthProperties, oauthCookieSet);
                                    return IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH;
                                } else {
                                    return IOAuthConsumerService.ProviderStatus.PROVIDER_DENIED_AUTH;
                                }
    				                
    				        }
			            }
				        
                        // accessToken is non-null both for a fresh exchange and for a token read
                        // from cookies, so the cookies are written again in either case;
                        // hasSetCookie keeps repeated sends in one servlet request from adding the
                        // same Set-Cookie twice.
                        if (accessToken != null) {
                            // we got a new access token, set it as a cookie in the servlet response
                            
                            // get the response headers for this request and use that to prevent
                            // setting duplicate cookies when this method is called multiple
                            // times during the same request.
                            Map<String, Set<String>> headers = TeamServiceContext.getCurrent().getResponseHeaders();
                            
                            // use the set-cookie header to determine if we've already set these 
                            // cookies in the response.  It is assumed that the tokens and cookie
                            // names won't change during the same request (the added cookies may
                            // change but not the cookies used for OAuth bookkeeping information)
                            
                            String tokenCookieValue = CookieUtil.createSetCookieHeader(oauthCookieSet.getAccessTokenName(), accessToken.token,
                                    contextPath, null, true);
                            if (!hasSetCookie(headers, tokenCookieValue)) {
                                getServletResponse().addHeader("set-cookie", tokenCookieValue);
                                TeamServiceContext.getCurrent().addResponseHeader("set-cookie", tokenCookieValue);
                            }
                            
                            String secretCookieValue = CookieUtil.createSetCookieHeader(oauthCookieSet.getAccessTokenSecretName(), accessToken.secret,
                                    contextPath, null, true);
                            if (!hasSetCookie(headers, secretCookieValue)) {
                                getServletResponse().addHeader("set-cookie", secretCookieValue);
                                TeamServiceContext.getCurrent().addResponseHeader("set-cookie", secretCookieValue);
                            }
                            
                            String realmMappingCookie = oauthCookieSet.getRealmMappingCookie();
                            if (!hasSetCookie(headers, realmMappingCookie)) {
                                getServletResponse().addHeader("set-cookie", realmMappingCookie);
                                TeamServiceContext.getCurrent().addResponseHeader("set-cookie", realmMappingCookie);
                            }

                            // also set the cookie values in case the processing of this request result in multiple sends, allow
                            // for cookies to be readable in that case instead of requiring access tokens re-exchanged for those requests
                            OAuthHelper.setAccessTokenAsCookies(response, accessToken, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName(),
                                    contextPath, true);
                            
                            // also set the realm mapping cookie
                            response.addHeader(new BasicHeader("set-cookie", oauthCookieSet.getRealmMappingCookie()));
                        }
				        
				        // if response.statusCode !=2xx && no valid oauth authenticate header in the response, continue here but let the caller handle the error
				        
				        // process the response
				        if (responseProcessor != null)
				            responseProcessor.processResponse(response);
			        }
			    } finally {
			        // finish with the response
			        httpClientService.finalizeResponse(response);
			    }
			} finally {
                // shutdown the client factory to release any resources held
                clientFactory.shutdown();
		    }
			
		} catch (JfsHttpException ex) {
			// remove any oauth query parameters
			removeOAuthParmsFromServlet();
			// Only a 401 carried by an OAuthRequestException is treated as an authorization
			// problem; any other JfsHttpException, including a 401 of another kind, becomes a
			// TeamRepositoryException.
			if (ex.getStatusCode()==401 && (Object) ex instanceof OAuthRequestException) {
				// 401 response from the provider
                if (handleAuthResponse) {
			        writeProviderAuthRequest(getServletResponse(), request.getRequestLine().getUri(), oauthProperties, oauthCookieSet);
			        return IOAuthConsumerService.ProviderStatus.PROVIDER_REQUIRES_AUTH;
			    } else {
			        return IOAuthConsumerService.ProviderStatus.PROVIDER_DENIED_AUTH;
			    }
			} else {
                throw new TeamRepositoryException(ex.getMessage(), ex);
			}
		} catch (URISyntaxException ex) {
		    throw new TeamRepositoryException(ex.getMessage(), ex);
		} catch (HttpException ex) {
            throw new TeamRepositoryException(ex.getMessage(), ex);
        }
		
		// Reached for any response that is not an auth failure, including non-200 statuses with no
		// OAuth failure; the caller has to check the status itself.
		return IOAuthConsumerService.ProviderStatus.PROVIDER_RESPONDED;
	}

	/* See com.ibm.team.repository.service.oauth.ILegacyOAuthConsumerService.hasAccessToken(HttpHost, HttpRequest) */
	
	@Override
	public boolean hasAccessToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException {
		
		if (host == null)
			throw new IllegalArgumentException("host must not be null");
		if (request == null)
			throw new IllegalArgumentException("request must not be null");
		
		// update the request
		request = updateRequestFromServlet(request);
		
		// construct the URI from request (need this both to lookup OAuthProperties and to get OAuth token cookie name)
		URI absoluteUri = null;
		try {
			// Unlike send, this always joins host and request URI and does not unwrap a
			// RequestWrapper, so an absolute request URI is only resolved here if hostToUri
			// accepts it.
			absoluteUri = HostUtil.hostToUri(host, request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException("Unable to construct absolute URI from request", e);
		}
		
		// make sure there is a friend for this request
		IInternalFriendsService friendsService = getFriendsService();
		FriendsConfig friends = friendsService.getFriendsConfig();
		IFriend friend = friends.getFriendMatchForOauthDomain(absoluteUri.toString());
		if (friend == null)
			throw new TeamRepositoryException(String.format("The URI \"%s\" cannot be the target of a request, as it is not a trusted friend.", absoluteUri));
		
		// locate or create an OAuthProperties for this domain
		OAuthProperties oauthProperties = getOAuthProperties(absoluteUri, host);
		if (oauthProperties == null)
			throw new TeamRepositoryException(String.format("The URI \"%s\" has no OAuth authorization information associated to it.", absoluteUri));
		
		String contextPath = getContextPath();
		if (contextPath.length() == 0)
			throw new TeamRepositoryException("The referenced httpRequest must contain a context path");

		

        OAuthCookieNames oauthCookieSet = new OAuthCookieNames(request, friend, contextPath, _oauthProviders.keySet());
		
		// Only the access token cookies count; an authorized request token on the query string is
		// not counted as an access token here.
		if (OAuthHelper.hasAccessToken(request, oauthCookieSet.getAccessTokenName(), oauthCookieSet.getAccessTokenSecretName()))
			return true;
		else
			return false;
	}

	/* See com.ibm.team.repository.service.oauth.ILegacyOAuthConsumerService.hasAuthorizedRequestToken(HttpHost, HttpRequest) */
	
	@Override
	public boolean hasAuthorizedRequestToken(HttpHost host, HttpRequest request) throws IOException, TeamRepositoryException {
		
		if (host == null)
			throw new IllegalArgumentException("host must not be null");
		if (request == null)
			throw new IllegalArgumentException("request must not be null");
		
		// update the request
		request = updateRequestFromServlet(request);
		
		try {
			// check for an authorized request token in the query parameters on the servlet request
			if (OAuthHelper.hasAuthorizedRequestToken(request))
				return true;
			else
				return false;
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException("Unable to construct URI from request: ", e);
		}
	}
	
	
	/* Utilities */
	
	private String stripOAuthParms(URI uri) throws URISyntaxException {
		Map<String,String[]> queryParms = UriUtil.parseQueryParameters(uri.getRawQuery());
    	String queryString = UriUtil.queryString(queryParms, new String[] { "oauth_provider", "oauth_token", "request_token_secret" });
    	URI newUri = UriUtil.fromComponents(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(), (queryString.length() == 0)?null:queryString, uri.getRawFragment());
    	return newUri.toString();
	}
	
	/**
	 * A null query string becomes an empty string, so the servlet query string is set to "" rather
	 * than left null.
	 */
	private String stripOAuthParms(String queryString) throws URISyntaxException {
	    if (queryString == null) {
	        return new String();
	    }
        Map<String,String[]> queryParms = UriUtil.parseQueryParameters(queryString);
        return UriUtil.queryString(queryParms, new String[] { "oauth_provider", "oauth_token", "request_token_secret" });
	}
	
	
	private void removeOAuthParmsFromServlet() throws TeamRepositoryException {
		String queryString = TeamServiceContext.getCurrent().getServletUriQueryString();
		try {
		    queryString = stripOAuthParms(queryString);
		} catch (URISyntaxException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
    	TeamServiceContext.getCurrent().setServletUriQueryString(queryString);
	}
	
	
	/**
	 * Fetches a fresh request token and sends the browser a 401 with the authorization URL in a
	 * custom header, then clears old token cookies; the buffer is flushed, so later changes to
	 * status or headers on this response have no effect.
	 */
	private void writeProviderAuthRequest(HttpServletResponse response, String uri, OAuthProperties oauthProperties, OAuthCookieNames oauthCookieSet) throws TeamRepositoryException, IOException {
		// Get a new set of request tokens for oauth
		OAuthRequestToken newToken = null;
		try {
			newToken = OAuthHelper.getNewRequestTokenFromProvider(oauthProperties.getOauthProviderProperties(), oauthProperties.getOauthConsumerProperties());
		} catch (URISyntaxException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        } catch (JfsHttpException e) {
            throw new TeamRepositoryException(e.getMessage(), e);
        }
		
			
		// have the browser get an authorized request token using user identity
		StringBuffer uriBuf = new StringBuffer(uri);
		if (UriUtil.hasQuery(uri))
			uriBuf.append('&');
		else
			uriBuf.append('?');
		// The target URI itself is passed as oauth_provider, which is how
		// getAuthorizedRequestTokenQueryString later spots the return from the redirect for this
		// request.
		uriBuf.append("oauth_provider");
		uriBuf.append('=');
		uriBuf.append(UriUtil.encode(uri)); // no parameters to exclude - this is the target of redirect from browser
		uri = uriBuf.toString();
		String authorizationURL = OAuthHelper.buildAuthorizationRedirectURL(oauthProperties.getOauthProviderProperties(), uri, newToken);

        // set a custom header in the response with the OAuth authorization URL.
        // this will allow for a client to be able to access this URL and use
        // it when displaying an OAuth authorization user experience
        response.setHeader(X_OAUTH_AUTHORIZATION_URL, authorizationURL);

		
		// remove any oauth query parameters from the servlet
		removeOAuthParmsFromServlet();
		
		// remove the tokens from any prior attempt
        expireTokenCookies(response, oauthCookieSet);
		
		// set status of the servlet response to 401 and flush
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		response.flushBuffer();
	}

    /**
     * Setting an expiry of the epoch with no value tells the browser to drop both token cookies at
     * once.
     */
    private static void expireTokenCookies(HttpServletResponse response, OAuthCookieNames oauthCookieSet) {
        String cookiePath = oauthCookieSet.getCookiePath();
        String cookieValue = CookieUtil.createSetCookieHeader(oauthCookieSet.getAccessTokenName(), null, cookiePath, THE_PAST);
        response.addHeader("set-cookie", cookieValue);

        cookieValue = CookieUtil.createSetCookieHeader(oauthCookieSet.getAccessTokenSecretName(), null, cookiePath, THE_PAST);
        response.addHeader("set-cookie", cookieValue);
    }
	
	private static HttpServletResponse getServletResponse() {
		HttpServletResponse response = TeamServiceContext.getCurrent().getHttpServletResponse();
		if (response != null) {
			return response;
		} else {
			throw new IllegalStateException("TeamServiceContext must reference an HttpServletResponse");
		}
	}
	
	private IInternalFriendsService getFriendsService() {
		return getService(IInternalFriendsService.class);
	}
	
	
	
	
	
	
	/**
	 * Properties are cached per friend behind soft references, so they may be rebuilt after memory
	 * pressure; putIfAbsent keeps the first entry when two threads build them together.
	 */
	private OAuthProperties getOAuthProperties(URI uri, HttpHost host) throws TeamRepositoryException {
		
		FriendsConfig friendsConfig = getFriendsService().getFriendsConfig();
		
		IFriend friend = friendsConfig.getFriendMatchForOauthDomain(uri.toString());
		
		if (friend != null) {
			
			OAuthProperties properties = lookupFriendEntry(friend);
			if (properties != null) {
				return properties;
			}
			
			// Determine the OAuth consumer and provider properties from the friend's root services.
            RootServicesUtil rootServicesUtil = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
            
            OAuthConsumerProperties oauthConsumerProps = new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
            OAuthProviderProperties oauthProviderProps = new OAuthProviderProperties(rootServicesUtil.getOauthRequestTokenUrl(), rootServicesUtil.getOauthUserAuthorizationUrl(), rootServicesUtil.getOauthAccessTokenUrl());
            OAuthProperties oauthProps = new OAuthProperties(host, oauthConsumerProps, oauthProviderProps);
            
            _oauthProviders.putIfAbsent(friend, new SoftReference<OAuthProperties>(oauthProps));
			
			return oauthProps;
		}
		
		return null;
	}
	
	
	private OAuthProperties lookupFriendEntry(IFriend friend) {
		
		SoftReference<OAuthProperties> reference = _oauthProviders.get(friend);
		if (reference == null) {
			return null;
		}
		
		OAuthProperties authProperties = reference.get();
		if (authProperties == null) {
			// The two-argument remove only drops the mapping if it still holds this cleared
			// reference, so a newer entry from another thread stays.
			_oauthProviders.remove(friend, reference);
			return null;
		}
		
		return authProperties;
	}
	
	
	/**
	 * Updates the HttpRequest with contents from the servlet, including cookies and oauth parameters.
	 * 
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
	private HttpRequest updateRequestFromServlet(HttpRequest request) throws IOException, TeamRepositoryException {
		
		// update the request
		HttpServletRequest servletRequest = TeamServiceContext.getCurrent().getHttpServletRequest();
		if (servletRequest == null)
			throw new IllegalStateException("TeamServiceContext must reference an HttpServletRequest");
		
		// get the request URI
		URI requestUri = null;
		try {
			requestUri = new URI(request.getRequestLine().getUri());
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(String.format("Invalid URI \"%s\" specified in request. Exception message: \"%s\"", request.getRequestLine().getUri(), e.getMessage()));
		}
		String requestUriStr = requestUri.toString();
		
		// check if the request URI has authorized request token parameters (signifying return from authorization redirect)
		String oAuthQueryString = getAuthorizedRequestTokenQueryString(requestUriStr);
		// The token parameters are added to the request URI only when the redirect named this
		// exact URI, so other sends in the same servlet request are not affected.
		if (oAuthQueryString != null) {
			if (requestUri.getQuery() == null) {
				requestUriStr = String.format("%s?%s", requestUriStr, oAuthQueryString);
			} else {
				requestUriStr = String.format("%s&%s", requestUriStr, oAuthQueryString);
			}
		}
		
		// clone the request and add the request headers
		HttpRequest newRequest = cloneRequest(request, requestUriStr);
				
		// add Cookie headers
		
		// get input cookies
		Enumeration cookies = servletRequest.getHeaders("Cookie");
		// The browser's cookies are copied onto the outgoing request so that OAuthHelper can find
		// the access token cookies; send strips and filters them again before sending.
		while (cookies.hasMoreElements()) {
		    String value = (String) cookies.nextElement();
            newRequest.addHeader("Cookie", value);
		}
		
		// get output cookies
		Map<String, Set<String>> responseHeaders = TeamServiceContext.getCurrent().getResponseHeaders();
		if (responseHeaders != null) {
			Set<String> setCookies = responseHeaders.get("set-cookie");
			if (setCookies != null) {
				// Cookies already set on this response are read back as request cookies, so a
				// token issued earlier in the same servlet request is used without another
				// exchange.
				for (String setCookie : setCookies) {
					// remove excess info after first ";" (path, domain, expires)
					int i = setCookie.indexOf(';');
					if (i != -1) {
						setCookie = setCookie.substring(0, i);
					}
					newRequest.addHeader("Cookie", setCookie);
				}
			}
		}
		
		return newRequest;
	}
	
	
	private String getAuthorizedRequestTokenQueryString(String uri) {
		// check if the request URI has authorized request token parameters (signifying return from authorization redirect)
		String queryString = TeamServiceContext.getCurrent().getServletUriQueryString();
		String retVal = null;
		if (queryString != null) {
			Map<String,String[]> queryParms = UriUtil.parseQueryParameters(queryString);
			
			String[] requestingUri = queryParms.get("oauth_provider");
			// The URI match ignores case, and only the first value of each parameter is used.
			if (requestingUri != null && uri.equalsIgnoreCase(UriUtil.decode(requestingUri[0]))) {
				String[] tokenValue = queryParms.get("oauth_token");
				String[] secretValue = queryParms.get("request_token_secret");
				if (tokenValue != null && secretValue != null) {
					retVal = String.format("%s=%s&%s=%s", "oauth_token", UriUtil.decode(tokenValue[0]),
							"request_token_secret", UriUtil.decode(secretValue[0]));
				}
			}
		}
		return retVal;
	}
	
	
	/**
	 * A null uri keeps the original request line; the clone always uses HTTP/1.1.
	 */
	private  HttpRequest cloneRequest(HttpRequest request, String uri) throws IOException {
		// clone the existing request
		if (uri == null)
			uri = request.getRequestLine().getUri();
		HttpRequest newRequest = null;
		String methodName = request.getRequestLine().getMethod();
		
		// if request to clone has an entity, clone it
		if (request instanceof HttpEntityEnclosingRequest) {
			newRequest = new BasicHttpEntityEnclosingRequest(
					methodName, uri, HttpVersion.HTTP_1_1);
			HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)request;
			// template entities are reused as they are; any other entity is buffered
			// so that its content can be read again
			HttpEntity originalEntity = enclosingRequest.getEntity();
			// Non-template entities are buffered so their content can be read again after cloning;
			// template entities are passed on as they are.
			if (originalEntity instanceof EntityTemplate) {
				((HttpEntityEnclosingRequest) newRequest).setEntity(originalEntity);
			} else if (originalEntity != null) {
				((HttpEntityEnclosingRequest) newRequest).setEntity(new BufferedHttpEntity(originalEntity));
			}
		} else {
			newRequest = new BasicHttpRequest(methodName, uri, HttpVersion.HTTP_1_1);
		}
		// The headers and params are copied from the source request, so headers added to it
		// earlier are kept.
		newRequest.setHeaders(request.getAllHeaders());
		newRequest.setParams(request.getParams());
		return newRequest;
	}
	
	
	private boolean hasSetCookie(Map<String, Set<String>> headers, String cookieValue) {
	    if (headers != null) {
	        Set<String> values = headers.get("set-cookie");
	        if (values != null) {
	            return values.contains(cookieValue);
	        }
	    }
	    return false;
	}
	
	
	private String getContextPath() {
		HttpServletRequest servletRequest = TeamServiceContext.getCurrent().getHttpServletRequest();
		if (servletRequest == null)
			throw new IllegalStateException("TeamServiceContext must reference an HttpServletRequest");
		
	    // The trailing slash is trimmed so that the cookie path and the check for an empty path
	    // are consistent; a root context gives "".
	    String contextPath = UriUtil.trimTrailingSlash(servletRequest.getContextPath());
		return contextPath != null ? contextPath : "";
	}
	
	
	private IHttpClientService getHttpClientService(IHttpClientFactory httpClientFactory) {
        return new HttpClientService(httpClientFactory);
	}
	
	
    /**
     * Returns true for a 401 only with WWW-Authenticate or the OAuth URL header, and for 200 or
     * 302 only when the auth-required header has the authrequired value; every other status is
     * false.
     */
    private static boolean isNotAuthorized(HttpResponse response) {
        boolean retVal = false;
        switch (response.getStatusLine().getStatusCode()) {
            case HttpServletResponse.SC_UNAUTHORIZED:
                if (response.containsHeader("WWW-Authenticate") || response.containsHeader(X_OAUTH_AUTHORIZATION_URL)) {
                    retVal = true;
                }
                break;
            case HttpServletResponse.SC_OK:
            case HttpServletResponse.SC_MOVED_TEMPORARILY:
                // next, check for custom header from server indicating a session is no longer valid
                // if this is present, treat it the same as a 401 response
                Header header = response.getFirstHeader(RESPONSE_HEADER_AUTH_REQUIRED);
                if (header != null && AUTH_REQUIRED_KEY.equals(header.getValue())) {
                    retVal = true;
                } 
                break;
            default:
                retVal = false;
        }
        return retVal;
    }

}
