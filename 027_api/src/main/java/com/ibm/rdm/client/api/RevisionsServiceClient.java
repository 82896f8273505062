/*
 * Fetches a resource's revision list with a GET to the repository's revisions address, passing the
 * resource URL unencoded as the url parameter and using rmo's own header map. getRevisionsAsStream
 * gives the body only for a 200 reply, otherwise null. getRevisions reads that stream into a
 * string and returns an empty string if reading throws.
 */
package com.ibm.rdm.client.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class RevisionsServiceClient extends BaseServiceClient {

	public static String getRevisions(String resourceURL, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		InputStream inputStream = getRevisionsAsStream(resourceURL, repository, restMethodObject);
		try {
			return inputStreamToString(inputStream);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	public static InputStream getRevisionsAsStream(String resourceURL, IRequirementsRepository repository, RestMethodObject restMethodObject) {
		
		String url = repository.getUrlString() + "revisions" + "?url=" + resourceURL;
		RRCRestClient client = new RRCRestClient();

		RestResponse restResponse = null;
		try {
			// On IOException no stream is available, so null is returned.
			restResponse = client.performGet(repository, url, restMethodObject.getRequestHeaderAttributes());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// rmo is updated before the status check, so callers can read the response code even when
		// null is returned.
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
	
		if (restResponse.getResponseCode() == 200) {
			return restResponse.getStream();
		} else {
			return null;
		}

	}

}
