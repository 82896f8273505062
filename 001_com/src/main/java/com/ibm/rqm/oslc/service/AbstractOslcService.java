/*
 * Serves the OSLC HTTP interface of a service: each HEAD, GET, POST, PUT, DELETE and COPY call
 * goes into handleOslcRequest, which parses the path and parameters into an IOslcServiceUri,
 * checks project-area read access and any If-Match header, then dispatches on the request type.
 * Catalog, shape and access-control requests are answered directly. Resource, query,
 * service-provider, render and dialog requests first resolve a local configuration, through the
 * global configuration when multi-stream is enabled, and then run handleConfigAwareOslcRequest
 * with that configuration active. Work for each item type is delegated to lifecycle managers and
 * renderers looked up by item type, OSLC version and service alias. Failures are mapped in one
 * place to an HTTP status and message id, which are logged and written as the error body, and the
 * URI builders produce the same path forms that OslcServiceUri.create parses back on later
 * requests.
 */
package com.ibm.rqm.oslc.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.configmanagement.common.ConfigurationNotResolvableException;
import com.ibm.rqm.configmanagement.common.util.ConfigurationUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.service.rest.GlobalConfigurationProviderSetupException;
import com.ibm.rqm.configmanagement.service.rest.IConfigurationManagementRawService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.common.MismatchedProjectAndConfigurationError;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.calm.common.ICalmFilterService;
import com.ibm.rqm.oslc.common.ConfigurationErrorCompactRenderException;
import com.ibm.rqm.oslc.common.IAcceptHeader;
import com.ibm.rqm.oslc.common.ILinkHeaders;
import com.ibm.rqm.oslc.common.IOslcCollection;
import com.ibm.rqm.oslc.common.IOslcCollectionService;
import com.ibm.rqm.oslc.common.IOslcDialogElementDescriptor;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQueryPage;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcRenderer;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OlscMissingConfigurationRequestException;
import com.ibm.rqm.oslc.common.OslcInvalidMediaTypeException;
import com.ibm.rqm.oslc.common.OslcInvalidStateIdentifierException;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.common.OslcQueryException;
import com.ibm.rqm.oslc.common.OslcResourceAlreadyExistException;
import com.ibm.rqm.oslc.common.OslcServiceUriException;
import com.ibm.rqm.oslc.common.OslcUnsupportedLinkTypeException;
import com.ibm.rqm.oslc.internal.util.ConfigurationOSLCUtil;
import com.ibm.rqm.oslc.internal.util.OslcUtils;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.oslc.properties.ParseException;
import com.ibm.rqm.oslc.query.OslcQueryPage;
import com.ibm.rqm.oslc.xml.dc.SimpleLiteral;
import com.ibm.rqm.oslc.xml.dcterms.ObjectFactory;
import com.ibm.rqm.oslc.xml.dcterms.Publisher;
import com.ibm.rqm.oslc.xml.jazz_calm.Filter;
import com.ibm.rqm.oslc.xml.jazz_calm.FilterBase;
import com.ibm.rqm.oslc.xml.jazz_calm.FilterUC;
import com.ibm.rqm.oslc.xml.jazz_presentation.CompactRendering;
import com.ibm.rqm.oslc.xml.jazz_process.ConsumerRegistry;
import com.ibm.rqm.oslc.xml.oslc.AuthorizationURI;
import com.ibm.rqm.oslc.xml.oslc.Compact;
import com.ibm.rqm.oslc.xml.oslc.Creation;
import com.ibm.rqm.oslc.xml.oslc.CreationDialog;
import com.ibm.rqm.oslc.xml.oslc.CreationFactory;
import com.ibm.rqm.oslc.xml.oslc.CreationFactoryLC;
import com.ibm.rqm.oslc.xml.oslc.Details;
import com.ibm.rqm.oslc.xml.oslc.Dialog;
import com.ibm.rqm.oslc.xml.oslc.Document;
import com.ibm.rqm.oslc.xml.oslc.Domain;
import com.ibm.rqm.oslc.xml.oslc.Icon;
import com.ibm.rqm.oslc.xml.oslc.LargePreview;
import com.ibm.rqm.oslc.xml.oslc.OAuthConfiguration;
import com.ibm.rqm.oslc.xml.oslc.OAuthConfigurationLC;
import com.ibm.rqm.oslc.xml.oslc.OauthAccessTokenURI;
import com.ibm.rqm.oslc.xml.oslc.OauthRequestTokenURI;
import com.ibm.rqm.oslc.xml.oslc.PrefixBase;
import com.ibm.rqm.oslc.xml.oslc.PrefixDefinition;
import com.ibm.rqm.oslc.xml.oslc.PrefixDefinitionLC;
import com.ibm.rqm.oslc.xml.oslc.Preview;
import com.ibm.rqm.oslc.xml.oslc.QueryBase;
import com.ibm.rqm.oslc.xml.oslc.QueryCapability;
import com.ibm.rqm.oslc.xml.oslc.QueryCapabilityLC;
import com.ibm.rqm.oslc.xml.oslc.ResourceShapeLC;
import com.ibm.rqm.oslc.xml.oslc.ResourceType;
import com.ibm.rqm.oslc.xml.oslc.SelectionDialog;
import com.ibm.rqm.oslc.xml.oslc.Service;
import com.ibm.rqm.oslc.xml.oslc.ServiceLC;
import com.ibm.rqm.oslc.xml.oslc.ServiceProvider;
import com.ibm.rqm.oslc.xml.oslc.ServiceProviderCatalog;
import com.ibm.rqm.oslc.xml.oslc.ServiceProviderLC;
import com.ibm.rqm.oslc.xml.oslc.SmallPreview;
import com.ibm.rqm.oslc.xml.oslc.Usage;
import com.ibm.rqm.oslc.xml.rdf.RDF;
import com.ibm.rqm.oslc.xml.rdf.TypedNodeType;
import com.ibm.rqm.planning.common.service.rest.IFullTextRestService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.internal.mapping.util.URLRewriterUtils;
import com.ibm.rqm.process.deployment.rest.IServerInfoRestService;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.PermissionNotGrantedException;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.sun.xml.internal.bind.marshaller.NamespacePrefixMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.eclipse.osgi.util.NLS;

/**
 * Base class for all OSLC services
 * 
 */
public abstract class AbstractOslcService extends TeamRawService implements IOslcService, IOslcConstants {
    /**
     * Number of seconds put into the Cache-Control max-age of access-control answers; the value
     * 600 holds only until configurationChanged reads the acp.cache.maxage property.
     */
    private int acpCacheMaxAge = 600;
    /**
     * When true, dialog redirects get debug=true and the flag is passed to the dialog registry
     * when service-provider dialogs are built; configurationChanged refreshes it from the
     * oslc.dialog.debug property.
     */
    private boolean isOlscDialogDebug = false;
    
    /**
     * dcObjectFactory is the JAXB xml object factory for those prefixed with 'dc'. Basically it is being used
     * for 'dcterms'
     */
    protected ObjectFactory dcObjectFactory = new ObjectFactory();
    /**
     * JAXB factories, one for each XML namespace, used to build the catalog, service provider,
     * compact preview and RDF wrapper elements; this service instance holds them and uses them for
     * every request it handles.
     */
    protected com.ibm.rqm.oslc.xml.oslc.ObjectFactory oslcObjectFactory = new com.ibm.rqm.oslc.xml.oslc.ObjectFactory();
    protected com.ibm.rqm.oslc.xml.jazz_process.ObjectFactory processObjectFactory = new com.ibm.rqm.oslc.xml.jazz_process.ObjectFactory();
    protected com.ibm.rqm.oslc.xml.rdf.ObjectFactory rdfObjectFactory = new com.ibm.rqm.oslc.xml.rdf.ObjectFactory();
    protected com.ibm.rqm.oslc.xml.jazz_calm.ObjectFactory calmObjectFactory = new com.ibm.rqm.oslc.xml.jazz_calm.ObjectFactory();
    
    /**
     * Built once when the class loads and reused by every catalog request, so the query object
     * must not be changed by its users.
     */
    protected static final IItemQuery ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();

    /**
     * Starts from the root of the project-area query model and keeps only areas whose archived
     * flag is false, so archived project areas never appear in the catalog.
     */
    private static IItemQuery createAllProjectAreasQuery() {
	BaseProjectAreaQueryModel.ProjectAreaQueryModel m = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
	IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(m);
	IPredicate p = m.archived()._isFalse();
        query.filter(p);        
	return query;
    }

    
    /**
     * The namespace prefix mapper which is used when writing XML
     */
    protected NamespacePrefixMapper prefixMapper;

    
    /* ************************** Abstract Methods  **************************** */
    
    /**
     * Returns the title of the service catalog
     * @return
     */
    protected abstract String getCatalogTitle();
    
    /* ************************** Overridden Methods  **************************** */

