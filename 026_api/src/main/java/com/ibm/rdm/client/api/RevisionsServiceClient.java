/*
 * Performs a GET on the repository's revisions endpoint, with the resource URL appended unencoded,
 * and returns the body as a string. It returns null when the request or the read throws, or when
 * the status is not 200. Exceptions are printed rather than rethrown.
 */
package com.ibm.rdm.client.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class RevisionsServiceClient extends BaseServiceClient {
	
	public static String getRevisions(String resourceURL,
			IRequirementsRepository repository, RestMethodObject restMethodObject) {
		String url = repository.getUrlString()+"revisions"+"?url="+resourceURL;
		RRCRestClient client = new RRCRestClient();
		RRCRestClient.RestResponse restResponse = null;
		try {
			restResponse = client.performGet(repository, url, restMethodObject.getRequestHeaderAttributes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
		String inputStreamToString = null;
		// The null check covers a GET that threw, since restResponse then stays null.
		if (restResponse != null && restResponse.getResponseCode()==200){
			InputStream inputStream = restResponse.getStream();
			try {
				inputStreamToString = inputStreamToString(inputStream);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return inputStreamToString;
	}	
}
