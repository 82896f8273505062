package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;

/**
 * Static helpers for reading the request URI, query and form parameters, resource context and
 * OAuth data from an HttpRequest and its service context.
 */
public class RequestUtils {

	public static final String PLACEHOLDER = "placeholder";

	public static IRRSResourceMapping getResourceMapping(IInternalHttpServiceExecutionContext httpContext) throws Exception {
		
		// The Request-URI header, when present, takes precedence over the request line, so the
		// mapping follows that header.
		String requestUri = getRequestURI(httpContext.getRequest());
		return getResourceMapping(httpContext, requestUri);
	}
	
	public static IRRSResourceMapping getResourceMapping(IInternalHttpServiceExecutionContext httpContext, String uri) throws Exception {
		
		IServiceInfoRegistry serviceInfoRegistry = httpContext.getService(IServiceInfoRegistry.class);
		return serviceInfoRegistry.getResourceMapping(uri);
	}
	
	/**
	 * Returns the Request-URI header value if the header exists, else the URI from the request
	 * line; the header value is returned as is, even when empty.
	 */
	public static String getRequestURI(HttpRequest request) {
		Header requestUri = request.getFirstHeader("Request-URI");
		if ( requestUri != null)
			return requestUri.getValue();
		else
			return request.getRequestLine().getUri();
	}
	
	/**
	 * Unlike getRequestURI this ignores the Request-URI header, and any exception from reading the
	 * request line yields null.
	 */
	public static String getRequestLineURI(HttpRequest request) {
		String rUri = null;
		try {
			rUri = request.getRequestLine().getUri();
		} catch (Exception ex) {
			// ignored; null is returned
		}
		return rUri;
	}

	/**
	 * Get the value of a parameter
	 * @param httpRequest
	 * @param parameterName the name of the parameter
	 * @return the value of parameter; <code>null</code> if this parameter is absent from the request
	 */
	public static String getFirstParameterValue(HttpRequest httpRequest,
			String parameterName) {
		return getFirstParameterValue(httpRequest, parameterName, null);
	}
	
	public static String getFirstParameterValue(HttpRequest httpRequest,
			String parameterName, String defaultValue) {
		// The default is returned both when the parameter map is absent and when the parameter is
		// missing or has no values.
		String parameterValue = defaultValue;
		@SuppressWarnings("unchecked")
		Map<String, String[]> params = (Map<String, String[]>) httpRequest.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (params != null) {
			String[] param = params.get(parameterName);
			if (param != null && param.length > 0) {
				parameterValue = param[0];
			}
		}

		return parameterValue;
	}
	
	public static String[] getParameterValues(HttpRequest httpRequest, String parameterName) {
		@SuppressWarnings("unchecked")
		Map<String, String[]> params = (Map<String, String[]>) httpRequest.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		// A request without the parameter map, or a missing parameter, returns null.
		if (params == null)
			return null;
		return params.get(parameterName);
	}
	
	public static boolean containsParameter(HttpRequest httpRequest,
			String parameterName) {
		boolean containsParameter = false;
		// A parameter present with an empty value array counts as absent, because only a non-null
		// first value is tested.
		if (getFirstParameterValue(httpRequest, parameterName) != null) {
			containsParameter = true;
		}
		return containsParameter;
	}

	public static Map<String, String[]> getParameterMap(HttpRequest httpRequest) {
		@SuppressWarnings("unchecked")
		Map<String, String[]> params = (Map<String, String[]>) httpRequest.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		// May return null when the request carries no parameter map.
		return params;
	}

	/** 
	     * Retrieves the repository URI of the receiver by retrieving the proper parameter.
	     * 
	     * @param request the HttpRequest in which the header may appear 
	     * @return the value of the header; <code>null</code> if this header does not appear in the HttpRequest.
	     */ 
	        public static String getResourceContext(HttpRequest request) { 
	                String resourceContextURL = null;
	                
	                // the owning-context header wins over the resourceContext parameter
	                Header resourceContextHeader = request.getFirstHeader("net.galbenia.jfs.owning-context");
	                if (resourceContextHeader != null) {
					resourceContextURL = resourceContextHeader.getValue();
				} else {
					@SuppressWarnings("unchecked")
					Map<String, String[]> params = (Map<String, String[]>) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
					if (params != null) {
						String[] param = params.get("resourceContext");
						if (param != null && param.length > 0) {
							resourceContextURL = param[0];
						}
					}
				}
	                return resourceContextURL; 
	        }
	        
			public static Map<String, String> buildQueryParamsMap(
					String requestURIString) {
				// URI.create throws IllegalArgumentException on a malformed string.
				URI requestURI = URI.create(requestURIString);
				return buildQueryParamsMap(requestURI);
			}

