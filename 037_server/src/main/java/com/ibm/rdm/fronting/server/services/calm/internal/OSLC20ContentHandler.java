/*
 * Translates requirements between an OSLC RM 2.0 RDF view and the internal attribute-value
 * requirement model, in both directions. On PUT of a text or collection artifact it maps the
 * incoming dcterms title and description, types-service properties, oslc uses links and
 * instanceShape into a fresh internal model. It then serializes that model as RDF/XML and runs an
 * internal requirement PUT; other artifact formats go to the superclass. On GET it reads the
 * stored requirement and copies attributes marked owl:sameAs onto this.requirementResource in
 * oslcModel. It then adds type, uses, serviceProvider, remaining attributes, instanceShape and
 * links, and serializes with the configured writer. The methods share the instance fields
 * resourceUrl, typeSystem, requirementResource, contentType and resourceType, so initializeData
 * must run before anything that reads typeSystem.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.RmPublicV10;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandResult;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementCommandHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPutRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * OSLC 2.0 variant of the content handler: the overrides fix the RM 2.0 namespace and model, the
 * 2.0 version header, and the XML-literal form of title and description.
 */
public class OSLC20ContentHandler extends AbstractOSLCContentHandler {
	
	
	/**
	 * Prefix bound in addProperties to the types service's fronting URL plus "/", so attribute
	 * predicates under that namespace serialize with this prefix.
	 */
	public static final String RM_PROPERTY_NS_PREFIX = "rm_property";
	
	
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// Runs first so that resourceUrl and typeSystem are set before getArtifactType and the
		// format lookups read them.
		initializeData(context);
		// A Content-Type header on the request replaces any value already held; only when both are
		// absent is the request refused.
		Header ct = context.getRequest().getFirstHeader("Content-Type");
		if (ct != null)
			this.contentType = ct.getValue();
		if (this.contentType == null)
			throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));

		String artifactType = getArtifactType(context);
		Resource textFormatValue = this.typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context);
		Resource collectionFormatValue = this.typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context);
		// The artifact format URI is compared with the well-known Text and Collection format URIs;
		// a format the type system does not define (null) never matches, and such artifacts fall
		// through to the superclass.
		if ((textFormatValue != null && textFormatValue.getURI().equals(artifactType)) || 
			(collectionFormatValue != null && collectionFormatValue.getURI().equals(artifactType))) {
			
			// The request body is loaded before any update step runs.
			loadModel(context);
			boolean canUpdateResource = true;
			// A failed permission check is swallowed: the attribute update is skipped, but the
			// link update and the 200 response below still happen.
			try {
				ProjectContext projectContext = new ProjectContext(typeSystem.getProjectUrl());
				checkPermissions(context, projectContext, null);
			} catch (Exception exp) {
				// no permission to edit
				canUpdateResource = false;
			}
			if (canUpdateResource)
				updateRequirementResource(context);
			
			handleOSLCLinkUpdate(context);
			// Replies 200 with no body; the OSLC version header is added by the override of
			// addContentToResponse.
			addContentToResponse(context.getResponse(), null, this.contentType, 200);
		} else {
			super.doPutInternal(context);
		}		
	}

	/**
	 * Builds an internal requirement model from this.requirementResource and sends it through an
	 * internal PUT, then copies that PUT's headers and status line onto the caller's response.
	 */
	protected void updateRequirementResource(IInternalHttpServiceExecutionContext context) throws Exception {
		// dcterms:title is mandatory; without it the request is refused before any model is built.
		Statement title = this.requirementResource.getProperty(DCTerms.title);
		if (title == null)
			throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Artifact_Property_Missing, DCTerms.title.getLocalName()));

		Resource dcTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
		Resource dcDescAttrDef = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description, context);

		Model requirementModel = RRMType.initialiseRRMModel();
		
		// add artifact resource
		Resource artifactResource = requirementModel.createResource(this.resourceUrl, RRMType.Artifact);
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		ServiceInfo typeServiceInfo = serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Types.toString());
		// Namespace that marks type-system attribute predicates: for example, a predicate typesNs
		// + "attr1" has namespace typesNs and is copied as an attribute value.
		String typesNs = typeServiceInfo.buildResourceMapping("", null).getRRSFrontingResourceUrl() + "/";

		// add attributes
		StmtIterator listProperties = this.requirementResource.listProperties();
		while (listProperties.hasNext()) {
			Statement statement = listProperties.next();
			String namespace = statement.getPredicate().getNameSpace();
			// Each such predicate becomes a blank hasAttrVal node whose hasAttrDef is the
			// predicate itself and whose rdf:value is the original object, unchanged.
			if (namespace != null && namespace.equals(typesNs)) {
				Property typeUri = statement.getPredicate();
				Resource hasAttrDefResource = requirementModel.createResource();
				artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
				hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, typeUri);
				hasAttrDefResource.addProperty(RDF.value, statement.getObject());
			} else if (namespace != null && namespace.equals(DCTerms.NS)) {
				Property type = statement.getPredicate();
				
				if (type.equals(DCTerms.title)) {
					Resource hasAttrDefResource = requirementModel.createResource();
					artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
					hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, dcTitleAttrDef);
					
					String s_title = null;
					// A well-formed XML literal is unescaped first; either way the value is stored
					// as a plain xsd:string.
					if (statement.hasWellFormedXML() == true)
						s_title = XMLUtil.removeXMLEscape(statement.getString());
					else
						s_title = statement.getString();

					hasAttrDefResource.addProperty(RDF.value, s_title, XSDDatatype.XSDstring);
				}
				
				if (type.equals(DCTerms.description)) {
					Resource hasAttrDefResource = requirementModel.createResource();
					artifactResource.addProperty(RRMRequirements.hasAttrVal, hasAttrDefResource);
					hasAttrDefResource.addProperty(RRMRequirements.hasAttrDef, dcDescAttrDef);
					String s_description = null;
					if (statement.hasWellFormedXML() == true) 
						s_description = XMLUtil.removeXMLEscape(statement.getString());
					else
						s_description = statement.getString();

					hasAttrDefResource.addProperty(RDF.value, s_description, XSDDatatype.XSDstring);
				}
			}
		}

		// handle associated artifacts
		StmtIterator uses = this.requirementResource.listProperties(OSLCModel.uses);
		while (uses.hasNext()) {
			Statement statement = uses.next();
			Resource res = statement.getResource();
			if (res != null) {
				String uri = res.getURI();
				artifactResource.addProperty(RRMCollection.artifact, requirementModel.getResource(uri));
			}
		}

        // OSLCModel.instanceShape maps to RRMType.ofType
		Resource iSResource = this.requirementResource.getPropertyResourceValue(OSLCModel.instanceShape);
		// An explicit instanceShape becomes ofType; otherwise the stored requirement's ofType is
		// copied, so an update that omits the shape keeps the existing type.
		if (iSResource != null) {
			artifactResource.addProperty(RRMType.ofType, this.requirementResource.getPropertyResourceValue(OSLCModel.instanceShape));
		} else {
		    // get the ofType from the current requirement
		    Resource requirementResource = getInternalRequirement(context);
		    Statement property = requirementResource.getProperty(RRMRequirements.ofType);
		    if (property != null && property.getObject().isResource()) {
		        Resource resource = property.getResource();
		        if (resource != null) {
		            artifactResource.addProperty(RRMType.ofType, resource);
		        }
		    }
		}
		
		// System-managed properties are removed from the model before it is sent.
		RequirementCommandHelper.removeSystemPropertiesInOrderToUpdate(requirementModel, resourceUrl, typeSystem, context);

		String content = RRMRequirements.serializeModelToString(requirementModel);
		// Serialized as UTF-8, matching the RDF/XML content type given to the internal PUT.
		byte[] byteArray = content.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());

		// call RM resource manager PUT service here
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		Map<String,String> headers = new HashMap<String,String>();
		// The owning context is set to the project URL, and If-Match is forwarded so the internal
		// PUT applies the caller's concurrency check.
		headers.put("net.galbenia.jfs.owning-context", typeSystem.getProjectUrl());
		Header ifMatchHeader = context.getRequest().getFirstHeader("If-Match");
		if (ifMatchHeader!=null)
			headers.put("If-Match", ifMatchHeader.getValue());
		// The internal command reuses the caller's access token and correlation id.
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPut(
						internalExecutionService.getAccessTokenFromRequest(context.getRequest()), 
						this.resourceUrl, byteArray, HttpContentTypes.RdfXml.getMimeType(), 
						headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		IRRSServiceCommand putRequest = RequirementPutRequest.create(commandContext, new RequirementServiceInternal());
		RRSCommandResult result = putRequest.call();

		HttpResponse response = commandContext.getResponse();
		// Any status other than 200, including other 2xx codes, is raised as
		// UnexpectedResponseException.
		if (response.getStatusLine().getStatusCode() != 200)
			throw new UnexpectedResponseException(response);

		// pass along all the headers
		HttpClientUtil.setResponseHeaders(context.getResponse(), commandContext.getResponse(), this.resourceUrl);

		// pass along status code
		context.getResponse().setStatusLine(commandContext.getResponse().getStatusLine());
	}
	
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// the OSLC "Link Category Discovery" and the "Resource Shape Discovery" 
		// need special handling
		if (shouldInvokePropertiesQuery(context)) {
			buildResponseFromOslcProperties(context);
			return;
		}
		
		initializeData(context);
		// The Accept header becomes the output type; validateContentType accepts only an exact
		// application/xml or application/rdf+xml value, so "application/rdf+xml, text/html" is
		// refused.
		Header acceptHeader = context.getRequest().getFirstHeader("Accept");
		if (acceptHeader != null) {
			this.contentType = acceptHeader.getValue();
		}
		validateContentType(this.contentType);
		HttpResponse frontingServerResponse = context.getResponse();
		
		// at this point, we only support internal format as RDF_XML
		if (this.internalContentType != null && 
			!this.internalContentType.startsWith(HttpContentTypes.RdfXml.getMimeType()))
			throw RRSException.newNotAcceptableException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
		 

		// The typed OSLC resource is created first; getRequirementModel fills it and serializes
		// its model.
		this.requirementResource = this.oslcModel.createResource(this.resourceUrl, getResourceType(context));
		String modelContents = getRequirementModel(this.resourceUrl, context, typeSystem);

		addContentToResponse(frontingServerResponse, modelContents, this.contentType, 200);
		// The ETag of the internal resource is passed through so that a later PUT can send it back
		// as If-Match.
		if (this.internalETag != null) {
			frontingServerResponse.setHeader("ETag", this.internalETag);
		}
	}
	
	/**
	 * Resolves the resource URL and the project type system, either from the
	 * owning context or from the type of the internal requirement.
	 */ 
	@Override
	protected void initializeData(IInternalHttpServiceExecutionContext context) throws Exception {
		// Computed only when not already set, so a URL chosen earlier in the request is kept.
		if (this.resourceUrl == null)
			this.resourceUrl = RequestUtils.getBaseUri(context, false);
		
		Resource requirementResource = getInternalRequirement(context);

		// The project of the owning context is tried first; any failure leaves typeSystem null for
		// the fallback below.
		if (this.owningContext != null) {
			try {
				typeSystem = context.getProjectTypeSystem(owningContext); 
			} catch (Exception e) {
				// fall back to the type's resource context below
			}
		}

		
		// Fallback: the requirement's ofType URI is described through the query service, and its
		// "resourceContext" entry names the project whose type system is loaded. If this also
		// yields nothing, typeSystem stays null.
		if (typeSystem == null) {
			Statement property = requirementResource.getProperty(RRMRequirements.ofType);
			if (property != null && property.getObject().isResource()) {
				Resource resource = property.getResource();
				if (resource != null) {
					String uri = resource.getURI();

			        // query the current artifact's context
					DescribeResult typeDescribe = QueryServiceUtil.describe(uri, null, context);
					if (typeDescribe != null && typeDescribe.getDescribeEntryList() != null) {
						DescribeEntry describeEntry = typeDescribe.getFirstDescribeEntry("resourceContext");
						if (describeEntry != null) {
							typeSystem = context.getProjectTypeSystem(describeEntry.getValue());
						}
					}
				}
			}
		}
	}

	@Override
	protected String getRequirementModel(String requirementUrl, IInternalHttpServiceExecutionContext context, IProjectTypeSystem typeSystem) throws Exception {
		// Only blank hasAttrVal nodes of the stored requirement are read here; each node's
		// attribute definition is resolved through typeSystem, and its owl:sameAs target's local
		// name picks the OSLC property.
		Resource sourceResource = getInternalRequirement(context);		
		Resource newResource = this.requirementResource;

		StmtIterator listProperties = sourceResource.listProperties();
		while (listProperties.hasNext()) {
			Statement next = listProperties.next();
			RDFNode object = next.getObject();
			String value = null;
			if (object.isAnon()) {
				Property predicate = next.getPredicate();
				if (predicate.equals(RRMType.hasAttrVal)) {
					
					Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);
					String typeURL = typeDef.getResource().getURI();
					Resource attrDefResource = typeSystem.getTypeResource(typeURL, context);
					if (attrDefResource != null) {
						if (attrDefResource.hasProperty(OWL.sameAs)) {
							Statement sameAsStmt = attrDefResource.getRequiredProperty(OWL.sameAs);
							Resource wellKnownProperty = sameAsStmt.getResource();
							String localName = wellKnownProperty.getLocalName();
							RDFNode valueObject2 = object.asResource().getProperty(RDF.value).getObject();
							
					        // title and description go through addTitle and addDescription as XML
					        // literals; created and modified become xsd:dateTime from the value's
					        // text; contributor and creator become resource links; identifier
					        // becomes xsd:string. Any other local name is not set here.
					        if(localName.equals(DCTerms.title.getLocalName())) {
					        	value = (String) valueObject2.asLiteral().getValue();
								addTitle(value);
					        } else if (localName.equals(DCTerms.description.getLocalName())) {
					        	value = (String) valueObject2.asLiteral().getValue();
								addDescription(value);
					        } else if (localName.equals(DCTerms.created.getLocalName())) {
					        	value = valueObject2.asLiteral().getValue().toString();
					        	newResource.addProperty(DCTerms.created, value, XSDDatatype.XSDdateTime);
					        } else if (localName.equals(DCTerms.modified.getLocalName())) {
					        	value = valueObject2.asLiteral().getValue().toString();
					        	newResource.addProperty(DCTerms.modified, value, XSDDatatype.XSDdateTime);
					        } else if (localName.equals(DCTerms.contributor.getLocalName())) {
					        	value = valueObject2.asResource().getURI();
					        	newResource.addProperty(DCTerms.contributor, oslcModel.createResource(value));
					        } else if (localName.equals(DCTerms.creator.getLocalName())) {
					        	value = valueObject2.asResource().getURI();
					        	newResource.addProperty(DCTerms.creator, oslcModel.createResource(value));
					        } else if (localName.equals(DCTerms.identifier.getLocalName())) {
					        	value = valueObject2.asLiteral().getValue().toString();
					        	newResource.addProperty(DCTerms.identifier, value, XSDDatatype.XSDstring);
					        }
						}
					} 
				}
			} 
		}
		
		// Runs after the well-known properties are set, so the skip check in addProperties sees
		// them; the writer is configured just before serialization.
		addAdditionalProperties(context);
		addLinks(context);
		configureWriter();
		
	    return writer.writeModel();
	}
	
	/**
	 *  Copies the attribute values and wrapped resource properties of
	 *  sourceResource to newResource, skipping well-known properties
	 *  already present on newResource.
	 */
	protected void addProperties(Model rrmModel, 
							Resource sourceResource, 
							Resource newResource,
							IInternalHttpServiceExecutionContext context)
	throws Exception {
		
		//	'rm_property' contains all the property prefixes by default
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		ServiceInfo typeServiceInfo = serviceInfoRegistry.getServiceInfo(RRCConstants.Service.Types.toString());
		IRRSResourceMapping mapping = typeServiceInfo.buildResourceMapping("", null);
		// Both prefixes are set on newResource's own model, so they apply to the serialized
		// output.
		newResource.getModel().setNsPrefix(RM_PROPERTY_NS_PREFIX, mapping.getRRSFrontingResourceUrl() + "/");
		
		newResource.getModel().setNsPrefix(XmlNamespaces.Public_RM_10.getPrefix(), XmlNamespaces.Public_RM_10.getURL());
		
		StmtIterator listProperties = sourceResource.listProperties();
		while (listProperties.hasNext()) {
			Statement next = listProperties.next();
			RDFNode object = next.getObject();

			if (object.isAnon()) {
				Property predicate = next.getPredicate();
				if (predicate.equals(RRMType.hasAttrVal)) {

					Statement typeDef = object.asResource().getProperty(RRMType.hasAttrDef);
					String typeURL = typeDef.getResource().getURI();
					Resource attrDefResource = typeSystem.getTypeResource(typeURL, context);
					
					// Attributes whose definition the type system cannot resolve are skipped.
					if (attrDefResource == null)
						continue;
					if (attrDefResource.hasProperty(OWL.sameAs)) {
						Statement sameAsStmt = attrDefResource.getRequiredProperty(OWL.sameAs);
						Resource wellKnownProperty = sameAsStmt.getResource();
						// An attribute already written under its owl:sameAs property is not
						// repeated: a title set by getRequirementModel is not copied again under
						// its attribute definition URL.
						if (newResource.hasProperty(newResource.getModel().createProperty(wellKnownProperty.getURI())))
							continue;
					}
					
					RDFNode valueObject = object.asResource().getProperty(RDF.value).getObject();
					// The remaining attribute values are copied unchanged, using the attribute
					// definition URL as the predicate.
					newResource.addProperty(rrmModel.createProperty(typeURL), valueObject);
				}
			}
			
			// These checks run for every statement, not just blank nodes; the wrapper properties
			// are renamed to the public RM vocabulary, and the MIME type is stored as xsd:string.
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceMimeType)) {
				newResource.addProperty(RmPublicV10.wrappedResourceContentType,next.getString(),XSDDatatype.XSDstring);
			} 
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceURI)) {
				newResource.addProperty(RmPublicV10.wrappedResource,next.getObject());
			}  
			if (next.getPredicate().equals(RRMWrapperResource.wrappedResourceRevisionURI)) {
				newResource.addProperty(RmPublicV10.wrappedResourceRevision,next.getObject());
			}
			if (next.getPredicate().equals(RRMRequirements.rrcContentType)) {
	        	// Copied as a plain literal built from the object's string form.
	        	newResource.addProperty(RRMRequirements.rrcContentType, next.getObject().toString());
			}
		}
	}
	

	@Override
	protected Resource getResourceType(IInternalHttpServiceExecutionContext context) throws Exception {
		String artifactType = null;
		// Cached in resourceType after the first success; when no format is found, null is
		// returned and the lookup repeats on the next call.
		if (this.resourceType == null) {
			Resource req = getInternalRequirement(context);
			
			//we know the artifactFormat based on the value we got out of type system... 
			Resource artifactFormat = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
			// Searches the requirement's whole model for value nodes whose hasAttrDef is the
			// artifact-format definition; when several match, the last one iterated wins.
			ResIterator listResourcesWithProperty = req.getModel().listResourcesWithProperty(RRMRequirements.hasAttrDef, artifactFormat);
			while (listResourcesWithProperty.hasNext()){
				Resource resource = listResourcesWithProperty.next();
				artifactType = resource.getProperty(RDF.value).getResource().getURI();
			}
			
			if (artifactType == null) {
				artifactType = getInternalArtifactType(context);
			}
			
			if (artifactType != null) {
				Resource collectionFormatValue = this.typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context);
				// The Collection format maps to the OSLC collection class; any other format maps
				// to the plain requirement class.
				if (artifactType.equals(collectionFormatValue.getURI())) {
					resourceType = OSLCModel.requirementCollectionClass20;
				}  else {
					resourceType = OSLCModel.requirementClass20;
				}
			}
		}
		return this.resourceType;
	}	
	
	/**
	 * Same format lookup as getResourceType, but neither cached nor mapped: it returns the raw
	 * format URI, or null when both sources lack it.
	 */
	protected String getArtifactType(IInternalHttpServiceExecutionContext context) throws Exception {
		String artifactType = null;
		Resource req = getInternalRequirement(context);
		
		Resource artifactFormat = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, context);
		ResIterator listResourcesWithProperty = req.getModel().listResourcesWithProperty(RRMRequirements.hasAttrDef, artifactFormat);
		while (listResourcesWithProperty.hasNext()){
			Resource resource = listResourcesWithProperty.next();
			artifactType = resource.getProperty(RDF.value).getResource().getURI();
		}
		if (artifactType == null) {
			artifactType = getInternalArtifactType(context);
		}

		return artifactType;
	}
	
	@Override
	protected void addContentToResponse(HttpResponse response, String content, String contentType, int statusCode) throws UnsupportedEncodingException {
		super.addContentToResponse(response, content, contentType, statusCode);
		// Every response written through this handler declares OSLC core version 2.0.
		response.addHeader("OSLC-Core-Version", "2.0");
	}
	
	@Override
	protected void configureWriter() throws Exception {
	    // configure writer
		if (this.contentType != null) {
			// application/xml gives the abbreviated RDF/XML form, and application/rdf+xml gives
			// plain RDF/XML; any other value leaves the writer's format unchanged.
			if (this.contentType.equals(HttpContentTypes.ApplicationXml.getMimeType()))
				writer.setOutputFormat("RDF/XML-ABBREV");
			else if (this.contentType.equals(HttpContentTypes.RdfXml.getMimeType())) {
				writer.setOutputFormat("RDF/XML");
			}
		}	
	}


	@Override
	protected String getOSLCNamespace() {
		return XmlNamespaces.OSLC_RM_20.getURL();
	}
	
	@Override
	protected void initializeModel() {
		// Gives oslcModel the RM 2.0 namespace setup that requirementResource is created in.
		this.oslcModel = OSLCModel.initializeRRMModel20();
	}
	
	@Override
	protected void validateContentType(String contentType) throws Exception {
		// A missing type and a type other than the two exact XML MIME strings are both refused
		// with the same message.
		if (contentType == null) {
			throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
		} 
		
		if (!contentType.equals(HttpContentTypes.ApplicationXml.getMimeType()) && 
			!contentType.equals(HttpContentTypes.RdfXml.getMimeType())) {
			
			throw RRSException.newMethodForbiddenException(NLS.bind(ServerMessages.AbstractOSLCContentHandler_Content_Type_Must_Be, HttpContentTypes.RdfXml.getMimeType()));
		}
	}
	
	@Override
	protected void addAdditionalProperties(IInternalHttpServiceExecutionContext context) throws Exception {
        // The resolved OSLC class is added as the resource's type when one was found.
        if (getResourceType(context) != null) {
        	this.requirementResource.addProperty(OSLCModel.rdfTypeWORKAROUND, getResourceType(context));
        }

        Resource sourceResource = getInternalRequirement(context);
		// Each collection member of the stored requirement becomes an oslc:uses link.
		StmtIterator listProperties = sourceResource.listProperties(RRMCollection.artifact);
		while (listProperties.hasNext()) {
			Statement next = listProperties.next();
			RDFNode object = next.getObject();
			this.requirementResource.addProperty(OSLCModel.uses, oslcModel.createResource(object.asResource().getURI()));
		}
		
		// Links the resource to its project's service provider when a URL can be built.
		String serviceProviderUrl = OSLCUtil.getProjectServiceDescriptorUrl(typeSystem.getProjectUrl());
		if (serviceProviderUrl != null) {
			this.requirementResource.addProperty(oslcModel.createProperty(XmlNamespaces.OSLC_Core.getURL(), "serviceProvider"), oslcModel.createResource(serviceProviderUrl));
		}
		
	
        //copy existing wrapped resource values
        Resource req = getInternalRequirement(context);
		addProperties(oslcModel, req, this.requirementResource, context);
        
        // The stored ofType is exposed as oslc:instanceShape, the reverse of the mapping used on
        // PUT.
        Statement property = req.getProperty(RRMRequirements.ofType);
        if (property != null) {
        	String typeInt = property.getObject().toString();
        	if (typeInt != null)
	        	this.requirementResource.addProperty(OSLCModel.instanceShape, oslcModel.createResource(typeInt));
        }
	}	
	
	@Override
	protected void addTitle(String title) {
		if (title != null) {
			// Unescaped before being stored as an XML literal, so "&lt;b&gt;" becomes the markup
			// "<b>".
			this.requirementResource.addProperty(DCTerms.title, StringEscapeUtils.unescapeXml(title), XMLLiteralType.theXMLLiteralType);
		}	
	}
	
	@Override
	protected void addDescription(String description) {
		if (description != null) {
			// Same handling as addTitle: XML entities are unescaped and the text is stored as an
			// XML literal.
			this.requirementResource.addProperty(DCTerms.description, StringEscapeUtils.unescapeXml(description), XMLLiteralType.theXMLLiteralType);
		}	
	}	
	
	@Override
	protected void addLinks(IInternalHttpServiceExecutionContext context) throws Exception {
		String wellKnownLinkTypeUri = null;
		String linkValue = null;
		String label = null;
		String titleValue = null;
		
		// Queries all links of the resource together with their well-known link type and,
		// optionally, a target title.
		QueryResults test = OSLCUtil.queryForAllCALMLinksWithLabels(this.resourceUrl, context);

		for (Result result : test.getResults()) {
			Binding bindingByName = result.getBindingByName("linkTarget");
			Binding wellKnownUri = result.getBindingByName("wellKnownLinkTypeUri");
			
			Binding title = result.getBindingByName("title");
			linkValue = bindingByName.getUri();
			wellKnownLinkTypeUri = wellKnownUri.getUri();
			
			// A link needs both a target URI and a link type URI; a label is passed to the writer
			// only when a title binding exists, while the plain link triple is always added.
			if ((linkValue != null) && (wellKnownLinkTypeUri != null)) {
				if (title != null) {
					titleValue = title.getLiteral().getContent();
					label = titleValue;
					writer.addLinkWithLabel(wellKnownLinkTypeUri, linkValue, label);
				}
				
				this.requirementResource.addProperty(this.oslcModel.createProperty(wellKnownLinkTypeUri), this.oslcModel.createResource(linkValue));
			}
		}
	}

	@Override
	protected void setOSLCHeader(Map<String, String> postViewHeaders) {
		// Header map used for the post view carries the same OSLC version as ordinary responses.
		postViewHeaders.put("OSLC-Core-Version", "2.0");	
	}


}
