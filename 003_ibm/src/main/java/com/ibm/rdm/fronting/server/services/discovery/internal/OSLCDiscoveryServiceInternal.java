package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.OSLC20ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ReqIFFactories;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSHomeMenuVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.SAXException;

public class OSLCDiscoveryServiceInternal extends InternalDomainServiceBase {

    private static Log logger = LogFactory.getLog(OSLCDiscoveryServiceInternal.class);

    /**
     * This is resolved once, when the instance is created. The Activator service must already be
     * registered by then.
     */
    private final IConfigurationCacheService iccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

    // a helper class used to get various configuration
    private final DiscoveryConfigurationHelper configHelper = DiscoveryConfigurationHelper.getinstance();

    /**
     * This is used to strip the query string before matching a descriptor path.
     */
    private final String URL_QUERYSTRING_CHAR = "?";

    public static final String DISCOVERY_PATH_FRAGMENT = "oslc_rm";

    public static final String SERVICES_CATALOG_PATH_FRAGMENT = "catalog";

    public static final String SERVICES_DESCRIPTOR_PATH_FRAGMENT = "services.xml";

    public static final String LINKS_PATH_FRAGMENT = "links";
    
    private static final String VIEW_PROJECTS_BASE_PATH = "/web";
    
    private static final String VIEW_PROJECTS_IMAGE_PATH = "/web/com.ibm.rdm.web/common/images/all-projects.png";

    private static final String HOME_MENU_ALL_USAGE_URL = "http://galbenia.net/ns/ui/menuUsage#all";
    
    private static final String QUERY_COMPONENT_URI = "?componentURI=";

    public void doGetInternal(InternalHttpExecutionContext context) throws Exception {
        String documentContent = null;
        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();

        String requestURIString = RequestUtils.getRequestURI(request);
        String[] pathFragments = getPathFragmentsFromRequest(request);

        int lastFragmentIndex = pathFragments.length - 1;
        // An empty fragment array would throw here. The request path is assumed to have at least
        // one segment.
        String lastPathFragment = pathFragments[lastFragmentIndex];
        ServiceProviderCatalog cat;
        if (SERVICES_CATALOG_PATH_FRAGMENT.equals(lastPathFragment)) {
            cat = buildRMCatalogDoc(context);
            documentContent = cat.getRdfXmlString();

            // Set the Content-Type header of the response from the catalog.
            response.addHeader("Content-Type", cat.getContentType());
        } else if (RRCConstants.Service.HomeMenu.getFrontingName().equals(
                lastPathFragment)) {
            String allString = RequestUtils.getFirstParameterValue(
                    request, "all");
            //If relatedUriString is not null then bydefault all would be true. No need to look for all value.
            String relatedUriString = RequestUtils.getFirstParameterValue(request, "relatedUri");
            // A relatedUri parameter forces all=true whatever "all" says. Without either parameter
            // only the current user's project areas are listed.
            boolean all = false;           
            if (relatedUriString != null) {
                all = true;
            } else if (allString != null) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value gives false.
                all = Boolean.parseBoolean(allString);
            }           
            documentContent = buildHomeMenuDocument(context, all);
            // set the response type to be rdf+xml as well
            response.addHeader("Content-Type",
                    HttpContentTypes.RdfXml.getMimeType());
        } else {
            // determine if it's a <projectname>/services.xml request
            if (!isValidProjectDescriptorPath(requestURIString, getDiscoveryServiceRootPath())) {
                // A path that is neither the catalog, the home menu nor "<project>/services.xml"
                // is rejected as a bad request.
                throw RRSException.newBadRequestException();
            }
            // The path has already been checked to end in "<project>/services.xml", so the
            // second-to-last fragment is the project id.
            String projectId = pathFragments[lastFragmentIndex - 1];

            // build the project services document
            ServiceDescriptor desc = buildProjectServicesDescriptorDoc(context,
                    projectId);
            if (desc == null) {
                response.setStatusCode(404);
                return;
            }

            // isTrueRDF always returns false here, so the else branch runs unless a subclass
            // overrides it.
            if (isTrueRDF()) {
                documentContent = RDFWriterUtil.serializeModelToString(desc.getRdf());
            } else {
                // serialize the document and keep only the contents of its root element
                String doc = RDFWriterUtil.serializeModelToString(
                        desc.getRdf());
                Document parse = XMLUtil.parse(new StringReader(doc));
                // Only the children of the RDF root element are kept, so the body has no enclosing
                // rdf:RDF wrapper.
                DocumentFragment contents = XMLUtil.contents(parse.getDocumentElement(), false);
                documentContent = XMLUtil.serializeNonXHTML(contents, null);
            }
            // set the response type
            response.addHeader("Content-Type",
                    desc.getContentType());

        }
        
