/*
 * Sends a whole RDF model to the repository in one POST to its requirements-multi-request address
 * and parses the reply into a new Jena model. postMultiRequest writes the model as RDF/XML-ABBREV,
 * removes the placeholder about-URL from the text, and sets Content-Type and Content-Length from
 * the final bytes. The caller's RestMethodObject supplies extra headers through applyHeaders and
 * then receives the response details. initialiseRRMModel gives callers a starting model with the
 * RRMReviews prefix.
 */
package com.ibm.rdm.client.api;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMMultiRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RequirementMultiRequestServiceClient extends BaseServiceClient {
	
	protected static final String EMPTY_STRING = "";
	protected static final String RDF_XML_ABBREV  = "RDF/XML-ABBREV";

	/*
	 * Returns an empty RRM model with the RRMReviews namespace prefix added
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = BaseJenaServiceClient.initialiseRRMModel();
		// setNsPrefix returns the model's own prefix mapping, so the next line gives the model
		// back prefixes it already holds.
		PrefixMapping RRMReviewsPrefixMapping = rrmModel.setNsPrefix( XmlNamespaces.RRMReviews.getPrefix(), XmlNamespaces.RRMReviews.getURL() );		
		rrmModel.setNsPrefixes( RRMReviewsPrefixMapping );
		return rrmModel;
	}
	
	public static Model postMultiRequest(IRequirementsRepository repository, RestMethodObject rmo, Model rdfModel) throws IOException {

		String contentType = HttpContentTypes.RdfXml.getMimeType();
		// The repository URL is used as a prefix with no separator added, so a base ending in a
		// slash gives base + requirements-multi-request.
		String resourceUrl = repository.getUrlString() + "requirements-multi-request" ;
			
		// Serialise the model and strip the "http://emptyAboutUrlWorkaround" placeholder,
		// replacing it with an empty string
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rdfModel.write(newModelContent, RDF_XML_ABBREV);

		byte[] newModelBytes = newModelContent.toByteArray();
		String newModelContentString = new String(newModelBytes, "UTF-8");
		// Every occurrence in the serialised text is removed, so about attributes written as the
		// placeholder go to the server as empty strings.
		String adaptedModelContentString = newModelContentString.replaceAll("http://emptyAboutUrlWorkaround", EMPTY_STRING);
		byte[] adaptedModelBytes = adaptedModelContentString.getBytes("UTF-8");
		
		ByteArrayInputStream in = new ByteArrayInputStream(adaptedModelBytes);
		
		Map<String,String> requestHeaderAttributes = new HashMap<String, String>();
		requestHeaderAttributes.put("Content-Type", contentType);
		// The length comes from the bytes after replacement, so it matches the body actually
		// streamed, which is shorter than the original serialisation.
		requestHeaderAttributes.put("Content-Length", String.valueOf(adaptedModelBytes.length));
		
		applyHeaders(rmo, requestHeaderAttributes);
		
		RestResponse response = 
			RRCRestClient.INSTANCE.performPost(repository, resourceUrl, in, contentType, requestHeaderAttributes);
		
		// The reply model comes from RRMMultiRequest rather than this class's initialiseRRMModel,
		// so it carries that class's prefixes.
		Model rrmMultiResponseModel = RRMMultiRequest.initialiseRRMModel();
		InputStream responseContent = response.getStream();
		// No status check is made: any non-null body is parsed, and a null stream yields the empty
		// model.
		if (responseContent != null) {
			rrmMultiResponseModel.read(responseContent, EMPTY_STRING);
		}
		

		// The response is recorded only after parsing succeeds, since a read failure throws before
		// this line.
		updateRestMethodObjectWithResponse(rmo, response);
		return rrmMultiResponseModel;
	}
}
