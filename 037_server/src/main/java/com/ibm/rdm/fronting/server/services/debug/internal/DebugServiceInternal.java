/*
 * Provides an admin-only debug endpoint that forwards GET, POST, PUT, DELETE and HEAD requests to
 * a resolved storage resource URI through an HTTP client wrapper service, then copies the upstream
 * body, headers and status line onto the outgoing response. A GET with no parameters, or with a
 * poster parameter, returns an HTML form page. Submitting that form posts back with poster and
 * method in the query string. doPoster parses that body with getPosterQueryMap, replaces the
 * request headers with the typed ones, logs them with credentials masked, and dispatches to the
 * same per-method helpers. The target URI is resolved by getStorageResourceUri, first from
 * query-string parameters and then from the posted map, either directly, through a
 * fronting-to-storage mapping, or through a SPARQL lookup by numeric id. Every forwarding path
 * first runs verifyAuthorized, and each upstream response is finalized in a finally block.
 */
package com.ibm.rdm.fronting.server.services.debug.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.debug.DebugService;
import com.ibm.rdm.fronting.server.services.discovery.DiscoveryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.RequirementService;
import com.ibm.rdm.fronting.server.services.types.TypeService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;

public class DebugServiceInternal extends InternalDomainServiceBase {
	
	/**
	 * These names are used both as query-string parameter names and as keys into the map parsed
	 * from a poster body; createForm uses the same constants for its field names, so renaming one
	 * changes both sides.
	 */
	private static final String URI_PARAM_OSLC = "oslc";
	private static final String URI_PARAM_PAPI = "papi";
	private static final String URI_PARAM_STORAGE_URI = "storageUri";
	private static final String URI_PARAM_RESOURCE_URI = "resourceUri";
	private static final String URI_PARAM_URI = "uri";
	private static final String URI_PARAM_DESCRIBE = "describe";
	private static final String URI_PARAM_POSTER = "poster";
	private static final String URI_PARAM_METHOD = "method";
	private static final String URI_PARAM_PREAUTH = "preauth";
	private static final String URI_PARAM_ID = "id";
	private static final String URI_PARAM_QUERY_FOR_ID = "queryForId";
	/**
	 * createForm emits no field for queryForId or appIdRequest; they arrive only as query-string
	 * parameters or through the form's params field.
	 */
	private static final String URI_PARAM_APP_ID_REQUEST = "appIdRequest";
	
	@Override
	public boolean allowsDataRedirect() {
		return false;  // we don't want redirect - we need data.
	}

