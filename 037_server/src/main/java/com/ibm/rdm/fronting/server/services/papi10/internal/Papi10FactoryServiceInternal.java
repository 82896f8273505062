/*
 * Creates an artifact from a POST. RDF/XML bodies go straight to the inherited requirement
 * factory. Any other content type is first stored through the wrapped-resource service. The
 * wrapper is then rewritten with the requested object type and default values for that type's
 * mandatory attributes, and filed under the project's root folder. The owning-context header,
 * access token and correlation id from the original request are reused for the nested POST and the
 * later PUT. The caller finally receives the headers and status line of the wrapped-resource
 * creation, not those of the PUT.
 */
package com.ibm.rdm.fronting.server.services.papi10.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.oslc.internal.RequirementFactoryServiceInternal;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceServiceInternal;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;

public class Papi10FactoryServiceInternal extends RequirementFactoryServiceInternal {
	
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		if (!context.getRequest().containsHeader("Content-Type"))
			throw RRSException.newBadRequestException("Need to supply content type here");
		Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
		String contentType = contentTypeHeader.getValue();
		// A value that does not begin with the RDF/XML MIME type, such as a document upload, takes
		// the wrapping path. RDF/XML with parameters such as a charset still goes to the
		// superclass.
		if (!contentType.startsWith(HttpContentTypes.RdfXml.getMimeType())) {
			ProjectContext projectContext = null;
			// An explicit projectURL parameter wins. Otherwise the owning context is derived from
			// the request, and a null result is reported as project-context-not-found.
			String contextUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "projectURL");
			if (contextUrl == null) {
				projectContext = new ProjectContext(context.getRequest());
				contextUrl = projectContext.getOwningContextUrl();
				if (contextUrl == null)
					throw RRSException.newProjectContextNotFoundException(); 
			} else {
				projectContext = new ProjectContext(contextUrl);
			}
			// The header has to be on the request before initializeOwningContext runs, so that the
			// context is set up for this project.
			context.getRequest().addHeader("net.galbenia.jfs.owning-context", contextUrl);
			context.initializeOwningContext();

			IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		    OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		    String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		    Map<String, String> headers = new HashMap<String, String>();
			headers.put("net.galbenia.jfs.owning-context", contextUrl);
			// These headers go with the nested POST and mark it as a private request.
			headers.put("DoorsRP-Request-Type", "private");

