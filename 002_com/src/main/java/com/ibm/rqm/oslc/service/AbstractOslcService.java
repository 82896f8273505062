/*
 * Serves OSLC HTTP requests for one service alias. Every perform_* verb goes to handleOslcRequest,
 * which parses the path into an IOslcServiceUri, checks read permission, validates any If-Match
 * state and dispatches by request type. Catalog, shape and access-control requests are answered
 * directly. Every other type first resolves a repository configuration (from an item version, the
 * requested global configuration or the project's default stream), then runs
 * handleConfigAwareOslcRequest under that active configuration, which routes to the query, service
 * provider, resource, render or dialog handler. Handlers return a status code and write bodies
 * through getUTF8Writer and marshal; handleOslcRequest turns codes and exceptions into a logged
 * message and an OSLC error document. The URI builders here produce the same path shapes the
 * handlers parse, so the two sides must change together.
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
import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.configmanagement.common.ConfigurationNotResolvableException;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.configmanagement.service.rest.GlobalConfigurationProviderSetupException;
import com.ibm.rqm.configmanagement.util.ConfigurationItemUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.calm.common.ICalmFilterService;
import com.ibm.rqm.oslc.common.ConfigurationErrorCompactRenderException;
import com.ibm.rqm.oslc.common.IAcceptHeader;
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
import com.ibm.rqm.oslc.common.OlscInvalidConfigurationRequestException;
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
import com.ibm.rqm.oslc.xml.OslcJAXBContext;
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
import com.ibm.rqm.oslc.xml.oslc.ExtendedError;
import com.ibm.rqm.oslc.xml.oslc.ExtendedErrorLC;
import com.ibm.rqm.oslc.xml.oslc.Icon;
import com.ibm.rqm.oslc.xml.oslc.LargePreview;
import com.ibm.rqm.oslc.xml.oslc.MoreInfo;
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
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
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
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.repository.servlet.TeamServerServlet;
import com.sun.xml.internal.bind.marshaller.NamespacePrefixMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;

import org.eclipse.osgi.util.NLS;

/**
 * The abstract RQM OSLC AbstractOslcService, which provides functionality for
 * all OSLC providers.
 */
@SuppressWarnings("restriction")
public abstract class AbstractOslcService extends TeamRawService implements IOslcService, IOslcConstants {
	// Max age, in seconds, of cached access control responses
	private static int acpCacheMaxAge = 600;
	/**
	 * Static, so one value is shared by every instance; configurationChanged reloads it. When
	 * true, handleDialogRequest appends debug=true to the redirect, and the service provider
	 * document passes the flag to the dialog registry.
	 */
	private static boolean isOlscDialogDebug = false;
	/**
	 * Assigned in activate and handed to the JAXB marshaller in marshal and to the prefix
	 * definitions of the service provider document, so it is null until activate has run.
	 */
	protected NamespacePrefixMapper prefixMapper;
	/**
	 * The JAXB object factories are per instance and hold no request state; each handler uses them
	 * to build fresh elements for one response.
	 */
	protected ObjectFactory dcObjectFactory = new ObjectFactory();
	protected com.ibm.rqm.oslc.xml.oslc.ObjectFactory oslcObjectFactory = new com.ibm.rqm.oslc.xml.oslc.ObjectFactory();
	protected com.ibm.rqm.oslc.xml.jazz_process.ObjectFactory processObjectFactory = new com.ibm.rqm.oslc.xml.jazz_process.ObjectFactory();
	protected com.ibm.rqm.oslc.xml.rdf.ObjectFactory rdfObjectFactory = new com.ibm.rqm.oslc.xml.rdf.ObjectFactory();
	protected com.ibm.rqm.oslc.xml.jazz_calm.ObjectFactory calmObjectFactory = new com.ibm.rqm.oslc.xml.jazz_calm.ObjectFactory();
	/**
	 * Built once at class load and reused by every catalog request; see
	 * createAllProjectAreasQuery.
	 */
	protected static final IItemQuery ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();
	// Matches messages that contain a message catalog id, e.g. AQXCM1234E
	private static final Pattern CALM_MESSAGE_CATALOG_ID_PATTERN = Pattern.compile(".*(AQXCM\\d{1,4}(I|W|E)).*"); //$NON-NLS-1$

	// Query for all project areas that are not archived
	private static IItemQuery createAllProjectAreasQuery() {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Only the archived flag is filtered, so the catalog lists every non-archived project area
		// regardless of the caller's membership.
		IPredicate predicate = model.archived()._isFalse();
		query.filter(predicate);
		return query;
	}

	/**
	 * Subclasses supply the title text; handleServiceProviderCatalogRequest wraps it as the
	 * catalog's title.
	 */
	protected abstract String getCatalogTitle();

	/**
	 * A null return means the service provider document gets no usage element for a sub-domain;
	 * subclasses return a namespace URI to add one.
	 */
	protected String getOslcSubDomainNamespaceURI() {
		return null;
	}

	/**
	 * The super call must run first so the service is active before prefixMapper is created and
	 * the dialog registry is started; marshal depends on prefixMapper being set.
	 */
	protected void activate() {
		super.activate();

		prefixMapper = new OslcNamespacePrefixMapper();
		OslcDialogRegistry.getInstance().start();
	}

	public IOslcServiceUri createAccessControlUri(IProjectAreaHandle projectArea) throws OslcServiceUriException {
		StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		StringBuilder path = new StringBuilder();
		path.append("accessControl"); //$NON-NLS-1$
		path.append("/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());

		IOslcServiceUri uri = OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);

		return uri;
	}

