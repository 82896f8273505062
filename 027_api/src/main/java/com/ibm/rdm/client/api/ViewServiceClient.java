package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.rql.expr.Params;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use ViewServiceClient to execute and manage views.
 */
@SuppressWarnings("nls")
public class ViewServiceClient extends BaseServiceClient  {	
	/**
	 * One client instance is shared by every static method of this class.
	 */
	private static RRCRestClient client = new RRCRestClient(false);
	
	/**
	 * Always true and never changed here, so every execute prints the view, its timing and the
	 * full result to standard output.
	 */
	private static boolean DEBUG = true;
	
	/**
	 * Execute the provided view
	 * @param repository -- the repository to use when executing the view
	 * @param rmo
	 * @param contentType -- expected mime type for the payload that contains the view definition
	 * @param view -- view definition
	 * @return query results
	 * @throws Exception
	 */
	public static QueryResults execute(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view) throws Exception {
		return execute(repository, rmo, contentType, view, null, null);
	}

	/**
	 * Execute the provided view
	 * @param repository -- the repository to use when executing the view
	 * @param rmo
	 * @param contentType -- expected mime type for the payload that contains the view definition
	 * @param view -- view definition
	 * @param baseline -- baseline to execute the view against
	 * @return query results
	 * @throws Exception
	 */
	public static QueryResults execute(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view, String baseline) throws Exception {
		return execute(repository, rmo, contentType, view, null, baseline);
	}

	/**
	 * Execute the provided view
	 * @param repository -- the repository to use when executing the view
	 * @param rmo
	 * @param contentType -- expected mime type for the payload that contains the view definition
	 * @param view -- view definition
	 * @param id -- id of the view
	 * @param baseline -- baseline to execute the view against
	 * @return query results
	 * @throws Exception
	 */
	public static QueryResults execute(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view, String id, String baseline) throws Exception {
		if (DEBUG) {
			debug("--------------- Execute View START -----------------------");
			debug(view);
			debug("--------------- Execute View END -------------------------");
		}
		
		long t1 = System.currentTimeMillis();
		// Posts with execute=true; a non-null id targets views/{id} instead of the collection.
		RRCRestClient.RestResponse response = post(repository, rmo, contentType, view, true, id, baseline);
		
		if (DEBUG) {
			long latency = System.currentTimeMillis() - t1;
			debug("View execution took: " + latency + "ms");
		}
		
		// 206 counts as success but marks the results as partial; any other code throws instead of
		// returning.
		if (response.getResponseCode() == 200 || response.getResponseCode() == 206){
			InputStream responseStream = response.getStream();
			
			if (DEBUG) {
				// The stream can be read only once, so the debug path copies it to bytes and
				// re-wraps them for the parser below.
				byte[] bytes = StreamUtil.toBytes(responseStream);
				// Decoded with the platform default charset, for logging only.
				String resultText = new String(bytes);
				debug("--------------- View Execution Result START -----------------------");
				debug(resultText);
				debug("--------------- View Execution Result END -------------------------");
				
				responseStream = new ByteArrayInputStream(bytes);
			}
			
			QueryResultsParser queryResultsParser = new QueryResultsParser(responseStream);
			QueryResults queryResults = queryResultsParser.getQueryResults();
			queryResults.setPartialResult(response.getResponseCode() == 206);
			// The status text is kept as the reason on both full and partial results.
			queryResults.setReason(response.getStatusText());
			
			return queryResults;
		} else {
			String statusText = response.getStatusText();
			int code = response.getResponseCode();
			throw new RuntimeException("Failed to execute view: " + code + " " + statusText);	
		}
	}
	
	/**
	 * Save the provided view to the repository.
     * @param repository -- the repository to use when executing the view
     * @param rmo
     * @param contentType -- expected mime type for the payload that contains the view definition
     * @param view -- view definition
     * @return the response
	 * @throws Exception 
	 */
	public static RRCRestClient.RestResponse post(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view) throws Exception {
		// Plain save: no execute flag, no id, so the view is posted to the views collection.
		return post(repository, rmo,  contentType, view, false, null, null);
	}

	/**
     * Save the provided view to the repository.
     * @param repository -- the repository to use when executing the view
     * @param rmo
     * @param contentType -- expected mime type for the payload that contains the view definition
     * @param view -- view definition
     * @param baseline -- baseline to use
     * @return the response
	 * @throws Exception 
	 */
	public static RRCRestClient.RestResponse post(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view, String baseline) throws Exception {
		return post(repository, rmo,  contentType, view, false, null, baseline);
	}

	/**
     * Save the provided view to the repository.
     * @param repository -- the repository to use when executing the view
     * @param rmo
     * @param contentType -- expected mime type for the payload that contains the view definition
     * @param view -- view definition
     * @param execute -- whether to execute the view ?execute=true parameter
     * @param baseline -- baseline to use
     * @return the response
	 * @throws Exception 
	 */
	private static RRCRestClient.RestResponse post(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view, boolean execute, String baseline) throws Exception {
		return post(repository, rmo, contentType, view, execute, null, baseline);
	}

