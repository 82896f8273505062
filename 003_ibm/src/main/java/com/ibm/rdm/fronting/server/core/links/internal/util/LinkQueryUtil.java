/*
 * Reads links through the links QUERY service and turns the returned Jena models into ClientLink
 * objects. Query models are cached in the CoreParams user data under a key built from the resource
 * and link type, so repeated calls with the same params object reuse them. A link's label is its
 * rdf:value, or else its title attribute, which first requires the project context and component
 * to be found for the resource. Derived links come from the discovered-links service after the
 * project context and local configuration are worked out from the first resource URL. Link cache
 * updates are passed on to the links cache service.
 */
package com.ibm.rdm.fronting.server.core.links.internal.util;

import com.google.common.base.Strings;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.core.links.ILinksCacheRestService;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.discoveredlinks.IDiscoveredLinksRestService;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LinkQueryUtil implements ILinkQueryUtil {

	private static LinkQueryUtil instance;

	/**
	 * Built on the first call and returned on every call after it.
	 */
	public static LinkQueryUtil getInstance() {
		if (instance == null) {
			instance = new LinkQueryUtil();
		}
		return instance;
	}

	/**
	 * Unlike queryLinks this does not use the user-data cache, so each call runs a new query; the
	 * count is the number of resources typed as the link class.
	 */
	public int countLinks(CoreParams coreParams, String sourceOrTarget) {
		LinkParams linkParams = (LinkParams) coreParams.init(new LinkParams());
		linkParams.setSourceOrTarget(sourceOrTarget);
		// Asking for "model" makes the response carry a Jena model under the "model" property,
		// which is read below.
		linkParams.setResponseType("model");
		IServiceRequest request = ILinksService.QUERY.create(linkParams);

		IServiceResponse response = request.execute();
		Model model = (Model) response.getProperty("model");

		ResIterator resIter = model.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		int count = 0;
		while (resIter.hasNext()) {
			count += 1;
			resIter.next();
		}
		return count;
	}

	@Override
	public List<ClientLink> getLinks(CoreParams context, String resourceUrl) {
		return getLinks(context, resourceUrl, null, false);
	}

	/**
	 * Each resource typed as the link class gives one ClientLink holding its URI, label, resource
	 * context, link type, and source and target URLs. With includeWellKnown set, the type system
	 * is looked up again for every link that has a predicate.
	 */
	public List<ClientLink> getLinks(CoreParams params, String resourceUrl, String predicate, boolean includeWellKnown) {
		Model responseModel = queryLinks(params, resourceUrl, predicate);

		List<ClientLink> links = new ArrayList<ClientLink>();
		ResIterator resIter = responseModel.listResourcesWithProperty(RDF.type, RRS30.linkClass);
		while (resIter.hasNext()) {
			Resource linkResource = resIter.next();
			ClientLink link = new ClientLink();
			
			link.setAbout(linkResource.getURI());
			
			link.setLabel(getLabel(params, resourceUrl, linkResource));
			
			String resourceContext = null;
			if (linkResource.hasProperty(JFSFoundationVocabulary.resourceContext)) {
				resourceContext = linkResource.getProperty(JFSFoundationVocabulary.resourceContext).getResource()
						.getURI();
				link.setResourceContext(resourceContext);
			}
			
			if (linkResource.hasProperty(RDF.predicate)) {
				String linkType = linkResource.getProperty(RDF.predicate).getResource().getURI();
				link.setLinkTypeUrl(linkType);
				if (includeWellKnown) {
					IProjectTypeSystemProvider typeSystem = (IProjectTypeSystemProvider) ServiceManager.getService(this, IProjectTypeSystemProvider.class);
					
					IProjectTypeSystem thisTypeSystem = null;

					// A global configuration alone selects the type system; otherwise the
					// component is the context and the local and global configuration URIs are
					// passed as well.
					if (!Strings.isNullOrEmpty(params.getGlobalConfigurationUri())) {
						thisTypeSystem = typeSystem.getProjectTypesystemGlobal(null, null, params.getGlobalConfigurationUri());
					}  else {
					  String typeSystemContext = getTypeSystemContextUri(params);

					  thisTypeSystem = typeSystem.getProjectTypesystemGlobal(typeSystemContext,
						 params.getConfigurationUri(), params.getGlobalConfigurationUri());
					}
					
					// The well-known URL is set only when the type system maps the link type to
					// one, and the sameAs URL only when that well-known type resolves to a
					// LinkType.
					String wellKnownLink = thisTypeSystem.getMostWellKnownType(linkType);
					if (wellKnownLink != null){
						link.setLinkTypeWellKnownUrl(wellKnownLink);
						LinkType linkTypeObj = thisTypeSystem.getLinkType(wellKnownLink);
						if(linkTypeObj != null) {
							String sameAsUri = linkTypeObj.getSameAs();
							link.setLinkTypeSameAsUrl(sameAsUri);
						}						
					}
				}
			}
			// getProperty reads one subject and one object, so each ClientLink gets at most one
			// source and one target URL.
			if (linkResource.hasProperty(RDF.subject)) {
				String subjectUri = linkResource.getProperty(RDF.subject).getResource().getURI();
				link.addSourceUrl(subjectUri);
			}
			if (linkResource.hasProperty(RDF.object)) {
				String objectUri = linkResource.getProperty(RDF.object).getResource().getURI();
				link.addTargetUrl(objectUri);
			}
			links.add(link);
		}
		return links;
	}

	protected Model queryLinks(CoreParams coreParams, String sourceOrTarget, String linkType) {
		Model model;
		String key = new StringBuilder().append("L_").append(sourceOrTarget).append(linkType == null ? "" : " " + linkType).toString();
		
		if (coreParams.getUserData(key)==null) {
			
			LinkParams linkParams = (LinkParams) coreParams.init(new LinkParams());
			linkParams.setSourceOrTarget(sourceOrTarget);
			linkParams.setLinkType(linkType);
			linkParams.setResponseType("model");
			IServiceRequest request = ILinksService.QUERY.create(linkParams);

			IServiceResponse response = request.execute();
			model = (Model) response.getProperty("model");
			
			coreParams.setUserData(key, model);
		}
		else {
			model = (Model)coreParams.getUserData(key);
		}
		return model;
	}

	@Override
	public ClientLinkList getDerivedLinks(String resourceUrls, CoreParams context, boolean hideException, Collection<String> linkTypes) {

		// Blank input returns an empty list without any service call.
		if (CharUtil.isNullOrBlank(resourceUrls)) {
			return new ClientLinkList();
		}

		// The URLs are comma-separated, and only the first one decides the project context and
		// working configuration; for "a,b" both come from a.
		String[] urls = resourceUrls.split(",");
		
		// The project context is taken from the first resource; a materialized view URI
		// is converted to its view URI first
		String firstURL = urls[0];
		if (firstURL != null && OSLC20ContentHandler.isMaterializedViewURI(firstURL)) {
			firstURL = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(firstURL).toString();
		}
		String projectContext = getProjectFromContextElseFromTheResource(firstURL, context);
		
		// A resource with no findable project yields an empty list and no query.
		if (projectContext == null) {
			return new ClientLinkList();
		}

		// This writes the project into the caller's context, so the change remains after the call.
		context.setProjectContext(projectContext);

		RestParams derivedParams = new RestParams();

		// pass in the global configuration onto the derivedparams
		String gc = context.getGlobalConfigurationUri();
		derivedParams.setGlobalConfigurationUri(gc);

		String lc = context.getConfigurationUri();
		if (CharUtil.isNullOrBlank(lc) && !CharUtil.isNullOrBlank(gc) && !"http://DEFAULT.GC".equals(gc)) {
			MappingParameters p = (MappingParameters) context.init(new MappingParameters());
			p.setConceptUri(urls[0]);

			IVVCService vvc = (IVVCService) Activator.getInstance().getService(IVVCService.class);
			lc = vvc.getWorkingConfiguration(p);
		}

		derivedParams.setConfigurationUri(lc);
		derivedParams.setProjectContext(projectContext);

		// now set the format
		derivedParams.setAccept(HttpContentTypes.RdfXml.getMimeType());

		// authorization is skipped only when the context asks for it; a hidden
		// exception is caught below
		if (context.shouldSkipAuth()) {
			derivedParams.setSkipAuth(true);
		}

		IServiceResponse response;
		try {
			response = ((IDiscoveredLinksRestService) ServiceManager.getService(LinkQueryUtil.class,
					IDiscoveredLinksRestService.class)).performDerivedLinksQuery(derivedParams, resourceUrls, linkTypes);
			
			// The response is adapted straight into the list of links.
			return (ClientLinkList) response.getAdapter(ClientLinkList.class);
		} catch (UnauthorizedException uae) {
			// An unauthorized error is rethrown unless hideException is set, in which case an
			// empty list is returned; other exceptions pass through.
			if (!hideException) {
				throw uae;
			}
		}
		return new ClientLinkList();
	}
	
	/**
	 * The context's project wins; the project area service is asked only when it is null, and its
	 * result may be null too.
	 */
	private String getProjectFromContextElseFromTheResource(String resourceURI, CoreParams context) {
		String jfsOwningContext = context.getProjectContext();
		if (jfsOwningContext == null) {
			jfsOwningContext = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(
					resourceURI, (RestParams) context.copy(new RestParams()));
		}
		return jfsOwningContext;
	}

	public List<ClientLink> getDerivedLinks(String resourceUrl, CoreParams context, List<String> linkTypes) {
		return getDerivedLinks(resourceUrl, context, false, linkTypes);
	}
	
	/**
	 * The URLs are joined with commas, e.g. {"a","b"} gives "a,b", which the string overload
	 * splits again.
	 */
	public List<ClientLink> getDerivedLinks(String[] resourceUrls, CoreParams context, boolean hideException, List<String> linkTypes) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (String resourceUrl : resourceUrls) {
			if (count++ > 0) {
				sb.append(",");
			}
			sb.append(resourceUrl);
		}
		String resourceUrlString = sb.toString();
		return getDerivedLinks(resourceUrlString, context, hideException, linkTypes);
	}

	public String getLabel(CoreParams context, String resourceUrl, Resource linkResource) {
		// A non-empty rdf:value literal is used as the label as it stands.
		if (linkResource.hasProperty(RDF.value) && !linkResource.getProperty(RDF.value).getLiteral().getString().equals("")) {
			return linkResource.getProperty(RDF.value).getLiteral().getString();
		}
		
		String title = null;
		// Otherwise the title is taken from the link's title attribute value
		ensureRequirementProjectContextIsPresentInRequestHeaders(resourceUrl, context);
		String typeSystemContext = getTypeSystemContextUri(context);
		String titleAttributeDefinition = Activator.getInstance()
				.getProjectTypeSystem(typeSystemContext, context.getConfigurationUri())
				.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
		
		StmtIterator attrValIt = linkResource.listProperties(RRMRequirements.hasAttrVal);			
		String linkUrl = linkResource.getURI();
		
		titleAttributeDefinition = toAbsoluteUrl(linkUrl, titleAttributeDefinition);
		
		while (attrValIt.hasNext()) {
			Attribute attr = resourceToAttribute(attrValIt.next().getResource());			
			String attrDef = toAbsoluteUrl(linkUrl, attr.getAttrDef());			
			if (attrDef.equals(titleAttributeDefinition)) {
				title = attr.getAttrValue();
				break;
			}
		}	
		return title;
	}

	/**
	 * The component alone is the type system context and may be null.
	 */
	protected String getTypeSystemContextUri(CoreParams context) {
		String typeSystemContext = null;
		// the component is used as the type system context
		typeSystemContext = context.getComponent();
		return typeSystemContext;
	}

	/**
	 * An absolute rest is returned as is, and a relative one is resolved against base. Any
	 * failure, such as a null or malformed base, is rethrown as a RuntimeException.
	 */
	protected String toAbsoluteUrl(String base, String rest) {
		try {
			return new URL (new URL(base), rest).toString(); 
		} catch (Exception mfe) {
			throw new RuntimeException(mfe);
		}
	}
		
	
	/**
	 * The attribute value needs both a definition link and an rdf:value. A literal gives its
	 * lexical form and datatype, and a resource gives its URI with a null datatype.
	 */
	private Attribute resourceToAttribute(Resource attrVal) {
		String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();

		Statement rdfValue = attrVal.getProperty(RDF.value);

		String attrValue;
		Attribute.Type type;
		RDFDatatype datatype = null;
		RDFNode valueObject = rdfValue.getObject();
		if (valueObject.isLiteral()) {
			Literal rdfValueLiteral = valueObject.asLiteral();
			attrValue = rdfValueLiteral.getLexicalForm();
			datatype = rdfValueLiteral.getDatatype();
			type = Attribute.Type.LITERAL;
		} else {
			Resource rdfValueResource = valueObject.asResource();
			attrValue = rdfValueResource.getURI();
			type = Attribute.Type.RESOURCE;
		}

		Attribute attr = new Attribute(attrDef, attrValue, datatype, type);

		return attr;
	}

	private void ensureRequirementProjectContextIsPresentInRequestHeaders(String requirementUri, CoreParams context) {
		// check if we have a valid project context
		boolean includeComponentsCheck = false;
		if (context.getComponent() == null) { // we will want to use components
			includeComponentsCheck = true;
		}

		// This runs when the project context is missing, and also when only the component is
		// missing.
		if (context.getProjectContext() == null || includeComponentsCheck) {
			// since we don't have the project context on hand we have to extract it
			// from the resource
			requirementUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(requirementUri).toString();

			String projectContextUri = null;
			// A describe model already cached in user data under the view URI is checked first, to
			// avoid a describe query.
			Model describeModel = (Model) context.getUserData(requirementUri);
			if (describeModel != null) {
				String projectContextElement = new StringBuilder().append(XmlNamespaces.Jfs.getURL()).append(
						JFSFoundationVocabulary.resourceContext.getLocalName()).toString();
				Property projectContextProp = describeModel.createProperty(projectContextElement);
				Resource resource = describeModel.getResource(requirementUri);
				Statement projectContextStmt = resource.getProperty(projectContextProp);
				if (projectContextStmt != null) {
					projectContextUri = projectContextStmt.getResource().getURI();
				}
			}

			if (projectContextUri == null) {
				// The describe query runs as a preauthorized user against the caller's local
				// configuration.
				QueryParams qp = new QueryParams().setPreauthorizedUser();
				// set the configuration uri onto the query params
				qp.setConfigurationUri(context.getConfigurationUri());
				DescribeResult result = QueryServiceUtil.describe(requirementUri, qp).getFirstDescribeResult();
				if (result != null) {
					// Since we are describing a requirement, a JFS resource context should be included
					DescribeEntry entry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(),
							XmlNamespaces.Jfs.getURL());

					if (entry != null) {
						projectContextUri = entry.getValue();
					}

				}
			}

			// A component project URI is split into the component and project area, both of which
			// are set; any other value, even null, replaces the project context on the context.
			if (ComponentProjectUris.isComponentProjectUri(projectContextUri)) {
				String componentSlug = ComponentProjectUris.componentResourceUriFromComponentProjectUri(projectContextUri);
				String projectSlug = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectContextUri);
				context.setComponent(componentSlug);
				context.setProjectContext(projectSlug);
			} else {
				context.setProjectContext(projectContextUri);
			}
		}
	}
	
	@Override
	public void updateLinkCache(RestParams context, String sourceURL, String targetURL, String typeURL, String action){
		// The action string is passed unchanged to the links cache service, which does the update.
		ILinksCacheRestService linkCacheRestService = (ILinksCacheRestService) ServiceManager.getService(LinkQueryUtil.class, ILinksCacheRestService.class);
		linkCacheRestService.updateCache(context, sourceURL, targetURL, typeURL, action);
	}	
}
