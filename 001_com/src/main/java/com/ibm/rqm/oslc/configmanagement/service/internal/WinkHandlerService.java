/*
 * Serves OSLC configuration-management HTTP requests through one Wink request processor that is
 * built lazily and shared, and acts as a TRS base contributor for configurations and components.
 * The first request to reach getRequestProcessor runs init, which builds the service provider
 * catalog (publisher, OAuth URIs, dialogs, creation factories and query capabilities) and stores
 * it in ServiceProviderCatalogSingleton before the processor is created. The contributor methods
 * build queries for current, non-archived configurations and components and make item and
 * resource-shape URIs for them. Two methods gather item handles in a configuration across every
 * registered contributor, either all at once or one page at a time. The paged form keeps
 * per-configuration counts and paging tokens in globalBufferMap between calls, and a call with
 * start 0 resets that state.
 */
package com.ibm.rqm.oslc.configmanagement.service.internal;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.oslc.configmanagement.Messages;
import com.ibm.rqm.oslc.configmanagement.resources.Oslc4JConfigManagementApplication;
import com.ibm.rqm.oslc.configmanagement.resources.ServiceProviderCatalogSingleton;
import com.ibm.rqm.oslc.configmanagement.service.IOSLCRequestHandlerService;
import com.ibm.rqm.oslc.configmanagement.util.ConfigUtil;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.rest.IServerInfoRestService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.query.IBaseComponentQueryModel;
import com.ibm.team.repository.service.vvc.query.IBaseConfigurationQueryModel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.RequestProcessor;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;
import org.eclipse.lyo.oslc4j.core.model.CreationFactory;
import org.eclipse.lyo.oslc4j.core.model.Dialog;
import org.eclipse.lyo.oslc4j.core.model.OAuthConfiguration;
import org.eclipse.lyo.oslc4j.core.model.PrefixDefinition;
import org.eclipse.lyo.oslc4j.core.model.Publisher;
import org.eclipse.lyo.oslc4j.core.model.QueryCapability;
import org.eclipse.lyo.oslc4j.core.model.Service;
import org.eclipse.lyo.oslc4j.core.model.ServiceProvider;
import org.eclipse.lyo.oslc4j.core.model.ServiceProviderCatalog;

/**
 * As a TeamRawService it obtains every collaborator (settings, permissions, query, server info,
 * configuration services) through getService at the moment of use, so none of them are held in
 * fields.
 */
public class WinkHandlerService extends TeamRawService implements IOSLCRequestHandlerService, ITrsBaseContributor {

    private static final Class<WinkHandlerService> CLAZZ = WinkHandlerService.class;

    /**
     * Used only for entry and exit tracing of the two methods that collect items in a
     * configuration.
     */
    private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service");
    /**
     * Each use is guarded by isTraceEnabled, so StringUtils.serialize and the string concatenation
     * run only when trace output is on for this log.
     */
    private static final Log oslcSelectionsCreationLogger = LogFactory.getLog("oslcSelectionsCreationLogger");

    /**
     * Static, so a single processor serves every instance of this service. Volatile, so the
     * unsynchronized first read in getRequestProcessor sees a fully built processor.
     */
    private static volatile RequestProcessor requestProcessor = null;

    /**
     * Double-checked lazy creation. Only the first caller that finds the field null under the lock
     * runs init and builds the processor, using its request's servlet context. If init or
     * createRequestProcessor throws, the field stays null and the next request tries again,
     * running init again.
     */
    private RequestProcessor getRequestProcessor(HttpServletRequest request)
            throws OslcCoreApplicationException, URISyntaxException {
        // The volatile field is copied into a local so the fast path reads it only once.
        RequestProcessor requestProcessor = WinkHandlerService.requestProcessor;
        if (requestProcessor == null) {

            synchronized (WinkHandlerService.class) {
                // Read again under the lock, because another thread may have built the processor
                // while this one was waiting.
                requestProcessor = WinkHandlerService.requestProcessor;
                if (requestProcessor == null) {

                    // Runs before the processor is created, so the oslc4j publicURI system
                    // property and the catalog singleton are already set when the Wink application
                    // is built.
                    init();

                    // getSession() creates a session when the request has none; only that
                    // session's servlet context is used here.
                    WinkHandlerService.requestProcessor = requestProcessor = createRequestProcessor(
                            request.getSession().getServletContext());
                }
            }
        }

        return requestProcessor;
    }

