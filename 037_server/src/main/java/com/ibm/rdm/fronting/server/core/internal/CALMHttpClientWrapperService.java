/*
 * Sends GET and POST requests for a target URL through a proxy on the JFS server: the target is
 * URL-encoded into the proxy URL's "uri" parameter, and selected headers and filtered cookies from
 * the incoming request are forwarded. When the incoming request carries an authorized OAuth
 * request token whose "uri" parameters share the target's origin, the token and its secret are
 * appended to the proxy URL. In legacy mode, cookies the proxy sets are folded into one
 * URL-encoded cookie on the incoming response and unfolded again from later requests. A proxy 401
 * becomes a CALMUnauthorizedException, which applyException turns into a 401 reply carrying a
 * rewritten OAuth URL.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;
import com.ibm.rdm.fronting.server.core.oauth.internal.CALMOauthAuthenticationService;
import com.ibm.rdm.fronting.server.core.oauth.internal.CALMOauthLegacyAuthenticationService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galbenia.ajax.service.sso.CookieFilter;
import net.oauth.OAuth;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.BasicNameValuePair;

public class CALMHttpClientWrapperService  extends HttpClientWrapperService implements ICALMHttpClientWrapperService {

	/**
	 * Prefix of the composite cookie name; readers match any cookie whose name starts with it,
	 * while formatCookiesFromProxy appends the proxy origin to it.
	 */
	private static final String COOKIES_FOR_PROXY = "proxyCookiesFor";

	/**
	 * This and the two fields below are static lazy caches shared by all instances; null means not
	 * yet computed, so a failed URI parse leaves null and the next call tries again.
	 */
	private static String COOKIE_DOMAIN = null;
	public String getProxyURL() {
		if (PROXY_URL == null) {
			IConfig config = super.getConfigService();
			PROXY_URL = config.getJFSServerURL() + "/proxy?uri=";
		}
		return PROXY_URL;
	}
	private static String PROXY_URL_COOKIE_NAME = null;
	private static String PROXY_URL = null;


	public String getProxyNameForCookie() {
		if (PROXY_URL_COOKIE_NAME == null) {
			IConfig config = super.getConfigService();
		
			String jfsUrl = config.getJFSServerURL();
		    try {
		      URI calmPath = new URI(jfsUrl);
		      if (calmPath != null) {
		    	 PROXY_URL_COOKIE_NAME = calmPath.getScheme() + "://" + calmPath.getAuthority();
		      }
		    } catch (URISyntaxException e) {
		      e.printStackTrace();
		    }
		}
		return PROXY_URL_COOKIE_NAME;
	}
	
	public String getDomainName() {
		if (COOKIE_DOMAIN == null) {
			IConfig config = super.getConfigService();
			String rdmUrl = config.getRDMFrontSideURL();
			
			 try {
			      URI calmPath = new URI(rdmUrl);
			      if (calmPath != null) {
			        COOKIE_DOMAIN = calmPath.getHost();
			      }
			    } catch (URISyntaxException e) {
			      e.printStackTrace();
			    }
			
		}
		
		return COOKIE_DOMAIN;
	}


	
	protected static Log logger = LogFactory.getLog(CALMHttpClientWrapperService.class);
	
	/**
	 * Null until isProxyLegacyMode first reads the system property.
	 */
	private static Boolean legacyMode;

	public CALMHttpClientWrapperService(IInternalServiceProvider serviceProvider,IInteractionsLogger interactionsLogger) {
		super(serviceProvider, interactionsLogger);
	}
	  
	/**
	 * Chooses the legacy or the current OAuth authentication service by mode and fails fast if the
	 * provider has none.
	 */
	@Override
	protected IAuthenticationService getAuthenticationService() {
		ICALMAuthenticationService authService = null;
		
		if (isProxyLegacyMode()) {
			authService = serviceProvider.getService(CALMOauthLegacyAuthenticationService.class);
		} else {
			authService = serviceProvider.getService(CALMOauthAuthenticationService.class); 
		}

		
		if (authService == null) {
			throw new IllegalStateException("No IAuthenticationService available.");
		}

		return authService;
	}
	 
	
	 /**
	  * Sends a GET for originalUrl through the proxy and returns the proxy's response, throwing
	  * CALMUnauthorizedException on 401 after any legacy cookies are written to incomingResponse.
	  */
	 public HttpResponse getResource(final String originalUrl, HttpRequest incomingRequest, HttpResponse incomingResponse) 
			 throws  CALMUnauthorizedException, URISyntaxException, HttpException, IOException, RRSException {
		 
		 // Encoding the whole target keeps its own query from being read as proxy parameters.
		 String url = getProxyURL() + URLEncoder.encode(originalUrl,"UTF-8");
	
		
		 Map<String,String> existingCookies = new HashMap();
		 
		 List<Header> additionalRequestHeaders  = new ArrayList();
		 
		 // Rebuilds the proxy's cookies from earlier exchanges and sends them as a plain Cookie
		 // header.
		 if (isProxyLegacyMode()) {
			 getExistingCookies(incomingRequest, incomingResponse, existingCookies);
			 String proxyCookies = createCompositeCookieValueStringFromCookies(existingCookies);
		
			  if (proxyCookies != null && proxyCookies.length() > 0) {
				 additionalRequestHeaders.add(new BasicHeader("Cookie",proxyCookies));
			  } 
		 }
		 
	
		 //add OSLC core version header
		 additionalRequestHeaders.add(new BasicHeader("OSLC-Core-Version","2.0"));
		 
		 //x-requested-with header
		 additionalRequestHeaders.add(new BasicHeader("X-Requested-With",Config.getInstance().getRDMContextRoot()));
		 // The token is forwarded unless some "uri" query parameter has a different origin than
		 // the target; a query with no "uri" parameter still forwards it.
		 if (OAuthHelper.hasAuthorizedRequestToken(incomingRequest)) {
				final  URI uri = new URI(incomingRequest.getRequestLine().getUri());
				
			    final List<OAuth.Parameter> parameters = OAuth.decodeForm(uri.getRawQuery());
			    boolean ignore = false;
			    for (OAuth.Parameter parameter : parameters) {
			      if (parameter.getKey().equals("uri")) {
			        String uriValue = parameter.getValue();
			        URI authorizePath = new URI(uriValue);
			        if (authorizePath == null) {
			          continue;
			        }
			        String authorizeUrl = authorizePath.getScheme() + "://" + authorizePath.getAuthority();

			        if (!hasOrigin(originalUrl, authorizeUrl)) {
			          ignore = true;
			          break;
			        }
			      }
			    }
			    
			    if (!ignore) {
				    OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(incomingRequest);	
				    // Appended with "&" because the proxy URL already carries "?uri=".
				    url += "&request_token_secret=" + URLEncoder.encode(requestToken.secret,"UTF-8"); 
			    	url += "&oauth_token=" +  URLEncoder.encode(requestToken.token,"UTF-8");
			    }
			}
		 
		 
	
		 HttpGet jfsGetRequest = new HttpGet(url);
		 
		 //Copy headers from incoming request:
		 if (incomingRequest.getFirstHeader("If-Modified-Since") != null) {
			 jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
		 }
		 
		 if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null) {
			 jfsGetRequest.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));
		 }
		 
		 if (incomingRequest.getFirstHeader("If-None-Match") != null) {
			 jfsGetRequest.setHeader(incomingRequest.getFirstHeader("If-None-Match"));
		 }
		 
		 // Added after the conditional headers with addHeader, so they append rather than replace.
		 if (additionalRequestHeaders != null) {
			 for (Header header : additionalRequestHeaders) {
				 jfsGetRequest.addHeader(header);
			 }
		 }
		 
		//Copy cookies from incoming request:
		 
		 Header cookieHeader = incomingRequest.getFirstHeader("Cookie");
		 // Only the first Cookie header is filtered, against the proxy URL; a null filter result
		 // sends no Cookie header from the request.
		 if (cookieHeader != null) {
			 String filteredCookies = CookieFilter.getInstance().filter(url, cookieHeader.getValue());
			 if (filteredCookies != null) {
		 	    jfsGetRequest.addHeader("Cookie", filteredCookies);
			 }
		 }
	
		 
		
		 
		 HttpResponse  jfsResponse = sendHttpRequest( jfsGetRequest, incomingRequest);
		 
		 //a 200 response without an entity is reported as 304
		if (jfsResponse.getEntity() == null && jfsResponse.getStatusLine().getStatusCode() == 200) {
				StatusLine statusLine = jfsResponse.getStatusLine();
			
				// Protocol version and reason phrase of the 200 are kept; only the code changes.
				jfsResponse.setStatusLine(statusLine.getProtocolVersion(), 304, statusLine.getReasonPhrase());
	
		}
		

		 //Capture any cookies the proxy has returned for use on subsequent hits
		 if (isProxyLegacyMode()) {
			 // Merges the proxy's set-cookie values into the earlier cookies and writes them back
			 // as one cookie, before the 401 check, so they survive a failed call.
			 String cookiesForProxy = formatCookiesFromProxy(jfsResponse, existingCookies, originalUrl);
			
			 incomingResponse.addHeader("set-cookie", cookiesForProxy);
		 }
		 
		 
		 // Checked last so the response cookies above are already in place when applyException
		 // reads them.
		 int status = jfsResponse.getStatusLine().getStatusCode();
		 if (status == 401) {
			 throw new CALMUnauthorizedException(jfsResponse, originalUrl);
		 }
		 
		 return jfsResponse;
		 
	 }
	 
	 /**
	  * Clearing needs all of: status 401, exactly one set-cookie header, its name starting with
	  * "jfs-oauth-access-token" and an empty or null value, and no other known cookie with that
	  * prefix under another name. E.g. known {jfs-oauth-access-token1, JSESSIONID} and
	  * "jfs-oauth-access-token1=" clears both; adding jfs-oauth-access-token2 keeps them.
	  */
	 private void clearCookiesFromProxy(HttpResponse resp, Map<String, String> existingCookies)  {
			//If a 401 proxy response only empties a jfs-oauth-access-token cookie and no other such cookie exists, remove *all* cookies
			
		
			if (resp.getStatusLine().getStatusCode() == 401 && resp.getHeaders("set-cookie").length == 1) {
				Header header = resp.getHeaders("set-cookie")[0];
				
				HeaderElement he = BasicHeaderValueParser.parseHeaderElement(header.getValue(), null);
			
				if (he.getName().startsWith("jfs-oauth-access-token") && (he.getValue() == null || he.getValue().equals(""))) {
					
					boolean clear = true;
					for (String existingCookie : existingCookies.keySet()) {
						
						if (existingCookie.startsWith("jfs-oauth-access-token") && !existingCookie.equals(he.getName())) {
							clear = false;
							break;
						}
					}
					
					if (clear) {
						existingCookies.clear();
					}
				}
				
			}
		
	}
	/**
	 * Joins entries as "n1=v1; n2=v2" in HashMap iteration order and strips the trailing "; "; an
	 * empty map yields "".
	 */
	private String createCompositeCookieValueStringFromCookies(Map<String, String> existingCookies) {
		 String cookiesForProxy = "";
		 for (String name : existingCookies.keySet()) {
				cookiesForProxy +=name + "=" + existingCookies.get(name) + "; ";
		 }
		 if (cookiesForProxy.endsWith("; ")) {
			 cookiesForProxy = cookiesForProxy.substring(0,cookiesForProxy.length()-("; ".length()));
		 }
		 return cookiesForProxy;
	}
	 /**
	  * Reads composite proxy cookies first from the request's Cookie headers, then from set-cookie
	  * headers already on incomingResponse; later puts replace earlier ones, so values set during
	  * this exchange win. In each header only the first matching parameter is used. E.g. a value
	  * decoding to "a=1; b=2" adds a=1 and b=2.
	  */
	 private void getExistingCookies(HttpRequest incomingRequest, HttpResponse incomingResponse, Map<String,String> existingCookies) {
		 //Copy any cookies the proxy has returned from previous hits that exist on incoming request
		 String cookiesForProxy = null;
		 
		// Get any cookies that may have been persisted from incoming request headers
		 for (Header header : incomingRequest.getHeaders("Cookie")) {							
				  
				    NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(header.getValue(), null);
			
					for (NameValuePair nameValue : nameValues) {
						if (nameValue.getName().startsWith(COOKIES_FOR_PROXY)) {
							cookiesForProxy = nameValue.getValue();
				
							try {
								 cookiesForProxy = URLDecoder.decode(cookiesForProxy,"UTF-8");
						
						
								 // Splits on ";" with an optional space, accepting both joined
								 // forms.
								 String[] cookieParts = cookiesForProxy.split("; ?");
								 for (String cookie : cookieParts) {
									
									 // Limit 2 keeps "=" inside values, so "t=x=y" gives name "t"
									 // and value "x=y"; pieces without "=" are dropped.
									 String[] cookieNameValue = cookie.split("=",2);
									 if (cookieNameValue.length == 2) {
										 existingCookies.put(cookieNameValue[0], cookieNameValue[1]);
									 }
								 }
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							break;
						}
					}
			
		 }
		 
		 // Also get any cookies that have been set by the proxy for this request and add these earlier set-cookie values
		 if (incomingResponse != null) {
			 // incomingResponse may be null here; these values were added earlier in the same
			 // exchange.
			 for (Header header : incomingResponse.getHeaders("set-cookie")) {							
				  
				    NameValuePair[] nameValues = BasicHeaderValueParser.parseParameters(header.getValue(), null);
					for (NameValuePair nameValue : nameValues) {
						if (nameValue.getName().startsWith(COOKIES_FOR_PROXY)) {
							cookiesForProxy = nameValue.getValue();
			
							try {
								cookiesForProxy = URLDecoder.decode(cookiesForProxy,"UTF-8");
								 String[] cookieParts = cookiesForProxy.split("; ?");
							
								 for (String cookie : cookieParts) {
									
									 String[] cookieNameValue = cookie.split("=",2);
									 if (cookieNameValue.length == 2) {
										 existingCookies.put(cookieNameValue[0], cookieNameValue[1]);
									 }
								 }
								
								
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
							break;
						}
					}
				
			 }
		 }
	 }
	
	 
	 /**
	  * Wraps the content in a UTF-8 string entity with the given content type and delegates with
	  * method "POST".
	  */
	 public HttpResponse postResource(String url, String content, String contentType,String name, HttpRequest incomingRequest,Map<String,String> additionalRequestHeaders, HttpResponse incomingResponse) throws Exception {
		
			StringEntity postContent = new StringEntity(content, CharSet.Utf8.toString());
			
			postContent.setContentType(contentType);
			
			return createContent("POST", url, postContent, name, incomingRequest,additionalRequestHeaders,incomingResponse);
		 
	 }
	 
	
	 /**
	  * Same proxy URL, legacy cookie and OAuth token handling as getResource, but sends a body;
	  * "POST" builds an HttpPost and any other method an HttpPut.
	  */
	 private HttpResponse createContent(final String method,final  String originalUrl, HttpEntity content, String name, HttpRequest incomingRequest, Map<String,String> incomingAdditionalRequestHeaders, HttpResponse incomingResponse) throws Exception {
		 
		
		 String url = getProxyURL() + URLEncoder.encode(originalUrl,"UTF-8");
	
		 List<Header> additionalRequestHeaders  = new ArrayList();
	
		 
		 Map<String,String> existingCookies = new HashMap<String,String>();
		 
		 if (isProxyLegacyMode()) {
			 getExistingCookies(incomingRequest, incomingResponse, existingCookies);
		
			 String proxyCookies = createCompositeCookieValueStringFromCookies(existingCookies);
			
			  if (proxyCookies != null && proxyCookies.length() > 0) {
				 additionalRequestHeaders.add(new BasicHeader("Cookie",proxyCookies));
			 } 

		 }
		
		 //x-requested-with header
		 additionalRequestHeaders.add(new BasicHeader("X-Requested-With",Config.getInstance().getRDMContextRoot()));
		 
		 
		 
		 if (OAuthHelper.hasAuthorizedRequestToken(incomingRequest)) {
				final  URI uri = new URI(incomingRequest.getRequestLine().getUri());
				
			    final List<OAuth.Parameter> parameters = OAuth.decodeForm(uri.getRawQuery());
			    boolean ignore = false;
			    for (OAuth.Parameter parameter : parameters) {
			      if (parameter.getKey().equals("uri")) {
			        String uriValue = parameter.getValue();
			        URI authorizePath = new URI(uriValue);
			        if (authorizePath == null) {
			          continue;
			        }
			        String authorizeUrl = authorizePath.getScheme() + "://" + authorizePath.getAuthority();
	      
			        if (!hasOrigin(originalUrl, authorizeUrl)) {
			          ignore = true;
			          break;
			        }
			      }
			    }
			    
			    if (!ignore) {
				    OAuthRequestToken requestToken = OAuthHelper.getAuthorizedRequestTokenFromRequest(incomingRequest);	
				    
				    url += "&request_token_secret=" + URLEncoder.encode(requestToken.secret,"UTF-8"); 
			    	url += "&oauth_token=" +  URLEncoder.encode(requestToken.token,"UTF-8");
			    }
			}
		 
		 
		
		 
		 
		 // The proxy URL already includes any token parameters appended above.
		 HttpEntityEnclosingRequestBase request = "POST".equals(method) ? new HttpPost(url) : new HttpPut(url);
		

		 
		//Copy cookies from incoming request:
		 
		 Header cookieHeader = incomingRequest.getFirstHeader("Cookie");
		 if (cookieHeader != null) {
			 String filteredCookies = CookieFilter.getInstance().filter(url, cookieHeader.getValue());
			 if (filteredCookies != null) {
		 	    request.addHeader("Cookie", filteredCookies);
			 }
		 }
		
		 
		    // Caller entries use setHeader, replacing headers of the same name already set, while
		    // the generated headers below are appended.
		    if (incomingAdditionalRequestHeaders != null) {
		      for (String key : incomingAdditionalRequestHeaders.keySet()) {
		        request.setHeader(key, incomingAdditionalRequestHeaders.get(key));
		      }
		    }
		    
		    if (additionalRequestHeaders != null) {
		    	for (Header header : additionalRequestHeaders) {
		    		request.addHeader(header);
		    	}
		    }
		    
		    // "*" asks the server to create the resource only if none exists.
		    if ("PUT".equals(method)) {
		      request.setHeader("If-None-Match", "*");
		    }
		    if (name != null) {
		      request.setHeader("Name", name);
		    }
		    // Sends the owning context read from the incoming request only when one is present.
		    ProjectContext projectContext = new ProjectContext(incomingRequest);
		    if (projectContext != null && projectContext.getOwningContext() != null) {
		      request.setHeader("net.galbenia.jfs.owning-context", projectContext.getOwningContext());
		    }
		    
		    if (incomingRequest.getFirstHeader("If-Modified-Since") != null) {
				 request.setHeader(incomingRequest.getFirstHeader("If-Modified-Since"));
			 }
			 
			 if (incomingRequest.getFirstHeader("X-If-Modified-Since-XSD") != null) {
				 request.setHeader(incomingRequest.getFirstHeader("X-If-Modified-Since-XSD"));
			 }
		    
		    // Entity set last, after all headers.
		    request.setEntity(content);
	
		    HttpResponse  jfsResponse = sendHttpRequest( request, incomingRequest);
			
		   
		  //Capture any cookies the proxy has returned for use on subsequent hits
		    if (isProxyLegacyMode()) {
		        // Same cookie capture as getResource, done before the 401 check.
		        String cookiesForProxy = formatCookiesFromProxy(jfsResponse, existingCookies, originalUrl);
				incomingResponse.addHeader("set-cookie", cookiesForProxy);
		    }

			int status = jfsResponse.getStatusLine().getStatusCode();
			if (status == 401) {
				 throw new CALMUnauthorizedException(jfsResponse, originalUrl);
			}
			
		  return jfsResponse;
	 }


	/**
	 * Puts the first element of each set-cookie header into cookieValues, replacing equal names
	 * and changing the caller's map, then returns one Set-Cookie value. E.g. {x=1} plus
	 * "JSESSIONID=abc; Path=/" gives "proxyCookiesFor<origin>=" + encoded "x=1; JSESSIONID=abc"
	 * (order varies) + "; path=...; domain=<host>".
	 */
	private String formatCookiesFromProxy(HttpResponse resp, Map<String,String> cookieValues, String calmUrl) throws UnsupportedEncodingException {
		
	        String cookiesForProxy = "";
			for (Header header : resp.getHeaders("set-cookie")) {
				HeaderElement he = BasicHeaderValueParser.parseHeaderElement(header.getValue(), null);
				
					cookieValues.put(he.getName(), he.getValue());
			}
			
	
			String cookieName = COOKIES_FOR_PROXY  + this.getProxyNameForCookie();
			cookiesForProxy = createCompositeCookieValueStringFromCookies(cookieValues);
			
			return cookieName + "=" + URLEncoder.encode(cookiesForProxy, "UTF-8") + "; path=" + RRCConstants.RDM_PATH_FOR_COOKIES + "; domain=" + this.getDomainName();
			
	}
	 
	 /**
	  * Rewrites incomingResponse into a 401 that points the client at the proxy's OAuth URL, with
	  * a callback back to this request and, in legacy mode, the updated proxy cookies.
	  */
	 public void applyException(CALMUnauthorizedException e,HttpRequest incomingRequest, HttpResponse incomingResponse) throws URISyntaxException, UnsupportedEncodingException {
		
		 HttpResponse calmResponse = e.getCalmResponse();

		 // The proxy's 401 carries the OAuth URL in this header; it becomes the base of the
		 // redirect.
		 URI redirectURL = new URI(HttpParseUtil.getHeaderValue("X-jazz-web-oauth-url", calmResponse));
		 
		 Map<String,String> existingCookies = new HashMap();
		 // Runs before the headers are removed below, so the composite cookie written by
		 // getResource or createContent still feeds existingCookies.
		 getExistingCookies(incomingRequest, incomingResponse, existingCookies);
		
	
		 String requestUri = incomingRequest.getRequestLine().getUri();
		 
		 
		 //append any other parameters onto request uri (other than uri, request_token_secret, oauth_token)
		 URI uri = new URI(incomingRequest.getRequestLine().getUri());
		    // Keeps the other query parameters in order; one with no value is written as "key=".
		    // E.g. "/r?uri=X&oauth_token=t&view=1" becomes "/r?view=1".
		    final List<OAuth.Parameter> parameters = OAuth.decodeForm(uri.getRawQuery());
		    String params = "";
		    for (OAuth.Parameter parameter : parameters) {
		      if (!parameter.getKey().equals("uri") && 
		      !parameter.getKey().equals("request_token_secret") && !parameter.getKey().equals("oauth_token")) {
		        if (params.length() > 0) {
		          params += "&";
		        }
		        params = params + parameter.getKey() + "=";
		        if (parameter.getValue() != null) {
		          params += parameter.getValue();
		        }
		      }
		    }
		    // A path without "?" is left as is; if every parameter was dropped the "?" goes too.
		    int indexOf = requestUri.indexOf("?");
		    if (indexOf != -1) {
		      requestUri = requestUri.substring(0, indexOf);
		      if (params != null && params.length() > 0) {
		        requestUri += "?" + params;
		      }
		    }
		 
		 
	    // Every parameter of the OAuth URL is kept except oauth_callback, which is rebuilt below.
	    List<NameValuePair> nvps = URLEncodedUtils.parse(redirectURL, "UTF-8"); // forcing UTF-8
	    List<NameValuePair> newNvps = new ArrayList<NameValuePair>();
	    for (NameValuePair nvp : nvps) {
	      if (nvp.getName().equals("oauth_callback")) {
	        URI callback = new URI(nvp.getValue());
	        // The new callback keeps the original callback's query and swaps in this request's
	        // path. For example, with path "/x?a=1" and callback query "t=5", the result is
	        // "/x?a=1&t=5".
	        String callbackQuery = callback.getRawQuery();
	        String newCallback = requestUri;
	        if (callbackQuery != null) {
	          newCallback += (requestUri.indexOf("?") != -1 ? "&" : "?") + callbackQuery;
	        }
	    
	        newNvps.add(new BasicNameValuePair("oauth_callback", newCallback));
	      } else {
	        newNvps.add(nvp);
	      }
	    }
	    // Rebuilt from scheme, authority and path with the parameters re-encoded; any fragment is
	    // dropped.
	    String redirectBase = redirectURL.getScheme() + "://" + redirectURL.getAuthority() + redirectURL.getPath();
	    String redirectUrlWithParams = redirectBase + "?" + URLEncodedUtils.format(newNvps, "UTF-8");
	 
		 String calmurl = e.getCalmurl();
		 
	    
		 //Pushed cookie join here as we may clear cookies from proxy
		 clearCookiesFromProxy(calmResponse, existingCookies);
		 
		 // Stays null outside legacy mode, so no set-cookie is added then.
		 String cookiesForProxy = null;
		 if (isProxyLegacyMode()) {
			  cookiesForProxy = formatCookiesFromProxy(calmResponse, existingCookies, calmurl);
		 }
		 	

		
		 
		 // Removes every header, including set-cookie values added earlier, so the reply carries
		 // only those added below.
		 for (Header header : incomingResponse.getAllHeaders()) {
			 incomingResponse.removeHeader(header);
		 }
		 // 401 with WWW-Authenticate "DownstreamAuth" plus the OAuth URL header tells the client
		 // to authenticate downstream.
		 incomingResponse.setStatusCode(401);
		 
		 
		 String headerValue = redirectUrlWithParams;
			
			incomingResponse.addHeader("X-jazz-web-oauth-url",headerValue);    		
			incomingResponse.addHeader("WWW-Authenticate","DownstreamAuth");    		
			
			if (isProxyLegacyMode() && cookiesForProxy != null) {
		 	   incomingResponse.addHeader("set-cookie", cookiesForProxy);
			}
	}

	

	private static boolean hasOrigin(String url, String origin) {
		try {
			URI target = new URI(url);
			return origin.equalsIgnoreCase(target.getScheme() + "://" + target.getAuthority());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Reads the property once; only the exact text "true" enables legacy mode, and later changes
	 * to the property are not seen.
	 */
	public static boolean isProxyLegacyMode() {
		if (legacyMode == null) {
			String mode = System.getProperty("com.ibm.team.repository.service.oauth.legacyModeFronting");
			legacyMode = Boolean.TRUE.toString().equals(mode);
		}
		
		return legacyMode;
	}



	
}
