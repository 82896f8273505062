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

/**
 * Baseline operations: create and delete go to the repository's baselines URL, status reads go to
 * the JFS baselines URL through the proxy, and listing uses the query service.
 */
public class BaselineServiceClient extends BaseServiceClient {

	public static String BASELINE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static TimeZone BASELINE_TIME_ZONE = TimeZone.getTimeZone("UTC");

	/**
	 * Creates a baseline with the specified date and optional name and description.
	 * The date is rendered in UTC as an ISO8601 DATE literal
	 * @param projectUrl owning context used when none is set in the request headers
	 * @param dateTime date of the new baseline
	 * @param name of new baseline. Can be null
	 * @param description of new baseline. Can be null
	 * @param repository IRequirementsRepository for the requirements repository
	 * @param restMethodObject RestMethodObject wrapper object for the request and response headers
	 */
	public static void createBaseline(
			String projectUrl, 
			Date dateTime, 
			String name, 
			String description,  
			IRequirementsRepository repository, 
			RestMethodObject restMethodObject) {

		try {

			Map<String, String[]> paramMap = new HashMap<String, String[]>();

			// Rendered in UTC with milliseconds and a literal Z, for example
			// 2010-03-04T05:06:07.008Z.
			String dateString = DateFormatUtil.format(BASELINE_DATE_FORMAT, dateTime, BASELINE_TIME_ZONE);
			paramMap.put("date", new String[] { dateString });
			if (name !=null) 
				paramMap.put("title", new String[] { name });
			if (description !=null) 
				paramMap.put("description", new String[] { description });

			String baselinesUrl = repository.getUrlString() + "baselines" + RRCRestClientUtil.buildUrlQueryParameters(paramMap);

			RRCRestClient client = new RRCRestClient();
			// The owning context is added directly to the RestMethodObject's own header map, so it
			// stays set there after this call; an explicit header always wins, and with no map the
			// POST is sent without any headers.
			Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();
			if (requestHeaderAttributes != null) {
				String owningContext = requestHeaderAttributes.get("net.galbenia.jfs.owning-context");
				if (owningContext == null) {
					requestHeaderAttributes.put("net.galbenia.jfs.owning-context", projectUrl);
				}
			}


			RRCRestClient.RestResponse restResponse = client.performPost(repository, baselinesUrl, new ByteArrayInputStream(new byte[0]),
					HttpContentTypes.RdfXml.getMimeType(), requestHeaderAttributes);

			updateRestMethodObjectWithResponse(restMethodObject, restResponse);			

		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/** 
	 * Deletes the baseline identified by @param baselineUrl
	 * @param baselineUrl
	 * @param repository
	 * @param restMethodObject
	 */
	public static void deleteBaseline(
			String baselineUrl,
			IRequirementsRepository repository, 
			RestMethodObject restMethodObject) {

		try {
			Map<String, String[]> paramMap = new HashMap<String, String[]>();
			paramMap.put("baseline", new String[] { baselineUrl });

			// The baseline parameter is already set unconditionally above, so a null baselineUrl
			// is still placed in the parameter map.
			if ( baselineUrl != null) {
				paramMap.put("baseline", new String[] { baselineUrl });
			}
			String baselinesUrl = repository.getUrlString() + "baselines" + RRCRestClientUtil.buildUrlQueryParameters(paramMap);

			RRCRestClient client = new RRCRestClient();
			Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();

			RRCRestClient.RestResponse restResponse = client.performDelete(repository, baselinesUrl, requestHeaderAttributes);
			updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		} catch( Exception e) {
			e.printStackTrace();
		} 

	}
	/**
	 * Retrieves the status of all JFS baselines from the repository
	 * @param repository
	 * @param restMethodObject
	 * @return the requested status as an input stream
	 * @throws Exception
	 */
	public static InputStream retrieveBaselineStatus(
			Repository repository, 
			RestMethodObject restMethodObject) 
					throws Exception {

		Map<String, String> requestHeaderAttributes = restMethodObject.getRequestHeaderAttributes();

		RRCRestClient client = new RRCRestClient();

		// The JFS URL is appended directly to the proxy URL string, so the proxy URL must end in a
		// form that accepts a full URL after it.
		String url = repository.getJfsRepository().getUrlString() + "/" + "baselines";
		String proxyUrl = repository.getProxyUrl();
		RRCRestClient.RestResponse restResponse = client.performGet(repository, proxyUrl + url, requestHeaderAttributes);
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);

		return restResponse.getStream();
	}

	/**
	 * Retrieve the compact rendering of a JFS baseline url
	 * @param repository
	 * @param restMethodObject
	 * @param jfsBaselineUrl
	 * @return the resource stream from which the XML data can be obtained
	 * @throws Exception 
	 */
	public static InputStream retrieveBaselineCompactRendering(
			Repository repository, 
			RestMethodObject restMethodObject,
			String jfsBaselineUrl) throws Exception {

		Map<String, String> requestHeaderAttributes = restMethodObject
				.getRequestHeaderAttributes();
		// The Accept header is put into the RestMethodObject's own map, so it remains set for
		// later requests that reuse the same object.
		restMethodObject.getRequestHeaderAttributes().put(
				"Accept",
				HttpContentTypes.JazzCompactRendering.getMimeType());

		RRCRestClient client = new RRCRestClient();
		String url = toFrontUrl(repository, jfsBaselineUrl);
		RRCRestClient.RestResponse restResponse = client.performGet(repository, url, requestHeaderAttributes);

		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		return restResponse.getStream();
	}

	/**
	 * Only URLs under the JFS baselines prefix are mapped, keeping the trailing id; for example,
	 * prefix J/baselines/ with X/ as the repository URL turns J/baselines/42 into X/baselines/42.
	 * Anything else throws.
	 */
	public static String toFrontUrl(Repository repository, String jfsBaselineUrl) throws Exception {
		String jfsPrefix = repository.getJfsRepository().getUrlString() + "/" + "baselines" + "/";

		if (jfsBaselineUrl.startsWith(jfsPrefix)) {
			String id = jfsBaselineUrl.substring(jfsPrefix.length());
			return repository.getUrlString() +  "baselines" + "/" + id;
		} else {
			throw new Exception("Invalid JFS baseline url: " + jfsBaselineUrl);
		}

	}
	/**
	 * Queries the repository for baselines
	 * @param projectUrl
	 * @param repository
	 * @param restMethodObject
	 * @return list of baselines
	 * @throws Exception
	 */
	public static QueryResults queryForBaselines(
			String projectUrl,
			IRequirementsRepository repository, 
			RestMethodObject restMethodObject) 
					throws Exception {

		// projectUrl is placed between angle brackets without escaping, so it must not contain a
		// ">" character.
		String queryString =  "type=<http://galbenia.net/xmlns/foundation/1.0/Baseline> and resourceContext=<" + projectUrl + ">";
		String[] bindings = new String[] {"dc:title", "OPTIONAL dc:description", "dc:issued", "jazz:resourceContextId"};
		return QueryServiceClient.query(queryString, bindings, null, repository, restMethodObject);

	}

}