    /**
     * Returns the OSLC sub domain namespace URI, or null if there is none
     */
    protected String getOslcSubDomainNamespaceURI() {
	// The default null makes handleServiceProviderRequest leave the Usage element out of the
	// service; an override that returns a URI adds it as the sub-domain usage.
	return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void activate() {
	super.activate();
	
	// prefixMapper is assigned only here, so handleServiceProviderRequest, which asks it for
	// preferred prefixes, depends on activation having run before any request arrives.
	prefixMapper = new OslcNamespacePrefixMapper();

	// Initialize the oslc dialog registry
	OslcDialogRegistry.getInstance().start();
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri createAccessControlUri(IProjectAreaHandle projectArea) throws OslcServiceUriException {
        // The service URL is the public repository URL followed by the service alias, the same
        // base handleOslcRequest uses when it parses incoming paths.
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());

        StringBuilder path = new StringBuilder();
        path.append("accessControl");
        path.append("/");
        // This path starts with accessControl and has no leading slash, unlike the contexts paths
        // built by the other URI builders.
        path.append(projectArea.getItemId().getUuidValue());

        return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri getServiceProviderUri(IOslcServiceUri uri) throws OslcServiceUriException {
        // Gives {service URL}/contexts/{project UUID}/services.xml, the same form the catalog
        // writes as each entry's about URI, so a provider found from a resource URI matches its
        // catalog entry.
        return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/services.xml", new String[] { uri.getServiceUrl(),
                uri.getProjectAreaHandle().getItemId().getUuidValue() }), getServiceAlias());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri getResourceShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
        IItemType itemType = resourceUri.getItemType();
        // The item type is encoded as its namespace URI and name joined by a dot; for namespace
        // ns, name Foo and project P the result ends in contexts/P/shape/resource/ns.Foo.
        return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/resource/{2}.{3}", new String[] { resourceUri.getServiceUrl(),
                resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
                itemType.getName() }), getServiceAlias());
    }

    /**
     * Returns the creation shape URI for the given resource URI
     */
    public IOslcServiceUri getCreationShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
        IItemType itemType = resourceUri.getItemType();
        // Same layout as the resource shape URI but under shape/creation;
        // handleServiceProviderRequest writes this same form as each creation factory's resource
        // shape.
        return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/creation/{2}.{3}", new String[] { resourceUri.getServiceUrl(),
                resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
                itemType.getName() }), getServiceAlias());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
        // Any failure while building the URIs becomes a null return, so callers must read null as
        // no shape rather than expect an exception.
        try {
            // Resource shape URI's are based on the factory URI
            IOslcServiceUri factoryUri = createFactoryUri(projectAreaHandle, itemType);
            IOslcServiceUri resourceShapeUri = getResourceShapeUri(factoryUri);
            // A lifecycle path that yields no shape URI also gives null.
            if (resourceShapeUri == null) {
                return null;
            }
            return resourceShapeUri.toString();

        } catch (OslcServiceUriException e) {
            return null;
        }
    }

    /**
     * Returns the query shape URI for the given resource URI
     */
    public IOslcServiceUri getQueryShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
        IItemType itemType = resourceUri.getItemType();
        // Under shape/query; handleServiceProviderRequest writes this same form as the query
        // capability's resource shape.
        return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/query/{2}.{3}", new String[] { resourceUri.getServiceUrl(),
                resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
                itemType.getName() }), getServiceAlias());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri getQueryResourceShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
        IItemType itemType = resourceUri.getItemType();
        // Under shape/query/resource, a form distinct from the query shape URI above, with the
        // same namespace.name ending.
        return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/query/resource/{2}.{3}", new String[] { resourceUri.getServiceUrl(),
                resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
                itemType.getName() }), getServiceAlias());
    }

    /* ************************** Request dispatch methods **************************** */
    
    /**
     * Dispatches a HEAD request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_HEAD(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Each HTTP verb entry point forwards unchanged to handleOslcRequest, which reads the verb
        // back from the request where it matters.
        handleOslcRequest(path, request, response);
    }

    /**
     * Dispatches a GET request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleOslcRequest(path, request, response);
    }

    /**
     * Dispatches a POST request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_POST(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleOslcRequest(path, request, response);
    }

    /**
     * Dispatches a PUT request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_PUT(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleOslcRequest(path, request, response);
    }

    /**
     * Dispatches a DELETE request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_DELETE(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleOslcRequest(path, request, response);
    }
    
    /**
     * Dispatches a COPY request to {@link #handleOslcRequest(String, HttpServletRequest, HttpServletResponse)}
     */
    public void perform_COPY(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // COPY is not a standard servlet verb; handleResourceRequest answers it by copying an
        // existing item into a new one.
        handleOslcRequest(path, request, response);
    }

    /**
     * Handle a single OSLC request
     * 
     * @param uri
     * @param request
     * @param response
     * @throws TeamRepositoryException
     * @throws JAXBException
     * @throws IOException
     */
    protected int handleConfigAwareOslcRequest(final IOslcServiceUri uri, final HttpServletRequest request, final HttpServletResponse response) throws TeamRepositoryException, JAXBException, IOException {
        // Starts at 400, so a request type that none of the branches below matches answers Bad
        // Request.
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;
        IOslcServiceUri.RequestType reqType = uri.getRequestType();

        // In this class it is called from handleOslcRequest inside runWithActiveConfiguration, so
        // the resolved configuration is active for every handler dispatched here.
        if (reqType == IOslcServiceUri.RequestType.QUERY) {
            returnCode = handleQueryRequest(uri, request, response);

        } else if (reqType == IOslcServiceUri.RequestType.SERVICES) {
            returnCode = handleServiceProviderRequest(uri, request, response);

        } else if (reqType == IOslcServiceUri.RequestType.RESOURCE || 
        		   reqType == IOslcServiceUri.RequestType.VERSION_RESOURCE) {

        	// A GET on a resource URI without an item ID addresses the collection, which is the
        	// same URI the service provider publishes as its query base, so it is answered as a
        	// query; other verbs on that URI, such as POST to create, go to the resource handler.
        	if("GET".equals(request.getMethod()) && uri.getItemId() == null) {
                returnCode = handleQueryRequest(uri, request, response);
            } else {
            	returnCode = handleResourceRequest(uri, request, response);
            }

        } else if (reqType == IOslcServiceUri.RequestType.RENDER) {
            returnCode = handleRenderRequest(uri, request, response);
        } else if (reqType == IOslcServiceUri.RequestType.DIALOG) {
            returnCode = handleDialogRequest(uri, request, response);
        }
        return returnCode;
    }
    
    /**
     * This will handle a browser request for a dialog URI by resolving to the correct ajax module to render the
     * given OSLC dialog. The client will be redirected.
     * 
     * @param uri
     *            the request URI
     * @param request
     *            the request
     * @param response
     *            the response being written to
     * @return
     * @throws TeamRepositoryException
     * @throws IOException 
     */
    private int handleDialogRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        // The ajax module is chosen by service alias, item type and dialog action, all taken from
        // the request URI.
        String ajaxModuleId = OslcDialogRegistry.getInstance().getAjaxModuleId(getServiceAlias(), uri.getItemType(), uri.getDialogAction());
        
        // The configuration made active by handleOslcRequest for this request; its ID becomes the
        // configId parameter so the dialog opens in the same configuration.
        IConfiguration configuration = getTeamServiceContext().getConfiguration();
        
        StringBuilder redirectUrl = new StringBuilder(getPublicRepositoryURL());
        redirectUrl.append("_ajax-modules/");
        redirectUrl.append(ajaxModuleId);
        redirectUrl.append("?projectAreaId=");
        redirectUrl.append(uri.getProjectAreaHandle().getItemId().getUuidValue());
        redirectUrl.append("&configId=");
        redirectUrl.append(configuration.getItemId().getUuidValue());
        

        // Turn on saved query support
        redirectUrl.append("&enableSavedQuery=true");
        
        if (isOlscDialogDebug) {
            redirectUrl.append("&debug=true");
        }

        // The HTML repeats the redirect in script so that the URL fragment survives, since the
        // fragment is never sent to the server and only client-side code can append
        // window.location.hash; the link serves when the script does not run.
        StringBuilder redirectScript = new StringBuilder();
        redirectScript.append("<html><head><script>\n");
        redirectScript.append("window.location.href='");
        redirectScript.append(redirectUrl.toString());
        redirectScript.append("' + window.location.hash;\n");
        redirectScript.append("</script></head><body>\n");
        redirectScript.append("<a href=\"");
        redirectScript.append(redirectUrl.toString());
        redirectScript.append("\">");
        redirectScript.append(redirectUrl.toString());
        redirectScript.append("</a></body></html>");
        
        // The redirect is signalled with status 302 and a Location header, and the HTML body is
        // written after them.
        response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", redirectUrl.toString());
        response.setContentType("text/html");
        response.getOutputStream().print(redirectScript.toString());
        
        return HttpServletResponse.SC_OK;
    }
    
    
    /**
     * Handle a single OSLC request
     * 
     * @param path
     * @param request
     * @param response
     * @throws IOException 
     */
    protected void handleOslcRequest(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Read once and used both for the service URL and for the error content written at the end
        // of the method.
        String publicRepositoryUrl = getPublicRepositoryURL();
        // Parsed before the try block so the error path at the end can still pick HTML or other
        // error content, even when the failure happened early.
        final IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));
        // Defaults that the branches and catch blocks overwrite: returnCode stays 400 if nothing
        // sets it, throwable and variables feed the logged message, and a messageId left null
        // means no error body is written.
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;
        Throwable throwable = null;
        String messageId = null;
        Object[] variables = null;
        
        log(request);

        try {
            // Set before anything is written so all text produced later is encoded as UTF-8.
            response.setCharacterEncoding("UTF-8");
            
            // Set the OSLC-Core-Version header
            response.setHeader("OSLC-Core-Version", getVersion());
            
            // Create a new parameter map so that we can add the "Content-Type" and "Accept"
            // headers
            Map<String, String[]> parameterMap = request.getParameterMap();
            // Only when neither Content-Type nor Accept came as a query parameter are both copied
            // in from the headers; if either is already a parameter the map is used as it is. A
            // copy is needed because the servlet parameter map cannot be modified, and the copy is
            // made unmodifiable again.
            if (!request.getParameterMap().containsKey("Content-Type") && !request.getParameterMap().containsKey("Accept")) {
                parameterMap = new HashMap<String, String[]>(parameterMap);
                String contentType = request.getHeader("Content-Type");
                parameterMap.put("Content-Type", new String[] { contentType });
                String accept = request.getHeader("Accept");
                parameterMap.put("Accept", new String[] { accept });
                parameterMap = Collections.unmodifiableMap(parameterMap);
            }

            // Create a new OslcServiceUri using the handle encoded in the path info, along
            // with all query parameters
            String serviceUrl = publicRepositoryUrl.concat(getServiceAlias());
            // Parsing the path decides the request type, project area, item type and item and
            // state IDs used by every later step; create can throw OslcServiceUriException, which
            // the catch below maps by its cause.
            IOslcServiceUri uri = OslcServiceUri.create(serviceUrl, path, parameterMap);
            IOslcServiceUri.RequestType reqType = uri.getRequestType();

            // If this isn't an access control URI (which is used to check Jazz project
            // contribution permissions
            // before the real URI requests are made) then resolve the processArea handle
            if (reqType != IOslcServiceUri.RequestType.ACCESS_CONTROL) {
                // Access-control requests skip this check because they report the permission
                // result instead of failing on it; checkProcessAreaPermissions itself also lets
                // catalog and service-provider requests through.
                checkProcessAreaPermissions(uri, request.getMethod());
            }

            String ifMatchHeader = request.getHeader("If-Match".toLowerCase(Locale.US));
            // An If-Match value must match the current mappings ETag or the request fails with 412
            // through StaleDataException; the state ID carried inside it is then set on the URI so
            // the handlers act on that exact state.
            if (ifMatchHeader != null) {
                if (!URLRewriterUtils.isMappingsETagMatch(getService(IJPIMappingService.class), ifMatchHeader)) {
                    throw new StaleDataException();
                }
                // A state ID that is not a valid UUID becomes OslcInvalidStateIdentifierException,
                // which is also answered with 412.
                try {
                    uri.setStateId(UUID.valueOf(URLRewriterUtils.getStateId(ifMatchHeader)));
                } catch (IllegalArgumentException i) {
                    throw new OslcInvalidStateIdentifierException(i);
                }
            }
            log(reqType);

            // Catalog, shape and access-control requests are answered here with no configuration
            // resolved; every other type goes through the configuration block in the final else.
            if (reqType == IOslcServiceUri.RequestType.CATALOG) {
                returnCode = handleServiceProviderCatalogRequest(uri, request, response);

            } else if (reqType == IOslcServiceUri.RequestType.RESOURCE_SHAPE) {
                returnCode = handleResourceShapeRequest(uri, request, response);

            } else if (reqType == IOslcServiceUri.RequestType.CREATION_SHAPE) {
                returnCode = handleCreationShapeRequest(uri, request, response);

            } else if (reqType == IOslcServiceUri.RequestType.QUERY_SHAPE) {
                returnCode = handleQueryShapeRequest(uri, request, response);

            } else if (reqType == IOslcServiceUri.RequestType.QUERY_RESOURCE_SHAPE) {
                returnCode = handleQueryResourceShapeRequest(uri, request, response);

            } else if (reqType == IOslcServiceUri.RequestType.ACCESS_CONTROL) {
                returnCode = handleAccessControlRequest(uri, request, response);
            } else {

                // Stays null until one of the steps below resolves it; if it is still null after
                // the fallback resolver, ConfigurationNotResolvableException is thrown.
                IConfiguration config = null;
                
                // Resolve the project area and validate any configuration IDs
                IProjectAreaHandle projAreaH = uri.getProjectAreaHandle();
                // Start time for the PerfLog entry that measures how long configuration resolution
                // took.
                long startConfig = System.currentTimeMillis();
    		
                //Get configuration: 
                //   In case of a versioned resource, resolve the local configuration containing the item state,
                //   using the global configuration if one is set.
                //   In case of a resource or render request with a global configuration, resolve the local configuration containing the item.
                //   If configuration is still null, resolve the local configuration from the request or the project area default.
                //   If the configuration can not be resolved, a ConfigurationNotResolvableException is thrown.
                boolean isPLEMultiStreamEnabled = getService(ISettingsService.class).isPLEMultiStreamEnabled(projAreaH);
                
            	// Any exception from resolution or from the dispatched handler lands in the catch
            	// below, which may write an unresolved-link compact preview before rethrowing.
            	try{
            			IConfigurationManagementRawService configurationManagementRawService = getService(IConfigurationManagementRawService.class);
            			// The global configuration lookup runs only when multi-stream is enabled
            			// for the project area; otherwise config stays null and the fallback
            			// resolver alone decides.
            			if(isPLEMultiStreamEnabled) {
            				IConfigurationAwareRepositoryItemService configurationAwareRepositoryItemService = getService(IConfigurationAwareRepositoryItemService.class);
        					IQualityManagerConfigurationService qualityManagerConfigurationService = getService(IQualityManagerConfigurationService.class);
        					ITrsEventService trsEventService = getService(ITrsEventService.class);
        					
        					String globalConfigurationUri = uri.getGlobalConfigurationContextUri();
        					// With no global configuration in the request, the service's default
        					// global configuration URI, when set, is stored on the URI so later
        					// steps and compact rendering use it.
        					if (StringUtils.isNotSet(globalConfigurationUri)) {
        						// Fall back to the default global configuration URI
        						globalConfigurationUri = qualityManagerConfigurationService.getGobalConfigurationUri();
        						if(StringUtils.isSet(globalConfigurationUri)){
        							uri.setGlobalConfigurationContextUri(globalConfigurationUri);
        							// A failure to look up the configuration's display name is
        							// only logged at debug level; the name feeds the skew log
        							// message, and the request goes on without it.
        							try{
        								String gcName = configurationManagementRawService.getGlobalConfigurationName(globalConfigurationUri);
        								uri.setGlobalConfigurationContextName(gcName);
        							}catch(TeamRepositoryException t){
        								Log log = getLog();
        								if (log.isDebugEnabled()) {
        									String message = String.format("Unable to get the name of the global configuration with URI: %s", globalConfigurationUri);
        									log.debug(message, t);
        								}
        							}
        						}
        					}
        					
        					// A versioned resource must name both an item and a state; if either
        					// is missing the request fails through OslcServiceUriException, which
        					// the catch below answers with 404 because its cause is not a parse
        					// error.
        					if(uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE){
            					UUID itemId = uri.getItemId();
            					if (itemId == null) {
            						throw new OslcServiceUriException(new IllegalArgumentException("Can not resolve item ID from " + resolveRequestUrl(request)));
            					}
            					UUID stateId = uri.getStateId();
            					if (stateId == null) {
            						throw new OslcServiceUriException(new IllegalArgumentException("Can not resolve state ID from " + resolveRequestUrl(request)));
            					}
            					// The handle carries the state ID, so the candidate configurations
            					// are the ones holding that exact state of the item.
            					IItemHandle itemHandle = uri.getItemType().createItemHandle(itemId, stateId);
            					// Items that are not configuration-aware need no lookup, which
            					// leaves config null for the fallback resolver.
            					if (itemHandle.isConfigurationAware()) {
            						List<IConfigurationHandle> configurationHandles = null;
            						// With a global configuration the candidates are the local
            						// configurations it contains that hold the item; without one,
            						// every configuration holding the state is a candidate.
            						if(StringUtils.isSet(globalConfigurationUri)){
            							configurationHandles = configurationManagementRawService.getLocalConfigurationHandlesContainingItem(globalConfigurationUri, (IConfigurationAwareItemHandle)itemHandle);
            						}else{
            							configurationHandles = configurationAwareRepositoryItemService.getConfigurationsContainingState((IConfigurationAwareItemHandle)itemHandle, true);
            						}

            						// Picks one candidate, testing each by reading the item when
            						// there are several.
            						config = resolveLocalConfigurationContainingItem(uri, configurationHandles);

            						// When no candidate holds the item an event is recorded for
            						// the item state and the request fails with
            						// ConfigurationNotResolvableException, whose own HTTP code is
            						// returned.
            						if (config == null){
            							trsEventService.createEvent(itemHandle, 4, projAreaH, null, stateId);
            							throw new ConfigurationNotResolvableException("Can not resolve configuration from " + resolveRequestUrl(request));
            						}
            						// Makes the found configuration active for the service calls
            						// that follow.
            						qualityManagerConfigurationService.setActiveConfiguration(config);
            					}    					
        					}else if((uri.getRequestType() == IOslcServiceUri.RequestType.RESOURCE  ||
        							  uri.getRequestType() == IOslcServiceUri.RequestType.RENDER) && 
        							 uri.getItemId() != null && 
        							 StringUtils.isSet(globalConfigurationUri)){
        						//find the local configuration from the global config focused by the client
        						IItemHandle itemHandle = uri.getItemType().createItemHandle(uri.getItemId(), null);
        						// For a plain resource or render request the handle has no state,
        						// so any version in the global configuration's local
        						// configurations counts; when none is found config stays null and
        						// the fallback below applies instead of failing.
        						if (itemHandle.isConfigurationAware()) {
        							List<IConfigurationHandle> configurationHandles = null;
        							configurationHandles = configurationManagementRawService.getLocalConfigurationHandlesContainingItem(globalConfigurationUri, (IConfigurationAwareItemHandle)itemHandle);
        							config = resolveLocalConfigurationContainingItem(uri, configurationHandles);
        							if(config != null){
        								qualityManagerConfigurationService.setActiveConfiguration(config);
        							}
        						}
        					}
            			}

    					//If config is null here, the local configuration could not be resolved from the global context.
    					//Resolve the local configuration from the request or the project area default.
    					if(config == null){
                            // Fallback: the resolver takes the local configuration from the
                            // request or, lacking one, the project area default, and sets it in
                            // the team service context; a global configuration it found is copied
                            // onto the URI together with its name.
                            GlobalToLocalConfigurationResolver.GlobalAndLocalConfiguration globalAndLocalConfiguration = new GlobalToLocalConfigurationResolver(
                                    this, projAreaH).resolveAndSetLocalInTeamServiceContext();
                            config = globalAndLocalConfiguration.localConfiguration;

                            if (globalAndLocalConfiguration.globalConfigurationURI != null) {
                                uri.setGlobalConfigurationContextUri(globalAndLocalConfiguration.globalConfigurationURI);
                                try {
                                    String gcName = configurationManagementRawService.getGlobalConfigurationName(globalAndLocalConfiguration.globalConfigurationURI);
                                    uri.setGlobalConfigurationContextName(gcName);
                                } catch (TeamRepositoryException t) {
                                    Log log = getLog();
                                    if (log.isDebugEnabled()) {
                                        String message = String.format("Unable to get the name of the global configuration with URI: %s",
                                                globalAndLocalConfiguration.globalConfigurationURI);
                                        log.debug(message, t);
                                    }
                                }
                            }

                            // Still null means neither the request nor the project area supplied a
                            // configuration.
                            if (config == null) {
                                throw new ConfigurationNotResolvableException("Configuration info is not sent in the request. Default configuration for project area is also null.");
                            }
                        }

                        IItemType itemType = uri.getItemType();
                        // Timing is logged only when OSLC performance logging is on; the key joins
                        // the request type name and the item type name with no separator, so
                        // RESOURCE and Foo give RESOURCEFoo.
                        if (PerfLog.isOslcEnabled()) {
                            PerfLog.log_oslc(uri.getRequestType().name() + (itemType != null ? itemType.getName() : ""), "AbstractOslcService.handleQueryRequest_resolveConfiguration", System.currentTimeMillis() - startConfig);
                        }

                        if (config != null) {
                            IQualityManagerConfigurationService configService = getService(IQualityManagerConfigurationService.class);
                		    // The configuration must belong to the project area named in the URI;
                		    // a mismatch fails with MismatchedProjectAndConfigurationError,
                		    // answered below with 400 and CONFIG_PROJECT_MISMATCH.
                		    IProjectAreaHandle expected = configService.getProjectAreaHandle(config);
                		    if(!expected.sameItemId(projAreaH)){
                			throw new MismatchedProjectAndConfigurationError("the given configuration does not belong to the given project area");
                		    }
                            // The handlers run inside runWithActiveConfiguration with the resolved
                            // configuration, and the status code they return becomes this
                            // request's status.
                            returnCode = runWithActiveConfiguration(new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int returnC = handleConfigAwareOslcRequest(uri, request, response);
                                    return new Integer(returnC);
                                }
                            }, config);
                        }
                        
            	}catch(Exception exp){
            		// Recovery applies only to multi-stream GET requests of type RESOURCE that
            		// asked for a compact rendering; every other failure is rethrown unchanged to
            		// the outer catch blocks.
            		String httpMethod = request.getMethod();
                    if(isPLEMultiStreamEnabled && 
            		   reqType == IOslcServiceUri.RequestType.RESOURCE &&
            		   "GET".equals(httpMethod) && 
            		   acceptHeader.isCompactRendering()){
                    	// When the configuration is not resolvable, render the compact item with an "(Unresolved link)" label
                    	IOslcRenderer<?> renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
                    	// The compact preview is still produced with the label (Unresolved link),
                    	// so a link to an item whose configuration cannot be resolved shows that
                    	// label instead of an error.
                    	if (renderer != null){
	    					String errLabel = "(Unresolved link)";
		                    Object jaxbObject = renderer.getErrorRenderInfo(uri, errLabel);
		                    if (jaxbObject != null) {
		                    	if (jaxbObject.getClass().equals(Compact.class)) {
		                            Compact compact = (Compact) jaxbObject;
		                        	
		                            String globalConfigurationUri = uri.getGlobalConfigurationContextUri();
									// Preview URLs get the global configuration parameter when one
									// is known and the local configuration parameter otherwise;
									// both helpers change nothing unless multi-stream is on.
									if (StringUtils.isSet(globalConfigurationUri)) {
		                        		setCompactResourceGlobalConfigAware(compact, globalConfigurationUri, uri.getProjectAreaHandle());
		                            } else {
		                        		setCompactResourceConfigAware(compact, uri.getProjectAreaHandle());
		                            }
		                            
		                            RDF rdf = rdfObjectFactory.createRDF();
		                            JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createCompact(compact);
		                            rdf.getTypedNode().add(wrappedElement);
		                            // Writes an RDF document holding the single compact element,
		                            // typed application/x-oslc-compact+xml.
		                            response.setContentType("application/x-oslc-compact+xml");
		                            OslcUtils.marshal(rdf, getUTF8Writer(response), Boolean.FALSE);
		                            returnCode = HttpServletResponse.SC_OK;

		                            // Thrown after the body is written so the outer catch only
		                            // logs it: returnCode stays 200 and messageId stays null, so
		                            // no error body replaces the compact document.
		                            throw new ConfigurationErrorCompactRenderException(exp);
		                        } else {
		    					// A renderer result of any type other than Compact is reported as
		    					// a repository error, which the outer handler answers with 500.
		    					throw new TeamRepositoryException("compact preview info returned by renderer has an unexpected type: " + jaxbObject.getClass().getName());
		                        }
		                    } else {
		                        returnCode = HttpServletResponse.SC_NOT_FOUND;
		                    }                    	
	    				}
                    }

                    // Rethrows the original failure so the outer catch blocks map it to a status
                    // and message.
                    throw exp;
            	}

            }

            // Handlers that return an error code without throwing still get a logged message and
            // an error body: 404 maps to item not found, other 4xx codes to a client error, 500
            // and above to a server error; codes below 400, such as 302, set no message.
            if (returnCode == HttpServletResponse.SC_NOT_FOUND) {
                messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR";
                variables = new Object[] { resolveRequestUrl(request) };

            } else if (returnCode >= 400 && returnCode < 500) {
                messageId = "CALM_OSLC_CLIENT_ERROR";
                variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };

            } else if (returnCode >= 500) {
                messageId = "CALM_OSLC_SERVER_ERROR";
                variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
            }

        } catch (ConfigurationErrorCompactRenderException o) {
            //Compact rendering error. log and continue
        	Log log = getLog();
            // Debug-only logging, because this is the compact fallback above, which has already
            // written its answer.
            if (log.isDebugEnabled()) {
                log.debug("Compact rendering error was detected...", o);
            }
        } catch (ConfigurationNotResolvableException o) {
            // ConfigurationNotResolvableException supplies its own HTTP code, and the message
            // includes its text.
            throwable = o;
            messageId = "CONFIG_REQUEST_NOTRESOLVED";
            variables = new Object[] { resolveRequestUrl(request), o.getMessage() };
            returnCode = o.getHttpErrorResponseCode();

        } catch (OlscMissingConfigurationRequestException o) {
            throwable = o;
            messageId = "CONFIG_REQUEST_MISSING_ERR";
            variables = new Object[] { resolveRequestUrl(request)};
            returnCode = HttpServletResponse.SC_BAD_REQUEST; 
            
        }catch (GlobalConfigurationProviderSetupException g) {
            // The setup exception carries its own message ID, variables and HTTP code, which are
            // used unchanged.
            throwable = g;
            messageId = g.getMessageId();
            variables = g.getVariables();
            returnCode = g.getHttpErrorResponseCode();
            
        } catch (JfsHttpException e) {
            // A failed remote call keeps the remote status code and puts the remote response body
            // into the message.
            throwable = e;
            messageId = "CONFIG_REQUEST_NOTRESOLVED";
            variables = new Object[] { resolveRequestUrl(request), e.getResponseContent() };
            returnCode = e.getStatusCode();

        } catch (OslcQueryException o) {
            throwable = o;
            messageId = "CALM_OSLC_QUERY_EXECUTION_ERROR";
            variables = new Object[] { resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_BAD_REQUEST;

        } catch (OslcServiceUriException o) {
            // The cause tells which part of the URI was bad: a query error, or a parse error of
            // oslc.properties or oslc.select, oslc.orderBy, oslc.searchTerms or oslc.where, each
            // named in the message and answered 400; any other cause means the URI did not name a
            // resource and gives 404.
            throwable = o;
            
            Throwable cause = throwable.getCause();
            if (cause instanceof OslcQueryException) {
                messageId = "CALM_OSLC_INVALID_QUERY_ERROR";
                variables = new Object[] { resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
                
            } else if (cause instanceof ParseException) {
                messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR";
                variables = new Object[] { "oslc.properties" + "/" + "oslc.select", resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
                
            } else if (cause instanceof com.ibm.rqm.oslc.query.orderBy.ParseException) {
                messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR";
                variables = new Object[] { "oslc.orderBy", resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
                
            } else if (cause instanceof com.ibm.rqm.oslc.query.searchTerms.ParseException) {
                messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR";
                variables = new Object[] { "oslc.searchTerms", resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
                
            } else if (cause instanceof com.ibm.rqm.oslc.query.where.ParseException) {
                messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR";
                variables = new Object[] { "oslc.where", resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
            } else {
                messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR";
                variables = new Object[] { resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_NOT_FOUND;
            }

        } catch (QueryExpiredException q) {
            // An expired query token answers 410 Gone, so the client has to run the query again
            // from the start.
            throwable = q;
            messageId = "CALM_OSLC_QUERY_PAGE_EXPIRED_ERROR";
            variables = new Object[] { resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_GONE;

        } catch (StaleDataException s) {
            // Stale and malformed If-Match values both answer 412 and echo the header value in the
            // message.
            throwable = s;
            messageId = "CALM_OSLC_STALE_STATE_IDENTIFIER_ERROR";
            variables = new Object[] { request.getHeader("If-Match") };
            returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;

        } catch (OslcInvalidStateIdentifierException o) {
            throwable = o;
            messageId = "CALM_OSLC_INVALID_STATE_IDENTIFIER_ERROR";
            variables = new Object[] { request.getHeader("If-Match") };
            returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;

        } catch (IPermissionService.PermissonNotGrantedException p) {
            // Denied permission, a missing grant and a missing license are all reported alike as
            // 403 with the method and URL.
            throwable = p;
            messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR";
            variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_FORBIDDEN;

        } catch (PermissionDeniedException p) {
            throwable = p;
            messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR";
            variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_FORBIDDEN;

        } catch (LicenseNotGrantedException p) {
            throwable = p;
            messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR";
            variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_FORBIDDEN;

        } catch (ItemNotFoundException i) {
            // A missing item answers 404 with the request URL.
            throwable = i;
            messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR";
            variables = new Object[] { resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_NOT_FOUND;

        } catch (OslcLifecycleOperationException o) {
            // Lifecycle failures and property-constraint violations from create or update both
            // answer 409 Conflict.
            throwable = o;
            messageId = "CALM_OSLC_LIFECYCLE_OPERATION_ERROR";
            variables = new Object[] { resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_CONFLICT;

        } catch (OslcUnsupportedLinkTypeException ex) {
            // An unsupported link type answers 403 and names that link type in the message.
            throwable = ex;
            messageId = "CALM_OSLC_UNSUPPORTED_LINKTYPE";
            variables = new Object[] {resolveRequestUrl(request), ex.getUnsupportedLinkType()};
            returnCode = HttpServletResponse.SC_FORBIDDEN;
        } catch (PropertyConstraintException p) {
            throwable = p;
            messageId = "CALM_OSLC_LIFECYCLE_OPERATION_ERROR";
            variables = new Object[] { resolveRequestUrl(request) };
            returnCode = HttpServletResponse.SC_CONFLICT;

        } catch (OslcInvalidXMLException o) {
            // Bad request XML answers 400 with no message variables.
            throwable = o;
            messageId = "CALM_OSLC_INVALID_XML_ERROR";
            returnCode = HttpServletResponse.SC_BAD_REQUEST;

        } catch (OslcInvalidMediaTypeException i) {
            throwable = i;
            messageId = "CALM_OSLC_INVALID_MEDIA_TYPE_ERROR";
            variables = new Object[] { resolveRequestUrl(request), i.getMessage() };
            returnCode = HttpServletResponse.SC_BAD_REQUEST;

        } catch (TeamRepositoryException t) {
            // Java uses the first matching catch clause, so this cause-based mapping is reached
            // only by repository exceptions not caught by the clauses above.
            throwable = t;
            
            // Wrapped causes get the same mapping they would get unwrapped: a stale or malformed
            // state ID gives 412, a timed-out provider 503, bad XML 400, and anything else 500.
            Throwable cause = throwable.getCause();
            if (cause instanceof StaleDataException) {
                messageId = "CALM_OSLC_STALE_STATE_IDENTIFIER_ERROR";
                variables = new Object[] { request.getHeader("If-Match") };
                returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;
                
            } else if (cause instanceof OslcInvalidStateIdentifierException) {
                messageId = "CALM_OSLC_INVALID_STATE_IDENTIFIER_ERROR";
                variables = new Object[] { request.getHeader("If-Match") };
                returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;

            }  else if (cause instanceof OslcResourceAlreadyExistException) {
                // An already existing resource answers 303 See Other with its URI in Location,
                // which is set only while the headers can still change.
                String alreadyExistUriString = ((OslcResourceAlreadyExistException) cause).alreadyExistUri.toString();
                messageId = "CALM_OSLC_RESOURCE_ALREADY_EXIST_WARNING";
                variables = new Object[] { resolveRequestUrl(request), alreadyExistUriString };
                returnCode = HttpServletResponse.SC_SEE_OTHER;
                
                if (!response.isCommitted()) {
                    response.setHeader("Location", alreadyExistUriString);
                }
                
            } else if (cause instanceof SocketTimeoutException) {
                messageId = "SERVICE_PROVIDER_TIMEOUT_ERROR";
                variables = new Object[] { resolveRequestUrl(request) };
                returnCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;

            } else if (cause instanceof JAXBException) {
                messageId = "CALM_OSLC_INVALID_XML_ERROR";
                returnCode = HttpServletResponse.SC_BAD_REQUEST;
                
            } else {
                messageId = "CALM_OSLC_SERVER_ERROR";
                returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
            }

        } catch (JAXBException j) {
            // JAXBException also carries Jena parse failures, which the POST and PUT handlers wrap
            // in it, so an unreadable RDF body answers 400.
            throwable = j;
            messageId = "CALM_OSLC_INVALID_XML_ERROR";
            returnCode = HttpServletResponse.SC_BAD_REQUEST;
        } catch (MismatchedProjectAndConfigurationError e) {
            throwable = e;
            returnCode = HttpServletResponse.SC_BAD_REQUEST;
            messageId = "CONFIG_PROJECT_MISMATCH";
        } catch (Throwable t) {
            // Anything not caught above, runtime errors included, becomes a 500 server error.
            throwable = t;
            messageId = "CALM_OSLC_SERVER_ERROR";
            returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
        }
        
        // After the response is committed the status can no longer change, so this status takes
        // effect only if nothing has been flushed yet.
        if (! response.isCommitted()) {
            response.setStatus(returnCode);
        }
        
        // Error path: the message is logged with the throwable, buffered partial output is
        // discarded while still possible, and the error content is written as HTML or another form
        // chosen from the Accept header.
        if (messageId != null) {
            OslcUtils.logMessage(returnCode, throwable, messageId, variables);
            
            if (! response.isCommitted()) {
                response.resetBuffer();
            }
            
            // The error content names the request URL without its query string.
            OslcUtils.writeErrorResponseContent(resolveRequestUrl(request, false), 
                                                acceptHeader.isHtmlRequest(), 
                                                returnCode, 
                                                publicRepositoryUrl, 
                                                request.getLocale(), 
                                                getUTF8Writer(response), 
                                                throwable, 
                                                messageId, 
                                                variables);
        }
        
        // Flushing and closing are best effort; an IOException here, such as from a client that
        // has gone away, is only logged at debug level.
        try {
            response.getOutputStream().flush();
            response.getOutputStream().close();
            response.flushBuffer();
            
        } catch (IOException i) {
            Log log = getLog();
            if (log.isDebugEnabled()) {
                log.debug("Exception occurred when flushing response buffers", i);
            }
        }
    }
    
    /**
     * Chooses which candidate local configuration holds the item named by the URI. A null URI or a
     * null or empty list gives null, and a single candidate is returned without checking. With
     * several, each is tried by reading the item's dcterms:identifier inside that configuration,
     * and the first whose read returns something is kept; read failures are swallowed and count as
     * not found. With INFO logging on, the component names of all candidates are gathered and
     * logged as a skew message.
     */
    private IConfiguration resolveLocalConfigurationContainingItem(
			final IOslcServiceUri oslcServiceUri,
			List<IConfigurationHandle> configurationHandles)
			throws TeamRepositoryException {
    	IConfiguration localConfigurationContainingItem = null;
    	
    	if(oslcServiceUri == null || configurationHandles == null || configurationHandles.isEmpty()){
    		return localConfigurationContainingItem;
    	}
    	
    	//if there is exactly one, just return that local config
        IRepositoryItemService repositoryItemServie = getService(IRepositoryItemService.class);
        if (configurationHandles.size() == 1) {
			return (IConfiguration)repositoryItemServie.fetchItem(configurationHandles.get(0), IRepositoryItemService.COMPLETE);
    	}
		
		// Decided once because it changes the loop: with INFO on every candidate is visited to
		// collect its component name, with it off the loop stops at the first match.
		final boolean isInfoLogging = LogUtils.isLevelEnabled("com.ibm.rqm.oslc.service", Level.INFO); 
		StringBuilder componentNames = new StringBuilder();
		
		// Fetches all candidate configurations in one call rather than one call per handle.
		IItem[] configurationItems = repositoryItemServie.fetchItems(configurationHandles.toArray(new IConfigurationHandle[configurationHandles.size()]), IRepositoryItemService.COMPLETE);
		
		for (IItem configurationItem : configurationItems) {
			IConfiguration configuration = (IConfiguration) configurationItem;
			
			// Collect the component names for the skew log message
			if(isInfoLogging){
				if(componentNames.length() > 0){
					componentNames.append(", ");
				}
				// Costs one more fetch per candidate, made only when INFO logging is on.
				IComponent component = (IComponent)repositoryItemServie.fetchItem(configuration.getComponent(), IRepositoryItemService.COMPLETE);
				componentNames.append(component.getName());
			}
			
			// We don't want to bother checking any other streams (local configs) if we already found the one with the version
			// associated with the global config
			if (localConfigurationContainingItem == null) {
				try {
					// Reads the item within this candidate configuration; asking only for
					// dcterms:identifier keeps the read small, since only its existence matters.
					boolean localConfigurationContainsActiveItem = (Boolean)runWithActiveConfiguration(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            IOslcLifecycleManager<?> oslcLifecycleManager = getLifecycleManager(oslcServiceUri.getItemType());
                            if (oslcLifecycleManager != null) {
                                OslcProperty titleProperty = new OslcProperty();
                                titleProperty.setPrefixedName("dcterms:identifier");
                                OslcPropertyList propertyList = new OslcPropertyList();
                                propertyList.add(titleProperty);
                                // A fresh version-resource URI is built so the property list can
                                // be set without changing the request's own URI; a null state ID
                                // gives the plain resource form.
                                IOslcServiceUri clonedOslcServiceUri = createVersionResourceUri(oslcServiceUri.getProjectAreaHandle(),
                                        oslcServiceUri.getItemType(), oslcServiceUri.getItemId(), oslcServiceUri.getStateId());
                                clonedOslcServiceUri.setPropertyList(propertyList);
                                // A non-null result means the item, at the URI's state when one is
                                // given, is visible in this configuration.
                                Object renderable = oslcLifecycleManager.read(clonedOslcServiceUri, false);
                                 if (renderable != null) {
                                     return true;
                                 }
                            }
                            return false;
                        }
                    }, configuration);
			
					if(localConfigurationContainsActiveItem){
						localConfigurationContainingItem = configuration;
						
						// Without INFO logging there is nothing more to collect, so the search
						// stops at the first match.
						if(! isInfoLogging){
							break;
						}
					}
				} catch (Exception e) {
				// Do nothing
				}
			}
		}
		
		// Logs the resource type name (from the lifecycle manager when there is one, otherwise the
		// item type name), the global configuration name and the collected component names.
		if (isInfoLogging) {
			IItemType itemType = oslcServiceUri.getItemType();
			String resourceTypeName = itemType.getName();
			IOslcLifecycleManager<?> oslcLifecycleManager = getLifecycleManager(itemType); 
			if(oslcLifecycleManager != null){
				resourceTypeName = UriUtils.getResourceName(oslcLifecycleManager.getResourceType());
			}
			LogUtils.info("com.ibm.rqm.oslc.service", "CALM_OSLC_FGC_SKEW_INFO", new Object[]{resourceTypeName,  oslcServiceUri.getGlobalConfigurationContextName(), componentNames.toString()}); 
		}
		
		return localConfigurationContainingItem;
	}

    /**
     * Handles access control requests
     * 
     * @param uri
     *            the URI being accessed
     * @param request
     *            the request object representing the request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleAccessControlRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        // Only GET gets an answer; any other method keeps 400.
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        if ("GET".equals(request.getMethod())) {

            String mediaType = request.getHeader("Accept");
            // If the mediaType requested is something other that */* or "text/plain"
            // then return 406 status
            if (mediaType != null && !mediaType.contains("*/*") && !mediaType.contains("text/plain")) {
                returnCode = HttpServletResponse.SC_NOT_ACCEPTABLE;

            } else {
                returnCode = HttpServletResponse.SC_OK;
                response.setContentType("text/plain");

                String responseText = null;

                // Check the permissions for project area contribution.
                // Note that it doesn't matter what method we use to validate the
                // permission, what matters is the resolution of the URI and the
                // project area in that URI
                try {
                    // Runs the same read check used for other requests; success gives the body
                    // true, while any of the three permission or license failures gives false, and
                    // other exceptions propagate to the central mapping in handleOslcRequest.
                    checkProcessAreaPermissions(uri, request.getMethod());
                    // If execution gets here then it means the provider user has
                    // permission to contribute to this process project area.
                    responseText = Boolean.TRUE.toString();
                } catch (PermissionNotGrantedException e) {
                    responseText = Boolean.FALSE.toString();
                } catch (PermissionDeniedException e) {
                    responseText = Boolean.FALSE.toString();
                } catch (LicenseNotGrantedException e) {
                    responseText = Boolean.FALSE.toString();
                }

                // Lets clients cache the answer privately for acpCacheMaxAge seconds, 600 unless
                // configured otherwise.
                response.setHeader("Cache-Control", "max-age=" + acpCacheMaxAge + ", private");

                // The body length in bytes, 4 for true and 5 for false, is set as both the content
                // length and the buffer size.
                int responseLength = responseText.getBytes().length;
                response.setContentLength(responseLength);
                response.setBufferSize(responseLength);
                response.setStatus(returnCode);
                response.getOutputStream().write(responseText.getBytes());
            }
        }
        return returnCode;
    }
    
    /**
     * Handles a resource shape request
     * 
     * @param resourceShapeUri
     *            the URI being accessed
     * @param request
     *            the servlet request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleResourceShapeRequest(IOslcServiceUri resourceShapeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        // With no lifecycle manager for the item type the answer stays 400; otherwise the manager
        // builds the shape model and returnShape writes it.
        IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(resourceShapeUri.getItemType());
        if (lifecycleManager != null) {
            Model shapeModel = lifecycleManager.getResourceShape(resourceShapeUri);
            returnCode = returnShape(shapeModel, request, response);
        }
        return returnCode;
    }

    /**
     * Handles a creation shape request
     * 
     * @param creationShapeUri
     *            the URI being accessed
     * @param request
     *            the servlet request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleCreationShapeRequest(IOslcServiceUri creationShapeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        // Creation shapes come from the lifecycle manager; with no manager the answer stays 400.
        IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(creationShapeUri.getItemType());
        if (lifecycleManager != null) {
            Model shapeModel = lifecycleManager.getCreationShape(creationShapeUri);
            returnCode = returnShape(shapeModel, request, response);
        }
        return returnCode;
    }

    /**
     * Handles a query shape request
     * 
     * @param queryShapeUri
     *            the URI being accessed
     * @param request
     *            the servlet request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleQueryShapeRequest(IOslcServiceUri queryShapeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        // Query shapes come from the manager's query support, so a missing manager or a manager
        // without query support leaves 400.
        IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(queryShapeUri.getItemType());
        if (lifecycleManager != null) {
            IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
            if (querySupport != null) {
                Model shapeModel = querySupport.getQueryShape(queryShapeUri);
                returnCode = returnShape(shapeModel, request, response);
            }
        }
        return returnCode;
    }

    /**
     * Handles a query resource shape request
     * 
     * @param queryShapeUri
     *            the URI being accessed
     * @param request
     *            the servlet request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleQueryResourceShapeRequest(IOslcServiceUri queryShapeUri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        // Same as the query shape handler but asks the query support for the query resource shape.
        IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(queryShapeUri.getItemType());
        if (lifecycleManager != null) {
            IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
            if (querySupport != null) {
                Model shapeModel = querySupport.getQueryResourceShape(queryShapeUri);
                returnCode = returnShape(shapeModel, request, response);
            }
        }
        return returnCode;
    }

    /**
     * Utility method for returning a shape
     * 
     * @param shapeModel
     * @param request
     * @param response
     * @return
     * @throws IOException
     */
    private int returnShape(Model shapeModel, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null shape model answers 400.
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;

        if (shapeModel != null) {
            // The checks run in order, so an Accept header that allows several formats gets the
            // first: RDF/XML, then abbreviated RDF/XML as application/xml, then Turtle; anything
            // else answers 406.
            final IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));
            if (acceptHeader.isRdfRequest()) {
                // The debug log serializes the model a second time, and only when debug logging is
                // enabled.
                logAsRdf(shapeModel);
                response.setContentType("application/rdf+xml");
                RdfUtils.write(getUTF8Writer(response), shapeModel);
                returnCode = HttpServletResponse.SC_OK;

            } else if (acceptHeader.isXmlRequest()) {
                logAsXml(shapeModel);
                response.setContentType("application/xml");
                RdfUtils.write(getUTF8Writer(response), shapeModel, "RDF/XML-ABBREV");
                returnCode = HttpServletResponse.SC_OK;
            } else if (acceptHeader.isTurtleRequest()) {
                logAsTurtle(shapeModel);
                response.setContentType("text/turtle");
                RdfUtils.write(getUTF8Writer(response), shapeModel, "TURTLE", false);
                returnCode = HttpServletResponse.SC_OK;
            } else {
                returnCode = HttpServletResponse.SC_NOT_ACCEPTABLE;
            }
        }
        return returnCode;
    }

    /**
     * Handle a render request
     * 
     * @param uri
     *            the requested URI
     * @param request
     *            the request object
     * @param response
     *            the response object
     * @return the return code
     * @throws OslcLifecycleOperationException
     * @throws TeamRepositoryException
     */
    private int handleRenderRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws OslcLifecycleOperationException, TeamRepositoryException {
        int rc = HttpServletResponse.SC_BAD_REQUEST;

        // Both a renderer and a lifecycle manager must exist for the item type, otherwise the
        // answer stays 400.
        IOslcRenderer renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
        IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
        if (renderer != null && manager != null) {
            
            // Add any properties to the OSLC property query list that are needed for rendering
            String[] properties = manager.getPropertiesForOslcRenderer();
            // The properties the renderer needs are appended to the URI's property list, starting
            // a new list when there is none, so the read below fetches them.
            if (properties != null && properties.length > 0) {
                OslcPropertyList oslcPropertyList = (OslcPropertyList) uri.getPropertyList();
                if (oslcPropertyList == null || oslcPropertyList.isEmpty()) {
                    oslcPropertyList = new OslcPropertyList();
                }
                
                for (String property : properties) {
                    OslcProperty oslcProperty = new OslcProperty();
                    oslcProperty.setPrefixedName(property);
                    oslcPropertyList.add(oslcProperty);
                    
                }
                
                uri.setPropertyList(oslcPropertyList);
            }
            
            // Reads without reifications; a null result means the item was not found and answers
            // 404.
            Object jaxbObject = manager.read(uri, false);
            if (jaxbObject == null) {
                rc = HttpServletResponse.SC_NOT_FOUND;
            } else {
            	// Debug-only dump of the object before rendering; the renderer writes the HTML and
            	// returns the status code.
            	logHtmlAttempt(request, jaxbObject);
                response.setContentType("text/html");
                rc = renderer.render(uri, jaxbObject, response, request.getLocale());
            }
        }
        return rc;
    }
    
    /**
     * Handles a resource request
     * 
     * @param uri
     *            the URI being accessed
     * @param request
     *            the request object representing the request
     * @param response
     *            the response in which data will be written
     * @throws OslcLifecycleOperationException
     *             thrown if there is an error modifying the resource
     * @throws IllegalArgumentException
     *             thrown if there is an invalid parameter
     * @throws TeamRepositoryException
     * @throws IOException
     * @throws JAXBException
     */
    private int handleResourceRequest(final IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws OslcLifecycleOperationException, IllegalArgumentException, TeamRepositoryException, IOException, JAXBException {
        // Starts at 400; each verb branch sets its own code, and a branch that finds no lifecycle
        // manager leaves 400.
        int rc = HttpServletResponse.SC_BAD_REQUEST;
        IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));

        String httpMethod = request.getMethod();
        // HEAD reports only the current state: 405 for a versioned URI, 404 when the manager finds
        // no current state, otherwise 200 with the state in an ETag built from the mappings.
        if ("HEAD".equals(httpMethod)) {
        	if(uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE){
        		rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
        	} else {
	            // Get the ID for this resource
	            IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
	            if (manager != null) {
	                UUID stateId = manager.getCurrentStateId(uri);
	                if (stateId == null) {
	                    rc = HttpServletResponse.SC_NOT_FOUND;
	                } else {
	                    rc = HttpServletResponse.SC_OK;
	                    response.setHeader("ETag", URLRewriterUtils.getCompoundETag(getService(IJPIMappingService.class), stateId.getUuidValue()));
	                }
	            }
        	}
        } else if ("GET".equals(httpMethod)) {
            // The GET branches are tried in order: plain-XML profile redirect, HTML redirect,
            // compact preview, then the full OSLC representation; an Accept header matching none
            // of them answers 406.
            ILinkHeaders linkHeader = new LinkHeaders(request.getHeaders("Link"));
            // The plain-XML redirect needs both the Link header and the Accept header to ask for
            // it; when the manager has no reportable URI the answer is 406.
            if (linkHeader.isPoxRequest() && acceptHeader.isPoxRequest()) {
                // Redirect to the server's associated POX representation which typically has the XHTML version of the item
                IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
                if (manager != null) {
                    URI reportableResourceUri = manager.resolveReportableResourceUri(uri);
                    if (reportableResourceUri != null) {
                        // Forward the standard OSLC response headers and redirect to the POX
                        // resource
                        response.addHeader("Link", "<http://galbenia.net/ns/profile#POX>; rel=\"profile\"");
                        response.sendRedirect(reportableResourceUri.toString());
                        rc = HttpServletResponse.SC_MOVED_TEMPORARILY;
                    } else {
                        rc = HttpServletResponse.SC_NOT_ACCEPTABLE;
                    }
                }

            } else if (acceptHeader.isHtmlRequest()) {
            	// Browsers are redirected to the item's web location, with the active
            	// configuration and any global configuration carried as query parameters.
            	IItemType itemType = uri.getItemType();
                UUID itemId = uri.getItemId();
                IItemHandle itemHandle = itemType.createItemHandle(itemId, null);
                
                rc = HttpServletResponse.SC_MOVED_TEMPORARILY;
                response.sendRedirect(createConfigAwareItemHandleUri(itemHandle, uri));

            } else if (acceptHeader.isCompactRendering()) {
                // A renderer that returns no information means the item is missing; the thrown
                // ItemNotFoundException is answered 404 by the central handler.
                IOslcRenderer<?> renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
                if (renderer != null) {
                    Object jaxbObject = renderer.getRenderInfo(uri);
                    if (jaxbObject == null) {
                        rc = HttpServletResponse.SC_NOT_FOUND;
                        throw new ItemNotFoundException(uri.toString());
                    }
                    Compact compact;
                    // Check to see if we can use this JAXB object directly. If not assume that the
                    // compact renderer information is all in CompactRendering and we need to transform it.
                    if (jaxbObject.getClass().equals(CompactRendering.class)) {
                        // A CompactRendering is copied field by field into a Compact; sizes get a
                        // px suffix, so a preferred width of 400 becomes 400px.
                        CompactRendering compactRendering = (CompactRendering) jaxbObject;
                        compact = oslcObjectFactory.createCompact();
                        
                        compact.setAbout(compactRendering.getAbout());
                        
                        Icon icon = oslcObjectFactory.createIcon();
                        icon.setResource(compactRendering.getIcon().getResource());
                        compact.setIcon(icon);
                        
                        compact.setTitle(compactRendering.getTitle());
                        compact.setShortTitle(compactRendering.getShortTitle());
                        SmallPreview smallPreview = oslcObjectFactory.createSmallPreview();
                        Preview preview = oslcObjectFactory.createPreview();
                        Document smallDocument = oslcObjectFactory.createDocument();
                        smallDocument.setResource(compactRendering.getSmallPreview().getResource());
                        preview.setDocument(smallDocument);
                        preview.setHintWidth(compactRendering.getSmallPreview().getPreferredWidth() + "px");
                        preview.setHintHeight(compactRendering.getSmallPreview().getPreferredHeight() + "px");
                        preview.setInitialHeight(compactRendering.getSmallPreview().getInitialHeight() + "px");
                        smallPreview.setPreview(preview);
                        compact.setSmallPreview(smallPreview);
                        LargePreview largePreview = oslcObjectFactory.createLargePreview();
                        preview = oslcObjectFactory.createPreview();
                        Document largeDocument = oslcObjectFactory.createDocument();
                        largeDocument.setResource(compactRendering.getLargePreview().getResource());
                        preview.setDocument(largeDocument);
                        preview.setHintWidth(compactRendering.getLargePreview().getPreferredWidth() + "px");
                        preview.setHintHeight(compactRendering.getLargePreview().getPreferredHeight() + "px");
                        preview.setInitialHeight(compactRendering.getLargePreview().getInitialHeight() + "px");
                        largePreview.setPreview(preview);
                        compact.setLargePreview(largePreview);
                    } else if (jaxbObject.getClass().equals(Compact.class)) {
                        // Use the JAXB object returned by the renderer
                        compact = (Compact) jaxbObject;

                    } else {
                    		// The class comparison is exact, so a subclass of either accepted type
                    		// also ends up in this error.
                    		throw new TeamRepositoryException("compact preview info returned by renderer has an unexpected type: " + jaxbObject.getClass().getName());
                    }
                    
                	// Preview URLs are rewritten to carry the configuration, as in the
                	// unresolved-link fallback of handleOslcRequest.
                	String globalConfigurationUri = uri.getGlobalConfigurationContextUri();
					if (StringUtils.isSet(globalConfigurationUri)) {
                		setCompactResourceGlobalConfigAware(compact, globalConfigurationUri, uri.getProjectAreaHandle());
                    } else {
                		setCompactResourceConfigAware(compact, uri.getProjectAreaHandle());
                    }
                    
                    RDF rdf = rdfObjectFactory.createRDF();
                    JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createCompact(compact);
                    rdf.getTypedNode().add(wrappedElement);
                    response.setContentType("application/x-oslc-compact+xml");
                    OslcUtils.marshal(rdf, getUTF8Writer(response), Boolean.FALSE);

                    rc = HttpServletResponse.SC_OK;
                }

            } else if (acceptHeader.isOslcResource()) {
                IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
                
                if (manager != null) {
                	String userAgentHeader = request.getHeader("User-Agent");
                	// Reified statements are left out for the two user-agent values listed and
                	// included for every other client, including one that sends no User-Agent.
                	boolean includeReifications = !"LQE/1.0".equalsIgnoreCase(userAgentHeader) && !"LDX/1.0".equalsIgnoreCase(userAgentHeader);
					// For the second of those agents, a request that names no properties and no
					// select gets the manager's full property list for that agent, when the
					// manager has a non-empty one.
					if("LDX/1.0".equalsIgnoreCase(userAgentHeader) && 
	            	   (uri.getPropertyList() == null || uri.getPropertyList().isEmpty()) &&
	            	   (uri.getSelect() == null || uri.getSelect().isEmpty())){
						//include all properties from the LDX property list
						IOslcPropertyList propertyList = manager.getLdxPropertyList();
						if(propertyList != null && !propertyList.isEmpty()){
							uri.setPropertyList(propertyList);
						}
					}

					//if we have partial properties, we only need to include only the partial properties
                	if (uri.isPartialProperties() && 
                		(uri.getPropertyList() == null || uri.getPropertyList().isEmpty()) &&
                		(uri.getSelect() == null || uri.getSelect().isEmpty())) {
						//include all properties from the partial property list
						IOslcPropertyList propertyList = manager.getPartialPropertyList();
						// Partial-property requests with no explicit properties or select fall
						// back to the manager's partial list; this step runs after the previous
						// one, so a list set there already counts as explicit.
						if(propertyList != null && !propertyList.isEmpty()){
							uri.setPropertyList(propertyList);
						}
					}
                	
                    // The manager returns an RDF resource, and the whole model holding it is
                    // written below.
                    Resource resource = (Resource) manager.read(uri, includeReifications);
                    
                    
                    // Add the state identifier to the response headers if the request 
                    // was for a specific state
                    UUID stateId = uri.getStateId();
                    // An ETag is sent only when the URI carries a state ID, for example one taken
                    // from If-Match or from a versioned URI.
                    if (stateId != null) {
                        response.addHeader("ETag", URLRewriterUtils.getCompoundETag(getService(IJPIMappingService.class), stateId.getUuidValue()));
                    }
                    
                    long startW = System.currentTimeMillis();
                    // Same format order as for shapes: RDF/XML, abbreviated RDF/XML as
                    // application/xml, then Turtle; any other accepted type answers 406.
                    if (acceptHeader.isRdfRequest()) {
                        response.setContentType("application/rdf+xml");
                        RdfUtils.write(getUTF8Writer(response), resource.getModel());
                        rc = HttpServletResponse.SC_OK;
                    } else if (acceptHeader.isXmlRequest()) {
                        response.setContentType("application/xml");
                        RdfUtils.write(getUTF8Writer(response), resource.getModel(), "RDF/XML-ABBREV");
                        rc = HttpServletResponse.SC_OK;
                    } else if (acceptHeader.isTurtleRequest()) {
                        response.setContentType("text/turtle");
                        RdfUtils.write(getUTF8Writer(response), resource.getModel(), "TURTLE", false);
                        rc = HttpServletResponse.SC_OK;
                    } else {
                        rc = HttpServletResponse.SC_NOT_ACCEPTABLE;
                    }
                    if (PerfLog.isOslcEnabled()) {
                        PerfLog.log_oslc(uri.getItemType().getName(), "AbstractOslcService.handleResourceRequest_writeReadedContent", System.currentTimeMillis() - startW);
                    }
                }

            } else {
                rc = HttpServletResponse.SC_NOT_ACCEPTABLE;
            }
        } else if ("POST".equals(httpMethod)) {

            String contentType = request.getHeader("Content-Type");
            // Creation posts to the factory URI, so a URI that names an item or a version answers
            // 405.
            if (uri.getItemId() != null || uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
                rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            } else {
                // Only bodies declared as RDF/XML or XML are read; prefix matching allows
                // parameters such as a charset, and anything else, or no Content-Type, answers
                // 415.
                if (contentType != null && (contentType.startsWith("application/rdf+xml") || contentType.startsWith("application/xml"))) {

                    OslcLifecyleRegistry registry = OslcLifecyleRegistry.getInstance();
                    IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
                    // The expected RDF type of the posted resource comes from the registry for
                    // this item type, OSLC version and service alias.
                    QName qname = registry.getQName(uri.getItemType(), getVersion(), getServiceAlias());

                    Model model = ModelFactory.createDefaultModel();
                    try {
                        // The resolved request URL is the base for relative URIs in the body; Jena
                        // parse errors become JAXBException so they answer 400.
                        model.read(request.getInputStream(), resolveRequestUrl(request, false));
                    } catch (JenaException je) {
                        throw new JAXBException(je);
                    }

                    // Try to find the first statement in the model that is of the expected
                    // type
                    StmtIterator stmtIter = model.listStatements(null, com.hp.hpl.jena.vocabulary.RDF.type, (RDFNode) null);
                    // Only the first subject typed with the expected QName is created; further
                    // typed subjects are ignored, and when none matches rc stays 400.
                    while (stmtIter.hasNext()) {
                        Statement stmt = stmtIter.next();
                        Resource targetResource = stmt.getObject().asResource();
                        if (qname.getNamespaceURI().equals(targetResource.getNameSpace()) && qname.getLocalPart().equals(targetResource.getLocalName())) {
                            // Once we have the first subject with the required
                            // type we call create with that subject
                            final Resource subjectResource = stmt.getSubject();

                            // Execute the OSLC creation within a transaction
                            ITransactionService transactionService = getService(ITransactionService.class);
                            final IOslcLifecycleManager theManager = manager;
                            // Creation runs inside a transaction from the transaction service, and
                            // the new resource's URI comes back from the manager.
                            final IOslcServiceUri newResourceUri = transactionService.runInTransaction(false, new ITransactionRunnable<IOslcServiceUri>() {
                                @Override
                                public IOslcServiceUri run() throws TeamRepositoryException {
                                    return theManager.create(uri, subjectResource);
                                }
                            });
                            UUID stateId = newResourceUri.getStateId();
                            if (stateId != null) {
                                response.setHeader("ETag", URLRewriterUtils.getCompoundETag(getService(IJPIMappingService.class), stateId.getUuidValue()));
                            }
                            // Answers 201 with the new resource's URI in Location, plus an ETag
                            // when the new URI carries a state.
                            rc = HttpServletResponse.SC_CREATED;
                            response.setHeader("Location", newResourceUri.toString());
                            break;
                        }
                    }

                } else {
                    rc = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
                }
            }
        } else if ("PUT".equals(httpMethod)) {
            String contentType = request.getHeader("Content-Type");

            if (contentType != null && (contentType.startsWith("application/rdf+xml") || contentType.startsWith("application/xml"))) {
                // An update needs an item ID and cannot target a version; otherwise the answer is
                // 405.
                if (uri.getItemId() == null || uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
                    rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
                } else {
                    OslcLifecyleRegistry registry = OslcLifecyleRegistry.getInstance();
                    final IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
                    QName qname = registry.getQName(uri.getItemType(), getVersion(), getServiceAlias());

                    // With no lifecycle manager the body is not read and rc stays 400.
                    if (manager != null) {
                        Model model = ModelFactory.createDefaultModel();
                        try {
                        		String requestUrlStr = request.getRequestURL().toString();
                        		// replace the requestUrl of the XML request resource with resolvedRequestUrl
                        		String resolvedRequestUrlStr = resolveRequestUrl(request, false);
                        		// When the container's request URL differs from the resolved one,
                        		// for example only by an explicit default port, subjects written
                        		// against the raw URL are renamed to the resolved URL so they
                        		// match the resource being updated.
                        		model.read(request.getInputStream(), resolvedRequestUrlStr);
                        		
                        		if(! requestUrlStr.equals(resolvedRequestUrlStr)) {
                        			replaceRequestSubjectInModel(model,requestUrlStr, resolvedRequestUrlStr);
                        		} 
                        } catch (JenaException je) {
                            throw new JAXBException(je);
                        }

                        // Try to find the first statement in the model that is of the expected
                        // type
                        StmtIterator stmtIter = model.listStatements(null, com.hp.hpl.jena.vocabulary.RDF.type, (RDFNode) null);
                        while (stmtIter.hasNext()) {
                            Statement stmt = stmtIter.next();
                            Resource targetResource = stmt.getObject().asResource();

                            if (qname.getNamespaceURI().equals(targetResource.getNameSpace()) && qname.getLocalPart().equals(targetResource.getLocalName())) {

                                // Once we have the first subject with the required
                                // type we call update with that subject
                                final Resource subjectResource = stmt.getSubject();
                                try {
                                    // The typed subject must denote the same resource as the
                                    // request URI; otherwise, or when its URI cannot be parsed,
                                    // the update is refused with OslcLifecycleOperationException,
                                    // answered 409.
                                    if (!manager.isSameResource(uri, OslcServiceUri.create(subjectResource.getURI(), getServiceAlias()))) {
                                        // Validate whether or not the update request is
                                        // really intended for this resource.
                                        throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerDifferentUpdateResource")); //$NON-NLS-1$
                                    }
                                } catch (OslcServiceUriException e) {
                                    throw new OslcLifecycleOperationException(Messages.getClientString("LifecycleManagerDifferentUpdateResource")); //$NON-NLS-1$
                                }

                                // Execute the OSLC update within a transaction
                                IBucketLockService bucketLockService = getService(IBucketLockService.class);
                                // With no state ID the update is not tied to a known version, so
                                // it runs under a bucket lock keyed by project area, oslc. plus
                                // the item type name, and the item ID, and is retried on lock
                                // collisions.
                                if (uri.getStateId() == null) {
                                    // Retry the update on bucket lock collisions as long as the resource
                                    // has not changed since the start of the operation
                                    UUID originalStateId = manager.getCurrentStateId(uri);
                                    // The state read before the first attempt is the reference:
                                    // after a collision the current state is read again, and if it
                                    // differs the update fails with StaleDataException, answered
                                    // 412, instead of overwriting a newer change.
                                    for (int retryCount = 0; retryCount < 10; retryCount++) {
                                        try {
                                            // We can now break out of our retry loop if this line completes
                                            // without a BucketLockCollisionException.
                                            bucketLockService.runInTransactionS(new ITransactionRunnable<Object>() {
                                                @Override
                                                public Object run() throws TeamRepositoryException {
                                                	   return manager.update(uri, subjectResource);
                                                }
                                            }
                                            , uri.getProjectAreaHandle()
                                            , "oslc." + uri.getItemType().getName()  // $NON-NLS-1$
                                            , uri.getItemId().getUuidValue()  
                                            );
                                            // Reached only when the locked update finished without
                                            // a collision.
                                            break;
                                        } catch (BucketLockCollisionException e) {
                                            // Forcibly set our stateId to null again before reading the current state
                                            uri.setStateId(null);
                                            if (!originalStateId.equals(manager.getCurrentStateId(uri))) {
                                                // The version we had at the beginning of the operation has changed
                                                throw new StaleDataException(e);
                                            }
                                            if (10 - retryCount == retryCount) {
                                                // We have exceeded our retry threshold
                                                throw new TeamRepositoryException("Exceeded BucketLockService retry threshold", e);
                                            }
                                            // Although we got a lock collision, the version we are holding onto for the resource we
                                            // are trying to update is still the latest version so try again.
                                        }
                                    }
                                } else {    
                                    // A state identifier was given, update directly
                                    manager.update(uri, subjectResource);
                                }

                                // The ETag uses whatever state ID the URI holds after the update;
                                // Location is the request URI and the answer is 200.
                                UUID stateId = uri.getStateId();
                                if (stateId != null) {
                                    response.setHeader("ETag", URLRewriterUtils.getCompoundETag(getService(IJPIMappingService.class), stateId.getUuidValue()));
                                }
                                response.setHeader("Location", uri.toString());
                                rc = HttpServletResponse.SC_OK;
                                break;
                            }
                        }
                    }
                }
            } else {
                rc = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
            }

        } else if ("DELETE".equals(httpMethod)) {

            IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
            // DELETE needs an item ID and no version, else 405; with no manager the answer stays
            // 400.
            if (uri.getItemId() == null || uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
                rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            } else {
                if (manager != null) {
                    manager.delete(uri);
                    rc = HttpServletResponse.SC_OK;
                }
            }
        } else if ("COPY".equals(httpMethod)) {
            if (uri.getItemId() == null || uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
                rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            } else {
                final IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
                if (manager != null) {
                	// Copy options come from a custom request header and are passed to the manager
                	// as they are, null when the header is absent.
                	final String copyOptions = request.getHeader("X-com-ibm-rqm-copy-options");
                	
                    ITransactionService transactionService = getService(ITransactionService.class);
                    try {
                        // The copy runs in a transaction; the new item's URI goes into Location
                        // with 201, and a manager that throws UnsupportedOperationException gives
                        // 405.
                        final IOslcServiceUri newResourceUri = transactionService.runInTransaction(false, new ITransactionRunnable<IOslcServiceUri>() {
                            @Override
                            public IOslcServiceUri run() throws TeamRepositoryException {
                                return manager.copy(uri, copyOptions);
                            }
                        });

                        rc = HttpServletResponse.SC_CREATED;
                        response.setHeader("Location", newResourceUri.toString());
                    }
                    catch (UnsupportedOperationException ex) {
                    	rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
                    }
                }
            }            
        }
        return rc;
    }

    /**
     * Handles a query request
     * 
     * @param uri
     *            the URI being accessed
     * @param request
     *            the request object representing the request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleQueryRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException {
        int returnCode = HttpServletResponse.SC_BAD_REQUEST;
        String requestMethod = request.getMethod();

        // Only GET and POST run queries; other methods keep 400.
        if ("GET".equals(requestMethod) || "POST".equals(requestMethod)) {
            int pageSize = uri.getQueryPageSize();
            int pageNumber = uri.getQueryPageNumber();
            // Offset of the first result on the requested page: page 2 with page size 50 starts at
            // index 100.
            int startIndex = pageNumber * pageSize;
            final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(uri.getItemType());
            if (lifecycleManager != null) {
                IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));
                IOslcCollection collection = null;
                UUID queryToken = uri.getQueryToken();
                // Without a query token a new query is run; with one, the stored result set is
                // paged.
                if (queryToken == null) {

                    IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
                    if (querySupport != null) {
                        boolean isPLEMultiStreamEnabledOnPA = getService(ISettingsService.class).isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
                        IOslcQueryPage queryPage = querySupport.queryItems(uri, 
                                                                           getService(IQueryService.class),
                                                                           getService(IFullTextRestService.class),
                                                                           isPLEMultiStreamEnabledOnPA);
                        
                        // When the result is pageable, has more pages and the client did not ask
                        // for paging, the client is redirected to a paging URL holding the query
                        // token, page size and page number, so later pages reuse this result set.
                        if (queryPage.isPagingSupported() && queryPage.hasNext() && ! uri.isQueryPaging()) {
                            StringBuilder redirectUrl = new StringBuilder(UriUtils.getQueryBaseUri(uri.toString()));
                            redirectUrl.append('?');
                            redirectUrl.append("oslc.paging");
                            redirectUrl.append("=true&");
                            redirectUrl.append("rqm_qm.queryToken");
                            redirectUrl.append('=');
                            redirectUrl.append(queryPage.getToken().getUuidValue());
                            redirectUrl.append('&');
                            redirectUrl.append("oslc.pageSize");
                            redirectUrl.append('=');
                            redirectUrl.append(pageSize);
                            redirectUrl.append('&');
                            redirectUrl.append("rqm_qm.pageNum");
                            redirectUrl.append('=');
                            redirectUrl.append(pageNumber);
                            response.sendRedirect(redirectUrl.toString());
                            return HttpServletResponse.SC_MOVED_TEMPORARILY;
                        }
                        Map<UUID,Integer> scores = querySupport.getScores(queryPage);
                        // Page 0 is built directly from the query result; any later page is
                        // fetched from the result set starting at startIndex.
                        if (pageNumber == 0) {
                            // This is the first paged request for the result set
                            collection = getService(IOslcCollectionService.class).newCollection(acceptHeader, uri, queryPage, scores, this);
                        } else {
                            try {
                                // Advance directly to requested page
                                IQueryService qService = getService(IQueryService.class);
                                IQueryPage fetchedQueryPage = qService.fetchPage(queryPage.getToken(), startIndex, pageSize);
                                if (fetchedQueryPage instanceof IItemQueryPage) {
                                    collection = getService(IOslcCollectionService.class).newCollection(acceptHeader, uri, new OslcQueryPage((IItemQueryPage)fetchedQueryPage), scores, this);
                                } else {
                                    throw new OslcQueryException("unsupported query page : " + fetchedQueryPage);
                                }
                            } catch (IndexOutOfBoundsException e) {
                                // A page past the end of the results is reported as a query error
                                // and answered 400.
                                throw new OslcQueryException("unsupported query page number : " + pageNumber);
                            }
                        }
                    }

                } else {

                    // Advance directly to requested page
                    try {
                        IQueryService qService = getService(IQueryService.class);
                        // Pages fetched by token carry no relevance scores, which come only from a
                        // freshly run query.
                        IQueryPage fetchedQueryPage = qService.fetchPage(queryToken, startIndex, pageSize);
                        if (fetchedQueryPage instanceof IItemQueryPage) {
                            IOslcQueryPage oslcQueryPage = new OslcQueryPage((IItemQueryPage)fetchedQueryPage);
                            Map<UUID,Integer> scores = Collections.emptyMap();
                            collection = getService(IOslcCollectionService.class).newCollection(acceptHeader, uri, oslcQueryPage, scores, this);
                        } else {
                            throw new OslcQueryException("unsupported query page : " + fetchedQueryPage);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        throw new OslcQueryException("unsupported query page number : " + pageNumber);
                    }
                }
                // No collection, as when the manager has no query support, answers 406; otherwise
                // the collection picks its own media type and writes itself.
                if (collection == null) {
                    returnCode = HttpServletResponse.SC_NOT_ACCEPTABLE;
                } else {
                    response.setContentType(collection.getMediaType());
                    collection.marshal(getUTF8Writer(response));
                    returnCode = HttpServletResponse.SC_OK;
                }
            }
        }
        return returnCode;
    }

    /**
     * Handles a OSLC ServiceProvider request
     * 
     * @param uri
     *            the URI being accessed
     * @param request
     *            the request object representing the request
     * @param response
     *            the response in which data will be written
     * @throws TeamRepositoryException
     * @throws JAXBException
     * @throws IOException
     */
    private int handleServiceProviderRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws TeamRepositoryException, IOException, JAXBException {
        // Builds the OSLC service provider document for one project area: publisher, details and
        // consumer-registry links, prefix definitions, and one service listing creation factories,
        // query capabilities, dialogs and filters for each published lifecycle manager matching
        // this service's version and alias.
        String publicRepositoryUrl = getPublicRepositoryURL();

        String serviceUrl = publicRepositoryUrl.concat(getServiceAlias());

        IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
        
        String projectName = null;
        IDescription projectDesc = null;
        // Reading the project area may be denied; the document is then still built without title
        // and description, and the denial is logged only at debug level.
        try {
            IProjectArea projectArea = (IProjectArea) RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), projectAreaHandle, null);
            projectName = projectArea.getName();
            projectDesc = projectArea.getDescription();
        } catch (PermissionDeniedException pde) {
            getLog().debug(uri.toString(), pde); // We don't want to log a permission denied exception as an error...
        }
        
        String projectUUID = projectAreaHandle.getItemId().getUuidValue();
        // The project area's default stream, passed to the dialog registry so the advertised
        // dialogs open in it.
        IConfigurationHandle defaultConfiguration = getDefaultConfigurationContext(projectAreaHandle);
        
        ServiceProvider serviceProvider = oslcObjectFactory.createServiceProvider();
        // The about URI is the request URL without its query string, adjusted to the public port
        // form.
        serviceProvider.setAbout(resolveRequestUrl(request, false));
        if (projectName != null) {
        		// Add the title of the service provider if not null
            serviceProvider.setTitle(createTitle(projectName));
        }
        if (projectDesc != null) {
            // Add the description of the service provider if not null
            String summary = projectDesc.getSummary();
            serviceProvider.setDescription(createDescription(summary));
        }

        Publisher dcPublisher = dcObjectFactory.createPublisher();
        serviceProvider.setPublisher(dcPublisher);
        String publisherName = Messages.getClientString("Integration_OslcService_15");
        // Jazz Process publisher
        com.ibm.rqm.oslc.xml.oslc.Publisher publisher = oslcObjectFactory.createPublisher();
        publisher.setTitle(createTitle(publisherName));

        Icon icon = oslcObjectFactory.createIcon();
        // The icon path sits under the public repository URL, so it follows whatever host and
        // context the server publishes.
        icon.setResource(publicRepositoryUrl + "web/com.ibm.rqm.planning.web/RQM.ico");

        publisher.setIcon(icon);
        publisher.setIdentifier(createIdentifier(publicRepositoryUrl));

        // Add the server version label if it is known
        IServerInfoRestService serverInfoService = getService(IServerInfoRestService.class);
        String[] rqmVersions = serverInfoService.getRQMVersions();

        // Index 0 of the version array is the label shown; the value UNKNOWN means no label is
        // added.
        if (!rqmVersions[0].equals("UNKNOWN")){
            publisher.setLabel(rqmVersions[0]);
        }

        dcPublisher.setPublisher(publisher);

        // Process Web service details
        StringBuilder sb = new StringBuilder();
        sb.append(publicRepositoryUrl);
        sb.append("process/project-areas/");
        sb.append(projectUUID);
        // Details point at the project area's process resource, and the consumer registry at that
        // same path plus /links.
        Details details = oslcObjectFactory.createDetails();
        details.setResource(sb.toString());
        serviceProvider.getDetails().add(details);

        ConsumerRegistry consumerRegistry = processObjectFactory.createConsumerRegistry();
        sb = new StringBuilder();
        sb.append(publicRepositoryUrl);
        sb.append("process/project-areas/");
        sb.append(projectUUID);
        sb.append("/links");
        consumerRegistry.setResource(sb.toString());
        serviceProvider.setConsumerRegistry(consumerRegistry);

        // The global configuration related properties depend on whether multistream is enabled
        boolean isPLEMultiStreamEnabled = getService(ISettingsService.class).isPLEMultiStreamEnabled(projectAreaHandle);
        // Multi-stream support decides the global configuration flag, yes or no, and both link
        // index provider flags; simple query support is declared unconditionally.
        serviceProvider.setGlobalConfigurationAware(isPLEMultiStreamEnabled ? "yes" : "no" );
        
    	serviceProvider.setSupportContributionsToLinkIndexProvider(isPLEMultiStreamEnabled);
    	serviceProvider.setSupportLinkDiscoveryViaLinkIndexProvider(isPLEMultiStreamEnabled);
    	
        
    	serviceProvider.setSupportOSLCSimpleQuery(true);
    	
        // The preferred prefixes specified by OSLC
        for (String namespaceURI:OslcNamespacePrefixMapper.PROVIDER_NAMESPACE_URIS) {
            
            // Each namespace in the mapper's provider list gets a prefix definition using the
            // mapper's preferred prefix for it.
            String prefix = prefixMapper.getPreferredPrefix(namespaceURI, "", true);

            PrefixDefinitionLC prefixDefinitionLC = oslcObjectFactory.createPrefixDefinitionLC();
            PrefixDefinition prefixDefinition=oslcObjectFactory.createPrefixDefinition();
            serviceProvider.getPrefixDefinition().add(prefixDefinitionLC);
            prefixDefinition.setPrefix(prefix);
            PrefixBase prefixBase = oslcObjectFactory.createPrefixBase();
            prefixBase.setResource(namespaceURI);
            prefixDefinition.setPrefixBase(prefixBase);
            prefixDefinitionLC.setPrefixDefinition(prefixDefinition);
        }

        // Create the services
        ServiceLC serviceLC = oslcObjectFactory.createServiceLC();
        serviceProvider.getService().add(serviceLC);
        Service service = oslcObjectFactory.createService();
        serviceLC.setService(service);

        Domain domain = oslcObjectFactory.createDomain();
        domain.setResource(getOslcNamespaceURI());
        service.setDomain(domain);
        
        String subDomain = getOslcSubDomainNamespaceURI();
        if (subDomain != null) {
            Usage subDomainUsage = oslcObjectFactory.createUsage();
            subDomainUsage.setResource(subDomain);
            service.setUsage(subDomainUsage);
        }
        
        
        OslcDialogRegistry dialogRegistry = OslcDialogRegistry.getInstance();
        OslcLifecyleRegistry lifecycleRegistry = OslcLifecyleRegistry.getInstance();

        ICalmFilterService filterService = getService(ICalmFilterService.class);
        
        // Descriptors are skipped when unpublished, when their OSLC version differs from this
        // service's, or when their path is not this service's alias.
        for (IOslcLifecycleManagerElementDescriptor descriptor : lifecycleRegistry.getDescriptors()) {
            if (descriptor.isUnpublished()) {
                // We are skipping unpublished resource types
                continue;
            }
            if (!getVersion().equals(descriptor.getOslcVersionAttribute())) {
                // The version attributes don't match, skip this descriptor
                continue;
            }
            if (!getServiceAlias().equals(descriptor.getPath())) {
                // The service types don't match, skip this descriptor.
                continue;
            }
            // Only the first item type of a descriptor is used to build its URIs.
            IItemType itemType = (IItemType) descriptor.getItemTypesAttribute().get(0);
            IOslcLifecycleManager<?> manager;
            try {
                manager = (IOslcLifecycleManager<?>) descriptor.getExtensionServiceElementDescriptor().getImplementation();
            } catch (TeamServiceRegistryException e) {
                // A lifecycle manager that cannot be instantiated fails the whole document as a
                // repository error.
                throw new TeamRepositoryException(e);
            }
            String resourceTypeURI = manager.getResourceType();
            String resourceName = UriUtils.getResourceName(resourceTypeURI);

            ResourceType resourceType = oslcObjectFactory.createResourceType();
            resourceType.setResource(resourceTypeURI);

            // A creation factory points at contexts/{project}/resources/{namespace}.{name}, the
            // collection URI that POST creates into, together with the creation shape and the
            // resource type.
            if (manager.isCreationSupport()) {
                ResourceShapeLC resourceShapeLC = oslcObjectFactory.createResourceShapeLC();
                resourceShapeLC.setResource(NLS.bind("{0}/contexts/{1}/shape/creation/{2}.{3}", new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

                CreationFactoryLC creationFactoryLC = oslcObjectFactory.createCreationFactoryLC();
                CreationFactory creationFactory = oslcObjectFactory.createCreationFactory();
                creationFactoryLC.setCreationFactory(creationFactory);
                service.getCreationFactory().add(creationFactoryLC);

                String defaultCreationFactoryTitle = Messages.getClientString("OslcService_Default_Creation_Factory", new Object[] { resourceName });
                creationFactory.setTitle(createTitle(defaultCreationFactoryTitle));

                Creation creation = oslcObjectFactory.createCreation();
                creation.setResource(NLS.bind("{0}/contexts/{1}/resources/{2}.{3}", new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));
                creationFactory.setCreation(creation);
                creationFactory.getResourceShape().add(resourceShapeLC);
                
                creationFactory.getResourceType().add(resourceType);
            }
            if (manager.isQuerySupport()) {
                QueryBase queryBase = oslcObjectFactory.createQueryBase();
                // The query base is that same collection URI, which handleConfigAwareOslcRequest
                // answers as a query on GET.
                queryBase.setResource(NLS.bind("{0}/contexts/{1}/resources/{2}.{3}", new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

                ResourceShapeLC queryShape = oslcObjectFactory.createResourceShapeLC();
                queryShape.setResource(NLS.bind("{0}/contexts/{1}/shape/query/{2}.{3}", new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

                // An extra query resource type is added to the query capability
                ResourceType queryResourceType = oslcObjectFactory.createResourceType();
                // The query capability's extra type appends Query to the resource type URI, so a
                // type URI ending in Foo becomes one ending in FooQuery.
                queryResourceType.setResource(NLS.bind("{0}Query", resourceTypeURI));

                QueryCapability queryCapability = oslcObjectFactory.createQueryCapability();
                queryCapability.setTitle(createTitle(Messages.getClientString("OslcService_Default_Query_Capability", new Object[] { resourceName })));
                queryCapability.setQueryBase(queryBase);
                queryCapability.setResourceShape(queryShape);
                queryCapability.getResourceType().add(queryResourceType);
                QueryCapabilityLC queryCapabilityLC = oslcObjectFactory.createQueryCapabilityLC();
                queryCapabilityLC.setQueryCapability(queryCapability);
                service.getQueryCapability().add(queryCapabilityLC);
            }
            
            // A dialog the registry cannot build is traced and left out; the other entries for the
            // type still appear.
            try {
                // Selection Dialog
                Dialog dialog = dialogRegistry.getDialog(getServiceAlias(), itemType, IOslcDialogElementDescriptor.DialogAction.SELECT, publicRepositoryUrl, projectUUID, defaultConfiguration, isPLEMultiStreamEnabled,isOlscDialogDebug); 
                dialog.getResourceType().add(resourceType);
                SelectionDialog selectionDialog = oslcObjectFactory.createSelectionDialog();
                selectionDialog.setDialog(dialog);
                service.getSelectionDialog().add(selectionDialog);
            }
            catch (Exception e) {
                getLog().trace("Could not create selection dialog", e);
                //Nothing to do
            }
            
            try {
                // Creation Dialog
                Dialog dialog = dialogRegistry.getDialog(getServiceAlias(), itemType, IOslcDialogElementDescriptor.DialogAction.CREATE, publicRepositoryUrl, projectUUID, defaultConfiguration, isPLEMultiStreamEnabled, isOlscDialogDebug);
                dialog.getResourceType().add(resourceType);
                CreationDialog creationDialog = oslcObjectFactory.createCreationDialog();
                creationDialog.setDialog(dialog);
                service.getCreationDialog().add(creationDialog);
            }
            catch (Exception e) {
                getLog().trace("Could not create creation dialog", e);
                //Nothing to do
            }
            
            // Each filter registered for the item type becomes one filter entry with its title, a
            // usage URI made of a fixed namespace followed by the filter ID, the resource type and
            // the filter's URL.
            String[] filterIdsByItemType = filterService.getFilterIdsByItemType(itemType, getServiceAlias()); 
            for (String filterId:filterIdsByItemType) {
                // Filter
                Filter filter = calmObjectFactory.createFilter();
                service.getFilter().add(filter);
                
                FilterUC filterUC = calmObjectFactory.createFilterUC();
                filter.setFilter(filterUC);
                
                String title = filterService.getFilterTitle(filterId);
                filterUC.setTitle(createTitle(title));
    
                Usage usage = oslcObjectFactory.createUsage();
                usage.setResource("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".concat(filterId));
                filterUC.setUsage(usage);
                
                filterUC.setResourceType(resourceType);
                
                FilterBase filterBase = calmObjectFactory.createFilterBase();
                filterUC.setFilterBase(filterBase);
                
                String url = filterService.createFilterUrl(filterId, projectAreaHandle);
                filterBase.setResource(url);
            }
        }
            
        OAuthConfigurationLC oauthConfig = createOAuthConfig(publicRepositoryUrl);
        serviceProvider.setOauthConfiguration(oauthConfig);
        
        // Marshal the service provider to the caller
        RDF rdf = rdfObjectFactory.createRDF();
        JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createServiceProvider(serviceProvider);
        rdf.getTypedNode().add(wrappedElement);

        final IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));
        // RDF Accept headers get application/rdf+xml; every other client gets the same body typed
        // application/xml.
        if (acceptHeader.isRdfRequest()) {
            response.setContentType("application/rdf+xml");
        } else {
            response.setContentType("application/xml");
        }
        OslcUtils.marshal(rdf, getUTF8Writer(response), Boolean.FALSE);
        return HttpServletResponse.SC_OK;
    }
    
    /**
     * A null project area gives null; otherwise the project area's default stream, used for the
     * dialogs of the service provider document.
     */
    private IConfigurationHandle getDefaultConfigurationContext(IProjectAreaHandle projectArea) throws TeamRepositoryException {
    	IConfiguration configuration = null;
    	if (projectArea != null) {
    		IQualityManagerConfigurationService configurationMgmtSvc = getService(IQualityManagerConfigurationService.class);
    		configuration = configurationMgmtSvc.getDefaultStream(projectArea, null);
    	}
		return configuration;
	}

	/**
     * Handles a OSLC ServiceProviderCatalog request
     * 
     * @param uri
     *            the URI being accessed
     * @param request
     *            the request
     * @param response
     *            the response
     * @throws JAXBException
     * @throws TeamRepositoryException
     * @throws IOException
     */
    private int handleServiceProviderCatalogRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response) throws JAXBException, TeamRepositoryException, IOException {
        // Builds the catalog of all non-archived project areas, each entry pointing at its
        // services.xml; catalog requests are exempt from the project-area permission check.
        String publicRepositoryUrl = getPublicRepositoryURL();
        
        ServiceProviderCatalog serviceProviderCatalog = oslcObjectFactory.createServiceProviderCatalog();
        serviceProviderCatalog.setAbout(resolveRequestUrl(request, false));

        IServerInfoRestService serverInfoService = getService(IServerInfoRestService.class);
        String[] rqmVersions = serverInfoService.getRQMVersions();


        // Description for the catalog, including the version label if it is known
        if(rqmVersions[0].equals("UNKNOWN")) {
            // Without a known version label the plain description message is used; otherwise the
            // message with the label, trimmed.
            serviceProviderCatalog.setDescription(createDescription(Messages.getClientString("Integration_OslcService_15")));
        } else {
            serviceProviderCatalog.setDescription(createDescription(Messages.getClientString("Integration_OslcService_16",new Object[] { rqmVersions[0] }).trim()));
        }
        
        // the subclass provides the title for the catalog
        String catalogTitle = getCatalogTitle();
        serviceProviderCatalog.setTitle(createTitle(catalogTitle));

        // Domain of the service provider catalog
        Domain domain = oslcObjectFactory.createDomain();
        domain.setResource(getOslcNamespaceURI());
        serviceProviderCatalog.getDomain().add(domain);

        // OAuth configuration at catalog level
        OAuthConfigurationLC oauthConfig = createOAuthConfig(publicRepositoryUrl);
        serviceProviderCatalog.getOauthConfiguration().add(oauthConfig);

        Publisher dcPublisher = dcObjectFactory.createPublisher();
        serviceProviderCatalog.setPublisher(dcPublisher);
        String publisherName = Messages.getClientString("Integration_OslcService_15");
       
        com.ibm.rqm.oslc.xml.oslc.Publisher publisher = oslcObjectFactory.createPublisher();
        publisher.setTitle(createTitle(publisherName));
        Icon icon = oslcObjectFactory.createIcon();
        icon.setResource(publicRepositoryUrl + "web/com.ibm.rqm.planning.web/RQM.ico");
        publisher.setIcon(icon);

        publisher.setIdentifier(createIdentifier(publicRepositoryUrl));

        // added the RQM label in there.
        if (!rqmVersions[0].equals("UNKNOWN")){
            publisher.setLabel(rqmVersions[0]);
        }
        
        dcPublisher.setPublisher(publisher);

        // Create service providers & their members
        IQueryService qSvc = getService(IQueryService.class);
        // The first page holds up to 512 results; getAllItemsForPages fetches the remaining ones.
        IItemQueryPage page = qSvc.queryItems(ALL_PROJECT_AREAS_QUERY, IQueryService.EMPTY_PARAMETERS,512); 

        List<IItem> allProjectAreas = getAllItemsForPages(page);
        for (IItem item:allProjectAreas) {
            IProjectArea projectArea = (IProjectArea)item;
            // Each project area adds one entry with only title, description, details and consumer
            // registry; the full services document is served from its about URI.
            ServiceProviderLC serviceProviderLC = oslcObjectFactory.createServiceProviderLC();
            serviceProviderCatalog.getServiceProvider().add(serviceProviderLC);
            ServiceProvider serviceProvider = oslcObjectFactory.createServiceProvider();
            serviceProviderLC.setServiceProvider(serviceProvider);

            // Points to the service provider resource
            serviceProvider.setAbout(NLS.bind("{0}/contexts/{1}/services.xml", new String[] { uri.getServiceUrl(), projectArea.getItemId().getUuidValue() }));
            // Add the title of the service provider
            serviceProvider.setTitle(createTitle(projectArea.getName()));
            // Add the description of the service provider
            IDescription projectDesc = projectArea.getDescription();
            // A description is added only when the project area has one.
            if (projectDesc != null) {
                String summary = projectDesc.getSummary();
                serviceProvider.setDescription(createDescription(summary));
            }
            // Process Web service details
            StringBuilder sb = new StringBuilder();
            sb.append(publicRepositoryUrl);
            sb.append("process/project-areas/");
            sb.append(projectArea.getItemId().getUuidValue());
            Details details = oslcObjectFactory.createDetails();
            details.setResource(sb.toString());
            serviceProvider.getDetails().add(details);

            // Add the consumer registry
            ConsumerRegistry consumerRegistry = processObjectFactory.createConsumerRegistry();
            sb = new StringBuilder();
            sb.append(publicRepositoryUrl);
            sb.append("process/project-areas/");
            sb.append(projectArea.getItemId().getUuidValue());
            sb.append("/links");
            consumerRegistry.setResource(sb.toString());
            serviceProvider.setConsumerRegistry(consumerRegistry);
        }

        // Marshal the service provider to the caller
        RDF rdf = rdfObjectFactory.createRDF();
        JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createServiceProviderCatalog(serviceProviderCatalog);
        rdf.getTypedNode().add(wrappedElement);

        // Debug-level dump of the full catalog before it is sent.
        log(rdf);
        
        final IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept"));
        if (acceptHeader.isRdfRequest()) {
            response.setContentType("application/rdf+xml");
        } else {
            response.setContentType("application/xml");
        }
        OslcUtils.marshal(rdf, getUTF8Writer(response), Boolean.FALSE);
        return HttpServletResponse.SC_OK;
    }


    /**
     * Get a UTF-8 Writer for this response.
     * 
     * @param response
     *            the response
     * @return the UTF-8 Writer
     * @throws IOException
     */
    private java.io.Writer getUTF8Writer(HttpServletResponse response) throws IOException {
        // A new UTF-8 writer is created on each call, all over the same response output stream.
        java.io.OutputStream out = response.getOutputStream();
        java.io.Writer outputStreamWriter = new OutputStreamWriter(out, "UTF8");
        return new PrintWriter(outputStreamWriter);
    }

    /**
     * Checks user to ensure sufficient permissions are present to access a process area
     * 
     * @param uri
     *            the web URI containing the ProcessAreaHandle
     * @throws TeamRepositoryException
     */
    protected void checkProcessAreaPermissions(IOslcServiceUri uri, final String httpMethod) throws TeamRepositoryException, IPermissionService.PermissonNotGrantedException {
        // Catalog and service-provider requests need no check. Every other request needs read
        // access to the project area in the URI, and a URI without one passes null to
        // assertReadAccess. A failed check is forgiven for OSLC reporting users on reporting
        // requests and for any caller holding TRS permission; otherwise the original exception is
        // rethrown and mapped by handleOslcRequest.
        IPermissionService permissionSvc = getService(IPermissionService.class);
        //this is an initial permission validation.
        //this is not dependent on the version of resources (configurations/local/global).
        //Checking for this permission here means, as long as we have read permission on the PA, we do not care about  what is the version of the resource and the type of the configurations
        //that the resource exists in.
        if (!(IOslcServiceUri.RequestType.CATALOG == uri.getRequestType() || IOslcServiceUri.RequestType.SERVICES == uri.getRequestType())) {
            try {

                String processArea = null;
                if(uri.getProjectAreaHandle() != null){
                    processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
                }
                permissionSvc.assertReadAccess(processArea);
            } catch (TeamRepositoryException tre) {
                if (isReportingRequest(uri, httpMethod)) {
                    boolean isOslcReportingUser = permissionSvc.isOslcReportingUser();
                    if (isOslcReportingUser) {
                        return;
                    }
                } 
                if(permissionSvc.hasTrsPermission()){
                    return;
                }
                throw tre;
            }
        }
    }

    /**
     * A reporting request is a HEAD or GET on a resource shape, or on a resource URI naming an
     * item; a GET on a collection does not qualify.
     */
    private boolean isReportingRequest(IOslcServiceUri uri, final String httpMethod) {
        boolean isReportingRequest = false;
        if ("HEAD".equals(httpMethod) || "GET".equals(httpMethod)) {
            IOslcServiceUri.RequestType requestType = uri.getRequestType();
            if (IOslcServiceUri.RequestType.RESOURCE_SHAPE == requestType) {
                isReportingRequest = true;
            } else if (IOslcServiceUri.RequestType.RESOURCE == requestType && uri.getItemId() != null) {
                isReportingRequest = true;
            }
        }
        return isReportingRequest;
    }
    
    
    // create a title from a string
    private JAXBElement<SimpleLiteral> createTitle(String title) {
        // The title, identifier and description builders each wrap a string in a Dublin Core
        // literal element from the dcterms factory.
        SimpleLiteral titleLiteral = new SimpleLiteral();
        titleLiteral.getContent().add(title);
        return dcObjectFactory.createTitle(titleLiteral);
    }
    
    // create an identifier from a string
    private JAXBElement<SimpleLiteral> createIdentifier(String identifier) {
        SimpleLiteral identifierLiteral = new SimpleLiteral();
        identifierLiteral.getContent().add(identifier);
        return dcObjectFactory.createIdentifier(identifierLiteral);
    }
    
    // create a description out of a string
    private JAXBElement<SimpleLiteral> createDescription(String description) {
        SimpleLiteral descriptionLiteral = new SimpleLiteral();
        descriptionLiteral.getContent().add(description);
        return dcObjectFactory.createDescription(descriptionLiteral);
    }
    
    
    /**
     * Advertises three OAuth endpoints as fixed paths under the public repository URL:
     * oauth-authorize, oauth-access-token and oauth-request-token.
     */
    private OAuthConfigurationLC createOAuthConfig(String publicRepositoryUrl) {
        OAuthConfigurationLC oauthConfigLC = oslcObjectFactory.createOAuthConfigurationLC();
        OAuthConfiguration oauthConfig = oslcObjectFactory.createOAuthConfiguration();
        oauthConfigLC.setOAuthConfiguration(oauthConfig);
        AuthorizationURI authURI = oslcObjectFactory.createAuthorizationURI();
        authURI.setResource(publicRepositoryUrl + "oauth-authorize");
        oauthConfig.setAuthorizationURI(authURI);
        OauthAccessTokenURI accessTokeURI = oslcObjectFactory.createOauthAccessTokenURI();
        accessTokeURI.setResource(publicRepositoryUrl + "oauth-access-token");
        oauthConfig.setOauthAccessTokenURI(accessTokeURI);
        OauthRequestTokenURI requestTokenURI = oslcObjectFactory.createOauthRequestTokenURI();
        requestTokenURI.setResource(publicRepositoryUrl + "oauth-request-token");
        oauthConfig.setOauthRequestTokenURI(requestTokenURI);

        return oauthConfigLC;
    }

    /**
     * Resolve the request URL.
     * 
     * @param request
     *            the request
     * @return the resolved request URL
     */
    private String resolveRequestUrl(HttpServletRequest request){
        // This form keeps the query string.
        return resolveRequestUrl(request, true);
    }

    /**
     * Resolve the request URL.
     * 
     * @param request
     * @return the resolved request URL
     */
    private String resolveRequestUrl(HttpServletRequest request, boolean includeQueryString) {
        // Makes the request URL match the public URL when they differ only by an omitted port:
        // with the same protocol and host and one side lacking a port, the URL is rebuilt from the
        // public protocol, host and port plus the request's path. A public URL without a port and
        // a request to the same host on port 443 give the request URL without the port; other
        // differences leave it unchanged.
        StringBuffer requestUrl = request.getRequestURL();
        
        String publicUriPrefix = getPublicRepositoryURL();
        try {
            URL publicURL = new URL(publicUriPrefix);
            URL requestURL = new URL(requestUrl.toString());
            
            String publicProtocol = publicURL.getProtocol();
            String requestProtocol = requestURL.getProtocol();
            String publicHost = publicURL.getHost();
            String requestHost = requestURL.getHost();
            if (publicProtocol.equalsIgnoreCase(requestProtocol) && publicHost.equalsIgnoreCase(requestHost)) {
                // The public url and request url are both of the same protocol name and host name.
                // If one of the urls is missing a port number then use the public url prefix.
                int publicPort = publicURL.getPort();
                int requestPort = requestURL.getPort();
                if (publicPort != requestPort) {
                    // One of the URLs is missing a port number. Determine which one and resolve the other URL.
                    if (publicPort == -1 || requestPort == -1) {
                        // getFile returns the path plus any query part, but the servlet request
                        // URL has no query string, which is appended separately below.
                        URL equilevantPublicURL = new URL(publicProtocol, publicHost, publicPort, requestURL.getFile());
                        requestUrl = new StringBuffer(equilevantPublicURL.toString());
                    }
                }
            }
        } catch (MalformedURLException e) {
            // We don't want to adjust requestUrl, just log the error
            ILogger logger = RlmLogger.getLogger("com.ibm.rqm.oslc.service");     
            logger.error(this.getClass(), "resolveRequestUrl", e, "CALM_OSLC_BAD_REQUEST_ERROR", new Object[] { request.getRequestURL().toString() });  //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // The query string is added only when asked for and not empty.
        if (includeQueryString) {
            String queryString = request.getQueryString();
            if (queryString != null && queryString.length() > 0) {
                requestUrl.append('?');
                requestUrl.append(queryString);
            }
        }
        return requestUrl.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcLifecycleManager<?> getLifecycleManager(IItemType itemType) {
        // The registry is keyed by item type, this service's OSLC version and its alias; callers
        // treat a null result as an unsupported type and answer 400.
        return OslcLifecyleRegistry.getInstance().getLifecycleManager(itemType, getVersion(), getServiceAlias());
    }


    protected List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
        // The list is sized from the query's reported result count. Each pass fetches the full
        // items for the current page's handles, then fetches the remainder as one page of
        // unlimited size from the next start position; the loop ends when a page reports no next
        // page.
        List<IItem> results = new ArrayList<IItem>(page.getResultSize());
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        IQueryService qSvc = getService(IQueryService.class);

        IItem[] items;
        do {
            items = RepositoryUtils.fetchItems(rSvc, page.handlesAsArray(), IRepositoryItemService.COMPLETE);
            for(IItem item : items) {
                results.add(item);
            }
            if(! (page.hasNext()) ) {
                break;
            }
            page = (IItemQueryPage)qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
        } while(true);
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configurationChanged() {
        // The parent handles the change first, then both settings are read from the service
        // configuration.
        super.configurationChanged();        
        acpCacheMaxAge = getIntegerConfigProperty("acp.cache.maxage");
        isOlscDialogDebug = getBooleanConfigProperty("oslc.dialog.debug"); //$NON-NLS-1$
    }

    /**
     * Builds the resource URI form, with the item ID when given, and adds a _mediaType parameter;
     * the caller's map is copied first so it is never modified. A null project area throws
     * OslcServiceUriException.
     */
    public IOslcServiceUri createRenderUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId, String mediaType, Map<String,String[]> renderParams) throws OslcServiceUriException {
        if (projectArea == null) {
            throw new OslcServiceUriException("project area handle cannot be null");
        }
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());
        
        StringBuilder path = new StringBuilder();
        path.append("/contexts/");
        path.append(projectArea.getItemId().getUuidValue());
        path.append("/resources/");
        path.append(itemType.getNamespaceURI());
        path.append(".");
        path.append(itemType.getName());
        path.append("/");  //$NON-NLS-1$
        
        if (resourceId != null) {
            path.append(resourceId.getUuidValue());
        }
            
        if (renderParams == null) {
            renderParams = new HashMap<String, String[]>();
        } else {
            renderParams = new HashMap<String, String[]>(renderParams);
        }
        renderParams.put("_mediaType", new String[]{mediaType});  //$NON-NLS-1$

        return OslcServiceUri.create(serviceUrl.toString(), path.toString(), renderParams);
    }
    
    /**
     * Gives contexts/{project}/dialog/{action}/{namespace}.{name}, where the action is the enum
     * constant name, such as SELECT or CREATE.
     */
    public IOslcServiceUri createDialogUri(IProjectAreaHandle projectArea, IOslcDialogElementDescriptor.DialogAction dialogAction, IItemType itemType) throws OslcServiceUriException {
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());
        
        StringBuilder path = new StringBuilder();
        path.append("/contexts/");
        path.append(projectArea.getItemId().getUuidValue());
        path.append("/dialog/");
        path.append(dialogAction.name());
        path.append("/");
        path.append(itemType.getNamespaceURI());
        path.append(".");
        path.append(itemType.getName());

        return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri createResourceUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId) throws OslcServiceUriException {
        // Without a resource ID the path ends in a slash after the type, the form used for factory
        // and query collection URIs; with one, the item UUID follows that slash.
        if (projectArea == null) {
            throw new OslcServiceUriException("project area handle cannot be null");
        }
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());
        
        StringBuilder path = new StringBuilder();
        path.append("/contexts/");
        path.append(projectArea.getItemId().getUuidValue());
        path.append("/resources/");
        path.append(itemType.getNamespaceURI());
        path.append(".");
        path.append(itemType.getName());
        path.append("/");  //$NON-NLS-1$
        
        if (resourceId != null) {
            path.append(resourceId.getUuidValue());
        }
        return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
    }

    /**
     * create a OSLC URI for a version of the resource. e.g., version in a component, global configuration or local configurations
     */
    public IOslcServiceUri createVersionResourceUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId, UUID stateId) throws OslcServiceUriException {
        // Like createResourceUri with the state UUID as one more path segment, giving
        // .../{namespace}.{name}/{item}/{state}; a null state gives the plain resource URI.
        if (projectArea == null) {
            throw new OslcServiceUriException("project area handle cannot be null");
        }
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());
        
        StringBuilder path = new StringBuilder();
        path.append("/contexts/");
        path.append(projectArea.getItemId().getUuidValue());
        path.append("/resources/");
        path.append(itemType.getNamespaceURI());
        path.append(".");
        path.append(itemType.getName());
        path.append("/");
        
        if (resourceId != null) {
            path.append(resourceId.getUuidValue());
        }
        if (stateId != null) {
            path.append("/");
            path.append(stateId.getUuidValue());
        }
        
    
        return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri createFactoryUri(IProjectAreaHandle projectArea, IItemType itemType) throws OslcServiceUriException {
        // The factory URI is the resource URI with no item ID, which is also the query base.
        return createResourceUri(projectArea, itemType, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IOslcServiceUri createUri(String uri) throws OslcServiceUriException {
        // Accepts only URIs under this service's own URL. The part after that URL is the path; a
        // question mark after the prefix splits off the query string, which is split on & and then
        // on = into single-value parameters. A parameter without =, as in a=b&c, fails with an
        // invalid query string error.
        if (uri == null) {
            throw new OslcServiceUriException("provided URI is null");
        }
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getServiceAlias());

        if (!uri.startsWith(serviceUrl.toString())) {
            throw new OslcServiceUriException("remote URIs are not supported");
        }
        
        Map<String, String[]> params = new HashMap<String, String[]>();
        String path;
        
        // Resolve path and parameters
        int paramsStart = uri.indexOf("?");  //$NON-NLS-1$
        // indexOf returns -1 when there is no question mark, which is below the prefix length and
        // takes the no-parameters branch.
        if (paramsStart >= serviceUrl.length()) {
            // There are query parameters
            String queryString = null;
            try {
                path = uri.substring(serviceUrl.length(), paramsStart);
                queryString = uri.substring(paramsStart+1);
            
                StringTokenizer tokenizer = new StringTokenizer(queryString, "&");  //$NON-NLS-1$
                while (tokenizer.hasMoreTokens()) {
                    String[] parm = tokenizer.nextToken().split("=");  //$NON-NLS-1$
                    params.put(parm[0], new String[] { parm[1] } );
                }
            } catch (Exception e) {
                throw new OslcServiceUriException("invalid query string: " + queryString, e);  //$NON-NLS-1$
            }
        } else {
            // No query parameters
            path = uri.substring(serviceUrl.length());
        }
        return OslcServiceUri.create(serviceUrl.toString(), path, params);
    }
    
    /**
     * Renames the subject of every statement about the old URL to the resolved URL, keeping
     * predicates and objects; statements that have the old URL only as object are left alone.
     */
    private void replaceRequestSubjectInModel(Model model, String oldRequestUrlStr,
            String resolvedRequestUrlStr) {
        Resource oldReqResource = model.createResource(oldRequestUrlStr);
        
        StmtIterator stmtIt = model.listStatements(oldReqResource, null, null);
        List<Statement> oldList = new ArrayList<Statement>();
        List<Statement> newList = new ArrayList<Statement>();
        
        while(stmtIt.hasNext()) {
            Statement stmt = stmtIt.next();
            Property oldPredidate = stmt.getPredicate();
            RDFNode oldObj = stmt.getObject();
            oldList.add(stmt);
            Resource newReqResource = model.createResource(resolvedRequestUrlStr);
            Statement newStmt = model.createStatement(newReqResource, oldPredidate, oldObj);
            newList.add(newStmt);
        }
        // The old-subject and new-subject statements are collected during the loop, and the model
        // is changed only afterwards.
        model.add(newList);
        // The model is changed only after iteration ends because Jena statement iterators fail
        // when the model is modified while they are open.
        model.remove(oldList);
    }

    public String createItemHandleUri(final IItemHandle itemHandle) throws TeamRepositoryException {
    		// Absolute web location of the item under the public repository URL, with no
    		// configuration parameters.
    		return Location.itemLocation(itemHandle, getPublicRepositoryURL()).toAbsoluteUri().toString();
    }

    private String createConfigAwareItemHandleUri(final IItemHandle itemHandle, final IOslcServiceUri uri) throws TeamRepositoryException {
    	// Builds the item location with a query of oslc_config.context set to the active
    	// configuration's ID, plus the internal global configuration parameter holding the
    	// URL-encoded global configuration URI when the request has one; with no active
    	// configuration no query is added.
    	ITeamServiceContext ctx = getTeamServiceContext();
    	IConfiguration config = ctx.getConfiguration();
    	String configParamQuery = null;
    	if(config != null){
			configParamQuery = "oslc_config.context"; //$NON-NLS-1$
			configParamQuery += "="; //$NON-NLS-1$
			configParamQuery += config.getItemId().getUuidValue();

			String gcContext = uri.getGlobalConfigurationContextUri();
			if (gcContext != null && !gcContext.isEmpty()) {
				configParamQuery += "&"; //$NON-NLS-1$
				configParamQuery += ConfigurationUtil.REQ_PARAM_OSLC_CONFIG_INTERNAL;
				configParamQuery += "="; //$NON-NLS-1$
				configParamQuery += UriUtil.encode(gcContext);
			}
		}
    	return Location.itemLocation(itemHandle, getPublicRepositoryURL(), configParamQuery, null) .toAbsoluteUri().toString();
	}
    
    /**
     * When multi-stream is on, adds the active local configuration to the icon and both preview
     * document URLs so the previews open in the same configuration; otherwise the compact is left
     * unchanged.
     */
    private void setCompactResourceConfigAware(Compact compact, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException{
    	ISettingsService settingService = getService(ISettingsService.class);
		boolean isPLEMultiStreamEnabled = settingService.isPLEMultiStreamEnabled(projectAreaHandle);
		if(isPLEMultiStreamEnabled){
			IConfiguration config = getTeamServiceContext().getConfiguration();
			Icon icon = compact.getIcon();
			if (icon != null) {
				String iconResource = icon.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addLocalConfigurationQueryParam2RequestURI(iconResource, config.getItemId().getUuidValue() ); 
			 	icon.setResource(configAwareResourceURI.toString());     
			}

			Document smallDocument = compact.getSmallPreview().getPreview().getDocument();
			if (smallDocument != null) {
				String smallDocResource = smallDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addLocalConfigurationQueryParam2RequestURI(smallDocResource, config.getItemId().getUuidValue() ); 
				smallDocument.setResource(configAwareResourceURI.toString());
			}

			Document largeDocument = compact.getLargePreview().getPreview().getDocument();
			if (largeDocument != null) {
				String largeDocResource = largeDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addLocalConfigurationQueryParam2RequestURI(largeDocResource, config.getItemId().getUuidValue() );
				largeDocument.setResource(configAwareResourceURI.toString());
			}
		}
    }
	
    /**
     * Same rewrite as the local variant, but adding the global configuration URI parameter instead
     * of the local configuration ID.
     */
    private void setCompactResourceGlobalConfigAware(Compact compact, String gcUriValue, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException{
    	ISettingsService settingService = getService(ISettingsService.class);
		boolean isPLEMultiStreamEnabled = settingService.isPLEMultiStreamEnabled(projectAreaHandle);
		if(isPLEMultiStreamEnabled){
			Icon icon = compact.getIcon();
			if (icon != null) {
				String iconResource = icon.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addGlobalConfigurationQueryParam2RequestURI(iconResource, gcUriValue); 
				icon.setResource(configAwareResourceURI.toString());     
			}

			Document smallDocument = compact.getSmallPreview().getPreview().getDocument();
			if (smallDocument != null) {
				String smallDocResource = smallDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addGlobalConfigurationQueryParam2RequestURI(smallDocResource, gcUriValue); 
				smallDocument.setResource(configAwareResourceURI.toString());
			}

			Document largeDocument = compact.getLargePreview().getPreview().getDocument();
			if (largeDocument != null) {
				String largeDocResource = largeDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil.addGlobalConfigurationQueryParam2RequestURI(largeDocResource, gcUriValue);
				largeDocument.setResource(configAwareResourceURI.toString());
			}
		}
    }
    
    @Override
    public String getComponentUri(final IItemHandle itemHandle) throws TeamRepositoryException {
    	 // The component holding the item, as a URI under the public repository URL, or null when
    	 // the item has no component.
    	 IComponent component = getService(IQualityManagerConfigurationExecutionService.class).getComponent(itemHandle);
	     if (component != null) {
		    return ConfigurationItemUtil.createItemUri(component, getPublicRepositoryURL()).toString();
	     }
	     return null;
    }
    
    /**
     * Debug-level trace of the method and URL of every incoming request.
     */
    private void log(HttpServletRequest request) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            log.debug( "Received OSLC request: " + request.getMethod() + " " + request.getRequestURL() ); //$NON-NLS-1$//$NON-NLS-2$
        }
    }
    
    private void log(IOslcServiceUri.RequestType type) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            log.debug( "RequestType: " + type ); //$NON-NLS-1$
        }
    }
    
    /**
     * Marshals the catalog a second time only for the debug log; a failure there is logged at
     * debug level and never reaches the client.
     */
    private void log(RDF rdf) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            try {
                Writer writer = new StringWriter();
                OslcUtils.marshal(rdf, writer, Boolean.FALSE);
                String s = "Service Provider Catalog: " + System.lineSeparator() + "%s";
                log.debug(String.format(s, writer.toString()));
            
            } catch (Exception e) {
                // Swallow this exception since we aren't going to write this to the client, it is just used for logging
                log.debug( "Unexpected exception when trying to write service provider catalog to log file.", e ); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * The three shape logging helpers mirror the three output formats and serialize only when
     * debug logging is on.
     */
    private void logAsRdf(Model shapeModel) throws IOException {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            try {
                Writer writer = new StringWriter();
                RdfUtils.write(writer, shapeModel);
                String s = "Shape: " + System.lineSeparator() + "%s";
                log.debug(String.format(s, writer.toString()));
            
            } catch (Exception e) {
                // Swallow this exception since we aren't going to write this to the client, it is just used for logging
                log.debug( "Unexpected exception when trying to write service provider catalog to log file.", e ); //$NON-NLS-1$
            }
        }
    }
    
    private void logAsXml(Model shapeModel) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            try {
                Writer writer = new StringWriter();
                RdfUtils.write(writer, shapeModel, "RDF/XML-ABBREV");
                String s = "Shape: " + System.lineSeparator() + "%s";
                log.debug(String.format(s, writer.toString()));
            
            } catch (Exception e) {
                // Swallow this exception since we aren't going to write this to the client, it is just used for logging
                log.debug( "Unexpected exception when trying to write service provider catalog to log file.", e ); //$NON-NLS-1$
            }
        }
    }
    
    private void logAsTurtle(Model shapeModel) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            try {
                Writer writer = new StringWriter();
                RdfUtils.write(writer, shapeModel, "TURTLE", false);
                String s = "Shape: " + System.lineSeparator() + "%s";
                log.debug(String.format(s, writer.toString()));
            
            } catch (Exception e) {
                // Swallow this exception since we aren't going to write this to the client, it is just used for logging
                log.debug( "Unexpected exception when trying to write service provider catalog to log file.", e ); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Marshals the object read for HTML rendering into the debug log together with the request
     * URI.
     */
    private void logHtmlAttempt(HttpServletRequest request, Object jaxbObject) {
        Log log = getLog();
        if (log.isDebugEnabled()) {
            try {
                Writer writer = new StringWriter();
                OslcUtils.marshal(jaxbObject, writer, Boolean.FALSE);
                String s = "Rendering HTML for %s" + System.lineSeparator() + "%s";
                log.debug(String.format(s, request.getRequestURI(), writer.toString()));
            
            } catch (Exception e) {
                // Swallow this exception since we aren't going to write this to the client, it is just used for logging
                log.debug( "Unexpected exception while trying to serialize a JAXB object", e ); //$NON-NLS-1$
            }
        }
    }
}
