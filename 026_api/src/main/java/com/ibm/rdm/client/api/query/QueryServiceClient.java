/*
 * Sends queries and describe requests to a requirements repository's query endpoint and parses the
 * replies into query results or describe maps. Query and describe calls go through doQuery, which
 * POSTs a plain-text UTF-8 body to the repository URL plus "query", optionally with a size
 * parameter, and records the response on the RestMethodObject. getQueryPage instead GETs a page
 * URL the caller already has. Only a 200 response is parsed; other outcomes give null or an empty
 * map, and only the plain query path copies the error body into the RestMethodObject.
 */
package com.ibm.rdm.client.api.query;

import com.ibm.rdm.client.api.BaseServiceClient;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsMapParser;
import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueryServiceClient extends BaseServiceClient {

	/**
	 * Query-string parameter name for the page size; it is appended only when a positive page size
	 * is given.
	 */
	private static final String SIZE_PARAM = "size";

	public static QueryResults query(String encodedQueryString, 
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// A page size of -1 means no size parameter is added to the request URL.
		return query(encodedQueryString, -1, repository, restMethodObject);
	}

	public static QueryResults query(String encodedQueryString, int pageSize, 
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		QueryResults queryResults = null;
		RestResponse restResponse = doQuery(encodedQueryString, pageSize, repository, restMethodObject);
		
		// Only status 200 is parsed. Any other status puts the response body text into the error
		// string, while a null response (the POST threw) returns null and sets no error string
		// here.
		if(restResponse != null && restResponse.getResponseCode()==200){
			InputStream inputStream = restResponse.getStream();
			QueryResultsParser qp = new QueryResultsParser(inputStream);
			queryResults = qp.getQueryResults();
		} else if (restResponse != null) {
			restMethodObject.setErrorString(getErrorString(restResponse.getStream()));
		}
		
		return queryResults;
	}
	
	/**
	 * Reads the whole stream as UTF-8 lines and ends each with a newline, so "a\r\nb" becomes
	 * "a\nb\n". The stream is closed in the finally block even if reading fails. An IOException
	 * from reading or closing is swallowed, leaving whatever text was already collected.
	 */
	private static String getErrorString(InputStream stream){
		StringBuilder sb = new StringBuilder();
		try {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			//ignore, returns whatever was read so far
		}
		return sb.toString();
	}	

	/**
	 * Builds the target URL, posts the query body as UTF-8 text and records the response on
	 * restMethodObject. If performPost throws, the IOException is printed and null is returned,
	 * which callers treat as a failed request.
	 */
	private static RestResponse doQuery(String queryString, int pageSize, 
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		StringBuffer queryParams = new StringBuffer();
		// Non-positive sizes add nothing: pageSize 50 gives "?size=50", so the target is the
		// repository URL + "query?size=50", while 0 or -1 give the repository URL + "query".
		if (pageSize > 0){
			queryParams.append("?").append(SIZE_PARAM).append("=").append(pageSize);
		}

		String queryUrl = repository.getUrlString() + "query" + queryParams.toString();
		
		RRCRestClient client = new RRCRestClient();
		RestResponse restResponse = null;
         			
		// The inherited applyHeaders fills this map from restMethodObject before the request is
		// sent.
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		InputStream content = null;
		try {
			// If UTF-8 is reported unsupported, content stays null and is passed to performPost as
			// is.
			content = new ByteArrayInputStream(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			restResponse = client.performPost(repository, queryUrl, content, HttpContentTypes.TextPlain.getMimeType(), requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This runs even when restResponse is null, so the RestMethodObject is updated after both
		// a reply and a failed send.
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);		
		return restResponse;
	}
	
	/**
	 * Fetches one page by GET on a complete URL supplied by the caller, with the same headers as
	 * the POST path. Unlike query, a non-200 response is not read into an error string; the result
	 * is simply null.
	 */
	public static QueryResults getQueryPage(String queryUrl, 
			IRequirementsRepository repository, RestMethodObject restMethodObject){
		QueryResults queryResults = null;
		RRCRestClient client = new RRCRestClient();
		RestResponse restResponse = null;
         			
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		try {
			restResponse = client.performGet(repository, queryUrl, requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		if(restResponse != null && restResponse.getResponseCode()==200){
			QueryResultsParser qp = new QueryResultsParser(restResponse.getStream());
			queryResults = qp.getQueryResults();
		}
		return queryResults;
	}	
	
	public static QueryResults query(String query, String[] properties, String[] namespaces, 
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// Delegates with no search term, so the body holds only the query, properties and
		// namespaces parts.
		return query((String)null, query, properties, namespaces,  repository, restMethodObject);
	}

	public static QueryResults query(String query, String[] properties, String[] namespaces, int pageSize,
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		return query((String)null, query, properties, namespaces, pageSize, repository, restMethodObject);
	}

	public static Map<String, String> describe(String resourceUrl,
			IRequirementsRepository repository, RestMethodObject restMethodObject){
		// The resource URL is put unencoded into the plain-text body, right after "describe=".
		String queryStr = "describe=" + resourceUrl;
		Map<String, String> queryResults = null;
		RestResponse restResponse = doQuery(queryStr, -1, repository, restMethodObject);
		
		// A failure returns null, and no error string is recorded on restMethodObject.
		if(restResponse != null && restResponse.getResponseCode()==200){
			InputStream inputStream = restResponse.getStream();
			DescribeQueryResultsMapParser qp = new DescribeQueryResultsMapParser(resourceUrl,inputStream);
			queryResults = qp.getResults();
		}
		return queryResults;
	}

	public static Map<String, DescribeResult> describe(List<String> resourceUrls,
			String baselineUrl, IRequirementsRepository repository, RestMethodObject restMethodObject){
		return describe(resourceUrls, baselineUrl, false, repository, restMethodObject);
	}
	
	public static Map<String, DescribeResult> describe(List<String> resourceUrls,
			String baselineUrl,	boolean returnNodes, 
			IRequirementsRepository repository, RestMethodObject restMethodObject){
		StringBuffer resourceStr = new StringBuffer();
		// URLs are comma-joined without spaces: a list [a, b] with baseline x yields
		// "describe=a,b&query=inBaseline=<x>", and an empty list yields just "describe=".
		for(int i=0; i<resourceUrls.size(); i++){
			if(i>0)
				resourceStr.append(",");
			resourceStr.append(resourceUrls.get(i));
		}
		String queryStr = "describe=" + resourceStr.toString();
		if (baselineUrl != null)
			queryStr += ( "&query=inBaseline=<" + baselineUrl + ">");
		Map<String, DescribeResult> queryResults = null;
		RestResponse restResponse = doQuery(queryStr, -1, repository, restMethodObject);
		
		if(restResponse != null && restResponse.getResponseCode()==200){
			InputStream inputStream = restResponse.getStream();
			DescribeQueryResultsParser qp = new DescribeQueryResultsParser(inputStream, returnNodes);
			queryResults = qp.getDescribeResultMap();
		}
		return queryResults;
	}

	public static Map<String, DescribeResult> describe(List<String> resourceUrls,
			IRequirementsRepository repository, RestMethodObject restMethodObject){
		return describe(resourceUrls, null, false, repository, restMethodObject);
	}
	
	public static DescribeResult describeResource(String resourceUrl,
			IRequirementsRepository repository, RestMethodObject restMethodObject){
		String queryStr = "describe=" + resourceUrl;
		Map<String, DescribeResult> doDescribeResource = doDescribeResource(repository,
				restMethodObject, queryStr,false);
		// With returnNodes false, doDescribeResource returns a map that is empty on failure and
		// holds at most one entry, keyed by the result's own about URL. If that URL differs from
		// resourceUrl as a string, the lookup misses and null is returned.
		if (!doDescribeResource.isEmpty() && doDescribeResource.get(resourceUrl)!=null){
			return doDescribeResource.get(resourceUrl);
		}
		return null;
	}

	/**
	 * Posts a describe body and reshapes the parsed results. With returnNodes true, the parser's
	 * map is returned directly. Otherwise only the first result that is not a node is kept, in a
	 * one-entry map. A failed request, or no non-node result, gives an empty map.
	 */
	private static Map<String, DescribeResult> doDescribeResource(
			IRequirementsRepository repository,
			RestMethodObject restMethodObject, String queryStr, boolean returnNodes) {
		DescribeResult describeResult = null;
		RestResponse restResponse = doQuery(queryStr, -1, repository, restMethodObject);
		Map<String, DescribeResult> describeResultMap = null;
		if(restResponse != null && restResponse.getResponseCode()==200){
			InputStream inputStream = restResponse.getStream();
			DescribeQueryResultsParser qp = new DescribeQueryResultsParser(inputStream, returnNodes);
			if (returnNodes){
				describeResultMap = qp.getDescribeResultMap();
				return describeResultMap;
			} else{
				List<DescribeResult> describeResults = qp.getDescribeResults();
				if (describeResults != null && !describeResults.isEmpty()) {
					// take the first result that is not a node
					for (Iterator iterator = describeResults.iterator(); iterator
							.hasNext();) {
						DescribeResult result = (DescribeResult) iterator.next();
						if (!result.isNode()) {
							describeResult = result;
							break;
						} 
					}
				}
				if (describeResult != null){
					describeResultMap = new HashMap<String, DescribeResult>(1);
					// The entry is keyed by the URL the result reports, not by the requested URL,
					// which is why callers look it up again by their own URL.
					describeResultMap.put(describeResult.getAboutResourceURL(), describeResult);
				}
			}
		}
		if (describeResultMap == null) {
			describeResultMap = new HashMap<String, DescribeResult>(0);
		}
		
		return describeResultMap;
	}

	/**
	 * Works like the one-argument describeResource but adds an inBaseline query part when
	 * baselineUrl is not null.
	 */
	public static DescribeResult describeResource(String resourceUrl,
			String baselineUrl, IRequirementsRepository repository,
			RestMethodObject restMethodObject) {
		String queryStr = "describe=" + resourceUrl;
		if (baselineUrl != null)
			queryStr += ( "&query=inBaseline=<" + baselineUrl + ">");
		
		Map<String, DescribeResult> doDescribeResource = doDescribeResource(repository,
				restMethodObject, queryStr,false);
		if (!doDescribeResource.isEmpty() && doDescribeResource.get(resourceUrl)!=null){
			return doDescribeResource.get(resourceUrl);
		}
		return null;
	}
	
	public static Map<String, DescribeResult> describeResource(String resourceUrl,
			String baselineUrl, boolean returnNodes, IRequirementsRepository repository,
			RestMethodObject restMethodObject) {
		String queryStr = "describe=" + resourceUrl;
		if (baselineUrl != null)
			queryStr += ( "&query=inBaseline=<" + baselineUrl + ">");
		
		// Returns doDescribeResource's map unchanged: with returnNodes true the parser's full map
		// comes back, and with false at most the first non-node result.
		return doDescribeResource(repository,
				restMethodObject, queryStr, returnNodes);
		
	}

	/**
	 * Builds a URL query string that starts with "?" and URL-encodes each value in UTF-8. A length
	 * above one means a parameter is already present, so "&" goes only between parameters.
	 * Properties and namespaces are joined with ", " before encoding, e.g. search "a b" and
	 * properties [p, q] give "?search=a+b&properties=p%2C+q". With every argument null or empty
	 * the result is just "?". An exception stops building and the part built so far is returned.
	 */
	public static String constructEncodedQuery(String query, String search, String[] properties, String[] namespaces) {
		StringBuffer queryStr = new StringBuffer("?");
		try {
			if (search != null)
				queryStr.append("search=" + URLEncoder.encode(search,"UTF-8"));
			if (query != null){
				if (queryStr.length() > 1)
					queryStr.append("&");
				queryStr.append("query=" + URLEncoder.encode(query, "UTF-8"));
			}
			if (properties != null && properties.length > 0) {
				if (queryStr.length() > 1)
					queryStr.append("&");
				StringBuffer props = new StringBuffer();
				for (String prop:properties) {
					if (props.length() > 0)
						props.append(", ");
					props.append(prop);
				}
				queryStr.append("properties=" + URLEncoder.encode(props.toString(), "UTF-8"));
			}
			if (namespaces != null && namespaces.length > 0) {
				StringBuffer names = new StringBuffer();
				if (queryStr.length() > 1)
					queryStr.append("&");
				for (String namespace:namespaces) {
					if (names.length() > 0)
						names.append(", ");
					names.append(namespace);
				}
				queryStr.append("namespaces=" + URLEncoder.encode(names.toString(), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryStr.toString();
		
	}
	
	/**
	 * Uses the same layout as constructEncodedQuery but with no leading "?" and no encoding,
	 * because the text is sent as a POST body. Search "foo", query "bar" and properties [a, b]
	 * give "search=foo&query=bar&properties=a, b", and all-null arguments give an empty string.
	 */
	private static String constructQuery(String query, String search, String[] properties, String[] namespaces, RestMethodObject restMethodObject) {
		StringBuffer queryStr = new StringBuffer("");
		try {
			if (search != null)
				queryStr.append("search=" + search);
			if (query != null){
				if (queryStr.length() > 1)
					queryStr.append("&");
				queryStr.append("query=" + query);
			}
			if (properties != null && properties.length > 0) {
				if (queryStr.length() > 1)
					queryStr.append("&");
				StringBuffer props = new StringBuffer();
				for (String prop:properties) {
					if (props.length() > 0)
						props.append(", ");
					props.append(prop);
				}
				queryStr.append("properties=" + props.toString());
			}
			if (namespaces != null && namespaces.length > 0) {
				StringBuffer names = new StringBuffer();
				if (queryStr.length() > 1)
					queryStr.append("&");
				for (String namespace:namespaces) {
					if (names.length() > 0)
						names.append(", ");
					names.append(namespace);
				}
				queryStr.append("namespaces=" + names.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryStr.toString();
		
	}

	public static QueryResults query(String searchString, String query,
			String[] properties, String[] namespaces,
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		return query(searchString, query, properties, namespaces, -1, repository, restMethodObject);
	}

	public static QueryResults query(String searchString, String query,
			String[] properties, String[] namespaces, int pageSize,
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		// constructQuery takes the query before the search term, so the two are passed in swapped
		// order. The raw text then becomes the POST body through the pageSize query overload.
		String queryStr = constructQuery(query, searchString, properties, namespaces, restMethodObject);
		return query(queryStr, pageSize, repository, restMethodObject);
	}
	

}
