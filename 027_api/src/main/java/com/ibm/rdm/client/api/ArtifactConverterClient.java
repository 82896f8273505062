package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.CharSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Client interface to the Artifact Converter Service.
 *
 */
public class ArtifactConverterClient extends BaseResourceServiceClient {

	/**
	 * Executes a convert request for the resource identified by the specified resource URI.
	 * @param resourceURI URI of the resource to be converted
	 * @param repository RRM repository
	 * @param restMethodObject RRM rest method object used to build the request and return the response
	 * @throws IOException
	 */
	public static void convertResource(String resourceURI, Repository repository, RestMethodObject restMethodObject) throws IOException {

		// Each call builds its own client; the empty POST body carries no content, so the resource
		// to convert travels only in the convertURI query parameter.
		RRCRestClient client = new RRCRestClient();

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		applyHeaders(restMethodObject, requestHeaderAttributes);
		// The URI is encoded as UTF-8 so its slashes, colons and query characters survive as a
		// single parameter value rather than being read as part of the converter URL.
		String encodedResourceUri = URLEncoder.encode(resourceURI, CharSet.Utf8.getJavaNioCanonicalForm());

		String url = repository.getArtifactConverterUrl() + "?convertURI=" + encodedResourceUri;
		RRCRestClient.RestResponse restResponse = client.performPost(repository, url, new ByteArrayInputStream(new byte[0]), "application/rdf+xml", requestHeaderAttributes);

		updateRestMethodObjectWithResponse(restMethodObject, restResponse);
	}
}