    /**
     * Namespace prefixes advertised by the service provider. createServiceProvider passes this
     * same array instance to the provider.
     */
    private static final PrefixDefinition PREFIX_DEFINITIONS[] = { //
            new PrefixDefinition("dcterms", URI.create("http://purl.org/dc/terms/")),
            new PrefixDefinition("oslc", URI.create("http://open-services.net/ns/core#")),
            new PrefixDefinition("rdf", URI.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#")),
            new PrefixDefinition("rdfs", URI.create("http://www.w3.org/2000/01/rdf-schema#")),
            new PrefixDefinition("process", URI.create("http://galbenia.net/ns/process#")),
            new PrefixDefinition("acc", URI.create("http://open-services.net/ns/core/acc#")),
            new PrefixDefinition("ldp", URI.create("http://www.w3.org/ns/ldp#")),
            new PrefixDefinition("foaf", URI.create("http://xmlns.com/foaf/0.1/")),
            new PrefixDefinition("oslc_config", URI.create("http://open-services.net/ns/config#")) //
    };

    /**
     * Builds the OSLC catalog for the configuration domain and publishes it through
     * ServiceProviderCatalogSingleton. The publisher and OAuth configuration objects are shared by
     * the provider and the catalog. The only caller is getRequestProcessor, which calls it before
     * the shared processor exists.
     */
    private void init() {
        String baseUri = UriUtil.trimTrailingSlash(getPublicRepositoryURL());
        // A JVM-wide system property, so every reader in the process sees it, and each run of init
        // overwrites it.
        System.setProperty("org.eclipse.lyo.oslc4j.publicURI", baseUri);

        ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
        // This flag only decides whether the selection dialog URIs carry the query
        // "?isQMFGCEnabled=true".
        boolean isQMFGCEnabled = settingsService.isQMFGCEnabled();

        // Only element 0 is read, so the returned array must hold at least one entry.
        String[] versions = ((IServerInfoRestService) getService(IServerInfoRestService.class)).getRQMVersions();

        Publisher publisher = new Publisher();
        publisher.setTitle(Messages.getClientString("ConfigManagement_Publisher_Name"));
        publisher.setIdentifier(baseUri + "/");
        publisher.setIcon(URI.create(baseUri + "/" + "web/com.ibm.rqm.planning.web/RQM.ico"));
        // The literal "UNKNOWN" means no version is known. In that case the publisher name message
        // is used as the label instead of the version.
        if (!versions[0].equals("UNKNOWN")) {
            publisher.setLabel(versions[0]);
        } else {
            publisher.setLabel(Messages.getClientString("ConfigManagement_Publisher_Name"));
        }

        OAuthConfiguration oauthConfig = new OAuthConfiguration();
        oauthConfig.setAuthorizationURI(URI.create(baseUri + "/" + "oauth-authorize"));
        oauthConfig.setOauthRequestTokenURI(URI.create(baseUri + "/" + "oauth-request-token"));
        oauthConfig.setOauthAccessTokenURI(URI.create(baseUri + "/" + "oauth-access-token"));

        // A single service covers both resource types. The configuration type gets a selection
        // dialog, a creation dialog, a creation factory and a query capability. The component type
        // gets the same set without a creation dialog. Every dialog is sized 600px by 500px.
        Service service = new Service(URI.create("http://open-services.net/ns/config#"));
        {
            service.addSelectionDialog(
                    createSelectionDialog(IConfiguration.ITEM_TYPE, baseUri,
                            "com.ibm.rqm.configmanagement.ConfigurationPicker", isQMFGCEnabled,
                            "http://open-services.net/ns/config#Configuration", "600px", "500px"));
            service.addCreationDialog(createCreationDialog(IConfiguration.ITEM_TYPE, baseUri,
                    "http://open-services.net/ns/config#Configuration", "600px", "500px"));
            service.addCreationFactory(createCreationFactory(IConfiguration.ITEM_TYPE, baseUri,
                    "http://open-services.net/ns/config#Configuration"));
            service.addQueryCapability(createQueryCapability(IConfiguration.ITEM_TYPE, baseUri,
                    "http://open-services.net/ns/config#Configuration"));
        }
        {
            service.addSelectionDialog(createSelectionDialog(IComponent.ITEM_TYPE, baseUri,
                    "com.ibm.rqm.configmanagement.ComponentPicker", isQMFGCEnabled,
                    "http://open-services.net/ns/config#Component", "600px", "500px"));
            service.addCreationFactory(createCreationFactory(IComponent.ITEM_TYPE, baseUri,
                    "http://open-services.net/ns/config#Component"));
            service.addQueryCapability(createQueryCapability(IComponent.ITEM_TYPE, baseUri,
                    "http://open-services.net/ns/config#Component"));
        }

        // The provider receives the same Publisher and OAuthConfiguration instances that the
        // catalog is given below.
        ServiceProvider serviceProvider = createServiceProvider(baseUri, publisher, oauthConfig);
        serviceProvider.addService(service);

        ServiceProviderCatalog serviceProviderCatalog = new ServiceProviderCatalog();
        serviceProviderCatalog.setAbout(URI.create(baseUri + "/" + "oslc_config/catalog"));
        serviceProviderCatalog.setTitle(Messages.getClientString("ConfigManagement_ServiceProviderCatalog_Title"));
        serviceProviderCatalog.addDomain(URI.create("http://open-services.net/ns/config#"));
        serviceProviderCatalog.setPublisher(publisher);
        serviceProviderCatalog.setOauthConfiguration(oauthConfig);
        serviceProviderCatalog.addServiceProvider(serviceProvider);
        // With a known version, the catalog description is the description message with the
        // version filled in and trimmed. Otherwise it falls back to the publisher name message,
        // not to a description message.
        if (!versions[0].equals("UNKNOWN")) {
            serviceProviderCatalog
                    .setDescription(Messages.getClientString("ConfigManagement_ServiceProviderCatalog_Description", //$NON-NLS-1$
                            new Object[] { versions[0] }).trim());
        } else {
            serviceProviderCatalog.setDescription(Messages.getClientString("ConfigManagement_Publisher_Name"));
        }
        // This is the last step, so the singleton only ever receives a fully populated catalog.
        // Any catalog it held before is replaced.
        ServiceProviderCatalogSingleton.INSTANCE.setServiceProviderCatalog(serviceProviderCatalog);
    }

    /**
     * Builds a Wink processor from a deployment configuration bound to the servlet context, with
     * the configuration-management JAX-RS application registered on it.
     */
    private RequestProcessor createRequestProcessor(ServletContext context)
            throws OslcCoreApplicationException, URISyntaxException {

        // This is where we provide paths to the application and other aspects of Wink
        // configuration.
        DeploymentConfiguration deploymentConfiguration = getDeploymentConfiguration(context);

        Application app = new Oslc4JConfigManagementApplication();
        deploymentConfiguration.addApplication(app, false);

        // Create the request processor.
        return new RequestProcessor(deploymentConfiguration);
    }

    /**
     * Creates a new deployment configuration for each call. The servlet context is set on it
     * before init() is called.
     */
    private DeploymentConfiguration getDeploymentConfiguration(ServletContext servletContext) {
        DeploymentConfiguration deploymentConfiguration = new DeploymentConfiguration();

        // Specify the servlet context.
        deploymentConfiguration.setServletContext(servletContext);

        // Load the deployment configuration.
        deploymentConfiguration.init();

        return deploymentConfiguration;
    }

    /**
     * Passes when the user has read access to the project area. When that check throws a
     * TeamRepositoryException, the exception is swallowed if the caller holds TRS permission and
     * rethrown otherwise. A TRS-permitted caller therefore passes without read access.
     */
    @Override
    public void checkProjAreaPermissions(UUID projectAreaUUID)
            throws TeamRepositoryException, IPermissionService.PermissonNotGrantedException {
        // Check whether the user has permission to see the project
        // area, will throw a TeamRepositoryException if not.
        IPermissionService permissionSvc = (IPermissionService) getService(IPermissionService.class);
        try {
            permissionSvc.assertReadAccess(projectAreaUUID.getUuidValue());
        } catch (TeamRepositoryException tre) {
            if (!permissionSvc.hasTrsPermission()) {
                throw tre;
            }
        }
    }

    /**
     * Puts this service on the request under SERVICE_RESOLVER_REQ_ATTR and then hands the request
     * and response to the shared Wink processor. Every failure, including a failure to build the
     * processor on first use, reaches the caller as a TeamRepositoryException.
     */
    public void handleOSLCRequest(String path, HttpServletRequest request, HttpServletResponse resp)
            throws TeamRepositoryException {
        try {
            // Store the entity resolver as an attribute in the http request.
            request.setAttribute(SERVICE_RESOLVER_REQ_ATTR, this);
            // Handle the http request.
            RequestProcessor requestProcessor = getRequestProcessor(request);
            if (requestProcessor != null) {
                requestProcessor.handleRequest(request, resp);
            }
        } catch (ServletException s) {
            // ServletException is unwrapped to its cause. A cause that is already a
            // TeamRepositoryException is rethrown unchanged, keeping its type and message. Any
            // other cause is wrapped on its own, and only a ServletException with no cause is
            // wrapped itself.
            Throwable cause = s.getCause();
            if (cause != null) {
                if (cause instanceof TeamRepositoryException) {
                    throw (TeamRepositoryException) cause;
                }
                throw new TeamRepositoryException(cause);
            }
            throw new TeamRepositoryException(s);
        } catch (Exception e) {
            // Covers OslcCoreApplicationException and URISyntaxException from first-time processor
            // creation, as well as runtime exceptions from request handling.
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * The provider's identifier and about URI are both the URI from
     * ConfigUtil.getServiceProviderUri. Its details link points to the web console under the base
     * URI.
     */
    private ServiceProvider createServiceProvider(String baseUri, Publisher publisher,
            OAuthConfiguration oauthConfig) {
        URI serviceProviderUri = ConfigUtil.getServiceProviderUri(baseUri);

        ServiceProvider serviceProvider = new ServiceProvider();
        serviceProvider.setIdentifier(serviceProviderUri.toString());
        serviceProvider.setTitle(Messages.getClientString("ConfigManagement_ServiceProvider_Title"));
        serviceProvider.setDescription(Messages.getClientString("ConfigManagement_ServiceProvider_Description"));
        serviceProvider.setAbout(serviceProviderUri);
        // Stamped when init runs, so the value records when the catalog was built, not when it is
        // served.
        serviceProvider.setCreated(new Date());
        serviceProvider.setDetails(new URI[] { URI.create(baseUri + "/" + "web/console") });
        serviceProvider.setPrefixDefinitions(PREFIX_DEFINITIONS);
        serviceProvider.setPublisher(publisher);
        serviceProvider.setOauthConfiguration(oauthConfig);

        return serviceProvider;
    }

    /**
     * The dialog URI names a picker module under _ajax-modules. The message keys are derived from
     * the item type name: for a type named X they are ConfigManagement_X_SelectionDialog_Title and
     * ConfigManagement_X_SelectionDialog_Description. The same resource type URI is used both as
     * the resource type and as the usage.
     */
    private Dialog createSelectionDialog(IItemType itemType, String baseUri, String selectionDialogPath,
            boolean isQMFGCEnabled, String resourceTypeUri, String widthHint, String heightHint) {
        // e.g.
        // https://<HOSTNAME>/qm/_ajax-modules/
        // com.ibm.rqm.configmanagement.ConfigurationPicker?isQMFGCEnabled=<true or false>
        URI selectionUri = URI.create(baseUri + "/" + "_ajax-modules" + "/" + selectionDialogPath
                + (isQMFGCEnabled ? "?isQMFGCEnabled=true" : ""));

        Dialog dialog = new Dialog();
        dialog.setTitle(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_SelectionDialog_Title")); //$NON-NLS-1$
        dialog.setLabel(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_SelectionDialog_Description")); //$NON-NLS-1$
        dialog.setDialog(selectionUri);
        dialog.setHintWidth(widthHint);
        dialog.setHintHeight(heightHint);
        dialog.setResourceTypes(new URI[] { URI.create(resourceTypeUri) });
        dialog.setUsages(new URI[] { URI.create(resourceTypeUri) });

        return dialog;
    }

    /**
     * The creation dialog URI is the creation factory URI for the same type with "/creationDialog"
     * appended. The title and label keys follow the ConfigManagement_X_CreationDialog_ pattern,
     * where X is the item type name.
     */
    private Dialog createCreationDialog(IItemType itemType, String baseUri, String resourceTypeUri, String widthHint,
            String heightHint) {
        // e.g.
        // https://<HOSTNAME>/qm/oslc_config/resources/
        // http:%2F%2Fopen-services.net%2Fns%2Fconfig%23.Configuration/creationDialog
        URI creationUri = URI.create(baseUri + "/" + "oslc_config" + "/" + "resources" + "/"
                + itemType.getNamespaceURI() + "." + itemType.getName() + "/" + "creationDialog");

        Dialog dialog = new Dialog();
        dialog.setTitle(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_CreationDialog_Title")); //$NON-NLS-1$
        dialog.setLabel(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_CreationDialog_Description")); //$NON-NLS-1$
        dialog.setDialog(creationUri);
        dialog.setHintWidth(widthHint);
        dialog.setHintHeight(heightHint);
        dialog.setResourceTypes(new URI[] { URI.create(resourceTypeUri) });
        dialog.setUsages(new URI[] { URI.create(resourceTypeUri) });

        return dialog;
    }

    /**
     * The creation URI is built from the same "namespace.name" segment as the query base in
     * createQueryCapability, so both point at one resource path per type. The shape URI comes from
     * ConfigUtil.getInstanceShapePath with that segment, which createResourceShapeUriForTrs also
     * uses, so the catalog and TRS give the same shape URI for a type.
     */
    private CreationFactory createCreationFactory(IItemType itemType, String baseUri, String resourceTypeUri) {
        URI creationUri = URI.create(baseUri + "/" + "oslc_config" + "/" + "resources" + "/"
                + itemType.getNamespaceURI() + "." + itemType.getName());
        URI resourceShapeUri = URI.create(ConfigUtil.getInstanceShapePath(baseUri,
                itemType.getNamespaceURI() + "." + itemType.getName()));

        CreationFactory creationFactory = new CreationFactory();
        creationFactory.setTitle(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_CreationFactory_Title")); //$NON-NLS-1$
        creationFactory.addResourceType(URI.create(resourceTypeUri));
        creationFactory.setCreation(creationUri);
        creationFactory.addResourceShape(resourceShapeUri);

        return creationFactory;
    }

    /**
     * The query base and resource shape are built exactly as in createCreationFactory. Only the
     * title key differs, ending in _QueryCapability_Title.
     */
    private QueryCapability createQueryCapability(IItemType itemType, String baseUri, String resourceTypeUri) {
        URI queryBaseUri = URI.create(baseUri + "/" + "oslc_config" + "/" + "resources" + "/"
                + itemType.getNamespaceURI() + "." + itemType.getName());
        URI resourceShapeUri = URI.create(ConfigUtil.getInstanceShapePath(baseUri,
                itemType.getNamespaceURI() + "." + itemType.getName()));

        QueryCapability queryCapability = new QueryCapability();
        queryCapability.setTitle(Messages
                .getClientString("ConfigManagement_" + itemType.getName() + "_QueryCapability_Title")); //$NON-NLS-1$
        queryCapability.addResourceType(URI.create(resourceTypeUri));
        queryCapability.setQueryBase(queryBaseUri);
        queryCapability.setResourceShape(resourceShapeUri);

        return queryCapability;
    }

    /**
     * Delegates to ConfigurationItemUtil with the public repository URL. Unlike init, this URL is
     * passed untrimmed.
     */
    @Override
    public URI createItemUri(IItemHandle itemHandle) {
        return ConfigurationItemUtil.createItemUri(itemHandle, getPublicRepositoryURL());
    }

    /**
     * Resolves with the same public repository URL that createItemUri uses, so URIs this service
     * creates can be resolved back to handles.
     */
    @Override
    public IItemHandle resolveItemUri(URI uri) throws TeamRepositoryException {
        return ConfigurationItemUtil.resolveItemUri(uri.toString(), getPublicRepositoryURL());
    }

    /**
     * Only the configuration and component types are supported; any other type throws. Both
     * queries exclude archived items and select the columns in the order item ID, project area ID,
     * state ID, item type. The item-collecting methods read columns 0 and 2 from every
     * contributor's query, so this column order must be kept.
     */
    @Override
    public IDataQuery getCurrentResourcesQuery(IItemType type) throws TeamRepositoryException {
        IDataQuery query = null;
        if (type.equals(IConfiguration.ITEM_TYPE)) {
            // A configuration's project area is reached through its component, while a component
            // carries its project area directly.
            IBaseConfigurationQueryModel.IConfigurationQueryModel models = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
            query = IDataQuery.FACTORY.newInstance(models);

            query.filter(models.archived()._isFalse());

            ISelectionElement elements[] = { //
                    models.itemId(), //
                    models.component().projectAreaId(), //
                    models.stateId(), //
                    models._itemType() //
            };
            query.select(elements);
        } else if (type.equals(IComponent.ITEM_TYPE)) {
            IBaseComponentQueryModel.IComponentQueryModel models = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
            query = IDataQuery.FACTORY.newInstance(models);

            query.filter(models.archived()._isFalse());

            ISelectionElement elements[] = { //
                    models.itemId(), //
                    models.projectAreaId(), //
                    models.stateId(), //
                    models._itemType() //
            };
            query.select(elements);
        } else
            throw new TeamRepositoryException(WinkHandlerService.class.getCanonicalName() + //
                    " cannot resolve current resources query for item type " + type.getName() + ".");
        return query;
    }

    /**
     * Same queries and column order as getCurrentResourcesQuery, with a project area filter added.
     * The filter compares against the handle's item ID and is ANDed with the not-archived
     * condition.
     */
    @Override
    public IDataQuery getCurrentResourcesQueryByProject(IItemType type, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {

        IDataQuery query = null;

        if (type.equals(IConfiguration.ITEM_TYPE)) {
            IBaseConfigurationQueryModel.IConfigurationQueryModel models = IBaseConfigurationQueryModel.IConfigurationQueryModel.ROOT;
            query = IDataQuery.FACTORY.newInstance(models);

            query.filter(models.component().projectAreaId()._eq(projectAreaHandle.getItemId())._and(models.archived()._isFalse()));

            ISelectionElement elements[] = { //
                    models.itemId(), //
                    models.component().projectAreaId(), //
                    models.stateId(), //
                    models._itemType() //
            };
            query.select(elements);
        } else if (type.equals(IComponent.ITEM_TYPE)) {
            IBaseComponentQueryModel.IComponentQueryModel models = IBaseComponentQueryModel.IComponentQueryModel.ROOT;
            query = IDataQuery.FACTORY.newInstance(models);

            query.filter(models.projectAreaId()._eq(projectAreaHandle.getItemId())._and(models.archived()._isFalse()));

            ISelectionElement elements[] = { //
                    models.itemId(), //
                    models.projectAreaId(), //
                    models.stateId(), //
                    models._itemType() //
            };
            query.select(elements);
        } else
            throw new TeamRepositoryException(WinkHandlerService.class.getCanonicalName() + //
                    " cannot resolve current resources query by project for item type " + type.getName() + ".");
        return query;
    }

    /**
     * Accepts only the two supported types, compared by reference. The handle is built with a null
     * state, so the URI names the item rather than a particular state; the projectArea and stateId
     * arguments do not change the result.
     */
    @Override
    public URI createUriForTrs(IProjectAreaHandle projectArea, IItemType itemType, UUID itemId, UUID stateId)
            throws TeamRepositoryException {
        if (itemType != IConfiguration.ITEM_TYPE && itemType != IComponent.ITEM_TYPE)
            throw new TeamRepositoryException(WinkHandlerService.class.getCanonicalName() + //
                    " cannot create a URI for item type " + itemType.getName());
        IItemHandle itemHandle = itemType.createItemHandle(itemId, null);
        return createItemUri(itemHandle);
    }

    /**
     * Returns the same shape URI that createCreationFactory and createQueryCapability advertise
     * for the type, built from the trimmed public URL.
     */
    @Override
    public URI createResourceShapeUriForTrs(IProjectAreaHandle projectArea, IItemType itemType) throws TeamRepositoryException {
        if (itemType != IConfiguration.ITEM_TYPE && itemType != IComponent.ITEM_TYPE)
            throw new TeamRepositoryException(WinkHandlerService.class.getCanonicalName() + //
                    " cannot create a URI for item type " + itemType.getName());
        try {
            return URI.create(ConfigUtil.getInstanceShapePath(UriUtil.trimTrailingSlash(getPublicRepositoryURL()),
                    itemType.getNamespaceURI() + "." + itemType.getName()));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from URI.create is reported with the same message as an
            // unsupported item type.
            throw new TeamRepositoryException(WinkHandlerService.class.getCanonicalName() + //
                    " cannot create a URI for item type " + itemType.getName());
        }
    }

    /**
     * Collects a handle for every current row of every registered contributor's query, skipping
     * configurations and components, with no limit on the count. The work runs in a callable
     * handed to runWithActiveConfiguration together with the configuration. The callable fills the
     * final items list and returns null, and the list is returned after the callable finishes.
     */
    @Override
    public List<IItemHandle> getCurrentResourcesInConfiguration(final IConfiguration configuration)
            throws TeamRepositoryException {
        String methodName = "getCurrentResourcesInConfiguration";
        logger.traceEntry(CLAZZ, methodName);

        final IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        // The registry maps each item type to its contributor. This service may appear in it for
        // its own two types, which are skipped below.
        final Map<IItemType, ITrsBaseContributor> baseContributorMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();
        final List<IItemHandle> items = new ArrayList<IItemHandle>();

        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
            oslcSelectionsCreationLogger.trace("Configuration " + StringUtils.serialize(configuration));
        }

        runWithActiveConfiguration(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                    oslcSelectionsCreationLogger
                            .trace("Current configuration " + StringUtils.serialize(getTeamServiceContext().getConfiguration()));
                }
                for (Map.Entry<IItemType, ITrsBaseContributor> baseContributorEntry : baseContributorMap.entrySet()) {
                    IItemType itemType = baseContributorEntry.getKey();
                    ITrsBaseContributor baseContributor = baseContributorEntry.getValue();
                    if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                        oslcSelectionsCreationLogger.trace("Item type " + StringUtils.serialize(itemType));
                    }
                    // Configurations and components are non-versioned, so they are left out of the TRS selections.
                    if (!itemType.equals(IConfiguration.ITEM_TYPE) && !itemType.equals(IComponent.ITEM_TYPE)) {

                        IDataQuery query = baseContributor.getCurrentResourcesQuery(itemType);
                        // distinct() is applied to the query object the contributor returned, not
                        // to a copy made here.
                        query.distinct();
                        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                            oslcSelectionsCreationLogger.trace("Data query " + StringUtils.serialize(query));
                        }
                        // Results come in pages of 512 rows. getResultSize is the size reported
                        // for the whole result, while getSize is the number of rows in the current
                        // page.
                        IDataQueryPage dPage = querySvc.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
                        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                            oslcSelectionsCreationLogger.trace("Executed data query returned " + dPage.getResultSize() + " rows");
                        }
                        // Walks the pages through the paging token. For example, 1100 rows arrive
                        // as pages of 512, 512 and 76, and the loop breaks after the third page
                        // because hasNext is false.
                        int pageCount = 0;
                        do {
                            pageCount++;
                            for (int i = 0; i < dPage.getSize(); i++) {
                                IDataRow row = dPage.getRow(i);
                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger.trace(
                                            "Data query result data row #" + i + " of page " + pageCount + " " + StringUtils.serialize(row));
                                }
                                // Column 0 holds the item ID and column 2 holds the state ID,
                                // following the select order every contributor query is expected
                                // to use.
                                UUID itemId = row.getUUID(0);
                                UUID stateId = row.getUUID(2);
                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger.trace("Data query result data row #" + i + " of page " + pageCount + " Item ID "
                                            + StringUtils.serialize(itemId)
                                            + " and state ID " + StringUtils.serialize(stateId));

                                }
                                // A row with no item ID is logged as a missing-reference warning
                                // naming the configuration and the type, and no handle is added
                                // for it.
                                if (itemId != null) {
                                    IItemHandle item = itemType.createItemHandle(itemId, stateId);
                                    items.add(item);
                                } else {
                                    LogUtils.warning("com.ibm.rqm.oslc.service",
                                            "CALM_TRS_MISSING_REFERENCE_WARNING",
                                            new Object[] { configuration.getName(), itemType.getNamespaceURI(), itemType.getName() });
                                }
                            }

                            if (dPage.hasNext()) {
                                // Continues the same result set from the next start position, 512
                                // rows at a time.
                                dPage = (IDataQueryPage) querySvc.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 512);
                            } else
                                break;
                        } while (true);
                    }
                }
                return null;
            }
        }, configuration);

        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
            oslcSelectionsCreationLogger.trace("Found" + items.size() + " item handles");
        }
        logger.traceExit(CLAZZ, methodName);
        return items;
    }

    /**
     * Per-instance state shared by calls to getPagedCurrentResourcesInConfiguration. It is keyed
     * by configuration item ID, and each value maps an item type to its cached result count and
     * paging token. A configuration's entry is cleared and replaced when a call starts at 0, and
     * entries for other configurations stay.
     */
    private Map<UUID, Map<IItemType, MapedValues>> globalBufferMap = new ConcurrentHashMap<UUID, Map<IItemType, MapedValues>>();

    /**
     * Cached paging state for one item type within one configuration.
     */
    class MapedValues {

        /**
         * The total result size of the type's project-scoped query, read from its first page.
         */
        int count;
        /**
         * The paging token, kept only when the first page reported further pages; it stays null
         * for a type whose rows fit in one page.
         */
        UUID token;
        IItemType itemType;
    }

    /**
     * Returns true when the type should be included. For any agent other than "LDX/1.0" (compared
     * ignoring case) every type is included. For that agent, only the four listed types are
     * included, and each only when hasQMLinkData finds links of its link type. The agent must be
     * non-null, since equalsIgnoreCase is called on it.
     */
    private boolean filterItemTypeByLDX(IItemType itemType, String agent) throws TeamRepositoryException {
        if (!agent.equalsIgnoreCase("LDX/1.0"))
            return true;

        if (itemType.equals(IVersionedTestPlan.ITEM_TYPE) || itemType.equals(IVersionedTestCase.ITEM_TYPE)
                || itemType.equals(IVersionedExecutionScript.ITEM_TYPE)
                || itemType.equals(IExecutionElement2.ITEM_TYPE)) {

            if (hasQMLinkData(itemType))
                return true;
        }
        return false;
    }

    /**
     * The query matches auditable links whose name equals a single string argument, which is
     * supplied when the query runs. A new query object is built on every call.
     */
    private static IDataQuery createAuditableLinkQueryByLinkType() {
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(linksQueryModel);
        IPredicate predicate = linksQueryModel.name()._eq(query.newStringArg());
        query.filter(predicate);
        return query;
    }

    /**
     * Maps each of the four supported item types to one link type name and returns false for any
     * other type. It then reports true when the link query returns a non-zero result size. The
     * query filters on the link name only, so it does not narrow to a project area or
     * configuration.
     */
    private boolean hasQMLinkData(IItemType itemType) throws TeamRepositoryException {

        String linkType = null;

        if (itemType.equals(IVersionedTestPlan.ITEM_TYPE)) {
            linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
        } else if (itemType.equals(IVersionedTestCase.ITEM_TYPE)) {
            linkType = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement";
        } else if (itemType.equals(IVersionedExecutionScript.ITEM_TYPE)) {
            linkType = "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement";
        } else if (itemType.equals(IExecutionElement2.ITEM_TYPE)) {
            linkType = "com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement";
        } else
            return false;

        IDataQuery query = createAuditableLinkQueryByLinkType();
        IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        IDataQueryPage result = querySvc.queryData(query, new String[] { linkType }, 512);
        if (result.getResultSize() > 0)
            return true;

        return false;
    }

    /**
     * Sorts the list in place by type name in descending order and returns the same list; for
     * example, "TestPlan" comes before "TestCase". The paged method counts its start offset across
     * types in this order, so the order must not depend on how the registry map iterates.
     */
    private List<IItemType> sortItemType(List<IItemType> itemTypeList) {
        Collections.sort(itemTypeList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                IItemType type1 = (IItemType) o1;
                IItemType type2 = (IItemType) o2;
                return type2.getName().compareTo(type1.getName());
            }
        });
        return itemTypeList;

    }

    /**
     * Returns up to pageSize handles beginning at offset start in one concatenated sequence. The
     * sequence is the rows of every included type's project-scoped query, taken in descending
     * type-name order. Example: with type counts A=600 then B=900, start=1000 and pageSize=100, A
     * is passed over because 600 < 1000. B is then read from its row 400, giving rows 400 to 499
     * of B's first 512-row block.
     */
    @Override
    public List<IItemHandle> getPagedCurrentResourcesInConfiguration(final IConfiguration configuration, final int start,
            final int pageSize, final String agent) throws TeamRepositoryException {

        String methodName = "getPagedCurrentResourcesInConfiguration";

        logger.traceEntry(CLAZZ, methodName);

        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
            oslcSelectionsCreationLogger.trace(" New call" + " - Arguments: " + "configuration:" + configuration.getName() + " -  "
                    + " start:" + start + " pageSize:" + pageSize + " Agent:" + agent);
        }

        final IQueryService querySvc = (IQueryService) getService(IQueryService.class);

        final IQualityManagerConfigurationService qmConfigService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        // The configuration's project area scopes every contributor query through
        // getCurrentResourcesQueryByProject.
        final IProjectAreaHandle projectArea = qmConfigService.getProjectAreaHandle(configuration);

        final Map<IItemType, ITrsBaseContributor> baseContributorMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();

        final List<IItemHandle> items = new ArrayList<IItemHandle>();

        runWithActiveConfiguration(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // Running total of the row counts of the types already visited, which is the
                // offset at which the current type's rows begin.
                int number = 0;

                Map<IItemType, MapedValues> typeBufferMap = globalBufferMap.get(configuration.getItemId());

                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                    oslcSelectionsCreationLogger.trace("Starting call(), number=" + number + " Arguments: " + "configuration:"
                            + configuration.getName() + " -  " + " start:" + start + " pageSize:" + pageSize + " Agent:" + agent);
                }

                Set<IItemType> keySet = baseContributorMap.keySet();
                List<IItemType> itemTypeList = new ArrayList<IItemType>(keySet);
                sortItemType(itemTypeList);

                // A call with start 0 begins a new pass, so cached counts and tokens are dropped
                // and queried again. Calls with a later start reuse the cached counts, which keeps
                // the type boundaries the same across all pages of one pass.
                if (typeBufferMap != null && start == 0) {
                    typeBufferMap.clear();
                    typeBufferMap = null;
                    if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                        oslcSelectionsCreationLogger
                                .trace("Destroying typeBufferMap" + " " + " Arguments: " + "configuration:" + configuration.getName() + " -  "
                                        + " start:" + start + " pageSize:" + pageSize);
                    }
                }

                if (typeBufferMap == null) {
                    if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                        oslcSelectionsCreationLogger.trace("Creating new typeBufferMap for:" + configuration.getName());
                    }
                    typeBufferMap = new ConcurrentHashMap<IItemType, WinkHandlerService.MapedValues>();
                    // The new map is stored before any type is processed, so counts recorded
                    // during this call are found by later calls.
                    globalBufferMap.put(configuration.getItemId(), typeBufferMap);
                }

                for (IItemType itemType : itemTypeList) {
                    // Excluded types contribute no rows and are not added to number, so including
                    // or excluding a type shifts the offsets of the types that follow it.
                    if (!filterItemTypeByLDX(itemType, agent)) {
                        continue;
                    }
                    // Configurations and components are non-versioned, so they are left out of the TRS selections.
                    if (!itemType.equals(IConfiguration.ITEM_TYPE) && !itemType.equals(IComponent.ITEM_TYPE)) {

                        ITrsBaseContributor baseContributor = baseContributorMap.get(itemType);
                        // mapVal is null the first time a type is seen in a pass. In that case the
                        // first page is queried, its count and token are cached, and fetchFirst
                        // marks that dPage already holds block 0 for the read loop.
                        MapedValues mapVal = typeBufferMap.get(itemType);
                        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                            oslcSelectionsCreationLogger.trace("Trying to obtain mapVal for " + itemType.getName() + " in configuration:"
                                    + configuration.getName());
                        }

                        // The query is built on every call, even when a count is cached, because
                        // the read loop may need to run it again.
                        IDataQuery query = baseContributor.getCurrentResourcesQueryByProject(itemType, projectArea);
                        boolean fetchFirst = false;

                        IDataQueryPage dPage = null;
                        if (mapVal == null) {

                            if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                oslcSelectionsCreationLogger
                                        .trace("No mapVal found for type:" + itemType.getName() + " in configuration:" + configuration.getName());
                            }

                            long startTime = System.currentTimeMillis();
                            dPage = querySvc.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);
                            if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                oslcSelectionsCreationLogger
                                        .trace("configuration=" + configuration.getName() + "; type=" + itemType.getName() + "; queryFirstPage="
                                                + (System.currentTimeMillis() - startTime) + "ms");
                            }

                            fetchFirst = true;
                            int resultSize = dPage.getResultSize();

                            if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                oslcSelectionsCreationLogger.trace(
                                        "Query result size: " + resultSize + " in configuration=" + configuration.getName() +
                                                "; type=" + itemType.getName());
                            }

                            mapVal = new MapedValues();
                            mapVal.count = resultSize;

                            // A type with at most 512 rows keeps a null token, so in later calls
                            // its single block is always fetched by running the query again.
                            if (dPage.hasNext()) {
                                mapVal.token = dPage.getToken();
                            }

                            mapVal.itemType = itemType;
                            typeBufferMap.put(itemType, mapVal);
                        }

                        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                            oslcSelectionsCreationLogger.trace("configuration=" + configuration.getName() + ",mapVal count=" + mapVal.count);
                        }

                        // Types with no rows are skipped and add nothing to number.
                        if (mapVal.count <= 0)
                            continue;

                        // Offset of the requested start within this type; it is negative when
                        // earlier types already supplied rows for this page.
                        int startInType = start - number;

                        if (oslcSelectionsCreationLogger.isTraceEnabled())
                            oslcSelectionsCreationLogger.trace("Reading variable states: " + "configuration=" + configuration.getName() +
                                    " ;type=" + itemType.getName() + " ;Start=" + start + " ;number=" + number + " ;startInType=" + startInType
                                    + ";resultSize=" + mapVal.count);

                        // If start lies past this type's rows, the type is passed over; in the
                        // example above, A leaves number at 600, which is below 1000, so B is
                        // tried next.
                        number += mapVal.count;
                        // not enough
                        if (number < start)
                            continue;

                        // Reading from row 0 follows on from the previous type. Example: with
                        // A=600, start=500 and pageSize=200, A supplies its rows 500 to 599, and
                        // then B gets startInType -100, which is clamped to 0, and supplies the
                        // remaining 100.
                        if (startInType < 0) {
                            startInType = 0;
                        }

                        // Splits the offset into a 512-row block and a row within it; for example,
                        // startInType 1300 gives startPosition 1024 and i 276.
                        int startPosition = 512 * (startInType / 512);
                        int i = startInType % 512;

                        // actual reading
                        boolean stop = false;

                        // Reads one block per pass through the loop until the page is full or this
                        // type has no further block.
                        do {
                            // Three ways to get a page. The first runs the query again when the
                            // first page was not read in this call and either the first block is
                            // needed or no paging token was kept, which happens when all results
                            // fit in one page. The second fetches a
                            // later block through the saved token. The third reuses the first page
                            // read just above.
                            if (!fetchFirst && (mapVal.token == null || startPosition == 0)) {

                                // Reached when block 0 is needed without a first page from this
                                // call, or when no token is cached; the query is run again from
                                // its first block.
                                long startTime = System.currentTimeMillis();
                                dPage = querySvc.queryData(query, IQueryService.EMPTY_PARAMETERS, 512);

                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger
                                            .trace("configuration=" + configuration.getName() + ";type=" + itemType.getName()
                                                    + "; queryPageAgain="
                                                    + (System.currentTimeMillis() - startTime) + "ms; i=" + i);
                                }

                                // The fresh token lets later passes of this loop fetch the
                                // following blocks.
                                if (dPage.hasNext()) {
                                    mapVal.token = dPage.getToken();
                                }
                            } else if (startPosition > 0) {

                                long startTime = System.currentTimeMillis();
                                // Fetches a later block with the token cached for this type, which
                                // may have been saved by an earlier call in the same pass.
                                dPage = (IDataQueryPage) querySvc.fetchPage(mapVal.token, startPosition, 512);
                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger
                                            .trace("configuration=" + configuration.getName() + ";type=" + itemType.getName()
                                                    + ";startPosition="
                                                    + startPosition + ";fetchNextPage=" + (System.currentTimeMillis() - startTime) + "ms");
                                }
                            } else {
                                // dPage is not expected to be null here, because a first block
                                // not read in this call is queried above. If it is, nothing is
                                // read for this type.
                                if (dPage == null) {

                                    if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                        oslcSelectionsCreationLogger
                                                .trace("No DataQueryPage for type:" + itemType.getName() + "; configuration="
                                                        + configuration.getName());
                                    }
                                    // In a do-while, continue jumps to the condition, which is now
                                    // false, so reading ends for this type and the outer loop
                                    // moves to the next type.
                                    stop = true;
                                    continue;
                                }

                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger
                                            .trace("configuration=" + configuration.getName() + "; type=" + itemType.getName()
                                                    + ";startPosition="
                                                    + startPosition + "; dpageSize= " + dPage.getSize() + ";i=" + i);
                                }
                            }

                            long startTime = System.currentTimeMillis();
                            // Fills the shared items list until it reaches pageSize, starting at
                            // row i of the block; i is the in-block offset on the first pass and 0
                            // after that.
                            while (items.size() < pageSize && i < dPage.getSize()) {
                                IDataRow row = dPage.getRow(i);
                                UUID itemId = row.getUUID(0);
                                UUID stateId = row.getUUID(2);
                                if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                    oslcSelectionsCreationLogger.trace("Data query result data row " + "Item ID "
                                            + StringUtils.serialize(itemId)
                                            + " and state ID " + StringUtils.serialize(stateId));
                                }
                                // Rows with a null item ID are logged and skipped but still
                                // advance i. They count toward the offset but not toward pageSize.
                                if (itemId != null) {
                                    IItemHandle item = itemType.createItemHandle(itemId, stateId);
                                    items.add(item);
                                } else {
                                    LogUtils.warning("com.ibm.rqm.oslc.service",
                                            "CALM_TRS_MISSING_REFERENCE_WARNING",
                                            new Object[] { configuration.getName(), itemType.getNamespaceURI(), itemType.getName() });
                                }
                                i++;
                            }

                            if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                                oslcSelectionsCreationLogger
                                        .trace("configuration=" + configuration.getName() + "; type=" + itemType.getName() + ";startPosition="
                                                + startPosition + ";readAllRows="
                                                + (System.currentTimeMillis() - startTime) + "ms");
                            }

                            // Stop after a block with no successor; if the page is still not full,
                            // the outer loop continues with the next type.
                            if (!dPage.hasNext())
                                stop = true;

                            // A full page ends the callable at once and skips the remaining types.
                            // If pageSize is 0 or less, this return is reached after the first
                            // block read, with no items.
                            if (items.size() >= pageSize)
                                return null;

                            // The next block always starts at row 0.
                            startPosition = dPage.getNextStartPosition();
                            i = 0;

                        } while (!stop);

                    } else {
                        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
                            oslcSelectionsCreationLogger
                                    .trace("Skipping, selections do NOT contain configurations or components since they are non-versioned - "
                                            + itemType.getName());
                        }
                    }
                }

                // Reached when every type is used up before the page fills, so the list can be
                // shorter than pageSize, and it is empty when start lies beyond all rows.
                return null;
            }
        }, configuration);

        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
            oslcSelectionsCreationLogger.trace("Completed" + " - " + "arguments: " + "configuration:" + configuration.getName() + " -  " + " start:"
                    + start + " pageSize:" + pageSize + " Agent:" + agent);
        }

        if (oslcSelectionsCreationLogger.isTraceEnabled()) {
            oslcSelectionsCreationLogger.trace("Found" + items.size() + " item handles");
        }

        logger.traceExit(CLAZZ, methodName);
        return items;
    }

    /**
     * Tells whether configuration management is enabled for the project area.
     * 
     * @return true if CM is enabled, false otherwise or if the setting cannot be read
     */

    @Override
    public boolean isCmEnabled(IProjectAreaHandle projectAreaHandle) {
        try {
            ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
            // The answer comes from the settings service's isPLEEnabled flag for the project area.
            return settingsService.isPLEEnabled(projectAreaHandle);
        } catch (TeamRepositoryException e) {
            // The exception is logged with an empty message, and control falls through to return
            // false.
            getLog().error("", e);
        }
        return false;
    }

}