        documentContent.replaceAll("amp;", "");
        // construct an input stream from the content
        BasicHttpEntity outEntity = new BasicHttpEntity();
        response.setEntity(outEntity);
        outEntity.setContent(StreamUtil.stringToUTFByteStream(documentContent));
        // Headers and entity are set before the status, and every successful branch answers 200.
        response.setStatusCode(200);
    }

    /**
     * Whether services using this helper produces a true rdf or not.
     * Currently false as services does not use a true rdf content
     */
    protected boolean isTrueRDF() {
        // Subclasses can return true to send the whole serialized RDF model.
        return false; // All the services currently are wrapped in <RDF ...>...</RDF> format
    }

    public void doHeadInternal(InternalHttpExecutionContext context) throws Exception {
        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();
        String requestURIString = RequestUtils.getRequestURI(request);
        boolean isValidPath = false;
        String discoveryPath = getDiscoveryServiceRootPath();
        String serviceCatalogPath = discoveryPath + SERVICES_CATALOG_PATH_FRAGMENT;

        // Only an exact match counts. A catalog request that carries a query string falls through
        // to the 404 branch.
        if (serviceCatalogPath.equals(requestURIString)) {
            isValidPath = true;
            // set the response type to be OslcDiscServiceProviderCatalog
            response.addHeader("Content-Type",
                    HttpContentTypes.OslcDiscServiceProviderCatalog.getMimeType());
        } else if (isValidProjectDescriptorPath(requestURIString, discoveryPath)) {
            String[] pathFragments = getPathFragmentsFromRequest(request);
            // The path has the form "<root><project>/services.xml", so the project id is the
            // second-to-last fragment.
            String projectId = pathFragments[pathFragments.length - 2];

            // for HEAD requests, we need to do a GET on the ProjectArea to ensure access.
            String projectAreaUrl = getJFSProjectAreaUrl(projectId);
            IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);
            RestParams params = context.getRestParams();
            // This changes the shared RestParams of the request context.
            params.setURI(projectAreaUrl);
            try {
                // The GET is made only for its access check. Its body is ignored, and any
                // RRSException (for example 403 or 404) becomes the HEAD response status below.
                restClient.get(params);
                // This line is reached only if the project area GET succeeds.
                isValidPath = true; // if not RRSException, then its good
                response.setHeader("Content-Type",
                        HttpContentTypes.OslcRmServiceDescription.getMimeType());
            } catch (RRSException e) {
                String message = ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_0 + requestURIString;
                InputStream input = new ByteArrayInputStream(message.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
                // construct the response entity
                BasicHttpEntity outEntity = new BasicHttpEntity();
                response.setEntity(outEntity);
                outEntity.setContent(input);
                // The status code and reason phrase come from the exception, and the protocol
                // version is kept from the existing status line.
                response.setStatusLine(new BasicStatusLine(response.getStatusLine().getProtocolVersion(),
                        e.getErrorCode(), e.getMessage()));
                return;
            }
        }
        if (isValidPath) {
            response.setStatusCode(200);
        } else {
            // TODO how to set the message body when Content Length is 0 - this must be done in request wrapper
            response.setStatusCode(404);
        }
    }

    @Override
    public void doPostInternal(InternalHttpExecutionContext context) throws Exception {
        super.doPostInternal(context);
    }

    @Override
    public void doPutInternal(InternalHttpExecutionContext context) throws Exception {
        super.doPutInternal(context);
    }

    @Override
    public void doDeleteInternal(InternalHttpExecutionContext context) throws Exception {
        super.doDeleteInternal(context);
    }

    /**
     * This service never allows data redirects.
     */
    public boolean allowsDataRedirect() {
        return false;
    }

    /** FIXME - swizzle out the frontend name for the discovery service. */
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.LinkTypes;
    }

    protected ServiceDescriptor getServiceDescriptor() {
        return new ServiceDescriptor();
    }

    protected ServiceProviderCatalog getServiceProviderCatalog() {
        return new ServiceProviderCatalog();
    }

    /**
     * Builds and returns the project service descriptor.
     * 
     * @param context the execution context of the request
     * @param projectId The id of the project for which the document is being built.
     * @return The service descriptor of the project, or null if the project is not found.
     * @throws Exception
     */
    protected ServiceDescriptor buildProjectServicesDescriptorDoc(InternalHttpExecutionContext context,
            String projectId)
            throws Exception {
        List<String> componentUris = new ArrayList<String>();
        IJAFProjectArea projectAreaResource = getProjectAreaById(context, projectId);
        if (projectAreaResource == null) {
            return null;
        }
        String encodedPickerProjectParam = computePickerProjectUrlParameter(context,
                projectAreaResource);

        String webAppUrl = Config.getInstance().getRDMWebAppRequirementPickerURL();
        ServiceDescriptor serviceDescriptor = getServiceDescriptor();
        String requestURIString = RequestUtils.getRequestURI(context.getRequest());

        serviceDescriptor.setAbout(requestURIString);
        serviceDescriptor.setOslcDetailsUrl(projectAreaResource.getUrl());
        serviceDescriptor.setTitle(projectAreaResource.getName());
        serviceDescriptor.setDescription(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_2 + projectAreaResource.getName());
        // FIXME - it'd be nice to point this at a page with the correct info for this service
        // provider.
        serviceDescriptor.setPublisher(Config.getInstance().getRDMFrontSideURL() + "/application-about");

        // This encoded project URL is appended to several factory and query URLs below, so it must
        // stay URL-encoded.
        String encodedProjectUrl = UriUtil.encode(projectAreaResource.getUrl());

        String homeURL = null;
        // The configuration context is looked up in this order: "oslc_config.context", then
        // "oslc.configuration", then "Configuration-Context". The first header present wins.
        Header oslcConfigContextHeader = context.getRequest().getFirstHeader("oslc_config.context");
        if(oslcConfigContextHeader==null){
            //Check if we get the alternate OSLC header for configuration-context
            oslcConfigContextHeader = context.getRequest().getFirstHeader("oslc.configuration");
            if(oslcConfigContextHeader==null){
                oslcConfigContextHeader = context.getRequest().getFirstHeader("Configuration-Context");
            }
        }       
        IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
        
        // Global configuration resolution runs only when the GC application is available and a
        // context header with a value was sent. Otherwise the plain project dashboard URL is used.
        if(gcService.isGcApplicationAvailable() && oslcConfigContextHeader!=null && oslcConfigContextHeader.getValue() !=null){
            String specifiedGC = oslcConfigContextHeader.getValue();            
            Optional<Boolean> isGcUri = gcService.isGlobalConfigationUri(specifiedGC);
            // An absent Optional (the URI could not be classified) is handled the same way as
            // false.
            if(isGcUri.isPresent() && isGcUri.get()){
                Map<String, String> componentsAndProjects = new HashMap<String, String>();
                // This fills componentsAndProjects with component URI to project area URL pairs
                // for the given global configuration.
                gcService.getProjectsandConfigurationsFromGC(context.getRestParams(), specifiedGC, null, componentsAndProjects);
                String component = null;
                for(Map.Entry<String, String> entry: componentsAndProjects.entrySet()){
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    // Only the first component mapped to this project is used to build the home
                    // URL. Map iteration order is unspecified, so with several components the
                    // choice can vary.
                    if(entry.getValue().equals(projectAreaResource.getUrl())){
                        component = entry.getKey();
                        break;
                    }                    
                }
                if(component!=null){
                    String componentProjectUri = ComponentProjectUris.componentRootProjectFromJtsProject(projectAreaResource.getUrl());
                    componentProjectUri = ComponentProjectUris.componentProjectUriFromComponentRootProject(componentProjectUri, component);
                    
                    String encodedcomponentProjectUri = UriUtil.encode(componentProjectUri);                             
                    homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedcomponentProjectUri;
                }
                // Every component of this project is collected for ReqIF factories. This loop
                // compares case-insensitively and, unlike the loop above, does not skip null
                // values.
                for(String componentUri: componentsAndProjects.keySet()){
                    if(componentsAndProjects.get(componentUri).equalsIgnoreCase(projectAreaResource.getUrl())){
                        componentUris.add(componentUri);
                    }
                }
            }
            
            // If no component was resolved from the GC, use the component of the project's default configuration.
            if(homeURL ==null){
                String componentURI = getCompounetUriFromProjectsDefaultConfiguration(context, projectAreaResource.getUrl());
                // The component may be null here; it is passed to the URI builder as it is.
                String basehome = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectAreaResource.getUrl(), componentURI);
                String encodedcomponentProjectUri = UriUtil.encode(basehome);                             
                homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedcomponentProjectUri;
                if(componentURI!=null)
                    componentUris.add(componentURI);
            }
        }        

        // This is reached only when no GC header was sent or the GC application is unavailable.
        // The dashboard then points at the encoded JTS project area URL itself.
        if (homeURL == null) { 
        	homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedProjectUrl;
        	String componentURI = getCompounetUriFromProjectsDefaultConfiguration(context, projectAreaResource.getUrl());
        	if(componentURI!=null)
        		componentUris.add(componentURI);
        }
        serviceDescriptor.setHomeUrl(homeURL);

        serviceDescriptor.setWebAppReqPickerUrl(webAppUrl + encodedPickerProjectParam);

        // set the hint.
        String reqPickerHeightHint = Config.getInstance().getRDMWebAppRequirementPickerHeight();
        String reqPickerWidthHint = Config.getInstance().getRDMWebAppRequirementPickerWidth();
        // set the hints for the requirement picker
        serviceDescriptor.setWebPickerSizeHints(reqPickerWidthHint, reqPickerHeightHint);

        String webAppCollectionPickerUrl = Config.getInstance().getRDMWebAppCollectionPickerURL();
        serviceDescriptor.setWebAppCollectionPickerUrl(webAppCollectionPickerUrl
                + encodedPickerProjectParam);
        // get the hint from config and set it
        String collPickerHeightHint = Config.getInstance().getRDMWebAppCollectionPickerHeight();
        String collPickerWidthHint = Config.getInstance().getRDMWebAppCollectionPickerWidth();
        serviceDescriptor.setWebCollectionPickerSizeHints(collPickerWidthHint, collPickerHeightHint);

        // now do the creates
        String creationUrl = Config.getInstance().getRDMRequirementFactoryURL();
        serviceDescriptor.setRequirementFactoryUrl(creationUrl + encodedProjectUrl);

        // batch creation factory
        creationUrl = Config.getInstance().getBatchCreationFactoryURL();
        serviceDescriptor.setBatchFactoryCreationUrl(creationUrl + encodedProjectUrl);

        // One set of ReqIF import, export and package factories is built per collected component,
        // each URL ending in "?componentURI=<encoded component>". An empty list adds none.
        for (String component : componentUris) {
            String reqIfImportCreationFactoryURL = Config.getInstance().getReqIfOSLCImportCreationFactoryURL()
                    + QUERY_COMPONENT_URI + UriUtil.encode(component);
            String reqIfExportCreationFactoryURL = Config.getInstance().getReqIfOSLCExportCreationFactoryURL()
                    + QUERY_COMPONENT_URI + UriUtil.encode(component);
            String reqIfPackageCreationFactoryURL = Config.getInstance().getReqIFOSLCPackageCreationFactoryURL()
                    + QUERY_COMPONENT_URI + UriUtil.encode(component);
            ReqIFFactories reqIFFactories = new ReqIFFactories(reqIfImportCreationFactoryURL,
                    reqIfExportCreationFactoryURL, reqIfPackageCreationFactoryURL);
            serviceDescriptor.addComponentReqIFFactoryDetails(component, reqIFFactories);
        }

        serviceDescriptor.setEncodedProjectUrl(encodedProjectUrl);

        // add the factory url
        String deliverySessionFactoryCreationUrl = Config.getInstance().getDeliverySessionCreationFactoryURL();
        serviceDescriptor.setDeliverySessionFactoryCreationUrl(deliverySessionFactoryCreationUrl);

        // set the webapp requirement creation url with hints
        String webAppCreationUrl = Config.getInstance().getRDMWebAppReqCreationURL();
        serviceDescriptor.setWebAppReqCreationUrl(webAppCreationUrl + encodedPickerProjectParam);
        String webAppCreationWidthHint = Config.getInstance().getRDMWebAppReqCreationWidth();
        String webAppCreationHeightHint = Config.getInstance().getRDMWebAppReqCreationHeight();
        serviceDescriptor.setWebReqCreationSizeHints(webAppCreationWidthHint,
                webAppCreationHeightHint);

        // set the webapp collection creation url with hints
        serviceDescriptor.setWebAppColCreationUrl(Config.getInstance().getRDMWebAppColCreationURL()
                + encodedPickerProjectParam);
        serviceDescriptor.setWebColCreationSizeHints(
                Config.getInstance().getRDMWebAppColCreationWidth(),
                Config.getInstance().getRDMWebAppColCreationHeight());

        String viewServiceUrl = Config.getInstance().getRDMFrontSideURL() + "/"
                + RRCConstants.Service.Views.getFrontingName();
        // The query base is the views service URL plus OSLC query parameters for this project. The
        // first argument is the string "true".
        serviceDescriptor.setQueryBase(viewServiceUrl
                + OSLCUtil.getOSLCQueryBaseParams(Boolean.TRUE.toString(), encodedProjectUrl));

        String frontingUrl = Config.getInstance().getRDMFrontSideURL();

        // add the creation URL for implemented by links
        serviceDescriptor.setCreateImplementedByLinksServiceUrl(frontingUrl + "/"
                + RRCConstants.Service.Links.getFrontingName() + "/oslc/implementedByLinks");

        // add the creation URL for validated by links
        serviceDescriptor.setCreateValidatedByLinksUrl(frontingUrl + "/"
                + RRCConstants.Service.Links.getFrontingName() + "/oslc/validatedByLinks");

        // add the URL for requirementsChangedSince calm spec query
        String filterServiceUrl = frontingUrl + "/" + RRCConstants.Service.CalmFilter.getFrontingName()
                + "/" + projectAreaResource.getId();
        serviceDescriptor.setRequirementsChangedSinceFilterUrl(filterServiceUrl
                + "/requirementsChangedSince");

        return serviceDescriptor;
    }

    private String getCompounetUriFromProjectsDefaultConfiguration(
            InternalHttpExecutionContext context, String projectAreaURI) {
        // Passing true to getRestParams is presumably meant to give a separate params object, so
        // that the project context set here stays off the request's shared params.
        RestParams params = context.getRestParams(true);
        params.setProjectContext(projectAreaURI);
        IDefaultConfigurationService defConService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
        String retrievedDefaultConfiguration = defConService.getDefaultProjectConfiguration(params);
        IConfigurationCacheService iccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
        // This returns the component of the project's default configuration. It may be null, and
        // callers check for that before adding it.
        return iccs.getComponent(retrievedDefaultConfiguration);
    }

    private String computePickerProjectUrlParameter(InternalHttpExecutionContext context,
            IJAFProjectArea projectAreaResource) {
        String pickerContext = projectAreaResource.getUrl();
        // Pickers are scoped to the component root project derived from the JTS project URL, not
        // to the project URL itself.
        pickerContext = ComponentProjectUris.componentRootProjectFromJtsProject( pickerContext );
        return UriUtil.encode(pickerContext);
    }

    /**
     * Builds and returns an rdf/xml document containing the Home Menu document.
     * It uses the JFS home menu vocabulary.
     * 
     * @param context the execution context of the request
     * @param all whether all project areas are listed or only those of the current user
     * @return The home menu document serialized as rdf/xml.
     * @throws Exception
     */
    private String buildHomeMenuDocument(InternalHttpExecutionContext context, boolean all)
            throws Exception {
        // FIXME - it would probably be better to make this part of the api so the url construction
        // could be managed in one place.
        IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);

        // The foundation dashboard URL takes precedence. The legacy project URL is used only when
        // that value is null or blank.
        String rdmWebAppProjectUrlPrefix = config.getRDMWebAppFoundationProjectDashboardURL();
        // null/empty string check
        if (rdmWebAppProjectUrlPrefix == null || rdmWebAppProjectUrlPrefix.trim().isEmpty()) {
            // fallback on the legacy url if none is set.
            rdmWebAppProjectUrlPrefix = config.getRDMWebAppProjectURL();
        }

        Model model = RRS30.createModel();
        model.setNsPrefix(XmlNamespaces.JfsUi.getPrefix(), XmlNamespaces.JfsUi.getURL());
        List<JFSProjectAreaResource> projectAreas = getProjectAreas(context, all);
        // The raw-type cast is needed to reuse the list through the IJAFProjectArea interface;
        // each element is assumed to implement it.
        for (IJAFProjectArea projectAreaResource : (List<IJAFProjectArea>) (List) projectAreas) {
            Resource item = model.createResource();
            item.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
            item.addProperty(DCTerms.title, projectAreaResource.getName());

            // default to the project area url
            String projectUrl = projectAreaResource.getUrl();
            String projectResourceUrl = projectUrl;

            // When no dashboard prefix is configured, items get only a type and title, with
            // neither a resource nor a url property.
            if (rdmWebAppProjectUrlPrefix != null && !rdmWebAppProjectUrlPrefix.trim().isEmpty()) {
                // A configuration-managed project links to the context-root redirect with
                // expandProject set to its component root project, for example
                // "<redirect>?expandProject=<root project URI>".
                if (projectAreaResource.isCmEnabled()) {
                    String componentProjectUri = ComponentProjectUris.componentRootProjectFromJtsProject( projectUrl );
                    item.addProperty(JFSHomeMenuVocabulary.resource,
                            model.createResource(projectResourceUrl));

                    projectUrl = String.format("%s?expandProject=%s", config.getRDMContextRootRedirectUrl(), componentProjectUri);
                } else {
                	// For a non-CM project a single component per project is assumed. The original
                	// component cache is used only when the configuration cache has none.
                	String theOnlyComponent = ((IConfigurationCacheService) Activator.getInstance()
                			.getService(IConfigurationCacheService.class))
                			.getFirstComponentForProject_assumesOneToOne( projectUrl );
					if(theOnlyComponent == null) {
						theOnlyComponent = OriginalComponentCache.getOriginalComponent( projectUrl );
					}

                    String componentProjectUri = null;
                    if (theOnlyComponent == null) {
                        logger.error("Unable to determine the component for project =" + projectUrl);
                        // A project with no resolvable component is logged and skips the rest of
                        // the loop, so its item keeps only its type and title.
                        continue;
                    } else {
                        componentProjectUri = ComponentProjectUris.componentProjectUriFromJtsProjectArea( projectUrl, theOnlyComponent );
                    }

                    item.addProperty(JFSHomeMenuVocabulary.resource,
                            model.createResource(projectResourceUrl));

                    // add the project area url
                    projectUrl = String.format("%s%s", rdmWebAppProjectUrlPrefix, URIUtil.parse( componentProjectUri ).toURI().toString() );
                }
                item.addProperty(JFSHomeMenuVocabulary.url, model.createResource(projectUrl));
            }
        }

        // add the view all projects item
        Resource allItems = model.createResource();
        // add the type
        allItems.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
        // add the title
        allItems.addProperty(DCTerms.title, ((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).AdminHome_Action_ViewProjectAreas);
        // add the url property
        allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "link"), model
                .createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_BASE_PATH));
        // add the icon property
        allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "icon"), model
                .createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_IMAGE_PATH));
        // add the usage
        allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "usage"), model
                .createResource(HOME_MENU_ALL_USAGE_URL));

        // build the response
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        // RDF/XML-ABBREV produces abbreviated RDF/XML. The bytes are decoded as UTF-8 below, which
        // assumes Jena writes UTF-8 by default.
        model.write(bytesOut, "RDF/XML-ABBREV");

        return new String(bytesOut.toByteArray(), CharSet.Utf8.toString());
    }

    /**
     * Builds and returns the RM Service Provider Catalog response.
     * 
     * @param context the execution context of the request
     * @return A service provider catalog document.
     * @throws Exception
     */
    protected ServiceProviderCatalog buildRMCatalogDoc(InternalHttpExecutionContext context)
            throws Exception {
        IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);

        ServiceProviderCatalog rmCatalog = getServiceProviderCatalog();
        rmCatalog.setTitle(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_6);
        rmCatalog.setAbout(config.getRmOslcProvider());
        rmCatalog.setPublisher(config.getRDMFrontSideURL() + "/application-about");

        // The catalog always lists every project area, not only the current user's.
        List<JFSProjectAreaResource> projectAreas = getProjectAreas(context, true);
        for (IJAFProjectArea projectAreaResource : (List<IJAFProjectArea>) (List) projectAreas) {
            String detailsUrl = projectAreaResource.getUrl();
            // The consumer registry URL is the project area URL followed by "/links".
            String consumerRegistryUrl = detailsUrl + '/' + LINKS_PATH_FRAGMENT;
            String serviceUrl = OSLCUtil.getProjectServiceDescriptorUrl(projectAreaResource.getUrl());
            // add the entry
            rmCatalog.addCatalogEntry(projectAreaResource.getName(), serviceUrl, detailsUrl,
                    consumerRegistryUrl);
        }
        return rmCatalog;
    }

    /**
     * Adds the object types of every applicable local configuration to the descriptor.
     * Object types without a title or a default format are skipped.
     */
    protected void addTypesToDescriptor(InternalHttpExecutionContext context,  String projectUrl, final OSLC20ServiceDescriptor des) {
		// Types are gathered from each applicable local configuration, so one component's types
		// can be added once for each of its configurations.
		Set<String> configurations = configHelper.computeApplicableLocalConfigs(context, projectUrl);
		IProjectTypeSystemProvider ptsp = (IProjectTypeSystemProvider)
				Activator.getInstance().getService(IProjectTypeSystemProvider.class);

		for (String configuration : configurations) {
			String componentURI = iccs.getComponent(configuration);
			IProjectTypeSystem pts = ptsp.getProjectTypesystem(componentURI, configuration);
			List<ObjectType> objectTypes = OSLCUtil.getAllProjectObjectTypes(pts);
			for (ObjectType objectType : objectTypes) {
				// skip types without a title or a default format
				String title = objectType.getTitle();
				String format = objectType.getDefaultFormat();
				// A type without a title or default format could not be described, so it is
				// skipped instead of being added with null fields.
				if(title == null || format == null) {
					continue;
				}

				// The factory URL already carries a query string, so the object type is appended
				// with "&". It is encoded so that its own "?" or "&" do not split the query.
				String reqFactoryUrl = des.getRequirementFactoryUrl() + "&objectType=" + UriUtil.encode(objectType.getUrl());
				String sameAs = objectType.getSameAs();
				RRMType.ArtifactFormats defaultFormat = RRMType.ArtifactFormats.findArtifactFormat(format);
				des.addObjectType(componentURI, title, reqFactoryUrl, objectType.getUrl(), defaultFormat, sameAs);
			}
		}
    }

    /**
     * Converts a projectID (uuid) to a JFSProjectAreaResource
     * 
     * @param context the execution context of the request
     * @param projectId - the project uuid
     * @return IJAFProjectArea representing a JFS Project Area Resource
     * @throws Exception
     */
    private IJAFProjectArea getProjectAreaById(InternalHttpExecutionContext context, String projectId)
            throws Exception {
        String projectAreaUrl = getJFSProjectAreaUrl(projectId);
        List<JFSProjectAreaResource> projectAreaResources = getProjectAreasCollection(context,
                projectAreaUrl);
        IJAFProjectArea projectAreaResource = null;
        // The project is accepted only when exactly one area comes back. With zero or several
        // matches this returns null, and callers then answer not-found.
        if (projectAreaResources.size() == 1) {
            projectAreaResource = (IJAFProjectArea) projectAreaResources.get(0);
        }
        return projectAreaResource;
    }

    /**
     * Return the list of Project Areas
     * 
     * @param context the execution context of the request
     * @param all whether all project areas are returned or only those of the current user
     * @return The list of ProjectAreas
     * @throws Exception
     */
    private List<JFSProjectAreaResource> getProjectAreas(InternalHttpExecutionContext context, boolean all)
            throws Exception {
        String projectAreasUrl;
        if (all) {
            // get all the project areas
            projectAreasUrl = getJfsProjectAreasURL();
        } else {
            IProjectAreaService projectAreaService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
            String memberUrl = projectAreaService.getCurrentUser();
            // query only the project areas the current user is a member of
            projectAreasUrl = getJfsProjectAreasURL() + "?hasMember=" + memberUrl
                    + "&hasMemberInHierarchy=true";
        }
        return getProjectAreasCollection(context, projectAreasUrl);
    }

    /**
     * Get the project areas from the specified Url
     * 
     * @param context the execution context of the request
     * @param projectAreasUrl - the Url for the project areas. Could by URL for all PAs or for
     *            the PAs of the current user
     * @return list of project areas.
     * @throws Exception
     */
    private List<JFSProjectAreaResource> getProjectAreasCollection(InternalHttpExecutionContext context, String projectAreasUrl)
            throws Exception {
        List<JFSProjectAreaResource> projectAreas = new ArrayList<JFSProjectAreaResource>();

        // get the details about the project...
        IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);

        // These are the request's shared RestParams, so the URI and Accept set here change the
        // same object other callers in this request use.
        RestParams params = context.getRestParams();
        params.setURI(projectAreasUrl);
        // The Accept header is cleared so that the project area service chooses its own
        // representation, and the SAX handler parses that.
        params.setAccept(null);
        try {
            RMRestResponse jfsResponse = restClient.get(params);
            try {
                InputStream contentStream = jfsResponse.getStream();

                SAXParser saxParser = SAXParserUtil.getSAXParser();
                SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
                InputStream projectsStream = contentStream;

                saxParser.parse(projectsStream, projectAreasHandler);
                // On a SAXException the error is only logged, and the method returns whatever list
                // it holds at that point, which is empty unless parsing already completed.
                projectAreas = projectAreasHandler.getParsedProjectAreas();
            } catch (SAXException e) {
                logger.error(e.getMessage());
            }
        } catch (RRSException e) {
            // if RRS doesn't like the request
            int statusCode = e.getErrorCode();
            // A 403 from the project area service is rethrown as a method-forbidden exception
            // naming the URL. Every other RRSException is propagated unchanged.
            if (statusCode == 403) {
                // throw a more specific exception
                throw RRSException.newMethodForbiddenException(NLS.bind(((ServerMessages)RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_8, projectAreasUrl));
            }
            // Throwables.propagate rethrows the RRSException, so execution never reaches the
            // return below on this path.
            Throwables.propagate(e);
        }
        return projectAreas;
    }

    private boolean isValidProjectDescriptorPath(String requestURIString, String discoveryPath) {
        // The project segment may hold any characters except "/", so exactly one segment must sit
        // between the discovery root and "services.xml". The root URL is used as a regular
        // expression as it stands, so any regex metacharacters in the configured front-side URL
        // take part in the match.
        String regex = discoveryPath + "([^/]*)/" + SERVICES_DESCRIPTOR_PATH_FRAGMENT;
        // remove the query string since this isn't needed for parsing
        String requestString = requestURIString;
        if (requestString.contains(URL_QUERYSTRING_CHAR)) {
            // Only the part before the first "?" is kept, so "/oslc_rm/abc/services.xml?x=1" is
            // matched as "/oslc_rm/abc/services.xml".
            requestString = requestString.substring(0, requestURIString.indexOf(URL_QUERYSTRING_CHAR));
        }
        return requestString.matches(regex);
    }

    private String getJFSProjectAreaUrl(String projectId) {
        String projectAreasUrl = getJfsProjectAreasURL();
        return new StringBuilder().append(projectAreasUrl).append('/').append(
                projectId).append("?noredirect=true").toString();
    }

    private String getDiscoveryServiceRootPath() {
        String fsUrl = Config.getInstance().getRDMFrontSideURL();
        // This produces "<front-side URL>/oslc_rm/", with a trailing slash that the path checks
        // depend on.
        return new StringBuilder().append(fsUrl).append('/').append(
                DISCOVERY_PATH_FRAGMENT).append('/').toString();
    }

    /**
     * Discovery requests need no license check.
     */
    public boolean requiresLicenseCheck() {
        return false;
    }
}
