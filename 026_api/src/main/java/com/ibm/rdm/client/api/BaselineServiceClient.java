/*
 * Sends requests to a repository's baselines endpoint to create, delete and list baselines, and
 * runs a query for the baseline resources of a project. Each request method builds its URL, makes
 * a new RRCRestClient, takes request headers from the given RestMethodObject and passes the
 * response to updateRestMethodObjectWithResponse, so callers read the outcome from that object.
 * createBaseline and deleteBaseline catch and print every exception, while retrieveBaselineStatus
 * and queryForBaselines let exceptions reach the caller.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class BaselineServiceClient extends BaseServiceClient {
	
	/**
	 * Millisecond-precision pattern with a literal 'Z' suffix; it is used together with the UTC
	 * zone below, so that suffix matches the zone the date is actually written in.
	 */
	public static String BASELINE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //$NON-NLS-1$
	public static TimeZone BASELINE_TIME_ZONE = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
	
	
	/**
	 * Every input travels in the query string; the POST body is empty. A null name or description
	 * is left out of the request.
	 */
	public static void createBaseline(String projectUrl, Date dateTime, String name, String description, IRequirementsRepository currentRepository, RestMethodObject restMethodObject) {
		
		try {

			// Setup the parameters for the URL request
			Map<String, String[]> paramMap = new HashMap<String, String[]>();
			
			String dateString = DateFormatUtil.format(BASELINE_DATE_FORMAT, dateTime, BASELINE_TIME_ZONE);
			paramMap.put("date", new String[] { dateString }); //$NON-NLS-1$
		
			if( name != null ) {
				paramMap.put("title", new String[] { name }); //$NON-NLS-1$
			}
			
			if( description != null ) {
				paramMap.put("description", new String[] { description }); //$NON-NLS-1$
			}

			
			// No separator is inserted before "baselines" here, so the repository URL string has
			// to end with one; retrieveBaselineStatus adds "/" itself.
			String baselinesUrl = currentRepository.getUrlString() + "baselines" + RRCRestClientUtil.buildUrlQueryParameters(paramMap); //$NON-NLS-1$
			
			RRCRestClient client = new RRCRestClient();
			
			Map<String, String> requestHeaderAttributes =  restMethodObject.getRequestHeaderAttributes();
			
			// The owning-context header is set to the project URL only when a header map exists
			// and has no value for it yet. It is put into the map returned by
			// getRequestHeaderAttributes. With a null map, the request goes out without this
			// header.
			if(requestHeaderAttributes != null && requestHeaderAttributes.get("net.galbenia.jfs.owning-context") == null ) //$NON-NLS-1$
				requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projectUrl); //$NON-NLS-1$

			// An empty body is posted under the RDF/XML content type.
			RRCRestClient.RestResponse restResponse = client.performPost(currentRepository, baselinesUrl, new ByteArrayInputStream(new byte[0]), HttpContentTypes.RdfXml.getMimeType(), requestHeaderAttributes);

			updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		} 
		
		catch(Exception ex) {
			// If a failure happens before updateRestMethodObjectWithResponse runs,
			// restMethodObject keeps no response from this call, and nothing is thrown to the
			// caller.
			ex.printStackTrace();
		}
	}
	
	public static void deleteBaseline(String baselineUrl, IRequirementsRepository currentRepository, RestMethodObject restMethodObject) {
		
		try {

			// Setup the parameters for the URL request
			Map<String, String[]> paramMap = new HashMap<String, String[]>();
					
			// The baseline to delete is named by a "baseline" query parameter on the same
			// endpoint, not by a DELETE on the baseline's own URL.
			paramMap.put("baseline", new String[] { baselineUrl }); //$NON-NLS-1$
		
			if( baselineUrl != null ) {
				paramMap.put("baseline", new String[] { baselineUrl }); //$NON-NLS-1$
			}
			
			String baselinesUrl = currentRepository.getUrlString() + "baselines" + RRCRestClientUtil.buildUrlQueryParameters(paramMap); //$NON-NLS-1$
			
			RRCRestClient client = new RRCRestClient();

			Map<String, String> requestHeaderAttributes =  restMethodObject.getRequestHeaderAttributes();
			
			RRCRestClient.RestResponse restResponse = client.performDelete(currentRepository, baselinesUrl, requestHeaderAttributes);

			updateRestMethodObjectWithResponse(restMethodObject, restResponse);
			
		} 
		
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
		
	public static InputStream retrieveBaselineStatus(Repository jazzRepository, RestMethodObject restMethodObject) throws Exception {
		Map<String, String> requestHeaderAttributes =  restMethodObject.getRequestHeaderAttributes();
		RRCRestClient client = new RRCRestClient();
		// Both the URL and the request target the repository returned by getJfsRepository, not
		// jazzRepository itself.
		String url = jazzRepository.getJfsRepository().getUrlString() + "/" + "baselines" ; //$NON-NLS-1$ //$NON-NLS-2$
		RRCRestClient.RestResponse restResponse = client.performGet(jazzRepository.getJfsRepository(), url, requestHeaderAttributes );
		
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		
		// The caller gets the raw response stream to read and close.
		return restResponse.getStream();
	}	
	
	public static QueryResults queryForBaselines(String projectUrl, IRequirementsRepository currentRepository, RestMethodObject restMethodObject) throws Exception {
		// projectUrl is placed between angle brackets without escaping, so it has to be a plain
		// URL.
		String queryString = "type=<http://galbenia.net/xmlns/foundation/1.0/Baseline>" + 
							 " and resourceContext=<" + projectUrl + ">";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	    // The description is marked OPTIONAL so that baselines without one still match, while
	    // title, issued date and context id are required.
	    QueryResults queryResults = QueryServiceClient.query(queryString, new String[]{"dc:title", "OPTIONAL dc:description", "dc:issued", "jazz:resourceContextId"}, null, currentRepository, restMethodObject); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		return queryResults;
	}
	
}
