/*
 * Fetches review lists and participant results from the repository with GET requests and returns
 * them as Jena models carrying the RRMReviews prefix. Both getReviews overloads build a filtered
 * URL in getReviewsInternal, and makeReviewModel then parses the reply after rewriting
 * xsd:datatype to rdf:datatype. The two participant-result methods build their own URL and share
 * getParticipantResultsInternal. On a normal return each path copies the response into the
 * caller's RestMethodObject, and a non-200 reply gives an empty model rather than an exception.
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

public class ReviewServiceClient extends BaseJenaServiceClient {

	/*
	 * Returns an empty RRM model with the RRMReviews namespace prefix added
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = BaseJenaServiceClient.initialiseRRMModel();
		// setNsPrefix returns the model's own prefix mapping, so setNsPrefixes hands the model the
		// prefixes it already has.
		PrefixMapping RRMReviewsPrefixMapping = rrmModel.setNsPrefix( XmlNamespaces.RRMReviews.getPrefix(), XmlNamespaces.RRMReviews.getURL() );		
		rrmModel.setNsPrefixes( RRMReviewsPrefixMapping );
		return rrmModel;
	}

	
	public static Model getReviews ( IRequirementsRepository repository, RestMethodObject rmo, String participantUrl, String creatorUrl, 
		ReviewStatus[] states, String resourceUrl ) throws IOException, SAXException {
		
		// namedQuery is passed as null, so only participant, creator, state and resource filters
		// can reach the URL.
		RestResponse restResponse =	getReviewsInternal ( repository, rmo, participantUrl, creatorUrl, states, resourceUrl, null );
		
		try {
			return makeReviewModel(restResponse, rmo);
		} catch ( Exception e ) {
			// Parse failures are wrapped unchecked, so callers see RuntimeException for that
			// stage, not the declared IOException or SAXException.
			throw new RuntimeException ( e );
		}
	}

	public static Model getReviews ( IRequirementsRepository repository, RestMethodObject rmo, String participantUrl, String creatorUrl, String namedQuery ) throws IOException, SAXException {
		
		// states and resourceUrl are null here, so the URL can hold only namedQuery, participant
		// and creator parameters.
		RestResponse restResponse =	getReviewsInternal ( repository, rmo, participantUrl, creatorUrl, null, null, namedQuery );
		
		try {
			return makeReviewModel(restResponse, rmo);
		} catch ( Exception e ) {
			throw new RuntimeException ( e );
		}
	}

	
	
	private static Model makeReviewModel(RestResponse restResponse, RestMethodObject rmo) throws Exception {
		Model reviewModel = initialiseRRMModel();
		// Only exactly 200 is parsed; a 204 or 304, for example, returns the empty prefixed model.
		if ( 200 == restResponse.getResponseCode() ) {
			InputStream reviewStream = restResponse.getStream();

			// normalise xsd:datatype attributes to rdf:datatype before parsing
			String responseContent = StreamUtil.inputStreamToString(reviewStream);
			// Every match anywhere in the body is rewritten, literal text included, before Jena
			// sees it.
			responseContent = responseContent.replaceAll("xsd:datatype","rdf:datatype");
			ByteArrayInputStream adaptedReviewStream = new ByteArrayInputStream(responseContent.getBytes(CharSet.Utf8.toString()));		
			
			// With a null base and language, relative references in the reply are not resolved
			// against any review address.
			reviewModel.read(adaptedReviewStream, null, null );
		}
		
		// If reading throws, this line is skipped and rmo keeps no record of the response.
		updateRestMethodObjectWithResponse(rmo, restResponse);
		return reviewModel;
	}

	public static Model getPaticipantResultsByReview ( String reviewUrl, IRequirementsRepository repository, RestMethodObject rmo ) throws IOException, SAXException {

		// The review URL is used as given, so for reviews/5 the request goes to reviews/5/results.
		String resultsByReviewUrl = reviewUrl + "/results";

		return getParticipantResultsInternal(resultsByReviewUrl, repository, rmo);
	}

	public static Model getPaticipantResultsByUser ( String userUrl, IRequirementsRepository repository, RestMethodObject rmo ) throws IOException {

		// userUrl is appended as given, without the URLEncoder step that getReviewsInternal
		// applies to its values.
		String resultsByUserUrl = repository.getUrlString() + "reviews/results" + "?" +
			"userId" + "=" + userUrl;

		return getParticipantResultsInternal(resultsByUserUrl, repository, rmo);
	}

	
	private static Model getParticipantResultsInternal(String resultsUrl, IRequirementsRepository repository, RestMethodObject rmo ) throws IOException {

        // Parameter checks run before any model or request is built.
        validateStandardParamters ( repository, rmo );
		
		Model resultModel = initialiseRRMModel();

		//Call server 
		RRCRestClient client = new RRCRestClient();

		Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
		// The header map starts empty and goes to applyHeaders with rmo before the GET.
		applyHeaders(rmo, requestHeaderAttributes);
        RestResponse restResponse = client.performGet(repository, resultsUrl, requestHeaderAttributes);
        
		if ( 200 == restResponse.getResponseCode() ) {
			InputStream reviewStream = restResponse.getStream();
			
			// resultsUrl is the base, so relative references in the reply resolve against the
			// results address.
			resultModel.read(reviewStream, resultsUrl, null );
		}

        // The response is recorded whatever its status, after any parsing.
        updateRestMethodObjectWithResponse(rmo, restResponse);

		return resultModel;
	}

	private static RestResponse getReviewsInternal ( IRequirementsRepository repository, RestMethodObject rmo, String participantUrl, String creatorUrl, 
			ReviewStatus[] states, String resourceUrl, String namedQuery ) throws MalformedURLException, IOException {
		validateStandardParamters ( repository, rmo );
		
		String reviewsUrl = repository.getUrlString() + "reviews";

		List<String> params = new ArrayList<String>();
		
		//check if namedQuery has been set
		if (namedQuery != null) {
			// Parameters are added in a fixed order: namedQuery, uesrId, creator, each state,
			// resource, then revision.
			params.add("namedQuery=" + URLEncoder.encode(namedQuery));
		}

		//check if participantUrl has been set
		if (participantUrl != null) {
			params.add("uesrId=" + URLEncoder.encode(participantUrl));
		}

		//check if creatorUrl has been set
		if (creatorUrl != null) {
			params.add("creator=" + URLEncoder.encode(creatorUrl));
		}
		
		//check if any states have been set
		if (states != null) {
			// Each status adds its own pair, so two states give state=a&state=b, and an empty
			// array adds none.
			for(ReviewStatus state : states) {
				params.add("state=" + URLEncoder.encode(state.getText()));
			}
		}

		//check if resourceUrl has been set
		if (resourceUrl != null) {
			// A malformed resource URL throws here, before any request is sent.
			URL resourceURL = new URL(resourceUrl);

			//get resource url without query params
			String resource = resourceURL.getProtocol() + "://" + resourceURL.getAuthority() + resourceURL.getPath();
			// The query and fragment are dropped, and this value is not encoded, unlike the values
			// above.
			params.add("resource=" + resource);

			//revision is taken from the resource URL's query params
			Map<String,String> queryKeyValues = getQueryParamMap(resourceURL.getQuery());
			// The revision keeps its encoded form from the resource's query string.
			String revision = queryKeyValues.get("revision");
			if (revision != null) {
				params.add("revision=" + revision);
			}
		}

		//append query string to url
		StringBuilder urlBuilder = new StringBuilder(reviewsUrl);
		if (params.size() > 0) {
			urlBuilder.append("?");
			for (String param: params) {
				// Every parameter is followed by an ampersand, so namedQuery a and creator b give
				// reviews?namedQuery=a&creator=b&. With no parameters the URL stays bare.
				urlBuilder.append(param + "&");
			}
		}
		reviewsUrl = urlBuilder.toString();

		//Call server 
		RRCRestClient client = new RRCRestClient();

		Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(rmo, requestHeaderAttributes);
        // The response is returned unparsed; makeReviewModel checks its status.
        return client.performGet(repository, reviewsUrl, requestHeaderAttributes);
	}

	/**
	 * Splits a query string into its name/value pairs.
	 * 
	 * @param query eg "revision=http%3A%2F%2Frm.example%2Frrm%2Frequirements%2F1%2Fversions%2F2&name=value"
	 * @return map of properties where the key is the name eg "revision" and the value is the still encoded value
	 */
	private static Map<String, String> getQueryParamMap ( String query ) {
		Map<String, String> map = new HashMap<String, String>();
		
		// A URL with no query part gives an empty map, so a get for revision returns null.
		if ( query == null) {
			return map;
		}
		
		String[] params = query.split("&");  
		for (String param : params)  
		{  
		    String name = param.split("=")[0];  
		    String value = param.split("=")[1];  
		    // For a name that repeats, the later pair overwrites the earlier one.
		    map.put(name, value);  
		}  
		
		return map;
	}

}
