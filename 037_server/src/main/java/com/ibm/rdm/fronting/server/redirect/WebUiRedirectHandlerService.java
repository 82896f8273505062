package com.ibm.rdm.fronting.server.redirect;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 *  Handler service to support redirection to web ui, using the redirect patterns from the configuration.
 */
public class WebUiRedirectHandlerService implements IRedirectHandlerService {

	private static final String CONTENT_TYPE_DELIMITER = ",";
	private static final String ACCEPT_QUERY_PARAM_NAME = "accept";
	private static final String REVISION_QUERY_PARAM_NAME = "revision";
	
	// this service's service provider
	IInternalServiceProvider serviceProvider;
	
	/**
	 * construct new instance of web ui redirect handler service. 
	 *
	 * @param serviceProvider - enclosing service provider
	 */
	public WebUiRedirectHandlerService(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	/**
	 * handles redirect on given request/response pair. redirect service will determine if request/response should be redirected, and if it should redirect, it will do so by adding a location header.
	 *
	 * @param context - request/response pair
	 * @return true if request was redirected, false otherwise.
	 * @throws Exception redirect failed
	 */
	@SuppressWarnings("unused")
	public boolean handleRequest(IInternalHttpServiceExecutionContext context) throws Exception {

		// When web app redirect is turned off in the configuration, no request is redirected and
		// the response is left as is.
		if(Config.getInstance().getRDMWebAppRedirect() == false) {
			return false;
		}
		
		if(requiresRedirect(context)) {
			String fullRedirectUrl = buildRedirectUrl(context);
			
			// Any existing Location header is removed before the new one is added, so the 302
			// response carries exactly one Location.
			context.getResponse().setStatusCode(302);
			context.getResponse().removeHeaders("Location");
			context.getResponse().addHeader("Location", fullRedirectUrl);
			return true;
		}
		return false;
	}
	
	/**
	 * returns true if given request/response requires redirect. based on accept/content type
	 *
	 * @param context - request/response pair
	 * @return true if given request/response requires redirect. based on accept/content type, false otherwise.
	 */
	private boolean requiresRedirect(IInternalHttpServiceExecutionContext context) {

		final HttpRequest request = context.getRequest();
		final String requestUri = request.getRequestLine().getUri();
		
		// Only the part before the first '?' is matched against the service names and suffixes
		// below; the query string is parsed separately.
		final String requestUriSegment = requestUri.split("\\?")[0];
		final Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(requestUri);

		if(requestUriSegment.endsWith(RRCConstants.Service.Configure.getName()))
			return false;
	
		if(requestUriSegment.indexOf(RRCConstants.Service.Counters.getName()) > -1)
			return false;
		
		if(requestUriSegment.indexOf(RRCConstants.Service.Warmup.getName()) > -1)
			return false;

		if (requestUriSegment.endsWith("/compact"))
			return false;
		
		if (requestUriSegment.endsWith("/compact/html"))
			return false;
		
		if(queryParams.containsKey(ACCEPT_QUERY_PARAM_NAME)) {
			final String value = queryParams.get(ACCEPT_QUERY_PARAM_NAME);
			
			if(value.startsWith("*/*")) {
				return true; // redirect when the incoming accept query parameter is a wild card (has to start with)
			} else {
				return false; // do not redirect with any other value than wild card
			}
		}
		else {

			if(request.containsHeader("Accept")) {
				final Header[] acceptHeaders = request.getHeaders("Accept");
				for(Header header : acceptHeaders) {
					final String headerValue = header.getValue();
					final String[] contentTypes = headerValue.split(WebUiRedirectHandlerService.CONTENT_TYPE_DELIMITER);
					
					for(String contentType : contentTypes) {
						contentType = contentType.trim(); 
						if(contentType.startsWith("*/*")) {
							return true; // redirect when the accept header starts with a wild card
						}
						else {
							// Not a starting wildcard content type, so ignore, as it may overwrite other redirect decisions
						}
					}
				}
				
				return false; // do not redirect if the incoming accept headers do not contain the wild card starting
			}
		}

		return false; // default returns false, as no if's matched to be considered a redirectable request
	}
			
	/**
	 * returns a string the builds a full url, with the specified host and path
	 *
	 * @param context - request/response pair
	 * @return a string the builds a full url, with the specified host and path
	 * @throws UnsupportedEncodingException
	 * @throws MalformedURLException
	 */
	private String buildRedirectUrl(IInternalHttpServiceExecutionContext context) throws UnsupportedEncodingException, MalformedURLException {

		final String dataURL = context.getRequest().getRequestLine().getUri();
		
		// The request line URI must be absolute here; a path-only URI such as "/rm/x" makes new
		// URL throw MalformedURLException, which handleRequest passes on.
		final URL url = new URL(dataURL);
		
		final String dataURLForRedirect = url.getProtocol() + "://" + url.getAuthority() + url.getPath(); // only add up to the data path, strip out any after it (query parameters, etc. are not passed on to webui)
		
		// The whole data URL is form-encoded, so "://" becomes "%3A%2F%2F", letting it sit inside
		// a single query value of the web UI URL.
		final String dataURLForRedirectUTF8 = URLEncoder.encode(dataURLForRedirect, CharSet.Utf8.toString()); // URI Encode with UTF8 as the parameter, the receiving webui side needs to use UTF8 decoding
		
		// Check the query parameters
		final Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(context.getRequest().getRequestLine().getUri());
		
		final String revision = queryParams.get(REVISION_QUERY_PARAM_NAME);
		
		if(revision == null) {
			// Without a revision parameter the encoded URL is simply appended to the configured
			// pattern, which is expected to end where the value goes.
			final String webAppDataRedirectURL = Config.getInstance().getRDMWebAppDataRedirectURL(); // Use non-versioned redirect pattern if this service is not a versioned request
			final String fullRedirectUrl = webAppDataRedirectURL + dataURLForRedirectUTF8; // Concatenate the pattern to the URI on the service side
			
			return fullRedirectUrl;
		}
		else {
			final String webAppDataRevisionRedirectURL = Config.getInstance().getRDMWebAppDataRevisionRedirectURL(); // Use the versioned redirect pattern if this service is a versioned request
			
			// With a revision, the {artifactURI} and {revision} placeholders are replaced;
			// revision is used raw, so a '$' or '\' in it is read by replaceAll as a group
			// reference or escape.
			final String fullRedirectUrl = webAppDataRevisionRedirectURL.replaceAll("\\{artifactURI\\}", dataURLForRedirectUTF8).replaceAll("\\{revision\\}", revision); //$NON-NLS-1$
			
			return fullRedirectUrl;
		}
	}
	
}
