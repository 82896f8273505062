/*
 * Fetches review lists and participant results from the repository's reviews endpoint and parses
 * the RDF replies into Jena models that carry the reviews namespace prefix. getReviews hands its
 * optional filters to getReviewsInternal, which builds the query string and performs the GET. Both
 * results lookups build a URL and share getParticipantResultsInternal. Every public path validates
 * the repository and RestMethodObject, applies its headers, and copies the response back into it.
 * A reply other than 200 yields an empty model, so callers read the status from the
 * RestMethodObject.
 */
package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.reviews.ReviewStatus;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class ReviewServiceClient extends BaseJenaServiceClient{
	/**
	 * Adds the reviews prefix to the base model, so the parsed models and their output can use
	 * that short prefix.
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = BaseJenaServiceClient.initialiseRRMModel();
		PrefixMapping RRMReviewsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMReviews.getPrefix(), XmlNamespaces.RRMReviews.getURL());
		rrmModel.setNsPrefixes(RRMReviewsPrefixMapping);
		return rrmModel;
	}
	
	public static Model getReviews(IRequirementsRepository repository, RestMethodObject rmo, String participantUrl, 
			String creatorUrl, ReviewStatus[] states, String resourceUrl) throws IOException, SAXException {
		RestResponse restResponse = getReviewsInternal(repository, rmo, participantUrl, creatorUrl, states, resourceUrl);
		Model reviewModel = initialiseRRMModel();
		// Only a 200 body is parsed; any other status returns the empty, prefixed model.
		if (200 == restResponse.getResponseCode()) {
			InputStream reviewStream = restResponse.getStream();
			String responseContent = StreamUtil.inputStreamToString(reviewStream);
			// RDF/XML recognises the datatype attribute only in the rdf namespace, so this rewrite
			// lets typed literals parse. The pattern has no regex metacharacters, so it matches
			// literally.
			responseContent = responseContent.replaceAll("xsd:datatype", "rdf:datatype");
			ByteArrayInputStream adaptedReviewStream = new ByteArrayInputStream(responseContent.getBytes(CharSet.Utf8.toString()));
			// A null base URI means relative references in the body are not resolved against any
			// address.
			reviewModel.read(adaptedReviewStream, null, null);
		}
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return reviewModel;
	}
	
	public static Model getPaticipantResultsByReview(String reviewUrl, IRequirementsRepository repository, 
			RestMethodObject rmo) throws IOException, SAXException {
		String resultsByReviewUrl = reviewUrl + "/results";
		return getParticipantResultsInternal(resultsByReviewUrl, repository, rmo);
	}
	
	public static Model getPaticipantResultsByUser(String userUrl, IRequirementsRepository repository, 
			RestMethodObject rmo) throws IOException {
		// The user URL is inserted without URL encoding.
		String resultsByUserUrl = repository.getUrlString() + "reviews" + "/results"
			+ "?" + "userId" + "=" + userUrl;
		return getParticipantResultsInternal(resultsByUserUrl, repository, rmo);
	}
	
	private static Model getParticipantResultsInternal(String resultsUrl, IRequirementsRepository repository, 
			RestMethodObject rmo) throws IOException {
		validateStandardParamters(repository, rmo);
		Model resultModel = initialiseRRMModel();
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		RestResponse restResponse = client.performGet(repository, resultsUrl, requestHeaderAttributes);
		if (200 == restResponse.getResponseCode()) {
			InputStream reviewStream = restResponse.getStream();
			// The request URL serves as the base, so relative URIs in the reply resolve against
			// it.
			resultModel.read(reviewStream, resultsUrl, null);
		}
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return resultModel;
	}
	
	private static RestResponse getReviewsInternal(IRequirementsRepository repository, RestMethodObject rmo, String participantUrl,
			String creatorUrl, ReviewStatus[] states, String resourceUrl) throws MalformedURLException, IOException {
		validateStandardParamters(repository, rmo);
		String reviewsUrl = repository.getUrlString() + "reviews";
		List<String> params = new ArrayList<String>();
		// Each filter is optional, and a null one adds no parameter. State values are encoded, and
		// each state adds its own repeated parameter.
		if (participantUrl != null) {
			params.add("uesrId"+"="+URLEncoder.encode(participantUrl));
		}
		if (creatorUrl != null) {
			params.add("creator"+"="+URLEncoder.encode(creatorUrl));
		}
		if (states != null) {
			for (ReviewStatus state : states) {
				params.add("state"+"="+URLEncoder.encode(state.getText()));
			}
		}
		if (resourceUrl != null) {
			URL resourceURL = new URL(resourceUrl);
			// Protocol, authority and path are kept, and the query and fragment are dropped. For a
			// query of "revision=5&view=a", only revision=5 is forwarded as a separate parameter.
			String resource = resourceURL.getProtocol() + "://" + resourceURL.getAuthority() + resourceURL.getPath();
			params.add("resource"+"="+resource);
			Map<String, String> queryKeyValues = getQueryParamMap(resourceURL.getQuery());
			String revision = queryKeyValues.get("revision");
			if (revision != null) {
				params.add("revision"+"="+revision);
			}
		}
		StringBuilder urlBuilder = new StringBuilder(reviewsUrl);
		// Each parameter is followed by '&', so a non-empty query ends with one.
		if (params.size() > 0) {
			urlBuilder.append("?");
			for (String param : params) {
				urlBuilder.append(param + "&");
			}
		}
		reviewsUrl = urlBuilder.toString();
		RRCRestClient client = new RRCRestClient();
		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
		return client.performGet(repository, reviewsUrl, requestHeaderAttributes);
	}

	/**
	 * Splits on '&' and then '='. A null query gives an empty map, values stay undecoded, and a
	 * repeated key keeps its last value. For example, "revision=5&view=a" gives {revision=5,
	 * view=a}.
	 */
	private static Map<String, String> getQueryParamMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		String [] quearyKeyValues = query.split("&");
		for (String quearyKeyValue : quearyKeyValues) {
			String name = quearyKeyValue.split("=")[0];
			String value = quearyKeyValue.split("=")[1];
			map.put(name, value);
		}
		return map;
	}
}
