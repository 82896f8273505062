/*
 * Turns an HTTP response into a ServerResponse holding status, headers and UTF-8 body, and raises
 * HttpAccessException for any status other than 200.
 */
package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class ProjectMoveResponseProcessor implements
		IOAuthConsumerService.IResponseProcessor {

	private ServerResponse result;

	public void processResponse(HttpResponse response)
			throws IOException, TeamRepositoryException {
		Header[] headers = response.getAllHeaders();
		HashMap<String, String> headersMap = new HashMap<String, String>();
		for (Header header : headers) {
			// Headers that repeat a name keep only the last value.
			headersMap.put(header.getName(), header.getValue());
		}
		int status = response.getStatusLine().getStatusCode();
		String content = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Stored before the status check so the exception and getResult both carry the response.
		result = new ServerResponse(status, headersMap, content);

		if (status != 200) {
			handleErrorStatus( response, status, content);
		}
	}

	public ServerResponse getResult() {
		return result;
	}

	public void handleErrorStatus(HttpResponse response, int status,
			String content) throws TeamRepositoryException {
		JSONObject errorObject;
		try {
			errorObject = JSONObject.parse(new CharArrayReader(content
					.toCharArray()));
			if (errorObject != null) {
				throw new HttpAccessException(result, "Error response code: "
						+ response.getStatusLine().getStatusCode(), errorObject);
			}
		} catch (IOException e) {
			// do nothing, we didn't get the json object.
		}
		// Reached when the body is not JSON or parses to null; the reason phrase and body are
		// joined without a separator, so a 404 Not Found with body oops gives Error response Not
		// Foundoops.
		throw new HttpAccessException(result, "Error response "
				+ response.getStatusLine().getReasonPhrase() + content, null);
	}

}
