package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a batch of requests, described as RRM multi-request resources in one RDF model, to the
 * repository's multi-request service and returns the batch of responses as a model.
 */
public class MultiRequestServiceClient extends BaseJenaServiceClient {

	/**
	 * The reply is parsed into a fresh multi-request model, which stays empty when the reply has no
	 * body; the RestMethodObject receives the response code, text and headers.
	 */
	public static Model postMultiRequest(IRequirementsRepository repository, RestMethodObject rmo, Model rdfModel) throws IOException {
		String contentType = HttpContentTypes.RdfXml.getMimeType();
		String resourceUrl = repository.getUrlString() + Repository.RRC_MULTI_REQUEST_URL;

		// Serialized to bytes once, so Content-Length counts bytes rather than characters; the two
		// differ for non-ASCII text.
		byte[] modelBytes = serialize(rdfModel).getBytes("UTF-8"); //$NON-NLS-1$

		Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", contentType); //$NON-NLS-1$
		requestHeaderAttributes.put("Content-Length", String.valueOf(modelBytes.length)); //$NON-NLS-1$
		// Applied last, so a Content-Type or Content-Length given by the caller replaces the
		// values set here.
		applyHeaders(rmo, requestHeaderAttributes);

		RestResponse response = RRCRestClient.INSTANCE.performPost(repository, resourceUrl, new ByteArrayInputStream(modelBytes),
				contentType, requestHeaderAttributes);

		Model multiResponseModel = RRMMultiRequest.initialiseRRMModel();
		InputStream responseContent = response.getStream();
		if (responseContent != null) {
			// The second argument is the base URI for resolving relative references in the reply.
			multiResponseModel.read(responseContent, EMPTY_STRING);
		}

		// Runs only after parsing, so a parse failure leaves the RestMethodObject without the
		// response code and headers.
		updateRestMethodObjectWithResponse(rmo, response);
		return multiResponseModel;
	}
}
