/*
 * Answers HTTP GET requests for a tracked resource set by building a Jena RDF model and writing it
 * out as RDF/XML. perform_GET checks the caller's TRS permission, reads the TRS version from the
 * "trs" or "trs2" segment of the request URI, parses the rest into an ITrsServiceUri and
 * dispatches on its request type to getTrsModel, getBaseModel or getChangelogModel. Each of these
 * picks a V1 or V2 builder; the pairs differ in vocabulary namespace, in how changes are held (an
 * RDF list for V1, repeated change statements for V2) and in the patch and etag data that only V2
 * adds. Change events are read newest first by descending order number, and each page links to
 * older events through a "previous" URI built from the lowest order it holds. The change log page
 * size is a static field shared by all instances and reset by configurationChanged, while PLE
 * lookups are cached only in maps local to one change list or base page build.
 */
package com.ibm.rqm.oslc.trs.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsBasePage;
import com.ibm.rqm.history.common.ITrsBasePageHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.ITrsService;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.TrsServiceUriException;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the tracked resource set, its base pages and its change logs,
 * for TRS 1.0 and TRS 2.0.
 */
public class TrsService extends TeamRawService implements ITrsService,
	IOslcConstants {
    /**
     * Tracer for entry, exit, trace and message-keyed output; the same message keys also supply
     * the text of the 403 response body.
     */
    private static final ITracer logger = RlmTracer
	    .getTracer("com.ibm.rqm.oslc.service");

    /**
     * Class passed to every tracer call as the logging source.
     */
    private static final Class<TrsService> CLAZZ = TrsService.class;

    // configurable page size for the changelog
    static final String PROPERTY_CHANGELOG_PAGESIZE = "changelog.pagesize";
    /**
     * Maximum number of change events on one change log page, used as the query result limit in
     * getChangelogModel. It is static, so a value set by configurationChanged on any instance
     * applies to all; the TRS document itself uses a fixed limit of 25 instead.
     */
    private static int changelogPageSize = 1000;
    static final int MAX_CHANGELOG_PAGE_SIZE = 10000;

    private static List<IOslcQuerySupport> querySupports = null;

    /**
     * Builds a query for change events whose order is below one long argument, newest first,
     * capped at resultLimit rows. Passing Long.MAX_VALUE returns the latest events; passing an
     * order N returns the page just before N, e.g. N=76 with a limit of 1000 yields up to 1000
     * events with orders 75, 74 and so on.
     */
    private static IItemQuery createChangelogEntriesQuery(int resultLimit) {
	BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;

	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	// Strict less-than, so the event whose order equals the argument is excluded; a "previous"
	// link built from a page's lowest order therefore starts the next page just below it without
	// repeating that event.
	IPredicate predicate = queryModel.order()._lt(query.newLongArg());

	query.filter(predicate);
	query.orderByDsc(queryModel.order());
	query.distinct();
	query.setResultLimit(resultLimit);
	return query;
    }

    /**
     * Builds a data query for auditable links whose name equals one string argument; hasQMLinkData
     * runs it once per link type and only checks whether any row comes back.
     */
    private static IDataQuery createAuditableLinkQueryByLinkType() {
	BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
	IDataQuery query = IDataQuery.FACTORY.newInstance(linksQueryModel);
	IPredicate predicate = linksQueryModel.name()._eq(query.newStringArg());

	query.filter(predicate);
	return query;
    }

    /**
     * Asks the settings service whether PLE is on for one project area; callers go through
     * getProjectAreaIsEnabledFromLocalCache so each project area is looked up once per change list
     * or base page.
     */
    private boolean isPLEEnabledInProject(IProjectAreaHandle projectAreaHandle)
	    throws TeamRepositoryException {
	ISettingsService settingService = (ISettingsService) getService(ISettingsService.class);
	return settingService.isPLEEnabledInProject(projectAreaHandle);
    }

    /**
     * Entry point for a GET. Steps run in order: permission check (403), version detection and
     * parsing of path and parameters (400 on failure), dispatch on request type, then
     * serialization. A TeamRepositoryException while checking permission or building a model
     * yields 500, and a TrsServiceUriException while building yields 400 with its message. Any
     * path that leaves the model null without committing the response ends with 503.
     */
    public void perform_GET(String path, HttpServletRequest request,
	    HttpServletResponse response) throws IOException {
	logger.traceEntry(CLAZZ, "perform_GET");

	long startGet = System.currentTimeMillis();

	// The request dump is built only when tracing is on, since getRequestInfo walks every header
	// and value.
	if (logger.isTraceEnabled()) {
	    logger.trace(CLAZZ, "perform_GET", getRequestInfo(request));
	}

	try {

	    // Without TRS permission, the user id is fetched only to fill the warning and the message;
	    // if that fetch fails the name stays "unknown" and the 403 is still sent.
	    if (!((IPermissionService) getService(IPermissionService.class))
		    .hasTrsPermission()) {
		// permission warning for TRS change event read
		String username = "unknown";
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		try {
		    IContributor contributor = (IContributor) itemSvc
			    .fetchItem(getAuthenticatedContributor(),
				    IRepositoryItemService.COMPLETE);
		    username = contributor.getUserId();
		} catch (TeamRepositoryException e) {
		    logger.error(
			    CLAZZ,
			    "perform_GET",
			    "CALM_OSLC_AUTHENTICATED_CONTRIBUTOR_NOT_FOUND_ERROR",
			    e);
		}
		Object[] variables = new Object[] { username,
			resolveRequestUrl(request) };
		logger.warning(CLAZZ, "perform_GET",
			"CALM_OSLC_TRS_READ_PERMISSION_REQUIRED_ERROR",
			variables);
		String message = logger
			.getMessage(
				"CALM_OSLC_TRS_READ_PERMISSION_REQUIRED_ERROR",
				variables);
		// The 403 carries message text built from the same key and variables as the logged
		// warning.
		response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
		logger.traceExit(CLAZZ, "perform_GET");
		return;
	    }
	} catch (TeamRepositoryException tre) {
	    // problem checking for permissions
	    int returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // 500
	    LogUtils.error("com.ibm.rqm.oslc.service", tre,
		    "CALM_OSLC_SERVER_ERROR", new Object[] {
			    request.getMethod(), resolveRequestUrl(request),
			    returnCode });
	    response.sendError(returnCode);
	    return;
	}

	// Read-only view of the request parameters, handed to TrsServiceUri.create, which reads the
	// page number and other query values from it.
	Map<String, String[]> parameterMap = Collections.unmodifiableMap(request
		.getParameterMap());

	String requestUri = request.getRequestURI();
	ITrsServiceUri.TrsVersion trsVersion = ITrsServiceUri.TrsVersion.V1;
	try {
	    // The version comes from the request URI alone, see getTrsVersion; when it throws, the
	    // request ends with 400 before the V1 default above is read.
	    trsVersion = getTrsVersion(requestUri);
	} catch (TrsServiceUriException e) {
	    Object[] variables = new Object[] { request.getMethod(),
		    resolveRequestUrl(request) };
	    logger.info(CLAZZ, "perform_GET",
		    "CALM_OSLC_INVALID_TRS_URL_ERROR", variables);
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    logger.traceExit(CLAZZ, "perform_GET");
	    return;
	}

	// Service root for the detected version: the public repository URL followed by "trs" or
	// "trs2". Every URI the builders emit starts with this root.
	String serviceUrl = getPublicRepositoryURL().concat(
		getTrsServiceAlias(trsVersion));
	
	// detect LDX clients; leaf elements are left out of their base
	String userAgent = request.getHeader("User-Agent");
	// Only the "LDX/1.0" token in User-Agent sets this; the flag travels inside every TRS URI
	// created for the request, so later pages and links keep the same filtering.
	boolean isLDX = false;
	if (userAgent != null && userAgent.contains("LDX/1.0")) {
	    isLDX = true;
	}
	
	ITrsServiceUri uri;
	try {
	    // Parses path and parameters into an ITrsServiceUri carrying request type, base id, page
	    // number or change entry order, version and the isLDX flag.
	    uri = TrsServiceUri.create(serviceUrl,
		    path, parameterMap, trsVersion, isLDX);
	} catch (TrsServiceUriException e) {
	    Object[] variables = new Object[] { request.getMethod(),
		    resolveRequestUrl(request) };
	    logger.info(CLAZZ, "perform_GET",
		    "CALM_OSLC_INVALID_TRS_URL_ERROR", variables);
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    logger.traceExit(CLAZZ, "perform_GET");
	    return;
	}

	ITrsServiceUri.RequestType requestType = uri.getRequestType();
	Model model = null;

	try {
	    // TRS document request; getTrsModel returns null while a base is being created, which ends
	    // in the 503 below.
	    if (requestType == ITrsServiceUri.RequestType.TRS) {
		model = getTrsModel(uri);
		
		// The trace dump is produced only for V2 models because print reads the trs2 order and
		// changed properties.
		if (uri.getTrsVersion().equals(ITrsServiceUri.TrsVersion.V2) ) {
		    if (logger.isTraceEnabled()) {
			// print out useful information to help debugging
			print(model); 
		    }
		}
	    } else if (requestType == ITrsServiceUri.RequestType.BASE) {
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		ITrsBaseHandle baseHandle = (ITrsBaseHandle) ITrsBase.ITEM_TYPE
			.createItemHandle(uri.getBaseId(), null);
		// A page number of -1 names the base itself rather than a page; createBaseUri is given -1
		// for the base link in TRS documents, so clients following that link land here and are
		// redirected to page 0.
		int page = uri.getPageNum();

		// The base is checked for existence before fetching so a stale base id gives 404.
		if (!itemSvc.itemExists(baseHandle)) {
		    Object[] variables = new Object[] { uri.toString() };
		    logger.error(CLAZZ, "perform_GET",
			    "CALM_OSLC_BASE_NOT_FOUND_ERROR", variables);
		    response.sendError(HttpServletResponse.SC_NOT_FOUND); // 404
		} else {
		    if (page == -1) {
			// redirect to the first page of the base
			ITrsServiceUri baseUri = createBaseUri(baseHandle, 0, uri.getTrsVersion(), isLDX);
			response.sendRedirect(baseUri.toString());
		    } else {
			// Any other page number goes to getBaseModel, which throws TrsServiceUriException,
			// answered with 400, when the page is out of range for a non-empty base.
			model = getBaseModel(uri);
		    }
		}
	    } else if (requestType == ITrsServiceUri.RequestType.CHANGELOG) {
		// Change log page starting just below the order carried in the URI.
		model = getChangelogModel(uri);
		if (uri.getTrsVersion().equals(ITrsServiceUri.TrsVersion.V2) ) {
		    if (logger.isTraceEnabled()) {
			print(model); // print out useful information to help debugging
		    }
		}
	    } else {
		Object[] variables = new Object[] { resolveRequestUrl(request) };
		logger.info(CLAZZ, "perform_GET",
			"CALM_OSLC_BAD_REQUEST_ERROR", variables);
		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
	    }

	} catch (TrsServiceUriException e) {
	    Object[] variables = new Object[] { resolveRequestUrl(request) };
	    logger.info(CLAZZ, "perform_GET",
		    "CALM_OSLC_BAD_REQUEST_ERROR", variables);
	    response.sendError(HttpServletResponse.SC_BAD_REQUEST,
		    e.getMessage());
	} catch (TeamRepositoryException e) {
	    int returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // 500

	    LogUtils.error("com.ibm.rqm.oslc.service", e,
		    "CALM_OSLC_SERVER_ERROR", new Object[] {
			    request.getMethod(), resolveRequestUrl(request),
			    returnCode });

	    response.sendError(returnCode);

	}

	// A null model here also covers paths that already sent an error or a redirect; in those cases
	// the response is already committed and no 503 is sent.
	if (model != null) {
	    // Status, content type and the Link header are all set before the model is written,
	    // because writing to the response writer can commit the response and later headers would
	    // be lost.
	    long startW = System.currentTimeMillis();

	    response.setContentType("application/rdf+xml");
	    response.setCharacterEncoding("UTF-8");

	    response.setStatus(HttpServletResponse.SC_OK);

	    if (uri.getTrsVersion() == ITrsServiceUri.TrsVersion.V2 ) {
		// For V2 only, a base page that has a further page gets a Link header from its
		// ldp:nextPage value; TRS and change log models carry no such value, so they get none.
		setNextPage(uri, model, response);
	    }
	    
	    model.write(response.getWriter());
	    response.getWriter().flush();
	    // Failures of flushBuffer are swallowed because the body has already been handed to the
	    // writer; the request still ends with its performance log and trace exit.
	    try {
		response.flushBuffer();
	    } catch (IOException e) {
		// ignored
	    }

	    if (PerfLog.isOslcEnabled()) {
		PerfLog.log_oslc("TrsService.perform_GET_writeModelContent",
			System.currentTimeMillis() - startW);
	    }
	} else if (!response.isCommitted()) {
	    // Reached when no model was built and nothing was sent yet, such as when getTrsModel
	    // returned null because a base is being created; 503 tells the client the service cannot
	    // answer now.
	    int returnCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE; // 503

	    response.sendError(returnCode);
	}

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.perform_GET", System
		    .currentTimeMillis()
		    - startGet);
	}
	logger.traceExit(CLAZZ, "perform_GET");

    }
    
    /**
     * Turns the ldp:nextPage statement of a V2 base page into an HTTP Link header with first, next
     * and type relations. Only the first subject holding ldp:nextPage is read; when its value is
     * rdf:nil, as on the last page, no header is set. The "first" link is the URI of the page
     * being served, e.g. for page 1 of 3 the header gives page 1 as first and page 2 as next.
     */
    private void setNextPage(ITrsServiceUri uri, Model model, HttpServletResponse response)
    {
	    Property nextPageProperty = model.createProperty("http://www.w3.org/ns/ldp#", 
		    "nextPage");
	    List<Resource> nextPageResources = model.listResourcesWithProperty(nextPageProperty).toList();
	    if (nextPageResources != null && nextPageResources.size() > 0) {
		Resource nextPageResource = nextPageResources.get(0);
		Resource next = nextPageResource.getProperty(nextPageProperty).getResource();
		// rdf:nil is what getBaseModelForV2 writes on the last page, so the header is set only
		// when a real next page exists.
		if (!RDF.nil.equals(next)) {
		    // not the last page: advertise the paging links
		    StringBuffer sb = new StringBuffer();
		    sb.append("<");
		    sb.append(uri.toString());
		    sb.append(">; rel=\"first\", <");
		    sb.append(next.getURI());
		    sb.append(">; rel=\"next\", ");
		    sb.append("<http://www.w3.org/ns/ldp#Page>; rel=\"type\"");
		    response.setHeader("Link", sb.toString());
		    
		}
	    }	    
    }

    /**
     * Fills the V2 TRS document: the TRS resource typed as a trs2 TrackedResourceSet, a base link
     * to the whole current base, and an inline change log listing the given events.
     * changeLogEntries must be newest first, since the last element's order decides the "previous"
     * link; e.g. events with orders 500 down to 476 give a previous change log at order 476, which
     * lists events below 476.
     */
    private Model getTrsModelForV2(ITrsServiceUri trsServicUrl, Model model,
	    ITrsBaseHandle currentBase, List<IItem> changeLogEntries) throws TeamRepositoryException {
	long start = System.currentTimeMillis();
	// ... create model & add nodes (ie, resources)

	// 1. Add root node
	Resource trsResource = model.createResource(trsServicUrl.toString());
	Resource root = model.createResource("http://open-services.net/ns/core/trs#TrackedResourceSet");
	trsResource.addProperty(RDF.type, root);

	// 2. Add base info
	ITrsServiceUri baseUri = createBaseUri(currentBase, -1, ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
	// The base link uses page -1, so it names the whole base; fetching it redirects to page 0.
	Resource baseResource = model.createResource(baseUri.toString());
	Property baseProperty = model
		.createProperty("http://open-services.net/ns/core/trs#", "base");
	trsResource.addProperty(baseProperty, baseResource);

	// 3. Create change list
	Resource changeLogResource = model.createResource();
	// The change log here is a blank node, unlike change log pages served on their own, which use
	// their request URI as subject.
	Resource changeLogResourceRootResource = model.createResource(
		"http://open-services.net/ns/core/trs#ChangeLog");
	changeLogResource.addProperty(RDF.type, changeLogResourceRootResource);
	Property changeLogProperty = model.createProperty("http://open-services.net/ns/core/trs#",
		"changeLog");
	trsResource.addProperty(changeLogProperty, changeLogResource);
	createChangeListForV2(changeLogResource, changeLogEntries);

	// 4. Add a "previous" ChangeLog, if the current ChangeLog is not the
	// first one
	if (changeLogEntries.size() > 0) {
	    ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries
		    .get(changeLogEntries.size() - 1);
	    long lastOrder = lastEntry.getOrder();
	    // No previous link when the oldest listed order is 1 or less, since a page below it would
	    // query orders under 1.
	    if (lastOrder > 1) {
		// add the previous change log
		ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
			ITrsServiceUri.TrsVersion.V2, trsServicUrl.isLDX());
		Resource previousChangeLogResource = model
			.createResource(previousUri.toString());
		Property previousProperty = model.createProperty("http://open-services.net/ns/core/trs#",
			"previous");
		changeLogResource.addProperty(previousProperty,
			previousChangeLogResource);
	    }
	}
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getTrsModelForV2",
		    System.currentTimeMillis() - start);
	}
	return model;
    }
    
    /**
     * Same structure as getTrsModelForV2 but in the trs1 vocabulary, with the changes held in an
     * RDF list by createChangeListForV1; the version passed to the base and previous URIs is V1,
     * so those links lead back to the "trs" alias.
     */
    private Model getTrsModelForV1(ITrsServiceUri trsServicUrl, Model model,
	    ITrsBaseHandle currentBase, List<IItem> changeLogEntries) throws TeamRepositoryException {
	long start = System.currentTimeMillis();
	// ... create model & add nodes (ie, resources)

	// 1. Add root
	Resource trsResource = model.createResource(trsServicUrl.toString());
	Resource root = model.createResource("http://galbenia.net/ns/trs#TrackedResourceSet");
	trsResource.addProperty(RDF.type, root);

	// 2. Add base info
	ITrsServiceUri baseUri = createBaseUri(currentBase, -1, ITrsServiceUri.TrsVersion.V1, trsServicUrl.isLDX());
	Resource baseResource = model.createResource(baseUri.toString());
	Property baseProperty = model
		.createProperty("http://galbenia.net/ns/trs#", "base");
	trsResource.addProperty(baseProperty, baseResource);

	// 3. Create change list
	Resource changeLogResource = model.createResource();
	Resource changeLogResourceRootResource = model.createResource(
		"http://galbenia.net/ns/trs#ChangeLog");
	changeLogResource.addProperty(RDF.type, changeLogResourceRootResource);
	Property changeLogProperty = model.createProperty("http://galbenia.net/ns/trs#",
		"changeLog");
	trsResource.addProperty(changeLogProperty, changeLogResource);
	createChangeListForV1(changeLogResource, changeLogEntries);

	// 4. Add a "previous" ChangeLog, if the current ChangeLog is not the
	// first one
	if (changeLogEntries.size() > 0) {
	    ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries
		    .get(changeLogEntries.size() - 1);
	    long lastOrder = lastEntry.getOrder();
	    if (lastOrder > 1) {
		// add the previous change log
		ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
			ITrsServiceUri.TrsVersion.V1, trsServicUrl.isLDX());
		Resource previousChangeLogResource = model
			.createResource(previousUri.toString());
		Property previousProperty = model.createProperty("http://galbenia.net/ns/trs#",
			"previous");
		changeLogResource.addProperty(previousProperty,
			previousChangeLogResource);
	    }
	}
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getTrsModelForV1",
		    System.currentTimeMillis() - start);
	}
	return model;
    }

    /**
     * Builds the TRS document from the latest 25 change events and the most recent base. Returns
     * null when getCurrentBase reports that base creation is running, which perform_GET answers
     * with 503. When the repository has no base yet, one is created on this call, so this GET may
     * write to the repository.
     */
    public Model getTrsModel(ITrsServiceUri trsServicUrl) throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getTrsModel");

	IQueryService queryService = (IQueryService) getService(IQueryService.class);

	long start = System.currentTimeMillis();

	// 1. Check existing base or create a new one
	ITrsBaseHandle currentBase = getCurrentBase();
	if (currentBase == null) {
	    return null;
	}
	Model model = createModel();

	// 2. Get the most recent changes
	ITrsServiceUri.TrsVersion trsVersion = trsServicUrl.getTrsVersion();

	// Long.MAX_VALUE as the upper bound selects the newest events; 512 is the first query page
	// size, and with a limit of 25 one page holds them all.
	Object[] parmValues = new Object[] { Long.MAX_VALUE };
	IItemQuery query = createChangelogEntriesQuery(25);
	IItemQueryPage page = queryService.queryItems(query,
		parmValues,
		512);

	List<IItem> changeLogEntries = getAllItemsForPages(page);
	// A null version falls to the V1 builder, as does V1 itself; any other version uses V2.
	if (trsVersion != null && !trsVersion.equals(ITrsServiceUri.TrsVersion.V1))
	{
	    model = getTrsModelForV2(trsServicUrl, model, currentBase, changeLogEntries);
	}
	else {
	    model = getTrsModelForV1(trsServicUrl, model, currentBase, changeLogEntries);
	}

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getTrsModel", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getTrsModel");
	return model;
    }

    /**
     * Fetches the base named in the URI and builds one page of its members for the URI's version.
     * The page number is not checked here but in the version builders, and only when the base has
     * items. perform_GET checks that the base exists before calling this.
     */
    public Model getBaseModel(ITrsServiceUri uri)
	    throws ItemNotFoundException, TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getBaseModel");

	IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

	long start = System.currentTimeMillis();

	// get base
	ITrsBaseHandle baseHandle = (ITrsBaseHandle) ITrsBase.ITEM_TYPE
		.createItemHandle(uri.getBaseId(), null);
	ITrsBase base = (ITrsBase) RepositoryUtils.fetchItem(
		itemService, baseHandle, IRepositoryItemService.COMPLETE);

	// get base page
	int page = uri.getPageNum();
	// Handles of the stored base pages in order; the page number from the URI indexes into this
	// list.
	List<ITrsBasePageHandle> basePages = base.getBasePages();

	// get base members
	Model model = createModel();
	
	if (uri.getTrsVersion().equals(ITrsServiceUri.TrsVersion.V2)) {
	    getBaseModelForV2(uri, model, base, page, basePages);
	}
	else {
	    getBaseModelForV1(uri, model, base, page, basePages);
	}
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getBaseModel", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getBaseModel");
	return model;
    }
    
    /**
     * Builds a V2 base page: the members of stored page number 'page', the cutoff event on page 0,
     * and an ldp:nextPage statement on the page URI. For an empty base the page number is not
     * range-checked and only the cutoff and paging statements are produced.
     */
    private Model getBaseModelForV2(ITrsServiceUri uri, Model model, ITrsBase base, int page, List<ITrsBasePageHandle> basePages) throws TeamRepositoryException  {
	
	logger.traceEntry(CLAZZ, "getBaseModel");

	long start = System.currentTimeMillis();	
	// The base resource is named by its pageless URI (page -1) so the members of every page attach
	// to the same subject; the page URI itself only carries ldp:nextPage.
	ITrsServiceUri baseUri = createBaseUri(base, -1, ITrsServiceUri.TrsVersion.V2, uri.isLDX());
	Resource baseResource = model.createResource(baseUri.toString());
	IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

	if (base.getTotalItems() > 0) {
	    // Integer.MAX_VALUE is tested on its own because page + 1 would wrap to Integer.MIN_VALUE
	    // and pass the size check; e.g. with 3 pages, 0 to 2 are served while 3 or -2 raise
	    // TrsServiceUriException.
	    if (page < 0 || page == Integer.MAX_VALUE || page + 1 > basePages.size() ) {
		Object[] variables = new Object[] { page, uri.toString() };
		logger.error(CLAZZ, "getBaseModel", "CALM_OSLC_INVALID_TRS_BASE_PAGE_ERROR", variables);
		throw new TrsServiceUriException("Invalid page number: " + page);
	    }
		    
	    // The page is fetched complete so addMembersToBaseForV2 can read its parallel item,
	    // project area and state id lists.
	    ITrsBasePageHandle basePageHandle = basePages.get(page);		
	    ITrsBasePage basePage = (ITrsBasePage) itemService.fetchItem(
		basePageHandle,	IRepositoryItemService.COMPLETE);
	    addMembersToBaseForV2(basePage, baseResource, uri.isLDX());
	}

	// add cutoff info to 1st base page
	if (page == 0) {
	    // Page 0 always gets a cutoff statement; rdf:nil stands for a base with no cutoff entry,
	    // otherwise the object is the event URN from createEventUri, the same form that names
	    // changes in the change log.
	    RDFNode cutoffResource = RDF.nil;
	    ITrsChangeEventHandle lastChangelogEntry = base.getCutoffEntry();
	    if (lastChangelogEntry != null) {
		URI cutoffUri = createEventUri(lastChangelogEntry);
		cutoffResource = model.createResource(cutoffUri.toString());
	    }

	    Property cutoffProperty = model.createProperty("http://open-services.net/ns/core/trs#",
		    "cutoffEvent");
	    baseResource.addProperty(cutoffProperty, cutoffResource);
	}

	// add nextPage info
	Resource pagingResource = model.createResource(uri.toString());
	Resource nextPageResource;

	// Every page but the last links to page + 1; e.g. with 3 pages, page 1 points to page 2 and
	// page 2 gets rdf:nil. With an empty page list, size - 1 is -1, so page 0 also gets rdf:nil.
	if (page < basePages.size() - 1) {
	    ITrsServiceUri nextPageUri = createBaseUri(base, page + 1, ITrsServiceUri.TrsVersion.V2, uri.isLDX());
	    nextPageResource = model.createResource(nextPageUri.toString());
	} else {
	    nextPageResource = RDF.nil;
	}
	Property nextPageProperty = model.createProperty("http://www.w3.org/ns/ldp#", 
		"nextPage");
	pagingResource.addProperty(nextPageProperty, nextPageResource);

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getBaseModelForV2", System.currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getBaseModel");
	return model;
    }
    
    /**
     * V1 counterpart of getBaseModelForV2 in the trs1 vocabulary. No LDP container statements are
     * added, members use rdfs:member, and the next page is stated with trs1 nextPage; perform_GET
     * adds no Link header for V1.
     */
    private Model getBaseModelForV1(ITrsServiceUri uri, Model model, ITrsBase base, int page, List<ITrsBasePageHandle> basePages)  throws TeamRepositoryException {
	
	logger.traceEntry(CLAZZ, "getBaseModelForV1");
	
	long start = System.currentTimeMillis();
	
	ITrsServiceUri baseUri = createBaseUri(base, -1, ITrsServiceUri.TrsVersion.V1, uri.isLDX());
	Resource baseResource = model.createResource(baseUri.toString());
	IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

	if (base.getTotalItems() > 0) {
	    // Same range rule as V2: with 3 pages only 0, 1 and 2 pass, and Integer.MAX_VALUE is
	    // rejected before page + 1 can wrap.
	    if (page < 0 || page == Integer.MAX_VALUE || page + 1 > basePages.size() ) {
		Object[] variables = new Object[] { page, uri.toString() };
		logger.error(CLAZZ, "getBaseModelForV1", "CALM_OSLC_INVALID_TRS_BASE_PAGE_ERROR", variables);
		throw new TrsServiceUriException("Invalid page number: " + page);
	    }

	    ITrsBasePageHandle basePageHandle = basePages.get(page);
	    ITrsBasePage basePage = (ITrsBasePage) itemService.fetchItem(
		    basePageHandle, IRepositoryItemService.COMPLETE);
	    addMembersToBaseForV1(basePage, baseResource, uri.isLDX());
	}

	// add cutoff info to 1st base page
	if (page == 0) {
	    RDFNode cutoffResource = RDF.nil;
	    ITrsChangeEventHandle lastChangelogEntry = base.getCutoffEntry();
	    if (lastChangelogEntry != null) {
		URI cutoffUri = createEventUri(lastChangelogEntry);
		cutoffResource = model.createResource(cutoffUri.toString());
	    }

	    Property cutoffProperty = model.createProperty("http://galbenia.net/ns/trs#",
		    "cutoffEvent");
	    baseResource.addProperty(cutoffProperty, cutoffResource);
	    
	}

	// add nextPage info
	Resource pagingResource = model.createResource(uri.toString());
	Resource nextPageResource;

	if (page < basePages.size() - 1) {
	    ITrsServiceUri nextPageUri = createBaseUri(base, page + 1, ITrsServiceUri.TrsVersion.V1, uri.isLDX());
	    nextPageResource = model.createResource(nextPageUri.toString());
	} else {
	    nextPageResource = RDF.nil;
	}
	// The paging statement uses the trs1 nextPage property, which setNextPage does not look for.
	Property nextPageProperty = model.createProperty("http://galbenia.net/ns/trs#",
		"nextPage");
	pagingResource.addProperty(nextPageProperty, nextPageResource);

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getBaseModelForV1", System
		    .currentTimeMillis()
		    - start);
	}
	
	logger.traceExit(CLAZZ, "getBaseModelForV1");
	
	return model;
    }

    /**
     * Serves one change log page: events with order strictly below the order in the URI, newest
     * first, at most changelogPageSize of them. For example a URI with order 976 and the default
     * size of 1000 lists up to 1000 events starting at 975; an empty result yields a change log
     * with no changes and no previous link.
     */
    public Model getChangelogModel(ITrsServiceUri trsUri) throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getChangelogModel");

	IQueryService querySvc = (IQueryService) getService(IQueryService.class);

	long start = System.currentTimeMillis();

	// The order comes from the changeLog path segment written by createChangeLogUri, so a
	// "previous" link feeds its lowest order straight back in here.
	long changeEntryOrder = trsUri.getChangeEntryOrder();
	Object[] parmValues = new Object[] { changeEntryOrder };
	IItemQuery query = createChangelogEntriesQuery(changelogPageSize);
	IItemQueryPage page = querySvc.queryItems(query,
		parmValues,
		512);

	List<IItem> changeLogEntries = getAllItemsForPages(page);

	Model model = createModel();

	ITrsServiceUri.TrsVersion trsVersion = trsUri.getTrsVersion();
	// A null version uses the V1 builder, as in getTrsModel.
	if (trsVersion != null && !trsVersion.equals(ITrsServiceUri.TrsVersion.V1)) {
	    model = getChangelogModelForV2(model, trsUri, changeLogEntries);
	}
	else {
	    model = getChangelogModelForV1(model, trsUri, changeLogEntries);
	}
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getChangelogModel", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getChangelogModel");
	return model;

    }
    
    /**
     * V2 change log page: the request URI itself is the trs2 ChangeLog subject, each change is
     * attached with a trs2 change statement, and a previous link to the next older page is added
     * when the oldest listed order is above 1.
     */
    private Model getChangelogModelForV2(Model model, ITrsServiceUri trsUri, List<IItem> changeLogEntries)  throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getChangelogModelForV2");
	
	long start = System.currentTimeMillis();

	Resource changeLogResource = model.createResource(trsUri.toString());
	Resource root = model.createResource("http://open-services.net/ns/core/trs#ChangeLog");
	changeLogResource.addProperty(RDF.type, root);
	createChangeListForV2(changeLogResource, changeLogEntries);

	// add "previous" info if there are more change log entries
	if (changeLogEntries.size() > 0) {
	    ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries
		    .get(changeLogEntries.size() - 1);
	    long lastOrder = lastEntry.getOrder();
	    // Example: a page holding orders 975 down to 1 ends the chain, while one ending at 2 links
	    // to changeLog/2, which lists order 1.
	    if (lastOrder > 1) {
		ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
			ITrsServiceUri.TrsVersion.V2, trsUri.isLDX());
		Resource previousChangeLogResource = model
			.createResource(previousUri.toString());
		Property previousProperty = model.createProperty("http://open-services.net/ns/core/trs#",
			"previous");
		changeLogResource.addProperty(previousProperty,
			previousChangeLogResource);
	    }
	}		
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getChangelogModelForV2", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getChangelogModelForV2");
	return model;
    }

    /**
     * V1 change log page in the trs1 vocabulary, holding the changes as an RDF list; paging to
     * older events follows the same previous rule as V2.
     */
    private Model getChangelogModelForV1(Model model, ITrsServiceUri trsUri, List<IItem> changeLogEntries)  throws TeamRepositoryException { 
	logger.traceEntry(CLAZZ, "getChangelogModelForV1");
	
	long start = System.currentTimeMillis();

	Resource changeLogResource = model.createResource(trsUri.toString());
	Resource root = model.createResource("http://galbenia.net/ns/trs#ChangeLog");
	changeLogResource.addProperty(RDF.type, root);
	createChangeListForV1(changeLogResource, changeLogEntries);

	// add "previous" info if there are more change log entries
	if (changeLogEntries.size() > 0) {
	    ITrsChangeEvent lastEntry = (ITrsChangeEvent) changeLogEntries
		    .get(changeLogEntries.size() - 1);
	    long lastOrder = lastEntry.getOrder();
	    if (lastOrder > 1) {
		ITrsServiceUri previousUri = createChangeLogUri(lastOrder,
			ITrsServiceUri.TrsVersion.V1, trsUri.isLDX());
		Resource previousChangeLogResource = model
			.createResource(previousUri.toString());
		Property previousProperty = model.createProperty("http://galbenia.net/ns/trs#",
			"previous");
		changeLogResource.addProperty(previousProperty,
			previousChangeLogResource);
	    }
	}
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getChangelogModelForV1", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "getChangelogModelForV1");
	return model;
    }

    /**
     * Returns the resource shape URI that an event of change type 8 refers to. Custom attributes,
     * categories and category types are mapped through their scope to the item type they apply to;
     * any other item stands for its own type. Keyword and Datapool types, and a null item type
     * from the registry, give null, and callers then drop the event.
     */
    private URI getResourceShapeChangeURI(IItemHandle eventItem, IProjectAreaHandle projectArea, IRepositoryItemService repositoryItemService)
	    throws TeamRepositoryException {
	IItemType itemType = eventItem.getItemType();
	IItemType scopeItemType = null;
	if (itemType.equals(ICustomAttribute.ITEM_TYPE)) {
	    // need to find the custom attribute item type object (namespace & name) in order to create a URI
	    ICustomAttributeHandle cusAttributeHandle = (ICustomAttributeHandle) eventItem;
	    ICustomAttribute customAttribute = (ICustomAttribute)repositoryItemService.fetchItem(cusAttributeHandle, IRepositoryItemService.COMPLETE);
	    // A custom attribute scope literal such as "TEST_CASE" becomes "VersionedTestCase", and
	    // the name plus its namespace from getItemTypeNamespaceURI selects the registered item
	    // type.
	    String itemScope = getItemTypeFromCustomAttributeScope(customAttribute.getScope().getLiteral());
	    scopeItemType = IItemType.IRegistry.INSTANCE.getItemType(itemScope, getItemTypeNamespaceURI(itemScope));
	}else if (itemType.equals(ICategory.ITEM_TYPE)) {
	    //need to find the category item type object (namespace and name) in order to create a URI
	    ICategoryHandle categoryHandle = (ICategoryHandle) eventItem;
	    ICategory category = (ICategory)repositoryItemService.fetchItem(categoryHandle, IRepositoryItemService.COMPLETE);
	    ICategoryTypeHandle categoryTypeHandle = category.getCategoryType();
	    ICategoryType categoryType = (ICategoryType) repositoryItemService.fetchItem(categoryTypeHandle, IRepositoryItemService.COMPLETE);
	    // A category is resolved through its category type, so two fetches are needed; a category
	    // type scope such as "ManualExecutionScript" maps to "VersionedExecutionScript".
	    String itemScope = getItemTypeFromCategoryTypeScope(categoryType.getScope());
	    scopeItemType = IItemType.IRegistry.INSTANCE.getItemType(itemScope, getItemTypeNamespaceURI(itemScope));
	}else if (itemType.equals(ICategoryType.ITEM_TYPE)) {
	  //need to find the category type item type object (namespace and name) in order to create a URI
	    ICategoryTypeHandle categoryTypeHandle = (ICategoryTypeHandle) eventItem;
	    ICategoryType categoryType = (ICategoryType)repositoryItemService.fetchItem(categoryTypeHandle, IRepositoryItemService.COMPLETE);
	    String itemScope = getItemTypeFromCategoryTypeScope(categoryType.getScope());
	    scopeItemType = IItemType.IRegistry.INSTANCE.getItemType(itemScope, getItemTypeNamespaceURI(itemScope));
	}else {
	    // Items of any other type describe their own shape, so their type is used as is.
	    scopeItemType = itemType;		
	} 
	
	if (scopeItemType == null || scopeItemType.equals(IKeyword.ITEM_TYPE)
		|| scopeItemType.equals(IDatapool.ITEM_TYPE)) {// no shape change is reported for these
	    return null;
	}
	
	ITrsBaseContributor baseContributor = getTrsBaseContributor(scopeItemType);

	URI resourceShapeURI = null;
	// Any exception from the contributor is replaced with a TeamRepositoryException naming the
	// event item's type, so callers handle one exception type.
	try {
	    resourceShapeURI = baseContributor.createResourceShapeUriForTrs(projectArea,
			scopeItemType);
		return resourceShapeURI;
    } catch (Exception e) {
    	    throw new TeamRepositoryException("cannot create a URI for the change item "
    		    + itemType.getNamespaceURI() + "." + itemType.getName() + " ");
		}
    }
    
    /**
     * Memoizes the PLE setting per project area in a map the caller owns; a cached false is stored
     * as Boolean.FALSE, so only absent keys trigger a lookup. The map lives for one change list or
     * base page build, so a changed setting is seen by the next request.
     */
    private Boolean getProjectAreaIsEnabledFromLocalCache(Map<IProjectAreaHandle, Boolean> projectsMap, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException{
	Boolean pleIsEnabled = projectsMap.get(projectAreaHandle);
	if (pleIsEnabled == null) {
		pleIsEnabled = isPLEEnabledInProject(projectAreaHandle);
		projectsMap.put(projectAreaHandle, pleIsEnabled);
	}
	return pleIsEnabled;
    }

    /**
     * Builds the V1 change list as an RDF list attached to changeLogResource with the trs1 changes
     * property, keeping input order, so newest first. Each event becomes a resource named by its
     * event URN with a changed target, an rdf:type from getChangeTypeResource and an order
     * literal. Events of type 8 with no shape URI and events whose type maps to no resource are
     * left out of the list.
     */
    private RDFList createChangeListForV1(Resource changeLogResource,
	    List<IItem> changeLogEntries) throws TeamRepositoryException {		
	logger.traceEntry(CLAZZ, "createChangeListForV1");
	long start = System.currentTimeMillis();
	IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	Model model = changeLogResource.getModel();
	RDFList changeList = model.createList();
	Map<IProjectAreaHandle, Boolean> projectsMap = new HashMap<IProjectAreaHandle, Boolean>();
	for (IItem item : changeLogEntries) {
	    long startProcessItem = System.currentTimeMillis();
	    if (item == null) {
		continue;
	    }

	    ITrsChangeEvent changeLogEntry = (ITrsChangeEvent) item;
	    URI changeUri = createEventUri(changeLogEntry);
	    Resource change = model.createResource(changeUri.toString());

	    int changeType = changeLogEntry.getChangeType();
	    IItemHandle eventItem = changeLogEntry.getEventItem();
	    UUID stateId = changeLogEntry.getEventStateId();

	    IConfigurationHandle configuration = changeLogEntry.getConfiguration();
	    IProjectAreaHandle projectArea = changeLogEntry.getProjectArea();

	    long order = changeLogEntry.getOrder();

	    // figure out whether PLE is enabled or not
	    boolean isPLEEnabled = getProjectAreaIsEnabledFromLocalCache(projectsMap, projectArea);
	    // Events without a configuration fall back to the project area's default stream, so
	    // configuration-content changes still have a selections resource to point at.
	    if (configuration == null) {
		IQualityManagerConfigurationService cofigService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
		configuration = cofigService.getDefaultStream(projectArea,
			null);
	    }

	    // add change; types 5, 6 and 7 change the contents of a configuration
	    if (changeType == 5 
		    || changeType == 6 
		    || changeType == 7) {
		// Types 5 to 7 report changes to a configuration's contents, so the changed target is the
		// "/selections" resource of a configuration: the event item itself when it is a
		// configuration, otherwise the configuration recorded on the event.
		if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
		    URI configurationUri = getConfigurationUri(projectArea,
			    (IConfigurationHandle) eventItem);

		    Resource configurationResource = model.createResource(configurationUri
			    .toString() + "/" + "selections");
		    Property changedProperty = model.createProperty("http://galbenia.net/ns/trs#",
			    "changed");
		    change.addProperty(changedProperty, configurationResource);
		} else {
		    URI configurationUri = getConfigurationUri(projectArea,
			    configuration);

		    Resource configurationResource = model.createResource(configurationUri
			    .toString() + "/" + "selections");
		    Property changedProperty = model.createProperty("http://galbenia.net/ns/trs#",
			    "changed");
		    change.addProperty(changedProperty, configurationResource);
		}
	    } else if (changeType == 8) { // resource shape change
		// Null means no shape is reported, e.g. for Keyword or Datapool; continue skips the event
		// before it is typed or added to the list.
		URI resourceShapeURI = getResourceShapeChangeURI(eventItem, projectArea, repositoryItemService);
		if (resourceShapeURI == null) {
		    continue;
		}
		
		Resource changedResource = model.createResource(resourceShapeURI.toString());
		Property changedProperty = model.createProperty("http://galbenia.net/ns/trs#", "changed");
		change.addProperty(changedProperty, changedResource);
	    } else {
		URI eventItemUri;
		// With PLE on, the changed URI names the item state recorded on the event; with PLE off
		// the state id is left out and the URI names the item itself.
		if (isPLEEnabled) {
		    eventItemUri = getEventItemUri(projectArea, eventItem,
			    stateId);
		} else {
		    eventItemUri = getEventItemUri(projectArea, eventItem, null);
		}

		Resource changedResource = model.createResource(eventItemUri
			.toString());
		Property changedProperty = model.createProperty("http://galbenia.net/ns/trs#",
			"changed");
		change.addProperty(changedProperty, changedResource);
	    }

	    // Add change type
	    Resource changeTypeResource = getChangeTypeResource(changeLogEntry, isPLEEnabled, model, ITrsServiceUri.TrsVersion.V1);
	    // A null type, from an unknown change type or from types 5 to 7 with PLE off, keeps the
	    // event out of the list.
	    if (changeTypeResource == null) {
		continue;
	    }
	    change.addProperty(RDF.type, changeTypeResource);
	    
	    Property orderProperty = model.createProperty("http://galbenia.net/ns/trs#", "order");
	    // The order literal is the number clients sort by and the one the previous link is built
	    // from.
	    Statement orderStatement = model.createLiteralStatement(change, orderProperty,  (int) order);
	    model.add (orderStatement);
	    
	    // Jena's RDFList cannot add to the empty list, so the first change goes through cons,
	    // which returns a new one-element list; later changes are appended with add, keeping the
	    // newest-first order of changeLogEntries.
	    if (changeList.isEmpty()) {
		changeList = changeList.cons(change);
	    } else {
		changeList.add(change);
	    }
	    if (PerfLog.isOslcEnabled()) {
		PerfLog.log_oslc("TrsService.createChangeListForV1.processItem", System.currentTimeMillis() - startProcessItem);
	    }
	}

	// Add list into changeLogResource
	Property changesProperty = model.createProperty("http://galbenia.net/ns/trs#",
		"changes");
	// An empty input still attaches the empty list, so a V1 change log always has a changes
	// statement.
	changeLogResource.addProperty(changesProperty, changeList);
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.createChangeListForV1",
		    System.currentTimeMillis() - start);
	}
	logger.traceExit(CLAZZ, "createChangeListForV1");
	return changeList;
    }
    
    /**
     * V2 counterpart of createChangeListForV1: each kept event is attached directly with the trs2
     * change property instead of going into an RDF list. The configuration is fetched in full
     * because configuration-content events on non-configuration items also get trspatch
     * beforeEtag, afterEtag and rdfPatch literals. Other events always use the event's state id in
     * the changed URI, whatever the PLE setting.
     */
    private Resource createChangeListForV2(Resource changeLogResource, List<IItem> changeLogEntries) throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "createChangeListForV2");
	long start = System.currentTimeMillis();
	IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	Model model = changeLogResource.getModel();
	Map<IProjectAreaHandle, Boolean> projectsMap = new HashMap<IProjectAreaHandle, Boolean>();
	for (IItem item : changeLogEntries) {
	    long startProcessItem = System.currentTimeMillis();
	    if (item == null) {
		continue;
	    }

	    ITrsChangeEvent changeLogEntry = (ITrsChangeEvent) item;
	    URI changeUri = createEventUri(changeLogEntry);
	    Resource change = model.createResource(changeUri.toString()); 

	    int changeType = changeLogEntry.getChangeType();
	    IItemHandle eventItem = changeLogEntry.getEventItem();
	    UUID stateId = changeLogEntry.getEventStateId();
	    IConfigurationHandle configurationH = changeLogEntry.getConfiguration();
	    IProjectAreaHandle projectArea = changeLogEntry.getProjectArea();
	    long order = changeLogEntry.getOrder();
	    IConfiguration configuration;
	    
	    // figure out whether PLE is enabled or not
	    boolean isPLEEnabled = getProjectAreaIsEnabledFromLocalCache(projectsMap, projectArea);
	    long beforeETag = changeLogEntry.getBeforeEtag();
	    
	    // Default stream of the project area when the event has no configuration, as in V1, but
	    // held as a full IConfiguration so it can be passed to computeBeforeETag and
	    // getPreviousVersion.
	    if (configurationH == null) {
		IQualityManagerConfigurationService cofigService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
		configuration = cofigService.getDefaultStream(projectArea,
			null);
	    }
	    else {
		configuration = (IConfiguration)repositoryItemService.fetchItem(configurationH, IRepositoryItemService.COMPLETE);
	    }

	    // add change; types 5, 6 and 7 change the contents of a configuration
	    if (changeType == 5 
		    || changeType == 6 
		    || changeType == 7) {
		// When the event item is itself a configuration only the selections target is written,
		// with no patch or etags.
		if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
		    URI configurationUri = getConfigurationUri(projectArea,
			    (IConfigurationHandle) eventItem);

		    Resource configurationResource = model.createResource(configurationUri
			    .toString() + "/" + "selections");
		    Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#",
			    "changed");
		    change.addProperty(changedProperty, configurationResource);
		} else {
		    URI configurationUri = getConfigurationUri(projectArea,
			    configuration);

		    Resource configurationResource = model.createResource(configurationUri
			    .toString() + "/" + "selections");
		    Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
		    change.addProperty(changedProperty, configurationResource);
		    
		    //add rdfPatch info in the Change resource
		    Property beforeETagProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "beforeEtag");
		    Property afterETagProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "afterEtag");
		    Property rdfPatchProperty = model.createProperty("http://open-services.net/ns/core/trspatch#", "rdfPatch");
		    
		    // The afterEtag of a patch is the event's own order, so etags on one configuration's
		    // selections rise with each change.
		    long afterETag = order;
		    
		    // A stored beforeEtag of -1, or one not below the afterEtag, cannot describe an
		    // earlier state, so it is recomputed from the change log; e.g. order 60 with a stored
		    // -1 and the latest earlier content change in that configuration at 55 gives
		    // beforeEtag 55 and afterEtag 60.
		    if (beforeETag == -1
			    || beforeETag >= afterETag) {
			logger.trace(CLAZZ,
				"createChangeListForV2",
				"beforeEtag:" + beforeETag + " is wrong, re-calculating.");
			beforeETag = computeBeforeETag(configuration, order);
			logger.trace(CLAZZ, "createChangeListForV2", "re-calculated beforeEtag is:" + beforeETag);
		    }

		    Statement beforeETagStatement = model.createLiteralStatement(change, beforeETagProperty, beforeETag);
		    model.add(beforeETagStatement);
		    Statement afterETagStatement = model.createLiteralStatement(change, afterETagProperty, afterETag);
		    model.add(afterETagStatement);

		    // The patch text adds and/or removes selects triples on the selections resource; for
		    // change type 6 with no predecessor state it is empty, and the empty literal is still
		    // added.
		    String patchEvent = createPatchEventStatementObject(changeType, configuration, eventItem, changeLogEntry.getProjectArea(), stateId);
		    Statement patchEventStatement = model.createLiteralStatement(change, rdfPatchProperty, patchEvent);
		    model.add(patchEventStatement);			    
		}
	    } else if (changeType == 8) { // resource shape change
		URI resourceShapeURI = getResourceShapeChangeURI(eventItem, projectArea, repositoryItemService);
		if (resourceShapeURI == null) {
		    continue;
		}

		Resource changedResource = model.createResource(resourceShapeURI.toString());
		Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
		change.addProperty(changedProperty, changedResource);
	    } else {
		// V2 always includes the state id, where V1 drops it when PLE is off.
		URI eventItemUri = getEventItemUri(projectArea, eventItem, stateId);
		Resource changedResource = model.createResource(eventItemUri.toString());
		Property changedProperty = model.createProperty("http://open-services.net/ns/core/trs#", "changed");
		change.addProperty(changedProperty, changedResource);
	    }
	    
	    // Add change type
	    Resource changeTypeResource = getChangeTypeResource(changeLogEntry, isPLEEnabled, model, ITrsServiceUri.TrsVersion.V2);
	    // Same skip rule as V1; the change is attached to the change log only after its type
	    // resolves.
	    if (changeTypeResource == null) {
		continue;
	    }
	    change.addProperty(RDF.type, changeTypeResource);

	    Property orderProperty = model.createProperty("http://open-services.net/ns/core/trs#", "order");
	    Statement orderStatement = model.createLiteralStatement(change, orderProperty,  (int) order);
	    model.add (orderStatement);
	    
	    // Add change into changeLogResource
	    Property changesProperty = model.createProperty("http://open-services.net/ns/core/trs#", "change");
	    // Each change becomes its own trs2 change statement; RDF gives such statements no order,
	    // so clients rely on the order literal.
	    changeLogResource.addProperty(changesProperty, change);
	    if (PerfLog.isOslcEnabled()) {
		PerfLog.log_oslc("TrsService.createChangeListForV2.processItem", System.currentTimeMillis() - startProcessItem);
	    }
	}

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.createChangeListForV2",
		    System.currentTimeMillis() - start);
	}
	logger.traceExit(CLAZZ, "createChangeListForV2");
	return changeLogResource;
    }

    /**
     * Builds the rdfPatch text for a configuration-content event. Each line is "A" or "D", the
     * selections URI as subject, the config selects predicate and a version URI, each in angle
     * brackets and ending in " .". Type 5 adds the current state, type 6 deletes the predecessor
     * state, and type 7 deletes the predecessor then adds the current state; lines are joined with
     * no separator. Any other type logs an error and returns null.
     */
    private String createPatchEventStatementObject(int changeEventType,
	    IConfiguration configuration, IItemHandle eventItem, IProjectAreaHandle projectArea, UUID stateId) throws TeamRepositoryException {
	long start = System.currentTimeMillis();
	StringBuffer sb = new StringBuffer();

	// The subject is the configuration's "/selections" resource, matching the changed target
	// written for the same event.
	String subject = getConfigurationUri(projectArea, configuration).toString() + "/" + "selections";
	String currentVersion = getEventItemUri(projectArea, eventItem, stateId).toString();

	if (changeEventType == 5) {
	    // add
	    sb.append("A");
	    sb.append(" <");
	    sb.append(subject);
	    sb.append("> <");
	    sb.append("http://open-services.net/ns/config#selects");
	    sb.append("> <");
	    sb.append(currentVersion);
	    sb.append("> .");
	} else if (changeEventType == 6) {
	    // delete - need to get the previous version
	    IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    // A delete needs the version that was selected before, so the predecessor of the event's
	    // state is looked up; with none found nothing is written and the patch stays empty.
	    IAuditableHandle previousState = getPreviousVersion(eventItem, stateId, configuration, repositoryItemService);
	    if (previousState != null && previousState.getStateId() != null) {
		String oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();
		// delete
		sb.append("D");
		sb.append(" <");
		sb.append(subject);
		sb.append("> <");
		sb.append("http://open-services.net/ns/config#selects");
		sb.append("> <");
		sb.append(oldVersion);
		sb.append("> .");
	    }

	} else if (changeEventType == 7) {
	    // possible delete previous and add current operations
	    // delete
	    IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    // The D line for the predecessor comes before the A line, so a string holding both markers
	    // is what print treats as a modify patch.
	    IAuditableHandle previousState = getPreviousVersion(eventItem, stateId, configuration, repositoryItemService);
	    if (previousState != null && previousState.getStateId() != null) {
		String oldVersion = getEventItemUri(projectArea, eventItem, previousState.getStateId()).toString();
		// delete
		sb.append("D");
		sb.append(" <");
		sb.append(subject);
		sb.append("> <");
		sb.append("http://open-services.net/ns/config#selects");
		sb.append("> <");
		sb.append(oldVersion);
		sb.append("> .");
	    }

	    // add
	    sb.append("A");
	    // The add is written even when no predecessor was found, leaving a pure add patch for type
	    // 7.
	    sb.append(" <");
	    sb.append(subject);
	    sb.append("> <");
	    sb.append("http://open-services.net/ns/config#selects");
	    sb.append("> <");
	    sb.append(currentVersion);
	    sb.append("> .");
	} else {
	    getLog().error("Unknow TRS change type");
	    return null;
	}
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.createPatchEventStatementObject", System.currentTimeMillis() - start);
	}
	return sb.toString();
    }

    /**
     * Loads the event item's state at stateId with the given configuration active and returns that
     * state's predecessor handle. Returns null for non-auditable items and when the state cannot
     * be fetched, which is logged as a warning.
     */
    private IAuditableHandle getPreviousVersion(final IItemHandle eventItem,
	    final UUID stateId, IConfiguration configuration, final IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
	long start = System.currentTimeMillis();
	// get the auditable

	IAuditable auditable = (IAuditable) runWithActiveConfiguration(new Callable<IAuditable>() {
		@Override
		public IAuditable call() throws Exception {		    
		    // Non-auditable items have no states to walk back through, so null is returned without
		    // a fetch.
		    if (eventItem.isAuditable()) {
			// A handle for the exact event state is built from item id and state id, so the fetch
			// returns that version rather than the current one.
			IAuditableHandle auditableH = (IAuditableHandle) eventItem.getItemType().createItemHandle(eventItem.getItemId(), stateId);
			try {
			    return repositoryItemService.fetchState(auditableH, IRepositoryItemService.COMPLETE);
			} catch (Exception e) {
			    logger.warning(CLAZZ, "getPreviousVersion", "CALM_OSLC_ITEM_NOT_FOUND_ERROR", 
				    new Object[]{"itemType=" + auditableH.getItemType().getName() + ", " + 
					    "itemId=" + auditableH.getItemId() + ", " + "stateId=" + auditableH.getStateId()});
			    return null;
			}
			
		    }
		    return null;
		}
	    }, configuration);
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getPreviousVersion", System.currentTimeMillis() - start);
	}
	if (auditable != null) {
	    return auditable.getPredecessorState();
	}
	return null;
    }

    /**
     * Asks the contributor registered for the configuration's item type for its TRS URI, always
     * without a state id, so the URI names the configuration itself.
     */
    private URI getConfigurationUri(IProjectAreaHandle projectArea,
	    IConfigurationHandle configuration) throws TeamRepositoryException {
	IItemType itemType = configuration.getItemType();
	ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
	return baseContributor.createUriForTrs(projectArea, itemType, configuration.getItemId(),
		null);
    }

    /**
     * URI of an event item, with the state id when one is given and without it when null; the
     * contributor for the item's type decides the form.
     */
    private URI getEventItemUri(IProjectAreaHandle projectArea,
	    IItemHandle eventItem, UUID stateId) throws TeamRepositoryException {
	IItemType itemType = eventItem.getItemType();
	ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
	return baseContributor.createUriForTrs(projectArea, itemType,
		eventItem.getItemId(), stateId);
    }

    /**
     * Looks up the contributor registered under the item type's name and namespace; a missing one
     * raises TeamRepositoryException, which aborts the whole page build and which perform_GET
     * answers with 500.
     */
    private ITrsBaseContributor getTrsBaseContributor(IItemType itemType)
	    throws TeamRepositoryException {

	ITrsBaseContributor baseContributor = TrsBaseContributorRegistry
		.getInstance().getContributor(itemType.getName(),
			itemType.getNamespaceURI());
	if (baseContributor == null) {
	    throw new TeamRepositoryException(
		    "cannot create a URI for the change item "
			    + itemType.getNamespaceURI() + "."
			    + itemType.getName());
	}
	return baseContributor;
    }

    /**
     * True for IConfiguration always, and for IVersionedTestPlan, IVersionedTestCase,
     * IVersionedExecutionScript and IExecutionElement2 when hasQMLinkData found links of their
     * link type; every other type gives false.
     */
    private boolean itemTypeHasQMLinks(IItemType itemType,
	    Map<IItemType, Boolean> hasQMLinkData) throws TeamRepositoryException {

	if (itemType.equals(IConfiguration.ITEM_TYPE)
		|| (itemType.equals(IVersionedTestPlan.ITEM_TYPE) && hasQMLinkData
			.get(itemType))
		|| (itemType.equals(IVersionedTestCase.ITEM_TYPE) && hasQMLinkData
			.get(itemType))
		|| (itemType.equals(IVersionedExecutionScript.ITEM_TYPE) && hasQMLinkData
			.get(itemType))
		|| (itemType.equals(IExecutionElement2.ITEM_TYPE) && hasQMLinkData
			.get(itemType))) {
	    return true;
	}
	return false;
    }

    /**
     * Builds a flag for every registered contributor type, starting false. Only the four types
     * listed below have a link type to check; for each, one query over auditable links by name
     * sets the flag to whether any link exists. It is rebuilt for every base page served.
     */
    private Map<IItemType, Boolean> hasQMLinkData(IQueryService queryService)
	    throws TeamRepositoryException {
	Map<IItemType, Boolean> hasQMLinkData = new HashMap<IItemType, Boolean>();

	Map<IItemType, ITrsBaseContributor> baseContributors = TrsBaseContributorRegistry
		.getInstance().getBaseContributorTypeMap();
	for (IItemType itemType : baseContributors.keySet()) {
	    hasQMLinkData.put(itemType, false);
	    String linkType = null;
	    if (itemType.equals(IVersionedTestPlan.ITEM_TYPE))
		linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
	    else if (itemType.equals(IVersionedTestCase.ITEM_TYPE))
		linkType = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement";
	    else if (itemType.equals(IVersionedExecutionScript.ITEM_TYPE))
		linkType = "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement";
	    else if (itemType.equals(IExecutionElement2.ITEM_TYPE))
		linkType = "com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement";
	    else {
		continue;
	    }
	    IDataQuery query = createAuditableLinkQueryByLinkType();
	    IDataQueryPage result = queryService.queryData(query, new String[] { linkType }, 512);
	    // Only the result size is read; any non-zero size counts as having links.
	    Boolean hasLink = result.getResultSize() > 0;
	    hasQMLinkData.put(itemType, hasLink);
	}
	return hasQMLinkData;
    }

    /**
     * Adds the V1 members of one base page to the base resource with rdfs:member. items,
     * projectAreaIds and stateIds are parallel lists read with the same index, so entry i of each
     * describes one item. When isLDX is false, resource shape URIs are added after the items.
     */
    private void addMembersToBaseForV1(ITrsBasePage basePage, Resource base, boolean isLDX)
	    throws TeamRepositoryException {	
        logger.traceEntry(CLAZZ, "addMembersToBaseForV1");
	long start = System.currentTimeMillis();
	
	List<IItemHandle> items = basePage.getItems();
	List<UUID> projectAreaIds = basePage.getProjectAreaIds();
	List<UUID> stateIds = basePage.getConfigurations();

	Model model = base.getModel();
	IQueryService queryService = (IQueryService) getService(IQueryService.class);
	long startQueryLink = System.currentTimeMillis();
	// Built before the loop so the link queries run once per page rather than once per item.
	Map<IItemType, Boolean> hasQMLinkData = hasQMLinkData(queryService);
	Map<IProjectAreaHandle, Boolean> projectsMap = new HashMap<IProjectAreaHandle, Boolean>();
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.addMembersToBaseForV1.queryLink", System
		    .currentTimeMillis()
		    - startQueryLink);
	}
	for (int i = 0; i < items.size(); i++) {
	    long startProcessItem = System.currentTimeMillis();
	    IItemHandle item = items.get(i);
	    if (item == null) {
		continue;
	    }

	    // The project area handle is built from the id stored at the same index as the item.
	    IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaIds.get(i), null);
	    IItemType itemType = item.getItemType();
	    boolean isPLEEnabled = getProjectAreaIsEnabledFromLocalCache(projectsMap, projectArea);
	    
	    // LDX only gets item types that can carry QM links
	    if (isLDX && !itemTypeHasQMLinks(itemType, hasQMLinkData)) {
		continue;
	    }
	    // If PLE is disabled, eliminate configurations from trs. 
	    if (!isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)) {
		continue;
	    }

	    ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);

	    URI oslcUri = null;
	    // The state id stored for this item is used only when PLE is on; otherwise the URI names
	    // the item without a state.
	    UUID stateId = stateIds.get(i);
	    if (isPLEEnabled) {
		oslcUri = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), stateId);
	    }
	    else {
		oslcUri = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), null);
	    }

	    Property memberProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#",
		    "member");
	    Resource oslcResource = model.createResource(oslcUri.toString());
	    base.addProperty(memberProperty, oslcResource);

	    // Add configuration/selections
	    if (isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)) {
		// With PLE on, a configuration also contributes its "/selections" resource, the same
		// target that configuration-content changes point at in the change log.
		String selectionUri = oslcUri.toString() + "/" + "selections";
		Resource selectionResource = model.createResource(selectionUri);
		base.addProperty(memberProperty, selectionResource);
	    }
	    if (PerfLog.isOslcEnabled()) {
		PerfLog.log_oslc("TrsService.addMembersToBaseForV1.processItem", System
			.currentTimeMillis()
			- startProcessItem);
	    }
	}
	
	// Shapes are listed for every non-archived project area and every registered type, not just
	// those on this page, and on every page of the base; configuration shapes are left out for
	// project areas without PLE.
	if (!isLDX) {
	    List<URI> resourceShapeURIs = getAllResourceShapeURIs(projectsMap);
	    Property memberProperty = model.createProperty("http://www.w3.org/2000/01/rdf-schema#", "member");
	    for (URI resourceShapeURI : resourceShapeURIs) {
		Resource shapeResource = model.createResource(resourceShapeURI.toString());
		base.addProperty(memberProperty, shapeResource);
	    }
	}
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.addMembersToBaseForV1", System
		    .currentTimeMillis()
		    - start);
	}
	logger.traceExit(CLAZZ, "addMembersToBaseForV1");	
    }
    
    /**
     * V2 counterpart of addMembersToBaseForV1 using ldp:member. The base is first typed as an LDP
     * DirectContainer with its own URI as membership resource and ldp:member as member relation;
     * these statements are written on each page served.
     */
    private void addMembersToBaseForV2(ITrsBasePage basePage, Resource base, boolean isLDX) throws TeamRepositoryException {	
	logger.traceEntry(CLAZZ, "addMembersToBaseForV2");
	long start = System.currentTimeMillis();
	
	List<IItemHandle> items = basePage.getItems();
	List<UUID> projectAreaIds = basePage.getProjectAreaIds();
	List<UUID> stateIds = basePage.getConfigurations();
	
	IQueryService queryService = (IQueryService) getService(IQueryService.class);
	Model model = base.getModel();
	Map<IProjectAreaHandle, Boolean> projectsMap = new HashMap<IProjectAreaHandle, Boolean>();
	
	// membership
	base.addProperty(RDF.type, model.createResource("http://www.w3.org/ns/ldp#DirectContainer"));
	base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", 
		"membershipResource"), base.getURI());
	base.addProperty(model.createProperty("http://www.w3.org/ns/ldp#", 
		"hasMemberRelation"), 
		model.createResource("http://www.w3.org/ns/ldp#member"));
	
	long startQueryLink = System.currentTimeMillis();
	Map<IItemType, Boolean> hasQMLinkData = hasQMLinkData(queryService);
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.addMembersToBaseForV2.queryLink", System.currentTimeMillis() - startQueryLink);
	}
	
	// Same filtering as V1: null items are skipped, LDX requests are limited by
	// itemTypeHasQMLinks, and configurations are dropped when PLE is off.
	for (int i = 0; i < items.size(); i++) {
	    long startProcessItem = System.currentTimeMillis();
	    IItemHandle item = items.get(i);
	    if (item == null) {
		continue;
	    }

	    IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaIds.get(i), null);
	    IItemType itemType = item.getItemType();
	    boolean isPLEEnabled = getProjectAreaIsEnabledFromLocalCache(projectsMap, projectArea);
	    
	    // LDX only gets item types that can carry QM links
	    if (isLDX && !itemTypeHasQMLinks(itemType, hasQMLinkData)) {
		continue;
	    }
	    // If PLE is disabled, eliminate configurations from trs. 
	    if (!isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)) {
		continue;
	    }

	    ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
	    URI oslcUri = null;
	    UUID stateId = stateIds.get(i);
	    if (isPLEEnabled) {
		oslcUri = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), stateId);		
	    }
	    else {
		oslcUri = baseContributor.createUriForTrs(projectArea, itemType, item.getItemId(), null);		
	    }

	    Property memberProperty = model.createProperty("http://www.w3.org/ns/ldp#", 
		    "member");
	    Resource oslcResource = model.createResource(oslcUri.toString());
	    base.addProperty(memberProperty, oslcResource);

	    // Add configuration/selections
	    if (isPLEEnabled && itemType.equals(IConfiguration.ITEM_TYPE)) {
		String selectionUri = oslcUri.toString() + "/" + "selections";
		Resource selectionResource = model.createResource(selectionUri);
		base.addProperty(memberProperty, selectionResource);
	    }
	    if (PerfLog.isOslcEnabled()) {
		PerfLog.log_oslc("TrsService.addMembersToBaseForV2.processItem", System.currentTimeMillis() - startProcessItem);
	    }
	}
	
	// Same shape listing as V1, but attached with ldp:member.
	if (!isLDX) {
	    List<URI> resourceShapeURIs = getAllResourceShapeURIs(projectsMap);
	    Property memberProperty = model.createProperty("http://www.w3.org/ns/ldp#", 
			    "member");
	    for (URI resourceShapeURI : resourceShapeURIs) {
		Resource shapeResource = model.createResource(resourceShapeURI.toString());
		base.addProperty(memberProperty, shapeResource);
	    }
	}
	
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.addMembersToBaseForV2", System.currentTimeMillis() - start);
	}
	
	logger.traceExit(CLAZZ, "addMembersToBaseForV2");
    }
    
    /**
     * Collects one resource shape URI per non-archived project area and registered item type; e.g.
     * 3 project areas and 10 registered types give 30 URIs, less one for each project area without
     * PLE, where the configuration type is skipped. The PLE cache passed in is the one the member
     * loop already filled.
     */
    private List<URI> getAllResourceShapeURIs(Map<IProjectAreaHandle, Boolean> projectsMap) throws TeamRepositoryException{
	List<URI> resourceShapeURIs = new ArrayList<URI>();
	Map<IItemType, ITrsBaseContributor> baseContributorTypeMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();
	List<IItem> allProjects = getAllProjects();
	for (IItem item : allProjects) {
	    IProjectArea projectArea = (IProjectArea) item;
	    Iterator<IItemType> typeIterator = baseContributorTypeMap.keySet().iterator();
	    while (typeIterator.hasNext()) {
		IItemType itemType = typeIterator.next();
		if (!getProjectAreaIsEnabledFromLocalCache(projectsMap, projectArea) && itemType == IConfiguration.ITEM_TYPE){
		    continue;
		}
		ITrsBaseContributor baseContributor = baseContributorTypeMap.get(itemType);
		URI resourceShapeURI = baseContributor.createResourceShapeUriForTrs(projectArea, itemType);
		resourceShapeURIs.add(resourceShapeURI);
	    }
	}
	return resourceShapeURIs;
    }

    /**
     * Rebuilds the full request URL with its query string for log messages and error variables; an
     * empty query string adds no "?".
     */
    private String resolveRequestUrl(HttpServletRequest request) {
	logger.traceEntry(CLAZZ, "resolveRequestUrl");

	StringBuffer requestUrl = request.getRequestURL();
	String queryString = request.getQueryString();

	if (queryString != null && queryString.length() > 0) {
	    requestUrl.append("?");
	    requestUrl.append(queryString);
	}

	logger.traceExit(CLAZZ, "resolveRequestUrl");
	return requestUrl.toString();
    }

    /**
     * Builds a base URI: the public repository URL plus the version alias, the path "/base/" with
     * the base UUID, and a pageNum parameter. Page -1 names the base as a whole and perform_GET
     * redirects it to page 0. isLDX is carried into the URI so the next request keeps the same
     * filtering.
     */
    public ITrsServiceUri createBaseUri(ITrsBaseHandle base, int page, ITrsServiceUri.TrsVersion trsVersion, boolean isLDX)
	    throws TrsServiceUriException {
	logger.traceEntry(CLAZZ, "createBaseUri");

	StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
	serviceUrl.append(getTrsServiceAlias(trsVersion));
	StringBuilder path = new StringBuilder();
	path.append("/");
	path.append("base");
	path.append("/");
	path.append(base.getItemId().getUuidValue());
	// The page number travels as a string parameter, e.g. "-1" for the base or "2" for the third
	// page.
	Map<String, String[]> requestParms = new HashMap<String, String[]>();
	requestParms.put("pageNum",
		new String[] { String.valueOf(page) });

	ITrsServiceUri uri = TrsServiceUri.create(serviceUrl.toString(),
		path.toString(), requestParms, trsVersion, isLDX);
	logger.traceExit(CLAZZ, "createBaseUri");
	return uri;
    }
 
    private ITrsBaseHandle getCurrentBase() throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getCurrentBase");

	long start = System.currentTimeMillis();

	final ITrsEventService eventService = (ITrsEventService) getService(ITrsEventService.class);
	final ITrsBaseService baseService = (ITrsBaseService) getService(ITrsBaseService.class);
	IBucketLockService bucketLockService = (IBucketLockService) getService(IBucketLockService.class);

	// While a base is being built no TRS document can point at one, so null is returned and the
	// request gets 503.
	if (baseService.isBaseCreationRunning()) {
	    return null;
	}

	// The first lookup runs outside a transaction; a transaction is started only when no base
	// exists yet.
	ITrsBaseHandle base = baseService.findMostRecentBase();
	if (base == null) {
	    // create the first base in a transaction, unless another one got there first
	    base = (ITrsBaseHandle) bucketLockService.runInTransactionWithRetry(
		    new ITransactionRunnable<ITrsBaseHandle>() {
			@Override
			public ITrsBaseHandle run()
				throws TeamRepositoryException {
			    // The lookup is repeated inside the transaction so that when two requests race,
			    // the later one finds the base the first created instead of making another. A new
			    // base covers all configurations of non-archived project areas and is handed the
			    // latest change event.
			    ITrsBaseHandle newbase = baseService.findMostRecentBase();
			    if (newbase == null) {
				ITrsChangeEventHandle lastChangeEvent = eventService.findLastChangeEvent();
				List<IConfiguration> existingConfigurations = getAllConfigurations();
				newbase = baseService.createBase(
					existingConfigurations, 
					lastChangeEvent);
			    }
			    return newbase;
			}
		    }, null, TrsService.class.getCanonicalName(), 0);

	}

	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.getCurrentBase", System
		    .currentTimeMillis()
		    - start);
	}

	logger.traceExit(CLAZZ, "getCurrentBase");
	return base;
    }

    /**
     * Builds "<repository URL><alias>/changeLog/<order>" with no parameters; e.g. order 476 on V2
     * gives a URI ending in "trs2/changeLog/476", which getChangelogModel turns into events below
     * 476.
     */
    public ITrsServiceUri createChangeLogUri(long order, ITrsServiceUri.TrsVersion trsVersion, boolean isLDX)
	    throws TrsServiceUriException {
	logger.traceEntry(CLAZZ, "createChangeLogUri");

	StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
	serviceUrl.append(getTrsServiceAlias(trsVersion));
	StringBuilder path = new StringBuilder();
	path.append("/");
	path.append("changeLog");
	path.append("/");
	path.append(order);
	ITrsServiceUri uri = TrsServiceUri.create(serviceUrl.toString(),
		path.toString(), null, trsVersion, isLDX);
	logger.traceExit(CLAZZ, "createChangeLogUri");

	return uri;
    }
    
    /**
     * Parses an absolute TRS URI back into an ITrsServiceUri. The version comes from
     * getTrsVersion, and the URI must start with this server's public URL plus that version's
     * alias; a null or foreign URI throws TrsServiceUriException.
     */
    public ITrsServiceUri createUri(String uri, boolean isLDX) throws TrsServiceUriException {
	logger.traceEntry(CLAZZ, "createUri");

	if (uri == null) {
	    throw new TrsServiceUriException("provided URI is null");
	}

	ITrsServiceUri.TrsVersion trsVersion = getTrsVersion(uri);
	
	StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
	serviceUrl.append(getTrsServiceAlias(trsVersion));
	// Only URIs under this server's own TRS root are accepted; the alias is part of the prefix, so
	// a "trs2" URI is checked against the "trs2" root.
	if (!uri.startsWith(serviceUrl.toString())) {
	    throw new TrsServiceUriException("remote URIs are not supported");
	}

	// What follows the root becomes the path, e.g. "/changeLog/476".
	String path = uri.substring(serviceUrl.length());
	ITrsServiceUri trsUri = TrsServiceUri.create(serviceUrl.toString(),
		path, null, trsVersion, isLDX);
	logger.traceExit(CLAZZ, "createUri");
	return trsUri;
    }
    

    /**
     * Builds the URN "urn:<namespace>:<type name>:<uuid>" for a change event from the change event
     * item type and the event's UUID; the same URN names a change in a change log and the cutoff
     * event of a base, so clients can match the two.
     */
    public URI createEventUri(ITrsChangeEventHandle event) {
	StringBuilder sb = new StringBuilder();
	sb.append("urn");
	sb.append(":");
	sb.append(ITrsChangeEvent.ITEM_TYPE.getNamespaceURI());
	sb.append(":");
	sb.append(ITrsChangeEvent.ITEM_TYPE.getName());
	sb.append(":");
	sb.append(event.getItemId().getUuidValue());

	return URI.create(sb.toString());
    }

    @Override
    protected void configurationChanged() {
	logger.traceEntry(CLAZZ, "configurationChanged");

	// Reloads the change log page size from the "changelog.pagesize" property; being static, the
	// new size applies to all later change log requests.
	changelogPageSize = getIntegerConfigProperty(PROPERTY_CHANGELOG_PAGESIZE);

	logger.traceExit(CLAZZ, "configurationChanged");
    }

    /**
     * Collects the complete items for a query result across all its pages. The first page is the
     * one passed in; each further page is fetched by token from its next start position until
     * hasNext is false. The result limit set on the query still bounds the total.
     */
    private List<IItem> getAllItemsForPages(IItemQueryPage page)
	    throws TeamRepositoryException {
	logger.traceEntry(CLAZZ, "getAllItemsForPages");
	List<IItem> results = new ArrayList<IItem>(page.getResultSize());
	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	IQueryService qSvc = (IQueryService) getService(IQueryService.class);

	// Each page's handles are fetched complete in one batch before moving to the next page.
	for (;;) {
	    IItem[] items = RepositoryUtils.fetchItems(rSvc, page
		    .handlesAsArray(), IRepositoryItemService.COMPLETE);
	    for (IItem item : items) {
		results.add(item);
	    }
	    if (page.hasNext()) {
		// Later pages are requested with Integer.MAX_VALUE as page size, so the rest is asked for
		// as one page.
		page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page
			.getNextStartPosition(), Integer.MAX_VALUE);
	    } else {
		break;
	    }
	}
	logger.traceExit(CLAZZ, "getAllItemsForPages");
	return results;
    }

    /**
     * Creates an empty in-memory Jena model with the prefixes for TRS 1.0 and 2.0, trspatch, LDP,
     * XML Schema and the RDF vocabularies, so RDF/XML output uses short prefixes.
     */
    private Model createModel() {
	// register the namespace prefixes used in TRS documents
	Model model = ModelFactory.createDefaultModel();
	model.setNsPrefix("trs2", "http://open-services.net/ns/core/trs#");
	model.setNsPrefix("trs1", "http://galbenia.net/ns/trs#");
	model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
	model.setNsPrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
	model.setNsPrefix("trspatch", "http://open-services.net/ns/core/trspatch#");
	model.setNsPrefix("xsd", "http://www.w3.org/2001/XMLSchema#");
	model.setNsPrefix("ldp", "http://www.w3.org/ns/ldp#");
	
	return model;
    }

    /**
     * Formats the request URL, remote address and every header value for trace output, one line
     * per value; the values of Authorization and Cookie headers are replaced with "****".
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private String getRequestInfo(HttpServletRequest request) {
	StringBuilder details = new StringBuilder();
	details.append("\n");

	// request url
	details.append("Request URL: " + resolveRequestUrl(request) + "\n");

	details.append("Remote Address: " + request.getRemoteAddr() + "\n");

	// headers; credentials are masked
	Enumeration<String> headers = request.getHeaderNames();
	while (headers.hasMoreElements()) {
	    String header = (String) headers.nextElement();
	    // Header names are compared ignoring case, so "cookie" or "AUTHORIZATION" are masked too.
	    boolean sensitive = "Authorization".equalsIgnoreCase(header)
		    || "Cookie".equalsIgnoreCase(header);
	    Enumeration<String> values = request.getHeaders(header);
	    while (values.hasMoreElements()) {
		String value = (String) values.nextElement();
		if (sensitive) {
		    value = "****";
		}
		details.append("\t" + header + " = " + value + "\n");
	    }
	}

	// return string
	return details.toString();
    }

    private IQualityManagerConfigurationService getConfigService() {
	return (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
    }

    /**
     * Gathers every configuration of every non-archived project area; it is called only when the
     * first base is created.
     */
    private List<IConfiguration> getAllConfigurations()
	    throws TeamRepositoryException {
	final List<IConfiguration> configurations = new ArrayList<IConfiguration>();
	IQualityManagerConfigurationService configService = getConfigService();
	List<IItem> projectAreas = getAllProjects();
	for (IItem projectArea : projectAreas) {
	    IConfiguration[] configs = configService
		    .getConfigurationsForProjectArea((IProjectAreaHandle) projectArea);
	    configurations.addAll(Arrays.asList(configs));
	}
	return configurations;
    }

    /**
     * Lists non-archived project areas as complete items, starting with a query page of 2048 and
     * fetching any remaining pages.
     */
    private List<IItem> getAllProjects() throws TeamRepositoryException {
	IItemQueryPage page = ((IQueryService) getService(IQueryService.class))
		.queryItems(
			createAllProjectsQuery(),
			new Object[0],
			2048);
	return CommonUtils
		.getAllItemsForPages(
			page,
			(IRepositoryItemService) getService(IRepositoryItemService.class),
			(IQueryService) getService(IQueryService.class));
    }

    /**
     * Matches only project areas whose archived flag is false.
     */
    private static IItemQuery createAllProjectsQuery() {
	BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
	IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
	query.filter(queryModel.archived()._isFalse());
	return query;
    }

    /**
     * Data query for the highest order among earlier events of type 5, 6 or 7 whose event item is
     * the given configuration; arguments are the configuration handle and the order bound.
     */
    private static IDataQuery getBeforeETagQueryForConfiguration() {
	BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
	IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);

	IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE);
	predicate = predicate._and(queryModel.eventItem()._eq(query.newItemHandleArg()));
	// also the order number needs to be less than < the current order number
	predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
	// the event needs to add, modify or delete a component element
	predicate = predicate._and(queryModel.changeType()._in(new Number[] {
		5,
		6,
		7 }));

	query.filter(predicate);
	// Selects only the maximum order, so the result has at most one row holding one long.
	query.select(query.max(queryModel.order()));

	return query;
    }

    /**
     * Data query for the highest order among earlier events of type 5, 6 or 7 whose event item is
     * not a configuration but whose recorded configuration is the given one.
     */
    private static IDataQuery getBeforeETagQueryForNonConfiguration() {
	BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
	IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);

	// With configuration event items excluded, the configuration match goes through the event's
	// configuration field instead of its event item.
	IPredicate predicate = queryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not(); // eventitem is not a configuration
	predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
	predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
	// the event needs to be of changetype add, modify or delete
	predicate = predicate._and(queryModel.changeType()._in(new Number[] {
		5,
		6,
		7 }));

	query.filter(predicate);
	query.select(query.max(queryModel.order()));
	return query;
    }

    /**
     * Returns the larger of the two maxima, or 0 when neither query finds anything. For example,
     * with content events on the configuration itself at 40 and element events in it at 52 and 55,
     * a call with order 60 returns 55.
     */
    private long computeBeforeETag(IConfigurationHandle configuration, long order)
	    throws TeamRepositoryException {
	long start = System.currentTimeMillis();
	
//	beforeETag is the order of the latest earlier add/modify/delete event that
//	either has the configuration itself as event item, or has a non-configuration
//	event item in that configuration; one query for each case.

	IQueryService querySvc = (IQueryService) getService(IQueryService.class);

	IDataQueryPage page = querySvc.queryData(
		getBeforeETagQueryForConfiguration(), new Object[] {
			configuration, order }, 1);
	// An empty result means no earlier event of that kind, counted as 0.
	long previousOrder = (page.getResultSize() == 0 ? 0 : page.getRow(0)
		.getLong(0));

	page = querySvc.queryData(getBeforeETagQueryForNonConfiguration(), new Object[] {
		configuration,  order }, 1);
	long previousOrder2 = (page.getResultSize() == 0 ? 0 : page.getRow(0)
		.getLong(0));
	if (PerfLog.isOslcEnabled()) {
	    PerfLog.log_oslc("TrsService.computeBeforeETag", System
		    .currentTimeMillis()
		    - start);
	}
	// On a tie both maxima are the same number, so either return gives the same value.
	if (previousOrder2 >= previousOrder) {
	    return previousOrder2; 
	}
	return previousOrder; 
    }


    /**
     * Maps a change type number to a Creation, Modification or Deletion class in the requested
     * version's namespace: 1 Creation, 2 and 8 Modification, 3 and 4 Deletion. Types 5, 6 and 7
     * resolve only with PLE on; 5 and 6 give Creation and Deletion when the event item is a
     * configuration and Modification otherwise, and 7 gives Modification. Types 9 and 10 give
     * Deletion and Creation, except that V1 with PLE off reports Modification. Any other type, or
     * an unknown version, returns null with a warning, and callers drop the event.
     */
    private Resource getChangeTypeResource(ITrsChangeEvent changeLogEntry,
	    boolean isPLEEnabled, Model model, ITrsServiceUri.TrsVersion trsVersion) {
	int changeType = changeLogEntry.getChangeType();
	Resource changeTypeResource = null;
	IItemHandle eventItem = changeLogEntry.getEventItem();
	
	if (changeType == 2) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		changeTypeResource = model.createResource(
			"http://galbenia.net/ns/trs#Modification");
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Modification");
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 1) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		changeTypeResource = model.createResource(
			"http://galbenia.net/ns/trs#Creation");
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Creation");
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 3) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		changeTypeResource = model.createResource(
			"http://galbenia.net/ns/trs#Deletion");
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Deletion");
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 4) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		changeTypeResource = model.createResource(
			"http://galbenia.net/ns/trs#Deletion");
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Deletion");
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 5) {
	    // With PLE off no branch assigns a resource, so types 5 to 7 return null without a warning
	    // and the event is dropped.
	    if (isPLEEnabled) {
		if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
			changeTypeResource = model.createResource(
				"http://galbenia.net/ns/trs#Creation");								
		    } else {
			changeTypeResource = model.createResource(
				"http://galbenia.net/ns/trs#Modification");			
		    }
		}else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
			changeTypeResource = model.createResource(
				"http://open-services.net/ns/core/trs#Creation");								
		    } else {
			changeTypeResource = model.createResource(
				"http://open-services.net/ns/core/trs#Modification");			
		    }
		} else {
		    logger.warning(CLAZZ,
			    "getChangeTypeResource",
			    "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			    new Object[] { trsVersion });
		}				    
	    }
	} else if (changeType == 6) {
	    if (isPLEEnabled) {
		if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
			changeTypeResource = model.createResource(
				"http://galbenia.net/ns/trs#Deletion");								
		    } else {
			changeTypeResource = model.createResource(
				"http://galbenia.net/ns/trs#Modification");			
		    }					
		}else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
			changeTypeResource = model.createResource(
				"http://open-services.net/ns/core/trs#Deletion");								
		    } else {
			changeTypeResource = model.createResource(
				"http://open-services.net/ns/core/trs#Modification");			
		    }					
		} else {
		    logger.warning(CLAZZ,
			    "getChangeTypeResource",
			    "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			    new Object[] { trsVersion });
		}
	    }
	} else if (changeType == 7) {
	    if (isPLEEnabled) {
		if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		    changeTypeResource = model.createResource(
			    "http://galbenia.net/ns/trs#Modification");								
		}else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		    changeTypeResource = model.createResource(
			    "http://open-services.net/ns/core/trs#Modification");								
		} else {
		    logger.warning(CLAZZ,
			    "getChangeTypeResource",
			    "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			    new Object[] { trsVersion });
		}
	    }
	} else if (changeType == 8) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		changeTypeResource = model.createResource(
			"http://galbenia.net/ns/trs#Modification");
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Modification");
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 9) {
	    // Only V1 depends on PLE for types 9 and 10; V2 always reports Deletion and Creation.
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		if (isPLEEnabled) {
		    changeTypeResource = model.createResource(
			    "http://galbenia.net/ns/trs#Deletion");
		} else {
		    changeTypeResource = model.createResource(
			    "http://galbenia.net/ns/trs#Modification");
		}
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Deletion");			
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else if (changeType == 10) {
	    if (trsVersion == ITrsServiceUri.TrsVersion.V1) {
		if (isPLEEnabled) {
		    changeTypeResource = model.createResource(
			    "http://galbenia.net/ns/trs#Creation");
		} else {
		    changeTypeResource = model.createResource(
			    "http://galbenia.net/ns/trs#Modification");
		}
	    }else if (trsVersion == ITrsServiceUri.TrsVersion.V2) {
		changeTypeResource = model.createResource(
			"http://open-services.net/ns/core/trs#Creation");			
	    } else {
		logger.warning(CLAZZ,
			"getChangeTypeResource",
			"CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING",
			new Object[] { trsVersion });
	    }
	} else {
	    // The warning names the unknown type and the event's UUID so the stored event can be
	    // found.
	    logger.warning(CLAZZ,
		    "getChangeTypeResource",
		    "CALM_OSLC_UNKNOWN_CHANGE_TYPE_WARNING",
		    new Object[] { changeType,
			    changeLogEntry.getItemId().getUuidValue() });
	}
	return changeTypeResource;
    }
    
    /**
     * Writes a trace line per event of a V2 model, walking orders from the largest down by at most
     * 1000 steps and stopping above 0; e.g. a largest order of 1500 visits 1500 to 500, one of 30
     * visits 30 to 1, and orders with no event are skipped. Patch events print separate D and A
     * lines with both etags and the selections subject; others print the changed URI.
     */
    private void print(Model model) {
	String methodName = "print";
	long order = getLargestOrder (model);
	
	
	// Each step calls getEvent, which scans all events, so the work grows with the number of
	// events times the range walked.
	for (long j = order; j >= order - 1000 && j > 0; j--) {
	    Resource event = getEvent (model, j);
	    if (event != null) {
		long internalOrder = getOrder (event);
		String eventType = getRdfType (event);
		String simpleType = eventType.substring (eventType.indexOf("#") + 1);
		String changed = getChanged (event);
		String configuration = null;
		
		if (isPatchEvent (event)){
		    configuration = getRdfPatchSubject (event);
		    String added = getRdfPatchAddedObject (event);
		    String deleted = getRdfPatchDeletedObject (event);
		    String beforeETag = String.valueOf (getBeforeETag (event));
		    String afterETag = String.valueOf (getAfterETag (event));
			
		    if (!deleted.isEmpty ()) {
			String output = internalOrder + "||" + simpleType + ":D" + "||" + deleted + "||B:" +
			    beforeETag + "||A:" + afterETag + "||" + configuration;
			logger.trace(CLAZZ, methodName, output);
		    }
		    if (!added.isEmpty ()) {
			String output = internalOrder + "||" + simpleType + ":A" + "||" + added + "||B:" + beforeETag +
			    "||A:" + afterETag + "||" + configuration;
			logger.trace(CLAZZ, methodName, output);
		    }
		}
		else {
		    // configuration is only set for patch events, so these lines print "null" in its
		    // place.
		    String output = internalOrder + "||" + simpleType + "      ||" + changed + "||" + configuration;
		    logger.trace(CLAZZ, methodName, output);
		}				
	    }
		    		
	}		
    }
    
    /**
     * Takes the first element after sorting; the model must hold at least one event with a trs2
     * order property.
     */
    private long getLargestOrder (Model model) {
	List<Resource> changeEvents = getTrsChangeEventsInOrder (model);
	Resource latestEvent = changeEvents.get(0);
	return getOrder (latestEvent);
    }
    
    /**
     * Reads the first trs2 order value of a change event as a long; V1 events carry the trs1 order
     * property instead, so this applies only to V2 models.
     */
    private long getOrder (Resource changeEvent) {
	Model model = changeEvent.getModel ();
	String TRS_ORDER = "http://open-services.net/ns/core/trs#order";
	
	Property orderProperty = model.createProperty (TRS_ORDER);
    	Statement orderStmt = changeEvent.listProperties (orderProperty).toList ().get (0);
    	return orderStmt.getLong ();
    	
    }

    /**
     * Sorts events with a comparator that returns 0 when the first order is larger and 1
     * otherwise; getLargestOrder takes the first element of the result.
     */
    private List<Resource> getTrsChangeEventsInOrder (Model model) {
	List<Resource> changeEvents = getTrsChangeEvents (model);
	
	Collections.sort (changeEvents, new Comparator<Resource>() {
	   @Override
	   public int compare(Resource r1, Resource r2) {
	       return getOrder (r1) > getOrder (r2) ? 0 : 1;
	   }
	});
	
	return changeEvents;
    }
    
    /**
     * Every subject that has a trs2 order property counts as a change event.
     */
    private List<Resource> getTrsChangeEvents(Model model) {
	Property orderProperty = model.createProperty("http://open-services.net/ns/core/trs#order");
    	return model.listResourcesWithProperty(orderProperty).toList();
    }
    
         
    /**
     * Linear scan for the event with the given order, or null when none has it.
     */
    private Resource getEvent (Model model, long order) {
       List<Resource> changeEvents = getTrsChangeEvents (model);
	
       for (Resource event: changeEvents) {
	   if (getOrder (event) == order) {
	       return event;
	   }	    	   
       }
       return null;	   
    }
    
    /**
     * Returns the URI of the event's first rdf:type; print keeps only the part after "#", e.g.
     * "Creation".
     */
    private String getRdfType (Resource changeEvent) {
    	Model model = changeEvent.getModel ();
	Property rdfTypeProperty = model.createProperty ("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
	Statement rdfTypeStmt = changeEvent.listProperties (rdfTypeProperty).toList ().get (0);
	return rdfTypeStmt.getObject ().asResource ().getURI ().toString ();
    }
    
    /**
     * Returns the URI of the event's first trs2 changed target.
     */
    private String getChanged (Resource changeEvent) {
    	Model model = changeEvent.getModel ();
	Property changedProperty = model.createProperty ("http://open-services.net/ns/core/trs#changed");
    	Statement changedStmt = changeEvent.listProperties (changedProperty).toList ().get (0);
    	Resource changedResource = changedStmt.getObject ().asResource ();
    	return changedResource.getURI ().toString ();
    }
    
    /**
     * An event counts as a patch event when it has at least one trspatch rdfPatch literal.
     */
    private boolean isPatchEvent (Resource changeEvent) {
    	Model model = changeEvent.getModel ();
    	Property rdfPatchProperty = model.createProperty ("http://open-services.net/ns/core/trspatch#rdfPatch");
    	List <Statement> patchStmt = changeEvent.listProperties (rdfPatchProperty).toList ();
    	
    	if (patchStmt.size () > 0)
    	    return true;
    	
    	return false;
    }
    
    /**
     * Takes the text between the first "<" and the first ">" of the patch, which is the selections
     * URI, since every line written by createPatchEventStatementObject has that subject first.
     */
    private String getRdfPatchSubject (Resource patchEvent) {
	
	String patchString = getRdfPatch (patchEvent);
	String subject;
	
	int start, end;
	start = patchString.indexOf ("<");
	end = patchString.indexOf (">");
	
	subject = patchString.substring (start + 1, end);
	
    	return subject;
    }
    
    /**
     * Reads the event's first rdfPatch literal as a string; callers check isPatchEvent first.
     */
    private String getRdfPatch (Resource patchEvent) {
    	Model model = patchEvent.getModel ();	
    	Property rdfPatchProperty = model.createProperty ("http://open-services.net/ns/core/trspatch#rdfPatch");
    	Statement rdfPatch = patchEvent.listProperties (rdfPatchProperty).toList ().get (0);
    	
    	return rdfPatch.getString ();
    }
    
    /**
     * Only add and modify patches have an added object; others give "". The rest cuts the patch
     * after the "A <" marker, then strips the subject and predicate segments by index arithmetic
     * and returns what is left.
     */
    private  String getRdfPatchAddedObject (Resource patchEvent) {
    	String patchString = getRdfPatch (patchEvent);
    	
    	if (!isAddPatch (patchEvent) && !isModifyPatch (patchEvent))
    	    return "";
    	
    	int start = patchString.indexOf ("A <");
    	String addedObjectString = patchString.substring (start + 2, patchString.length ());
    	start = patchString.indexOf ("<");
    	int end = patchString.indexOf (">");
    	String subject = addedObjectString.substring (start - 1, end - 2);
    	addedObjectString = addedObjectString.substring (subject.length () + 3, addedObjectString.length ());
    	
    	start = addedObjectString.indexOf ("<");
    	end = addedObjectString.indexOf (">");
    	String predicate = addedObjectString.substring (start, end + 2);
    	addedObjectString = addedObjectString.substring (predicate.length () + 1, addedObjectString.length () - 3);
    	return addedObjectString;
    }
    
    /**
     * Only modify and delete patches have a deleted object; add patches give "". For a modify
     * patch the D line is the text between "D <" and "A <"; for a delete patch it runs from "D <"
     * to the end. The subject and predicate segments are then stripped by index arithmetic and the
     * remainder returned.
     */
    private  String getRdfPatchDeletedObject (Resource patchEvent) {
	String patchString = getRdfPatch (patchEvent);
	
	if (isModifyPatch (patchEvent)) {
	    int start = patchString.indexOf ("D <");
	    int end = patchString.indexOf ("A <");
	    String deletedObjectString = patchString.substring (start + 2, end - 2);
	    start = deletedObjectString.indexOf ("<");
	    end = deletedObjectString.indexOf (">");
	    String subject = deletedObjectString.substring (start, end + 1);
	    deletedObjectString = deletedObjectString.substring (subject.length () + 1, deletedObjectString.length ());
	    
	    start = deletedObjectString.indexOf ("<");
	    end = deletedObjectString.indexOf (">");
	    String predicate = deletedObjectString.substring (start, end + 2);
	    deletedObjectString = deletedObjectString.substring (predicate.length () + 1, deletedObjectString.length () - 1);
	    
	    return deletedObjectString;
	    
	}
	else if (isDeletePatch (patchEvent)) {
	    int start = patchString.indexOf ("D <");
	    int end = patchString.indexOf (">");
	    String subject = patchString.substring (start + 3, end);
	    String deletedObjectString = patchString.substring (subject.length () + 5, patchString.length ());
	    start = deletedObjectString.indexOf ("<");
	    end = deletedObjectString.indexOf (">");
	    String predicate = deletedObjectString.substring (start, end + 2);
	    deletedObjectString = deletedObjectString.substring (predicate.length () + 1, deletedObjectString.length () - 3);
	    
	    return deletedObjectString;
	}
	
	return ""; 
    }
    
    /**
     * Classifies a patch by the markers its text contains: only "A <" is an add, only "D <" a
     * delete, and both a modify, matching change types 5, 6 and 7 in
     * createPatchEventStatementObject.
     */
    private boolean isAddPatch (Resource patchEvent)  {
    	String patchString = getRdfPatch (patchEvent);
    	if (patchString.contains ("A <") && !patchString.contains ("D <")) {
    	    return true;
    	}
    	return false; 
    }
    
    private boolean isDeletePatch (Resource patchEvent)  {
    	String patchString = getRdfPatch (patchEvent);
    	if (!patchString.contains ("A <") && patchString.contains ("D <")) {
    	    return true;
    	}
    	return false; 
    }
    
    private boolean isModifyPatch (Resource patchEvent)  {
    	String patchString = getRdfPatch (patchEvent);
    	if (patchString.contains ("A <") && patchString.contains ("D <")) {
    	    return true;
    	}
    	return false; 
    }
    
    
    /**
     * Reads the first trspatch afterEtag value as a long; only patch events carry one.
     */
    private long getAfterETag (Resource patchEvent)  {
    	Model model = patchEvent.getModel ();	
    	Property afterETagProperty = model.createProperty ("http://open-services.net/ns/core/trspatch#afterEtag");
    	Statement afterEtagStmt = patchEvent.listProperties (afterETagProperty).toList ().get (0);
    	return afterEtagStmt.getLong ();
    }
    
    /**
     * Reads the first trspatch beforeEtag value as a long; only patch events carry one.
     */
    private long getBeforeETag (Resource patchEvent)  {
    	Model model = patchEvent.getModel ();	
    	Property beforeETagProperty = model.createProperty ("http://open-services.net/ns/core/trspatch#beforeEtag");
    	Statement beforeEtagStmt = patchEvent.listProperties (beforeETagProperty).toList ().get (0);
    	return beforeEtagStmt.getLong ();
    }
    
    /**
     * "trs2" for V2 and "trs" for V1 or null; the alias is the last segment of the service root
     * that all TRS URIs start with.
     */
    private String getTrsServiceAlias (ITrsServiceUri.TrsVersion trsVersion) {
	if (trsVersion != null && ITrsServiceUri.TrsVersion.V2.equals (trsVersion))
	    return "trs2";
	else
	    return "trs";
    }
    
    /**
     * Finds the version from a URI or path. A value ending in "trs2" or "trs" is decided at once;
     * otherwise it looks for "/trs2/", "/trs/", "/trs2?" and "/trs?" in that order and takes the
     * first match. For example ".../trs2/changeLog/5" gives V2 and ".../trs?x=1" gives V1; a value
     * with none of these throws TrsServiceUriException.
     */
    private ITrsServiceUri.TrsVersion getTrsVersion (String uri) throws TrsServiceUriException {
	
	ITrsServiceUri.TrsVersion trsVersion = ITrsServiceUri.TrsVersion.V1;
	// A value ending in "trs2" does not end in "trs", and "/trs2/" does not contain "/trs/", so
	// the V1 tests never catch a V2 value.
	if (uri.endsWith ("trs2"))
	    return ITrsServiceUri.TrsVersion.V2;
	else if (uri.endsWith ("trs"))
	    return ITrsServiceUri.TrsVersion.V1;
	
			
	String[] segChars = {"/", "?"}; // possible character follows the version segment 	
	int prefixIndex = -1;

	for (int i = 0; i < segChars.length; i++) {		
	    prefixIndex = uri.indexOf ("/trs2" + segChars[i]);
	    if (prefixIndex != -1){
		trsVersion = ITrsServiceUri.TrsVersion.V2;
		break;
	    }
	    prefixIndex = uri.indexOf ("/trs" + segChars[i]);
	    if (prefixIndex != -1){
		trsVersion = ITrsServiceUri.TrsVersion.V1;
		break;
	    }
	}
	
	if (prefixIndex == -1) {
	    throw new TrsServiceUriException("URL does not contain TRS service prefix : " + uri);
	}
	
	return trsVersion;
    }
    
    /**
     * Maps a custom attribute scope literal to the name of the item type it applies to, e.g.
     * "TESTSUITE_RESULT" to "ExecutionResultGroup"; unlisted scopes give null.
     */
    private String getItemTypeFromCustomAttributeScope(String scope) {
		if (scope.equals("TEST_PLAN"))
			return "VersionedTestPlan";
	
		else if (scope.equals("TEST_CASE"))
			return "VersionedTestCase";
	
		else if (scope.equals("TESTCASE_EXECUTIONRECORD"))
			return "TestcaseExecutionRecord";
	
		else if (scope.equals("TEST_SCRIPT"))
			return "VersionedExecutionScript";
	
		else if (scope.equals("TESTCASE_RESULT"))
			return "ExecutionResult";
	
		else if (scope.equals("TEST_SUITE"))
			return "VersionedTestSuite";
	
		else if (scope.equals("TESTSUITE_EXECUTIONRECORD"))
			return "TestSuiteExecutionRecord";
	
		else if (scope.equals("TESTSUITE_RESULT"))
			return "ExecutionResultGroup";
	
		else return null;
    }
    
    /**
     * Maps a category type scope to an item type name. Both execution script scopes map to
     * "VersionedExecutionScript"; "Datapool", "Keyword" and any unlisted scope pass through
     * unchanged, so folder scopes serve directly as type names.
     */
    private String getItemTypeFromCategoryTypeScope(String scope) {
		if (scope.equals("TestPlan"))
			return "VersionedTestPlan";

		else if (scope.equals("TestCase"))
			return "VersionedTestCase";

		else if (scope.equals("ManualExecutionScript"))
			return "VersionedExecutionScript";

		else if (scope.equals("RemoteExecutionScript"))
			return "VersionedExecutionScript";

		else if (scope.equals("TestSuite"))
			return "VersionedTestSuite";

	    /*
		 * For folder items the scope is used as item type.
		 */

		else if (scope.equals("Datapool"))
			return "Datapool";
		else if (scope.equals("Keyword"))
			return "Keyword";

		else return scope;
    }

    /**
     * Gives the namespace for an item type name: the planning namespace for the versioned plan,
     * case, script and suite types, the execution namespace for the record and result types, and
     * separate namespaces for Datapool and Keyword; other names give null. Together with the name
     * it selects an item type from the registry.
     */
    private String getItemTypeNamespaceURI(String scope) {
		if (scope.equals("VersionedTestPlan") || scope.equals("VersionedTestCase")
				|| scope.equals("VersionedExecutionScript")
				|| scope.equals("VersionedTestSuite"))
			return "com.ibm.rqm.planning";

		else if (scope.equals("TestcaseExecutionRecord")
				|| scope.equals("ExecutionResult")
				|| scope.equals("TestSuiteExecutionRecord") || scope.equals("ExecutionResultGroup"))
			return "com.ibm.rqm.execution";

	    /*
		 * For folder items the item type is Datapool or Keyword
		 */
		else if (scope.equals("Datapool"))
			return "com.ibm.rqm.datapool";
		else if (scope.equals("Keyword"))
			return "com.ibm.rqm.keyword";

		return null;
    }

}