			if (!(context.getRequest() instanceof HttpEntityEnclosingRequest))
				throw RRSException.newMethodForbiddenException("");
			HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) context.getRequest();
			// The whole body is buffered in memory so it can be handed to the internal command
			// context as bytes.
			byte[] resourceBytes = StreamUtil.toBytes(entityRequest.getEntity().getContent());

			IInternalHttpServiceExecutionContext internalContext = internalExecutionService.createCommandContextForPost(
					token, RRCConstants.Service.WrappedResources, resourceBytes, contentType, headers, correlationId);
			// The wrapped-resource service runs in-process on the synthetic context, and its
			// result is read back from that context's response.
			new WrappedResourceServiceInternal().doPostInternal(internalContext);
			HttpResponse wrapperPostResponse = internalContext.getResponse();
			
			// Copy response headers from Wrapper Resource creation response
			for (Header respHeader : context.getResponse().getAllHeaders()) {
				// Existing headers are cleared first so that the caller sees only the headers of
				// the wrapped-resource creation, including its Location.
				context.getResponse().removeHeader(respHeader);
			}
			for (Header wrapResponseHeader : wrapperPostResponse.getAllHeaders()) {
				context.getResponse().addHeader(wrapResponseHeader);
			}
			// The created resource URL comes from Location. It serves both as the base URI for
			// parsing the wrapper and as the target of the later PUT.
			String createdResourceLocation = wrapperPostResponse.getFirstHeader("Location").getValue();
			
			String typeUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "objectType");
			IProjectTypeSystem typeSystem = context.getProjectTypeSystem(contextUrl);
			// The type is checked after the wrapped resource has been created, so rejecting it
			// here does not undo that creation.
			Resource typeResource = typeSystem.getTypeResource(typeUrl, internalContext);
			
			if (!typeResource.hasProperty(RDF.type, RRMType.ObjectType)) {
				throw RRSException.newBadRequestException("Given objectType wasn't an ObjectType Resource.");
			}

			// Maps each attribute definition URL to its default value, for mandatory attributes
			// only.
			Map<String,RDFNode> mandatoryAttributesWithDefaultValues = new HashMap<String, RDFNode>();
			StmtIterator hasAttributeProps = typeResource.listProperties(RRMType.hasAttribute);
			while(hasAttributeProps.hasNext()) {
				Statement hasAttrStamt = hasAttributeProps.nextStatement();
				Resource attrDefResource = typeSystem.getTypeResource(hasAttrStamt.getResource().getURI(), internalContext);
				if(attrDefResource == null) {
					throw new Exception("Could not retreive the attr def associated with Object Type.");
				}
				// getRequiredProperty throws if the definition has no mandatory flag. The same
				// happens below when a mandatory attribute lacks a defaultValue.
				boolean isMandatoryAttribute = attrDefResource.getRequiredProperty(RRMType.mandatory).getBoolean();
				// The attribute declared sameAs the well-known artifact-format definition is left
				// out even when it is mandatory.
				if(isMandatoryAttribute && !attrDefResource.hasProperty(OWL.sameAs, RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource())) {
					RDFNode defaultValue = attrDefResource.getRequiredProperty(RRMType.defaultValue).getObject();
					mandatoryAttributesWithDefaultValues.put(attrDefResource.getURI(), defaultValue);
				}
			}
			InputStream wrapperContent = wrapperPostResponse.getEntity().getContent();
			Model wrapperModel = RRMWrapperResource.initialiseRRMModel();
			// The wrapper's RDF is parsed with its own URL as base, so relative URIs resolve to
			// the created resource.
			wrapperModel.read(wrapperContent, createdResourceLocation);
			Resource createdWrapperResource = wrapperModel.getResource(createdResourceLocation);				
			createdWrapperResource.addProperty(RRMType.ofType, wrapperModel.createResource(typeUrl));
			
			for(String mandatoryAttrDefUrl : mandatoryAttributesWithDefaultValues.keySet()) {
				// Each default becomes an anonymous node that links the attribute definition to
				// its value. The map holds one entry per definition URL, so duplicate hasAttribute
				// statements yield one value.
				createdWrapperResource.addProperty(RRMType.hasAttrVal, 
						wrapperModel.createResource()
						.addProperty(RRMType.hasAttrDef, wrapperModel.createResource(mandatoryAttrDefUrl)).
						addProperty(RDF.value, mandatoryAttributesWithDefaultValues.get(mandatoryAttrDefUrl)));
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			wrapperModel.write(bos, "RDF/XML-ABBREV", createdResourceLocation);
			
			headers = new HashMap<String, String>();
			headers.put("net.galbenia.jfs.owning-context", contextUrl);
			headers.put("DoorsRP-Request-Type", "private");
			// If-Match * lets the PUT proceed whatever the current entity tag of the freshly
			// created resource is.
			headers.put("If-Match", "*");

			// Updating the Wrapper Resource.
			HttpResponse response = internalExecutionService.doPut(token,
					RRCConstants.Service.Resources, createdResourceLocation, bos.toByteArray(),
					HttpContentTypes.RdfXml.getMimeType(), headers, correlationId);
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Could not update Wrapper resource to conform to Object Type");
			}

			IFolderHelper folderHelper = context.getService(IFolderHelper.class);
			String rootFolder = folderHelper.getRootFolder(contextUrl, context);
			// The new artifact's bookmark is parented to the project's root folder.
			BookmarkUtil.updateParent(createdResourceLocation, rootFolder, internalContext, projectContext);
			
			// Set the status line to be that of the wrapperPostResponse.
			context.getResponse().setStatusLine(wrapperPostResponse.getStatusLine());
		} else {
			// RDF/XML requests are handled by the requirement factory unchanged.
			super.doPostInternal(context);
		}
		
	}
	
}
