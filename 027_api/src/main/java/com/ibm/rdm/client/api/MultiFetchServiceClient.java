/*
 * Builds a plain-text multi-fetch query from MultiFetchSettings, posts it to the repository's
 * multi-fetch endpoint, and parses a 200 response into MultiFetchQueryResults. Later pages are
 * fetched with a GET on a page URL. The public fetch and fetchResults overloads all go through
 * constructQuery and then the private fetch, which hands the HTTP work to doFetch. Each request
 * that gets a response copies headers from the caller's RestMethodObject and writes the response
 * back into it, so that object carries state both ways. A non-200 status gives null rather than an
 * exception.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResults;
import com.ibm.rdm.fronting.server.common.query.MultiFetchQueryResultsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MultiFetchServiceClient extends BaselineServiceClient {

	/**
	 * Uses returnNodes false and returns only the describe-result map, or null when the server did
	 * not answer 200.
	 */
	public static Map<String, DescribeResult> fetch(MultiFetchUtil.MultiFetchSettings settings, IRequirementsRepository repo, RestMethodObject restMethodObject) throws IOException {
		return fetch(settings, repo, restMethodObject, false);
	}
	
	/**
	 * The page size from settings is sent as the size parameter only when it is positive;
	 * otherwise the request has no size limit.
	 */
	public static Map<String, DescribeResult> fetch(MultiFetchUtil.MultiFetchSettings settings, IRequirementsRepository repo, RestMethodObject restMethodObject, boolean returnNodes) throws IOException {
		String queryStr = constructQuery(settings);
		MultiFetchQueryResults queryResults = fetch(queryStr, settings.getPageSize(), repo, restMethodObject, returnNodes);
		
		if (queryResults != null) {
			return queryResults.getDescribeResultMap();
		} else {
			return null;
		}
	}
	
	/**
	 * Keeps the whole MultiFetchQueryResults instead of unwrapping its map; returnNodes defaults
	 * to false.
	 */
	public static MultiFetchQueryResults fetchResults(MultiFetchUtil.MultiFetchSettings settings, IRequirementsRepository repo, RestMethodObject restMethodObject) throws IOException {
		return fetchResults(settings, repo, restMethodObject, false);
	}
	
	public static MultiFetchQueryResults fetchResults(MultiFetchUtil.MultiFetchSettings settings, IRequirementsRepository repo, RestMethodObject restMethodObject, 
			boolean returnNodes) throws IOException {
		String queryStr = constructQuery(settings);
		return fetch(queryStr, settings.getPageSize(), repo, restMethodObject, returnNodes);
	}

	public static MultiFetchQueryResults fetchNextPage(String pageUrl, IRequirementsRepository repo, RestMethodObject restMethodObject) {
		return fetchNextPage(pageUrl, repo, restMethodObject, false);
	}
	
	/**
	 * Issues a GET on a page URL from an earlier result. If performGet throws, the IOException is
	 * printed and null is returned.
	 */
	public static MultiFetchQueryResults fetchNextPage(String pageUrl, IRequirementsRepository repo, RestMethodObject restMethodObject,
			boolean returnNodes) {
		
		RRCRestClient client = new RRCRestClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		RRCRestClient.RestResponse restResponse = null;
		
		try {
			restResponse = client.performGet(repo, pageUrl, requestHeaderAttributes);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// The response is recorded on restMethodObject before the status is checked, so callers
		// can read the status code even when null comes back.
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);		
		
		if (restResponse.getResponseCode() == 200) {
			InputStream inputStream = restResponse.getStream();
			
			MultiFetchQueryResultsParser qp = new MultiFetchQueryResultsParser(inputStream, returnNodes);
			
			return qp.getResults();
		}
		
		return null;
	}
	
	/**
	 * Parameters are joined with "&" in this order: search, query, namespaces, then mode,
	 * fConstraint and wConstraint. Example: search "abc", no query and namespaces {a, b} give
	 * "search=abc&namespaces=a, b&mode=...". Values are appended as given.
	 */
	private static String constructQuery(MultiFetchUtil.MultiFetchSettings settings) {
		// construct the boolean query string to send to front end
		StringBuffer queryStr = new StringBuffer("");
		String search = settings.getSearchString();
		String query = settings.getQuery();
		String[] namespaces = settings.getNamespaces();
		try {			
			if (search != null) {
				queryStr.append("search=" + search);
			}
			
			// query
			if (query != null) {
				// A separator is added only when something has already been written. Any earlier
				// parameter is at least "search=" long, so a length above 1 is enough to detect
				// it.
				if (queryStr.length() > 1) {
					queryStr.append("&");
				}
				queryStr.append("query=" + query);
			}
			
			// namespaces
			if (namespaces != null && namespaces.length > 0) {
				StringBuffer names = new StringBuffer();
				
				// include namespaces
				if (queryStr.length() > 1) {
					queryStr.append("&");
				}
				// Namespaces are joined with a comma and a space; for example {ns1, ns2} becomes
				// "ns1, ns2".
				for (String namespace : namespaces) {
					if (names.length() > 0) {
						names.append(", ");
					}
					names.append(namespace);
				}
				queryStr.append("namespaces=" + names.toString());
			}
		
			if (settings != null) {
				if (queryStr.length() > 1) {
					queryStr.append("&");
				}
				// These three parameters are always appended. If any getter returns null, the
				// resulting exception is caught below and printed, and the string built so far is
				// returned.
				queryStr.append("mode=" + settings.getMode().toString());
				queryStr.append("&fConstraint=" + settings.getFoldersConstraint().toString());
				queryStr.append("&wConstraint=" + settings.getWrapperResourcesConstraint().toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return queryStr.toString();
	}
	
	// perform the post to the front end
	private static MultiFetchQueryResults fetch(String encodedQueryString, int pageSize, IRequirementsRepository repo, RestMethodObject restMethodObject, boolean returnNodes) throws IOException {
		MultiFetchQueryResults queryResults = null;
		
		RRCRestClient.RestResponse restResponse = doFetch( encodedQueryString, pageSize, repo, restMethodObject);

		// Only a 200 body is parsed. Any other status leaves queryResults null, which both public
		// callers pass on.
		if (restResponse.getResponseCode() == 200) {
			InputStream inputStream = restResponse.getStream();				
			MultiFetchQueryResultsParser qp = new MultiFetchQueryResultsParser(inputStream, returnNodes);
			queryResults = qp.getResults();
		}
		
		return queryResults;
	}
	
	/**
	 * Sends the query string as UTF-8 bytes with the TextPlain MIME type. A pageSize of 50 adds
	 * size=50 through buildUrlQueryParameters, and a pageSize of 0 or less adds nothing. The
	 * response is recorded on restMethodObject before it is returned.
	 */
	private static RRCRestClient.RestResponse doFetch( String queryString, int pageSize, IRequirementsRepository repo, RestMethodObject restMethodObject) throws IOException {
	
		RRCRestClient client = new RRCRestClient();
		
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		
		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		if (pageSize > 0) {
			queryParams.put("size", new String[] { String.valueOf(pageSize) });
		}
		// No slash is inserted between the repository URL and "multi-fetch".
		String queryUrl = repo.getUrlString() + "multi-fetch" + RRCRestClientUtil.buildUrlQueryParameters(queryParams);
		
		InputStream content = null;
		try {
			content = new ByteArrayInputStream(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		RRCRestClient.RestResponse restResponse = client.performPost(repo, queryUrl, content, HttpContentTypes.TextPlain.getMimeType(), requestHeaderAttributes); 
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		return restResponse;
	}
}