	/**
     * Save the provided view to the repository.
     * @param repository -- the repository to use when executing the view
     * @param rmo
     * @param contentType -- expected mime type for the payload that contains the view definition
     * @param view -- view definition
     * @param execute -- whether to execute the view ?execute=true parameter
     * @param id -- id of the view
     * @param baseline -- baseline to use
     * @return the response
	 * @throws Exception 
	 */
	private static RRCRestClient.RestResponse post(IRequirementsRepository repository, RestMethodObject rmo, String contentType, String view, boolean execute, String id, String baseline) throws Exception {
		// The repository URL string must end with a slash for "views" to form a valid path.
		String url = repository.getUrlString() + "views";
		if(id!=null){
			url+="/"+id;
		}
		// With execute false and a null baseline the URL is left without a query string.
		url = addParams(url, null, execute, baseline);

		// Encoded with the platform default charset, and Content-Length is the byte count, not the
		// character count; e.g. "é" is 2 bytes in UTF-8.
		byte[] contents = view.getBytes();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length));
		
		applyHeaders(rmo, requestHeaderAttributes);
		
		RRCRestClient.RestResponse response = client.performPost(repository, url, inputStream, contentType, requestHeaderAttributes);
		
		Map<String, String> responseHeaderAttributes = response.getResponseHeaders();
		// Location and ETag are read but not used; callers read them from the returned response.
		String location = responseHeaderAttributes.get("Location");
		String etag = responseHeaderAttributes.get("ETag");		
		updateRestMethodObjectWithResponse(rmo, response);
		
		return response;
	}

	public static RRCRestClient.RestResponse put(IRequirementsRepository repository, RestMethodObject rmo, String url, String contentType, String view) throws Exception {
		// Content-Length comes from the default-charset bytes, matching the body that is actually
		// sent.
		byte[] contents = view.getBytes();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length));
		
		applyHeaders(rmo, requestHeaderAttributes);
		
		ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);
		RRCRestClient.RestResponse response = client.performPut(repository, url, inputStream, contentType, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);	
		return response;
	}
	
	
	public static RRCRestClient.RestResponse get(IRequirementsRepository repository, RestMethodObject rmo, String acceptedContentType, String url) throws Exception {
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		// With a null type no Accept header is set and the server's default representation comes
		// back.
		if(acceptedContentType!=null){
			requestHeaderAttributes.put("Accept", acceptedContentType);
		}
		applyHeaders(rmo, requestHeaderAttributes);
		
		RRCRestClient.RestResponse response = client.performGet(repository, url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);	
		return response;
	}
	
	
	public static RRCRestClient.RestResponse delete(IRequirementsRepository repository, RestMethodObject rmo, String url) throws Exception {
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		RRCRestClient.RestResponse response = client.performDelete(repository, url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);	
		return response;
	}
	
	public static RRCRestClient.RestResponse head(IRequirementsRepository repository, RestMethodObject rmo, String url) throws Exception {
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		RRCRestClient.RestResponse response = client.performHead(repository, url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);	
		return response;
	}
	
	/**
	 * Call the view service using the generic query functionality
	 * 
	 * @param repository
	 * @param rmo
	 * @param scope -- scope to do the query over
	 * @param creator -- creator filter (null to do no filtering by creator)
	 */
	public static RRCRestClient.RestResponse query(IRequirementsRepository repository, RestMethodObject rmo, String scope, String creator) throws Exception{
		return query(repository, rmo, scope, creator, null);
	}
	
	/**
	 * Call the view service using the generic query functionality
	 * 
	 * @param repository
	 * @param rmo
	 * @param scope -- scope to do the query over
	 * @param creator -- creator filter (null to do no filtering by creator)
	 * @param baseline -- baseline to do the query over	
	 */
	public static RRCRestClient.RestResponse query(IRequirementsRepository repository, RestMethodObject rmo, String scope, String creator, String baseline) throws Exception{
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		
		// "query=true&" is already appended, so a URL with no filters ends in a bare "&"; the loop
		// below only puts "&" between parameters.
		StringBuffer url = new StringBuffer(repository.getUrlString() + "views" +"?query=true&");

		List<String> params = new ArrayList<String>();
		if (baseline != null)
		{
			// Parameters are UTF-8 URL-encoded, e.g. a scope "a b" is sent as "scope=a+b".
			params.add("baseline=" + URLEncoder.encode(baseline, "UTF-8"));
		}

		if (scope != null){
			params.add("scope=" + URLEncoder.encode(scope, "UTF-8"));

		}
		
		if(creator != null){
			params.add("creator=" + URLEncoder.encode(creator, "UTF-8"));
		}
		
		int i = 0;
		for (String param : params) {
			if (i++ != 0) {
				url.append("&");
			}
			url.append(param);
		}
		
		RRCRestClient.RestResponse response = client.performGet(repository, url.toString(), requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo, response);	
		return response;
	}
	
	/**
	 * Builds "?first&second..." in the order execute, baseline, params; unlike query(), baseline
	 * is appended without URL encoding.
	 */
	private static String addParams(String url, Params params, boolean execute, String baseline) {			
		List<String> queryParams = new ArrayList<String>();

		if (execute) {
			queryParams.add("execute=true");
		}
		if (baseline != null) {
			queryParams.add("baseline=" + baseline);
		}
		if(params!=null){
			queryParams.add(params.toString());
		}
		
		StringBuilder sb = new StringBuilder(url);
		
		if (queryParams.size() > 0) {
			int i = 0;
			for (String queryParam : queryParams) {
				// The first parameter gets "?" and the rest "&", e.g.
				// "views?execute=true&baseline=b1".
				if (i++ == 0) {
					sb.append("?");
				} else {
					sb.append("&");
				}
				sb.append(queryParam);		
			}
		}
	
		return sb.toString();
	}

	private static void debug(String msg) {
		System.out.println(msg);
	}

}