	/**
	 * Rebuilds the service provider document URI of the resource's project area, e.g.
	 * "<serviceUrl>/contexts/_abc/services.xml"; this is the same pattern
	 * handleServiceProviderCatalogRequest writes into each catalog entry.
	 */
	public IOslcServiceUri getServiceProviderUri(IOslcServiceUri uri) throws OslcServiceUriException {
		return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/services.xml", //$NON-NLS-1$
				new String[] { uri.getServiceUrl(), uri.getProjectAreaHandle().getItemId().getUuidValue() }),
				getServiceAlias());
	}

	/**
	 * The pattern is "<serviceUrl>/contexts/<project area UUID>/shape/resource/<namespace
	 * URI>.<type name>"; it must stay parseable as a RESOURCE_SHAPE request so
	 * handleResourceShapeRequest receives it.
	 */
	public IOslcServiceUri getResourceShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
		IItemType itemType = resourceUri.getItemType();

		return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/resource/{2}.{3}", //$NON-NLS-1$
				new String[] { resourceUri.getServiceUrl(),
						resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
						itemType.getName() }),
				getServiceAlias());
	}

	/**
	 * Same layout as getResourceShapeUri with "creation" in place of "resource";
	 * handleServiceProviderRequest writes the identical string into each creation factory's
	 * resource shape.
	 */
	public IOslcServiceUri getCreationShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
		IItemType itemType = resourceUri.getItemType();

		return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/creation/{2}.{3}", //$NON-NLS-1$
				new String[] { resourceUri.getServiceUrl(),
						resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
						itemType.getName() }),
				getServiceAlias());
	}

	/**
	 * Goes through the factory URI of the type so the shape URI carries the same project area and
	 * item type. Returns null rather than throwing when either URI cannot be built, because the
	 * OslcServiceUriException is swallowed.
	 */
	public String createResourceShapeUri(IProjectAreaHandle projectAreaHandle, IItemType itemType) {
		try {
			IOslcServiceUri factoryUri = createFactoryUri(projectAreaHandle, itemType);
			IOslcServiceUri resourceShapeUri = getResourceShapeUri(factoryUri);
			if (resourceShapeUri == null)
				return null;
			else
				return resourceShapeUri.toString();
		} catch (OslcServiceUriException e) {
		}
		return null;
	}

	/**
	 * Uses the "shape/query" segment, the same string that handleServiceProviderRequest advertises
	 * as each query capability's resource shape.
	 */
	public IOslcServiceUri getQueryShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
		IItemType itemType = resourceUri.getItemType();

		return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/query/{2}.{3}", //$NON-NLS-1$
				new String[] { resourceUri.getServiceUrl(),
						resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
						itemType.getName() }),
				getServiceAlias());
	}

	/**
	 * The extra "resource" segment after "shape/query" separates this QUERY_RESOURCE_SHAPE from
	 * the plain query shape built by getQueryShapeUri.
	 */
	public IOslcServiceUri getQueryResourceShapeUri(IOslcServiceUri resourceUri) throws OslcServiceUriException {
		IItemType itemType = resourceUri.getItemType();

		return OslcServiceUri.create(NLS.bind("{0}/contexts/{1}/shape/query/resource/{2}.{3}", //$NON-NLS-1$
				new String[] { resourceUri.getServiceUrl(),
						resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), itemType.getNamespaceURI(),
						itemType.getName() }),
				getServiceAlias());
	}

	/**
	 * Each HTTP verb delegates unchanged to handleOslcRequest; the verb is read again later from
	 * request.getMethod(), so adding a verb only needs another delegate here plus a branch in the
	 * handlers.
	 */
	public void perform_HEAD(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleOslcRequest(path, request, response);
	}

	public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleOslcRequest(path, request, response);
	}

	public void perform_POST(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleOslcRequest(path, request, response);
	}

	public void perform_PUT(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleOslcRequest(path, request, response);
	}

	public void perform_DELETE(String path, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		handleOslcRequest(path, request, response);
	}

	public void perform_COPY(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
		handleOslcRequest(path, request, response);
	}

	/**
	 * Runs inside runWithActiveConfiguration, so the team service context already holds the
	 * resolved configuration. Starts at 400, so a request type with no branch here is answered as
	 * a bad request.
	 */
	protected int handleConfigAwareOslcRequest(final IOslcServiceUri uri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, JAXBException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcServiceUri.RequestType reqType = uri.getRequestType();
		if (reqType == IOslcServiceUri.RequestType.QUERY) {
			returnCode = handleQueryRequest(uri, request, response);
		} else if (reqType == IOslcServiceUri.RequestType.SERVICES) {
			returnCode = handleServiceProviderRequest(uri, request, response);
		} else if ((reqType == IOslcServiceUri.RequestType.RESOURCE)
				|| (reqType == IOslcServiceUri.RequestType.VERSION_RESOURCE)) {
			// A GET on a resources URI that has no item id names the whole collection, so it is
			// served as a query; every other verb, or a GET with an item id, goes to
			// handleResourceRequest.
			if (("GET".equals(request.getMethod())) && (uri.getItemId() == null)) { //$NON-NLS-1$
				// Not a single resource: this is a query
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
	 * Redirects the client to the web module registered for this alias, item type and dialog
	 * action, passing the project area and the active configuration so the dialog opens in the
	 * same configuration context.
	 */
	private int handleDialogRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response)
			throws TeamRepositoryException, IOException {
		String ajaxModuleId = OslcDialogRegistry.getInstance().getAjaxModuleId(getServiceAlias(), uri.getItemType(),
				uri.getDialogAction());
		// The configuration comes from the team service context set by runWithActiveConfiguration,
		// so this handler is only valid on the configuration-aware path.
		IConfiguration configuration = getTeamServiceContext().getConfiguration();

		StringBuilder redirectUrl = new StringBuilder(getPublicRepositoryURL());
		redirectUrl.append("_ajax-modules/"); //$NON-NLS-1$
		redirectUrl.append(ajaxModuleId);
		redirectUrl.append("?projectAreaId="); //$NON-NLS-1$
		redirectUrl.append(uri.getProjectAreaHandle().getItemId().getUuidValue());
		redirectUrl.append("&configId="); //$NON-NLS-1$
		redirectUrl.append(configuration.getItemId().getUuidValue());
		redirectUrl.append("&enableSavedQuery=true"); //$NON-NLS-1$

		if (isOlscDialogDebug) {
			redirectUrl.append("&debug=true"); //$NON-NLS-1$
		}

		// Create a script that will redirect preserving the hash attributes
		StringBuffer redirectScript = new StringBuffer();
		// A plain Location redirect would drop the client's URL fragment, so the body carries a
		// script that appends window.location.hash to the target, plus a link for clients that do
		// not run scripts.
		redirectScript.append("<html><head><script>\n"); //$NON-NLS-1$
		redirectScript.append("window.location.href='"); //$NON-NLS-1$
		redirectScript.append(redirectUrl.toString());
		redirectScript.append("' + window.location.hash;\n"); //$NON-NLS-1$
		redirectScript.append("</script></head><body>\n"); //$NON-NLS-1$
		redirectScript.append("<a href=\""); //$NON-NLS-1$
		redirectScript.append(redirectUrl.toString());
		redirectScript.append("\">"); //$NON-NLS-1$
		redirectScript.append(redirectUrl.toString());
		redirectScript.append("</a></body></html>"); //$NON-NLS-1$

		// The 302 status and Location header are written directly; the returned code is what
		// handleOslcRequest later passes to setStatus if the response is still uncommitted.
		response.setStatus(HttpServletResponse.SC_FOUND);
		response.setHeader("Location", redirectUrl.toString()); //$NON-NLS-1$
		response.setContentType("text/html"); //$NON-NLS-1$
		response.getOutputStream().print(redirectScript.toString());

		return HttpServletResponse.SC_OK;
	}

	/**
	 * Central entry point for every verb. It resolves the URI, checks permission and state,
	 * dispatches, and in all cases ends by setting the status, writing an error document when a
	 * message id was chosen, then flushing and closing the output stream. Each local starts as a
	 * failure default (400, no throwable, no message) that the success path or one catch block
	 * overwrites.
	 */
	@SuppressWarnings("rawtypes")
	protected void handleOslcRequest(String path, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		final String publicRepositoryUrl = getPublicRepositoryURL();
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;
		Throwable throwable = null;
		String messageId = null;
		Object[] variables = null;

		try {
			// Set before any handler runs so that error documents written at the end also carry
			// UTF-8 and the OSLC core version header.
			response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
			response.setHeader("OSLC-Core-Version", getVersion()); //$NON-NLS-1$

			Map<String, String[]> parameterMap = request.getParameterMap();

			// The parameterMap does not have Content-Type or Accept headers so
			// add them from the request.
			if (!request.getParameterMap().containsKey("Content-Type") //$NON-NLS-1$
					&& !request.getParameterMap().containsKey("Accept")) { //$NON-NLS-1$
				// Only when the map has neither key is the Content-Type and Accept header copied
				// in; the servlet's own parameter map is copied into a HashMap first and then
				// wrapped read-only again, so the URI parser sees a map of the same kind.
				parameterMap = new HashMap<String, String[]>(parameterMap);
				String contentType = request.getHeader("Content-Type"); //$NON-NLS-1$
				parameterMap.put("Content-Type", new String[] { contentType }); //$NON-NLS-1$

				String accept = request.getHeader("Accept"); //$NON-NLS-1$
				parameterMap.put("Accept", new String[] { accept }); //$NON-NLS-1$

				parameterMap = Collections.unmodifiableMap(parameterMap);
			}

			String serviceUrl = publicRepositoryUrl.concat(getServiceAlias());
			final IOslcServiceUri uri = OslcServiceUri.create(serviceUrl, path, parameterMap);

			final IOslcServiceUri.RequestType reqType = uri.getRequestType();

			// Access-control requests are exempt because handleAccessControlRequest runs the same
			// check itself and reports the outcome as true or false instead of failing.
			if (reqType != IOslcServiceUri.RequestType.ACCESS_CONTROL) {
				checkProcessAreaPermissions(uri, request.getMethod());
			}

			// If-Match carries a compound ETag; when its mapping part no longer matches the
			// current mapping document the request fails with StaleDataException, answered below
			// with 412.
			String ifMatchHeader = request.getHeader("If-Match".toLowerCase(Locale.US)); //$NON-NLS-1$
			if (ifMatchHeader != null) {
				IJPIMappingService mappingService = getService(IJPIMappingService.class);
				if (!URLRewriterUtils.isMappingsETagMatch(mappingService, ifMatchHeader)) {
					throw new StaleDataException();
				}

				// Setup provided stateId, if provided the request
				try {
					// The state id part is parsed into a UUID and stored on the URI so lifecycle
					// managers can update against that exact state; a value that is not a UUID
					// becomes OslcInvalidStateIdentifierException, also answered with 412.
					uri.setStateId(UUID.valueOf(URLRewriterUtils.getStateId(ifMatchHeader)));
				} catch (IllegalArgumentException i) {
					throw new OslcInvalidStateIdentifierException(i);
				}
			}

			// These six request types need no configuration context, so they are handled before
			// any configuration resolution starts.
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
				// On this branch we need the scoping to the version/state of
				// locate the
				// right config AND set the right active Configurion.
				IConfiguration config = null;
				IProjectAreaHandle projAreaH = uri.getProjectAreaHandle();
				IQualityManagerConfigurationService configService = getService(
						IQualityManagerConfigurationService.class);
				// Start time for the configuration-resolution timing logged to PerfLog further
				// down.
				final long startConfig = System.currentTimeMillis();
				// Check PLE Settings.
				ISettingsService settingService = getService(ISettingsService.class);
				// Product-line (PLE) settings decide whether the item-version and
				// global-configuration lookups are attempted; without PLE only the project's
				// default stream is used.
				boolean isPLEEnabled = settingService.isPLEEnabledInProject(projAreaH);
				try {
					if (isPLEEnabled) {
						// Build Configuration by item version
						if (uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
							// A version resource must name both the item and its state, since the
							// configuration is derived from the state; missing either is reported
							// as an invalid URI.
							final UUID itemUuid = uri.getItemId();
							final UUID stateUuid = uri.getStateId();
							if (itemUuid == null || stateUuid == null) {
								throw new OslcServiceUriException(new IllegalArgumentException(
										"Can not resolve item uuid or state uuid from " + resolveRequestUrl(request))); //$NON-NLS-1$
							}
							// A handle fixed to the requested state, used to ask which
							// configurations contain that state.
							final IItemHandle itemHandle = uri.getItemType().createItemHandle(itemUuid, stateUuid);
							if (itemHandle.isConfigurationAware()) {
								// This is a config aware resource. Create a
								// config for this request from the item state.
								IConfigurationAwareRepositoryItemService configAwareRepoSvc = getService(
										IConfigurationAwareRepositoryItemService.class);
								List<IConfigurationHandle> configurations = configAwareRepoSvc
										.getConfigurationsContainingState((IConfigurationAwareItemHandle) itemHandle,
												true);
								if (configurations.size() > 0) {
									// When several configurations contain the state, the first one
									// in the returned list is used; an empty list leaves config
									// null.
									IConfigurationHandle configH = configurations.get(0);
									if (configH != null) {
										config = (IConfiguration) getService(IRepositoryItemService.class).fetchItem(configH,
												IRepositoryItemService.COMPLETE);
									}
								}

								// Log config not resolvable event.
								if (config == null) {
									// A config-aware state with no containing configuration is
									// recorded as a TRS event for the item and state before the
									// request fails with ConfigurationNotResolvableException.
									ITrsEventService trsEventSvc = getService(ITrsEventService.class);
									trsEventSvc.createEvent(itemHandle, 4,
											projAreaH, null, stateUuid, true);
									throw new ConfigurationNotResolvableException(
											"Can not resolve configuration via the request:" + resolveRequestUrl(request)); //$NON-NLS-1$
								}
							}
						}

						// Fallback to Check GC configuration.
						if (config == null) {
							// Reached for non-version requests, or for versions whose handle is
							// not config-aware; the requested global configuration URI is kept in
							// configValue before the context is changed.
							final ITeamServiceContext teamServiceContext = getTeamServiceContext();
							String configValue = teamServiceContext.getRequestedConfigurationContextUri();
							// The configuration may already be set on the
							// context.
							config = teamServiceContext.getConfiguration();
							if (config == null) {
								// Config is still null, but it is Global Config
								// request, so we need load config
								// from request.
								TeamServerServlet servlet = (TeamServerServlet) teamServiceContext.getHttpServlet();
								// With no configuration yet on the context, the servlet resolves
								// one from the URI of the project area's first component; this
								// assumes the project area has at least one component.
								String qmPublicUrl = getPublicRepositoryURL();
								// Resolve the configuration through the first
								// component of the project area.
								URI compUri = ConfigurationItemUtil.createItemUri(
										configService.getComponentsForProjectArea(projAreaH)[0], qmPublicUrl);
								// Set global context
								servlet.setTeamServiceContextConfigurationForComponentUri(compUri.toString());
								// Read again because
								// setTeamServiceContextConfigurationForComponentUri changes the
								// context; when that yields a configuration, the original global
								// configuration URI is stored on the URI so
								// createConfigAwareItemHandleUri can add it back to redirects.
								config = teamServiceContext.getConfiguration();
								if (config != null) {
									// remember the global conf context for
									// latter usage
									uri.setGlobalConfigurationContext(configValue);
								}
							}
						}
					}

					// Last fallback for every request, PLE or not: the project's default stream;
					// if that is null too the request fails with
					// ConfigurationNotResolvableException, whose own HTTP code is used.
					if (config == null) {
						// This is not a global configuration aware request.
						// Set context from request, or to default config for
						// project.
						IConfiguration defaultConfig = (IConfiguration) configService.getDefaultStream(projAreaH, null);
						config = defaultConfig;
						if (config == null) {
							throw new ConfigurationNotResolvableException(
									"Configuration info is not sent in the request. Default configuration for project area is also null."); //$NON-NLS-1$
						}
					}

					// Setup config. aware context and handle request
					final IItemType itemType = (IItemType) uri.getItemType();
					// Logging activities
					if (PerfLog.isOslcEnabled()) {
						// The timing label is the request type name joined with the item type
						// name, e.g. "RESOURCE" + "TestCase"; a null item type adds nothing.
						PerfLog.log_oslc(uri.getRequestType().name() + (itemType != null ? itemType.getName() : ""), //$NON-NLS-1$
								"AbstractOslcService.handleQueryRequest_resolveConfiguration", //$NON-NLS-1$
								System.currentTimeMillis() - startConfig);
					}
					// Everything type-specific runs with config as the active configuration; the
					// Callable boxes the handler's status code and it is unboxed here as the
					// method's result.
					returnCode = (Integer) runWithActiveConfiguration(new Callable<Integer>() {
						public Integer call() throws Exception {
							int returnC = handleConfigAwareOslcRequest(uri, request, response);
							return new Integer(returnC);
						}
					}, config);
				} catch (Exception exp) {
					// On any failure, a PLE GET of a single resource asking for compact rendering
					// still gets a compact preview labelled as an unresolved link instead of an
					// error page; every other case rethrows the original exception.
					String httpMethod = request.getMethod();
					IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$
					if (isPLEEnabled && reqType == IOslcServiceUri.RequestType.RESOURCE && "GET".equals(httpMethod) //$NON-NLS-1$
							&& acceptHeader.isCompactRendering()) {
						IOslcRenderer<?> renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
						if (renderer != null) {
							String errLabel = "(Unresolved link)"; //$NON-NLS-1$
							// The renderer builds placeholder preview data for the failed URI;
							// only a Compact object is accepted, any other type is rejected with a
							// TeamRepositoryException.
							Object jaxbObject = renderer.getErrorRenderInfo(uri, errLabel);
							if (jaxbObject != null) {
								Compact compact = null;
								if (jaxbObject.getClass().equals(Compact.class)) {
									compact = (Compact) jaxbObject;
									final ITeamServiceContext teamServiceContext = getTeamServiceContext();
									String configValue = teamServiceContext.getRequestedConfigurationContextUri();
									// Adds the requested global configuration to the icon and
									// preview links so a follow-up request resolves in the same
									// global context.
									setCompactResourceGlobalConfigAware(compact, configValue,
											uri.getProjectAreaHandle());
								} else {
									throw new TeamRepositoryException(
											"compact preview info returned by renderer has an unexpected type: " //$NON-NLS-1$
													+ jaxbObject.getClass().getName());
								}
								RDF rdf = rdfObjectFactory.createRDF();
								JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory
										.createCompact(compact);
								rdf.getTypedNode().add(wrappedElement);
								response.setContentType("application/x-oslc-compact+xml"); //$NON-NLS-1$
								// Written as a full document, not a fragment, so the marshaller
								// emits its own XML declaration.
								marshal(rdf, getUTF8Writer(response), Boolean.FALSE);
								returnCode = HttpServletResponse.SC_OK;

								// The compact body is already written with returnCode at 200; this
								// exception is caught below with no action, so messageId stays
								// null, no error body is written and 200 is set if the response is
								// uncommitted.
								throw new ConfigurationErrorCompactRenderException(exp);
							} else {
								// No placeholder from the renderer; the original exception is
								// rethrown just below and the catch block that matches it sets the
								// final status.
								returnCode = HttpServletResponse.SC_NOT_FOUND;
							}
						}
					}
					// Rethrows the original exception so the typed catch blocks below choose the
					// message and status.
					throw exp;
				}
			}

			// Maps a status returned without an exception to a message: 404 to item not found,
			// 400–499 to client error, 500 and above to server error; 2xx and 3xx leave messageId
			// null so no error document is written.
			if (returnCode == HttpServletResponse.SC_NOT_FOUND) {
				messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR"; //$NON-NLS-1$
				variables = new Object[] { resolveRequestUrl(request) };
			} else if ((returnCode >= HttpServletResponse.SC_BAD_REQUEST) && (returnCode < 500)) {
				messageId = "CALM_OSLC_CLIENT_ERROR"; //$NON-NLS-1$
				variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
			} else if (returnCode >= 500) {
				messageId = "CALM_OSLC_SERVER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
			}
		} catch (OlscInvalidConfigurationRequestException o) {
			// Each catch block records the throwable, a message id, its arguments and a status;
			// these four values drive the logging and error document written after the try.
			throwable = o;
			messageId = "CONFIG_REQUEST_INVALID_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request), o.getMessage() };
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (ConfigurationErrorCompactRenderException e) {
			// Do nothing.
		} catch (ConfigurationNotResolvableException o) {
			throwable = o;
			messageId = "CONFIG_REQUEST_NOTRESOLVED"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request), o.getMessage() };
			// The status comes from the exception itself rather than being fixed here.
			returnCode = o.getHttpErrorResponseCode();
		} catch (OlscMissingConfigurationRequestException o) {
			throwable = o;
			messageId = "CONFIG_REQUEST_MISSING_ERR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (GlobalConfigurationProviderSetupException g) {
			// Set up error.
			throwable = g;
			// This exception carries its own message id, arguments and HTTP code, which are used
			// unchanged.
			messageId = g.getMessageId();
			variables = g.getVariables();
			returnCode = g.getHttpErrorResponseCode();
		} catch (JfsHttpException e) {
			// An HTTP failure from a remote call keeps the remote status code and includes the
			// remote response body in the message.
			throwable = e;
			messageId = "CONFIG_REQUEST_NOTRESOLVED"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request), e.getResponseContent() };
			returnCode = e.getStatusCode();
		} catch (OslcQueryException o) {
			// A failed query execution is treated as a client error, 400.
			throwable = o;
			messageId = "CALM_OSLC_QUERY_EXECUTION_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (OslcServiceUriException o) {
			// This exception wraps the some of the back-end exceptions for OSLC
			// and we should translate them as the cause
			throwable = o;
			// OslcServiceUriException wraps parse failures; the cause decides which query
			// parameter is reported, and a cause that is none of the listed ones is treated as an
			// unknown resource with 404.
			Throwable cause = throwable.getCause();

			if (cause instanceof OslcQueryException) {
				messageId = "CALM_OSLC_INVALID_QUERY_ERROR"; //$NON-NLS-1$
				variables = new Object[] { resolveRequestUrl(request) };
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else if (cause instanceof ParseException) {
				messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR"; //$NON-NLS-1$
				// The reported parameter name is built as "oslc.properties/oslc.select", since
				// either parameter feeds the same property parser.
				variables = new Object[] { "oslc.properties".concat("/").concat("oslc.select"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						resolveRequestUrl(request) };
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else if (cause instanceof com.ibm.rqm.oslc.query.orderBy.ParseException) {
				messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { "oslc.orderBy", resolveRequestUrl(request) }; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else if (cause instanceof com.ibm.rqm.oslc.query.searchTerms.ParseException) {
				messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { "oslc.searchTerms", resolveRequestUrl(request) }; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else if (cause instanceof com.ibm.rqm.oslc.query.where.ParseException) {
				messageId = "CALM_OSLC_INVALID_PARAMETER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { "oslc.where", resolveRequestUrl(request) }; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else {
				messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR"; //$NON-NLS-1$
				variables = new Object[] { resolveRequestUrl(request) };
				returnCode = HttpServletResponse.SC_NOT_FOUND;
			}
		} catch (QueryExpiredException q) {
			// An expired query token means the paged result no longer exists on the server, so 410
			// Gone is returned.
			throwable = q;
			messageId = "CALM_OSLC_QUERY_PAGE_EXPIRED_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_GONE;
		} catch (StaleDataException s) {
			// The client's If-Match value is echoed in the message for both the stale and the
			// invalid state-identifier cases, each answered with 412.
			throwable = s;
			messageId = "CALM_OSLC_STALE_STATE_IDENTIFIER_ERROR"; //$NON-NLS-1$
			variables = new Object[] { request.getHeader("If-Match") }; //$NON-NLS-1$
			returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;
		} catch (OslcInvalidStateIdentifierException o) {
			throwable = o;
			messageId = "CALM_OSLC_INVALID_STATE_IDENTIFIER_ERROR"; //$NON-NLS-1$
			variables = new Object[] { request.getHeader("If-Match") }; //$NON-NLS-1$
			returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;
		} catch (IPermissionService.PermissonNotGrantedException p) {
			// Permission, denied-access and license failures all map to the same 403
			// insufficient-privileges message.
			throwable = p;
			messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR"; //$NON-NLS-1$
			variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_FORBIDDEN;
		} catch (PermissionDeniedException p) {
			throwable = p;
			messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR"; //$NON-NLS-1$
			variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_FORBIDDEN;
		} catch (LicenseNotGrantedException p) {
			throwable = p;
			messageId = "CALM_OSLC_INSUFFICIENT_PRIVILEGES_ERROR"; //$NON-NLS-1$
			variables = new Object[] { request.getMethod(), resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_FORBIDDEN;
		} catch (ItemNotFoundException i) {
			// A missing item, including the one thrown for a compact request whose renderer
			// returned nothing, is reported with the request URL and 404.
			throwable = i;
			messageId = "CALM_OSLC_ITEM_NOT_FOUND_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_NOT_FOUND;
		} catch (OslcLifecycleOperationException o) {
			// Lifecycle operation failures, such as a PUT body describing a different resource,
			// are answered with 409 Conflict.
			throwable = o;
			messageId = "CALM_OSLC_LIFECYCLE_OPERATION_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_CONFLICT;
		} catch (OslcUnsupportedLinkTypeException ex) {
			// An unsupported link type is reported with the offending type and 403.
			throwable = ex;
			messageId = "CALM_OSLC_UNSUPPORTED_LINKTYPE"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request), ex.getUnsupportedLinkType() };
			returnCode = HttpServletResponse.SC_FORBIDDEN;
		} catch (PropertyConstraintException p) {
			// Property constraint violations share the lifecycle-operation message and 409.
			throwable = p;
			messageId = "CALM_OSLC_LIFECYCLE_OPERATION_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request) };
			returnCode = HttpServletResponse.SC_CONFLICT;
		} catch (OslcInvalidXMLException o) {
			// Invalid XML is answered with 400; no arguments are passed to the message.
			throwable = o;
			messageId = "CALM_OSLC_INVALID_XML_ERROR"; //$NON-NLS-1$
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (OslcInvalidMediaTypeException i) {
			// The exception's own text is passed in the message next to the request URL.
			throwable = i;
			messageId = "CALM_OSLC_INVALID_MEDIA_TYPE_ERROR"; //$NON-NLS-1$
			variables = new Object[] { resolveRequestUrl(request), i.getMessage() };
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (TeamRepositoryException t) {
			// A generic repository exception is classified by its cause; only the final fallback
			// treats it as a 500 server error.
			throwable = t;
			Throwable cause = throwable.getCause();
			if (cause instanceof StaleDataException) {
				messageId = "CALM_OSLC_STALE_STATE_IDENTIFIER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { request.getHeader("If-Match") }; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;
			} else if (cause instanceof OslcInvalidStateIdentifierException) {
				messageId = "CALM_OSLC_INVALID_STATE_IDENTIFIER_ERROR"; //$NON-NLS-1$
				variables = new Object[] { request.getHeader("If-Match") }; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_PRECONDITION_FAILED;
			} else if (cause instanceof OslcResourceAlreadyExistException) {
				// An attempt to create a resource that already exists answers 303 and points
				// Location at the existing resource, but only while headers can still be changed.
				String alreadyExistUriString = ((OslcResourceAlreadyExistException) cause).alreadyExistUri.toString();
				messageId = "CALM_OSLC_RESOURCE_ALREADY_EXIST_WARNING"; //$NON-NLS-1$
				variables = new Object[] { resolveRequestUrl(request), alreadyExistUriString };
				returnCode = HttpServletResponse.SC_SEE_OTHER;
				if (!response.isCommitted()) {
					response.setHeader("Location", alreadyExistUriString); //$NON-NLS-1$
				}
			} else if (cause instanceof SocketTimeoutException) {
				// A timed-out socket in the cause means a downstream provider did not answer,
				// reported as 503.
				messageId = "SERVICE_PROVIDER_TIMEOUT_ERROR"; //$NON-NLS-1$
				variables = new Object[] { resolveRequestUrl(request) };
				returnCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
			} else if (cause instanceof JAXBException) {
				// A JAXB failure wrapped in a repository exception is treated like a direct
				// JAXBException, 400 with no arguments.
				messageId = "CALM_OSLC_INVALID_XML_ERROR"; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_BAD_REQUEST;
			} else {
				messageId = "CALM_OSLC_SERVER_ERROR"; //$NON-NLS-1$
				returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
				variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
			}
		} catch (JAXBException j) {
			throwable = j;
			messageId = "CALM_OSLC_INVALID_XML_ERROR"; //$NON-NLS-1$
			returnCode = HttpServletResponse.SC_BAD_REQUEST;
		} catch (Throwable t) {
			// Any other failure, including runtime exceptions, becomes a 500 with the method, URL
			// and status in the message.
			throwable = t;
			messageId = "CALM_OSLC_SERVER_ERROR"; //$NON-NLS-1$
			returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			variables = new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode };
		}

		// Handlers that already streamed a body keep their committed status; otherwise the chosen
		// code is set here.
		if (!response.isCommitted()) {
			response.setStatus(returnCode);
		}

		if (messageId != null) {
			// Client-side codes below 500 are logged at info level, server errors at error level,
			// both with the same message id and arguments.
			if (returnCode < 500) {
				LogUtils.info(AbstractOslcService.class.getPackage().getName(), throwable, messageId, variables);
			} else {
				LogUtils.error(AbstractOslcService.class.getPackage().getName(), throwable, messageId, variables);
			}

			try {
				// The user-facing message is resolved in the client's locale, while the error
				// document records the nearest supported locale from OslcUtils.
				ILogger logger = RlmLogger.getLogger(AbstractOslcService.class.getPackage().getName());
				Locale clientLocale = request.getLocale();
				String message = logger.getMessage(messageId, clientLocale, variables);
				com.ibm.rqm.oslc.xml.oslc.Error error = oslcObjectFactory.createError();
				error.setStatusCode(returnCode);
				error.setClientLocale(OslcUtils.getSupportedLocale(clientLocale));
				error.setMessage(message);

				// details
				Matcher messageCatalogIdMatcher = CALM_MESSAGE_CATALOG_ID_PATTERN.matcher(message);
				// Only messages containing a catalog id get extended error details; group 1 of the
				// pattern is that id, which names the help topic.
				if (messageCatalogIdMatcher.matches()) {
					String rootServicesDocumentUri = NLS.bind("{0}/rootservices", //$NON-NLS-1$
							publicRepositoryUrl.trim().split("/$")[0]); //$NON-NLS-1$
					String informationCenterRootUri = RootServicesUtil.instance(rootServicesDocumentUri)
							.getInfoCenterRoot();
					if (informationCenterRootUri != null) {
						MoreInfo moreInfo = oslcObjectFactory.createMoreInfo();
						// The help topic URL joins the info-center root, without its trailing
						// slash, with the catalog id plus ".html".
						moreInfo.setResource(NLS.bind("{0}/topic/com.ibm.messages.CLMic/{1}.html", //$NON-NLS-1$
								new String[] { informationCenterRootUri.trim().split("/$")[0], //$NON-NLS-1$
										messageCatalogIdMatcher.group(1) }));

						ExtendedError extendedError = oslcObjectFactory.createExtendedError();
						extendedError.setMoreInfo(moreInfo);
						// The user-action text is looked up under messageId + ".useraction"; rel
						// is set to alternate only when the returned text does not contain that
						// key string.
						String userActionMessageId = messageId.concat(".").concat("useraction"); //$NON-NLS-1$ //$NON-NLS-2$
						if (!logger.getMessage(userActionMessageId, new Object[0]).contains(userActionMessageId)) {
							extendedError.setRel("alternate"); //$NON-NLS-1$
						}

						ExtendedErrorLC extendedErrorLC = oslcObjectFactory.createExtendedErrorLC();
						extendedErrorLC.setExtendedError(extendedError);

						error.setExtendedError(extendedErrorLC);
					}
				}

				RDF rdf = rdfObjectFactory.createRDF();
				// The error is wrapped in an RDF root just like successful responses, so clients
				// parse both the same way.
				rdf.getTypedNode().add(oslcObjectFactory.createError(error));

				if (!response.isCommitted()) {
					// Discards any partly buffered handler output so the error document is not
					// appended to it; once committed the buffer can no longer be reset.
					response.resetBuffer();
				}

				// The XML declaration and stylesheet instruction are written by hand, and the RDF
				// is then marshalled as a fragment so that no second declaration follows them.
				Writer resout = getUTF8Writer(response);
				resout.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"); //$NON-NLS-1$
				resout.write("<?xml-stylesheet type=\"text/xsl\" href=\""); //$NON-NLS-1$
				resout.write(getPublicRepositoryURL());
				resout.write("web/com.ibm.rqm.oslc.web/ui/internal/style/ErrorStyle.xsl\"?>\n"); //$NON-NLS-1$

				marshal(rdf, resout, Boolean.TRUE);
			} catch (Exception e) {
				// Any failure while building the error document is rethrown as IOException with
				// only the localized message, which leaves the method.
				throw new IOException(e.getLocalizedMessage());
			}
		}

		try {
			// The stream is flushed and closed for every outcome; an IOException here means the
			// client is gone and is ignored.
			response.getOutputStream().flush();
			response.getOutputStream().close();
			response.flushBuffer();
		} catch (IOException e) {
			// Nothing to do. Response is gone.
		}
	}

	private int handleAccessControlRequest(final IOslcServiceUri uri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		if ("GET".equals(request.getMethod())) { //$NON-NLS-1$
			String mediaType = request.getHeader("Accept"); //$NON-NLS-1$

			if ((mediaType == null) || mediaType.contains("*/*") || mediaType.contains("text/plain")) //$NON-NLS-1$ //$NON-NLS-2$
			{
				returnCode = HttpServletResponse.SC_OK;

				response.setContentType("text/plain"); //$NON-NLS-1$

				String responseText = null;

				try {
					// The permission check runs here because handleOslcRequest skipped it for this
					// request type; the three listed denial exceptions become "false", while any
					// other failure propagates to handleOslcRequest.
					checkProcessAreaPermissions(uri, request.getMethod());

					responseText = Boolean.TRUE.toString();
				} catch (PermissionNotGrantedException e) {
					responseText = Boolean.FALSE.toString();
				} catch (PermissionDeniedException e) {
					responseText = Boolean.FALSE.toString();
				} catch (LicenseNotGrantedException e) {
					responseText = Boolean.FALSE.toString();
				}

				// Lets the client cache the answer privately for acpCacheMaxAge seconds, e.g.
				// "max-age=600, private" with the default value.
				response.setHeader("Cache-Control", //$NON-NLS-1$
						new StringBuilder("max-age=").append(acpCacheMaxAge).append(", private").toString()); //$NON-NLS-1$ //$NON-NLS-2$

				// The body is "true" or "false", so the length is 4 or 5 bytes; content length and
				// buffer size are set to match before writing.
				int responseLength = responseText.getBytes().length;

				response.setContentLength(responseLength);
				response.setBufferSize(responseLength);

				response.setStatus(returnCode);
				response.getOutputStream().write(responseText.getBytes());
			} else {
				returnCode = HttpServletResponse.SC_NOT_ACCEPTABLE;
			}
		}

		return returnCode;
	}

	/**
	 * Returns 400 when no lifecycle manager is registered for the item type; otherwise returnShape
	 * writes the manager's resource shape in the format the Accept header asks for.
	 */
	private int handleResourceShapeRequest(final IOslcServiceUri resourceShapeUri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(resourceShapeUri.getItemType());
		if (lifecycleManager != null) {
			returnCode = returnShape(lifecycleManager.getResourceShape(resourceShapeUri), request, response);
		}

		return returnCode;
	}

	/**
	 * Same as the resource-shape handler but with the creation shape from the lifecycle manager.
	 */
	private int handleCreationShapeRequest(final IOslcServiceUri creationShapeUri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(creationShapeUri.getItemType());
		if (lifecycleManager != null) {
			returnCode = returnShape(lifecycleManager.getCreationShape(creationShapeUri), request, response);
		}

		return returnCode;
	}

	/**
	 * Needs both a lifecycle manager and its query support; missing either leaves the result at
	 * 400.
	 */
	private int handleQueryShapeRequest(final IOslcServiceUri queryShapeUri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(queryShapeUri.getItemType());
		if (lifecycleManager != null) {
			IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
			if (querySupport != null) {
				returnCode = returnShape(querySupport.getQueryShape(queryShapeUri), request, response);
			}
		}

		return returnCode;
	}

	/**
	 * Like the query shape handler, but asks query support for the shape of the query resource.
	 */
	private int handleQueryResourceShapeRequest(final IOslcServiceUri queryShapeUri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(queryShapeUri.getItemType());
		if (lifecycleManager != null) {
			IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
			if (querySupport != null) {
				returnCode = returnShape(querySupport.getQueryResourceShape(queryShapeUri), request, response);
			}
		}

		return returnCode;
	}

	/**
	 * A null model gives 400. Otherwise Accept chooses RDF/XML, abbreviated RDF/XML for plain XML,
	 * or Turtle, checked in that order; any other media type gives 406.
	 */
	private int returnShape(Model shapeModel, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		if (shapeModel != null) {
			IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$

			if (acceptHeader.isRdfRequest()) {
				response.setContentType("application/rdf+xml"); //$NON-NLS-1$
				RdfUtils.write(getUTF8Writer(response), shapeModel);
			} else if (acceptHeader.isXmlRequest()) {
				response.setContentType("application/xml"); //$NON-NLS-1$
				RdfUtils.write(getUTF8Writer(response), shapeModel, "RDF/XML-ABBREV"); //$NON-NLS-1$
			} else if (acceptHeader.isTurtleRequest()) {
				response.setContentType("text/turtle"); //$NON-NLS-1$
				RdfUtils.write(getUTF8Writer(response), shapeModel, "TURTLE", false); //$NON-NLS-1$
			} else {
				return HttpServletResponse.SC_NOT_ACCEPTABLE;
			}

			return HttpServletResponse.SC_OK;
		}

		return HttpServletResponse.SC_BAD_REQUEST;
	}

	/**
	 * Needs both a renderer and a lifecycle manager for the item type, otherwise 400. The
	 * manager's renderer properties are added to the URI's property list so the read fetches what
	 * the renderer needs, and the renderer writes HTML and returns the status.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int handleRenderRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response)
			throws OslcLifecycleOperationException, TeamRepositoryException {

		int rc = HttpServletResponse.SC_BAD_REQUEST;

		final IOslcRenderer renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
		IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
		if ((renderer != null) && (manager != null)) {
			String[] properties = manager.getPropertiesForOslcRenderer();
			if ((properties != null) && (properties.length > 0)) {
				// A request that selected its own properties keeps them and gets the renderer's
				// properties appended; with none, a new list is built from the renderer's
				// properties only.
				OslcPropertyList oslcPropertyList = (OslcPropertyList) uri.getPropertyList();
				if ((oslcPropertyList == null) || oslcPropertyList.isEmpty()) {
					oslcPropertyList = new OslcPropertyList();
				}

				for (String property : properties) {
					OslcProperty oslcProperty = new OslcProperty();
					oslcProperty.setPrefixedName(property);
					oslcPropertyList.add(oslcProperty);
				}

				uri.setPropertyList(oslcPropertyList);
			}
			final Object jaxbObject = manager.read(uri, false); // don't want
																// reified
																// statements on
																// the
																// resource
			if (jaxbObject == null) {
				rc = HttpServletResponse.SC_NOT_FOUND;
			} else {
				// Only html renditions are supported
				response.setContentType("text/html"); //$NON-NLS-1$

				// The renderer chooses the status, for example 200 once it has written the
				// rendition; a null read result gives 404 before it is called.
				rc = renderer.render(uri, jaxbObject, response, request.getLocale());
			}
		}

		return rc;
	}

	/**
	 * Implements the verbs on single resources and factories. HEAD returns the current ETag, GET
	 * renders by Accept type, POST creates, PUT updates, DELETE removes and COPY clones; the
	 * method starts at 400, which stays when a branch finds nothing to act on, for example no
	 * lifecycle manager.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int handleResourceRequest(final IOslcServiceUri uri, HttpServletRequest request,
			final HttpServletResponse response) throws OslcLifecycleOperationException, IllegalArgumentException,
			TeamRepositoryException, IOException, JAXBException {
		int rc = HttpServletResponse.SC_BAD_REQUEST;

		IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$
		final String httpMethod = request.getMethod();

		// A version resource names a fixed state, so HEAD is refused with 405; otherwise the
		// manager's current state id yields the ETag, or 404 when there is none.
		if ("HEAD".equals(httpMethod)) { //$NON-NLS-1$
			// Get the stateId by looking up the most recent state
			if (uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE) {
				// HEAD not allowed on version resource
				rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
			} else {
				// Lookup current state
				IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
				if (manager != null) {
					UUID stateId = manager.getCurrentStateId(uri);
					if (stateId == null) {
						rc = HttpServletResponse.SC_NOT_FOUND;
					} else {
						rc = HttpServletResponse.SC_OK;

						// The compound ETag that the client sees includes the
						// mapping document's state. If the mapping document has
						// changed,
						// the compound ETag will be different, and therefore
						// the client must reload the resource rather than
						// relying
						// on a cached rewritten response.

						IJPIMappingService mappingService = getService(IJPIMappingService.class);
						// The ETag combines the mapping document state with the item state, so it
						// is the same compound form that If-Match is checked against in
						// handleOslcRequest.
						response.setHeader("ETag", //$NON-NLS-1$
								URLRewriterUtils.getCompoundETag(mappingService, stateId.getUuidValue()));
					}
				}
			}
		} else if ("GET".equals(httpMethod)) { //$NON-NLS-1$
			// A browser asking for HTML is redirected to the item's web location, carrying the
			// active and global configuration parameters.
			if (acceptHeader.isHtmlRequest()) {
				IItemType itemType = uri.getItemType();
				UUID itemId = uri.getItemId();

				// A null state id gives a handle to the item itself rather than to one version of
				// it.
				IItemHandle itemHandle = itemType.createItemHandle(itemId, null);

				rc = HttpServletResponse.SC_FOUND;

				String itemHandleUrl = createConfigAwareItemHandleUri(itemHandle, uri);
				response.sendRedirect(itemHandleUrl);
			} else if (acceptHeader.isCompactRendering()) {
				// Compact rendering needs a renderer for the item type; without one the status
				// stays 400.
				IOslcRenderer<?> renderer = OslcRendererRegistry.getInstance().getRenderer(uri.getItemType());
				if (renderer != null) {
					Object jaxbObject = renderer.getRenderInfo(uri);
					Compact compact = null;
					if (jaxbObject == null) {
						rc = HttpServletResponse.SC_NOT_FOUND;
						// A null render result is turned into ItemNotFoundException so the central
						// handler writes the 404 error document.
						throw new ItemNotFoundException(uri.toString());
					} else {
						// A CompactRendering is copied field by field into a Compact; a Compact is
						// used as it is; any other type is rejected.
						if (jaxbObject.getClass().equals(CompactRendering.class)) {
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
							// Preview sizes are numbers in the rendering and become CSS pixel
							// strings, e.g. a preferred width of 400 gives "400px".
							preview.setHintWidth(compactRendering.getSmallPreview().getPreferredWidth() + "px"); //$NON-NLS-1$
							preview.setHintHeight(compactRendering.getSmallPreview().getPreferredHeight() + "px"); //$NON-NLS-1$
							preview.setInitialHeight(compactRendering.getSmallPreview().getInitialHeight() + "px"); //$NON-NLS-1$

							smallPreview.setPreview(preview);
							compact.setSmallPreview(smallPreview);

							LargePreview largePreview = oslcObjectFactory.createLargePreview();
							preview = oslcObjectFactory.createPreview();
							Document largeDocument = oslcObjectFactory.createDocument();
							largeDocument.setResource(compactRendering.getLargePreview().getResource());
							preview.setDocument(largeDocument);
							preview.setHintWidth(compactRendering.getLargePreview().getPreferredWidth() + "px"); //$NON-NLS-1$
							preview.setHintHeight(compactRendering.getLargePreview().getPreferredHeight() + "px"); //$NON-NLS-1$
							preview.setInitialHeight(compactRendering.getLargePreview().getInitialHeight() + "px"); //$NON-NLS-1$

							largePreview.setPreview(preview);
							compact.setLargePreview(largePreview);
						} else if (jaxbObject.getClass().equals(Compact.class)) {
							compact = (Compact) jaxbObject;
						} else {
							throw new TeamRepositoryException(
									"compact preview info returned by renderer has an unexpected type: " //$NON-NLS-1$
											+ jaxbObject.getClass().getName());
						}

						// In PLE projects the icon and preview links get the local configuration
						// parameter added before the compact is written.
						setCompactResourceConfigAware(compact, uri.getProjectAreaHandle());

						RDF rdf = rdfObjectFactory.createRDF();
						JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createCompact(compact);
						rdf.getTypedNode().add(wrappedElement);

						// Compact responses use the dedicated OSLC compact media type whatever the
						// Accept header listed.
						response.setContentType("application/x-oslc-compact+xml"); //$NON-NLS-1$

						// Marshal as a full document, not as a fragment
						marshal(rdf, getUTF8Writer(response), Boolean.FALSE);

						rc = HttpServletResponse.SC_OK;
					}
				}
			} else if (acceptHeader.isOslcResource()) {
				IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
				if (manager != null) {
					String userAgentHeader = request.getHeader("User-Agent"); //$NON-NLS-1$
					// Reified statements are left out when the User-Agent is exactly "LQE/1.0" or
					// "LDX/1.0", compared without case, and included for any other client.
					boolean includeReifications = !"LQE/1.0".equalsIgnoreCase(userAgentHeader) //$NON-NLS-1$
							&& !"LDX/1.0".equalsIgnoreCase(userAgentHeader); //$NON-NLS-1$

					// For the "LDX/1.0" agent with no requested properties or select, the
					// manager's LDX property list becomes the default; an empty or null list
					// leaves the URI unchanged.
					if ("LDX/1.0".equalsIgnoreCase(userAgentHeader) //$NON-NLS-1$
							&& ((uri.getPropertyList() == null) || uri.getPropertyList().isEmpty())
							&& ((uri.getSelect() == null) || uri.getSelect().isEmpty())) {
						IOslcPropertyList propertyList = manager.getLdxPropertyList();

						if ((propertyList != null) && !propertyList.isEmpty()) {
							uri.setPropertyList(propertyList);
						}
					}

					// A partial-properties request with no explicit selection falls back to the
					// manager's partial property list in the same way.
					if (uri.isPartialProperties()
							&& ((uri.getPropertyList() == null) || uri.getPropertyList().isEmpty())
							&& ((uri.getSelect() == null) || uri.getSelect().isEmpty())) {
						IOslcPropertyList propertyList = manager.getPartialPropertyList();

						if ((propertyList != null) && !propertyList.isEmpty()) {
							uri.setPropertyList(propertyList);
						}
					}

					// The returned object must be a Jena Resource; its whole model is serialized
					// below, not just this resource's statements.
					Resource resource = (Resource) manager.read(uri, includeReifications);

					IJPIMappingService mappingSvc = null;
					UUID stateId = uri.getStateId();
					// The ETag is only added when the URI carries a state id, whether it came from
					// If-Match or was set during the read.
					if (stateId != null) {
						mappingSvc = getService(IJPIMappingService.class);
						response.addHeader("ETag", //$NON-NLS-1$
								URLRewriterUtils.getCompoundETag(mappingSvc, stateId.getUuidValue()));
					}

					final long startW = System.currentTimeMillis();
					// Same format choice as returnShape: RDF/XML, abbreviated RDF/XML for plain
					// XML, or Turtle, otherwise 406; write time goes to PerfLog.
					if (acceptHeader.isRdfRequest()) {
						response.setContentType("application/rdf+xml"); //$NON-NLS-1$
						RdfUtils.write(getUTF8Writer(response), (Model) resource.getModel());
						rc = HttpServletResponse.SC_OK;
					} else if (acceptHeader.isXmlRequest()) {
						response.setContentType("application/xml"); //$NON-NLS-1$
						RdfUtils.write(getUTF8Writer(response), (Model) resource.getModel(), "RDF/XML-ABBREV"); //$NON-NLS-1$
						rc = HttpServletResponse.SC_OK;
					} else if (acceptHeader.isTurtleRequest()) {
						response.setContentType("text/turtle"); //$NON-NLS-1$
						RdfUtils.write(getUTF8Writer(response), (Model) resource.getModel(), "TURTLE", false); //$NON-NLS-1$
						rc = HttpServletResponse.SC_OK;
					} else {
						rc = HttpServletResponse.SC_NOT_ACCEPTABLE;
					}
					if (PerfLog.isOslcEnabled()) {
						PerfLog.log_oslc(uri.getItemType().getName(),
								"AbstractOslcService.handleResourceRequest_writeReadedContent", //$NON-NLS-1$
								System.currentTimeMillis() - startW);
					}
				}
			} else {
				rc = HttpServletResponse.SC_NOT_ACCEPTABLE;
			}
		} else if ("POST".equals(httpMethod)) { //$NON-NLS-1$
			String contentType = request.getHeader("Content-Type"); //$NON-NLS-1$

			// POST goes only to a factory URI; an item id or a version URI gives 405, and a body
			// that is neither RDF/XML nor XML gives 415.
			if ((uri.getItemId() != null) || (uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE)) {
				// POST not allowed on single resource (including version
				// resource)
				rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
			} else if ((contentType != null)
					&& (contentType.startsWith("application/rdf+xml") || contentType.startsWith("application/xml"))) { //$NON-NLS-1$ //$NON-NLS-2$
				OslcLifecyleRegistry registry = OslcLifecyleRegistry.getInstance();
				final IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
				QName qname = registry.getQName(uri.getItemType(), getVersion(), getServiceAlias());

				// The body is parsed with the resolved request URL, without query string, as base,
				// so relative subjects resolve to public URLs; a parse failure is turned into
				// JAXBException and answered with 400.
				Model model = ModelFactory.createDefaultModel();
				try {
					model.read(request.getInputStream(), resolveRequestUrl(request, false));
				} catch (JenaException je) {
					throw new JAXBException(je);
				}

				// Scans every rdf:type statement for one whose type matches the QName registered
				// for this item type, version and alias; only the first match is created, and no
				// match leaves the status at 400.
				StmtIterator stmtIter = model.listStatements(null, com.hp.hpl.jena.vocabulary.RDF.type, (RDFNode) null);

				while (stmtIter.hasNext()) {
					final Statement stmt = stmtIter.next();
					Resource targetResource = stmt.getObject().asResource();
					if (qname.getNamespaceURI().equals(targetResource.getNameSpace())
							&& qname.getLocalPart().equals(targetResource.getLocalName())) {
						final Resource subjectResource = stmt.getSubject();

						ITransactionService transactionService = getService(ITransactionService.class);
						// Creation runs in a repository transaction through the lifecycle manager,
						// which returns the new resource's URI.
						IOslcServiceUri newResourceUri = (IOslcServiceUri) transactionService.runInTransaction(false,
								new ITransactionRunnable<IOslcServiceUri>() {
									public IOslcServiceUri run() throws TeamRepositoryException {
										return manager.create(uri, subjectResource);
									}
								});

						UUID stateId = newResourceUri.getStateId();
						if (stateId != null) {
							IJPIMappingService mappingService = getService(IJPIMappingService.class);
							response.setHeader("ETag", //$NON-NLS-1$
									URLRewriterUtils.getCompoundETag(mappingService, stateId.getUuidValue()));
						}

						// A successful create answers 201 with the new resource's URI in Location
						// and, when a state id is known, its compound ETag.
						rc = HttpServletResponse.SC_CREATED;
						response.setHeader("Location", newResourceUri.toString()); //$NON-NLS-1$
						break;
					}
				}
			} else {
				// Only the Content-Type prefix is checked, so "application/rdf+xml; charset=UTF-8"
				// is accepted.
				rc = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
			}
		} else if ("PUT".equals(httpMethod)) { //$NON-NLS-1$
			String contentType = request.getHeader("Content-Type"); //$NON-NLS-1$

			if ((contentType != null)
					&& (contentType.startsWith("application/rdf+xml") || contentType.startsWith("application/xml"))) { //$NON-NLS-1$ //$NON-NLS-2$
				// PUT needs an item id on a non-version URI; version URIs and factories get 405.
				if ((uri.getItemId() != null) && (uri.getRequestType() != IOslcServiceUri.RequestType.VERSION_RESOURCE)) {
					OslcLifecyleRegistry registry = OslcLifecyleRegistry.getInstance();
					final IOslcLifecycleManager manager = getLifecycleManager(uri.getItemType());
					QName qname = registry.getQName(uri.getItemType(), getVersion(), getServiceAlias());

					if (manager != null) {
						Model model = ModelFactory.createDefaultModel();
						try {
							String requestUrlStr = request.getRequestURL().toString();
							String resolvedRequestUrlStr = resolveRequestUrl(request, false);
							model.read(request.getInputStream(), resolvedRequestUrlStr);
							// The body was parsed against the resolved URL; when the raw request
							// URL differs, statements still naming the raw URL as subject are
							// moved to the resolved one so the typed subject lookup below finds
							// them.
							if (!requestUrlStr.equals(resolvedRequestUrlStr)) {
								replaceRequestSubjectInModel(model, requestUrlStr, resolvedRequestUrlStr);
							}
						} catch (JenaException je) {
							throw new JAXBException(je);
						}
						StmtIterator stmtIter = model.listStatements(null, com.hp.hpl.jena.vocabulary.RDF.type,
								(RDFNode) null);

						while (stmtIter.hasNext()) {
							final Statement stmt = stmtIter.next();
							Resource targetResource = stmt.getObject().asResource();

							if (qname.getNamespaceURI().equals(targetResource.getNameSpace())
									&& qname.getLocalPart().equals(targetResource.getLocalName())) {
								final Resource subjectResource = stmt.getSubject();

								try {
									// The body's typed subject must name the same resource as the
									// request URI; a mismatch, or a subject URI that cannot be
									// parsed, is refused as a lifecycle operation error, 409.
									if (!manager.isSameResource(uri,
											OslcServiceUri.create(subjectResource.getURI(), getServiceAlias()))) {
										throw new OslcLifecycleOperationException(Messages.getClientString(
												"LifecycleManagerDifferentUpdateResource")); //$NON-NLS-1$
									}
								} catch (OslcServiceUriException e) {
									throw new OslcLifecycleOperationException(Messages.getClientString(
											"LifecycleManagerDifferentUpdateResource")); //$NON-NLS-1$
								}

								IBucketLockService bucketLockService = getService(IBucketLockService.class);

								// Without an If-Match state the update runs under a bucket lock
								// keyed by project area, "oslc." plus the type name, and the item
								// UUID, with retries on lock collision.
								if (uri.getStateId() == null) {
									final UUID originalStateId = manager.getCurrentStateId(uri);

									// x counts attempts from 0 and a success breaks out. After a
									// collision the stale check runs first, then (10 - x) == x is
									// true only at x = 5, so the sixth collision ends the loop
									// with an exception; at most six attempts are made.
									for (int x = 0; 10 > x; x++) {
										try {
											bucketLockService.runInTransactionS(new ITransactionRunnable<Object>() {
												public Object run() throws TeamRepositoryException {
													return manager.update(uri, subjectResource);
												}
											}, uri.getProjectAreaHandle(), "oslc." + uri.getItemType().getName(), //$NON-NLS-1$
													uri.getItemId().getUuidValue());

											// Got transaction lock
											break;
										} catch (BucketLockCollisionException e) {
											// Didn't get lock so retry. But we
											// wanted to check for the stale
											// state identifier first
											uri.setStateId(null);
											// The state id is cleared so getCurrentStateId reads
											// the latest state; if it moved since the first
											// attempt, another writer won and the client gets 412
											// through StaleDataException.
											if (!originalStateId.equals(manager.getCurrentStateId(uri))) {
												throw new StaleDataException(e);
											}

											// Give up
											if ((10 - x) == x) {
												// Raised once the retry limit is reached; this
												// TeamRepositoryException has no recognised cause,
												// so it is answered with 500.
												throw new TeamRepositoryException(
														"Exceeded BucketLockService retry threshold", e); //$NON-NLS-1$
											}
										}
									}
								} else {
									// With a state id from If-Match the update runs directly, and
									// checking that state is left to the lifecycle manager.
									manager.update(uri, subjectResource);
								}

								// The state id on the URI after the update, when present, becomes
								// the response ETag.
								UUID stateId = uri.getStateId();
								if (stateId != null) {
									IJPIMappingService mappingService = getService(IJPIMappingService.class);
									response.setHeader("ETag", //$NON-NLS-1$
											URLRewriterUtils.getCompoundETag(mappingService, stateId.getUuidValue()));
								}

								// A successful update answers 200 with Location set to the request
								// URI; if no typed subject matches, the status stays 400.
								response.setHeader("Location", uri.toString()); //$NON-NLS-1$
								rc = HttpServletResponse.SC_OK;
								break;
							}
						}
					}
				} else {
					// PUT needs a single, non-version resource
					rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
				}
			} else {
				rc = HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE;
			}
		} else if ("DELETE".equals(httpMethod)) { //$NON-NLS-1$
			IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
			// DELETE needs a single non-version resource, otherwise 405; with no lifecycle manager
			// the status stays 400.
			if ((uri.getItemId() == null) || (uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE)) {
				// DELETE needs a single, non-version resource
				rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
			} else if (manager != null) {
				manager.delete(uri);
				rc = HttpServletResponse.SC_OK;
			}
		} else if ("COPY".equals(httpMethod)) { //$NON-NLS-1$
			if ((uri.getItemId() == null) || (uri.getRequestType() == IOslcServiceUri.RequestType.VERSION_RESOURCE)) {
				// COPY needs a single, non-version resource
				rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;
			} else {
				final IOslcLifecycleManager<?> manager = getLifecycleManager(uri.getItemType());
				if (manager != null) {
					// The copy options header is passed through unparsed to the lifecycle manager.
					final String copyOptions = request.getHeader("X-com-ibm-rqm-copy-options"); //$NON-NLS-1$

					ITransactionService transactionService = getService(ITransactionService.class);
					try {
						IOslcServiceUri newResourceUri = (IOslcServiceUri) transactionService.runInTransaction(false,
								new ITransactionRunnable<IOslcServiceUri>() {
									public IOslcServiceUri run() throws TeamRepositoryException {
										return manager.copy(uri, copyOptions);
									}
								});

						rc = HttpServletResponse.SC_CREATED;
						response.setHeader("Location", newResourceUri.toString()); //$NON-NLS-1$

					} catch (UnsupportedOperationException e) {
						// A manager that does not support copying throws
						// UnsupportedOperationException, answered with 405 instead of a server
						// error.
						rc = HttpServletResponse.SC_METHOD_NOT_ALLOWED;

					}
				}
			}
		}

		return rc;
	}

	/**
	 * Only GET and POST run a query; other verbs and a missing lifecycle manager keep 400, and no
	 * collection, for example when the manager has no query support, gives 406.
	 */
	private int handleQueryRequest(IOslcServiceUri uri, HttpServletRequest request, HttpServletResponse response)
			throws TeamRepositoryException, IOException {
		int returnCode = HttpServletResponse.SC_BAD_REQUEST;
		String requestMethod = request.getMethod();
		if (("GET".equals(requestMethod)) || ("POST".equals(requestMethod))) { //$NON-NLS-1$ //$NON-NLS-2$

			int pageSize = uri.getQueryPageSize();
			int pageNumber = uri.getQueryPageNumber();
			// Zero-based offset into the result set, e.g. page 2 with page size 50 starts at item
			// 100.
			int startIndex = pageNumber * pageSize;

			final IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(uri.getItemType());

			if (lifecycleManager != null) {
				IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$
				IOslcCollection collection = null;

				// Without a query token the query runs fresh; with one, the page is fetched from
				// the result the server already holds for that token.
				UUID queryToken = uri.getQueryToken();
				if (queryToken == null) {
					IOslcQuerySupport querySupport = lifecycleManager.getQuerySupport();
					if (querySupport != null) {
						// Check if PLE setting is enabled
						ISettingsService settingSvc = getService(ISettingsService.class);
						// The PLE setting is passed to queryItems along with the query and
						// full-text services.
						final boolean isPLEEnabledOnPA = settingSvc.isPLEEnabledInProject(uri.getProjectAreaHandle());
						IOslcQueryPage queryPage = querySupport.queryItems(uri,
								(IQueryService) getService(IQueryService.class),
								(IFullTextRestService) getService(IFullTextRestService.class), isPLEEnabledOnPA);
						// When results span several pages and the client did not ask for paging,
						// the client is redirected to the first page of the stored result,
						// identified by its token, page size and page number.
						if (queryPage.isPagingSupported() && queryPage.hasNext() && !uri.isQueryPaging()) {
							StringBuffer redirectUrl = new StringBuffer(UriUtils.getQueryBaseUri(uri.toString()));
							redirectUrl.append('?');
							redirectUrl.append("oslc.paging"); //$NON-NLS-1$
							redirectUrl.append("=true&"); //$NON-NLS-1$
							redirectUrl.append("rqm_qm.queryToken"); //$NON-NLS-1$
							redirectUrl.append('=');
							redirectUrl.append(queryPage.getToken().getUuidValue());
							redirectUrl.append('&');
							redirectUrl.append("oslc.pageSize"); //$NON-NLS-1$
							redirectUrl.append('=');
							redirectUrl.append(pageSize);
							redirectUrl.append('&');
							redirectUrl.append("rqm_qm.pageNum"); //$NON-NLS-1$
							redirectUrl.append('=');
							redirectUrl.append(pageNumber);

							response.sendRedirect(redirectUrl.toString());
							return HttpServletResponse.SC_FOUND;
						}

						// Scores come from the fresh query and are passed to the collection; pages
						// fetched by token get an empty score map instead.
						Map<UUID, Integer> scores = querySupport.getScores(queryPage);
						// Page 0 is built directly from the fresh query page; later page numbers
						// are fetched from the query service by token and offset.
						if (pageNumber == 0) {
							collection = ((IOslcCollectionService) getService(IOslcCollectionService.class))
									.newCollection(acceptHeader, uri, queryPage, scores, this);
						} else {
							try {
								// Fetch resolved page by calling queryService
								IQueryPage fetchedQueryPage = ((IQueryService) getService(IQueryService.class))
										.fetchPage(queryPage.getToken(), startIndex, pageSize);
								if (fetchedQueryPage instanceof IItemQueryPage) {
									collection = ((IOslcCollectionService) getService(IOslcCollectionService.class))
											.newCollection(acceptHeader, uri,
													new OslcQueryPage((IItemQueryPage) fetchedQueryPage), scores,
													this);
								} else {
									throw new OslcQueryException("unsupported query page : " + fetchedQueryPage); //$NON-NLS-1$
								}
							} catch (IndexOutOfBoundsException e) {
								// An offset past the end of the result is turned into
								// OslcQueryException and answered with 400.
								throw new OslcQueryException("unsupported query page number : " + pageNumber); //$NON-NLS-1$
							}
						}
					}
				} else {
					// Handle fetch resolved page by calling queryService
					try {
						// The stored result must be an item query page, so it can be wrapped in
						// OslcQueryPage for the collection service.
						IQueryPage fetchedQueryPage = ((IQueryService) getService(IQueryService.class))
								.fetchPage(queryToken, startIndex, pageSize);
						if (fetchedQueryPage instanceof IItemQueryPage) {
							IOslcQueryPage oslcQueryPage = new OslcQueryPage((IItemQueryPage) fetchedQueryPage);
							Map<UUID, Integer> scores = Collections.emptyMap();
							collection = ((IOslcCollectionService) getService(IOslcCollectionService.class))
									.newCollection(acceptHeader, uri, oslcQueryPage, scores, this);
						} else {
							throw new OslcQueryException("unsupported query page : " + fetchedQueryPage); //$NON-NLS-1$
						}
					} catch (IndexOutOfBoundsException e) {
						throw new OslcQueryException("unsupported query page number : " + pageNumber); //$NON-NLS-1$
					}
				}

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
	 * Builds the service provider document for one project area: publisher, details, consumer
	 * registry, PLE flags and prefix definitions, then one service listing a creation factory,
	 * query capability, dialogs and filters for every published lifecycle manager of this alias
	 * and version.
	 */
	private int handleServiceProviderRequest(final IOslcServiceUri uri, final HttpServletRequest request,
			final HttpServletResponse response) throws TeamRepositoryException, IOException, JAXBException {
		final String publicRepositoryUrl = getPublicRepositoryURL();
		final String serviceUrl = publicRepositoryUrl.concat(getServiceAlias());
		final IProjectAreaHandle projectAreaHandle = uri.getProjectAreaHandle();
		String projectName = null;
		IDescription projectDesc = null;
		IProjectArea projectArea = null;

		try {
			// Check the user's permissions to see if the user has enough
			// privileges to get information from the project area
			// that is being requested in this service document URL.
			projectArea = (IProjectArea) RepositoryUtils
					.fetchItem((IRepositoryItemService) getService(IRepositoryItemService.class), projectAreaHandle, null);

			// When the fetch is denied, projectArea, projectName and projectDesc stay null; the
			// document is still produced with a null title and without description or default
			// configuration.
			projectName = projectArea.getName();
			projectDesc = projectArea.getDescription();
		} catch (PermissionDeniedException pde) {
			// The user does not have enough privileges to fetch the project
			// area data. There is nothing really we can do to fix
			// this, so proceed as usual and let the consumer determine whether
			// he can use the
			// OSLC service provider or not.
			getLog().debug(uri.toString(), pde);
		}

		// The project area UUID comes from the URI handle, so it is known even when fetching the
		// project area failed.
		String projectUUID = projectAreaHandle.getItemId().getUuidValue();

		ServiceProvider serviceProvider = oslcObjectFactory.createServiceProvider();
		serviceProvider.setAbout(resolveRequestUrl(request, false));
		serviceProvider.setTitle(createTitle(projectName));

		// Set the description
		if (projectDesc != null) {
			String summary = projectDesc.getSummary();
			serviceProvider.setDescription(createDescription(summary)); // Plain
																		// text
		}

		Publisher dcPublisher = dcObjectFactory.createPublisher();
		serviceProvider.setPublisher(dcPublisher);

		String publisherName = com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_15"); //$NON-NLS-1$

		com.ibm.rqm.oslc.xml.oslc.Publisher publisher = oslcObjectFactory.createPublisher();
		publisher.setTitle(createTitle(publisherName));
		Icon icon = oslcObjectFactory.createIcon();
		icon.setResource(new StringBuilder(String.valueOf(publicRepositoryUrl))
				.append("web/com.ibm.rqm.planning.web/RQM.ico") //$NON-NLS-1$
				.toString());
		publisher.setIcon(icon);
		publisher.setIdentifier(createIdentifier(publicRepositoryUrl));

		IServerInfoRestService serverInfoService = getService(IServerInfoRestService.class);
		String[] rqmVersions = serverInfoService.getRQMVersions();

		// The first entry of getRQMVersions is used as the publisher label unless it is the
		// "UNKNOWN" marker.
		if (!rqmVersions[0].equals("UNKNOWN")) //$NON-NLS-1$
			publisher.setLabel(rqmVersions[0]);

		dcPublisher.setPublisher(publisher);

		StringBuilder sb = new StringBuilder();
		sb.append(publicRepositoryUrl);
		sb.append("process/project-areas/"); //$NON-NLS-1$
		sb.append(projectUUID);

		// Details points to the project area's process resource; the consumer registry below is
		// the same URL plus "/links".
		Details details = oslcObjectFactory.createDetails();
		details.setResource(sb.toString());
		serviceProvider.getDetails().add(details);

		ConsumerRegistry consumerRegistry = processObjectFactory.createConsumerRegistry();
		sb = new StringBuilder();
		sb.append(publicRepositoryUrl);
		sb.append("process/project-areas/"); //$NON-NLS-1$
		sb.append(projectUUID);
		sb.append("/links"); //$NON-NLS-1$
		consumerRegistry.setResource(sb.toString());
		serviceProvider.setConsumerRegistry(consumerRegistry);

		// Provide Global Configuration Aware Reource and LQE PLE
		// information.
		// Add Configuration Aware and PLE aware info
		ISettingsService settingsService = getService(ISettingsService.class);
		// One PLE setting drives all three flags, so global configuration support and both
		// link-index capabilities are advertised together.
		boolean isPLEEnabled = settingsService.isPLEEnabledInProject(projectAreaHandle);
		serviceProvider.setGlobalConfigurationAware(isPLEEnabled ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$
		serviceProvider.setSupportContributionsToLinkIndexProvider(isPLEEnabled);
		serviceProvider.setSupportLinkDiscoveryViaLinkIndexProvider(isPLEEnabled);

		// Each provider namespace gets a prefix definition using the prefix chosen by
		// prefixMapper, so clients can expand the prefixed names this provider uses.
		for (String namespaceURI : OslcNamespacePrefixMapper.PROVIDER_NAMESPACE_URIS) {
			String prefix = prefixMapper.getPreferredPrefix(namespaceURI, "", true); //$NON-NLS-1$

			PrefixDefinitionLC prefixDefinitionLC = oslcObjectFactory.createPrefixDefinitionLC();
			PrefixDefinition prefixDefinition = oslcObjectFactory.createPrefixDefinition();
			serviceProvider.getPrefixDefinition().add(prefixDefinitionLC);

			prefixDefinition.setPrefix(prefix);

			PrefixBase prefixBase = oslcObjectFactory.createPrefixBase();
			prefixBase.setResource(namespaceURI);
			prefixDefinition.setPrefixBase(prefixBase);

			prefixDefinitionLC.setPrefixDefinition(prefixDefinition);
		}

		ServiceLC serviceLC = oslcObjectFactory.createServiceLC();
		serviceProvider.getService().add(serviceLC);

		Service service = oslcObjectFactory.createService();
		serviceLC.setService(service);

		Domain domain = oslcObjectFactory.createDomain();
		// The domain is the service's OSLC namespace; a sub-domain, when a subclass supplies one,
		// is added as usage.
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
		ICalmFilterService filterService = (ICalmFilterService) getService(ICalmFilterService.class);

		// Only descriptors that are published, match this service's OSLC version and name this
		// alias as their path contribute capabilities.
		for (IOslcLifecycleManagerElementDescriptor descriptor : lifecycleRegistry.getDescriptors()) {
			if (!descriptor.isUnpublished() && getVersion().equals(descriptor.getOslcVersionAttribute())
					&& getServiceAlias().equals(descriptor.getPath())) {
				// Only the first item type a descriptor declares is used for its URIs and dialogs.
				IItemType itemType = (IItemType) descriptor.getItemTypesAttribute().get(0);
				IOslcLifecycleManager<?> manager;
				try {
					manager = (IOslcLifecycleManager<?>) descriptor.getExtensionServiceElementDescriptor()
							.getImplementation();

				} catch (TeamServiceRegistryException e) {
					throw new TeamRepositoryException(e);
				}

				// The resource name derived from the type URI is the argument of the localized
				// factory and query capability titles.
				String resourceTypeURI = manager.getResourceType();
				String resourceName = UriUtils.getResourceName(resourceTypeURI);

				ResourceShapeLC resourceShapeLC = oslcObjectFactory.createResourceShapeLC();
				// The creation shape, creation and query base URIs use the same patterns the URI
				// builders produce, so each link points back to a handler of this class.
				resourceShapeLC.setResource(NLS.bind("{0}/contexts/{1}/shape/creation/{2}.{3}", //$NON-NLS-1$
						new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

				CreationFactoryLC creationFactoryLC = oslcObjectFactory.createCreationFactoryLC();
				CreationFactory creationFactory = oslcObjectFactory.createCreationFactory();
				creationFactoryLC.setCreationFactory(creationFactory);
				service.getCreationFactory().add(creationFactoryLC);

				String defaultCreationFactoryTitle = Messages.getClientString(
						"OslcService_Default_Creation_Factory", new Object[] { resourceName }); //$NON-NLS-1$
				creationFactory.setTitle(createTitle(defaultCreationFactoryTitle));

				Creation creation = oslcObjectFactory.createCreation();
				creation.setResource(NLS.bind("{0}/contexts/{1}/resources/{2}.{3}", //$NON-NLS-1$
						new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

				creationFactory.setCreation(creation);
				creationFactory.getResourceShape().add(resourceShapeLC);

				ResourceType resourceType = oslcObjectFactory.createResourceType();
				resourceType.setResource(resourceTypeURI);
				creationFactory.getResourceType().add(resourceType);

				QueryBase queryBase = oslcObjectFactory.createQueryBase();
				queryBase.setResource(NLS.bind("{0}/contexts/{1}/resources/{2}.{3}", //$NON-NLS-1$
						new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

				ResourceShapeLC queryShape = oslcObjectFactory.createResourceShapeLC();
				queryShape.setResource(NLS.bind("{0}/contexts/{1}/shape/query/{2}.{3}", //$NON-NLS-1$
						new String[] { serviceUrl, projectUUID, itemType.getNamespaceURI(), itemType.getName() }));

				ResourceType queryResourceType = oslcObjectFactory.createResourceType();
				// The query's resource type is the resource type URI with "Query" appended.
				queryResourceType.setResource(NLS.bind("{0}Query", resourceTypeURI)); //$NON-NLS-1$

				QueryCapability queryCapability = oslcObjectFactory.createQueryCapability();
				queryCapability.setTitle(createTitle(Messages.getClientString(
						"OslcService_Default_Query_Capability", new Object[] { resourceName }))); //$NON-NLS-1$
				queryCapability.setQueryBase(queryBase);
				queryCapability.setResourceShape(queryShape);
				queryCapability.getResourceType().add(queryResourceType);

				QueryCapabilityLC queryCapabilityLC = oslcObjectFactory.createQueryCapabilityLC();
				queryCapabilityLC.setQueryCapability(queryCapability);
				service.getQueryCapability().add(queryCapabilityLC);

				// Register selection dialog
				IConfigurationHandle defaultConfiguration = getDefaultConfigurationContext(projectArea);
				// Dialogs are set up against the project's default configuration and the PLE flag;
				// a failure only drops that dialog and is logged at trace level.
				try {
					Dialog dialog = dialogRegistry.getDialog(getServiceAlias(), itemType,
							IOslcDialogElementDescriptor.DialogAction.SELECT, publicRepositoryUrl, projectUUID,
							defaultConfiguration, isPLEEnabled, isOlscDialogDebug);
					dialog.getResourceType().add(resourceType);

					SelectionDialog selectionDialog = oslcObjectFactory.createSelectionDialog();
					selectionDialog.setDialog(dialog);
					service.getSelectionDialog().add(selectionDialog);
				} catch (Exception e) {
					getLog().trace("Could not create selection dialog", e); //$NON-NLS-1$
				}

				// Register creation dialog
				try {
					Dialog dialog = dialogRegistry.getDialog(getServiceAlias(), itemType,
							IOslcDialogElementDescriptor.DialogAction.CREATE, publicRepositoryUrl, projectUUID,
							defaultConfiguration, isPLEEnabled, isOlscDialogDebug);
					dialog.getResourceType().add(resourceType);

					CreationDialog creationDialog = oslcObjectFactory.createCreationDialog();
					creationDialog.setDialog(dialog);
					service.getCreationDialog().add(creationDialog);
				} catch (Exception e) {
					getLog().trace("Could not create creation dialog", e); //$NON-NLS-1$
				}

				// Each filter id registered for the item type and alias becomes a filter; its
				// usage is the fixed prefix string followed by the filter id, and its base URL
				// comes from the filter service.
				String[] filterIds = filterService.getFilterIdsByItemType(itemType, getServiceAlias());

				for (String filterId : filterIds) {
					Filter filter = calmObjectFactory.createFilter();
					service.getFilter().add(filter);

					FilterUC filterUC = calmObjectFactory.createFilterUC();
					filter.setFilter(filterUC);

					String title = filterService.getFilterTitle(filterId);
					filterUC.setTitle(createTitle(title));

					Usage usage = oslcObjectFactory.createUsage();
					usage.setResource("http://galbenia.net/xmlns/prod/jazz/calm/1.0/".concat(filterId)); //$NON-NLS-1$
					filterUC.setUsage(usage);

					filterUC.setResourceType(resourceType);

					FilterBase filterBase = calmObjectFactory.createFilterBase();
					filterUC.setFilterBase(filterBase);

					String url = filterService.createFilterUrl(filterId, projectArea);
					filterBase.setResource(url);
				}
			}
		}

		OAuthConfigurationLC oauthConfig = createOAuthConfig(publicRepositoryUrl);
		serviceProvider.setOauthConfiguration(oauthConfig);

		RDF rdf = rdfObjectFactory.createRDF();

		JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory.createServiceProvider(serviceProvider);
		rdf.getTypedNode().add(wrappedElement);

		IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$

		// Only an RDF Accept header gets "application/rdf+xml"; any other value gets
		// "application/xml" with the same body.
		if (acceptHeader.isRdfRequest()) {
			response.setContentType("application/rdf+xml"); //$NON-NLS-1$
		} else {
			response.setContentType("application/xml"); //$NON-NLS-1$
		}

		marshal(rdf, getUTF8Writer(response), Boolean.FALSE);

		return HttpServletResponse.SC_OK;
	}

	/**
	 * Gets the default configuration for Quality project area.
	 */
	private IConfigurationHandle getDefaultConfigurationContext(IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		// A null project area, as when fetching it was denied, gives a null configuration handle.
		IConfiguration configuration = null;
		if (projectArea != null) {
			IQualityManagerConfigurationService configurationMgmtSvc = getService(
					IQualityManagerConfigurationService.class);
			configuration = configurationMgmtSvc.getDefaultStream(projectArea, null);
		}
		return configuration;
	}

	// The service provider catalog has a single service provider for each
	// project area
	private int handleServiceProviderCatalogRequest(final IOslcServiceUri uri, final HttpServletRequest request,
			final HttpServletResponse response) throws JAXBException, TeamRepositoryException, IOException {
		// Builds one catalog listing a service provider entry for every non-archived project area,
		// each pointing at that area's services.xml.
		final String publicRepositoryUrl = getPublicRepositoryURL();

		ServiceProviderCatalog serviceProviderCatalog = oslcObjectFactory.createServiceProviderCatalog();
		serviceProviderCatalog.setAbout(resolveRequestUrl(request, false));

		IServerInfoRestService serverInfoService = getService(IServerInfoRestService.class);
		String[] rqmVersions = serverInfoService.getRQMVersions();

		// When the server version is unknown the description is the plain publisher text;
		// otherwise a text containing the version, trimmed.
		if (rqmVersions[0].equals("UNKNOWN")) //$NON-NLS-1$
			serviceProviderCatalog.setDescription(createDescription(com.ibm.rqm.oslc.Messages
					.getClientString("Integration_OslcService_15"))); //$NON-NLS-1$
		else
			serviceProviderCatalog
					.setDescription(
							createDescription(com.ibm.rqm.oslc.Messages
									.getClientString("Integration_OslcService_16", //$NON-NLS-1$
											new Object[] { rqmVersions[0] })
									.trim()));

		serviceProviderCatalog.setTitle(createTitle(getCatalogTitle()));

		Domain domain = oslcObjectFactory.createDomain();
		domain.setResource(getOslcNamespaceURI());
		serviceProviderCatalog.getDomain().add(domain);

		OAuthConfigurationLC oauthConfig = createOAuthConfig(publicRepositoryUrl);
		serviceProviderCatalog.getOauthConfiguration().add(oauthConfig);

		Publisher dcPublisher = dcObjectFactory.createPublisher();
		serviceProviderCatalog.setPublisher(dcPublisher);

		String publisherName = com.ibm.rqm.oslc.Messages.getClientString("Integration_OslcService_15"); //$NON-NLS-1$
		com.ibm.rqm.oslc.xml.oslc.Publisher publisher = oslcObjectFactory.createPublisher();
		publisher.setTitle(createTitle(publisherName));

		Icon icon = oslcObjectFactory.createIcon();
		icon.setResource(new StringBuilder(String.valueOf(publicRepositoryUrl))
				.append("web/com.ibm.rqm.planning.web/RQM.ico") //$NON-NLS-1$
				.toString());
		publisher.setIcon(icon);
		publisher.setIdentifier(createIdentifier(publicRepositoryUrl));

		if (!rqmVersions[0].equals("UNKNOWN")) //$NON-NLS-1$
			publisher.setLabel(rqmVersions[0]);

		dcPublisher.setPublisher(publisher);

		IQueryService qSvc = (IQueryService) getService(IQueryService.class);
		// The first page holds up to 512 project areas; getAllItemsForPages fetches and collects
		// the rest.
		IItemQueryPage page = qSvc.queryItems(ALL_PROJECT_AREAS_QUERY, IQueryService.EMPTY_PARAMETERS, 512);

		List<IItem> allProjectAreas = getAllItemsForPages(page);

		for (IItem item : allProjectAreas) {
			IProjectArea projectArea = (IProjectArea) item;

			ServiceProviderLC serviceProviderLC = oslcObjectFactory.createServiceProviderLC();
			serviceProviderCatalog.getServiceProvider().add(serviceProviderLC);

			ServiceProvider serviceProvider = oslcObjectFactory.createServiceProvider();
			serviceProviderLC.setServiceProvider(serviceProvider);

			serviceProvider.setAbout(NLS.bind("{0}/contexts/{1}/services.xml", //$NON-NLS-1$
					new String[] { uri.getServiceUrl(), projectArea.getItemId().getUuidValue() }));
			// Each entry's about URI uses the services.xml pattern that getServiceProviderUri
			// builds, based on the catalog URI's service URL.
			serviceProvider.setTitle(createTitle(projectArea.getName()));

			// Set the description
			IDescription projectDesc = projectArea.getDescription();
			if (projectDesc != null) {
				String summary = projectDesc.getSummary();
				serviceProvider.setDescription(createDescription(summary)); // Plain
																			// text
			}

			StringBuilder sb = new StringBuilder();
			sb.append(publicRepositoryUrl);
			sb.append("process/project-areas/"); //$NON-NLS-1$
			sb.append(projectArea.getItemId().getUuidValue());

			Details details = oslcObjectFactory.createDetails();
			details.setResource(sb.toString());
			serviceProvider.getDetails().add(details);

			ConsumerRegistry consumerRegistry = processObjectFactory.createConsumerRegistry();
			sb = new StringBuilder();
			sb.append(publicRepositoryUrl);
			sb.append("process/project-areas/"); //$NON-NLS-1$
			sb.append(projectArea.getItemId().getUuidValue());
			sb.append("/links"); //$NON-NLS-1$
			consumerRegistry.setResource(sb.toString());
			serviceProvider.setConsumerRegistry(consumerRegistry);
		}

		RDF rdf = rdfObjectFactory.createRDF();

		JAXBElement<TypedNodeType> wrappedElement = oslcObjectFactory
				.createServiceProviderCatalog(serviceProviderCatalog);
		rdf.getTypedNode().add(wrappedElement);

		IAcceptHeader acceptHeader = new AcceptHeader(request.getHeader("Accept")); //$NON-NLS-1$

		if (acceptHeader.isRdfRequest()) {
			response.setContentType("application/rdf+xml"); //$NON-NLS-1$
		} else {
			response.setContentType("application/xml"); //$NON-NLS-1$
		}

		marshal(rdf, getUTF8Writer(response), Boolean.FALSE);

		return HttpServletResponse.SC_OK;
	}

	/**
	 * Each call wraps the response's output stream in a new UTF-8 PrintWriter; callers write
	 * through the returned writer, and handleOslcRequest flushes and closes the stream at the end.
	 */
	private Writer getUTF8Writer(HttpServletResponse response) throws IOException {
		OutputStream outputStream = response.getOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF8"); //$NON-NLS-1$
		return new PrintWriter(outputStreamWriter);
	}

	/**
	 * A new marshaller is created per call from the shared JAXB context, with the prefix mapper
	 * and formatted output; asFragment TRUE leaves out the XML declaration. A JAXBException
	 * becomes TeamRepositoryException, which handleOslcRequest maps through its cause to 400.
	 */
	private void marshal(Object jaxbObject, Writer writer, Boolean asFragment)
			throws TeamRepositoryException, IOException {
		try {
			Marshaller marshaller = OslcJAXBContext.getInstance().createMarshaller();
			marshaller.setProperty("com.sun.xml.internal.bind.namespacePrefixMapper", prefixMapper); //$NON-NLS-1$
			marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE); //$NON-NLS-1$
			marshaller.setProperty("jaxb.fragment", asFragment); //$NON-NLS-1$
			marshaller.marshal(jaxbObject, writer);
		} catch (JAXBException e) {
			throw new TeamRepositoryException(e);
		}

	}

	/**
	 * Catalog and service provider requests are not checked. For others, read access to the
	 * project area is asserted; a refusal is still accepted for a reporting user on a reporting
	 * request, or for any caller with TRS permission, and is rethrown otherwise.
	 */
	protected void checkProcessAreaPermissions(IOslcServiceUri uri, String httpMethod) throws TeamRepositoryException,
			com.ibm.rqm.process.deployment.IPermissionService.PermissonNotGrantedException {
		IPermissionService permissionSvc = getService(IPermissionService.class);

		if ((IOslcServiceUri.RequestType.CATALOG != uri.getRequestType())
				&& (IOslcServiceUri.RequestType.SERVICES != uri.getRequestType())) {
			try {
				// A URI without a project area passes null to assertReadAccess.
				String processArea = null;
				if (uri.getProjectAreaHandle() != null) {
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

				if (permissionSvc.hasTrsPermission()) {
					return;
				}

				throw tre;
			}
		}
	}

	/**
	 * True only for HEAD or GET on a resource shape, or on a resource URI with an item id; queries
	 * and writes are never treated as reporting requests.
	 */
	private boolean isReportingRequest(IOslcServiceUri uri, String httpMethod) {
		boolean isReportingRequest = false;
		if (("HEAD".equals(httpMethod)) || ("GET".equals(httpMethod))) { //$NON-NLS-1$ //$NON-NLS-2$
			IOslcServiceUri.RequestType requestType = uri.getRequestType();
			if (IOslcServiceUri.RequestType.RESOURCE_SHAPE == requestType) {
				isReportingRequest = true;
			} else if (IOslcServiceUri.RequestType.RESOURCE == requestType) {
				if (uri.getItemId() != null)
					isReportingRequest = true;
			}
		}
		return isReportingRequest;
	}

	/**
	 * The three builders wrap one string as content of a Dublin Core simple literal element; a
	 * null string is added as it is.
	 */
	private JAXBElement<SimpleLiteral> createTitle(String title) {
		SimpleLiteral titleLiteral = new SimpleLiteral();
		titleLiteral.getContent().add(title);
		return dcObjectFactory.createTitle(titleLiteral);
	}

	private JAXBElement<SimpleLiteral> createIdentifier(String identifier) {
		SimpleLiteral identifierLiteral = new SimpleLiteral();
		identifierLiteral.getContent().add(identifier);
		return dcObjectFactory.createIdentifier(identifierLiteral);
	}

	private JAXBElement<SimpleLiteral> createDescription(String description) {
		SimpleLiteral descriptionLiteral = new SimpleLiteral();
		descriptionLiteral.getContent().add(description);
		return dcObjectFactory.createDescription(descriptionLiteral);
	}

	private OAuthConfigurationLC createOAuthConfig(String publicRepositoryUrl) {
		OAuthConfigurationLC oauthConfigLC = oslcObjectFactory.createOAuthConfigurationLC();
		OAuthConfiguration oauthConfig = oslcObjectFactory.createOAuthConfiguration();
		oauthConfigLC.setOAuthConfiguration(oauthConfig);

		AuthorizationURI authURI = oslcObjectFactory.createAuthorizationURI();
		authURI.setResource(new StringBuilder(String.valueOf(publicRepositoryUrl)).append("oauth-authorize").toString()); //$NON-NLS-1$
		oauthConfig.setAuthorizationURI(authURI);

		OauthAccessTokenURI accessTokeURI = oslcObjectFactory.createOauthAccessTokenURI();
		accessTokeURI.setResource(new StringBuilder(String.valueOf(publicRepositoryUrl)).append("oauth-access-token").toString()); //$NON-NLS-1$
		oauthConfig.setOauthAccessTokenURI(accessTokeURI);

		OauthRequestTokenURI requestTokenURI = oslcObjectFactory.createOauthRequestTokenURI();
		requestTokenURI.setResource(new StringBuilder(String.valueOf(publicRepositoryUrl)).append("oauth-request-token").toString()); //$NON-NLS-1$
		oauthConfig.setOauthRequestTokenURI(requestTokenURI);

		return oauthConfigLC;
	}

	/**
	 * Includes the query string; used for messages and error arguments.
	 */
	private String resolveRequestUrl(HttpServletRequest request) {
		return resolveRequestUrl(request, true);
	}

	/**
	 * Returns the request URL, rewritten to the public port when protocol and host match the
	 * public URL and the two differ only because one URL leaves the port out.
	 */
	private String resolveRequestUrl(HttpServletRequest request, boolean includeQueryString) {
		StringBuffer requestUrl = request.getRequestURL();

		String publicUriPrefix = getPublicRepositoryURL();

		try {
			URL publicURL = new URL(publicUriPrefix);
			URL requestURL = new URL(requestUrl.toString());

			// if same same protocol and host, use the public URL, else use the
			// method request URL
			String publicProtocol = publicURL.getProtocol();
			String requestProtocol = requestURL.getProtocol();
			boolean isSameProtocol = ((publicProtocol == requestProtocol)
					|| ((publicProtocol != null) && publicProtocol.equalsIgnoreCase(requestProtocol)));
			String publicHost = publicURL.getHost();
			String requestHost = requestURL.getHost();
			boolean isSameHost = ((publicHost == requestHost) || ((publicHost != null) && publicHost.equalsIgnoreCase(
					requestHost)));

			if (isSameProtocol && isSameHost) {
				int publicPort = publicURL.getPort();
				int requestPort = requestURL.getPort();

				if ((publicPort != requestPort) && ((publicPort == -1) || (requestPort == -1))) {
					// ports differ because one of them has the default port
					// defined and the other one
					// does not. Use the public port.
					URL equilevantPublicURL = new URL(publicProtocol, publicHost, publicPort, requestURL.getFile());
					requestUrl = new StringBuffer(equilevantPublicURL.toString());
				}
			}
		} catch (MalformedURLException e) {
			// A malformed public or request URL is logged and the raw request URL is used
			// unchanged.
			ILogger logger = RlmLogger.getLogger(AbstractOslcService.class.getPackage().getName());
			logger.error(getClass(), "resolveRequestUrl", e, //$NON-NLS-1$
					"CALM_OSLC_BAD_REQUEST_ERROR", new Object[] { request.getRequestURL().toString() }); //$NON-NLS-1$
		}

		// The query string is appended only when non-empty, after any port rewrite.
		if (includeQueryString) {
			String queryString = request.getQueryString();

			if ((queryString != null) && (queryString.length() > 0)) {
				requestUrl.append('?');
				requestUrl.append(queryString);
			}
		}

		return requestUrl.toString();
	}

	/**
	 * The registry key is the item type together with this service's OSLC version and alias, so
	 * the same type can have different managers per version or alias.
	 */
	public IOslcLifecycleManager<?> getLifecycleManager(IItemType itemType) {
		return OslcLifecyleRegistry.getInstance().getLifecycleManager(itemType,
				getVersion(), getServiceAlias());
	}

	/**
	 * Walks every page of a query result, fetching complete items for each page's handles; the
	 * first page's result size sizes the list, and later pages are requested with no size limit
	 * until hasNext is false.
	 */
	protected List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IQueryService qSvc = getService(IQueryService.class);
		while (true) {
			IItem[] items = RepositoryUtils.fetchItems(rSvc, page.handlesAsArray(), IRepositoryItemService.COMPLETE);
			for (IItem item : items) {
				results.add(item);
			}
			if (page.hasNext() == false) {
				break;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

	/**
	 * Reloads the static cache age and dialog debug flag from the service configuration; as
	 * statics they affect every instance.
	 */
	protected void configurationChanged() {
		super.configurationChanged();
		acpCacheMaxAge = getIntegerConfigProperty("acp.cache.maxage"); //$NON-NLS-1$
		isOlscDialogDebug = getBooleanConfigProperty("oslc.dialog.debug"); //$NON-NLS-1$
	}

	/**
	 * Builds a resources URI with the media type added as the "_mediaType" parameter, for callers
	 * that have no Accept header. The caller's map is copied first so it is not changed.
	 */
	public IOslcServiceUri createRenderUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId,
			String mediaType, Map<String, String[]> renderParams) throws OslcServiceUriException {

		if (projectArea == null) {
			throw new OslcServiceUriException("project area handle cannot be null"); //$NON-NLS-1$
		}

		StringBuffer serviceUrl = new StringBuffer(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		StringBuffer path = new StringBuffer();
		path.append("/contexts/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());
		path.append("/resources/"); //$NON-NLS-1$
		path.append(itemType.getNamespaceURI());
		path.append("."); //$NON-NLS-1$
		path.append(itemType.getName());
		// The trailing slash is appended even without a resource id, so a null id gives a
		// factory-style URI ending in "/".
		path.append("/"); //$NON-NLS-1$

		if (resourceId != null) {
			path.append(resourceId.getUuidValue());
		}

		if (renderParams == null) {
			renderParams = new HashMap<String, String[]>();
		} else {
			renderParams = new HashMap<String, String[]>(renderParams);
		}

		// Put the media type in the extra parameters in case the caller doesn't
		// have an accept header
		renderParams.put("_mediaType", new String[] { mediaType }); //$NON-NLS-1$

		IOslcServiceUri uri = OslcServiceUri.create(serviceUrl.toString(), path.toString(), renderParams);

		return uri;
	}

	/**
	 * Example path: "/contexts/_abc/dialog/SELECT/<namespace>.<type>", which must parse as a
	 * DIALOG request for handleDialogRequest.
	 */
	public IOslcServiceUri createDialogUri(IProjectAreaHandle projectArea,
			IOslcDialogElementDescriptor.DialogAction dialogAction, IItemType itemType) throws OslcServiceUriException {
		StringBuffer serviceUrl = new StringBuffer(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		StringBuffer path = new StringBuffer();
		path.append("/contexts/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());
		path.append("/dialog/"); //$NON-NLS-1$
		path.append(dialogAction.name());
		path.append("/"); //$NON-NLS-1$
		path.append(itemType.getNamespaceURI());
		path.append("."); //$NON-NLS-1$
		path.append(itemType.getName());

		return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
	}

	/**
	 * Path "/contexts/<project area>/resources/<namespace>.<type>/" followed by the resource UUID
	 * when given; a null id gives the factory URI.
	 */
	public IOslcServiceUri createResourceUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId)
			throws OslcServiceUriException {
		if (projectArea == null) {
			throw new OslcServiceUriException("project area handle cannot be null"); //$NON-NLS-1$
		}

		StringBuffer serviceUrl = new StringBuffer(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		StringBuffer path = new StringBuffer();
		path.append("/contexts/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());
		path.append("/resources/"); //$NON-NLS-1$
		path.append(itemType.getNamespaceURI());
		path.append("."); //$NON-NLS-1$
		path.append(itemType.getName());
		path.append("/"); //$NON-NLS-1$
		if (resourceId != null) {
			path.append(resourceId.getUuidValue());
		}

		return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
	}

	/**
	 * Like createResourceUri with "/<state UUID>" added after the resource id, giving the
	 * VERSION_RESOURCE form.
	 */
	public IOslcServiceUri createVersionResourceUri(IProjectAreaHandle projectArea, IItemType itemType, UUID resourceId,
			UUID stateId) throws OslcServiceUriException {
		if (projectArea == null) {
			throw new OslcServiceUriException("project area handle cannot be null"); //$NON-NLS-1$
		}

		StringBuffer serviceUrl = new StringBuffer(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		StringBuffer path = new StringBuffer();
		path.append("/contexts/"); //$NON-NLS-1$
		path.append(projectArea.getItemId().getUuidValue());
		path.append("/resources/"); //$NON-NLS-1$
		path.append(itemType.getNamespaceURI());
		path.append("."); //$NON-NLS-1$
		path.append(itemType.getName());
		path.append("/"); //$NON-NLS-1$
		if (resourceId != null) {
			path.append(resourceId.getUuidValue());
		}
		if (stateId != null) {
			path.append("/"); //$NON-NLS-1$
			path.append(stateId.getUuidValue());
		}
		
		return OslcServiceUri.create(serviceUrl.toString(), path.toString(), null);
	}

	/**
	 * A factory URI is the resources URI with no resource id, so it ends in a slash.
	 */
	public IOslcServiceUri createFactoryUri(IProjectAreaHandle projectArea, IItemType itemType)
			throws OslcServiceUriException {
		return createResourceUri(projectArea, itemType, null);
	}

	/**
	 * Accepts only URIs that start with this service's URL. The rest up to "?" becomes the path
	 * and each "&" separated pair becomes a one-value parameter; a "?" inside the service URL
	 * part, or none at all, makes the whole remainder the path.
	 */
	public IOslcServiceUri createUri(String uri) throws OslcServiceUriException {
		if (uri == null) {
			throw new OslcServiceUriException("provided URI is null"); //$NON-NLS-1$
		}

		StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
		serviceUrl.append(getServiceAlias());

		if (!uri.startsWith(serviceUrl.toString())) {
			throw new OslcServiceUriException("remote URIs are not supported"); //$NON-NLS-1$
		}

		Map<String, String[]> params = new HashMap<String, String[]>();
		String path;
		int paramsStart = uri.indexOf("?"); //$NON-NLS-1$

		if (paramsStart >= serviceUrl.length()) {
			String queryString = null;
			try {
				path = uri.substring(serviceUrl.length(), paramsStart);
				queryString = uri.substring(paramsStart + 1);
				StringTokenizer tokenizer = new StringTokenizer(queryString, "&"); //$NON-NLS-1$
				while (tokenizer.hasMoreTokens()) {
					// For "a=b" the parameter a gets "b"; a pair without "=" fails on parm[1] and
					// is reported as an invalid query string, and in "a=b=c" the third part is
					// dropped.
					final String[] parm = tokenizer.nextToken().split("="); //$NON-NLS-1$
					params.put(parm[0], new String[] { parm[1] });
				}
			} catch (Exception e) {
				throw new OslcServiceUriException("invalid query string: " + queryString, e); //$NON-NLS-1$
			}
		} else {
			path = uri.substring(serviceUrl.length());
		}

		IOslcServiceUri resourceUri = OslcServiceUri.create(serviceUrl.toString(), path, params);

		return resourceUri;
	}

	/**
	 * Re-subjects every statement about the old URL onto the resolved URL. Statements are
	 * collected first and the model is changed only after iterating, so it is not modified while
	 * its iterator is open.
	 */
	private void replaceRequestSubjectInModel(Model model, String oldRequestUrlStr, String resolvedRequestUrlStr) {
		Resource oldReqResource = model.createResource(oldRequestUrlStr);
		StmtIterator stmtIt = model.listStatements(oldReqResource, (Property) null, (RDFNode) null);
		List<Statement> oldList = new ArrayList<Statement>();
		List<Statement> newList = new ArrayList<Statement>();

		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			Property oldPredidate = stmt.getPredicate();
			RDFNode oldObj = stmt.getObject();
			oldList.add(stmt);

			Resource newReqResource = model.createResource(resolvedRequestUrlStr);
			Statement newStmt = model.createStatement(newReqResource, oldPredidate, oldObj);
			newList.add(newStmt);
		}

		// New statements are added before the old ones are removed; statements whose object is the
		// old URL are not rewritten.
		model.add(newList);
		model.remove(oldList);
	}

	/**
	 * Builds the plain web location of the item with no configuration parameters.
	 */
	public String createItemHandleUri(IItemHandle itemHandle) throws TeamRepositoryException {
		return Location.itemLocation(itemHandle, getPublicRepositoryURL()).toAbsoluteUri().toString();
	}

	// Create item uri w/ local config parameters
	private String createConfigAwareItemHandleUri(IItemHandle itemHandle, IOslcServiceUri uri)
			throws TeamRepositoryException {
		// With an active configuration the query is "oslc_config.context=<config UUID>", plus
		// "&oslc.configuration=<encoded global configuration URI>" when one was remembered on the
		// URI; with no configuration the location has no query.
		ITeamServiceContext ctx = getTeamServiceContext();
		IConfiguration config = ctx.getConfiguration();
		String configParamQuery = null;
		if (config != null) {
			configParamQuery = "oslc_config.context"; //$NON-NLS-1$
			configParamQuery += "="; //$NON-NLS-1$
			configParamQuery += config.getItemId().getUuidValue();
			// We need to add global config back to the uri, otherwise, global
			// config context is lost for
			// client.
			String gcContext = uri.getGlobalConfigurationContext();
			if (gcContext != null && !gcContext.isEmpty()) {
				configParamQuery += "&"; //$NON-NLS-1$
				configParamQuery += "oslc.configuration"; //$NON-NLS-1$
				configParamQuery += "="; //$NON-NLS-1$
				configParamQuery += UriUtil.encode(gcContext);
			}
		}
		return Location.itemLocation(itemHandle, getPublicRepositoryURL(), configParamQuery, null).toAbsoluteUri()
				.toString();
	}

	/**
	 * Only in PLE projects: adds the active local configuration's UUID as a query parameter to the
	 * icon and both preview document URLs, so the links open in the same configuration.
	 */
	private void setCompactResourceConfigAware(Compact compact, IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		// Configuration aware and   Local configuration PLE specific Config info if any
		ISettingsService settingsService = getService(ISettingsService.class);
		boolean isPLEEnabled = settingsService.isPLEEnabledInProject(projectAreaHandle);
		if (isPLEEnabled) {
			IConfiguration config = getTeamServiceContext().getConfiguration();
			Icon icon = compact.getIcon();
			if (icon != null) {
				String iconResource = icon.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addLocalConfigurationQueryParam2RequestURI(iconResource, config.getItemId().getUuidValue());
				icon.setResource(configAwareResourceURI.toString());
			}
			// The small and large previews and their preview objects are dereferenced directly, so
			// the compact must carry both; only a null document is skipped.
			Document smallDocument = compact.getSmallPreview().getPreview().getDocument();
			if (smallDocument != null) {
				String smallDocResource = smallDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addLocalConfigurationQueryParam2RequestURI(smallDocResource, config.getItemId().getUuidValue());
				smallDocument.setResource(configAwareResourceURI.toString());
			}
			Document largeDocument = compact.getLargePreview().getPreview().getDocument();
			if (largeDocument != null) {
				String largeDocResource = largeDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addLocalConfigurationQueryParam2RequestURI(largeDocResource, config.getItemId().getUuidValue());
				largeDocument.setResource(configAwareResourceURI.toString());
			}
		}
	}

	/**
	 * Same as setCompactResourceConfigAware but adds the requested global configuration URI
	 * instead of the local configuration id; used on the error path, where the local configuration
	 * may not have resolved.
	 */
	private void setCompactResourceGlobalConfigAware(Compact compact, String gcUriValue,
			IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
		// Configuration aware and Globa Configuration PLE specific
		// Config info if any
		ISettingsService settingsService = getService(ISettingsService.class);
		boolean isPLEEnabled = settingsService.isPLEEnabledInProject(projectAreaHandle);
		if (isPLEEnabled) {
			Icon icon = compact.getIcon();
			if (icon != null) {
				String iconResource = icon.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addGlobalConfigurationQueryParam2RequestURI(iconResource, gcUriValue);
				icon.setResource(configAwareResourceURI.toString());
			}
			Document smallDocument = compact.getSmallPreview().getPreview().getDocument();
			if (smallDocument != null) {
				String smallDocResource = smallDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addGlobalConfigurationQueryParam2RequestURI(smallDocResource, gcUriValue);
				smallDocument.setResource(configAwareResourceURI.toString());
			}
			Document largeDocument = compact.getLargePreview().getPreview().getDocument();
			if (largeDocument != null) {
				String largeDocResource = largeDocument.getResource();
				URI configAwareResourceURI = ConfigurationOSLCUtil
						.addGlobalConfigurationQueryParam2RequestURI(largeDocResource, gcUriValue);
				largeDocument.setResource(configAwareResourceURI.toString());
			}

		}
	}
}
