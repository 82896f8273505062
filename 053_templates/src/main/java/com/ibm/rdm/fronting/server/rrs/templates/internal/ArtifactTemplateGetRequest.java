/*
 * Serves a GET for a stored artifact template, optionally without its members. The constructor
 * reads the members query parameter, and execute fetches the stored resource through the JFS
 * services. Failure statuses are passed back with the stored response's body, headers and status
 * line. On 200 or 304 the body is parsed, member closures are removed unless members were asked
 * for, and the model is written back as RDF/XML.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

public class ArtifactTemplateGetRequest extends RRSGetRequest {

	private static Log logger = LogFactory.getLog(ArtifactTemplateGetRequest.class);
	
	/**
	 * Query parameter that asks for the members of the Artifact Template Graph to be included.
	 */
	public static final String FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM = "members";

	public static final String EMPTY_RELATIVE_URL = "";

	/**
	 * False unless the members parameter turns it on; also selects the output format.
	 */
	private boolean shouldIncludeMembers = false;

	protected ArtifactTemplateGetRequest(IInternalHttpServiceExecutionContext context) {
		super(context, null);
		// Read the query parameters.
		Map<String, String> queryParams = RequestUtils.buildQueryParamsMap(RequestUtils.getRequestURI(context.getRequest()));
		// Examples: ?members with no value gives true, ?members=TRUE gives true, ?members=yes
		// gives false, and no members parameter leaves false.
		if (queryParams.containsKey(FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM)) {
			String membersValue = queryParams.get(FRONTING_TEMPLATES_MEMEBERS_QUERY_PARAM);
			if (membersValue == null) {
				shouldIncludeMembers = true;
			} else {
				shouldIncludeMembers = Boolean.parseBoolean(membersValue);
			}
		}
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		return new ArtifactTemplateGetRequest(context);
	}

	@Override
	protected void execute() throws Exception {

		IRRSResourceMapping templatesResourceMapping = RequestUtils.getResourceMapping(httpContext);
		HttpResponse existingTemplateResponse = httpContext.getJFSServices(null).getResource(templatesResourceMapping);
		int responseStatusCode = existingTemplateResponse.getStatusLine().getStatusCode();
		// Any status other than 200 or 304 is forwarded unchanged rather than parsed.
		if (200 != responseStatusCode &&
				304 != responseStatusCode) {
			// The stored body stream is handed on as is, without buffering; a response without a
			// body forwards only headers and status.
			if (existingTemplateResponse.getEntity() != null) {
				InputStream content = existingTemplateResponse.getEntity().getContent();
				BasicHttpEntity outEntity = new BasicHttpEntity();
				httpContext.getResponse().setEntity(outEntity);
				outEntity.setContent(content);
			}
			HttpClientUtil.setResponseHeaders(httpContext.getResponse(),
					existingTemplateResponse,
					templatesResourceMapping.getFrontingResourceName());
			httpContext.getResponse().setStatusLine(existingTemplateResponse.getStatusLine());
			return;
		}
		Model existingTemplateModel = RRS30.createModel();

		// Parsing with the fronting URL as base lets the template's own URI match the getResource
		// lookup below.
		existingTemplateModel.read(existingTemplateResponse.getEntity().getContent(),
				templatesResourceMapping.getRRSFrontingResourceUrl());
		Resource templateResource = existingTemplateModel.getResource(templatesResourceMapping.getRRSFrontingResourceUrl());

		if (!shouldIncludeMembers){
			removeExistingMembersFrom(templateResource);
		}

		// Write the result of this operation as a response.
		writeResourceToResponse(templateResource);
	}

	/*
	 * Write the results of the Get operation to the HTTP response.
	 */
	private void writeResourceToResponse(Resource templateResource) throws UnsupportedEncodingException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// When members are included, serialize as plain RDF/XML; otherwise use the abbreviated form.
		String outputFormat = shouldIncludeMembers ? "RDF/XML" : "RDF/XML-ABBREV";

		// The whole model is written, not only statements about templateResource, so everything
		// left after member removal goes out.
		templateResource.getModel().write(bos, outputFormat, EMPTY_RELATIVE_URL);
		byte[] resultBytes = bos.toByteArray();

		InputStream contentStream = new ByteArrayInputStream(resultBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		httpContext.getResponse().setEntity(outEntity);
		outEntity.setContent(contentStream);

		httpContext.getResponse().setHeader("Content-Type",
				HttpContentTypes.RdfXml.getMimeType());
    	// Content-Length is the byte count of the serialized model.
    	httpContext.getResponse().setHeader("Content-Length",
    			String.valueOf(resultBytes.length));
		httpContext.getResponse().setStatusCode(200);
	}

	/*
	 * Remove all the 'rdfs:member' properties of the specified Resource from its underlying Model.
	 */
	private void removeExistingMembersFrom(Resource templateResource) {
		// Copy the member statements first, the model is modified while they are processed.
		List<Statement> memberStmts = templateResource.listProperties(RDFS.member).toList();

		for (Statement memberStmt : memberStmts) {
			// Removes each member's reachable statements, including the member's own; statements
			// these closures share with the template are removed too.
			templateResource.getModel().remove(ResourceUtils.reachableClosure(memberStmt.getResource()));
		}

		// The template's own rdfs:member statements are not in the member closures, so they are
		// removed separately here.
		templateResource.removeAll(RDFS.member);
	}
}
