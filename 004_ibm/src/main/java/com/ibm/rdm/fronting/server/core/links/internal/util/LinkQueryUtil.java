/*
 * Reads the links around a resource and turns them into ClientLink objects. Direct links come from
 * the links service QUERY as a Jena model, which queryLinks caches in the params' user data.
 * getLinksFromModel then makes one ClientLink from each link-class resource, and optionally from
 * each remote-link resource, adding well-known type data from the project type system and a label
 * from getLabel or from the other end of the link. Derived links take a separate path: the
 * comma-joined URL string is resolved to a project and a configuration, then handed to the
 * discovered-links REST service. Several methods write the project context or component back into
 * the caller's CoreParams, so later calls with the same params see those values.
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
import com.hp.hpl.jena.vocabulary.DCTerms;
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
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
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

public class LinkQueryUtil implements ILinkQueryUtil
{
	/**
	 * Shared instance, created lazily by getInstance. The class has no other fields, so all
	 * per-request data lives in the CoreParams passed in.
	 */
	private static LinkQueryUtil instance;
	
	/**
	 * Returns the shared instance, creating it on the first call while the field is still null.
	 */
	public static LinkQueryUtil getInstance(){
	    if(instance == null){
	        instance = new LinkQueryUtil();
	    }
	    return instance;
    }
	
    /**
     * Counts the link-class resources in a fresh query result for the resource. Unlike getLinks,
     * it bypasses the user-data cache in queryLinks and always runs the service request.
     * Remote-link resources are not counted.
     */
    public int countLinks(CoreParams coreParams, String sourceOrTarget)
    {
        LinkParams linkParams = coreParams.init(new LinkParams());
        linkParams.setSourceOrTarget(sourceOrTarget);
        linkParams.setResponseType("model");
        IServiceRequest request = ILinksService.QUERY.create(linkParams);
        IServiceResponse response = request.execute();
        Model model = (Model) response.getProperty("model");
        
        // Jena's iterator gives no size, so the loop walks it to the end and counts each matching
        // resource.
        ResIterator resIter = model.listResourcesWithProperty(RDF.type, RRS30.linkClass);
        int count = 0;
        while (resIter.hasNext())
        {    	
            ++count;
            resIter.next();
        }
        
        return count;
    }
    
	/**
	 * Convenience overload with no predicate filter, no well-known type lookup and no discovered
	 * links.
	 */
	public List<ClientLink> getLinks(CoreParams context, String resourceUrl)
    {
    	return getLinks(context, resourceUrl, null, false);
    }
	
    public List<ClientLink> getLinks(CoreParams params, String resourceUrl, String predicate, boolean includeWellKnown)
    {
    	return getLinks(params, resourceUrl, predicate, includeWellKnown, false);
    }
	
    /**
     * Both kinds of link are read from the same cached model, so including discovered links costs
     * no second query. Link-class entries come first in the result, followed by remote links.
     */
    public List<ClientLink> getLinks(CoreParams params, String resourceUrl, String predicate, boolean includeWellKnown, boolean includeDiscovered)
    {
        // A null predicate queries every link type, and the result is cached under the key without
        // a type suffix.
        Model responseModel = queryLinks(params, resourceUrl, predicate); 

        List<ClientLink> links = getLinksFromModel(resourceUrl, responseModel, RRS30.linkClass, includeWellKnown, params);
        
        if (includeDiscovered)
        {        
            // Remote links skip getLabel and get only the fallback label taken from the other end
            // of the link.
            links.addAll(getLinksFromModel(resourceUrl, responseModel, RRMType.RemoteLink, includeWellKnown, params));
        }

        return links;
    }
    
    /**
     * Builds one ClientLink per resource of resourceType. The reified-statement properties
     * rdf:subject, rdf:predicate and rdf:object supply the source, the link type and the target.
     * Each property is optional; a missing one leaves that field unset.
     */
    private List<ClientLink> getLinksFromModel(String resourceUrl, Model responseModel, Resource resourceType, boolean includeWellKnown, CoreParams params)
    {
        List<ClientLink> links = new ArrayList<ClientLink>();
        
        ResIterator resIter = responseModel.listResourcesWithProperty(RDF.type, resourceType);

        while (resIter.hasNext())
        {
            
            Resource linkResource = resIter.next();
            ClientLink link = new ClientLink();
            link.setAbout(linkResource.getURI());
            
            // Only link-class resources go through getLabel, which may issue type-system and
            // describe requests and may set the project context on params.
            if (resourceType.equals(RRS30.linkClass))
            {
            	link.setLabel(getLabel(params, resourceUrl, linkResource));            	
            }
            
            String resourceContext = null;            
            if (linkResource.hasProperty(JFSFoundationVocabulary.resourceContext))
            {
                resourceContext = linkResource.getProperty(JFSFoundationVocabulary.resourceContext).getResource().getURI();
                link.setResourceContext(resourceContext);
            }

            if (linkResource.hasProperty(RDF.predicate))
            {
                String linkType = linkResource.getProperty(RDF.predicate).getResource().getURI();
                link.setLinkTypeUrl(linkType);

                if (includeWellKnown)
                {                
                    // The provider is looked up again for every link while includeWellKnown is
                    // true.
                    IProjectTypeSystemProvider typeSystem = (IProjectTypeSystemProvider) ServiceManager.getService(this, IProjectTypeSystemProvider.class);
                    IProjectTypeSystem thisTypeSystem = null;
                    
                    if ( (Strings.isNullOrEmpty(params.getGlobalConfigurationUri()) == false ) && (("http://DEFAULT.GC".equals(params.getGlobalConfigurationUri())) == false))
                    {
                    	thisTypeSystem = typeSystem.getProjectTypesystemGlobal(null, null, params.getGlobalConfigurationUri());
                    }else{
                        String typeSystemContext = getTypeSystemContextUri(params);
                    	thisTypeSystem = typeSystem.getProjectTypesystemGlobal(typeSystemContext, params.getConfigurationUri(), params.getGlobalConfigurationUri());
                    }
                    String wellKnownLink = thisTypeSystem.getMostWellKnownType(linkType);
                    // not having a wellknown type for a link is not an exceptional situation.
                    if (wellKnownLink != null)
                    {
                        
                        link.setLinkTypeWellKnownUrl(wellKnownLink);
                        // The same-as URL is recorded only when the type system knows the
                        // well-known type as a LinkType.
                        LinkType linkTypeObj = thisTypeSystem.getLinkType(wellKnownLink);
                        if (linkTypeObj != null)
                        {
                            String sameAsUri = linkTypeObj.getSameAs();
                            link.setLinkTypeSameAsUrl(sameAsUri);
                        }
                    }

                }
            }

            if (linkResource.hasProperty(RDF.subject))
            {
                String subjectUri = linkResource.getProperty(RDF.subject).getResource().getURI();
                link.addSourceUrl(subjectUri);
            }

            if (linkResource.hasProperty(RDF.object))
            {
                String objectUri = linkResource.getProperty(RDF.object).getResource().getURI();
                link.addTargetUrl(objectUri);
            }
            
            // Example: with resourceUrl A, an unlabeled link from A to B gets label B, and a link
            // from B to A also gets label B. If neither first end equals resourceUrl, the label
            // stays null.
            if (link.getLabel() == null)
            {            	
                // fall back to the URL at the other end of the link
                if (link.getTargetURLs().size() > 0 && link.getTargetURLs().get(0).equals(resourceUrl) && link.getSourceURLs().size() > 0)
                {
                    link.setLabel((String) link.getSourceURLs().get(0));
                }
                else if (link.getSourceURLs().size() > 0 && link.getSourceURLs().get(0).equals(resourceUrl) && link.getTargetURLs().size() > 0)
                {
                    link.setLabel((String) link.getTargetURLs().get(0));
                }                
            }
            
            links.add(link);
        }

        
        return links;
    	
    }
    
    /**
     * Returns the links model for a resource. The links QUERY runs only when params hold no model
     * under this key yet, and the model then stays in user data for as long as coreParams lives.
     */
    protected Model queryLinks(CoreParams coreParams, String sourceOrTarget, String linkType)
    {
        Model model;
        // Cache key is "L_" plus the resource URL and link type, so each link type gets its own model.
        String key = new StringBuilder("L_").append(sourceOrTarget).append(linkType == null ? "" : " " + linkType).toString();
        if (coreParams.getUserData(key) == null)
        {
            // When the caller already passes LinkParams, that same object is reused and keeps the
            // source, link type and response type written below; otherwise a new LinkParams is
            // initialised from coreParams.
            LinkParams linkParams = coreParams instanceof LinkParams ? (LinkParams) coreParams : coreParams.init(new LinkParams());
            linkParams.setSourceOrTarget(sourceOrTarget);
            linkParams.setLinkType(linkType);
            linkParams.setResponseType("model");
            IServiceRequest request = ILinksService.QUERY.create(linkParams);
            IServiceResponse response = request.execute();
            model = (Model) response.getProperty("model");
            coreParams.setUserData(key, model);
        }
        else
            model = (Model) coreParams.getUserData(key);
        return model;
    }
    

    /**
     * Returns derived links for one or more comma-separated URLs. It returns an empty
     * ClientLinkList when the string is blank or when no project can be found for the first URL.
     */
    public ClientLinkList getDerivedLinks(String resourceUrls, CoreParams context, boolean hideException, Collection<String> linkTypes)
    {

        if( CharUtil.isNullOrBlank(resourceUrls))
        {
            return new ClientLinkList();
        }
        // Only the first URL drives the project and configuration lookups; the whole original
        // string, commas included, goes to the derived-links query.
        String[] urls = resourceUrls.split(",");
    	String firstURL = urls[0];
    	
    	// if it is passed in as a materialized view URI, convert it to a view URI
   	    if (firstURL != null && OSLC20ContentHandler.isMaterializedViewURI(firstURL))
   	    {
   	        firstURL = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(firstURL).toString(); 
   	    }

    	String projectContext = null;
        
    	// copy the parameters
    	CoreParams contextParams = context.init(new CoreParams());
    	
    	// The configuration is cleared only on contextParams, the object used for the project
    	// lookup, and only when a global and a local configuration are set but no project context
    	// is.
    	if (context.getGlobalConfigurationUri() != null && context.getProjectContext()==null && context.getConfigurationUri() != null)
    	{
    		contextParams.setConfigurationUri(null);
    	}

    	
    	
        projectContext  = getProjectFromContextElseFromTheResource(firstURL,contextParams);
        if (projectContext == null)
        {
            return new ClientLinkList();
        }
        
        // Writes the found project into the caller's context, so it stays there after this call.
        context.setProjectContext(projectContext);
        
        
        RestParams restParams = new RestParams();
        
    	String globalConfigurationUri = context.getGlobalConfigurationUri();
        restParams.setGlobalConfigurationUri(globalConfigurationUri);

    	String configurationUri = context.getConfigurationUri();    	
        // With no local configuration but a real global one, the working configuration is
        // requested from the VVC service for urls[0] as given, without the materialized-view
        // conversion applied to firstURL.
        if (CharUtil.isNullOrBlank(configurationUri) && (CharUtil.isNullOrBlank(globalConfigurationUri) == false) && (("http://DEFAULT.GC".equals(globalConfigurationUri)) == false))
        {
        	MappingParameters mappingParams = context.init(new MappingParameters());
        	mappingParams.setConceptUri(urls[0]);
    		IVVCService vvc = (IVVCService) Activator.getInstance().getService(IVVCService.class);
    		configurationUri = vvc.getWorkingConfiguration(mappingParams);
        }
        
        restParams.setConfigurationUri(configurationUri);
        
        restParams.setProjectContext(projectContext);
        // Requests RDF/XML from the derived-links service.
        restParams.setAccept(HttpContentTypes.RdfXml.getMimeType());
        // Authorization is skipped only when the context asks for it; the catch below covers the
        // case where authorization fails.
        if (context.shouldSkipAuth())
            restParams.setSkipAuth(true);

        try {
	        IServiceResponse response = ((IDiscoveredLinksRestService) ServiceManager.getService(LinkQueryUtil.class, IDiscoveredLinksRestService.class))
	                .performDerivedLinksQuery(restParams, resourceUrls, linkTypes);
	
	        // The response is adapted to ClientLinkList, and the List-returning overloads pass
	        // this same object on.
	        return (ClientLinkList) response.getAdapter(ClientLinkList.class);
        }
        catch(UnauthorizedException uae)
        {
            // With hideException true, an authorization failure becomes an empty list; otherwise
            // the exception reaches the caller.
            if (hideException)
            {
                return new ClientLinkList();        
            }
            else
            {
                throw uae;
            }
        }

    }
    
    
    
    /**
     * Returns the project context already in params. If there is none, it asks the project area
     * service which project owns resourceURI, passing a RestParams copy of the params.
     */
    private String getProjectFromContextElseFromTheResource(String resourceURI, CoreParams context)
    {
        String jfsOwningContext = context.getProjectContext();
        if( null == jfsOwningContext )
        {
            IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
            RestParams paramsForProjectAreas = (RestParams) context.copy(new RestParams());
            jfsOwningContext = projectAreaService.getProjectForResource(resourceURI, paramsForProjectAreas);
        }
        return jfsOwningContext;
    }
    
	/**
	 * Delegates with hideException false, so an UnauthorizedException from the derived-links query
	 * propagates to the caller.
	 */
	@Override
	public List<ClientLink> getDerivedLinks(String resourceUrl,
			CoreParams context, List<String> linkTypes)
	{
		 return getDerivedLinks(resourceUrl, context, false, linkTypes);
	}

	@Override
	public List<ClientLink> getDerivedLinks(String[] resourceUrls,
			CoreParams context, boolean hideException,List<String> linkTypes)
	{
	       // Joins the URLs with commas to match the split in the string overload; for example,
	       // [a, b, c] gives "a,b,c". An empty array yields an empty string.
	       StringBuilder sb = new StringBuilder();
	        int index = 0;
	        for (String resourceUrl : resourceUrls)
	        {
	            if (index++ > 0)
	                sb.append(",");
	            sb.append(resourceUrl);
	        }
	        String resourceUrlString = sb.toString();
	        return getDerivedLinks(resourceUrlString, context, hideException,linkTypes);
	}

	@Override
	public ClientLinkList getDerivedLinksAsList(String[] resourceUrls,
			CoreParams context, boolean hideException, List<String> linkTypes)
	{
        // The cast holds because the array overload returns what the string overload produced,
        // which is a ClientLinkList.
        return (ClientLinkList) getDerivedLinks( resourceUrls,  context,  hideException,  linkTypes);
	}
	
	
	/**
	 * Picks a label in this order: a non-empty rdf:value literal, then dcterms:title, then the
	 * value of the first hasAttrVal entry whose attribute definition matches the project's
	 * well-known Title definition. Returns null if none of these applies.
	 */
	public String getLabel(CoreParams context, String resourceUrl, Resource linkResource)
	{

		if(linkResource.hasProperty(RDF.value) && !linkResource.getProperty(RDF.value).getLiteral().getString().equals("")){
			return linkResource.getProperty(RDF.value).getLiteral().getString();
		}
		else if(linkResource.hasProperty(DCTerms.title))
		{
			return linkResource.getProperty(DCTerms.title).getObject().asLiteral().getString();
		}
		
		String title = null;
		// Must run before the type-system context is read, because it may fill in the component
		// and the project context used for the lookup below.
		ensureRequirementProjectContextIsPresentInRequestHeaders(resourceUrl, context);
		final String typeSystemContext = getTypeSystemContextUri(context);
    String titleAttributeDefinition =
			Activator.getInstance().
			getProjectTypeSystem(typeSystemContext,context.getConfigurationUri()).
			getWellKnownAttributeDefinition(
					RRMType.WellKnownAttributeDefinition.Title).getUrl();

		StmtIterator attrValIt = linkResource.listProperties(RRMRequirements.hasAttrVal);
		String linkUrl = linkResource.getURI();
		titleAttributeDefinition = toAbsoluteUrl(linkUrl, titleAttributeDefinition);
		while (attrValIt.hasNext()) {
			Attribute attr = resourceToAttribute(attrValIt.next().getResource());
			String attrDef = toAbsoluteUrl(linkUrl, attr.getAttrDef());
			if (attrDef.equals(titleAttributeDefinition))
     {
				title = attr.getAttrValue();
				break;
			}
		}
		return title;
	}

	
  /**
   * The type-system context is just the component from params, which may be null. Both
   * getLinksFromModel and getLabel go through this method.
   */
  protected String getTypeSystemContextUri(CoreParams context)
  {
    String typeSystemContext = null;
    typeSystemContext = context.getComponent();
    return typeSystemContext;
  }

  
	/**
	 * Resolves rest against base with java.net.URL, so an absolute rest comes back unchanged. Any
	 * failure, such as a malformed URL, is rethrown unchecked as a RuntimeException.
	 */
	protected String toAbsoluteUrl(String base, String rest) {
		try {
			return new URL(new URL(base), rest).toString();
		} catch (Exception mfe) {
			throw new RuntimeException(mfe);
		}
	}

	/**
	 * Converts a hasAttrVal node into an Attribute. A literal value keeps its lexical form and
	 * datatype; a resource value keeps its URI with a null datatype. The node is expected to carry
	 * both hasAttrDef and rdf:value.
	 */
	private Attribute resourceToAttribute(Resource attrVal) {
		String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();

		Statement rdfValue = attrVal.getProperty(RDF.value);
		String attrValue;
		Attribute.Type type;
		RDFDatatype datatype = null;
		RDFNode valueObject = rdfValue.getObject();
		if (valueObject.isLiteral()) {
			final Literal rdfValueLiteral = valueObject.asLiteral();
			attrValue = rdfValueLiteral.getLexicalForm();
			datatype = rdfValueLiteral.getDatatype();
			type = Attribute.Type.LITERAL;
		} else {
			final Resource rdfValueResource = valueObject.asResource();
			attrValue = rdfValueResource.getURI();
			type = Attribute.Type.RESOURCE;
		}
		return new Attribute(attrDef, attrValue, datatype, type);
	}
    /**
     * Runs only when either the project context or the component is missing. It then sets the
     * project context, and the component when applicable, from whatever the lookup finds,
     * replacing any project context already present.
     */
    private void ensureRequirementProjectContextIsPresentInRequestHeaders(
            String requirementUri, CoreParams context) {
        boolean includeComponentsCheck = false;
        if (context.getComponent() == null)
          includeComponentsCheck = true;
        if (context.getProjectContext() == null || includeComponentsCheck) {
            requirementUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(requirementUri).toString();
            String projectContextUri = null;
            // Repositories flagged by is06Aware ask the project area service. Others first read
            // the jfs resource context from a describe model cached in user data under the URI,
            // then fall back to a describe query.
            if (RepositoryVersion.is06Aware())
            {
              IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
              RestParams paramsForProjectAreas = context.init(new RestParams());
              projectContextUri = projectAreaService.getProjectForResource(requirementUri, paramsForProjectAreas);
            }
            else
            {
                // if a describe model is already cached for the resource, take the context from it
                Model describeModel = (Model) context.getUserData(requirementUri);
                if( null != describeModel )
                {
                    String projectContextElement = new StringBuilder(XmlNamespaces.Jfs.getURL()).append(JFSFoundationVocabulary.resourceContext.getLocalName()).toString();
                    Property projectContextProp = describeModel.createProperty(projectContextElement);
                    Resource r = describeModel.getResource(requirementUri);
                    Statement projectContextStmt = r.getProperty(projectContextProp);
                  if (projectContextStmt != null)
                    {
                        projectContextUri = projectContextStmt.getResource().getURI();
                    }
                }
                if (null == projectContextUri)
                {
                    // The describe query runs as a preauthorized user and carries only the
                    // caller's configuration.
                    QueryParams qp = new QueryParams().setPreauthorizedUser();
                    qp.setConfigurationUri(context.getConfigurationUri());
                    DescribeResult result = QueryServiceUtil.describe(requirementUri,qp).getFirstDescribeResult();
                    if( null != result )
                    {
                        DescribeEntry entry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(),XmlNamespaces.Jfs.getURL());
                        if (null != entry)
                        {
                            projectContextUri = entry.getValue();
                        }
                    }
                }
            }
          if (ComponentProjectUris
            .isComponentProjectUri(projectContextUri)) {
            // if project context uri is a component project uri, then actually we
            // want to send it as a component uri and context uri as projectArea
            // slug
            String componentSlug = ComponentProjectUris
              .componentResourceUriFromComponentProjectUri(projectContextUri);
            String projectSlug = ComponentProjectUris
              .jtsProjectAreaFromComponentProjectUri(projectContextUri);
            context.setComponent(componentSlug);
            context.setProjectContext(projectSlug);
          } else {
            // Otherwise the URI is stored as is; it is null when no lookup found a context.
            context.setProjectContext(projectContextUri);
          }
        }
    }

    /**
     * Forwards the change unchanged to the links cache REST service, which decides what the action
     * value means.
     */
    @Override
	public void updateLinkCache(RestParams context, String sourceURL, String targetURL, String typeURL, String action) {
    	
    	((ILinksCacheRestService) ServiceManager.getService(LinkQueryUtil.class, ILinksCacheRestService.class))
        .updateCache(context, sourceURL, targetURL, typeURL, action);
		
	}

}
