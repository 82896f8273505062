/*
 * Serves Tracked Resource Set (TRS) GET requests over HTTP. perform_GET checks TRS read
 * permission, works out the protocol version from the request URI, parses the path into an
 * ITrsServiceUri and dispatches on its request type. It builds a Jena RDF model of the TRS
 * document, a base page or a change log page, and writes it as RDF/XML. Subclasses build the
 * document bodies through three abstract methods; this class runs the repository queries that feed
 * them, builds base, change log and event URIs, and maps change events to resource shape URIs and
 * change type resources. The change log page size is a static field shared by every instance and
 * refreshed from configuration.
 */
package com.ibm.rqm.oslc.trs.service;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.history.common.ITrsBase;
import com.ibm.rqm.history.common.ITrsBaseHandle;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsBaseService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.ITrsService;
import com.ibm.rqm.oslc.common.ITrsServiceUri;
import com.ibm.rqm.oslc.common.ITrsServiceUri.RequestType;
import com.ibm.rqm.oslc.common.ITrsServiceUri.TrsVersion;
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
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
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
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TrsService extends TeamRawService implements ITrsService, IOslcConstants {

	/**
	 * Shared tracer for every instance; each traced method brackets its work with
	 * traceEntry/traceExit calls that pass CLAZZ and the method name.
	 */
	protected static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.oslc.service");

    /** The full name of the class */
    private static final Class<TrsService> CLAZZ = TrsService.class;
    

    /**
     * Configuration key read by configurationChanged to replace changelogPageSize.
     */
    static final String PROPERTY_CHANGELOG_PAGESIZE = "changelog.pagesize";
    static final int MAX_CHANGELOG_PAGE_SIZE = 10000;
    /**
     * Number of change events on one change log page. It is static, so a configuration change made
     * through any instance applies to all of them; getChangelogModel queries one more than this
     * value.
     */
    private static int changelogPageSize         = 1000;
    /**
     * Number of newest change events embedded in the TRS document itself; getTrsModel queries 26
     * so it can tell whether older events exist.
     */
    private static final int TRS_MODEL_CHANGE_EVENTS_COUNT = 25;
    
    /**
     * Builds the change event query shared by getTrsModel and getChangelogModel. It takes one long
     * argument and keeps events whose order is strictly below it, newest first, capped at
     * resultLimit. For example, an argument of 500 with a limit of 1001 yields at most the 1001
     * events with orders 499, 498 and so on downward. Because the list is in descending order, its
     * last element is always the oldest, which the callers rely on when they drop the extra entry.
     */
    private static IItemQuery createChangelogEntriesQuery(int resultLimit) {
        
        final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        // Strict less-than, so the event whose order equals the argument is never returned; a
        // change log page for order N starts just below N.
        IPredicate predicate = queryModel.order()._lt(query.newLongArg());
        query.filter(predicate);
        query.orderByDsc(queryModel.order());
        query.distinct();
        // The limit is set by the caller one above the page size so an extra, older event reveals
        // whether a previous page exists.
        query.setResultLimit(resultLimit);
        
        return query;
    }
    
    /**
     * Returns a query to retrieve auditable links with a given link type name
     * @return A query to retrieve auditable links with a given link type name
     */
    private static IDataQuery createAuditableLinkQueryByLinkType() {
        
        // Builds a data query over auditable links filtered by equality on the link name, with one
        // string argument that hasQMLinkData fills with a link type name.
        BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel =
            BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
        
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(linksQueryModel);       
        IPredicate predicate = linksQueryModel.name()._eq(query.newStringArg());
        query.filter(predicate);      
        return query;
    }
    
    /**
     * Subclass hook that builds the TRS document model from the newest change events (already
     * trimmed to at most 25, newest first); previousChangeLogExists tells it whether an older
     * change log page should be linked.
     */
    protected abstract Model getTrsModelDocument(ITrsServiceUri trsServiceUri, List<IItem> changeLogEntries,
                                                 boolean previousChangeLogExists)
                                                                                 throws TeamRepositoryException;

    /**
     * Subclass hook that builds one page of a base; the int is the page number taken from the
     * request URI, and perform_GET redirects requests without a page number to page 0 before this
     * is reached.
     */
    protected abstract Model getBaseModelDocument(ITrsServiceUri trsServiceUri, 
                                                  ITrsBase itemTrsBase,int starIndex)
                                                                                                 throws TeamRepositoryException;

    /**
     * Subclass hook that builds one change log page from at most changelogPageSize events, newest
     * first; previousChangeLogExists is true only when the query returned more events than fit on
     * the page.
     */
    protected abstract Model getChangelogModelDocument(ITrsServiceUri trsServiceUri, List<IItem> changeLogEntries,
                                                       boolean previousChangeLogExists)
                                                                                       throws TeamRepositoryException;
    
    /**
     * Intercept the GET request to determine the correct return representation of the data.
     */
    @SuppressWarnings("null")
    public void perform_GET(String path, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // From here the method returns early with an HTTP error at each failed step: 403 without
        // TRS permission, 500 on repository failure, 400 for a URI that names no TRS service or
        // does not parse, 404 for an unknown base and 503 when no model results. A model is
        // written as RDF/XML with status 200.
        logger.traceEntry(CLAZZ, "perform_GET");
        // Start time for the whole request, reported to the performance log only when a model is
        // written.
        long startGet = System.currentTimeMillis();
        
        // Building the request dump walks every header, so it is done only when tracing is on.
        if (logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "perform_GET", getRequestInfo(request));
        }
        
        // require read permission to respond to TRS requests
        try {
            IPermissionService service = (IPermissionService) getService(IPermissionService.class);
            if (!service.hasTrsPermission()) {
                // Fallback for the warning message if the contributor record cannot be fetched;
                // that fetch failure is logged but still ends in the 403 below.
                String username = "unknown"; //$NON-NLS-1$
                IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
                try {
                    IContributor contributor = (IContributor) itemSvc.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
                    username = contributor.getUserId();
                }
                catch (TeamRepositoryException tre) {
                    logger.error(CLAZZ, "perform_GET", "CALM_OSLC_AUTHENTICATED_CONTRIBUTOR_NOT_FOUND_ERROR", tre);
                }
                
                Object[] variables = { username, resolveRequestUrl(request) };
                logger.warning(CLAZZ, "perform_GET", "CALM_OSLC_TRS_READ_PERMISSION_REQUIRED_ERROR", variables); //$NON-NLS-1$
                String message = logger.getMessage("CALM_OSLC_TRS_READ_PERMISSION_REQUIRED_ERROR", variables); //$NON-NLS-1$
                // The localized message goes into the 403 body as well as the log, so the client
                // sees which user and URL were refused.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, message);
                logger.traceExit(CLAZZ, "perform_GET");
                return;
            }
        }
        catch (TeamRepositoryException tre) {
            int returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            LogUtils.error("com.ibm.rqm.oslc.service", tre, "CALM_OSLC_SERVER_ERROR", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode });
            response.sendError(returnCode);
            return;
        }
        
        
        // Wrapped read-only before being handed to TrsServiceUri.create, so URI parsing cannot
        // change the request parameters.
        Map<String, String[]> parameterMap = Collections.unmodifiableMap(request.getParameterMap());
        String requestUri = request.getRequestURI();
        // Initial value only; getTrsVersion either returns a version or throws, and the throw ends
        // the request with 400.
        TrsVersion trsVersion = TrsVersion.V1;
        try {
            trsVersion = getTrsVersion(requestUri);
        } catch (TrsServiceUriException e) {
            Object[] variables = { request.getMethod(), resolveRequestUrl(request) };
            logger.info(CLAZZ, "perform_GET", "CALM_OSLC_INVALID_TRS_URL_ERROR", variables); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            logger.traceExit(CLAZZ, "perform_GET");
            return;
        } 
        // Base of every URI this request produces: the public repository URL followed by "trs2"
        // for V2 or "trs" otherwise.
        String serviceUrl = getPublicRepositoryURL().concat(getTrsServiceAlias(trsVersion));
        //SCM service uses trs API and we check where we respond in RDF/XML or Turtle format for LDXes
        String userAgent = request.getHeader("User-Agent");
        boolean isLDX = false;
        // The flag is passed into every ITrsServiceUri built for this request, including redirect
        // targets, so a client sending a User-Agent containing "LDX/1.0" keeps that treatment
        // across redirects.
        if(userAgent != null && userAgent.contains("LDX/1.0")) {
        	isLDX = true;
        }
        
        // parse url string into uri object
        ITrsServiceUri uri;
        try {
            uri = TrsServiceUri.create(serviceUrl, path, parameterMap, trsVersion, isLDX);
        } catch (TrsServiceUriException e) {
            Object[] variables = { request.getMethod(), resolveRequestUrl(request) };
            logger.info(CLAZZ, "perform_GET", "CALM_OSLC_INVALID_TRS_URL_ERROR", variables); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            logger.traceExit(CLAZZ, "perform_GET");
            return;
        }        
        // The request type decides which of the three model builders runs; any other type is
        // answered with 400 further down.
        RequestType requestType = uri.getRequestType();
        
        Model model = null;
        try 
        {
            
            if (requestType == RequestType.TRS)
            {
                // retrieve trs model
                model = getTrsModel(uri);
            }
            else if (requestType == RequestType.BASE)
            {
                // A null base id means the path named no particular base, which selects the
                // redirect-or-create branch below.
                UUID baseId = uri.getBaseId();
                if (baseId != null)
                {
                    // retrieve base model
                    IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
                    // The handle carries no state id, so the existence check and later fetch
                    // address the current state of the base.
                    ITrsBaseHandle baseHandle = (ITrsBaseHandle)ITrsBase.ITEM_TYPE.createItemHandle(baseId, null);
                    int page = uri.getPageNum();
                    // is the base valid?
                    if (!itemSvc.itemExists(baseHandle)) {
                        Object[] variables = { uri.toString() };
                        logger.error(CLAZZ, "perform_GET", "CALM_OSLC_BASE_NOT_FOUND_ERROR", variables); //$NON-NLS-1$ 
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        logger.traceExit(CLAZZ, "perform_GET");
                        return;
                    }
                    // A page number of -1 means the request carried none; the client is redirected
                    // to page 0 of the same base rather than served a page directly.
                    if(page == -1)
                    {
                        ITrsServiceUri baseUri = createBaseUri(baseHandle, 0, uri.getTrsVersion(), isLDX);
                        response.sendRedirect(baseUri.toString());
                        logger.traceExit(CLAZZ, "perform_GET");
                        return;                        
                    }
                    model = getBaseModel(uri);                    
                }
                else
                {
                    // get current base
                    ITrsBaseService trsBaseService = (ITrsBaseService)getService(ITrsBaseService.class);
                    // Resolution order for a bare base request: redirect to the current base if
                    // one exists, else answer 503 while a base is being built, else build one now
                    // and redirect to it.
                    ITrsBaseHandle currentBase = trsBaseService.getCurrentBase();
                    if (currentBase != null) 
                    {    
                        // redirect to it
                        ITrsServiceUri currentBaseUri = createBaseUri(currentBase, 0, uri.getTrsVersion(), isLDX);
                        response.sendRedirect(currentBaseUri.toString());
                        logger.traceExit(CLAZZ, "perform_GET");
                        return;
                    }
                    else if (trsBaseService.isBaseCreationRunning())
                    {
                        // signal client to wait a bit
                        response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Tracked Resource Set (TRS) base creation is currently in progress.");
                        logger.traceExit(CLAZZ, "perform_GET");
                        return;
                    }
                    else 
                    {
                        // create it on demand
                        ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);
                        
                        IQualityManagerConfigurationExecutionService configurationExecutionService = (IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class);
                        // The new base covers every configuration and is anchored at the latest
                        // change event, so clients can follow the change log from that point on.
                        ITrsBaseHandle newBase = trsBaseService.createBase(configurationExecutionService.getAllConfigurations(),
                                                                           trsEventService.findLastChangeEvent());
                        // When createBase returns null nothing is redirected and model stays null,
                        // so the request ends with the 503 at the bottom.
                        if (newBase != null)
                        {
                            // redirect to it
                            ITrsServiceUri newBaseUri = createBaseUri(newBase, 0, uri.getTrsVersion(), isLDX);
                            response.sendRedirect(newBaseUri.toString());
                            logger.traceExit(CLAZZ, "perform_GET");
                            return;
                        }
                    }

                }
            }
            else if (requestType == RequestType.CHANGELOG)
            {
                // retrieve changelog model
                model = getChangelogModel(uri);
            }
            else
            {
                Object[] variables = { resolveRequestUrl(request) };
                logger.info(CLAZZ, "perform_GET", "CALM_OSLC_BAD_REQUEST_ERROR", variables); //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                logger.traceExit(CLAZZ, "perform_GET");
                return;
            }
        } 
        catch (TrsServiceUriException e) 
        {
            Object[] variables = { resolveRequestUrl(request) };
            logger.info(CLAZZ, "perform_GET", "CALM_OSLC_BAD_REQUEST_ERROR", variables); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        }
        catch (TeamRepositoryException e) 
        {
            int returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            LogUtils.error("com.ibm.rqm.oslc.service", e, "CALM_OSLC_SERVER_ERROR", //$NON-NLS-1$ //$NON-NLS-2$
                           new Object[] { request.getMethod(), resolveRequestUrl(request), returnCode });
            response.sendError(returnCode);
            return;
        }
        
        
        // The model is null only when a bare base request could neither find nor create a base, or
        // when a builder returned null; both end in 503.
        if (model != null)
        {
            long startW = System.currentTimeMillis();
            response.setContentType("application/rdf+xml");
            response.setCharacterEncoding("UTF-8");
            // Status and headers are set before the body is written, since they cannot change once
            // the writer flushes and the response is committed.
            response.setStatus(HttpServletResponse.SC_OK);           

            // Only V2 responses get the Link header; it must be set here, before the model is
            // written, for the same commit reason.
            if (uri.getTrsVersion() == TrsVersion.V2)
            {
                setNextPage(uri, model, response);
            }
            // Jena's default writer form is RDF/XML, matching the content type set above.
            model.write(response.getWriter());
            response.getWriter().flush();
            // A flush failure here is ignored because the body has already been handed to the
            // writer and nothing more can be sent.
            try {
                response.flushBuffer();
            }
            catch (IOException ignored) { }
            
            if (logger.isTraceEnabled()) {
                // Dumps the served model for diagnosis, only when tracing is on.
                TrsUtil.print(model,  requestType); 
            }
            if (PerfLog.isOslcEnabled()){PerfLog.log_oslc("TrsService.perform_GET_writeModelContent", System.currentTimeMillis() - startW);} //$NON-NLS-1$
            if (PerfLog.isOslcEnabled()){PerfLog.log_oslc("TrsService.perform_GET", System.currentTimeMillis() - startGet);} //$NON-NLS-1$
            logger.traceExit(CLAZZ, "perform_GET");
            return;
            
        }
        else
        {
            HttpServletResponse servletResponse = response;
            int returnCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            servletResponse.sendError(returnCode);
            logger.traceExit(CLAZZ, "perform_GET");
            return;
        }
    }

    private void setNextPage(ITrsServiceUri uri, Model model, HttpServletResponse response) {
        Property nextPageProperty = model.createProperty("http://www.w3.org/ns/ldp#", "nextPage");
        List<Resource> nextPageResources = model.listResourcesWithProperty(nextPageProperty).toList();
        if (nextPageResources != null && nextPageResources.size() > 0) {
            Resource nextPageResource = nextPageResources.get(0);
            Resource next = nextPageResource.getProperty(nextPageProperty).getResource();
            // rdf:nil as the next page means the current page is the last one, so no header is
            // written at all.
            if (!RDF.nil.equals(next)) {
                StringBuilder sb = new StringBuilder();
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
     * Builds the TRS document from the 25 newest change events below the queryable order limit
     * given by the event service. The query asks for 26; when 26 arrive, the 26th (the oldest,
     * since results are descending) is dropped and the document is told that an older change log
     * page exists. For example, 26 results give 25 entries and previousChangeLogExists true; 12
     * results give 12 entries and false.
     */
    public Model getTrsModel(ITrsServiceUri trsServicUrl) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "getTrsModel");

        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);
        
        long start = System.currentTimeMillis();
        // Events at or above this limit are excluded by the strict less-than filter, so the
        // document lists only events the service reports as queryable.
        long queryableOrderLimit = trsEventService.resolveQueryableOrderLimit();
        if (logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "getTrsModel", "Queryable order limit: "+ queryableOrderLimit);
        }
        
        // create query        
        Object[] parmValues = {queryableOrderLimit};
        
        IItemQuery query = createChangelogEntriesQuery(TRS_MODEL_CHANGE_EVENTS_COUNT + 1);
        // 512 is the first page size; getAllItemsForPages follows any further pages so all matched
        // events, at most 26 here, are collected.
        IItemQueryPage page = queryService.queryItems(query, parmValues, 512);

        // one extra entry is fetched to detect whether an older change log page exists;
        // that entry is dropped from the list before the model is built
        List<IItem> changeLogEntries = getAllItemsForPages(page);
        boolean previousChangeLogExists = false;
        // Compares the query's result size, not the list size, against 25; both count the same
        // matched events.
        if (page.getResultSize() > TRS_MODEL_CHANGE_EVENTS_COUNT){
            previousChangeLogExists=true;
            changeLogEntries.remove(changeLogEntries.size() - 1);
        }
        Model model = getTrsModelDocument(trsServicUrl, changeLogEntries, previousChangeLogExists);
   
        if (PerfLog.isOslcEnabled()){
            long end = System.currentTimeMillis();
            PerfLog.log_oslc("TrsService.getTrsModel", (end - start)); //$NON-NLS-1$
        }

        logger.traceExit(CLAZZ, "getTrsModel");

        return model; 
    }

    
    /**
     * Fetches the complete base item named by the URI's base id and passes it with the URI's page
     * number to the subclass builder. perform_GET has already checked that the base exists and
     * that a page number is present; a base removed in between surfaces as ItemNotFoundException.
     */
    public Model getBaseModel(ITrsServiceUri uri) 
        throws ItemNotFoundException, TeamRepositoryException 
    {
        logger.traceEntry(CLAZZ, "getBaseModel");
        
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);

        long start = System.currentTimeMillis();
        ITrsBaseHandle baseHandle = (ITrsBaseHandle)ITrsBase.ITEM_TYPE.createItemHandle(uri.getBaseId(), null);
        ITrsBase base = (ITrsBase)itemService.fetchItem(baseHandle, IRepositoryItemService.COMPLETE);
        int pageNum = uri.getPageNum();
        Model model = getBaseModelDocument(uri, base,pageNum);
        
        if (PerfLog.isOslcEnabled()) {
            long end = System.currentTimeMillis();
            PerfLog.log_oslc("TrsService.getBaseModel", (end - start)); //$NON-NLS-1$
        }
        
        logger.traceExit(CLAZZ, "getBaseModel");
        
        return model;        
    }
    
    /**
     * Builds one change log page: the events strictly older than the order carried in the URI,
     * newest first, at most changelogPageSize of them. One extra event is queried; if the result
     * size exceeds the page size, that oldest extra is removed and previousChangeLogExists is set.
     * With the default 1000, the query limit is 1001 and a full result yields 1000 entries plus
     * the flag.
     */
    public Model getChangelogModel(ITrsServiceUri trsUri) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "getChangelogModel");

        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        
        long start = System.currentTimeMillis();
        long changeEntryOrder = trsUri.getChangeEntryOrder();

        // create query
        Object[] parmValues = {changeEntryOrder};
        // Reads the static page size at call time, so a configuration change takes effect on the
        // next request without recreating the query.
        IItemQuery query = createChangelogEntriesQuery(changelogPageSize + 1);
        IItemQueryPage page = querySvc.queryItems(query, parmValues, 512);  
        
        // one extra entry is fetched to detect whether an older change log page exists;
        // that entry is dropped from the list before the model is built
        List<IItem> changeLogEntries = getAllItemsForPages(page);
        boolean previousChangeLogExists = false;
        if (page.getResultSize() > changelogPageSize){
            previousChangeLogExists = true;
            changeLogEntries.remove(changeLogEntries.size() - 1);
        }
        Model model = getChangelogModelDocument(trsUri, changeLogEntries, previousChangeLogExists);

        if (PerfLog.isOslcEnabled()){
            long end = System.currentTimeMillis();
            PerfLog.log_oslc("TrsService.getChangelogModel", (end - start)); //$NON-NLS-1$
        }

        logger.traceExit(CLAZZ, "getChangelogModel");
        return model; 
    }
    
    /**
     * Works out which resource shapes a change to the event item affects in the given project
     * area. Custom attributes, categories, category types and result states are fetched as needed
     * and turned into the item type names of their scope; any other item stands for itself. Each
     * resulting item type's registered contributor then builds a shape URI; null URIs are left
     * out. For example, a result state maps to the two types ExecutionResult and
     * ExecutionResultGroup and so yields up to two URIs.
     */
    protected URI[] getResourceShapeChangeURIs(IItemHandle eventItem, IProjectAreaHandle projectArea, IRepositoryItemService repositoryItemService) throws TeamRepositoryException
    {
        logger.traceEntry(CLAZZ, "getResourceShapeChangeURIs");
    
        IItemType itemType = eventItem.getItemType();
        
        String[] itemScopes = null;
        IItemType[] scopeItemTypes = null;
        List<URI> resourceShapeURIs = null;
        
        // custom attributes, categories, category types and result states are mapped to the
        // item types in their scope; any other item uses its own item type.
        // The resource shape URIs are created by the ITrsBaseContributor of each item type.
        
        // custom attribute fields
        if (itemType.equals(ICustomAttribute.ITEM_TYPE))  
        {
        	ICustomAttributeHandle cusAttributeHandle = (ICustomAttributeHandle)eventItem;
        	ICustomAttribute customAttribute = (ICustomAttribute) repositoryItemService.fetchItem(cusAttributeHandle, IRepositoryItemService.COMPLETE);
        	// The custom attribute's scope literal names one artifact kind, so exactly one scope
        	// name results; MANUAL_STEP and TEST_SCRIPT both map to the script type.
        	String itemScope = getItemTypeFromCustomAttributeScope(customAttribute.getScope().getLiteral());
            itemScopes = new String[1];
        	itemScopes[0] = itemScope;
        } 
        else if (itemType.equals(ICategory.ITEM_TYPE)) {
        	ICategoryHandle categoryHandle = (ICategoryHandle)eventItem;
        	ICategory category = (ICategory) repositoryItemService.fetchItem(categoryHandle, IRepositoryItemService.COMPLETE);
        	// A category carries no scope of its own; its category type is fetched to learn which
        	// item types it applies to.
        	ICategoryTypeHandle categoryTypeHandle = category.getCategoryType();
        	ICategoryType categoryType = (ICategoryType) repositoryItemService.fetchItem(categoryTypeHandle, IRepositoryItemService.COMPLETE);
        	itemScopes = getAllScopesForCategoryType(categoryType); 
        }  
        else if (itemType.equals(ICategoryType.ITEM_TYPE)) {
        	ICategoryTypeHandle categoryTypeHandle = (ICategoryTypeHandle)eventItem;
        	ICategoryType categoryType = (ICategoryType) repositoryItemService.fetchItem(categoryTypeHandle, IRepositoryItemService.COMPLETE);
        	itemScopes = getAllScopesForCategoryType(categoryType);
        } 
        else if(itemType.equals(IExecutionResultState.ITEM_TYPE)) {
        	itemScopes = getAllScopesForResultState();
        }


        // Scope names are resolved through the item type registry with the namespace chosen by
        // getItemTypeNamespaceURI; when no scope names were produced the item's own type is used
        // alone.
        if (itemScopes != null && itemScopes.length > 0) {
        	scopeItemTypes = new IItemType[itemScopes.length];
        	for (int x=0; x<itemScopes.length; x++) {
        		IItemType scopeItemType = IItemType.IRegistry.INSTANCE.getItemType(itemScopes[x], getItemTypeNamespaceURI(itemScopes[x]));
        		scopeItemTypes[x] = scopeItemType;
        	}
        } else {
        	scopeItemTypes = new IItemType[1];
        	scopeItemTypes[0] = itemType;
        }
        
        resourceShapeURIs = new ArrayList<URI>(scopeItemTypes.length);
        for (int x=0; x<scopeItemTypes.length; x++) {
        	// A type without a registered contributor makes getTrsBaseContributor throw, ending
        	// the whole call rather than skipping that type.
        	ITrsBaseContributor baseContributor = getTrsBaseContributor(scopeItemTypes[x]);
        	URI resourceShapeURI = null;
        	try {
        	    resourceShapeURI = baseContributor.createResourceShapeUriForTrs(projectArea, scopeItemTypes[x]);
        	} catch (Exception e) {
        		throw new TeamRepositoryException("cannot create a URI for the change item " + itemType.getNamespaceURI() + "." + itemType.getName() + " "); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        	}
            if(resourceShapeURI != null) {
        	    resourceShapeURIs.add(resourceShapeURI);
            }
        }
        
        logger.traceExit(CLAZZ, "getResourceShapeChangeURIs");
        return resourceShapeURIs.toArray(new URI[resourceShapeURIs.size()]);        
    }


	/**
	 * Returns the item type names a category type applies to. A "Global" category type applies to
	 * every column mapping artifact type, so each artifact type's ccName is mapped; any other
	 * scope is mapped by itself. Names without a mapping pass through unchanged, and two scopes
	 * such as ManualExecutionScript and RemoteExecutionScript map to the same type, so the result
	 * can repeat a name.
	 */
	protected String[] getAllScopesForCategoryType(ICategoryType categoryType) 
	{
		if ("Global".equals(categoryType.getScope())) { //$NON-NLS-1$
			List<String> itemScopes = new ArrayList<String>();
			for (IColumnMappingService.ArtifactType artifactType : IColumnMappingService.ArtifactType.values()) {
				String itemScope = getItemTypeFromCategoryTypeScope(artifactType.ccName());
				itemScopes.add(itemScope);				
			}
			
			return itemScopes.toArray(new String[itemScopes.size()]);
		}else {
			String itemScope = getItemTypeFromCategoryTypeScope(categoryType.getScope());
			return new String[] { itemScope };
		}
	}	
   
    /**
     * Looks up whether a project area has PLE multi-stream enabled, using a map owned by the
     * caller as a cache keyed by the project area's item id. Only the first lookup for a project
     * area calls the settings service; its answer is stored, so later calls for the same area in
     * the same map return the stored value. The caller decides how long the map lives.
     */
    protected Boolean getProjectAreaIsMultiStreamEnabledFromLocalCache(Map<UUID, Boolean> projectsMap, IProjectAreaHandle projectAreaHandle
    		                                                           ) throws TeamRepositoryException 
    {
    	logger.traceEntry(CLAZZ, "getProjectAreaIsMultiStreamEnabledFromLocalCache");
    	
    	Boolean pleIsMultiStreamEnabled = projectsMap.get(projectAreaHandle.getItemId());
		if (pleIsMultiStreamEnabled == null) {
			ISettingsService settingService = (ISettingsService) getService(ISettingsService.class);
			pleIsMultiStreamEnabled = settingService.isPLEMultiStreamEnabled(projectAreaHandle);
			projectsMap.put(projectAreaHandle.getItemId(), pleIsMultiStreamEnabled);
		}
		
        logger.traceExit(CLAZZ, "getProjectAreaIsMultiStreamEnabledFromLocalCache");
		
		return pleIsMultiStreamEnabled;
    	
    }
    
    
    /**
     * Builds the TRS URI of a configuration through the contributor registered for the
     * configuration's item type; no state id is passed, so the URI addresses the configuration
     * itself rather than one of its states.
     */
    protected URI getConfigurationUri(IProjectAreaHandle projectArea, IConfigurationHandle configuration) throws TeamRepositoryException
    {
        logger.traceEntry(CLAZZ, "getConfigurationUri");
    	
        IItemType itemType = configuration.getItemType();
        ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
    	URI configurationUri = baseContributor.createUriForTrs(projectArea, itemType, configuration.getItemId(), null);
    	
        logger.traceExit(CLAZZ, "getConfigurationUri");
    	
    	return configurationUri;
    }

    /**
     * Builds the TRS URI of a change event's item through the contributor registered for its item
     * type; stateId is passed through to the contributor, which decides how it affects the URI.
     */
    protected URI getEventItemUri(IProjectAreaHandle projectArea, IItemHandle eventItem, UUID stateId) throws TeamRepositoryException
    {
        logger.traceEntry(CLAZZ, "getEventItemUri");
    	
        IItemType itemType = eventItem.getItemType();
        ITrsBaseContributor baseContributor = getTrsBaseContributor(itemType);
    	URI eventItemUri = baseContributor.createUriForTrs(projectArea, itemType, eventItem.getItemId(), stateId);
    	
        logger.traceExit(CLAZZ, "getEventItemUri");
    	
    	return eventItemUri;
    }
    
    /**
     * Finds the contributor registered for the item type's name and namespace. A missing
     * registration throws a TeamRepositoryException, so callers never receive null.
     */
    protected ITrsBaseContributor getTrsBaseContributor(IItemType itemType) throws TeamRepositoryException
    {
        ITrsBaseContributor baseContributor = TrsBaseContributorRegistry.getInstance().getContributor(itemType.getName(),itemType.getNamespaceURI());
    	if (baseContributor == null) {
    		throw new TeamRepositoryException("cannot create a URI for the change item " + itemType.getNamespaceURI() + "." + itemType.getName()); //$NON-NLS-2$ //$NON-NLS-3$ 
    	}
    	
    	return baseContributor;
    }
    
    /**
     * Decides whether changes to items of the given type are reported. Configurations always are.
     * The four versioned types (test plan, test case, execution script, execution element) are
     * reported only when the map built by hasQMLinkData holds true for them; every other type is
     * not reported. The map is expected to hold an entry for each of the four types that reaches
     * these checks.
     */
    protected boolean itemTypeHasQMLinks(IItemType itemType, Map<IItemType, Boolean> hasQMLinkData) throws TeamRepositoryException
    {
    	
    	if (itemType.equals(IConfiguration.ITEM_TYPE)) 
    	{
    		// configuration changes are always included
    		return true;
    	}
    	else 
    	{    		
    		if (itemType.equals(IVersionedTestPlan.ITEM_TYPE) && 
    			hasQMLinkData.get(itemType).booleanValue()) 
    		{
    			return true;
    		}
    		if (itemType.equals(IVersionedTestCase.ITEM_TYPE) && 
        			hasQMLinkData.get(itemType).booleanValue()) 
        	{
       			return true;
        	} 
    		if (itemType.equals(IVersionedExecutionScript.ITEM_TYPE) && 
        			hasQMLinkData.get(itemType).booleanValue()) 
        	{
       			return true;
        	} 
    		if (itemType.equals(IExecutionElement2.ITEM_TYPE) && 
        			hasQMLinkData.get(itemType).booleanValue()) 
        	{
       			return true;
        	} 

    		return false;
    	}
    	
    }
    
    /**
     * Records, for each item type with a registered contributor, whether any link of that type's
     * requirement link type exists. Every registered type starts at false; only the four versioned
     * types are queried, each by its own link type name, across all streams and baselines. For
     * example, if no test case has a validatesRequirement link, the test case entry stays false
     * and itemTypeHasQMLinks then excludes test case changes.
     */
    protected Map<IItemType, Boolean> hasQMLinkData(IQueryService queryService) throws TeamRepositoryException 
    {
    	Map<IItemType, Boolean> hasQMLinkData = new HashMap<IItemType, Boolean>();
    	
    	Map<IItemType, ITrsBaseContributor> baseContributors = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();

    	for (IItemType itemType : baseContributors.keySet()) 
    	{
    		hasQMLinkData.put(itemType, false);
    		
    		String linkType = null; 			
			if (itemType.equals(IVersionedTestPlan.ITEM_TYPE)) 
    		{    
				linkType = "com.ibm.rqm.planning.linktype.testplan.validatesRequirementSet";
    		}
        	else if (itemType.equals(IVersionedTestCase.ITEM_TYPE)) 
        	{            	
        		linkType = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement";
        	} 
        	else if (itemType.equals(IVersionedExecutionScript.ITEM_TYPE)) 
        	{            	
        		linkType = "com.ibm.rqm.oslc.linktype.testscript.validatesRequirement";
        	} 
        	else if (itemType.equals(IExecutionElement2.ITEM_TYPE)) 
        	{            	
        		linkType = "com.ibm.rqm.oslc.linktype.testscriptstep.validatesRequirement";
        	}
        	else
        	{            	
        		continue;
        	}
			
    		IDataQuery query = createAuditableLinkQueryByLinkType();
    		// Searching every stream and baseline means a link present only in an older baseline
    		// still counts.
    		query.setQueryAgainstAllStreamsAndBaselines(true);
            IDataQueryPage result = queryService.queryData(query, new String[]{linkType}, 512);
            // Only whether a result exists matters, not how many links there are.
            Boolean hasLink = result.getResultSize() > 0;
    		hasQMLinkData.put(itemType, hasLink);
    	}

   		return hasQMLinkData;
    }
    
    /**
     * Collects one resource shape URI per project area and registered item type, skipping the
     * configuration type. The list therefore holds (project areas) times (registered types other
     * than configuration) entries; for example three project areas and five registered types
     * including configuration give 12 URIs. Unlike getResourceShapeChangeURIs, a null URI from a
     * contributor is added as it is.
     */
    protected List<URI> getAllResourceShapeURIs() throws TeamRepositoryException
    {
    	List<URI> resourceShapeURIs = new ArrayList<URI>();
    	
    	Map<IItemType, ITrsBaseContributor> baseContributorTypeMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();
    	
    	// retrieve all project areas
    	List<IItem> allProjects = CommonUtils.getAllProjectAreas(false,
                                                                 (IRepositoryItemService)getService(IRepositoryItemService.class),
                                                                 (IServerQueryService)getService(IServerQueryService.class));
    	for (IItem item : allProjects) {
    		IProjectArea projectArea = (IProjectArea)item;
    		
    		Iterator<IItemType> typeIterator = baseContributorTypeMap.keySet().iterator();
    		while (typeIterator.hasNext()) {
    			IItemType itemType = typeIterator.next();
    			
    			if (itemType.equals(IConfiguration.ITEM_TYPE)) continue;  // configurations are skipped here
    			
    			ITrsBaseContributor baseContributor = baseContributorTypeMap.get(itemType);
    		
    		    // call to the appropriate resource shape-building method
    			URI resourceShapeURI = baseContributor.createResourceShapeUriForTrs(projectArea, itemType);
   				resourceShapeURIs.add(resourceShapeURI);
    		}
    	}

    	return resourceShapeURIs;
    }
    
    /**
     * Rebuilds the full request URL including any non-empty query string, for log and error
     * messages.
     */
    private String resolveRequestUrl(HttpServletRequest request) {

        
        StringBuffer requestUrl = request.getRequestURL();
        
        String queryString = request.getQueryString();
        if (queryString != null && queryString.length() > 0) 
        {
            requestUrl.append("?"); //$NON-NLS-1$
            requestUrl.append(queryString);
        }

        return requestUrl.toString();
    }
    
    /**
     * Create the URI of a TRS base page.
     * e.g. {public_uri}/trs/base/{id}?pageNum={page}
     * @param base Optional. If not specified, the base id is left out of the path
     * @param page the page number; -1 leaves out the page parameter
     * @return the base URI
     * @throws TrsServiceUriException 
     */
    public ITrsServiceUri createBaseUri(ITrsBaseHandle base, int page, TrsVersion trsVersion, boolean isLDX) throws TrsServiceUriException{
        logger.traceEntry(CLAZZ, "createBaseUri");
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getTrsServiceAlias(trsVersion));
        // example path - /base/{id}?pageNum=xxx
        StringBuilder path = new StringBuilder();
        path.append("/");
        path.append("base");
        if (base != null) {
            path.append("/");
            path.append(base.getItemId().getUuidValue());
        }
        // build request parms
        Map<String, String []> requestParms = null;
        // With no pageNum parameter the parsed URI reports page -1, which perform_GET answers with
        // a redirect to page 0.
        if (page != -1) {
            requestParms = new HashMap<String, String []>();
            requestParms.put("pageNum", new String [] { String.valueOf(page) });
        }
        ITrsServiceUri uri = TrsServiceUri.create(serviceUrl.toString(), path.toString(), requestParms, trsVersion, isLDX);
        logger.traceExit(CLAZZ, "createBaseUri");
        
        return uri;
    }
    
    /**
     * Create the URI of a change log page.
     * e.g. {public_uri}/trs/changeLog/{order}
     * @param order the order of the change log page
     * @return the change log URI
     * @throws TrsServiceUriException 
     */
    public ITrsServiceUri createChangeLogUri(long order, TrsVersion trsVersion, boolean isLDX) throws TrsServiceUriException{
        logger.traceEntry(CLAZZ, "createChangeLogUri");
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getTrsServiceAlias(trsVersion));
        // example path - /changeLog/{order}
        StringBuilder path = new StringBuilder();
        path.append("/");
        path.append("changeLog");
        path.append("/");
        path.append(order);
        ITrsServiceUri uri = TrsServiceUri.create(serviceUrl.toString(), path.toString(), null, trsVersion, isLDX);
        logger.traceExit(CLAZZ, "createChangeLogUri");
        
        return uri;
    }
    
    /**
     * Parses an absolute URI produced by this service back into an ITrsServiceUri. The version is
     * detected first because the expected service URL prefix depends on it; the URI must start
     * with that prefix, and the remainder becomes the path. For example, with public URL P, "P" +
     * "trs2/changeLog/7" gives version V2, service URL P + "trs2" and path "/changeLog/7". A URI
     * under any other prefix is refused.
     */
    public ITrsServiceUri createUri(String uri, boolean isLDX) throws TrsServiceUriException {
        if (uri == null) {
            throw new TrsServiceUriException("provided URI is null");
        }
      
        // IMPT: get TrsVersion before formulating serviceUrl because the latter depends on the TrsVersion
        TrsVersion trsVersion = getTrsVersion(uri);        
        StringBuilder serviceUrl = new StringBuilder(getPublicRepositoryURL());
        serviceUrl.append(getTrsServiceAlias(trsVersion));

        if (!uri.startsWith(serviceUrl.toString())) {
            throw new TrsServiceUriException("remote URIs are not supported");
        }
        String path = uri.substring(serviceUrl.length());
        return TrsServiceUri.create(serviceUrl.toString(), path, null, trsVersion, isLDX);
    } 
    
    /**
     * Create fully qualified URI from event
     * id {@link UUID}
     * @param event
     * @return
     */
    public URI createEventUri(ITrsChangeEventHandle event) {
        StringBuilder sb = new StringBuilder();
        sb.append("urn:");                                                          // "urn:"
        sb.append(ITrsChangeEvent.ITEM_TYPE.getNamespaceURI());                     // namespace
        sb.append(":");                                                             // ":"
        sb.append(ITrsChangeEvent.ITEM_TYPE.getName());                             // item name
        sb.append(":");                                                             // ":"
        sb.append(event.getItemId().getUuidValue());                                    // uuid
        return URI.create(sb.toString());
    }
    
    @Override
    protected void configurationChanged()
    {
        logger.traceEntry(CLAZZ, "configurationChanged");
        // Called by the service framework when configuration changes; the new page size replaces
        // the static value used by every instance.
        changelogPageSize = getIntegerConfigProperty(PROPERTY_CHANGELOG_PAGESIZE);
        logger.traceExit(CLAZZ, "configurationChanged");
    }

    /**
     * Fetches complete items for every page of a query result, following page tokens until no page
     * remains; pages after the first are requested with Integer.MAX_VALUE as page size. Items keep
     * the query's order, which for change events is newest first, so callers can drop the last
     * element to remove the oldest one. An empty result gives an empty list.
     */
    private List<IItem> getAllItemsForPages(IItemQueryPage page)
        throws TeamRepositoryException
    {
        logger.traceEntry(CLAZZ, "getAllItemsForPages");
        List<IItem> results = new ArrayList<IItem>(page.getResultSize());
        IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IQueryService qSvc = (IQueryService)getService(IQueryService.class);
        while (true) {            
            // Each page holds only handles; the complete items are fetched so subclass builders
            // get full change event data.
            IItem[] items = rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE);
            results.addAll(Arrays.asList(items));
            if (!page.hasNext()) {                
                break;
            }
            page = (IItemQueryPage)qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
        }
        logger.traceExit(CLAZZ, "getAllItemsForPages");
        return results;
    }

    
    /**
     * Creates an empty Jena model with the namespace prefixes used in TRS documents already bound,
     * so the RDF/XML output uses short prefixed names. The prefixes affect only how the model is
     * written, not its statements; "trs1" and "trs2" bind the V1 and V2 vocabularies that
     * getChangeTypeResource draws on.
     */
    protected Model createModel() {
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
     * Builds the multi-line trace dump of a request: full URL, remote address and every header
     * value, one per line and tab-indented; a header with several values appears once per value.
     */
    private String getRequestInfo(HttpServletRequest request) {
        StringBuilder details = new StringBuilder();

        details.append("\n");
        details.append("Request URL: " + resolveRequestUrl(request) + "\n");
        details.append("Remote Address: " + request.getRemoteAddr() + "\n");

        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String header = headers.nextElement();
            Enumeration<String> values = request.getHeaders(header);
            while (values.hasMoreElements()) {
                String value = values.nextElement();
                // keep credentials out of the trace log
                if ("Authorization".equalsIgnoreCase(header) || "Cookie".equalsIgnoreCase(header)) {
                    value = "****";
                }
                details.append("\t" + header + " = " + value + "\n");
            }
        }

        return details.toString();
    }
    
    /**
     * Maps a change event's numeric change type to the TRS change type resource in the vocabulary
     * of the requested version: V1 and V2 each have Creation, Modification and Deletion. Types 1
     * to 4 and 8 map the same way for both versions. Types 5, 6 and 7 produce a resource only when
     * PLE is enabled, and types 9 and 10 depend on PLE only for V1. An unknown change type or
     * version logs a warning and returns null; for example type 5 with PLE off returns null
     * without a warning.
     */
    protected Resource getChangeTypeResource(ITrsChangeEvent changeLogEntry,
                                             boolean isPLEEnabled,
                                             Model model,
                                             TrsVersion trsVersion) {
        logger.traceEntry(CLAZZ, "getChangeTypeResource");
        int changeType = changeLogEntry.getChangeType();
        Resource changeTypeResource = null;
        IItemHandle eventItem = changeLogEntry.getEventItem();
        
        //updated
        if(changeType == 2)
        {
            if(trsVersion == TrsVersion.V1) {
                changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
            } else if(trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Modification");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        }
        //added
        else if (changeType == 1) 
        {
            if(trsVersion == TrsVersion.V1) {
                changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Creation");
            } else if (trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Creation");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        }
        //deleted
        else if (changeType == 3) 
        {
            if(trsVersion == TrsVersion.V1) {
                changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Deletion");
            } else if(trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Deletion");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        }
        //purged
        else if (changeType == 4) 
        {
            if(trsVersion == TrsVersion.V1) {
                changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Deletion");
            } else if(trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Deletion");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        }
        //baseline added
        else if (changeType == 5) 
        {            
            // Only with PLE enabled; a configuration item becomes a Creation and any other item a
            // Modification, with the item type compared by reference.
            if (isPLEEnabled) {
                if(trsVersion == TrsVersion.V1) {
                    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
                        changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Creation");
                    } else {
                        changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
                    }
                } else if (trsVersion == TrsVersion.V2) {
                    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
                        changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Creation");
                    } else {
                        changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Modification");
                    }                
                } else {
                    Object[] variables = {trsVersion};
                    logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
                }
            }
        }
        //baseline deleted
        else if (changeType == 6) 
        {
            // Only with PLE enabled; a configuration item becomes a Deletion and any other item a
            // Modification.
            if (isPLEEnabled) {
                if(trsVersion == TrsVersion.V1) {
                    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
                        changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Deletion");
                    } else {
                        changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
                    }
                } else if (trsVersion == TrsVersion.V2) {
                    if (eventItem.getItemType() == IConfiguration.ITEM_TYPE) {
                        changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Deletion");
                    } else {
                        changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Modification");
                    }                
                } else {
                    Object[] variables = {trsVersion};
                    logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
                }
            }
        } 
        // contribution moved 
        else if (changeType == 7)
        {
            // Only with PLE enabled, and then always a Modification.
            if (isPLEEnabled) {
                if(trsVersion == TrsVersion.V1) {
                    changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
                } else if(trsVersion == TrsVersion.V2) {
                    changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Modification");
                } else {
                    Object[] variables = {trsVersion};
                    logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
                }
            }
        } 
        // reported as a modification whether or not PLE is enabled
        else if (changeType == 8)
        {
            if(trsVersion == TrsVersion.V1) {
                changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
            } else if(trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Modification");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        }
        //contribution copied
        else if (changeType == 9) 
        {            
            // For V1 the result depends on PLE, Deletion when enabled and Modification otherwise;
            // V2 always gets Deletion.
            if(trsVersion == TrsVersion.V1) {
                if (isPLEEnabled) {
                    changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Deletion");
                } else {
                    changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
                }
            } else if (trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Deletion");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        } 
        //contribution pasted
        else if (changeType == 10) 
        {           
            // For V1, Creation with PLE enabled and Modification otherwise; V2 always gets
            // Creation.
            if(trsVersion == TrsVersion.V1) {
                if (isPLEEnabled) {
                    changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Creation");
                } else {
                    changeTypeResource = model.createResource("http://galbenia.net/ns/trs#Modification");
                }
            } else if (trsVersion == TrsVersion.V2) {
                changeTypeResource = model.createResource("http://open-services.net/ns/core/trs#Creation");
            } else {
                Object[] variables = {trsVersion};
                logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_TRS_VERSION_WARNING", variables); //$NON-NLS-1$
            }
        } else {
            // Any other change type is logged with the event's id and yields null.
            Object[] variables = {changeType, changeLogEntry.getItemId().getUuidValue()};
            logger.warning(CLAZZ, "getChangeTypeResource", "CALM_OSLC_UNKNOWN_CHANGE_TYPE_WARNING", variables); //$NON-NLS-1$
        }
        
        logger.traceExit(CLAZZ, "getChangeTypeResource");
        return changeTypeResource;
    }
    
    /**
     * Returns the URL segment of the service: "trs2" for V2 and "trs" for V1, null or any other
     * value.
     */
    private String getTrsServiceAlias(TrsVersion trsVersion) {
        if(trsVersion != null && TrsVersion.V2.equals(trsVersion)) {
            return "trs2";
        }
        return "trs";
    }

    /**
     * Detects the TRS version from a request URI or absolute URI. A URI ending in "trs2" or "trs"
     * is decided at once. Otherwise the segment forms are searched, "/" first and then "?", with
     * the V2 form tried before the V1 form at each step. For example, "/ctx/trs2/changeLog/5"
     * matches "/trs2/" and gives V2, and "/trs?x=1" matches only "/trs?" and gives V1. A URI with
     * none of these forms throws.
     */
    private TrsVersion getTrsVersion(String uri) throws TrsServiceUriException {
        TrsVersion trsVersion = TrsVersion.V1;
        // URL could end with the following so check:
        // http://<<host>:<port>>/trs2
        // http://<<host>:<port>>/trs
        if(uri.endsWith("trs2")) {
            return TrsVersion.V2;
        } else if(uri.endsWith("trs")) {
            return TrsVersion.V1;
        }
        // /trs2/ or /trs/  (with and without "dummy" root context)
        // /trs2? or /trs? (with and without "dummy" root context)
        int prefixIndex = -1;      
        String[] segChars = {"/", "?"};
        checkPrefix:
        for(int i = 0 ; i < segChars.length ; i++) {
            // "/trs2/" does not contain "/trs/", so the two forms cannot be confused; the V2 test
            // comes first so it wins when a URI carries both.
            String prefix = "/trs2" + segChars[i];
            prefixIndex = uri.indexOf(prefix);
            if(prefixIndex != -1) {
                trsVersion = TrsVersion.V2;
                break checkPrefix;
            }
            prefix = "/trs" + segChars[i];
            prefixIndex = uri.indexOf(prefix);
            if(prefixIndex != -1) {
                trsVersion = TrsVersion.V1;
                break checkPrefix;
            }
        }
        // Still -1 only when neither a slash nor a question mark form matched in either version.
        if(prefixIndex == -1) {
            throw new TrsServiceUriException("URL does not contain TRS service prefix : " + uri);
        }
        return trsVersion;
    }

    /**
     * Maps a custom attribute scope literal to the name of the item type it applies to; both
     * TEST_SCRIPT and MANUAL_STEP map to the script type, and an unmapped literal gives null.
     */
    private String getItemTypeFromCustomAttributeScope(String scope) {
        
        if (scope.equals("TEST_PLAN")) {
        	return "VersionedTestPlan";
        } else if (scope.equals("TEST_CASE")) {
        	return "VersionedTestCase";
        } else if (scope.equals("TESTCASE_EXECUTIONRECORD")) {
        	return "TestcaseExecutionRecord";
        } else if (scope.equals("TEST_SCRIPT")) {
        	return "VersionedExecutionScript";
        } else if (scope.equals("TESTCASE_RESULT")) {
        	return "ExecutionResult";
        } else if (scope.equals("TEST_SUITE")) {
        	return "VersionedTestSuite";
        } else if (scope.equals("TESTSUITE_EXECUTIONRECORD")) {
        	return "TestSuiteExecutionRecord";
        } else if (scope.equals("TESTSUITE_RESULT")) {
        	return "ExecutionResultGroup";
        } else if (scope.equals("MANUAL_STEP")) {
        	return "VersionedExecutionScript";
        }
        
        return null;
    }
    

    /**
     * Maps a category type scope to an item type name; manual and remote scripts share the script
     * type, and any scope not listed is returned unchanged.
     */
    private String getItemTypeFromCategoryTypeScope(String scope) {
        
        if (scope.equals("TestPlan")) {
        	return "VersionedTestPlan";
        } else if (scope.equals("TestCase")) {
        	return "VersionedTestCase";
        } else if (scope.equals("ManualExecutionScript")) {
        	return "VersionedExecutionScript";
        } else if (scope.equals("RemoteExecutionScript")) {
        	return "VersionedExecutionScript";
        } else if (scope.equals("TestSuite")) {
        	return "VersionedTestSuite";
        } else if (scope.equals("Datapool")) {
        	return "Datapool";
        } else if (scope.equals("Keyword")) {
        	return "Keyword";
        }
        
        return scope;
    }
    
    /**
     * Gives the registry namespace for the item type names produced by the two scope mappers:
     * planning types, execution types, datapool and keyword; any other name gives null.
     */
    private String getItemTypeNamespaceURI(String scope) {
    	if (scope.equals("VersionedTestPlan") ||
    		scope.equals("VersionedTestCase") ||
    		scope.equals("VersionedExecutionScript") ||
    		scope.equals("VersionedTestSuite")) {
    		return "com.ibm.rqm.planning";
    	}
    	else if (scope.equals("TestcaseExecutionRecord") ||
        		scope.equals("ExecutionResult") ||
        		scope.equals("TestSuiteExecutionRecord") ||
        		scope.equals("ExecutionResultGroup")) {
        	return "com.ibm.rqm.execution";
    	}
    	else if (scope.equals("Datapool")) {
    		return "com.ibm.rqm.datapool";
    	}
    	else if (scope.equals("Keyword")) {
    		return "com.ibm.rqm.keyword";
    	}
    	
    	return null;
    }
    
    
    /**
     * A result state applies to both execution result types, so changes to it touch the shapes of
     * single results and result groups alike; the array always holds exactly these two names.
     */
    protected String[] getAllScopesForResultState() {
    	String[] itemScopes = new String[2];
		itemScopes[0] = "ExecutionResult";
		itemScopes[1] = "ExecutionResultGroup";
		return itemScopes;
    }
}
