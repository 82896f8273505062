/*
 * Handles VVC configuration REST calls by wrapping each request and response, delegating to the
 * registered ILocalVersioningRestService, and then acting on the buffered result. RequestDef
 * parses the request once, reads the POST body for create and discard calls, and runs permission
 * and license checks. ResponseWrapper captures whatever the delegate writes, so the result can be
 * inspected or rewritten before it reaches the client. After a successful create, the new
 * configuration is registered with the configuration events service and a ConfigurationCreated
 * event is posted. A restore triggers a reindex, a discard removes the changeset from the global
 * configuration service, and PUT updates post ConfigurationUpdated.
 */
package com.ibm.rdm.fronting.server.services.vvc;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.vvc.ConfigurationParams;
import com.ibm.rdm.fronting.server.exception.ForbiddenException;
import com.ibm.rdm.fronting.server.exception.ThreePartException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IOperationsService;
import com.ibm.rdm.fronting.server.services.process.OperationsParams;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.vvc.deliver.CompareMergeDeliverServiceTask;
import com.ibm.rdm.fronting.server.services.vvc.deliver.DeliverServiceParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.gc.sdk.service.exception.GcSdkAuthenticationException;
import com.ibm.team.jfs.app.http.util.HttpConstants.HttpMethod;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.indexing.IIndexingService;
import com.ibm.team.jfs.sdk.indexing.ReindexRequest;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.vvc.IConfigurationDetails;
import com.ibm.team.repository.service.vvc.ILocalVersioningRestService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * VVC services.
 */
public class LocalVersioningRestService extends AbstractService implements ITeamRestService {
    
    /**
     * Every route below is a path under the Configurations service's fronting name; service
     * matches the incoming uri against them with exact string equality.
     */
    private final static String CONFIGURATIONS = RRCConstants.Service.Configurations.getFrontingName();
    private final static String CREATE_BASELINE= CONFIGURATIONS+"/baselines";
    private final static String CREATE_STREAM= CONFIGURATIONS+"/streams";
    private final static String CREATE_CHANGESET = CONFIGURATIONS+"/changesets";
    private final static String ARCHIVE_CONFIGURATION= CONFIGURATIONS+"/archive";
    private final static String RESTORE_CONFIGURATION= CONFIGURATIONS+"/restore";
    /**
     * The update routes share their strings with other routes: UPDATE_CONFIGURATION is the bare
     * prefix, and UPDATE_CHANGESET is the same string as CREATE_CHANGESET, so only the HTTP method
     * tells a changeset update from a changeset create.
     */
    private final static String UPDATE_CONFIGURATION = CONFIGURATIONS;
    private final static String UPDATE_CHANGESET = CONFIGURATIONS+"/changesets";
    private final static String DISCARD_CHANGESET = CONFIGURATIONS+"/changesets/discard";
    
    // action types
    private static final String CREATE = "create";
    /**
     * Action identifiers set on OperationsParams in checkPermissions; DELIVER_MINE or DELIVER_ANY
     * is chosen by whether the current user created the changeset.
     */
    private static final String MODIFY = "modify";
    private static final String DELETE = "delete";
    private static final String DELIVER_ANY = "deliver_any";
    private static final String DELIVER_MINE = "deliver_mine";
    
    /**
     * JSON keys in the changeset-create response: the delegate's output carries changeSetUri, and
     * globalConfigurationUri is added when the request runs under an OSLC global configuration.
     */
    private final static String CHANGESET_URI = "changeSetUri"; //$NON-NLS-1$
    private final static String GLOBAL_CONFIG_URI = "globalConfigurationUri"; //$NON-NLS-1$
    
    private final static PerfLog.Logger logger = PerfLog.getLogger(LocalVersioningRestService.class);
    