	/**
	 * Splits a raw form body into name/value pairs. A name runs up to the next '='. A value runs
	 * until an unquoted '&' that is directly followed by one of the known field names, so a stray
	 * '&' inside a value is kept. For example, "uri=x&y=1&method=GET" yields uri="x&y=1" and
	 * method="GET". The body must contain an '=' after each name, otherwise indexOf returns -1 and
	 * substring throws.
	 */
	private Map<String, String> getPosterQueryMap(String str) {
		boolean parseName = true;
		boolean parseVal = true;
		boolean inQuotes = false;
	    String name = null;
	    Map<String, String> paramMap = new HashMap<String, String>();
		StringBuffer val = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			if (parseName) { // parsing name
				int nextIndex = str.indexOf('=', i);
				name = str.substring(i,nextIndex);
				// Setting i to the '=' position lets the loop increment land on the first
				// character of the value.
				i = nextIndex;
				parseName = false;
				parseVal = true;
			} else if (parseVal) { // parsing value
				// A double quote not preceded by a backslash toggles quoting, so an '&' inside
				// "..." stays part of the value. i-1 is never negative here because a value always
				// starts after an '='.
				if (str.charAt(i) == '"' && str.charAt(i - 1) != '\\')
					inQuotes = !inQuotes;
				if (str.charAt(i) == '&' && !inQuotes) {
					// An '&' that is the last character of the body is kept as part of the value.
					if (i + 1 < str.length()) {
						String upcomingString = str.substring(i+1);
						// these are known entries in the poster.. check to see
						// if the next character series is one of these. If so, this is the 
						// end of the current parameter's value
						if (upcomingString.startsWith("headers") || 
								upcomingString.startsWith("poster") || 
								upcomingString.startsWith("params") || 
								upcomingString.startsWith("id") || 
								upcomingString.startsWith("describe") || 
								upcomingString.startsWith("papi") || 
								upcomingString.startsWith("oslc") || 
								upcomingString.startsWith("method") || 
								upcomingString.startsWith("content")) {
							// put overwrites earlier entries, so a repeated name such as several
							// checked oslc boxes keeps only the last value.
							paramMap.put(name, val.toString());
							parseName = true;
							parseVal = false;
							val = new StringBuffer();
						} else val.append(str.charAt(i)); // it's just an '&' in the URI - so append it and continue
					} else
						val.append(str.charAt(i));
				} else 
					val.append(str.charAt(i));
			} 
		}
		// add last entry
		if (parseVal) 
			paramMap.put(name, val.toString());
		return paramMap;
	}
	
	/**
	 * POST has two modes. With the poster parameter, the form body is interpreted by doPoster.
	 * Without it, the raw body is forwarded as-is to the resolved URI, and the incoming headers
	 * are not added as extra headers.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		verifyAuthorized(context);
		if (getIsPoster(context))
			doPoster(context);
		else {
			String storageResourceUri = validate(context, null);
			byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());	
			doPostMethod(context, storageResourceUri, bytes, false);	
		}
	}

	// Credential-bearing header values are masked before they are logged
	private static String headerToLogString(Header h) {
		// Names are compared case-insensitively, so "cookie: a=b" is logged as "cookie:****" while
		// other headers keep their value.
		String name = h.getName();
		if ("Authorization".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name))
			return name + ":" + "****";
		return name + ":" + h.getValue();
	}

	/**
	 * Form-submission handler. It parses the posted fields and builds additionalMap from them,
	 * rewrites the request headers, resolves the target URI, then runs the chosen method with
	 * logging before and after.
	 */
	private void doPoster(IInternalHttpServiceExecutionContext context) throws IOException, UnsupportedEncodingException, RRSException, Exception {
		byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());
		// Decodes with the platform default charset. Individual values are URL-decoded as UTF-8
		// further below.
		String posterBody = new String(bytes);
		Map<String, String> paramMap = getPosterQueryMap(posterBody);
		
		// A method field in the body takes priority. The form page sends its method only in the
		// action URL's query string, so form submissions normally fall back to getMethod.
		String method = paramMap.get(URI_PARAM_METHOD);
		if (method == null)
			method = getMethod(context);
		String headers = paramMap.get("headers");
		String content = paramMap.get("content");
		String params = paramMap.get("params");
		Map<String, String> additionalMap = new HashMap<String, String>();
		// Only these five keys are copied, URL-decoded. Empty values are skipped, so a blank field
		// does not count as present for getters that test only for non-null.
		for (String key : new String[] { URI_PARAM_URI, URI_PARAM_ID, URI_PARAM_DESCRIBE, URI_PARAM_OSLC, URI_PARAM_PAPI }) {
			String value = paramMap.get(key);
			if (value != null && value.length() > 0)
				additionalMap.put(key, URLDecoder.decode(value, "UTF-8"));
		}
		
		// The params field is decoded and then split on '&'. For example, "a=1&b" gives a="1" and
		// b="". Entries added here can replace the five keys above and can also supply storageUri,
		// queryForId or appIdRequest.
		if (params != null && params.length() > 0) {
			params = URLDecoder.decode(params, "UTF-8");
			String[] paramArray = params.split("&");
			for (String param : paramArray) {
				int index = param.indexOf("=");
				if (index != -1) {
					String name = param.substring(0,index);
					String value = param.substring(index+1);
					additionalMap.put(name, value);
				} else 
					additionalMap.put(param, "");
			}
		}
		
		// When a headers field is present, all incoming headers are dropped and replaced by the
		// typed lines. Lines without ':' are ignored, and names and values are trimmed.
		if (headers != null) {
			headers = URLDecoder.decode(headers, "UTF-8");
			StringReader headersReader = new StringReader(headers);
			BufferedReader headersIn = new BufferedReader(headersReader);
			String headerLine = headersIn.readLine();
	
			// strip existing headers
			Header[] allHeaders = context.getRequest().getAllHeaders();
			for (Header header : allHeaders)
				context.getRequest().removeHeader(header);
			
			while (headerLine != null) {
				int index = headerLine.indexOf(":");
				if (index != -1) {
					String name = headerLine.substring(0,index).trim();
					String value = headerLine.substring(index+1).trim();
					context.getRequest().addHeader(name, value);
				} 
				headerLine = headersIn.readLine();
			}
		}
		
		if (content != null)
			content = URLDecoder.decode(content, "UTF-8");
		// The URI is resolved after the headers are rewritten. Query-string parameters still take
		// priority over the parsed body.
		String storageResourceUri = getStorageResourceUri(context, additionalMap);
		// The method must match exactly in upper case. Any other value forwards nothing, but the
		// trailing response logging still runs against whatever the response currently holds.
		if ("PUT".equals(method)) {
			DebugService.logger.warn("Debug: Performing PUT to " + storageResourceUri);
			DebugService.logger.warn("Request Headers: ");
			System.out.println("Debug: Performing Put to " + storageResourceUri);
			System.out.println("Request Headers: ");
			for (Header h : context.getRequest().getAllHeaders()) {
				System.out.println(headerToLogString(h));
				DebugService.logger.warn(headerToLogString(h));
			}
			// passHeadersThrough is true here, so every typed header is also handed to the client
			// wrapper as an additional request header.
			doPutMethod(context, storageResourceUri, context.getRequest(), context.getResponse(), content.getBytes("UTF-8"), true);
		} else if ("POST".equals(method)) {
			DebugService.logger.warn("Debug: Performing POST to " + storageResourceUri);
			DebugService.logger.warn("Request Headers: ");
			System.out.println("Debug: Performing POST to " + storageResourceUri);
			System.out.println("Request Headers: ");
			for (Header h : context.getRequest().getAllHeaders()) {
				System.out.println(headerToLogString(h));
				DebugService.logger.warn(headerToLogString(h));				
			}			
			doPostMethod(context, storageResourceUri, content.getBytes("UTF-8"), true);
		} else if ("DELETE".equals(method)) {
			DebugService.logger.warn("Debug: Performing DELETE to " + storageResourceUri);
			DebugService.logger.warn("Request Headers: ");
			System.out.println("Debug: Performing DELETE to " + storageResourceUri);
			System.out.println("Request Headers: ");
			for (Header h : context.getRequest().getAllHeaders()) {
				System.out.println(headerToLogString(h));
				DebugService.logger.warn(headerToLogString(h));				
			}			
			// DELETE and GET pass additionalMap on, and their helpers resolve the URI again from
			// it.
			doDeleteMethod(context, additionalMap);
		} else if ("GET".equals(method)) {
			DebugService.logger.warn("Debug: Performing GET to " + storageResourceUri);
			DebugService.logger.warn("Request Headers: ");
			System.out.println("Debug: Performing GET to " + storageResourceUri);
			System.out.println("Request Headers: ");
			for (Header h : context.getRequest().getAllHeaders()) {
				System.out.println(headerToLogString(h));
				DebugService.logger.warn(headerToLogString(h));				
			}			
			doGetMethod(context, additionalMap);
		}
		System.out.println("\nResponse: " + context.getResponse().getStatusLine());
		System.out.println("Response Headers: ");
		DebugService.logger.warn("\nResponse: " + context.getResponse().getStatusLine());
		DebugService.logger.warn("Response Headers: ");		
		for (Header h : context.getResponse().getAllHeaders()) {
			System.out.println(headerToLogString(h));
			DebugService.logger.warn(headerToLogString(h));			
		}		
		System.out.println("\nDebug response End.");
		DebugService.logger.warn("\nDebug response End.");
	}
	/**
	 * Forwards a POST body to the storage URI. Content-Type comes from the first such header; if
	 * it is missing, this is logged and null is forwarded. The Name header takes priority over
	 * Slug as the resource name.
	 */
	private void doPostMethod(IInternalHttpServiceExecutionContext context, String storageResourceUri, byte[] bytes, boolean passHeadersThrough) throws Exception, IOException,
			UnsupportedEncodingException {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();

		String contentType = null;
		Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		}
		if (contentType == null) {
			System.err.println("No content type specified");
			DebugService.logger.error("No content type specified");
		}


		String name = null;
		Header nameHeader = context.getRequest().getFirstHeader("Name");
		if (nameHeader != null) {
			name = nameHeader.getValue();
		}

		if (name == null) {
			nameHeader = context.getRequest().getFirstHeader("Slug");
			if (nameHeader != null) {
				name = nameHeader.getValue();
			}
		}


		if (name != null) {
			System.out.println("Using name slug: " + name);
			DebugService.logger.debug("Using name slug: " + name);
		}
		
		// The map is keyed by header name, so when a name repeats only its last value is passed
		// through.
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>();
		if (passHeadersThrough) {
			for (Header h : context.getRequest().getAllHeaders())
				additionalRequestHeaders.put(h.getName(), h.getValue());
		}
		
		IHttpClientWrapperService httpClient = getHttpClientService(context);	
		HttpResponse jfsResponse = httpClient.postResource(storageResourceUri,
												   		   bytes,
												   		   bytes.length,
												   		   contentType,
												   		   name,
												   		   incomingFrontServerRequest,
												   		   additionalRequestHeaders);
		// finalizeResponse runs in finally, so the upstream response is released even if copying
		// it to the outgoing response throws.
		try {
			updateResponse(storageResourceUri, outgoingFrontServerResponse, jfsResponse);
		} finally {
		 if(jfsResponse != null) httpClient.finalizeResponse(jfsResponse);
		}

	}

	/**
	 * The query-string parameters sit in the request params under a fixed key as a map of value
	 * arrays. A non-empty first value found there wins; otherwise the posted map's value is
	 * returned, which may be null or empty.
	 */
	@SuppressWarnings("unchecked")
	private String getStorageResource(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_STORAGE_URI);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null && p.length() > 0)
					return p;  // found on get
			}
		}
		
		if (additionalMap != null)
			return additionalMap.get(URI_PARAM_STORAGE_URI);
		return null;
	}

	@SuppressWarnings("unchecked")
	private String getResourceUri(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_RESOURCE_URI);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null && p.length() > 0)
					return p;  // found on get
			} else {
				param = paramMap.get(URI_PARAM_URI);
				p = null;
				if (param != null && param.length > 0) {
					p = param[0];
					if (p != null && p.length() > 0)
						return p;  // found on get
				}				
			}
		}
		// In the posted map the same order applies: resourceUri first, then uri.
		if (additionalMap != null) {
			String p = additionalMap.get(URI_PARAM_RESOURCE_URI);
			if (p == null)
				p = additionalMap.get(URI_PARAM_URI);
			return p;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private String getId(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");

		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_ID);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null && p.length() > 0)
					return p;  // found on get
			}
		}
		
		if (additionalMap != null)
			return additionalMap.get(URI_PARAM_ID);
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String getQueryForId(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");

		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_QUERY_FOR_ID);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null && p.length() > 0)
					return p;  // found on get
			}
		}
		
		if (additionalMap != null)
			return additionalMap.get(URI_PARAM_QUERY_FOR_ID);
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String getAppIdRequest(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");

		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_APP_ID_REQUEST);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null)
					return p;  // found on get
			}
		}		
		if (additionalMap != null)
			return additionalMap.get(URI_PARAM_APP_ID_REQUEST);
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private String getOSLCRequest(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
			
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_OSLC);
			if (param == null)
				param = paramMap.get(URI_PARAM_PAPI);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null) {
					return p;  // found on get
				}
			}
		}
		if (additionalMap != null) {
			String param = additionalMap.get(URI_PARAM_OSLC);
			if (param == null)
				return additionalMap.get(URI_PARAM_PAPI);
			return param;
		}
		return null;			
	}
	
	@SuppressWarnings("unchecked")
	private boolean getIsDescribe(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_DESCRIBE);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null)
					return true;  // found on get
			}
		}
		if (additionalMap != null) {
			String p = additionalMap.get(URI_PARAM_DESCRIBE);
			if (p != null)
				return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean getUsePreAuth(IInternalHttpServiceExecutionContext context) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_PREAUTH);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null)
					return true;  // found on get
			}
		}
		return false;
	}

	/**
	 * Builds a SPARQL SELECT for at most one artifact whose identifier attribute equals the id as
	 * an xsd:integer.
	 */
	private String getQueryById(String id) {
		// escape the id so it cannot break out of the string literal
		String escapedId = id.replace("\\", "\\\\").replace("\"", "\\\"");
		return "PREFIX fn: <http://www.w3.org/2005/xpath-functions#>  \n" +
			"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>  \n" + 
			"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>  \n" + 
			"PREFIX owl: <http://www.w3.org/2002/07/owl#>  \n" +
			"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>  \n" +
			"SELECT DISTINCT ?resource   \n" +
			"WHERE {  \n GRAPH ?g1 {\n" +
			"    ?resource rm:hasAttrVal ?RRC_NODE_1 .   \n" +
			"    ?RRC_NODE_1 rm:hasAttrDef ?idType .  \n" +
			"    ?RRC_NODE_1 rdf:value \""+ escapedId +"\"^^xsd:integer  \n" + 
			" } \n" +
			" ?idType owl:sameAs <http://purl.org/dc/terms/identifier> .\n" +
			"  ?resource rdf:type rm:Artifact .\n" +
			"}  \n" +
			"LIMIT 1  \n";
	}


	/**
	 * Runs the id query and relays the raw query result to the caller instead of resolving and
	 * fetching the resource.
	 */
	private void doQueryForResourceById(IInternalHttpServiceExecutionContext context, String storageResourceUri,
			HttpResponse outgoingFrontServerResponse, String id) throws Exception {
		String query = getQueryById(id);
		IHttpClientWrapperService httpClientUtil = getHttpClientService(context);
		HttpResponse jfsResponse = null;
		try {
			jfsResponse = httpClientUtil.query(Config.getInstance().getJFSQueryUrl(), query,
					context.getRequest());
			updateResponse(storageResourceUri, outgoingFrontServerResponse, jfsResponse);
		} finally {
			if (jfsResponse != null)
				httpClientUtil.finalizeResponse(jfsResponse);
		}
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// An empty parameter map is treated as a request for the form page.
		boolean isPoster = getIsPoster(context);
		if (!isPoster) {
			Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
			if (paramMap.isEmpty())
				isPoster = true; // no parameters means the poster page is requested
		}
		
		if (isPoster) 
			handlePoster(context);
		else 
			doGetMethod(context, null);
	}

	/**
	 * The admin role is checked before the debug flag, so non-admins are refused even when debug
	 * is off. When debug is disabled an explanatory HTML page is returned and no status code is
	 * set here.
	 */
	private void handlePoster(IInternalHttpServiceExecutionContext context)
			throws RRSException, UnsupportedEncodingException {
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			//The admin role is required
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		if (!isDebugEnabled()) {
			BasicHttpEntity outEntity = new BasicHttpEntity();
			context.getResponse().setEntity(outEntity);
			outEntity.setContentType(HttpContentTypes.HTML.getMimeType());
			
			StringBuffer htmlBuffer = new StringBuffer();
			htmlBuffer.append("\n<html>");
			htmlBuffer.append("\n<body>\n");
			htmlBuffer.append("\nEnable <code>com.ibm.rdm.fronting.server.debug.enabled</code>  in fronting.properties to enable the debug service.");
			htmlBuffer.append("\n</body>\n");
			htmlBuffer.append("\n</html>\n");
			
			byte[] bytes = null;
			try {
				bytes = htmlBuffer.toString().getBytes("UTF-8");
				outEntity.setContent(new ByteArrayInputStream(bytes));
				// Content-Length is the UTF-8 byte count of the page.
				context.getResponse().setHeader("Content-Length", String.valueOf(bytes.length));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			context.getResponse().setHeader(HTTP.CONTENT_TYPE, HttpContentTypes.HTML.getMimeType());
			return;
		} else
			sendOptions(context.getRequest(), context.getResponse());
	}
	
	/**
	 * Checks are applied in this order: describe, queryForId, appIdRequest, oslc/papi, and finally
	 * a plain GET of the storage URI. The first match wins, so describe overrides every other
	 * option.
	 */
	public void doGetMethod(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) throws Exception {
		verifyAuthorized(context);
		String storageResourceUri = validate(context, additionalMap);
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();	
	
		if (getIsDescribe(context, additionalMap)) 
			doDescribe(context, storageResourceUri, outgoingFrontServerResponse);
		else if (getQueryForId(context, additionalMap) != null)
			doQueryForResourceById(context, storageResourceUri, outgoingFrontServerResponse, getQueryForId(context, additionalMap));
		else if (getAppIdRequest(context, additionalMap) != null)
			doGetAppId(context);
		else if (getOSLCRequest(context, additionalMap) != null)
			doOslcPapiRequest(context, storageResourceUri, outgoingFrontServerResponse, additionalMap);
		else {
			IHttpClientWrapperService httpClient = getHttpClientService(context);	
			HttpResponse jfsResponse = httpClient.getResource(storageResourceUri, incomingFrontServerRequest);
			try {
				updateResponse(storageResourceUri, outgoingFrontServerResponse, jfsResponse);
			} finally {
			 if(jfsResponse != null) httpClient.finalizeResponse(jfsResponse);
			}
		}
	}

	/**
	 * Runs the request in-process instead of over HTTP. It builds a GET command context for the
	 * Resources service, using the access token and correlation id of the incoming request, sets
	 * the Accept and version headers that match debugParam, and copies the service's response out.
	 */
	private void doOslcPapiRequest(IInternalHttpServiceExecutionContext context, String storageResourceUri,
			HttpResponse outgoingFrontServerResponse, Map<String, String> additionalMap) throws Exception, IOException,
			UnsupportedEncodingException {
		String debugParam = getOSLCRequest(context, additionalMap);
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Request-URI", storageResourceUri);
		
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForGet(
				internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
				RRCConstants.Service.Resources,
				storageResourceUri,
				headers,
				internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		
		HttpRequest request = commandContext.getRequest();
		// The request-type header is removed first, so only the papi branch below sets it.
		request.removeHeaders("DoorsRP-Request-Type");
		// "public 1.0" and "private" are the papi checkbox values; any other value is treated as
		// an oslc version.
		if (!debugParam.equals("public 1.0") && !debugParam.equals("private")) {
			int version = 2;
			// A non-numeric value leaves version at 2. For example, "abc" is sent as
			// OSLC-Core-Version "abc" with RDF/XML, "1" selects the V1 media types, and "0"
			// selects pre-V1.
			try {
				version = Integer.parseInt(debugParam);
			} catch (Exception e) { }
			if (version >= 2) {
				request.addHeader("OSLC-Core-Version", debugParam); 
				request.addHeader("Accept", HttpContentTypes.RdfXml.getMimeType());
			} else if (version == 1) {
				if (storageResourceUri.contains("discovery"))
					request.addHeader("Accept", HttpContentTypes.OslcRm10ServiceDescription.getMimeType());
				else
					request.addHeader("Accept", HttpContentTypes.OslcRm10Requirement.getMimeType());
			} else if (version < 1) { // pre V1
				request.addHeader("Accept", HttpContentTypes.OslcRmRequirement.getMimeType());
			}
		} else {
			request.addHeader("Accept", HttpContentTypes.RdfXml.getMimeType());
			request.addHeader("DoorsRP-Request-Type", debugParam);
		}
		RRSRestServiceBase service = null;
		// The URI is tested for substrings in order, so a URI containing both "types" and
		// "discovery" is served by TypeService.
		if (storageResourceUri.contains("types"))
			service = new TypeService();
		else if (storageResourceUri.contains("discovery"))
			service = new DiscoveryService();
		else 
			service = new RequirementService();
		service.doGet(request, commandContext.getResponse());
		updateResponse(storageResourceUri, outgoingFrontServerResponse, commandContext.getResponse());
	}

	/**
	 * Returns the project area's app id as the body with status 200, or status 500 with no body
	 * when the id is null.
	 */
	private void doGetAppId(IInternalHttpServiceExecutionContext context) throws Exception,
			UnsupportedEncodingException {
		IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
		String appId = projectAreaService.getAppId(context);
		if (appId != null) {
			byte[] bytes = appId.getBytes("UTF-8");
			setResponseEntity(context.getResponse(), new ByteArrayInputStream(bytes));
			context.getResponse().setHeader("Content-Length", String.valueOf(bytes.length));
			context.getResponse().setStatusCode(200);
		} else
			context.getResponse().setStatusCode(500);
	}

	/**
	 * Sends the form page that createScript and createForm build, with status 200.
	 */
	private void sendOptions(HttpRequest request, HttpResponse response) throws UnsupportedEncodingException {
		String html =
		"<html>\n" +
		"<head>\n" +
		"<title>Debug</title>\n" +
		"</head>\n" +
		"<body>\n" +
		createScript() +
		createForm() +
		"</body>\n" +
		"</html>";
		
		InputStream input = new ByteArrayInputStream(html.getBytes("UTF-8"));
		BasicHttpEntity outEntity;
		outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setHeader(HTTP.CONTENT_TYPE, HttpContentTypes.HTML.getMimeType());
		Header header=new BasicHeader("Content-Length",String.valueOf(html.length()));
		response.addHeader(header);
		response.setStatusCode(200);
	}

	/**
	 * Builds a script that points the form at the debug URL with poster and the clicked button's
	 * method in the query string. For example, clicking PUT posts to
	 * ".../debug?poster&method=PUT", which getIsPoster and getMethod then read.
	 */
	private String createScript() {
		String url = Config.getInstance().getRDMFrontSideURL() + "/" + "debug" +  "?" + URI_PARAM_POSTER;
		return 
		"<SCRIPT language=\"JavaScript\">\n" +
		"function OnSubmitForm()\n" +
		"{\n " +
		"var action;\n " +
		 "if(document.pressed == '" + HttpPost.METHOD_NAME + "')\n" +
		 " {\n" +
		 "  action = \"" + url + "&" + URI_PARAM_METHOD + "=" + HttpPost.METHOD_NAME + "\";\n" +
		 " }\n" +
		 " else if(document.pressed == '" + HttpPut.METHOD_NAME + "')\n" +
		 " {\n" +
		 "   action =\"" + url + "&" + URI_PARAM_METHOD + "=" + HttpPut.METHOD_NAME + "\";\n" +
		 " }\n" +
		 " else if(document.pressed == '" + HttpDelete.METHOD_NAME + "')\n" +
		 " {\n" +
		 "   action =\"" + url + "&" + URI_PARAM_METHOD + "=" + HttpDelete.METHOD_NAME + "\";\n" +
		 " }\n" +
		 " else if(document.pressed == '" + HttpGet.METHOD_NAME + "')\n" +
		 " {\n" +
		 "   action =\"" + url + "&" + URI_PARAM_METHOD + "=" + HttpGet.METHOD_NAME + "\";\n" +
		 " }\n" +
		 " document.configForm.action = action;\n" +
		 " document.configForm.submit();\n" +
		 " return true;\n" +
		 "}\n" +
		 "</SCRIPT>\n";

	}

	/**
	 * The field names here match the prefixes getPosterQueryMap stops on. Several oslc boxes may
	 * be checked, but only the last one posted survives parsing. The form opens its result in a
	 * new window.
	 */
	private String createForm() {
			return 
			"<FORM target=\"_blank\" method=\"POST\" name=\"configForm\" onSubmit=\"return OnSubmitForm();\">\n" +
			"<p></p>\n" +
			"<h3>Resource URI</h3> <INPUT type=\"text\" size=\"100\" name=\"" + URI_PARAM_URI + "\" value=\""+ "" +"\">\n" +
			"<br/><small><i>This can be a fronting or storage URI.</i></small><p>" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpGet.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpPost.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpPut.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpDelete.METHOD_NAME + "\">\n" +
			"<h3>Headers</h3>" +
			"<textarea name=\"headers\" cols=\"90\" rows=\"5\">Content-Type: application/rdf+xml</textarea>\n" +
			"  <br/><small><i>example:</i><br/>header1Name: header1Value<br/>header2Name: header2Value<br/></small><p>" +
			"<h3>Additional Options</h3>" +
			" Describe Results: <input type=\"checkbox\" name=\"" + URI_PARAM_DESCRIBE + "\" /> <br/>\n" +
			"Search by Id: <INPUT type=\"text\" size=\"4\" name=\"" + URI_PARAM_ID + "\"><BR>\n" +
			"OSLC Version: <input type=\"checkbox\" name=\"" + URI_PARAM_OSLC + "\" value=\"0\" /> Pre-V1  <input type=\"checkbox\" name=\"" + URI_PARAM_OSLC + "\" value=\"1\" /> V1  <input type=\"checkbox\" name=\"" + URI_PARAM_OSLC + "\" value=\"2\" /> V2 <BR/>\n" +
			"Public API: <input type=\"checkbox\" name=\"" + URI_PARAM_PAPI + "\" value=\"private\" /> private  <input type=\"checkbox\" name=\"" + URI_PARAM_PAPI + "\" value=\"public 1.0\" /> public 1.0  <BR/>\n" +
			"Additional URI parameters: <INPUT type=\"text\" size=\"90\" name=\"params\"><BR>\n" + 
			"<p><h3>Content</h3>" +
			" <textarea name=\"content\" cols=\"92\" rows=\"10\"></textarea>\n" +
			"  </p>\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpPost.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpPut.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpDelete.METHOD_NAME + "\">\n" +
			"<INPUT TYPE=\"SUBMIT\" onClick=\"document.pressed=this.value\" VALUE=\"" + HttpGet.METHOD_NAME + "\">\n" +
			"</FORM>\n";
	}

	@SuppressWarnings("unchecked")
	private boolean getIsPoster(IInternalHttpServiceExecutionContext context) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_POSTER);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null)
					return true;  // found on get
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private String getMethod(IInternalHttpServiceExecutionContext context) {
		Map<String, String[]> paramMap = (Map<String, String[]>)context.getRequest().getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		if (paramMap != null) {
			String[] param = paramMap.get(URI_PARAM_METHOD);
			String p = null;
			if (param != null && param.length > 0) {
				p = param[0];
				if (p != null)
					return p;  // found on get
			}
		}
		return null;
	}

	/**
	 * Maps the storage URI to its fronting URL and relays a SPARQL DESCRIBE of it. When no mapping
	 * exists, nothing is written to the response.
	 */
	private void doDescribe(IInternalHttpServiceExecutionContext context, String storageResourceUri,
			HttpResponse outgoingFrontServerResponse) throws Exception, IOException, UnsupportedEncodingException {
		IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(storageResourceUri);
		if (resourceMapping != null) {
			String rrsFrontingResourceUrl = resourceMapping.getRRSFrontingResourceUrl();
			String describeSparql = "DESCRIBE <" + rrsFrontingResourceUrl + ">\n";
			IHttpClientWrapperService httpClientUtil = getHttpClientService(context);
			HttpResponse jfsResponse = null;
			try {
				jfsResponse = httpClientUtil.query(Config.getInstance().getJFSQueryUrl(), describeSparql, context.getRequest());
				updateResponse(storageResourceUri, outgoingFrontServerResponse, jfsResponse );
				
			} finally {
				if(jfsResponse != null)				
					httpClientUtil.finalizeResponse(jfsResponse);
			}
		}
	}

	/**
	 * Each handler calls this separately. The preauth query parameter selects the pre-authorized
	 * wrapper; otherwise the plain wrapper is used.
	 */
	private IHttpClientWrapperService getHttpClientService(IInternalHttpServiceExecutionContext context) {
		if (getUsePreAuth(context))
			return context.getService(IPreAuthorizedHttpClientWrapperService.class);
		return context.getService(IHttpClientWrapperService.class);
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		String storageResourceUri = validate(context, null);
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());			
		doPutMethod(context, storageResourceUri, incomingFrontServerRequest, outgoingFrontServerResponse, bytes, false);
	}

	private void doPutMethod(IInternalHttpServiceExecutionContext context, String storageResourceUri, HttpRequest incomingFrontServerRequest, HttpResponse outgoingFrontServerResponse, byte[] bytes, boolean passHeadersThrough)
			throws Exception, IOException, UnsupportedEncodingException {
		Header contentTypeHeader = context.getRequest().getFirstHeader(HTTP.CONTENT_TYPE);
		String contentType = null;
		if (contentTypeHeader!=null) {
			contentType = contentTypeHeader.getValue();
		}
		if (contentType == null) {
			System.err.println("No content type specified");
			DebugService.logger.error("No content type specified");			
		}
		
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>();
		if (passHeadersThrough) {
			for (Header h : context.getRequest().getAllHeaders())
				additionalRequestHeaders.put(h.getName(), h.getValue());
		}

		IHttpClientWrapperService httpClient = getHttpClientService(context);				
		// "*" is passed as the If-Match value, so the PUT does not depend on the stored resource's
		// current version.
		HttpResponse jfsResponse = httpClient.putResource(storageResourceUri,
												  bytes,
												  bytes.length,
												  contentType,
												  "*", // If-Match header
												  incomingFrontServerRequest,
												  additionalRequestHeaders);
		try {
			updateResponse(storageResourceUri,outgoingFrontServerResponse,jfsResponse);
		} finally {
			if(jfsResponse != null) httpClient.finalizeResponse(jfsResponse);
		}

	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		doDeleteMethod(context, null);
	}

	/**
	 * Resolves the URI, with additionalMap when called from doPoster, and forwards a DELETE,
	 * finalizing the upstream response in finally.
	 */
	public void doDeleteMethod(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) throws Exception {
		String storageResourceUri = validate(context, additionalMap);
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		IHttpClientWrapperService httpClient = getHttpClientService(context);				
		HttpResponse jfsResponse = httpClient.deleteResource(storageResourceUri, "*", incomingFrontServerRequest);
		try {
			updateResponse(storageResourceUri,outgoingFrontServerResponse,jfsResponse);
		} finally {
		 if(jfsResponse!=null) httpClient.finalizeResponse(jfsResponse);		
		}
	}

	private String validate(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap) throws RRSException {
		verifyAuthorized(context);
		return getStorageResourceUri(context, additionalMap);
	}

	/**
	 * The debug flag is checked first and the admin role second. Both failures throw the same
	 * forbidden exception.
	 */
	private void verifyAuthorized(IInternalHttpServiceExecutionContext context) throws RRSException {
		boolean debugEnabled = isDebugEnabled();
		if (!debugEnabled) {
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
		if (!RepositoryRoleCheck.INSTANCE.hasRole(context, RepositoryRoleCheck.RepositoryRole.JazzAdmins)) {
			//The admin role is required
			throw RRSException.newMethodForbiddenException(ServerMessages.RRSException_0);
		}
	}

	/**
	 * Debug is on when the Config flag is set, or when the fronting property, trimmed, equals
	 * "true" ignoring case. For example, " TRUE " enables it and "yes" does not.
	 */
	private boolean isDebugEnabled() {
		boolean debugEnabled = false;
		if (Config.getInstance().getRDMDebugEnabled()) {
			debugEnabled = true;
		} else {
			Properties frontingProperties = Config.getInstance().getFrontingProperties();
			if (frontingProperties != null) {
				String debugEnabledProp = frontingProperties.getProperty("com.ibm.rdm.fronting.server.debug.enabled");
				if (debugEnabledProp != null && debugEnabledProp.trim().equalsIgnoreCase("true"))
					debugEnabled = true;
			}
		}
		return debugEnabled;
	}

	/**
	 * Resolution order: a non-empty storageUri is used directly. Otherwise, unless queryForId or
	 * appIdRequest is set, an id triggers a SPARQL lookup, and failing that resourceUri/uri is
	 * used. When queryForId or appIdRequest is set and storageUri is absent, the result can be
	 * null, since those handlers do not use it.
	 */
	private String getStorageResourceUri(IInternalHttpServiceExecutionContext context, Map<String, String> additionalMap)
			throws RRSException {
		String storageResourceUri = getStorageResource(context, additionalMap);
		if (getQueryForId(context, additionalMap) == null && getAppIdRequest(context, additionalMap) == null && (storageResourceUri == null || storageResourceUri.length() == 0)) {
			String id = getId(context, additionalMap);
			if (id == null) {
				String resourceUri = getResourceUri(context, additionalMap);
				if (resourceUri == null)
					throw RRSException.newBadRequestException("No resource uri specified");
				// Any exception from the config or registry lookup is swallowed, leaving the URI
				// as it was before this block.
				try {
					IConfig configService = context.getService(IConfig.class);
					String frontingServerUrl = configService.getRDMFrontSideURL();

					// A URI starting with the fronting base URL is mapped to its storage URL. For
					// oslc/papi requests the fronting URI is kept, because doOslcPapiRequest runs
					// the fronting service itself.
					if (resourceUri.startsWith(frontingServerUrl)) { // fronting resource uri - convert to storage uri
						if (getOSLCRequest(context, additionalMap) == null) { // unless this is an OSLC GET with the uri specified
							IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
							IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(resourceUri, false);
							// When no mapping exists, storageResourceUri keeps its earlier null or
							// empty value and no error is raised.
							if (resourceMapping != null)
								storageResourceUri = resourceMapping.getJFSStorageAreaResourceUrl();
						} else
							storageResourceUri = resourceUri;
					} else {
						storageResourceUri = resourceUri;
					}
				} catch (Exception ex) {
				}
			} else {
				storageResourceUri = getResourceUriFromId(context, id, additionalMap);
				if (storageResourceUri == null)
					throw RRSException.newBadRequestException("No resource uri found matching id: " + id);
			}
		}
		// Trimming removes whitespace copied along with a URI typed into the form.
		if (storageResourceUri != null)
			storageResourceUri = storageResourceUri.trim();
		return storageResourceUri;
	}

	/**
	 * Looks up the artifact by id and, except for oslc/papi requests, maps it to its storage URL.
	 * Any failure, including an empty result, is caught and yields null, which the caller turns
	 * into a bad-request error.
	 */
	private String getResourceUriFromId(IInternalHttpServiceExecutionContext context, String id, Map<String, String> additionalMap) {
		String resourceUri = null;
		try {
			String query = getQueryById(id);
			QueryResults queryResults = QueryServiceUtil.querySparql(query, context, true );
			List<Result> results = queryResults.getResults();
			if (results.isEmpty())
				throw RRSException.newBadRequestException("No resource uri found for id " + id);
			resourceUri = results.get(0).getBindingByName("resource").getUri(); //$NON-NLS-1$			

			if (getOSLCRequest(context, additionalMap) == null) {
				IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);				
				IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(resourceUri);
				if (resourceMapping != null)
					resourceUri = resourceMapping.getJFSStorageAreaResourceUrl();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Storing the result as storageUri lets a second resolution in the same poster request, as
		// in doGetMethod or doDeleteMethod, find it without running the query again.
		if (resourceUri != null && additionalMap != null && additionalMap.get(URI_PARAM_STORAGE_URI) == null)
			additionalMap.put(URI_PARAM_STORAGE_URI, resourceUri);
		
		return resourceUri;
	}

	/**
	 * Hands the upstream entity's stream to the outgoing response, then copies each header with
	 * setHeader, so a repeated upstream header name keeps its last value. Finally it copies the
	 * status line.
	 */
	private void updateResponse(String storageResourceUri,
			HttpResponse outgoingFrontServerResponse, HttpResponse jfsResponse)
			throws IOException, UnsupportedEncodingException {
			HttpEntity entity = jfsResponse.getEntity();
			if (entity != null) {
				InputStream content = entity.getContent();
				setResponseEntity(outgoingFrontServerResponse, content);
			}
			for (Header header : jfsResponse.getAllHeaders()) {
				outgoingFrontServerResponse.setHeader(header);
			}
			outgoingFrontServerResponse.setStatusLine(jfsResponse.getStatusLine());
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {		
		String storageResourceUri = validate(context, null);
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		
		IHttpClientWrapperService httpClient = getHttpClientService(context);			
		HttpResponse jfsResponse = httpClient.headResource(storageResourceUri, incomingFrontServerRequest);
		try {
			updateResponse(storageResourceUri, outgoingFrontServerResponse, jfsResponse);
		} finally {
		 if(jfsResponse != null) httpClient.finalizeResponse(jfsResponse);
		}
	}

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Debug;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

}
