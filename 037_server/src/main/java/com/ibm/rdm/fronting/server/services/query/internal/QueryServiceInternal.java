/*
 * Handles query-service HTTP requests: a GET whose path ends in /properties or /namespaces returns
 * a fixed XML list built from propertyMap or namespaceMap, while other GETs and all POSTs collect
 * the query, search, describe, namespaces and properties values and hand them to doQuery. GET
 * reads these from the framework's parameter map and POST parses them from the body with
 * getQueryMap, but both merge the owning-context header into the parameter map. doQuery picks a
 * driver name for the context with setServiceName, then either forwards to the JFS query URL when
 * a token is given or runs QueryServiceUtil.performQuery, and copies status, headers and body into
 * the response. HEAD and PUT are refused.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class QueryServiceInternal extends InternalDomainServiceBase {

	/**
	 * Pairs a prefixed index property with an optional description; getProperties leaves out
	 * whichever part is null or empty.
	 */
	public static class QueryProperty {
		public String indexProperty;
		public String description;
	
		public QueryProperty(String indexProperty, String description) {
			this.indexProperty = indexProperty;
			this.description = description;
		}
		
		/**
		 * Leaves description null, so getProperties writes no description element for these
		 * entries.
		 */
		public QueryProperty(String indexProperty) {
			this.indexProperty = indexProperty;
		}		
	}
	
	public static final String RRS_WEIGHT_BINDING = "RRS_weight";
	public static final String RRS_GRAPH = "RRS_graph";     
	public static final String RRS_DISTINCT = "RRS_DISTINCT";     
	public static final String RRS_SINGLE_RESOURCE_OPTIMIZE = "RRS_single_resource_opt";     

	/**
	 * Maps client-facing property names to prefixed index properties; getProperties lists only
	 * four of these keys.
	 */
	public static final Map<String, QueryProperty> propertyMap = new HashMap<String, QueryProperty>() {{
    	put("resource", new QueryProperty("Specify this property to reference a resource"));
    	// Empty index property, so the listed entry carries only its description.
    	put(RRS_WEIGHT_BINDING, new QueryProperty("", ServerMessages.QueryServiceInternal_48));
    	put("link", new QueryProperty("base:link", ServerMessages.QueryServiceInternal_50));
		put("contentType", new QueryProperty("dc:format"));
		put("inBaseline", new QueryProperty("jazz:inBaseline"));
		put("createdBy", new QueryProperty("dc:creator"));
		put("created", new QueryProperty("dc:created"));
		put("lastModifiedBy", new QueryProperty("dc:contributor"));
		put("lastModified", new QueryProperty("dc:modified"));
		put("type", new QueryProperty("rdf:type"));
		put("parentFolder", new QueryProperty("nav:parent"));
		put("attributeGroup", new QueryProperty("att:key"));
		put("name", new QueryProperty("dc:title", ServerMessages.QueryServiceInternal_23));
		put("namespace", new QueryProperty("dc:isPartOf"));
		put("etag", new QueryProperty("jazz:etag"));
		put("tag", new QueryProperty("nav:tag"));
		put("resourceContext", new QueryProperty("jazz:resourceContext"));
		put("folderName", new QueryProperty("nav:name"));
		put("tagScope", new QueryProperty("nav:scope"));
		put("folderSummary", new QueryProperty("nav:summary"));
		put("styleId", new QueryProperty("style:id"));
		put("reqProId", new QueryProperty("req:reqProId"));
		put("linkToReqPro", new QueryProperty("req:linkToReqPro"));
		put("reqProTag", new QueryProperty("req:reqProTag"));
	}};

	/**
	 * Prefix to namespace URI pairs published by getNamespaces; "b" and "base" share one URI, and
	 * the last three prefixes come from XmlNamespaces rather than being fixed here.
	 */
	public static final Map<String, String> namespaceMap = new HashMap<String, String>() {{
    	put("dc", "http://purl.org/dc/terms/");
    	put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    	put("b", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#");
		put("base", "http://galbenia.net/xmlns/alm/rm/Base/v0.1#");
		put("nav", "http://com.ibm.rdm/navigation#");
		put("html", "http://www.w3.org/TR/REC-html40#");
		put("att", "http://schema.ibm.com/rdm/2008/Attribute#");
    	put("style", "http://schema.ibm.com/rdm/2008/attribute/style#");
		put("req", "http://galbenia.net/xmlns/alm/rm/Requirement/v0.1#");
		put("jazz", "http://galbenia.net/xmlns/foundation/1.0/");
		put("bpmn", "http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1#");
		put("bpmn20", "http://www.omg.org/bpmn20#");
		put("wrapper", "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#");
		put("xsd", "http://www.w3.org/2001/XMLSchema#");
		put("fn", "http://www.w3.org/2005/xpath-functions#");
		put("ucd", "http://galbenia.net/xmlns/alm/rm/UseCaseDiagram/v0.1#");
		put("rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		put(XmlNamespaces.RRS30.getPrefix(), XmlNamespaces.RRS30.getURL());
		put(XmlNamespaces.OWL.getPrefix(), XmlNamespaces.OWL.getURL());
		put(XmlNamespaces.RRS30Types.getPrefix(), XmlNamespaces.RRS30Types.getURL());
	}};
	
	 @Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * Dispatches on the path suffix, so any path ending in /properties or /namespaces, however
	 * deep, returns the static lists and every other path is treated as a query.
	 */
	@Override
	 public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception  {	 	
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		
		// get URI path
		String requestURI = RequestUtils.getRequestURI(request);
	     // Parsed only to read the path, so a query string cannot affect the suffix test.
	     URL requestUrl = new URL(requestURI);
	    	     
	     if (requestUrl.getPath().endsWith("/properties")) {
	    	 doGetProperties(response);
	     } else if (requestUrl.getPath().endsWith("/namespaces")) {
	    	 doGetNamespaces(response);	    	 
	     } else {	 
		     // query parameters
	    	 Map paramMap = (Map) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
			String q = getParam(paramMap, "query");
			String s = getParam(paramMap, "search");
			String p = getParam(paramMap, "properties");
			String n = getParam(paramMap, "namespaces");
			String d = getParam(paramMap, "describe");
			// resource is an alias for describe and is read only when describe is absent.
			if (d == null) {
				d = getParam(paramMap, "resource");
			}
			// if the client gives us a list of owning contexts via HTTP headers we can add these to the query context query paramater
			paramMap = addContextHeadersToMap(request, paramMap);
			doQuery(request, response, context, requestURI, q, s, d, n, p, paramMap);
	     }
	 }


	/**
	 * HEAD is rejected with a method-not-allowed exception.
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception  {	 
            throw RRSException.newMethodNotAllowException();
	}
	
	/**
	 * Takes the five query values from the request body, but token, size and context lookups in
	 * doQuery still use the framework parameter map.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception  {	 
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();
		
		// get URI path
		String requestURI = RequestUtils.getRequestURI(request);
	     
	     // query parameters

		String body = StreamUtil.inputStreamToString((((BasicHttpEntityEnclosingRequest)request).getEntity()).getContent());
	     // Body values are used as they appear in the body; getQueryMap applies no URL decoding.
	     Map<String,String> paramMap = getQueryMap(body);
	     
	     String q = paramMap.get("query");
		String s = paramMap.get("search");
		String p = paramMap.get("properties");
		String n = paramMap.get("namespaces");
		String d = paramMap.get("describe");
		if (d == null) {
			d = paramMap.get("resource");
		}
		
		// This map, not the body map, is what doQuery searches for token, size and context.
		Map requestMap = (Map) request.getParams().getParameter("com.ibm.team.jfs.request.parameter.map");
		// if the client gives us a list of owning contexts via HTTP headers we can add these to the query context query paramater
		requestMap = addContextHeadersToMap(request, requestMap);
		
		doQuery(request, response, context, requestURI, q, s, d, n, p, requestMap);
		}

	/**
	 * Name of the parameter holding a comma-separated list of context URIs.
	 */
	public static String CONTEXT_PARAM = "context";
	public static String SIZE_PARAM = "size";
	
	/**
	 * Grab the owning context header from the http request and add it to the query parameter in the request map.
	 *  
	 * @param request
	 * @param requestMap
	 * @return
	 */
	public static Map addContextHeadersToMap (HttpRequest request, Map requestMap)
	{
		// With no owning-context header the caller's map is returned unchanged.
		Header data[]=request.getHeaders("net.galbenia.jfs.owning-context");
		
		if (data != null && data.length > 0)
		{
			
			// if the context already exists in the query then add it to that list
			String param = getParam(requestMap,CONTEXT_PARAM);
			
			// parse out url to see if we know this already
			List<String> contextUrls = new ArrayList();
			if (param != null)
			{
				// Existing context values come first and keep their order.
				contextUrls.addAll(Arrays.asList(param.split(",")));
			}
			// now compare what the header has with what we have here and build up a list
			List<String> headerUrls = Arrays.asList(data[0].getValue().split(","));
			// A header URI is appended only if not already listed, so repeats collapse. Example:
			// context a,b and header b,c give a,b,c.
			for (String headerUrl : headerUrls)
			{
				if (!contextUrls.contains(headerUrl))
				{
					contextUrls.add(headerUrl);
				}
			}
			
			// now this is a comma separated list of uri's
			String contexts="";
			for (int i = 0; i < contextUrls.size(); i++)
			{
				if (i > 0)
				{
					contexts += ",";
				}
				contexts += contextUrls.get(i);
			}
			
			// now build a new map that will have the URI's
			Map contextMap = new HashMap();
			// Copies into a new map so the caller's map is left as it was; requestMap must be
			// non-null here, as getParam above already dereferences it.
			contextMap.putAll(requestMap);
			
			// need to put the url array based on query parameter handling standards
			contextMap.put(CONTEXT_PARAM, new String[] {contexts});
			
			//override the existing set of parameters
			requestMap=contextMap;
					
		}
		// Either the original map or a copy whose context entry is a one-element String[],
		// matching the form getParam expects.
		return requestMap;
	}
	
	/**
	 * Chooses a driver name by which inputs are present, in the priority describe, query plus
	 * search, query, search, then size; each query-based choice gets an InBaseline variant when
	 * the tested text contains inBaseline. Example: a query containing inBaseline plus any search
	 * gives combinedQueryAndTextSearchInBaseline.
	 */
	protected void setServiceName(IInternalHttpServiceExecutionContext context, String q, String s, String d, String n, String p, Map requestMap) {
		 //Switch between the query drivers
		String driverName = null;
		if (d != null) {
			// For describe the baseline test looks at the query text, not at the describe value.
			if (q != null && q.contains("inBaseline")) {
				driverName = "describeInBaseline";
			} else {
				driverName = "describe";
			}
		} else if (q != null && s != null) {
			if(q.contains("inBaseline"))
				driverName = "combinedQueryAndTextSearchInBaseline";
			else
				driverName = "combinedQueryAndTextSearch";
		} else if (q != null) {
			if(q.contains("inBaseline"))	
				driverName = "queryInBaseline";
			else
				driverName = "query";
		} else if (s != null) {
			// For search alone the baseline test is on the search text.
			if(s.contains("inBaseline"))
				driverName = "textSearchInBaseline";
			else
				driverName = "textSearch";
		} else {
			// With none of the four inputs, a size parameter selects page; otherwise the name set
			// on the context is null.
			String size = getParam(requestMap,SIZE_PARAM);
			if (size != null)
			{
				driverName="page";
			}
		}		
	 	context.setServiceName(driverName);	 	
	}
	
	/**
	 * Splits a form-style body into name/value pairs, treating & as a separator only outside
	 * double quotes and only when the text after it starts with one of the five known names.
	 * Example: query=a&b&search=x gives query to a&b and search to x, because the first & is
	 * followed by b.
	 */
	private Map<String, String> getQueryMap(String body) {
		
		Map<String, String> paramMap = new HashMap<String, String>();

		// Going to have to assume that the query text doesn't have k=v substrings in it, so look for splits on &,
		// and try and throw out substrings which look like k=v components.... kind of ugly
		// looking for &query= &search= etc 
		boolean isName=true;
		boolean isVal = true;
		boolean isQuotedArg = false;
		String name = null;
		StringBuffer val = new StringBuffer();
				
		for (int i=0; i<body.length(); i++) {
			if (isName) {
				// Each name must be followed by =, since without one indexOf returns -1 and
				// substring fails.
				int i1 = body.indexOf('=', i);
				name = body.substring(i, i1);
				isName = false;
				// Jumps to the =, and the loop increment then starts the value just after it.
				i = i1;
				isVal = true;
				continue;
			}
			
			if (isVal) {
				// A double quote toggles quoted mode unless a backslash precedes it; i-1 is always
				// in range here because a name and = come before any value character.
				if ((body.charAt(i) == '"') && !(body.charAt(i-1) == '\\')) {
					isQuotedArg = !isQuotedArg;
				}
				
				if ((body.charAt(i) == '&') && !isQuotedArg) {
					// A trailing & with nothing after it stays part of the value.
					if (i+1 <  body.length()) {
						String substr = body.substring(i+1);		// concerned about query strings with embedded &
						if (substr.startsWith("query") || substr.startsWith("search") || substr.startsWith("properties") || substr.startsWith("namespaces") || substr.startsWith("describe")) {
							paramMap.put(name,  val.toString());
							isName = true;
							isVal = false;
							val = new StringBuffer();
						} else {
							val.append(body.charAt(i));
						}
					} else {
						val.append(body.charAt(i));
					}
				} else {
					val.append(body.charAt(i));
				}
			}
		}
		// Stores the last pair; an empty body never enters the loop, so the result maps a null key
		// to an empty string.
		if (isVal) {
			paramMap.put(name,  val.toString());
		}
		return paramMap;
	}

	// the query service doesn't support PUT
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception  {
		throw RRSException.newMethodNotAllowException();
	}


	/**
	 * Every path maps to the Query service entry.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String path) {
		return RRCConstants.Service.Query;
	}
	
	
	/**
	 * With a token parameter, rebuilds a JFS query URL from the parameter map and pages through
	 * it; otherwise runs performQuery with the parsed values. A 401 result becomes
	 * UnexpectedResponseException, syntax errors a 400 and IllegalStateException a 500, each with
	 * a plain UTF-8 text body; other exceptions propagate.
	 */
	private void doQuery(HttpRequest request, HttpResponse response, IInternalHttpServiceExecutionContext context, String requestURI, String query, String search, String describe, String namespaces, String properties, Map requestMap) throws IOException,
			UnexpectedResponseException {

		setServiceName(context,query, search, describe, namespaces, properties, requestMap);

		//Use the results as the response
		QueryServiceUtil.QueryResponse qr = null;
		try {
			String token = getParam(requestMap, "token");
			
			//If a token was specified send it onto the jfs query and return any results
			if (token != null){
				
				//Build a URL with the query and properties parameters
				String url = Config.getInstance().getJFSBaseQueryUrl() + "?";
				// Every parameter whose first value is non-empty is copied, UTF-8 URL-encoded,
				// including the token itself; further values are dropped. Example: token=[t] and
				// size=[10] give base?token=t&size=10, in map iteration order.
				if (requestMap != null){
					
					Set s = requestMap.keySet();
				        for (Iterator it = s.iterator() ; it.hasNext() ; ){
			                       String p = (String)it.next();
			                       // Values must be String[], the framework map's form, which the
			                       // context entry from addContextHeadersToMap also follows.
			                       String [] v = (String[])requestMap.get(p);
			                       if (v != null && v.length > 0){
			                    	   String tmp = v[0];
			                    	   if (tmp.length() > 0){
				                    	   // The URL ends in ? until the first pair is added, so &
				                    	   // goes only before later pairs.
				                    	   if (!url.endsWith("?")){
				                    		   url += "&"; 
				                    	   }
				                    	   url += URLEncoder.encode(p, "UTF-8") + "=" + URLEncoder.encode(v[0], "UTF-8");
			                    	   }
			                       }
			                       
			                       
				        }
				      
				}
				
				qr = QueryServiceUtil.page(context, url);
			}else{					
				qr = QueryServiceUtil.performQuery(query, search, properties, namespaces, describe, context, requestMap, false);
			}
			
			//Determine if the request was acceptable
			if (qr != null) {
				// A 401 is raised as an exception carrying a new HTTP/1.1 401 status line instead
				// of being written into the response.
				if(qr.statusCode == 401) {
					ProtocolVersion pv = new ProtocolVersion("HTTP", 1, 1);
					BasicStatusLine sl = new BasicStatusLine(pv, 401, "Unauthorized");
					BasicHttpResponse resp = new BasicHttpResponse(sl);
					throw new UnexpectedResponseException(resp);
				}
				Header headers[] = qr.responseHeaders;
				HttpClientUtil.setResponseHeaders(response, headers, requestURI);
			}
			// The response always gets an entity; when no result came back it stays empty and the
			// status code is left unchanged.
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			if (qr != null) {
				outEntity.setContent(qr.results);
				// -1 marks an unknown length, in which case neither the entity length nor the
				// Content-Length header is set.
				if (qr.contentLength != -1){
					outEntity.setContentLength(qr.contentLength);
					response.setHeader("Content-Length", qr.contentLength + "");
				}
				response.setStatusCode(qr.statusCode);
			}
		} catch (InvalidQuerySyntax e) {
			// The syntax error is reported to the client as a 400 with the parser's message rather
			// than rethrown.
			e.printStackTrace();
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			String msg = "HTTP Error 400:\nInvalidQuerySyntax: " + e.getLocalizedMessage();
			InputStream input = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			outEntity.setContent(input);
			response.setStatusCode(400);
			
		} catch (IllegalStateException e) {
			// IllegalStateException is turned into a 500 with its message in the body.
			e.printStackTrace();
			BasicHttpEntity outEntity = new BasicHttpEntity();
			response.setEntity(outEntity);
			String msg = "HTTP Error 500:\n" +e.getLocalizedMessage();
			InputStream input = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			outEntity.setContent(input);
			response.setStatusCode(500);
		}
	}

	/**
	 * Returns the first element of a String[] entry, or null when the entry is missing or empty;
	 * the map must be non-null and hold String[] values, or a NullPointerException or
	 * ClassCastException results.
	 */
	public static String getParam(Map<?, ?> paramMap, String paramName) {
		String[] param = (String[]) paramMap.get(paramName);
		String p = null;
		if (param != null && param.length > 0) {
			p = param[0];
		}
		return p;
	}
	

	/**
	 * Sends the property list as a UTF-8 stream with status 200 and no explicit Content-Length.
	 */
	private void doGetProperties(HttpResponse response) throws UnsupportedEncodingException {
		InputStream input = new ByteArrayInputStream(getProperties().getBytes("UTF-8"));
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setStatusCode(200);
	}

	private void doGetNamespaces(HttpResponse response) throws UnsupportedEncodingException {
		InputStream input = new ByteArrayInputStream(getNamespaces().getBytes("UTF-8"));
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setStatusCode(200);
	}
	
	
	/**
	 * Builds the XML by string concatenation; HashMap iteration gives no fixed order of property
	 * elements.
	 */
	private String getProperties() {
		StringBuffer propertyList = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		propertyList.append("<properties>\n");
		
		Set<String> keySet = propertyMap.keySet();
		for (String key : keySet) {
			// Only the properties with a client API are listed
			if(!key.equals("contentType") && !key.equals("resource") && !key.equals(RRS_WEIGHT_BINDING) && !key.equals("link") )
				continue;
			
			QueryProperty property = propertyMap.get(key);
			propertyList.append("    <property>\n");
			propertyList.append("        <name>" + key + "</name>\n");
			// Null or empty parts are left out, so RRS_weight shows only a description and
			// contentType only an index value.
			if (property.description != null && property.description.length() > 0) {
				propertyList.append("        <description>" + property.description + "</description>\n");
			}
			if (property.indexProperty != null && property.indexProperty.length() > 0) {
				propertyList.append("        <indexValue>" + property.indexProperty + "</indexValue>\n");
			}
			propertyList.append("    </property>\n");
		}
		
		propertyList.append("</properties>\n");
		return propertyList.toString();
	}
	
	/**
	 * One namespace element per prefix in HashMap order, so b and base appear as separate entries
	 * with the same URI.
	 */
	private String getNamespaces() {
		StringBuffer propertyList = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		propertyList.append("<namespaces>\n");
		
		Set<String> keySet = namespaceMap.keySet();
		for (String key : keySet) {
			String val = namespaceMap.get(key);
			propertyList.append("    <namespace>\n");
			propertyList.append("        <prefix>" + key + "</prefix>\n");
			propertyList.append("        <url>" + val + "</url>\n");
			propertyList.append("    </namespace>\n");
		}
		
		propertyList.append("</namespaces>\n");
		return propertyList.toString();
	}
}