    /**
     * Dispatches on the HTTP method; GET and PUT go to the delegate, while POST either starts a
     * deliver or compare session or runs a configuration operation with extra follow-up steps. The
     * delegate always writes into ResponseWrapper, so nothing reaches the client until
     * forwardResponseBody or setResponseBody is called.
     */
    public void service(final String method, final String uri, 
            final HttpServletRequest request, final HttpServletResponse theResponse) throws IOException {
        
        // These three are declared outside the try so that the RuntimeException handler and the
        // final status log can use whatever was built before a failure.
        RequestDef requestDef = null;
        // Set when the outcome should be logged at warn level even though the HTTP status is below
        // 400, such as an empty created configuration or a failed reindex.
        boolean isWarning = false;
        ResponseWrapper wrappedResponse = null;
        try {
            final HttpMethod httpMethod = HttpMethod.fromString(method);
            requestDef = new RequestDef(httpMethod, uri, request);
            // The wrapper keeps the status set through it and a copy of the body, which the log
            // lines at the end read back.
            wrappedResponse = new ResponseWrapper(theResponse, requestDef);
            
            switch (httpMethod) {
                case GET:
                    // GET calls get no permission check here; the delegate's buffered output is
                    // simply copied to the client.
                    getRestService().perform_GET(uri, request, wrappedResponse);
                    wrappedResponse.forwardResponseBody();
                    break;
                    
                case POST:
                    // Deliver and compare requests do not call the delegate: they open a deliver
                    // session and redirect the client to the deliver UI.
                    if (DeliverServiceParameters.DELIVER.equals(uri)||"compare".equals(uri)) //$NON-NLS-1$
                    {
                        /******Begin deliver verb************/
                        final DeliverServiceParameters params = new DeliverServiceParameters();
                        params.parseRequestData(request.getInputStream(), uri);                
                        String deliverSessionId;
                        try {
                            // Exceptions are mapped in catch order: repository and forbidden
                            // errors give 403, a ThreePartException supplies its own status and
                            // JSON body, and any other exception gives 400.
                            final CompareMergeDeliverServiceTask task = new CompareMergeDeliverServiceTask((RestParams) params.init(new RestParams()), CompareMergeDeliverServiceTask.VERB.GET);
                            deliverSessionId = task.createDeliverSession(params);
                        } catch (TeamRepositoryException e) {
                            wrappedResponse.sendError(HttpServletResponse.SC_FORBIDDEN, e.getLocalizedMessage(), e);
                            return;
                            
                        } catch (ForbiddenException forbidden) {
                            wrappedResponse.sendError(HttpServletResponse.SC_FORBIDDEN, forbidden.getLocalizedMessage(), forbidden);
                            return;
                            
                        } catch (ThreePartException tpe) {
                            handleThreePartException(wrappedResponse, tpe);
                            return;

                        } catch (final Exception err) {
                            wrappedResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, err.getLocalizedMessage(), err);
                            return;
                        }
                        
                        // The session URL is built from the front-side base URL, the DeliverUI
                        // fronting name and the session id; it is returned in the Location header
                        // with 201 and no body.
                        final String deliverSessionUrl = Config.getInstance().getRDMFrontSideURL() + "/"  //$NON-NLS-1$
                                + RRCConstants.Service.DeliverUI.getFrontingName() + "/" + deliverSessionId; //$NON-NLS-1$
                        
                        if (logger.isDebugEnabled())
                            logger.debugf("Redirect %s to %s (%s)", requestDef.toString(), params.toString(), deliverSessionUrl);
                        wrappedResponse.setHeader("Location", deliverSessionUrl); //$NON-NLS-1$
                        wrappedResponse.setStatus(HttpServletResponse.SC_CREATED);
                        return;
                        
                    } else {
                        try {
                            // A ForbiddenException here, whether from the license check or the
                            // operations check, ends the request with 403 before the delegate is
                            // called.
                            requestDef.checkPermissions();
                            
                        } catch (ForbiddenException forbidden) {
                            wrappedResponse.sendError(HttpServletResponse.SC_FORBIDDEN, PerfLog.getInnermostMessage(forbidden), forbidden);
                            return;
                        }
                        
                        final boolean isCreateStreamRequest = CREATE_STREAM.equals(uri);
                        final boolean isCreateBaselineRequest = CREATE_BASELINE.equals(uri);
                        if (isCreateBaselineRequest || isCreateStreamRequest || CREATE_CHANGESET.equals(uri)) {
                            // content is non-null only when RequestDef read the body; once the
                            // input stream has been consumed, the body has to be passed to the
                            // delegate as a string.
                            if (requestDef.content == null) {
                                getRestService().perform_POST(uri, request, wrappedResponse);
                            } else {
                                
                                // On a 0.6-aware repository, the configuration is created through
                                // the configuration management service instead of the delegate;
                                // its name and description come from the JSON body, and its parent
                                // is the body's configurationId.
                                if (RepositoryVersion.is06Aware()) {
                                    //for 0.6 we will use the new api and cache the new config
                                    IJAFConfigurationManagementService configCacheService = (IJAFConfigurationManagementService) getService(IJAFConfigurationManagementService.class);
                                    
                                    // Exactly one kind flag is set per create: a snapshot for
                                    // baselines, a changeset for changesets, and neither for
                                    // streams.
                                    final ConfigurationParams p = new ConfigurationParams();
                                    p.setIsSnapshot(isCreateBaselineRequest);
                                    p.setIsChangeset(CREATE_CHANGESET.equals(uri));
                                    p.setParentConfigurationURI(requestDef.configurationUri);
                                    JSONObject jsonObject = JSONObject.parse(new StringReader(requestDef.content));
                                    p.setConfigurationTitle((String)jsonObject.get("name"));
                                    p.setConfigurationDescription((String)jsonObject.get("description"));
                                    String configurationUri = configCacheService.create(p);
                                    // The output written here is shaped like the delegate's, so
                                    // the shared block below can parse it either way: a JSON
                                    // object for changesets, a quoted URI for streams and
                                    // baselines.
                                    if (CREATE_CHANGESET.equals(uri)) {
                                        //changesets are answered with a JSON object
                                        JSONObject outputJson = new JSONObject();
                                        outputJson.put(CHANGESET_URI, configurationUri);
                                        wrappedResponse.getWriter().write( outputJson.toString() );
                                    } else {
                                        wrappedResponse.getWriter().write( "\"" + configurationUri + "\"" );
                                    }
                                    wrappedResponse.setHeader("Location", configurationUri);
                                    wrappedResponse.setContentType(HttpContentTypes.TextJson.getMimeType());
                                    wrappedResponse.setStatus(HttpServletResponse.SC_CREATED);
                                } else {
                                    //for 0.5 will use old deprecated api
                                    getRestService().perform_POST2(uri, request, requestDef.content, wrappedResponse);
                                }

                            }
                            // A committed response means the delegate already sent an error or
                            // flushed output, so no created configuration is recorded and no
                            // events are posted.
                            if (!wrappedResponse.isCommitted()) {
                                final String output = wrappedResponse.getOutput();
                                
                                String createdConfiguration = null;
                              
                                IJAFConfigurationManagementService configCacheService = (IJAFConfigurationManagementService) getService(IJAFConfigurationManagementService.class);
                                String parentConfiguration = null;
                                if (!CREATE_CHANGESET.equals(uri)) {
                                    // Stream and baseline creates return the new URI as a JSON
                                    // string; trimming the double quotes turns "abc" into abc.
                                    createdConfiguration = CharMatcher.is('"').trimFrom(output);
                                    parentConfiguration = configCacheService.getParentConfiguration(createdConfiguration);
                                    wrappedResponse.forwardResponseBody();
                                } else {
                                    final JSONObject outputJson = JSONObject.parse(new StringReader(output));
                                    // A changeset response without changeSetUri is forwarded as
                                    // is; createdConfiguration stays null, so the request is
                                    // logged as a warning and no event is posted.
                                    if ((outputJson == null) || (!outputJson.containsKey(CHANGESET_URI))) {
                                        wrappedResponse.forwardResponseBody();
                                    } else {
                                        createdConfiguration = (String) outputJson.get(CHANGESET_URI);
                                        // The oslc.configuration request header marks a request
                                        // made in a global configuration context.
                                        String globalConfiguration=request.getHeader("oslc.configuration"); //$NON-NLS-1$
                                        if (globalConfiguration != null) {
                                        //this is under the OSLC context, must return global config URI and associate local new changeset with the context
                                            String personalGCUri = null;
                                            // If the changeset cannot be added to the global
                                            // configuration, it is discarded, so the failed
                                            // request leaves no local changeset behind; an
                                            // authentication failure gives 401, and anything else
                                            // is logged and gives 500.
                                            try {
                                                //adds the changeset as personal stream to the global configuration
                                                personalGCUri = getGlobalConfigurationService().addChangeSet(globalConfiguration, createdConfiguration);
                                            } catch (GcSdkAuthenticationException ga) {
                                                //user not authenticated at the global configuration service, so delete the changeset we created
                                                configCacheService.discardChangeset(createdConfiguration);
                                                wrappedResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, ga.getLocalizedMessage(), ga);
                                                return;
                                            } catch (Exception e) {
                                                configCacheService.discardChangeset(createdConfiguration);
                                                logger.errorf(e, "Got an exception when adding changeset(%s) to a personal stream %s", createdConfiguration, requestDef.toString()); //$NON-NLS-1$
                                                wrappedResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage(), e);  
                                                return;
                                            }
                                            // Under OSLC, the personal global configuration URI is
                                            // both reported to the client and used as the parent
                                            // in the configuration-added notification.
                                            parentConfiguration=personalGCUri;
                                            outputJson.put(GLOBAL_CONFIG_URI, parentConfiguration);
                                            
                                        } else  
                                        //this is standard RM or CM config, return the local parent config URI
                                        {
                                            parentConfiguration = configCacheService.getParentConfiguration(createdConfiguration);
                                        }
                                        // The rewritten JSON, which may now include
                                        // globalConfigurationUri, replaces the delegate's output
                                        // as the response body.
                                        wrappedResponse.setResponseBody(outputJson.toString());
                                    }
                                }
                                
                                // An empty URI, such as trimmed output that held only quotes,
                                // still takes the event path below but is logged as a warning.
                                isWarning = (createdConfiguration == null) || (createdConfiguration.isEmpty());
                                if (createdConfiguration != null) { 
                                    requestDef.setCreatedConfiguration(createdConfiguration);
                                    wrappedResponse.setStatus(HttpServletResponse.SC_CREATED);
                                    IConfigurationEventsService events = (IConfigurationEventsService) Activator.getInstance().getService(IConfigurationEventsService.class);
                                    // The parent configuration is registered before the event is
                                    // posted; for a changeset create, both the stream and baseline
                                    // flags on the event are false.
                                    events.handleConfigurationAdded(parentConfiguration, createdConfiguration);
                                    ConfigurationCreated streamCreatedEvent = new ConfigurationCreated(createdConfiguration, isCreateStreamRequest, isCreateBaselineRequest);
                                    ((RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(streamCreatedEvent);
                                }
                            }

                        } else {
                            // The time is taken before the delegate call so it can be handed to
                            // the reindex request for a restore.
                            long restoreStart = System.currentTimeMillis();
                            if (requestDef.content == null) {
                                getRestService().perform_POST(uri, request, wrappedResponse);
                            } else {
                                getRestService().perform_POST2(uri, request, requestDef.content, wrappedResponse);
                            }
                            // The body is forwarded before the follow-up steps, so a reindex or
                            // discard problem cannot change what the client receives.
                            wrappedResponse.forwardResponseBody();

                            if (RESTORE_CONFIGURATION.equals(uri)) {
                                //restored configuration must be reindexed
                                List<String> configs = Lists.newArrayList();
                                // The reindex covers only the configuration named by the
                                // configurationUri query parameter; a failure is logged and flags
                                // a warning but does not change the HTTP status.
                                configs.add(requestDef.configurationUri);
                                ReindexRequest reindexRequest = new ReindexRequest();
                                reindexRequest.setRestoredConfigurations(restoreStart, configs);
                                try {
                                    IIndexingService indexingService = getService(IIndexingService.class);
                                    indexingService.reindex(reindexRequest);
                                } catch (final JfsException err) {
                                    isWarning = true;
                                    logger.errorf(err, "An error occurred while reindexing the baseline %s", new Object[] { requestDef.toString() });
                                }
                            } else if (DISCARD_CHANGESET.equals(uri)) {
                                // For a discard, configurationUri is the body's configurationId,
                                // meaning the changeset itself, which is also removed from the
                                // global configuration service.
                                getGlobalConfigurationService().removeChangeSet(requestDef.configurationUri);
                            } else {
                                if (logger.isDebugEnabled()) {
                                    logger.debugf("Ignored %s", requestDef.toString());
                                }
                            }
                        }
                    }
                    break;
                        
                case PUT:
                    try {
                        // PUT goes through the same permission check as POST; RequestDef takes the
                        // configuration for an update from the resourceUri parameter.
                        requestDef.checkPermissions();
                        
                    } catch (ForbiddenException forbidden) {
                        wrappedResponse.sendError(HttpServletResponse.SC_FORBIDDEN, PerfLog.getInnermostMessage(forbidden), forbidden);
                        return;
                    }
                    
                    if (requestDef.content == null) {
                        getRestService().perform_PUT(uri, request, wrappedResponse);
                    } else {
                        getRestService().perform_PUT2(uri, request, requestDef.content, wrappedResponse);
                    }
                    wrappedResponse.forwardResponseBody();
                    
                    // notify listeners about the updated configuration
                    String configuration;
                    // The updated configuration comes from getRequestConfigurationUri, which falls
                    // back to query parameters, so an update event is posted whenever any
                    // configuration URI can be found.
                    if (  !CharUtil.isNullOrBlank(configuration=requestDef.getRequestConfigurationUri())  ) {
                        ((RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class)).postEvent(new ConfigurationUpdated(configuration));
                    }
                    break;
                    
                default:
                    if (logger.isDebugEnabled()) {
                        logger.debugf("Ignored %s", requestDef.toString());
                    }
                    // Methods other than GET, POST and PUT return without setting a status or body
                    // and skip the final logging.
                    return;
            }
            
            // getStatus is 0 when nothing set a status through the wrapper, which counts as
            // success here.
            if ( !isWarning  &&  wrappedResponse.getStatus() < 400 ) {
                if (logger.isDebugEnabled())
                    logger.debug(wrappedResponse.toString());
            } else {
                logger.warn(wrappedResponse.toString());
            }
            
        } catch (RuntimeException err) {
            // If the failure came before the wrapper was built, only the raw method and uri are
            // available for the log line.
            if (wrappedResponse == null) {
                logger.errorf(err, "%s %s", method, uri);
                
            } else {
                logger.errorf(err, wrappedResponse.toString());
            }
            // The exception is rethrown after logging; IOException is not caught, so it propagates
            // without this log line.
            throw err;
        }
    }
    
    
    /**
     * The content type is set on the underlying response, and the status and body through the
     * wrapper, so the logged output shows the exception's JSON.
     */
    private void handleThreePartException(ResponseWrapper response, ThreePartException tpe) throws IOException {
        response.getResponse().setContentType(HttpContentTypes.TextJson.getMimeType());
        response.setStatus(tpe.getStatus());
        response.setResponseBody(tpe.getMessageJson());
    }
    
    
    /**
     * The delegate is looked up on every call instead of being cached in a field.
     */
    private ILocalVersioningRestService getRestService() {
        return (ILocalVersioningRestService) getService(ILocalVersioningRestService.class);
    }
    
    private IGlobalConfigurationService getGlobalConfigurationService() {
        return (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
    }
    
    
    /**
     * Parses the request once, when the service starts handling it, and records its start time for
     * the elapsed-time part of the log line.
     */
    private static class RequestDef {
        public final HttpMethod method;
        public final String content;
        public final long tStart; 
        private final HttpServletRequest request;
        /**
         * Set only for PUT updates (resourceUri parameter), POST create or discard
         * (configurationId in the JSON body), and archive or restore (configurationUri parameter);
         * otherwise null, in which case checkPermissions does nothing.
         */
        public final String configurationUri;
        public final String uri;
        private String createdConfiguration = null;
        
        public RequestDef(HttpMethod method, String uri, HttpServletRequest request) throws IOException {
            super();
            tStart = System.currentTimeMillis();
            this.method = method;
            this.request = request;
            this.uri = uri;
            String uriForRequestConfig = null;
            // The body is not read for PUT updates; content stays null.
            if ((HttpMethod.PUT == method) && (UPDATE_CONFIGURATION.equals(uri) || UPDATE_CHANGESET.equals(uri))) {
                uriForRequestConfig = request.getParameter("resourceUri"); //$NON-NLS-1$
                content = null;

            } else if ((HttpMethod.POST == method) 
                    && (CREATE_BASELINE.equals(uri) || CREATE_STREAM.equals(uri) || CREATE_CHANGESET.equals(uri) || DISCARD_CHANGESET.equals(uri))) {
                // The whole request body is read here and kept as content, because the input
                // stream can be read only once and is needed again by the delegate or the 0.6
                // create path.
                content = StreamUtil.readStream(request.getInputStream());
                JSONObject jsonObject = JSONObject.parse(new StringReader(content));
                uriForRequestConfig = (String)jsonObject.get("configurationId");
            } else if (ARCHIVE_CONFIGURATION.equals(uri) || RESTORE_CONFIGURATION.equals(uri)) {
                uriForRequestConfig = request.getParameter("configurationUri");
                content=null;
            } else {
                content = null;
            }
            configurationUri = uriForRequestConfig;
        }
        
        /**
         * Configuration URI of the request, taken from the body or the query parameters.
         */
        protected String getRequestConfigurationUri() {
            // A value parsed in the constructor wins; the fallbacks below cover requests whose URI
            // the constructor does not handle.
            if (configurationUri != null)
                return configurationUri;
            
            String uri;                            
            if ((uri = request.getParameter("configurationUri")) != null) { //$NON-NLS-1$
                return uri;
            }
            if ((uri = request.getParameter("resourceUri")) != null) { //$NON-NLS-1$
                return uri;
            }
            // The last fallback decodes the query string and looks for a uri=value pair; any
            // exception during decoding or splitting is swallowed.
            try {
                uri = URLDecoder.decode(request.getQueryString(), "UTF-8"); //$NON-NLS-1$
                for (String arg : uri.split("&")) { //$NON-NLS-1$
                    final String[] pair = arg.split("="); //$NON-NLS-1$
                    if ((pair.length == 2) && (pair[0].equals("uri"))) { //$NON-NLS-1$
                        return pair[1];
                    }
                }
            } catch (Exception any) {
                // ignore
            }
            return uri;
        }
        
        public void setCreatedConfiguration(String createdConfiguration) {
            this.createdConfiguration = createdConfiguration;
        }
        
        @Override
        public String toString() {
            // Elapsed time is measured at the moment of formatting, so a request 12 ms old whose
            // stream create produced x gives "  12ms POST(uri, parent) -> x".
            return String.format("%4dms %-4s(%s, %s)%s%s", System.currentTimeMillis()-tStart, method, uri, getRequestConfigurationUri(), 
                    createdConfiguration != null ? " -> " : "", createdConfiguration != null ? createdConfiguration : "");
        }

        /**
         * Builds an OperationsParams for the configuration's project and runs the operations
         * check, which throws ForbiddenException when the action is not allowed; a license check
         * runs first on every branch that reaches it.
         */
        public void checkPermissions() throws ForbiddenException {
            
            if (configurationUri == null) {
                return;
            }
            
            // The project, or process area, is looked up from the configuration URI in the cache
            // service.
            IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
            String project = configurationCacheService.findProjectForConfiguration(configurationUri);
            
            OperationsParams p = new OperationsParams();
            p.setProcessArea(project);
            p.setConfigurationUri(configurationUri);
            
            // The create branches are checked first because a changeset create and a changeset
            // update share one path; a later branch that matches UPDATE_CHANGESET can only be
            // reached by a request that is not a POST.
            if (HttpMethod.POST == method && CREATE_BASELINE.equals(uri)) {
                p.setActions(new String[]{CREATE});
                p.setOperation("com.ibm.rrs.team.cm.baselines"); 
                LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.baselines");
            }
            else if (HttpMethod.POST == method && CREATE_STREAM.equals(uri)) {
                p.setActions(new String[]{CREATE});
                p.setOperation("com.ibm.rrs.team.cm.streams"); 
                LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.streams");
            }
            else if (HttpMethod.POST == method && CREATE_CHANGESET.equals(uri)) {
                p.setActions(new String[]{CREATE});
                p.setOperation("com.ibm.rrs.team.cm.changesets");
                LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.changesets");
            }            
            else if (ARCHIVE_CONFIGURATION.equals(uri) || RESTORE_CONFIGURATION.equals(uri)) {
                p.setActions(new String[]{DELETE});
                if (configurationCacheService.getIsBaseline(configurationUri)) {
                    p.setOperation("com.ibm.rrs.team.cm.baselines"); 
                    LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.baselines");
                } else {
                    p.setOperation("com.ibm.rrs.team.cm.streams"); 
                    LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.streams");
                }
            }
            else if (HttpMethod.PUT == method && UPDATE_CONFIGURATION.equals(uri)) {
                p.setActions(new String[]{MODIFY});
                if (configurationCacheService.getIsBaseline(configurationUri)) {
                    p.setOperation("com.ibm.rrs.team.cm.baselines"); 
                    LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.baselines");
                } else {
                    p.setOperation("com.ibm.rrs.team.cm.streams"); 
                    LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.streams");
                }
            }           
            else if (UPDATE_CHANGESET.equals(uri) || DISCARD_CHANGESET.equals(uri)) {
                Map<String, IConfigurationDetails> details = configurationCacheService.getConfigurationDetails(Lists.newArrayList(configurationUri));
                IConfigurationDetails configDetails = details.get(configurationUri);
                IContributor creator = configDetails.getCreator();
                //get current user
                String currentUser = Member.currentMember().getUserId();
                if (creator.getUserId().equals(currentUser)) {
                    p.setActions(new String[]{DELIVER_MINE});
                } else {
                    p.setActions(new String[]{DELIVER_ANY});
                }
                p.setOperation("com.ibm.rrs.team.cm.changesets"); 
                LicenseCheckUtil.checkLicense(p,"com.ibm.rrs.team.cm.changesets");
            }           
            else {
                // Any other route needs no permission check.
                return;
            }
            // throws exception if user does not have permission
            IOperationsService.CHECK.create(p).execute();
        }
    }
    
    
    /**
     * Buffers everything the delegate writes through getWriter in memory and records status and
     * error messages, so service can read, replace or log the body before sending it.
     */
    class ResponseWrapper extends HttpServletResponseWrapper {
        private StringWriter responseWriter = null;
        /**
         * Starts at 0 and changes only through the overridden setStatus and sendError methods, so
         * getStatus can differ from the underlying response's status.
         */
        private int status; // status as set through this wrapper
        /**
         * Holds the last body passed to setResponseBody, which then takes priority over the
         * buffered writer content in getOutput.
         */
        private String writtenBody = null;
        private String errorMsg = null;
        private final RequestDef requestDef;
        
        public ResponseWrapper(HttpServletResponse response, RequestDef requestDef) {
            super(response);
            this.requestDef = requestDef;
        }

        /**
         * Returns the sent body if there is one, otherwise the buffered writer content, otherwise
         * an empty string, never null.
         */
        public String getOutput() {
            if (writtenBody != null) {
                return writtenBody;
            }
            if (responseWriter != null) {
                return responseWriter.toString();
            }
            return ""; //$NON-NLS-1$
        }
        
        public int getStatus() {
            return status;
        }
        
        
        @Override
        public void setStatus(int sc) {
            status = sc;
            super.setStatus(sc);
        }
        @Override
        public void setStatus(int sc, String sm) {
            status = sc;
            super.setStatus(sc, sm);
        }
        @Override
        public void sendError(int sc, String msg) throws IOException {
            status = sc;
            errorMsg = msg;
            super.sendError(sc, msg);
        }
        
        /**
         * Same as sendError(int, String), but also logs the request and response summary at warn
         * level.
         */
        public void sendError(int sc, String msg, Exception e) throws IOException {
            status = sc;
            errorMsg = msg;
            super.sendError(sc, msg);
            logger.warn(toString());
        }
        
        
        @Override
        public void sendError(int sc) throws IOException {
            status = sc;
            super.sendError(sc);
        }
        @Override
        public PrintWriter getWriter() throws IOException {
            if (responseWriter == null) {
                responseWriter = new StringWriter();
            }
            return new PrintWriter(responseWriter);
        }
        
        // copy content of writer to real output stream
        public void forwardResponseBody() throws IOException {
            // Writes nothing if the delegate never called getWriter, for example when it used the
            // output stream directly or only set a status.
            if (responseWriter != null) {
                setResponseBody(responseWriter.toString());
            }
        }

        /**
         * The body is encoded as UTF-8 and written straight to the real output stream; a null or
         * empty body is recorded but not written.
         */
        public void setResponseBody(String body) throws IOException {
            writtenBody = body;
            if ((body != null) && (!body.isEmpty())) {
                HttpEntity entity = new StringEntity(body, CharSet.Utf8.toString());
                OutputStream responseStream = getOutputStream();
                entity.writeTo(responseStream);
                // Flushing commits the response, so its status and headers can no longer be
                // changed afterwards.
                flushBuffer();
            }
        }

        
        @Override
        public String toString() {
            String body = getOutput();
            /* keep the log entry on a single line */
            body = body.replace('\n', ' ');
            return String.format("%s -> HTTP-%d %.512s %s", requestDef.toString(), status, body.isEmpty()?"<NO-BODY>":body, errorMsg!=null?errorMsg:"");
        }
        
    }
    
}
