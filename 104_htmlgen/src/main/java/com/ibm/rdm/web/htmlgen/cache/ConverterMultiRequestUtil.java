package com.ibm.rdm.web.htmlgen.cache;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.client.api.HTTP;
import com.ibm.rdm.client.api.MultiRequestServiceClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Batches HEAD requests for many resources into one multi-request and reads status codes and
 * headers back from the RDF response.
 */
public class ConverterMultiRequestUtil {

	/**
	 * @param urls
	 * @return
	 */
	private static Model generateMultiHeadRequestModel(final Set<String> urls) {
		// Each URL becomes one request resource asking for HEAD with Accept set to *, so the
		// response describes the resource without fetching its body.
		final Model requestModel = RRMMultiRequest.initialiseRRMModel();

		for (final String url : urls) {
			final Resource resource = requestModel
					.createResource(url,
							RRMMultiRequest.multiRequestClass);
			resource.addProperty(RRMMultiRequest.httpMethod,
					HTTP.Method.HEAD.name());
			resource
					.addProperty(
							RRMMultiRequest.httpHeader,
							requestModel
									.createResource()
									.addProperty(
											RRMMultiRequest.httpHeadeName,
											"Accept")
									.addProperty(
											RRMMultiRequest.httpHeaderValue,
											"*"));
		}
		return requestModel;
	}

	/**
	 * @param repository
	 * @param urls
	 * @return Map with resource URL as key and HTTP Response as value
	 * @throws IOException
	 */
	public static Map<String, Resource> executeMultiHeadRequest(
			final Repository repository, final Set<String> urls)
			throws IOException {
		final Map<String, Resource> map = new HashMap<String, Resource>();
		// An empty set returns an empty map without any call to the server.
		if (!urls.isEmpty()) {
			final Model requestModel = generateMultiHeadRequestModel(urls);

			final RestMethodObject rmo = new RestMethodObject();
			final Model response = MultiRequestServiceClient.postMultiRequest(
					repository, rmo, requestModel);
			// Every requested URL is put in the map, keyed by the same string that was sent.
			for (final String url : urls) {
				final Resource resource = response.getResource(url);
				map.put(url, resource);
			}
			return map;
		}
		return map;
	}

	/**
	 * The same request for the given URLs, keyed by URL.
	 */
	public static Map<URL, Resource> executeMultiHeadRequest(
			final Repository repository, final URL[] urls)
			throws IOException {
		final Map<String, URL> byString = new LinkedHashMap<String, URL>();
		for (final URL url : urls) {
			byString.put(url.toString(), url);
		}
		final Map<URL, Resource> map = new HashMap<URL, Resource>();
		for (final Map.Entry<String, Resource> response : executeMultiHeadRequest(repository, byString.keySet()).entrySet()) {
			map.put(byString.get(response.getKey()), response.getValue());
		}
		return map;
	}

	/**
	 * @param httpResponse HTTP Response as a Resource
	 * @param headerName
	 * @return Header value for the given header, or null if it is not found
	 */
	private static String getHttpHeaderValue(
			final Resource httpResponse, final String headerName) {
		// Header names are compared case-sensitively; the first match wins.
		for (final StmtIterator headers = httpResponse.listProperties(RRMMultiRequest.httpHeader); headers
				.hasNext();) {
			final Statement header = headers.nextStatement();
			final Resource headerInfo = (Resource) header.getObject();

			// A header entry with no name property would throw here.
			if (headerInfo.getProperty(RRMMultiRequest.httpHeadeName)
					.getString().equals(headerName)) {
				return headerInfo.getProperty(RRMMultiRequest.httpHeaderValue)
						.getString();
			}
		}
		return null;
	}

	/**
	 * @param httpResponse HTTP Response as a Resource
	 * @return HTTP Response Code 
	 */
	private static int getHttpResponseCode(final Resource httpResponse) {
		// Throws if the response carries no status code property.
		return httpResponse.getProperty(RRMMultiRequest.statusCode).getInt();
	}

	/**
	 * @param responses
	 * @return Map of 'resource URL' and 'revision', or does not include the URL
	 *         if the revision was not found
	 */
	public static <K> Map<K, String> generateRevisionMap(
			final Map<K, Resource> responses) {
		// URLs whose response has no ETag header are left out, so the result may be smaller than
		// the input.
		final Map<K, String> map = new HashMap<K, String>();
		for (final Map.Entry<K, Resource> response : responses.entrySet()) {

			final String headerValue = getHttpHeaderValue(response.getValue(),
					"ETag");
			if (headerValue != null) {
				map.put(response.getKey(), headerValue); // TODO $FIXME Do not
															// store the entire
															// ETag, only the
															// RRM revision
			}
		}
		return map;
	}

	/**
	 * @param responses
	 * @return List of resource URLs that the current user does not have access to
	 */
	public static <K> List<K> generateUnauthorizedURLsList(
			final Map<K, Resource> responses) {
		// 403 Forbidden
		return generateURLList(responses, 403);
	}
	
	/**
	 * @param responses
	 * @return List of resource URLs that are deleted in the back-end repository
	 */
	public static <K> List<K> generateDeletedURLsList(
			final Map<K, Resource> responses) {
		// 410 Gone
		return generateURLList(responses, 410);
	}
	
	/**
	 * Output order follows the HashMap's iteration order, not the order of the request.
	 */
	private static <K> List<K> generateURLList(final Map<K, Resource> responses, final int responseCodeToCheck) {
		final List<K> list = new ArrayList<K>(responses.size());
		for (final Map.Entry<K, Resource> entry : responses.entrySet()) {
			final Resource response  = entry.getValue();
			final int responseCode = getHttpResponseCode(response);
			if (responseCode == responseCodeToCheck){
				list.add(entry.getKey());
			}
		}
		return list;	
	}
	
}
