/*
 * Creates a requirement from an OSLC RDF body sent by POST; PUT and DELETE are refused. It
 * resolves the project, parses the body, and takes the first requirement or requirement-collection
 * resource found. From that resource it builds an Artifact with type, title, description, format,
 * contained artifacts and project attribute values. The Artifact is serialised to RDF/XML and
 * posted internally to the Resources service, which must answer 201. The new requirement is then
 * filed under the project's root folder, linked to the link targets found in the body, and its
 * Location and status are copied to the caller's response.
 */
package com.ibm.rdm.fronting.server.services.oslc.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.eclipse.osgi.util.NLS;

public class RequirementFactoryServiceInternal extends InternalDomainServiceBase {

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// Every request URI maps to the OSLC service.
		return RRCConstants.Service.OSLC;
	}

	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		
		String projectUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "projectURL");

		// The projectURL query parameter wins. Without it the project comes from the request's
		// owning context, and if neither gives a URL the request fails.
		ProjectContext projectContext = null;	
		if(projectUrl == null){
		
			projectContext = new ProjectContext(context.getRequest());
			projectUrl = projectContext.getOwningContextUrl();	
			if(projectUrl == null){
				throw RRSException.newProjectContextNotFoundException();
			}
		}else{
			projectContext = new ProjectContext(projectUrl);
		}

		// Setting the project area header as the owning context
		context.getRequest().addHeader("net.galbenia.jfs.owning-context", projectUrl);
		// Must run after the header above is added, so the context picks up the project just
		// resolved.
		context.initializeOwningContext();
		
		//Identify the object type.
		String typeUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "objectType");

		// Relative URIs in the body resolve against the request URI. Any failure to read or parse
		// the body is reported as forbidden with an invalid-content message.
		Model rrmModel = RRMRequirements.initialiseRRMModel();
		try {
			rrmModel.read(((BasicHttpEntityEnclosingRequest) context.getRequest()).getEntity().getContent(), RequestUtils.getRequestURI(context.getRequest()));
		} catch (Exception e) {
			throw RRSException.newMethodForbiddenException(ServerMessages.AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid);
		}

		Resource resource = getFirstOSLCResource(rrmModel);
		if (resource == null) {
			throw RRSException.newMethodForbiddenException(ServerMessages.AbstractOSLCContentHandler_Requirement_Content_Is_Not_Valid);
		}
		
		OSLCUtil.convert10linkTypes(resource);
		
		// Title is required; without it the request is rejected and the error names dcterms title.
		Statement title = resource.getProperty(RRMModel.title);
		if (title == null) {
			throw RRSException.newMethodForbiddenException(NLS
					.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Property_Missing, DCTerms.title.getLocalName()));

		}
		
		// Description is optional and defaults to an empty string.
		String description ="";
		Statement desc = resource.getProperty(RRMModel.description);
		if(desc != null) {
			description = desc.getLiteral().getString();
		}
		
		//determining type
		if (typeUrl == null) {
			// Only consulted when no objectType parameter was given, so the parameter takes
			// precedence over oslc instanceShape.
			Resource shape = resource.getPropertyResourceValue(OSLCModel.instanceShape);
			if( shape != null) {
				typeUrl = shape.getURI();
			}
		}
		
		if( typeUrl == null) {
			throw RRSException.newMethodForbiddenException(NLS
					.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Property_Missing, OSLCModel.instanceShape.getLocalName()));

		}
	
		IProjectTypeSystem typeSystem = context.getProjectTypeSystem(projectUrl);

		Resource artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);

		Resource dcTitleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);

		Resource dcDescriptionDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context);

		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		ServiceInfo typeServiceInfo = serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Types.toString());
		// Predicates in this namespace are project attribute definitions. The trailing slash lets
		// the namespace be compared directly with Jena's getNameSpace, which keeps the separator.
		String typesNs = typeServiceInfo.buildResourceMapping("", null).getRRSFrontingResourceUrl() + "/";

		// First pass: looks only for the artifact format attribute and stops at its first
		// occurrence.
		Resource artifactFormat = null;
		StmtIterator listProperties = resource.listProperties();

		while (listProperties.hasNext()) {
			Statement statement = listProperties.next();
			String namespace = statement.getPredicate().getNameSpace();
			if (namespace != null && namespace.equals(typesNs)) {
				Property typeUri = statement.getPredicate();
				if (typeUri.getURI().equals(artifactFormatDefinition.getURI())) {
					artifactFormat = statement.getResource();
					break;
				}
			}
		}
		
		Artifact artifact = new Artifact();
		artifact.addOfType(typeUrl);
		artifact.addAttrVal(new Attribute(dcTitleDefinition.getURI(), title.getLiteral().getString()));
		artifact.addAttrVal(new Attribute(dcDescriptionDefinition.getURI(), description));
		
		// With no format in the body, the format is Collection when the resource's rdf:type is
		// requirement collection 2.0, and Text otherwise. Only this chosen default is added here;
		// a format supplied in the body is copied by the second pass below with the other
		// attributes.
		if (artifactFormat == null) {
			// getPropertyResourceValue returns a single rdf:type value, so a resource with several
			// types is judged by whichever value Jena returns.
			if(resource.getPropertyResourceValue(RDF.type).getURI().equals(OSLCModel.requirementCollectionClass20.getURI())) {
				artifactFormat = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context);
			}else{
				artifactFormat = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context);
			}
			artifact.addAttrVal(new Attribute(artifactFormatDefinition.getURI(), artifactFormat.getURI(), Attribute.Type.RESOURCE));
		}
		
		// Collection, set the containedArtifact

		StmtIterator uses = resource.listProperties(OSLCModel.uses);

		while (uses.hasNext()) {
			Statement statement = uses.next();
			Resource res = statement.getResource();
			if (res != null) {
				String uri = res.getURI();
				artifact.addContainedArtifact(uri);
			}
		}
		
		Model reqModel = artifact.getModel();
		String rrcContent = null;
		// New attribute values are attached to the artifact-typed node in the Artifact's own
		// model, not to the parsed body.
		Resource artifactResource = getFirstResource(reqModel, RRMRequirements.artifactType);

		// Second pass: each predicate in the types namespace becomes a new hasAttrVal node whose
		// hasAttrDef is the predicate and whose rdf:value is the original object, so literal and
		// resource values pass through unchanged. Any predicate in the RRS30 namespace triggers a
		// lookup of rrcContentType on the resource, and the object's string form is kept.
		listProperties = resource.listProperties();

		while (listProperties.hasNext()) {

			Statement statement = listProperties.next();

			String namespace = statement.getPredicate().getNameSpace();
			
			if (namespace != null && namespace.equals(typesNs)) {

				Property typeUri = statement.getPredicate();

				Resource hasAttrDefResource = reqModel.createResource();
				artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, typeUri);
				hasAttrDefResource.addProperty(RDF.value, statement.getObject());
			}else if(namespace != null && namespace.equals(RRS30.getURI())){
				Statement rrcContentStatement =  resource.getProperty(RRMRequirements.rrcContentType);
				if (rrcContentStatement != null) {
					rrcContent = rrcContentStatement.getObject().toString();
				}
			}
		}
		
		// Diagram and sketch formats are matched case-insensitively on the format's local name and
		// must carry rrcContentType, or the request is rejected; Text, Collection and other
		// formats skip this check.
		if(artifactFormat != null){
			String artifactName = artifactFormat.getLocalName() ;
			if(artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.BusinessProcessDiagram.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.Part.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.Sketch.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.ScreenFlow.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.Storyboard.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.SimpleFlowDiagram.getName()) || 
					artifactName.equalsIgnoreCase(RRMType.ArtifactFormats.UseCaseDiagram.getName())) {
				if (rrcContent == null) {
					throw RRSException.newMethodForbiddenException(NLS
							.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Property_Missing, RRMRequirements.rrcContentType.getLocalName()));		
				}
				artifactResource.addProperty(RRMRequirements.rrcContentType, rrcContent);
			}			
		}
		byte[] contentBytes = RDFWriterUtil.serializeModelToUTF8(RRMRequirements.getUpdateWriter(reqModel), reqModel, null);
		
		// Headers for the internal post: the owning project, plus the caller's X-RM-Creator value
		// when one was sent.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", projectUrl);
		Header header = context.getRequest().getFirstHeader("X-RM-Creator");
		if (header != null) {
			headers.put("X-RM-Creator", header.getValue());
		}
		
		// The internal post to the Resources service reuses the caller's access token and
		// correlation id.
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
				RRCConstants.Service.Resources, contentBytes,HttpContentTypes.RdfXml.getMimeType(),  headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		
		RequirementPostRequest.create(commandContext).call();

		HttpResponseUtil.finalize(commandContext.getResponse());

		// Any status other than 201 Created aborts with an exception carrying the internal
		// response.
		if (commandContext.getResponse().getStatusLine().getStatusCode() != 201) {
			throw new UnexpectedResponseException(commandContext.getResponse());
		}
		
		// The Location header of the internal response is the URL of the new requirement; it is
		// used for folder placement, links and the caller's response.
		Header locationHeader = commandContext.getResponse().getFirstHeader("Location");
		String requirementLocation = locationHeader.getValue();
		String rootFolder = context.getService(IFolderHelper.class).getRootFolder(projectUrl, context);
		BookmarkUtil.updateParent(requirementLocation, rootFolder, commandContext, projectContext);


		// For each well-known link type returned by the query, finds its objects in the parsed
		// body rather than in the Artifact model. A link from the new requirement is created for
		// each object that is a resource with a URI; literals and blank nodes are skipped.
		QueryResults results = OSLCUtil.queryLinkTypes(context);
		for (Result types : results.getResults()) {
			Binding bind = types.getBindingByName("wellKnownLinkTypeUri");
			String linkTypeUrl = bind.getUri();
			if (linkTypeUrl != null) {
				NodeIterator linkNodes = rrmModel.listObjectsOfProperty(rrmModel.getProperty(linkTypeUrl));
				while (linkNodes.hasNext()) {
					RDFNode linkNode = linkNodes.nextNode();
					if (linkNode.isResource()) {
						Resource linkResource = (Resource) linkNode;
						String label = OSLCUtil.getLinkLabel(rrmModel, linkResource);

						String targetUri = linkResource.getURI();

						if (targetUri != null) {
							OSLCUtil.createLink(requirementLocation, targetUri, label, linkTypeUrl, context);
						}
					}
				}
			}
		}
		
		// The caller receives the new Location, the internal response's headers and its status
		// line, which is 201 by this point.
		context.getResponse().setHeader("Location",requirementLocation);
		
		HttpClientUtil.setResponseHeaders(context.getResponse(), commandContext.getResponse(), requirementLocation);
		
		context.getResponse().setStatusLine(commandContext.getResponse().getStatusLine());
		
	}

	/**
	 * Tries requirementClass, then requirementClass20, then requirementCollectionClass20; the
	 * first type with any match wins, and null means none matched.
	 */
	protected Resource getFirstOSLCResource(Model rrmModel) {
		Resource resource = getFirstResource(rrmModel, OSLCModel.requirementClass);
		
		if (resource == null) {
			resource = getFirstResource(rrmModel, OSLCModel.requirementClass20);
		}
		
		if(resource == null){
			resource = getFirstResource(rrmModel, OSLCModel.requirementCollectionClass20);
		}
		
		return resource;
	}
	
	/**
	 * Returns the first subject Jena's iterator gives for that rdf:type, which need not be the
	 * first in document order, or null when none exists.
	 */
	protected Resource getFirstResource(Model rrmModel, Resource resource) {
		ResIterator listResourcesWithProperty = rrmModel.listResourcesWithProperty(RDF.type, resource);
		Resource nextResource = null;
		if (listResourcesWithProperty.hasNext()) {
			nextResource = listResourcesWithProperty.nextResource();
		}
		return nextResource;
	}
	

}
