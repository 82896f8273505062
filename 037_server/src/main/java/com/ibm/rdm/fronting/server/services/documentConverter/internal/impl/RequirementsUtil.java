/*
 * Helpers for the document converter's requirement flow: they fetch resources over HTTP as
 * streams, RDF models or XML documents, build embedded-resource markup, build a new requirement
 * RDF model from converted content, post it, and file it into a folder. getModelFromURI,
 * persistRequirement and moveToFolder build their own requests from the caller's OAuth token and
 * correlation id, and they send the project URL as the owning-context header.
 * createModelAndTransferProperties produces the model that persistRequirement posts, and the
 * Location that persistRequirement returns is what moveToFolder files under a folder URI.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.DocumentConverterPostRequest;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ElementFactory;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("nls")
public class RequirementsUtil {
	
	/**
	 * Returns the open entity stream when the response has a body and a status of 200 or 304; any
	 * other outcome throws UnexpectedResponseException carrying the response. The returned stream
	 * passes to the caller.
	 */
	public static InputStream getContentFromURI(HttpRequest request, String uri, IHttpClientWrapperService httpClient) throws Exception, UnexpectedResponseException, IOException {
		HttpResponse jsfResponse = httpClient.getResource(uri, request);
		if (jsfResponse.getEntity() != null && ((200 == jsfResponse.getStatusLine().getStatusCode() || 304 == jsfResponse.getStatusLine().getStatusCode()))) {
			return jsfResponse.getEntity().getContent();
		} else {
			throw new UnexpectedResponseException(jsfResponse);
		}
	}
	
	public static Model getModelFromURI(IInternalHttpServiceExecutionContext context, String sourceURI, String projectURL) throws Exception{
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
			
		// build context for getting the jfs bytes
		OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
		String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		
		// The GET runs under a new context built from the caller's token and correlation id, with
		// the project URL as the owning-context header.
		IInternalHttpServiceExecutionContext getContext = internalExecutionService.createCommandContextForGet(token, null, sourceURI, Collections.singletonMap("net.galbenia.jfs.owning-context", projectURL), correlationId);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(sourceURI, getContext.getRequest());		
		
		// This uses the same acceptance rule as getContentFromURI, a body plus status 200 or 304.
		// The RDF body is read, with sourceURI passed along, into a model pre-initialised by
		// RRMWrapperResource.
		if (jfsResponse.getEntity() != null && ((200 == jfsResponse.getStatusLine().getStatusCode() || 304 == jfsResponse.getStatusLine().getStatusCode()))){
			Model wrapperResourceModel = RRMWrapperResource.initialiseRRMModel();
			BaseJenaServiceClient.readStreamIntoModel(sourceURI, wrapperResourceModel, jfsResponse.getEntity().getContent());
			return wrapperResourceModel;
		} else {
			throw new UnexpectedResponseException(jfsResponse);
		}
	}
	
	public static org.w3c.dom.Document getXMLJTSResponse(IHttpClientWrapperService httpClient, HttpRequest req, String url) throws Exception {
		org.w3c.dom.Document document = null;
		HttpResponse jfsResponse = httpClient.getResource(url, req);
		// Unlike the two methods above, only 200 is accepted here, so a 304 also throws.
		if (200 != jfsResponse.getStatusLine().getStatusCode()) {
			throw new UnexpectedResponseException(jfsResponse);
		}
		// With no entity the method returns null rather than throwing; otherwise the entity's
		// Content-Encoding value, or null when it is absent, is passed to the parser.
		if (jfsResponse.getEntity() != null) {
			Header contentEncoding = jfsResponse.getEntity().getContentEncoding();
			document = XMLUtil.parse(jfsResponse.getEntity().getContent(), (contentEncoding == null) ? null : contentEncoding.getValue());
		}
		return document;
	}
	
	/**
	 * Builds three sibling nodes for the caller to insert in order: a span holding a non-breaking
	 * space, a decorator span wrapping an embedded anchor to reqURI, and another
	 * non-breaking-space span.
	 */
	public static Node[] createEmbeddedCodeBlock(ElementFactory factory, String reqURI) {
		Element span = factory.createNewElement("span");
		span.setTextContent("\u00a0");
		Element span1 = factory.createNewElement("span");
		span1.setAttribute("class","com-ibm-rdm-editor-EmbeddedResourceDecorator showContent");
		Element anchor = factory.createNewElement("a");
		anchor.setAttribute("href", reqURI);
		anchor.setAttribute("class","embedded");
		// The id is an underscore plus a random UUID, so each call yields a distinct anchor id.
		anchor.setAttribute("id", "_" + UUID.randomUUID());
		anchor.setTextContent("\u00a0");
		span1.appendChild(anchor);
		Element span2 = factory.createNewElement("span");
		span2.setTextContent("\u00a0");
		
		return new Node[]{span,span1,span2};	
	}
	
	public static Model createModelAndTransferProperties(IInternalHttpServiceExecutionContext context, 
			Model wrapperResourceModel, 
			String wrapperLocation, 
			String projectUrl,
			String documentName, 
			String contentBytes,
			String typeURI
			) throws Exception {
		Model reqModel = RRMRequirements.initialiseRRMModel();
		IProjectTypeSystemProvider projectTypeProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(projectUrl);
		// The new requirement resource sits at a fixed placeholder URL under the Resources
		// service.
		String url = Config.getInstance().getRDMFrontSideURL()+ "/" + RRCConstants.Service.Resources.getName() + "/placeholder";
		Resource reqResource = reqModel.createResource(url, RRMRequirements.artifactType);

		// see if there is an Artifact Format attr val in the type system for text
		Resource projectScopedArtifactFormatDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
		Resource projectScopedArtifactFormatsValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context);
		
		// see if there is an Primary Text attr val in the type system for text
		Resource projectScopedPrimaryTextAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, context);
		// The identifier and title definitions are looked up here because the copy loop below
		// skips identifier values and rewrites title values.
		Resource identifier = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, context);
		Resource projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
	
		// create an artifact format attr val
		Resource hasAttrValResource = reqModel.createResource();
		reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
		hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, projectScopedArtifactFormatDef);
		hasAttrValResource.addProperty(RDF.value, projectScopedArtifactFormatsValue);	
		
		
		// create a primary text attr val
		hasAttrValResource = reqModel.createResource();
		reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
		hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, projectScopedPrimaryTextAttrDef);
		// The converted content becomes the primary text, stored as a literal created with the
		// well-formed-XML flag set.
		hasAttrValResource.addProperty(RDF.value, reqModel.createLiteral(contentBytes, true));
		
		// transfer over all remaining attributes
		if(wrapperResourceModel != null){
			Resource wrappedResource = wrapperResourceModel.getResource(wrapperLocation);
			if (wrappedResource != null) {
				StmtIterator itr = wrappedResource.listProperties(RRMRequirements.hasAttrVal);
				while(itr.hasNext()) {
					Statement statement = itr.nextStatement();
					Statement def=statement.getProperty(RRMRequirements.hasAttrDef);
					Statement val=statement.getProperty(RDF.value);
					// def and val are the definition and value statements of the attribute-value
					// node that this statement's object points to.
					boolean system = typeSystem.isSystemAttribute(def.getResource().getURI(), context);
					boolean artifactFormat = def.getResource().equals(projectScopedArtifactFormatDef);
					Resource ar = def.getResource(); 
					// Artifact format was already set to Text above, so copying the wrapper's
					// value would add a second one.
					if (!ar.equals(identifier) && !system && !artifactFormat){ // Don't transfer over identifier, system and artifact format attributes
						if (def.getResource().equals(projectScopedTitleAttrDef)) { // Title takes the document name
							 Resource r=reqModel.createResource();
							 reqResource.addProperty(RRMRequirements.hasAttrVal,r);
							 // Copies the definition triple as it is, but stores documentName as a
							 // plain literal in place of the wrapper's title.
							 reqModel.add(r, def.getPredicate(), def.getObject());
							 reqModel.add(r, val.getPredicate(), documentName);	
						}
						else {
							 Resource r=reqModel.createResource();
							 reqResource.addProperty(RRMRequirements.hasAttrVal,r);
							 reqModel.add(r, def.getPredicate(), def.getObject());
							 // Other attributes keep the wrapper's definition and value object
							 // unchanged.
							 reqModel.add(r, val.getPredicate(), val.getObject());
						}
					}					
				}	
			}
			
			// transfer over ofType
			Statement s = wrappedResource.getProperty(RRMRequirements.ofType);
			reqResource.addProperty(RRMRequirements.ofType, s.getObject());
		} else {
			hasAttrValResource = reqModel.createResource();
			reqResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
			hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, projectScopedTitleAttrDef);
			// A null documentName becomes an empty title rather than being left out.
			hasAttrValResource.addProperty(RDF.value, documentName == null ? "" : documentName);

			Resource ofType = reqModel.createResource(typeURI);
			reqResource.addProperty(RRMType.ofType, ofType);
		}
		return reqModel;
	}	
	
	/**
	 * Posts the model through RequirementPostRequest. The request body is empty and the model
	 * travels as the JENA_MODEL context object, with the project URL as the owning-context header.
	 */
	public static String persistRequirement(IInternalHttpServiceExecutionContext context, Model newContent, String projectUrl) throws Exception{
		Map<String,String> headers = new HashMap<String,String>();
		headers.put("net.galbenia.jfs.owning-context", projectUrl);
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, new byte[0], HttpContentTypes.RdfXml.getMimeType(), headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		commandContext.putObject(IInternalHttpServiceExecutionContext.JENA_MODEL, newContent);
		RequirementPostRequest.create(commandContext, false).call();
		
		HttpResponse re = commandContext.getResponse();
		// Any status other than 201 Created is an error: the response body is decoded with the
		// charset from its Content-Type and placed, with the status code and reason, in the
		// RRSException message.
		if(re.getStatusLine().getStatusCode() != 201) {
			InputStreamReader reader = new InputStreamReader(re.getEntity().getContent(),DocumentConverterPostRequest.getContentEncoding(re.getEntity().getContentType().getValue()));
			throw new RRSException(NLS.bind(ServerMessages.ErrorCreatingRequirementXYX, new Object[] { re.getStatusLine().getStatusCode(), re.getStatusLine().getReasonPhrase(), StreamUtil.readReader(reader) }),null);
		}
		
		Header l= re.getFirstHeader("Location"); //$NON-NLS-1$
		// Returns the Location header of the created requirement, or null when the response has
		// none.
		String location = l == null ? null : l.getValue();
		String requirementsFolder = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName(); //$NON-NLS-1$ 
		
		return location;
	}
	
	/**
	 * Files the resource at location, as returned by persistRequirement, under folderURI. It
	 * serialises a one-entry ContainedResources list and posts it through the folder helper, in a
	 * context built from the caller's token and correlation id.
	 */
	public static void moveToFolder(IInternalHttpServiceExecutionContext context, String location, String projectUrl, String folderURI ) throws Exception {
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		ContainedResources containedResources = new ContainedResources();
		ContainedResource containedResource = new ContainedResource();
		containedResource.setResource(location);
		containedResources.getContainedResource().add(containedResource);
		
		// add resource to folder
		String serialized = DocumentConverterPostRequest.serializeContainedResources(containedResources);
		IInternalHttpServiceExecutionContext updateContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Folders,
				serialized.getBytes(), HttpContentTypes.RdfXml.getMimeType(), Collections.singletonMap("net.galbenia.jfs.owning-context", projectUrl), internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		context.getService(IFolderHelper.class).doPostContainedResources(folderURI, updateContext);	
	}
}