			/**
			 * Constructs a Map of all parameters given in the queryString URL
			 * Example:
			 * URI : http://server.example:9080/test/samples?cmd=19&sn=75ff6230&un=user1&pwd=xxxxx&ct=2&lc=en&fmt=json
			 * 
			 * Map Out:
			 * Key 		Value 
			 * cmd		19
			 * sn		75ff6230
			 * un		user1
			 * pwd		xxxxx
			 * ct		2
			 * lc		en
			 * fmt		json  
			 * @param requestURI
			 */
			public static Map<String, String> buildQueryParamsMap(URI requestURI) {
				Map<String, java.lang.String> queryParamsMap = new HashMap<String, String>();
				// The raw query is split first and each key and value decoded afterwards, so an
				// encoded "&" or "=" inside a value is kept.
				String queryString = requestURI.getRawQuery();
				if (queryString == null)
					return queryParamsMap;
				String[] params = queryString.split("&");
				for (String param : params) {
					// Only the text between the first and second "=" is kept: "a=b=c" maps a to
					// "b", and "a" or "a=" maps to "". A repeated key keeps its last value.
					String[] paramKeyValue = param.split("=");
					queryParamsMap.put(decodeQueryPart(paramKeyValue[0]),
							paramKeyValue.length > 1 ? decodeQueryPart(paramKeyValue[1]) : "");
				}
				return queryParamsMap;
			}

			private static String decodeQueryPart(String part) {
				try {
					return URLDecoder.decode(part.replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
			
			public static Map<String, String[]> getQueryParameterMapFromUrl(
					String requestURIString) {
				Map<String, String[]> queryParamsMap = new HashMap<String, String[]>();
				URI requestURI = URI.create(requestURIString);
				// The raw (still encoded) query is used here and, unlike in buildQueryParamsMap,
				// nothing is decoded, so values are returned percent-encoded.
				String queryString = requestURI.getRawQuery();
				if (queryString == null)
					return queryParamsMap;
				String[] params = queryString.split("&");
				for (String param : params) {
					String[] paramKeyValue = param.split("=");
					String[] paramValue = {""};
					// Values of "oslc." keys keep everything after the first "=", including
					// further "=" and commas, as one value; e.g. "oslc.where=a=b,c" gives
					// ["a=b,c"].
					if (paramKeyValue[0].startsWith("oslc.")) {
						String secondParameter = param.substring(param.indexOf("=") + 1);
						paramValue[0] = secondParameter;
					}
					else if (paramKeyValue.length > 1) {
						// Other values are split on commas: "ids=1,2" gives ["1","2"]; a key with
						// no "=" gets [""].
						paramValue = paramKeyValue[1].split(",");
					}
					queryParamsMap.put(paramKeyValue[0], paramValue);
				}				
				return queryParamsMap;
			}
			
			
			
			public static String getBaseUriWithPlaceholder(
					IInternalHttpServiceExecutionContext context) throws Exception {
				return getBaseUri(context, true);
			}
			
			public static String getBaseUri(
					IInternalHttpServiceExecutionContext context, boolean appendPlaceholder) {
				
				IServiceInfoRegistry serviceInfoReg = context
						.getService(IServiceInfoRegistry.class);

				// The query part is dropped so the mapping lookup and the returned base URI use
				// only the path.
				String[] uriQuerySplit = context.getRequest().getRequestLine().getUri().split("\\?");
				
				String baseUri = uriQuerySplit[0];
				IRRSResourceMapping resMap = null;
				try {
					resMap = serviceInfoReg.getResourceMapping(baseUri);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				// Throws NullPointerException if the registry finds no mapping for the path.
				String resourceName = resMap.getFrontingResourceName().trim();
				if (appendPlaceholder) {
					// The placeholder segment is appended only when the mapping has a blank
					// fronting resource name; otherwise the path is returned unchanged.
					if (resourceName.length() == 0) {
						baseUri = baseUri + "/" + PLACEHOLDER;
					}
				}
				return baseUri;
			}

			public static boolean isRequestRepeatable(HttpRequest request) {
				if (request instanceof HttpEntityEnclosingRequest) {
					HttpEntityEnclosingRequest httpEntityReq = (HttpEntityEnclosingRequest) request;
					HttpEntity entity = httpEntityReq.getEntity();
					// Requests without a body always report not repeatable.
					return entity != null && entity.isRepeatable();
				}
				else {
					return false;
				}
			}


			/**
			 * Returns the OAuth access token stored in the request parameters, if any.
			 * @param request
			 * @return the access token; <code>null</code> if none is present
			 */
			public static OAuthAccessToken getAccessTokenFromRequest(HttpRequest request) {
				Object object = request.getParams().getParameter("accessToken");
				OAuthAccessToken accessToken = null;
				// Any value under "accessToken" that is not an OAuthAccessToken, including null,
				// yields null.
				if (object instanceof OAuthAccessToken) {
					accessToken = (OAuthAccessToken) object;
				}
				return accessToken;
			}

			public static OAuthConsumerProperties getConsumer(IInternalHttpServiceExecutionContext context) {
				return context.getService(IConfig.class).getOAuthConsumerProperties();
			}

}
