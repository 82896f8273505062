/*
 * Routes HTTP requests to registered team services, writes their results back, and records timing
 * and byte counters as it goes. service() builds a fresh TeamServiceContext for the request,
 * resolves repository URLs, checks the client's service version header and authenticates.
 * handleRequest2 then resolves the service named in the path and dispatches on the
 * implementation's type: REST and modelled REST services are called directly, and anything else
 * goes through HttpServlet dispatch, to doGet and doPut for content services or to doPost for
 * demarshalled RPC calls. Paths mapped to application services skip all of this and go to an
 * AppContainerServlet. init must run first, because it creates the host-name cache and the auth
 * registry and starts the service registry; destroy stops them.
 */
package com.ibm.team.repository.servlet;

import com.ibm.team.gc.sdk.common.ConfigurationContext;
import com.ibm.team.gc.sdk.service.IGlobalConfigurationService;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.auth.IdentityHelper;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.jfs.app.servlet.AppContainerServlet;
import com.ibm.team.jfs.app.servlet.util.AppServletUtil;
import com.ibm.team.jfs.app.servlet.util.RequestStringAdapter;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.jfs.internal.app.servlet.util.ServletDispatchingHandler;
import com.ibm.team.repository.common.CSRFException;
import com.ibm.team.repository.common.CacheControl;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.WebServicesMarshaller;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.BadRequestException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.IDirectWritingContentService;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.ParameterWrapperHandler;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.ServiceNotAvailableException;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.VersionMismatchException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.services.Request;
import com.ibm.team.repository.common.transport.services.LocalTeamService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.internal.servlet.registry.AuthAdvisorRegistry;
import com.ibm.team.repository.provision.ContextNameCallbackHelper;
import com.ibm.team.repository.service.IItemRenderService;
import com.ibm.team.repository.service.IJazzRestResource;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITeamServerStatusContentService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.auth.IAuthHandler;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.AbstractRedirectToAnotherClusterNode;
import com.ibm.team.repository.service.internal.ComponentConfigurationContext;
import com.ibm.team.repository.service.internal.IAdminRestService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IRangeCounter;
import com.ibm.team.repository.service.internal.distributed.IClusterMemberService;
import com.ibm.team.repository.service.internal.dto.ContributorDTO;
import com.ibm.team.repository.service.internal.dto.ResultSetDTO;
import com.ibm.team.repository.service.internal.identity.AdminAccessOverride;
import com.ibm.team.repository.service.internal.identity.UserIdentityHelper;
import com.ibm.team.repository.service.internal.startup.IStartupChecker;
import com.ibm.team.repository.service.internal.startup.StartupCheckerRegistry;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.productregistry.ProductRegistry;
import com.ibm.team.repository.servlet.internal.CountingInputStream;
import com.ibm.team.repository.servlet.internal.CountingOutputStream;
import com.ibm.team.repository.servlet.internal.FetchLoggedInContribService;
import com.ibm.team.repository.servlet.internal.GlobalConfigurationResolver;
import com.ibm.team.repository.servlet.internal.IFetchLoggedInContribService;
import com.ibm.team.repository.servlet.internal.LocalConfigurationResolver;
import com.ibm.team.repository.servlet.internal.Messages;
import com.ibm.team.repository.servlet.internal.ModelledRestServiceMethodInfo;
import com.ibm.team.repository.servlet.internal.ServiceContextStringAdaptor;
import com.ibm.team.repository.servlet.internal.TeamLogger;
import com.ibm.team.repository.servlet.internal.TeamServletLoggingHelper;
import com.ibm.team.repository.servlet.internal.TeamServletResponseHelper;
import com.ibm.team.repository.servlet.internal.batch.BatchRequestProcessor;
import com.ibm.team.repository.servlet.internal.ext.ITeamServerServiceInterceptor;
import com.ibm.team.repository.servlet.internal.ext.OSLCQMServerSplitServiceInterceptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.MDC;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.xmlsoap.schemas.soap.envelope.EnvelopePackage;

/**
 * Subclasses take part through getContributorRecord, getUserId and the protected service getters;
 * the request pipeline itself is private to this class.
 */
public abstract class AbstractTeamServerServlet extends HttpServlet {

    /**
     * Unlike the neighbouring constants, which are message keys looked up with
     * Messages.getServerString when used, this one is resolved to its text once, when the class
     * loads. NLS.bind fills it with the exception's simple class name and an array of the HTTP
     * method, the service and the service method.
     */
    private final static String NLS_EXCEPTION_PROCESSING_REQUEST = Messages.getServerString("AbstractTeamServerServlet.ExceptionProcessingRequest"); //$NLS-AbstractTeamServerServlet.ExceptionProcessingRequest$
    private final static String NLS_INVALID_METHOD_INFO = "AbstractTeamServerServlet.InvalidMethodInfo"; //$NON-NLS
    private final static String NLS_MARSHALLING_EXCEPTION_FOR_SERVICE = "AbstractTeamServerServlet.MarshallingExceptionForService"; //$NON-NLS
    private final static String NLS_REMOTE_EXECUTION_NOT_ALLOWED = "AbstractTeamServerServlet.RemoteExecutionNotAllowed"; //$NON-NLS
    private final static String NLS_REQUEST_NOT_SUPPORTED = "AbstractTeamServerServlet.RequestNotSupported"; //$NON-NLS
    private final static String NLS_SERVICE_DOES_NOT_HAVE_IMPLEMENTATION_CLASS = "AbstractTeamServerServlet.ServiceDoesNotHaveImplementationClass"; //$NON-NLS
    private final static String NLS_SERVICE_DOES_NOT_HAVE_METHOD = "AbstractTeamServerServlet.ServiceDoesNotHaveMethod"; //$NON-NLS
    private final static String NLS_SERVICE_NOT_AVAILABLE = "AbstractTeamServerServlet.ServiceNotAvailable"; //$NON-NLS
    private final static String NLS_SERVICE_NOT_FOUND = "AbstractTeamServerServlet.ServiceNotFound"; //$NON-NLS
    private final static String NLS_UNABLE_TO_GET_METHOD_INOF = "AbstractTeamServerServlet.UnableToGetMethodInof"; //$NON-NLS
    /**
     * Key for the label used in place of a method name when logWarningProcessingRequest cannot
     * tell which service method failed.
     */
    private final static String NLS_UNKNOWN_METHOD_NAME = "_NoId.AbstractTeamServerServlet.UnknownMethodName"; //$NON-NLS
    private final static String NLS_VERSION_MISMATCH = "AbstractTeamServerServlet.VersionMismatch"; //$NON-NLS

    /**
     * Names the counters for one service method. Binding service name "a.b.IFoo" with method "get"
     * gives "a.b.IFoo.get()", and createCounters files all three range counters under that name.
     */
    private final static String COUNTER_NAME_TEMPLATE = "{0}.{1}()"; //$NON-NLS

    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding"; //$NON-NLS

    /**
     * Method names recorded in the context and in counter names for content reads and writes,
     * since doGet and doPut have no service method of their own.
     */
    private static final String SERVICE_METHOD_GET = "get"; //$NON-NLS
    private static final String SERVICE_METHOD_PUT = "put"; //$NON-NLS

    /**
     * The plain media types are what responseHelper.responseShouldUse tests the request against;
     * the charset forms below are the labels put on responses.
     */
    private static final String CONTENT_TYPE_TEXT_JSON = "text/json"; //$NON-NLS   
    private static final String CONTENT_TYPE_TEXT_XML = "text/xml"; //$NON-NLS 
    private static final String CONTENT_TYPE_TEXT_JSON_UTF_8 = CONTENT_TYPE_TEXT_JSON + "; charset=utf-8"; //$NON-NLS   
    private static final String CONTENT_TYPE_TEXT_XML_UTF_8 = CONTENT_TYPE_TEXT_XML + "; charset=utf-8"; //$NON-NLS

    private static final String GZIP = "gzip";//$NON-NLS

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding"; //$NON-NLS

    private static final String HEADER_LAST_MODIFIED = "Last-Modified"; //$NON-NLS

    private static final String HEADER_X_METHOD_OVERRIDE = "X-Method-Override"; //$NON-NLS

    /**
     * service() applies this to every request before anything reads parameters or the body, so
     * they decode as UTF-8.
     */
    private static final String UTF8_ENCODING = HttpUtil.CharsetEncoding.UTF8.toString();

    /**
     * Shared zero-length argument array passed to Method.invoke when a modelled REST method takes
     * no parameter wrapper.
     */
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private static final String EMPTY_STRING = ""; //$NON-NLS

    /**
     * The first two are suffixes appended to the repository URL when the root path is redirected;
     * the third is the path info that hands a request to the batch processor.
     */
    private static final String URI_ADMIN = "admin"; //$NON-NLS
    private static final String URI_WEB = "web"; //$NON-NLS
    private static final String URI_BULK = "/bulk";

    private static final String SERVICE_TYPE_RPC = "RPC"; //$NLS-AbstractTeamServerServlet.RPC$
    private static final String SERVICE_TYPE_CONTENT = "content"; //$NLS-AbstractTeamServerServlet.content$

    private final static char FORWARD_SLASH = '/';
    private final static String FORWARD_SLASH_STRING = "/"; //$NON-NLS

    private final static LogUtil _logger = new LogUtil(AbstractTeamServerServlet.class);

    /**
     * Keys under which getUserScenario puts the scenario id and name into the log4j MDC. They are
     * public, so code outside this class can use the same keys.
     */
    public static final String SCENARIO_INSTANCE_ID = "scenarioInstanceID";
    public static final String SCENARIO_NAME = "scenarioName";

    /**
     * Request header carrying a subconfiguration URI, resolved together with the configuration
     * context in service() when the server is configuration aware.
     */
    private static final String COMPONENT_CONFIGURATION_CONTEXT_HEADER_NAME = "Subconfiguration-Context"; //$NON-NLS

    /**
     * Service path segment that handleRequest2 replaces with the IItemRenderService interface
     * name.
     */
    private static final String DEFAULT_SERVICE_SEGMENT_NAME = "{default}"; //$NON-NLS

    /**
     * Both helpers are built in the constructor, responseHelper on top of loggingHelper, so they
     * exist before init and serve every request this servlet handles.
     */
    private TeamServletLoggingHelper loggingHelper;
    private TeamServletResponseHelper responseHelper;

    /**
     * Asks the context to read the scenario from the request, then copies its id and name into the
     * MDC, each only when non-null. A request without a scenario therefore leaves existing MDC
     * entries as they were. It runs several times for one request: in service(), in doGet, doPost
     * and doPut, and through initializeTeamContextServletFields, each time putting the same keys
     * again.
     */
    private static void getUserScenario(TeamServiceContext teamServiceContext, HttpServletRequest request) {
        teamServiceContext.setScenario(request);
        IScenarioTeamServiceContext.Scenario scenario = teamServiceContext.getScenario();
        if (scenario.getId() != null)
            MDC.put(SCENARIO_INSTANCE_ID, scenario.getId());
        if (scenario.getName() != null)
            MDC.put(SCENARIO_NAME, scenario.getName());
    }

    /**
     * Removes both MDC keys; removing a key that was never put has no effect.
     */
    private static void removeUserScenario() {
        MDC.remove(SCENARIO_INSTANCE_ID);
        MDC.remove(SCENARIO_NAME);
    }

    /**
     * Returns the part of the request path that follows the service name.
     */
    private static String getServiceRelativePath(final HttpServletRequest request) {
        String uri = TeamServletUtil.getCleanPath(request);
        // If the cleaned path is "service/a.b.IFoo/items/42", the 8-character "service/" prefix is
        // dropped, leaving "a.b.IFoo/items/42", and everything after the first slash, "items/42",
        // is returned. "service/a.b.IFoo" has no further slash and gives the empty string.
        if (uri.startsWith("service/")) { //$NON-NLS
            uri = uri.substring(8);
        }
        final int i = uri.indexOf(FORWARD_SLASH);
        if (i == -1) {
            return EMPTY_STRING;
        }
        return uri.substring(i + 1);
    }

    /**
     * Runs the sub-requests of a "/bulk" request. It is given handler, whose service method calls
     * handleRequest.
     */
    private BatchRequestProcessor batchProcessor = new BatchRequestProcessor();
    /**
     * Callback passed to the batch processor and to auth handlers. Its service method re-enters
     * handleRequest with the same request and response, and handleException defers to
     * responseHelper. Because it enters at handleRequest, the context and URL setup done in
     * service() is not repeated.
     */
    private IRequestHandler handler = new IRequestHandler() {
        public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            AbstractTeamServerServlet.this.handleRequest(request, response);
        }

        public void handleException(HttpServletRequest request, HttpServletResponse response, int statusCode, String message, Throwable exp, boolean shouldLog) throws IOException {
            AbstractTeamServerServlet.this.responseHelper.handleException(request, response, statusCode, message, exp, shouldLog);
        }
    };

    /**
     * Same pattern for application-service paths. handleAppSdkRestServiceRequest passes it to
     * handleAuthentication, so an auth handler that calls its service method continues at
     * handleAppSdkRestServiceRequest2.
     */
    private IRequestHandler appSdkRestServiceHandler = new IRequestHandler() {
            public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                    AbstractTeamServerServlet.this.handleAppSdkRestServiceRequest2(request, response);
            }
    
            public void handleException(HttpServletRequest request, HttpServletResponse response, int statusCode, String message, Throwable exp, boolean shouldLog) throws IOException {
                    AbstractTeamServerServlet.this.responseHelper.handleException(request, response, statusCode, message, exp, shouldLog);
            }
    };
 
    static {
        // Touching the generated EMF package's eINSTANCE when this class loads initialises the
        // envelope package before any request is marshalled.
        EnvelopePackage.eINSTANCE.eAllContents();
    }

    /**
     * _lock guards the lookup that fills LOCAL_HOSTNAME. That cache is shared by every instance of
     * this class and is used only when a request's local name is 0.0.0.0.
     */
    private static final Object _lock = new Object();
    private static String LOCAL_HOSTNAME = null;

    /**
     * The constructor sets this false and init sets it true as its last step. A repeated init
     * therefore returns early, while a failed init leaves it false and can be run again.
     */
    private boolean initialized;

    /**
     * Created and started in init before the service registry, asked by handleAuthentication for
     * an auth handler, then stopped and cleared in destroy.
     */
    private AuthAdvisorRegistry authAdvisorRegistry;

    /**
     * Non-null only when init finds the application in transition mode; service() checks it before
     * routing any mapped path there.
     */
    private AppContainerServlet appServlet;

    /**
     * Cache from a request's server name to the host name used in repository URLs. It is created
     * in init and guarded by its own monitor in getHostName.
     */
    private Map<String, String> hostNameMap;

    /**
     * Detects the request's authentication type and forces a login challenge in
     * handleAuthentication; shut down in destroy.
     */
    private UserIdentityHelper identityHelper = new UserIdentityHelper();

    /**
     * Paths that an unauthenticated request reaching them under a secure/ path is forwarded to,
     * instead of being challenged.
     */
    private static final String[] UNSECURED_URIS = new String[] {
        "/application-about" //$NON-NLS
    };

    protected AbstractTeamServerServlet() {
        super();
        setInitialized(false);
        loggingHelper = new TeamServletLoggingHelper(_logger);
        responseHelper = new TeamServletResponseHelper(loggingHelper);
    }

    /**
     * Tells the client which marshaller format produced the body. It is added to every doPost
     * response and to the XML responses of modelled REST services.
     */
    private void addMarshallingHeader(final HttpServletResponse response) {
        response.addHeader("X-com-ibm-team-marshaller-version", "0.2"); //$NON-NLS
    }

    /**
     * Registers the elapsed-time, bytes-sent and bytes-received range counters under one name,
     * e.g. "a.b.IFoo.get()". With no counter service it does nothing. Callers run it on each
     * request before they read those counters.
     */
    private void createCounters(final ICounterService counterSvc, final String classAndMethod) {
        if (counterSvc == null) {
            return;
        }
        counterSvc.createRangeCounter("web service", classAndMethod, "elapsed time in seconds"); //$NON-NLS
        counterSvc.createRangeCounter("web service", classAndMethod, "bytes sent to client"); //$NON-NLS
        counterSvc.createRangeCounter("web service", classAndMethod, "bytes received from client"); //$NON-NLS
    }

    /**
     * Create a team service
     * 
     * @param serviceClass
     *            service interface for service
     * @param implementation
     *            implementation of the service interface
     * @param version
     *            server side version of the service
     * @return a ITeamService
     */
    private ITeamService createTeamService(Class serviceClass, Object implementation, String version) {
        if (serviceClass == null)
            throw new IllegalArgumentException("serviceClass must not be null"); //$NON-NLS
        if (implementation == null)
            throw new IllegalArgumentException("implementation must not be null"); //$NON-NLS
        if (!serviceClass.isInstance(implementation))
            throw new IllegalArgumentException("implementation does not implement serviceClass=" + serviceClass + " implementation=" + implementation); //$NON-NLS

        // LocalTeamService receives the implementation's class loader, not the interface's,
        // together with the server-side version.
        Class implementationClass = implementation.getClass();
        ClassLoader serviceClassLoader = implementationClass.getClassLoader();
        return new LocalTeamService(serviceClass, implementation, serviceClassLoader, version);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.Servlet#destroy()
     */
    @Override
    public void destroy() {
        // Stops the service registry before the auth registry, the reverse of their start order in
        // init. The auth registry field is nulled, so a second destroy skips it.
        identityHelper.shutdown();
        TeamServiceRegistry.INSTANCE.stop();
        if (authAdvisorRegistry != null) {
            authAdvisorRegistry.stop();
            authAdvisorRegistry = null;
        }
        super.destroy();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        final long timeStart = now(); // to allow us to count time for fetch

        // The service comes from the current TeamServiceContext, which handleRequest2 fills
        // through initializeTeamContext before HttpServlet dispatches here.
        final ITeamService teamService = getTeamService();
        final Class teamServiceClass = teamService.getServiceClass();
        final String teamServiceName = teamServiceClass.getName();
        final Object implementation = teamService.getImplementation();

        final boolean isContentService = (implementation instanceof ITeamContentService);

        // A GET on an RPC service is only logged at debug level. The response is flushed with
        // nothing written and no error status set.
        if (!isContentService) { // don't allow an RPC
            final String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(), new Object[] {
                SERVICE_TYPE_RPC, teamServiceName
            });
            _logger.debug(message);
            response.flushBuffer();
            return;
        }

        // check to see if the service is "safe" to allow arbitrary reading
        if (!(SecurityHelper.isSafeToAllowDirectContentFetch(teamServiceClass)) && !SecurityHelper.isSafeToAllowDirectContentFetch(request)) {
            // Reached only when SecurityHelper accepts neither the service class nor the request.
            // The warning dialog is written and nothing is fetched.
            SecurityHelper.showContentWarningDialog(request, response);
            return;
        }
        

        final ITeamContentService teamContentService = (ITeamContentService) implementation;
        final String uri = getServiceRelativePath(request);

        // Content reads have no service method of their own, so the context records "get" for code
        // that reads the method from it.
        final TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
        teamServiceContext.setMethod(SERVICE_METHOD_GET);
        getUserScenario(teamServiceContext, request);

        // The interceptor gets the first chance to answer. A true result from preServiceIntercept
        // ends the request. Anything it throws is logged and printed, and the read goes ahead.
        final OSLCQMServerSplitServiceInterceptor intercept = new OSLCQMServerSplitServiceInterceptor(request, response);
        // intercept "handling" a servlet request...
        _logger.debug("Interceptor 0 create"); //$NON-NLS

        TeamContent teamContent = null;
        try {
            try {
                // check for already being handled by an interceptor...
                _logger.debug("Interceptor 0 preServiceIntercept()"); //$NON-NLS
                if (intercept.preServiceIntercept())
                    return;
            } catch (final Throwable t) {
                // interceptor failures must not break the core request handling
                _logger.debug("Interceptor 0 preServiceIntercept() throwable=%s", t); //$NON-NLS
                t.printStackTrace();
            }

            // Direct-writing services are handed a receiver that passes each TeamContent it gets
            // to sendBackContent. Other services return one TeamContent from get, which is sent
            // the same way; a null result becomes a 404 there.
            if (teamContentService instanceof IDirectWritingContentService) {
                final IDirectWritingContentService directWriting = (IDirectWritingContentService) teamContentService;

                directWriting.getWithReceiver(uri, new IDirectWritingContentService.ITeamContentReceiver() {
                    public void receiveContent(TeamContent tc) throws IOException, InternalRepositoryException {
                        sendBackContent(tc, teamServiceName, timeStart, response);
                    }
                });

            } else {
                teamContent = teamContentService.get(uri);
                sendBackContent(teamContent, teamServiceName, timeStart, response);
            }

        } catch (final Throwable e) {
            // Any failure, errors included, first goes to the interceptor's post hook, which may
            // answer the request itself. Otherwise the status comes from
            // ServerHttpUtil.toHttpStatusCode. The exception is logged and wrapped in
            // LoggedException only when exception logging is on. A fault response is then sent in
            // the request's charset and the request input stream is closed.
            try {
                // check for already being handled by an interceptor...
                _logger.debug("Interceptor 0 postServiceIntercept()"); //$NON-NLS
                if (intercept.postServiceIntercept())
                    return;
            } catch (final Throwable t2) {
                // interceptor failures must not break the core request handling
                _logger.debug("Interceptor 0 postServiceIntercept() throwable=%s", t2); //$NON-NLS
                t2.printStackTrace();
            }

            final boolean logging = isLoggingExceptions();
            final String methodName = request.getMethod();
            final int returnCode = ServerHttpUtil.toHttpStatusCode(e);
            Throwable throwable = e;

            if (logging) {
                final String exceptionName = getClassName(e);

                final String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] {
                    request.getMethod(), teamServiceClass, SERVICE_METHOD_GET
                });

                loggingHelper.logWarningWithClientDetails(message, request, throwable);

                throwable = new LoggedException(e);
            }
            responseHelper.sendFaultResponse(response, methodName, teamServiceName, throwable, ServerHttpUtil.getCharset(request).toCharset(), returnCode);

            final InputStream inputStream = request.getInputStream();
            inputStream.close();
            return;
        } finally {
            // Clears the scenario keys from the MDC on every exit, including interceptor returns
            // and the fault path.
            removeUserScenario();
        }
    }

    /**
     * Counters for "<service>.get()" are created first, and the elapsed time is recorded in the
     * finally, so a committed response or a 404 still counts. Elapsed time runs from timeStart,
     * which doGet takes before the service lookup: with timeStart at 1,000 ms and now at 3,500 ms
     * the counter gets 2.5 seconds.
     */
    private void sendBackContent(TeamContent teamContent, String teamServiceName, long timeStart, HttpServletResponse response) throws IOException {

        final ICounterService counterSvc;
        counterSvc = getCounterService();
        final String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { SERVICE_METHOD_GET });
        createCounters(counterSvc, counterName);

        // A response that is already committed is left alone: no headers are set and no bytes are
        // streamed, but the elapsed time is still counted.
        boolean committed = response.isCommitted();

        try {
            if (committed)
                return;

            // a missing content is answered with 404 (not found)
            if (teamContent != null) {

                // An empty or null content type becomes application/octet-stream, which
                // getMediaType also stores back on the content with setMediaType.
                final String contentType = getMediaType(teamContent);
                response.setContentType(contentType);
                final String disposition = teamContent.getContentDisposition();
                if (disposition != null)
                    response.setHeader("Content-Disposition", disposition); //$NON-NLS

                setCacheHeaders(teamContent, response);

                final int contentLength = teamContent.getSize();
                // The declared length comes from TeamContent.getSize, so it must agree with the
                // number of bytes pumped below.
                response.setContentLength(contentLength);

                // stream the bytes back
                OutputStream responseStream = response.getOutputStream();
                // When a counter service exists, the output is wrapped in a CountingOutputStream
                // tied to the bytes-sent counter for this service.
                if (counterSvc != null) {
                    final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "bytes sent to client"); //$NON-NLS
                    responseStream = new CountingOutputStream(counterSvc, counter, responseStream);
                }
                teamContent.pumpBytes(responseStream, -1);

                responseStream.close();
            } else {
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND);
            }
        } finally {
            if (counterSvc != null) {
                final long now = now();
                final long timeElapsed = now - timeStart;
                final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "elapsed time in seconds"); //$NLS-AbstractTeamServerServlet.elapsedtimeinseconds$
                counterSvc.updateCounter(counter, (timeElapsed / 1000d));
            }
        }
    }

    private void setCacheHeaders(TeamContent teamContent, HttpServletResponse response) {
        // set it to the last modified for consistency
        final long lastModifiedTime = getLastModifiedTime(teamContent);
        // The content's timestamp is rounded to whole seconds by ServerHttpUtil.roundToSeconds,
        // matching the one-second precision of HTTP date headers.
        response.setDateHeader(HEADER_LAST_MODIFIED, lastModifiedTime);

        // set expiry time to a long time away
        long oneYearInSeconds = 60 * 60 * 24 * 30 * 12; // 30 days for 12 months
        // oneYearInSeconds is 60·60·24·30·12 = 31,104,000 seconds, that is 360 days. Multiplying
        // by 1000L makes the product a long, so Expires is the current time plus 31,104,000,000
        // ms.
        response.setDateHeader("Expires", System.currentTimeMillis() + oneYearInSeconds * 1000L); //$NON-NLS

        // set the proper cache headers to not expire
        ServerHttpUtil.cacheNeverExpires(response, false); // allow negotiation of data

        // allow revalidation, just ETag each one as unchanging...
        response.setHeader("ETag", "immutable");//$NON-NLS

    }

    /**
     * Echoes the scenario id back under the header name the scenario supplies. It does nothing
     * when there is no current context, response, scenario or scenario id.
     */
    private void setScenarioResponseHeader(HttpServletResponse response) {
        TeamServiceContext context = TeamServiceContext.getCurrent();
        if (context == null || response == null)
            return;

        IScenarioTeamServiceContext.Scenario scenario = context.getScenario();
        if (scenario == null || scenario.getId() == null)
            return;

        response.setHeader(scenario.getHeaderName(), scenario.getId());
    }

    /**
     * Handles a service whose Java methods are chosen by HTTP method and relative path. Once valid
     * method info is found, it checks CSRF, lets the cluster redirect helper divert the call, and
     * builds at most one parameter wrapper. It then invokes the method by reflection while timing
     * it, applies any CacheControl annotation from the service interface, and marshals the return
     * value as JSON or XML. Failures after the CSRF check become error responses here;
     * CSRFException and registry errors propagate to handleRequest2.
     */
    private void doModelledRestService(ITeamModelledRestService restService, ITeamServiceContext teamServiceContext, ITeamService teamServiceForMethod) throws IOException, CSRFException,
            TeamServiceRegistryException {

        try {
            _logger.traceEnter("doModelledRestService"); //$NON-NLS

            final HttpServletRequest request = teamServiceContext.getHttpServletRequest();
            final HttpServletResponse response = teamServiceContext.getHttpServletResponse();

            final Class restServiceClass = restService.getClass();

            String requestMethod = request.getMethod();
            String uri = getServiceRelativePath(request);

            // The lookup key is the implementation class, the HTTP method and the service-relative
            // path, e.g. GET with "items/42". A null result and an invalid result are both
            // answered with 400 before anything else runs.
            ModelledRestServiceMethodInfo info = ModelledRestServiceMethodInfo.get(restServiceClass, requestMethod, uri);

            _logger.debug("Service class: \"%s\"; Request method: \"%s\"; Uri: \"%s\"", restServiceClass.getName(), requestMethod, uri); //$NON-NLS

            if (info == null) {
                _logger.debug("Unavailable modelled rest info"); //$NON-NLS
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, Messages.getServerString(NLS_UNABLE_TO_GET_METHOD_INOF));
                return;
            }

            boolean valid = info.isValid();

            if (!valid) {
                _logger.debug("Invalid modelled rest info"); //$NON-NLS
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_BAD_REQUEST, Messages.getServerString(NLS_INVALID_METHOD_INFO));
                return;
            }

            // Decided once per request: JSON when responseHelper judges the request to accept
            // text/json, XML otherwise. The same flag picks the content type, the marshal type and
            // the error style.
            final boolean useJson = responseHelper.responseShouldUse(request, CONTENT_TYPE_TEXT_JSON);
            final ICounterService counterSvc = getCounterService();
            final ITeamService teamService = teamServiceContext.getTeamService();
            final Class teamServiceClass = teamService.getServiceClass();
            final String teamServiceName = teamServiceClass.getName();
            final Method method = info.getMethod();
            final String methodName = method.getName();

            OutputStream outputStream = null;

            // Runs before the try, so a CSRFException is not turned into an error response by the
            // catch below; handleRequest2 answers it with 403.
            checkForCSRF(teamServiceClass, methodName, request);

            try {
                // Make sure we are on the correct cluster node.
                Method serviceMethodFromRequest = teamServiceForMethod.getMethod(methodName);
                // The interface method with the same name decides whether the call belongs on
                // another cluster node. If the request was redirected, the service method is not
                // invoked.
                if (isRedirectedToAnotherClusterNode(teamServiceContext, serviceMethodFromRequest)) {
                    _logger.debug("Redirected to another cluster node"); //$NON-NLS
                    return;
                }

                final String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] {
                    methodName
                });

                if (counterSvc != null) {
                    createCounters(counterSvc, counterName);
                }

                Object result = null;

                // Parameters are built before timeStart, so request parsing is not counted as
                // elapsed time. A NumberFormatException raised while parsing is reported as a
                // BadRequestException in the catch.
                final Object[] parameters = getParameters(request, info);

                final long timeStart = now();

                try {
                    // The parameter dump walks wrapper fields by reflection, so it is built only
                    // when debug logging is on.
                    if (_logger.getLog().isDebugEnabled()) {
                        final StringBuilder pString = new StringBuilder();
                        pString.append('\n');
                        for (final Object parameter : parameters) {
                            pString.append('\t');
                            writeParameterOn(parameter, pString);
                            pString.append('\n');
                        }
                        
                        _logger.debug("Invoking method: \"%s\"; Parameters: %s", methodName, pString.toString()); //$NON-NLS
                    }

                    // An exception thrown by the service method arrives wrapped in
                    // InvocationTargetException and is unwrapped in the catch. The finally updates
                    // the elapsed counter whether or not the call succeeds.
                    result = method.invoke(restService, parameters);
                } finally {
                    if (counterSvc != null) {

                        final long timeStop = now();
                        final long timeElapsed = timeStop - timeStart;
                        final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "elapsed time in seconds"); //$NON-NLS
                        counterSvc.updateCounter(counter, (timeElapsed / 1000d));
                    }
                }

                response.setStatus(HttpServletResponse.SC_OK);

                // see if any cache information, some may already be set

                final Class[] methodParams = method.getParameterTypes();
                // The annotation is read from the service interface method with the same parameter
                // types, not from the implementation. A missing interface method raises
                // NoSuchMethodException and an empty annotation value raises RuntimeException.
                // Either one ends in the error path below, even though the method has already run.
                final Method annotatedMethod = teamServiceClass.getMethod(methodName, methodParams);
                if (annotatedMethod.isAnnotationPresent(CacheControl.class)) {
                    CacheControl anno = annotatedMethod.getAnnotation(CacheControl.class);
                    if (anno.value() == null || anno.value().isEmpty()) {
                        throw new RuntimeException("Cache-Control cannot have an empty header value");
                    }
                    response.setHeader("Cache-Control", anno.value());
                }

                // send response
                final String contentType = useJson ? CONTENT_TYPE_TEXT_JSON_UTF_8 : CONTENT_TYPE_TEXT_XML_UTF_8;
                // The content type is first set to the fixed utf-8 form.
                // ServerHttpUtil.setContentType is then given the media type and the charset
                // negotiated from the request.
                response.setContentType(contentType);

                _logger.debug("Response content type: %s", contentType); //$NON-NLS

                HttpUtil.MediaType mtype = HttpUtil.MediaType.JSON;

                if (!useJson) {
                    // Only XML responses get the marshaller version header.
                    addMarshallingHeader(response);
                    mtype = HttpUtil.MediaType.XML;
                }

                HttpUtil.CharsetEncoding encoding = ServerHttpUtil.getCharset(request);

                ServerHttpUtil.setContentType(mtype, encoding, response);

                // The stream the result is written to. Once it exists, the finally closes it
                // instead of the raw servlet stream.
                outputStream = ServerHttpUtil.negotiateOutputStream(request, response);

                final WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

                final boolean json = useJson;
                // 1 marshals JSON, 0 marshals XML
                final int marshalType = json ? 1 : 0;
                final Class<?> returnType = method.getReturnType();
                webServicesMarshaller.marshalServiceResponse(methodName, teamServiceName, returnType, result, marshalType, outputStream, encoding.toCharset());
            } catch (final Exception e) {
                // When the service method threw, its own exception is reported; a
                // NumberFormatException is reported as BadRequestException. The status comes from
                // ServerHttpUtil.toHttpStatusCode, and any status from 500 to 599 is logged and
                // wrapped even when exception logging is off. So a 503 is always logged, while a
                // 404 is logged only when logging is on.
                Throwable throwable = e;
                if (e instanceof InvocationTargetException) {
                    throwable = e.getCause();
                }

                if (e instanceof NumberFormatException) {
                    throwable = new BadRequestException();
                }

                final String exceptionName = getClassName(throwable);

                final String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] {
                    requestMethod, teamServiceName, methodName
                }); // $NON-NLS-1$

                _logger.debug("Handling exception \"%s\": %s", exceptionName, message); //$NON-NLS

                // 5xx errors are always logged, regardless of the logging configuration.

                final int statusCode = ServerHttpUtil.toHttpStatusCode(throwable);

                boolean isLoggingException = isLoggingExceptions() || (statusCode >= 500 && statusCode <= 599);

                if (isLoggingException) {
                    loggingHelper.logWarningWithClientDetails(message, request, throwable);

                    throwable = new LoggedException(throwable);
                }

                // Clients that accept XML get responseHelper.handleException, JSON clients get a
                // serialized error, and any other client gets a bare status. handleException
                // receives the configured logging flag, not the 5xx override above.
                if (responseHelper.responseShouldUse(request, CONTENT_TYPE_TEXT_XML)) {
                    // Log the error that occurred and send the status code
                    responseHelper.handleException(request, response, statusCode, message, throwable, isLoggingExceptions());
                } else if (useJson) {
                    // Log the error that occurred and send a serialized error
                    ServerHttpUtil.serializeError(request, response, throwable);
                } else {
                    // Log the error that occurred and send an HTTP error
                    ServerHttpUtil.sendError(response, statusCode);
                }
            } finally {
                // If marshalling began, its stream is closed. Otherwise an uncommitted response is
                // committed empty by closing the servlet output stream.
                final boolean committed = response.isCommitted();
                if (outputStream != null) {
                    outputStream.close();
                } else if (!committed) {
                    _logger.debug("Response not committed"); //$NON-NLS
                    response.getOutputStream().close();
                }
            }
        } finally {
            _logger.traceLeave("doModelledRestService"); //$NON-NLS
        }
    }

    /**
     * @param parameter
     * @param out
     */
    private void writeParameterOn(final Object parameter, StringBuilder out) {
        // Appends a debug rendering of one argument. A parameter wrapper prints its public fields,
        // inherited ones included, as "[ name : value | ... ]" and recurses into field values, so
        // a wrapper with a = 1 and b = null prints "[ a : 1 | b : null ]". A field that cannot be
        // read prints "<unprintable>". Any other object prints through its toString, and null
        // prints as "null".
        if (parameter == null) {
            out.append("null");
        } else if (parameter instanceof IParameterWrapper) {
            out.append("[ ");
            final Class pClass = parameter.getClass();
            final Field[] fields = pClass.getFields();
            boolean first = true;
            for (final Field field : fields) {
                if (first) {
                    first = false;
                } else {
                    out.append(" | ");
                }
                out.append(field.getName()).append(" : ");
                try {
                    final Object val = field.get(parameter);
                    writeParameterOn(val, out);
                } catch (IllegalArgumentException e) {
                    out.append("<unprintable>");
                } catch (IllegalAccessException e) {
                    out.append("<unprintable>");
                }
            }
            out.append(" ]");
        } else {
            out.append(parameter);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        // Handles RPC calls. The body is demarshalled into a service request naming the interface
        // and method, helper parameters from older clients are adjusted, the interceptor may take
        // over, and executeMethod runs the call. Failures are marshalled as fault bodies into the
        // same response stream. The finally closes both streams and records elapsed time and bytes
        // in and out under "<service>.<method>()".
        final long timeStart = now(); // to allow us to count time

        final ITeamService teamService = getTeamService();
        final Class teamServiceClass = teamService.getServiceClass();
        final String teamServiceName = teamServiceClass.getName();
        final Object implementation = teamService.getImplementation();

        final boolean isContentService = (implementation instanceof ITeamContentService);

        // A POST to a content service is logged as a warning and answered with 500 before the body
        // is read.
        if (isContentService) { // don't allow an RPC
            final String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(), new Object[] {
                SERVICE_TYPE_CONTENT, teamServiceName
            });

            loggingHelper.logWarningWithClientDetails(message, request);
            ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        final WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);

        // The counting wrapper sits directly on the request stream, so the bytes-received counter
        // sees the raw body size.
        final CountingInputStream countingRequestStream = new CountingInputStream(request.getInputStream());
        final InputStream requestStream = countingRequestStream;

        Request serviceRequest;
        try {
            // A body that cannot be demarshalled is answered with 500 and nothing further runs, so
            // no counters are recorded for it.
            serviceRequest = webServicesMarshaller.demarshalInputStreamToServiceRequest(requestStream, ServerHttpUtil.getCharset(request).toCharset());
        } catch (final MarshallingException marshallingException) {
            final String message = NLS.bind(Messages.getServerString(NLS_MARSHALLING_EXCEPTION_FOR_SERVICE), teamServiceName, new Object[0]);
            responseHelper.handleException(request, response, 500, message, marshallingException);
            return;
        }
        // A service that cannot be loaded surfaces as TeamServiceRegistryException and is answered
        // with 503; any other repository failure is answered with 500.
        try {
            // Adjust helper parameters sent by older clients.
            HelperParametersFromOldClientsFixer.fixServiceRequest(serviceRequest, getItemService());
        } catch (TeamServiceRegistryException e) {
            final String message = NLS.bind(Messages.getServerString(NLS_MARSHALLING_EXCEPTION_FOR_SERVICE), teamServiceName, new Object[0]);
            responseHelper.handleException(request, response, 503, message, e);
            return;
        } catch (TeamRepositoryException e) {
            final String message = NLS.bind(Messages.getServerString(NLS_MARSHALLING_EXCEPTION_FOR_SERVICE), teamServiceName, new Object[0]);
            responseHelper.handleException(request, response, 500, message, e);
            return;
        }

        final TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
        teamServiceContext.setMethod(serviceRequest.getMethod());
        getUserScenario(teamServiceContext, request);

        final OSLCQMServerSplitServiceInterceptor intercept = new OSLCQMServerSplitServiceInterceptor(request, response);
        // intercept "handling" a servlet request...
        _logger.debug("Interceptor 1 create"); //$NON-NLS
        try {
            // check for already being handled by an interceptor...
            _logger.debug("Interceptor 1 preServiceIntercept"); //$NON-NLS
            // This early return comes before the try whose finally clears the MDC, so the scenario
            // keys are removed here.
            if (intercept.preServiceIntercept()) {
                removeUserScenario();
                return;
            }
        } catch (final Throwable t) {
            // interceptor failures must not break the core request handling
            _logger.debug("Interceptor 1 preServiceIntercept throwable=%s", t); //$NON-NLS
            t.printStackTrace();
        }

        boolean useGzip = false;
        final boolean useGzipConfiguration;
        try {
            useGzipConfiguration = useGzipConfiguration();
        } catch (TeamServiceRegistryException e) {
            responseHelper.handleException(request, response, 503, e.getMessage(), e);
            return;
        }
        // Compression needs both the configuration switch and an Accept-Encoding header containing
        // "gzip" anywhere in its value, so "deflate, gzip;q=0.5" enables it. Several
        // Accept-Encoding headers are scanned until one matches. A failed configuration lookup is
        // answered with 503 before any response byte is written.
        if (useGzipConfiguration) {
            // find out if the client accepts a compressed stream
            final Enumeration headers = request.getHeaders(HEADER_ACCEPT_ENCODING);
            while (!useGzip && headers.hasMoreElements()) {
                final String value = (String) headers.nextElement();
                final int index = value.indexOf(GZIP);
                if (index >= 0) {
                    useGzip = true;
                }
            }
        }

        // Compression wraps the counting stream, so the bytes-sent counter measures the compressed
        // bytes written to the client.
        final CountingOutputStream countingResponseStream = new CountingOutputStream(response.getOutputStream());
        OutputStream responseStream = countingResponseStream;
        addMarshallingHeader(response);

        final Charset charset = ServerHttpUtil.getCharset(request).toCharset();

        // With gzip, the Content-Encoding header is set and this method sets no content type.
        // Without it, the XML content type is set from the request's charset.
        if (useGzip) {
            response.setHeader(HEADER_CONTENT_ENCODING, GZIP); // set header if we are compressing
            responseStream = new GZIPOutputStream(responseStream, 8192); // with a little larger buffer...
        } else {
            // otherwise write content type
            ServerHttpUtil.setContentType(request, response, HttpUtil.MediaType.XML);
        }

        final String method = serviceRequest.getMethod(); // keep this here so we can uniquely name counters
        try {
            Object throwable = null;
            try {
                executeMethod(teamService, serviceRequest, response, responseStream, charset);
            } catch (final InvocationTargetException exception) {
                // The target exception is reported, not the reflection wrapper. Other exceptions
                // from executeMethod, such as a missing method or a marshalling failure, are
                // reported as they are.
                throwable = exception.getTargetException();

            } catch (final Exception exception) {
                throwable = exception;
            }

            if (throwable != null) {
                final String serviceInterface = serviceRequest.getInterface();
                final boolean logging = isLoggingExceptions();
                final boolean isRuntimeException = (throwable instanceof RuntimeException);

                // RuntimeExceptions are logged even when exception logging is off; checked
                // exceptions only when it is on. A logged exception is wrapped in LoggedException.
                if (logging || isRuntimeException) {
                    final String exceptionName = getClassName(throwable);

                    final String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] {
                        request.getMethod(), serviceInterface, method
                    });
                    loggingHelper.logWarningWithClientDetails(message, request, (Throwable) throwable);

                    throwable = new LoggedException((Throwable) throwable);
                }

                // The fault is marshalled into the same, possibly compressed, stream. The HTTP
                // status passed is 200, so the failure travels in the body.
                responseHelper.sendFaultResponse(response, webServicesMarshaller, method, serviceInterface, (Throwable) throwable, responseStream, charset, HttpServletResponse.SC_OK);
            }
        } finally {
            // Closing responseStream also finishes a GZIPOutputStream and writes its trailer
            // before the counters read the byte totals. The counters are created here, after the
            // call, and updated with elapsed seconds and both byte counts. For service "a.b.IFoo"
            // and method "fetch" they are filed under "a.b.IFoo.fetch()".
            final ICounterService counterSvc1 = getCounterService();
            final String counterName1 = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { method });

            requestStream.close();
            responseStream.close();

            createCounters(counterSvc1, counterName1);

            if (counterSvc1 != null) {
                long now = now();
                long timeElapsed = now - timeStart;
                IRangeCounter counter = (IRangeCounter) counterSvc1.getCounter("web service", counterName1, "elapsed time in seconds"); //$NLS-AbstractTeamServerServlet.elapsedtimeinseconds$
                counterSvc1.updateCounter(counter, timeElapsed / 1000d);

                counter = (IRangeCounter) counterSvc1.getCounter("web service", counterName1, "bytes received from client"); //$NLS-AbstractTeamServerServlet.bytesreceivedfromclient$
                counterSvc1.updateCounter(counter, countingRequestStream.getBytesTransmitted());

                counter = (IRangeCounter) counterSvc1.getCounter("web service", counterName1, "bytes sent to client"); //$NLS-AbstractTeamServerServlet.bytessenttoclient$
                counterSvc1.updateCounter(counter, countingResponseStream.getBytesTransmitted());
            }
            removeUserScenario();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Stores content sent with PUT. Request headers become the TeamContent's metadata, and the
        // request stream, counted when counters exist, becomes its data. The service's put reads
        // it only after the interceptor has had its chance.
        final long timeStart = now(); // to allow us to count time for put

        final ITeamService teamService = getTeamService();
        final Class teamServiceClass = teamService.getServiceClass();
        final String teamServiceName = teamServiceClass.getName();
        final Object implementation = teamService.getImplementation();

        final boolean isContentService = (implementation instanceof ITeamContentService);

        // A PUT to an RPC service is logged as a warning, and the method returns without writing a
        // response or an error status.
        if (!isContentService) { // don't allow an RPC
            final String message = NLS.bind(Messages.getServerString(NLS_REQUEST_NOT_SUPPORTED), request.getMethod(), new Object[] {
                SERVICE_TYPE_RPC, teamServiceName
            });
            loggingHelper.logWarningWithClientDetails(message, request);
            return;
        }

        final ITeamContentService teamContentService = (ITeamContentService) implementation;
        // get the path info and put the actual mime headers in TeamContent

        final String uri = getServiceRelativePath(request);

        final ICounterService counterSvc;
        counterSvc = getCounterService();
        final String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceName, new Object[] { SERVICE_METHOD_PUT });
        createCounters(counterSvc, counterName);
        try {

            final TeamContent teamContent = new TeamContent(uri);

            final String contentType = request.getContentType();
            teamContent.setContentType(contentType);

            // getDateHeader returns -1 when Last-Modified is absent, and that value is stored as
            // the timestamp. getContentLength likewise gives -1 when the length is unknown.
            final long lastModifiedTime = request.getDateHeader(HEADER_LAST_MODIFIED);
            final Timestamp lastModified = new Timestamp(lastModifiedTime);
            teamContent.setLastModified(lastModified);

            final int size = request.getContentLength();
            teamContent.setSize(size);

            InputStream inputStream = request.getInputStream();
            if (counterSvc != null) {
                final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "bytes received from client"); //$NON-NLS
                inputStream = new CountingInputStream(counterSvc, counter, inputStream);
            }
            teamContent.setInputStream(inputStream);

            final TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
            teamServiceContext.setMethod(SERVICE_METHOD_PUT);

            getUserScenario(teamServiceContext, request);

            final OSLCQMServerSplitServiceInterceptor intercept = new OSLCQMServerSplitServiceInterceptor(request, response);
            // intercept "handling" a servlet request...
            _logger.debug("Interceptor 2 create"); //$NON-NLS
            try {
                // check for already being handled by an interceptor...
                _logger.debug("Interceptor 2 preServiceIntercept"); //$NON-NLS
                // This early return skips the success-path cleanup at the end of the method, so
                // the scenario keys are removed here; the finally below still records elapsed
                // time.
                if (intercept.preServiceIntercept()) {
                    removeUserScenario();
                    return;
                }
            } catch (final Throwable t) {
                // interceptor failures must not break the core request handling
                _logger.debug("Interceptor 2 preServiceIntercept throwable=%s", t); //$NON-NLS
                t.printStackTrace();
            }

            // The content is stored after the interceptor runs, so an interceptor answering here
            // prevents the put.
            teamContentService.put(teamContent); // put the data

        } catch (final Throwable e) {
            // Same fault handling as doGet, except that the interceptor's post hook is not
            // consulted. The status comes from the exception, logging and LoggedException wrapping
            // happen only when enabled, a fault response is sent, and the request stream is
            // closed.
            Object exception = e;

            final boolean logging = isLoggingExceptions();

            final int returnCode = ServerHttpUtil.toHttpStatusCode((Throwable) exception);

            if (logging) {
                final String exceptionName = getClassName(exception);

                final Class serviceClass = teamService.getServiceClass();

                final String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] {
                    request.getMethod(), serviceClass, SERVICE_METHOD_PUT
                });
                loggingHelper.logWarningWithClientDetails(message, request, (Throwable) exception);

                exception = new LoggedException((Throwable) exception);
            }

            responseHelper.sendFaultResponse(response, request.getMethod(), teamService.getServiceClass().getName(), (Throwable) exception, ServerHttpUtil.getCharset(request).toCharset(),
                    returnCode);
            request.getInputStream().close();

            return;
        } finally {
            if (counterSvc != null) {
                final long now = now();
                final long timeElapsed = now - timeStart;
                final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "elapsed time in seconds"); //$NON-NLS
                counterSvc.updateCounter(counter, (timeElapsed / 1000d));
            }
        }

        // After a successful put, closing the output stream commits an empty response if the
        // service wrote nothing.
        final boolean committed = response.isCommitted();
        if (!committed) {
            response.getOutputStream().close();
        }
        removeUserScenario();
    }

    /**
     * Only a POST from a browser is checked, and only when the servlet configuration asks for it
     * for this service class and method name. SecurityHelper.preventCSRF then decides and may
     * raise CSRFException. GET and PUT, and POSTs not from a browser, pass untouched.
     */
    private void checkForCSRF(Class< ? > serviceClass, String method, HttpServletRequest request) throws CSRFException, TeamServiceRegistryException {
        HttpConstants.HttpMethod httpMethod = HttpConstants.HttpMethod.fromString(request.getMethod());
        if (httpMethod != null
                && httpMethod.equals(HttpConstants.HttpMethod.POST)
                && HttpUtil.isRequestFromBrowser(request)) {
        	IServletConfigurationService servletConfigSvc = getServletConfigurationService();
        	if (servletConfigSvc.shouldCheckForCSRF(serviceClass, method)) {
        	    SecurityHelper.preventCSRF();
        	}
        }
    }

    /**
     * Hands an ITeamRestService the effective method name, the service-relative path and the raw
     * request and response; the service writes its own response. Elapsed time is recorded under
     * "<service>.<HTTP method>()", e.g. "a.b.IFoo.GET()".
     */
    private void doRestService(ITeamRestService restService, ITeamServiceContext teamServiceContext) throws IOException, CSRFException, TeamServiceRegistryException {
        try {
            _logger.traceEnter("doRestService"); //$NON-NLS

            final HttpServletRequest request = teamServiceContext.getHttpServletRequest();

            final String uri = getServiceRelativePath(request);

            final ICounterService counterSvc = getCounterService();
            final String counterName = NLS.bind(COUNTER_NAME_TEMPLATE, teamServiceContext.getTeamService().getServiceClass().getName(), new Object[] {
                request.getMethod()
            });

            if (counterSvc != null) {
                createCounters(counterSvc, counterName);
            }

            final long timeStart = now();

            try {
                String methodName = request.getMethod();
                // An X-Method-Override header replaces the method name passed to the service,
                // uppercased in the root locale, so "delete" becomes "DELETE". The counter name
                // and the CSRF check still use the real HTTP method, so an overridden POST from a
                // browser is still checked.
                String override = request.getHeader(HEADER_X_METHOD_OVERRIDE);
                if (override != null) {
                    _logger.debug("Overriding method name %s with %s", methodName, override); //$NON-NLS
                    methodName = override.toUpperCase(Locale.ROOT);
                }
                // The CSRF configuration is asked about the method name "service" for every REST
                // call, so it applies per service class rather than per HTTP method.
                checkForCSRF(teamServiceContext.getTeamService().getServiceClass(), "service", request);
                restService.service(methodName, uri, request, teamServiceContext.getHttpServletResponse());
            } finally {
                if (counterSvc != null) {
                    final long now = now();
                    final long timeElapsed = now - timeStart;
                    final IRangeCounter counter = (IRangeCounter) counterSvc.getCounter("web service", counterName, "elapsed time in seconds"); //$NON-NLS
                    counterSvc.updateCounter(counter, (timeElapsed / 1000d));
                }
            }
        } finally {
            _logger.traceLeave("doRestService"); //$NON-NLS
        }
    }

    /**
     * Collects identity ids in the record's iteration order; initializeTeamContext uses the first
     * one as the contributor UUID. An empty identities collection gives an empty array.
     */
    private static UUID[] getIdentities(final ContributorRecord c) {
        final UUID[] result = new UUID[c.getIdentities().size()];
        int i = 0;
        for (final Object o : c.getIdentities()) {
            result[i++] = ((ContributorIdentity) o).getId();
        }
        return result;
    }

    /**
     * Runs one RPC call. The implementation and method are looked up, and a missing implementation
     * or method raises ServiceNotAvailableException with 501. Parameters are demarshalled for the
     * method's parameter types and the method is invoked. The result is marshalled as XML unless
     * the method has already committed the response itself.
     */
    private void executeMethod(final ITeamService teamService, final Request request, final HttpServletResponse response, final OutputStream responseOutputStream, final Charset charset)
            throws Exception {
        final Object implementation = teamService.getImplementation();

        if (implementation == null) {
            final String message = NLS.bind(Messages.getServerString(NLS_SERVICE_DOES_NOT_HAVE_IMPLEMENTATION_CLASS), teamService.getServiceClass().getName(), new Object[0]);
            throw new ServiceNotAvailableException(message, HttpServletResponse.SC_NOT_IMPLEMENTED);
        }

        final String requestMethodName = request.getMethod();
        final Method method = teamService.getMethod(requestMethodName);

        if (method == null) {
            final String message = NLS.bind(Messages.getServerString(NLS_SERVICE_DOES_NOT_HAVE_METHOD), teamService.getServiceClass().getName(), new Object[] {
                request.getMethod()
            });
            throw new ServiceNotAvailableException(message, HttpServletResponse.SC_NOT_IMPLEMENTED);
        }

        final WebServicesMarshaller webServicesMarshaller = (WebServicesMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.WEB_SERVICES_LITERAL);
        final Class[] parameterTypes = method.getParameterTypes();
        final Object[] parameters = webServicesMarshaller.getRequestParameters(request, parameterTypes);
        final Object result = handleMethod(method, implementation, parameters);

        // send response
        final boolean committed = response.isCommitted();
        if (committed) {
            // no-op, expected if already sending response
        } else {
            response.setContentType(CONTENT_TYPE_TEXT_XML_UTF_8);
            final Class<?> returnType = method.getReturnType();
            final String interfaceName = request.getInterface();
            // The marshaller is told whether the method declares TeamRepositoryException, and is
            // given ComponentConfigurationContext.requestingConfiguration().
            boolean canThrowTRE = methodCanThrowTRE(method);
            webServicesMarshaller.marshalServiceResponse(requestMethodName, interfaceName, returnType, result, 0, responseOutputStream, charset,
                    ComponentConfigurationContext.requestingConfiguration(), canThrowTRE);
        }
    }

    /**
     * Determine if the specified method can throw TRE
     * 
     * @param method
     * @return true if the <code>method</code> can throw a TRE
     */
    private boolean methodCanThrowTRE(Method method) {
        // Compares classes exactly, so a method that declares only a subclass of
        // TeamRepositoryException, or only Exception, gets false.
        final Class[] exceptionTypes = method.getExceptionTypes();
        for (final Class exception : exceptionTypes) {
            if (exception == TeamRepositoryException.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redirects to the root of the status content service without a host name. With repository URL
     * "/ccm/" the target is "/ccm/service/", then the ITeamServerStatusContentService name, then
     * "/".
     */
    private void generateServiceList(final HttpServletRequest request, final HttpServletResponse response) throws IOException, TeamServiceRegistryException {
        response.sendRedirect(getRepoURL(request, false) + "service" + '/' + ITeamServerStatusContentService.class.getName() + '/'); //$NON-NLS
    }

    /**
     * Strips the package: "a.b.FooException" gives "FooException". A name with no dot comes back
     * whole, because lastIndexOf's -1 plus 1 is 0. A nested class keeps its "Outer$Inner" form.
     */
    private String getClassName(final Object object) {
        final Class clazz = object.getClass();
        final String fullyQualifiedClassName = clazz.getName();
        final int index = fullyQualifiedClassName.lastIndexOf('.') + 1; //$NON-NLS
        return fullyQualifiedClassName.substring(index);
    }

    private String getConfiguredHostName() throws TeamServiceRegistryException {
        final IServletConfigurationService service = getServletConfigurationService();
        return service.getHostName();
    }

    private String getMediaType(final TeamContent teamContent) {
        String contentType = teamContent.getContentType();
        if (contentType == null || contentType.length() == 0) {
            contentType = "application/octet-stream"; //$NON-NLS
            teamContent.setMediaType(contentType);
        }
        return contentType;
    }

    /**
     * Subclasses can optionally return a contributor record for the specified user id, or null
     * 
     * @param teamServiceContext
     * @param userId
     * @return a contributor record
     * @throws TeamRepositoryException
     */
    protected ContributorRecord getContributorRecord(final ITeamServiceContext teamServiceContext, final String userId) throws TeamRepositoryException {
        // This base version always returns null. So when handleRequest2 fetches a contributor, the
        // request ends in 403 unless a subclass overrides this, and isDisabledAdmin is always
        // false.
        return null;
    }

    /**
     * Cached on first use. counterServiceObtained records that the registry was asked, so a
     * counter service that is not there (null) is not looked up again on every request.
     */
    private ICounterService counterService;
    private boolean counterServiceObtained = false;

    private ICounterService getCounterService() {
        if (counterService != null) {
            return counterService;
        }

        if (counterServiceObtained) {
            return counterService;
        }

        counterServiceObtained = true;
        counterService = TeamServiceRegistry.INSTANCE.getService(ICounterService.class);
        return counterService;
    }

    /**
     * Port used in repository URLs. With useLocalPort, the connector's local port is used.
     * Otherwise the Host header's port wins, so "host1:9443" gives 9443. A Host header without a
     * port falls back to the request URL's port, which is -1 when the URL names none, and an
     * unparseable URL also gives -1. getRepoURL then builds a URI without a port.
     */
    private int getRequestPort(HttpServletRequest request, boolean useLocalPort) {
        if (useLocalPort) {
            return request.getLocalPort();
        }

        String hostString = request.getHeader("Host"); //$NON-NLS
        if (hostString != null) {
            try {
                URI uri = new URI("http://" + hostString); //$NON-NLS
                if (uri.getPort() != -1) {
                    return uri.getPort();
                }
            } catch (URISyntaxException e) {
                String msg = String.format("URISyntaxException parsing Host header: \"%s\"", e.getMessage());
                loggingHelper.logWarningWithClientDetails(msg, request, e);
            }
        }

        URI uri = null;
        try {
            uri = new URI(request.getRequestURL().toString());
        } catch (URISyntaxException e) {
            String msg = String.format("URISyntaxException parsing requestURL: \"%s\"", e.getMessage());
            loggingHelper.logWarningWithClientDetails(msg, request, e);
            return -1;
        }

        return uri.getPort();
    }

    private String getRequestHostname(HttpServletRequest request) {
        try {
            _logger.traceEnter("getRequestHostname"); //$NON-NLS          

            String tempHost = null;
            String hostString = request.getHeader("Host"); //$NON-NLS
            if (hostString == null) {
                // Without a Host header, fall back to the host of the request URL
                StringBuffer requestURL = request.getRequestURL();

                URI uri = null;
                try {
                    uri = new URI(requestURL.toString());
                } catch (URISyntaxException e) {
                    throw new IllegalStateException(String.format("URI syntax error on incoming request URL '%s': \"%s\"", requestURL, e.getMessage())); //$NON-NLS
                }

                String hostname = uri.getHost();
                if (hostname == null) {
                    throw new IllegalStateException(String.format("Incoming request on URI '%s' has no host specified", requestURL)); //$NON-NLS
                }

                _logger.debug("Returning hostname from URI: %s", hostname); //$NON-NLS
                return hostname.trim();
            }

            try {
                URI host = new URI("https://" + hostString); //$NON-NLS
                tempHost = host.getHost();
                if (tempHost == null)
                    throw new IllegalStateException(NLS.bind("The incoming Host header value, {0}, is not valid", hostString, new Object[0]));
            } catch (URISyntaxException exp) {
                throw new IllegalStateException(NLS.bind("The incoming Host header value, {0}, is not valid", hostString, new Object[0]));
            }

            _logger.debug("Returning hostname from header: %s", tempHost); //$NON-NLS
            return tempHost;
        } finally {
            _logger.traceLeave("getRequestHostname"); //$NON-NLS
        }
    }

    /**
     * Host name for repository URLs when the request host is not wanted. A null request gives
     * "localhost", a configured host name wins over everything else, and a null server name gives
     * "localhost". Otherwise the server name is looked up in hostNameMap. On a miss it is
     * optionally replaced by its canonical DNS name and cached; a failed lookup caches the raw
     * name. hostNameMap is set in init, so this needs init to have run.
     */
    private String getHostName(final HttpServletRequest request) throws TeamServiceRegistryException {
        try {
            _logger.traceEnter("getHostName"); //$NON-NLS

            final String LOCALHOST = "localhost";
            if (request == null) {
                return LOCALHOST;
            }

            String value = getConfiguredHostName();
            if (value != null) {
                _logger.debug("Returning configured hostname: %s", value); //$NON-NLS
                return value;
            }

            final String hostName = request.getServerName();
            if (hostName == null) {
                _logger.debug("Returning localhost: %s", LOCALHOST); //$NON-NLS
                return LOCALHOST;
            }

            final Map<String, String> map = getHostNameMap();
            // The map is a plain HashMap, so every read and write here holds its monitor.
            synchronized (map) {
                value = map.get(hostName);
                if (value != null) {
                    _logger.debug("Returning mapped hostname: %s", value); //$NON-NLS
                    return value;
                }

                value = hostName;

                _logger.debug("Updating hostname map"); //$NON-NLS

                final boolean useCanonicalHostName = useCanonicalHostName();
                if (useCanonicalHostName) {
                    _logger.debug("Retrieving canonical hostname"); //$NON-NLS
                    try {
                        final InetAddress inetAddress = InetAddress.getByName(hostName);
                        value = inetAddress.getCanonicalHostName();
                    } catch (final UnknownHostException e) {
                        _logger.debug("Exception thrown retrieving hostname: %s", e.getMessage()); //$NON-NLS
                    }
                }

                map.put(hostName, value);
            }

            _logger.debug("Returning mapped hostname: %s", value); //$NON-NLS

            return value;

        } finally {
            _logger.traceLeave("getHostName"); //$NON-NLS
        }
    }

    private Map<String, String> getHostNameMap() {
        return this.hostNameMap;
    }

    /**
     * Fetches an OSGi-registered service. A null result becomes a TeamServiceRegistryException,
     * which is logged at debug and rethrown; many callers answer it with 503.
     */
    protected <T> T getService(final Class<T> clazz) throws TeamServiceRegistryException {
        try {
            T service = OsgiServicesManager.INSTANCE.getService(clazz, null);

            if (service == null) {
                final String pattern = "The request could not be processed because the service {0} could not be loaded."; //$NON-NLS
                final String message = NLS.bind(pattern, clazz.getName(), new Object[0]);
                throw new TeamServiceRegistryException(message);
            }
            return service;
        } catch (TeamServiceRegistryException e) {
            _logger.getLog().debug("servlet failed to get a service", e);
            // Rethrow the exception and let the caller decide how to proceed
            throw e;
        }
    }

    protected final IInternalContributorService getInternalContributorService() throws TeamServiceRegistryException {
        return getService(IInternalContributorService.class);
    }

	protected final IRepositoryItemService getItemService() throws TeamServiceRegistryException {
		return getService(IRepositoryItemService.class);
	}

    private final IServerQueryService getServerQueryService() throws TeamServiceRegistryException {
        return getService(IServerQueryService.class);
    }

    /**
     * Rounded to seconds because HTTP date headers carry no milliseconds.
     */
    private long getLastModifiedTime(final TeamContent teamContent) {
        final Timestamp timestamp = teamContent.getLastModified();
        return ServerHttpUtil.roundToSeconds(timestamp.getTime());
    }

    /**
     * A modelled REST method takes either no argument or exactly one parameter wrapper, built from
     * the request for the class the method info names.
     */
    private Object[] getParameters(HttpServletRequest request, ModelledRestServiceMethodInfo info) {
        Class parameterClass = info.getParameterClass();
        if (parameterClass == null)
            return EMPTY_OBJECT_ARRAY;

        Object parameter = ParameterWrapperHandler.createParameterWrapperFromRequest(parameterClass, request);
        return new Object[] {
            parameter
        };
    }

    /**
     * Uses the configured choice between the request host and the configured or mapped host, and
     * never the local host name.
     */
    private String getRepoURL(HttpServletRequest request, final boolean qualifiedWithHostname) throws TeamServiceRegistryException {
            return getRepoURL(request, qualifiedWithHostname, useRequestHostName(), false);
    }

    /**
     * Builds the repository base URL. When qualified, the host is the local name if
     * useLocalHostname is set, else the Host-header name if the request host is wanted, else the
     * configured or mapped name; the port comes from getRequestPort. The context path and servlet
     * path follow, then one of the /team/, /secure/, /public/ or /oauth/ prefixes when servlet
     * path plus path info starts with it, and a trailing slash is ensured.
     */
    private String getRepoURL(HttpServletRequest request, final boolean qualifiedWithHostname, boolean useRequestHostnameForFederationPartners, boolean useLocalHostname) throws TeamServiceRegistryException {
        try {
            _logger.traceEnter("getRepoUrl"); //$NON-NLS

            final StringBuilder buffer = new StringBuilder(30);

            String servletPath = request.getServletPath();
            String pathInfo = request.getPathInfo();
            if (servletPath == null) {
                servletPath = EMPTY_STRING;
            }
            if (pathInfo == null) {
                pathInfo = EMPTY_STRING;
            }

            final String servletURI = servletPath + pathInfo;

            _logger.debug("ServletPath: %s; PathInfo: %s", servletPath, pathInfo); //$NON-NLS

            if (qualifiedWithHostname) {
                String serverName = null;
                if (useLocalHostname) {
                    serverName = getRequestLocalHostname(request);
                } else if (useRequestHostnameForFederationPartners) {
                    serverName = getRequestHostname(request);
                } else {
                    serverName = getHostName(request);
                }

                _logger.debug("ServerName: %s", serverName); //$NON-NLS

                int port = getRequestPort(request, useLocalHostname);

                URI uri;
                try {
                    uri = new URI(request.getScheme(), null, serverName, port, null, null, null);
                    buffer.append(uri.toString());
                } catch (URISyntaxException e) {
                    String message = "Failed to generate URI from incoming request data";
                    _logger.getLog().warn(message, e);
                    throw new RuntimeException(message, e);
                }

            }

            // Context path "/ccm", an empty servlet path and path info "/secure/service/x" give
            // "/ccm/secure/". Only a prefix at index 0 counts, so "/x/secure/" adds nothing. The
            // "/oauth/" case appends "oauth" without a slash and relies on the check below to add
            // it.
            buffer.append(request.getContextPath() + servletPath);

            // support external requests on /team, /secure, /public and /oauth

            if (servletURI.indexOf("/team/") == 0) {//$NON-NLS
                buffer.append(FORWARD_SLASH_STRING);// $NON-NLS
                buffer.append("team/");
            } else if (servletURI.indexOf("/secure/") == 0) {//$NON-NLS
                buffer.append(FORWARD_SLASH_STRING);// $NON-NLS
                buffer.append("secure/");
            } else if (servletURI.indexOf("/public/") == 0) {//$NON-NLS
                buffer.append(FORWARD_SLASH_STRING);// $NON-NLS
                buffer.append("public/");
            } else if (servletURI.indexOf("/oauth/") == 0) {//$NON-NLS
                buffer.append(FORWARD_SLASH_STRING);// $NON-NLS
                buffer.append("oauth");
            }

            final String repoURL = buffer.toString();

            // Appends "/" only when the URL does not already end in one, so "/ccm" becomes
            // "/ccm/". An empty URL stays empty, because lastIndexOf gives -1, which equals its
            // length minus one.
            if (repoURL.lastIndexOf(FORWARD_SLASH) != repoURL.length() - 1) {
                buffer.append(FORWARD_SLASH);
            }

            final String result = buffer.toString();

            _logger.debug("Returning repository URL: %s", result);

            return result;
        } finally {
            _logger.traceLeave("getRepoUrl"); //$NON-NLS
        }
    }

    
    private String getRequestLocalHostname(HttpServletRequest request) {
        try {
           
            _logger.traceEnter("getRequestLocalHostname"); //$NON-NLS
            
            String serverName = request.getLocalName();

            if (serverName.trim().equals("0.0.0.0")) {
                _logger.debug("Handling address 0.0.0.0"); //$NON-NLS

                // Pass back the real machine name rather than 0.0.0.0; the result is cached in LOCAL_HOSTNAME.

                // See if we can get the cached value
                if (LOCAL_HOSTNAME != null) {
                    serverName = LOCAL_HOSTNAME;
                } else {
                    // Can't get the value from a cache, so do it for real
                    synchronized (_lock) {
                        try {
                            LOCAL_HOSTNAME = InetAddress.getLocalHost().getCanonicalHostName();
                            _logger.debug("Updated LOCAL_HOSTNAME \"%s\" from InetAddress", LOCAL_HOSTNAME); //$NON-NLS
                        } catch (UnknownHostException e) {
                            _logger.warn("UnknownHostException thrown while determining local hostname: %s", e.getMessage()); //$NON-NLS
                        }
                        _lock.notifyAll();
                    }
                    if (LOCAL_HOSTNAME != null) {
                        serverName = LOCAL_HOSTNAME;
                    }
                    // Either way be sure there is a hostname returned; fall back to the loopback address
                    // and log that the real value wasn't determined.
                    else {
                        _logger.warn("Unable to determine local hostname from InetAddress.getLocalHost() - using 127.0.0.1", new Object[0]);
                        serverName = "127.0.0.1";
                    }
                }
            }
            _logger.debug("Local hostname: %s", serverName); //$NON-NLS
            return serverName;
        } finally {
            _logger.traceLeave("getRequestLocalHostname"); //$NON-NLS
        }
    }

    private IServletConfigurationService getServletConfigurationService() throws TeamServiceRegistryException {
        return getService(IServletConfigurationService.class);
    }

    /**
     * Reads the service that initializeTeamContext put on the current context; doGet, doPost and
     * doPut rely on handleRequest2 having done that first.
     */
    private ITeamService getTeamService() {
        final ITeamServiceContext serviceContext = getTeamServiceContext();
        return serviceContext.getTeamService();
    }

    private ITeamServiceContext getTeamServiceContext() {
        return TeamServiceContext.getCurrent();
    }

    /**
     * The container's authenticated user name, null for an unauthenticated request; subclasses may
     * override it.
     */
    protected String getUserId(final HttpServletRequest request) {
        return request.getRemoteUser();
    }

    protected String getUserId(final ITeamServiceContext teamServiceContext) {
        if (teamServiceContext == null) {
            return null;
        }
        final HttpServletRequest request = teamServiceContext.getHttpServletRequest();
        return getUserId(request);
    }

    /**
     * Method.invoke wraps anything the service throws in InvocationTargetException, which doPost
     * unwraps before reporting.
     */
    private Object handleMethod(Method method, Object implementation, Object[] parameters) throws Exception {
        return method.invoke(implementation, parameters);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {

        // Holding the servlet's monitor lets only one init proceed, and it returns at once when
        // already initialized. The steps run in order: app mode, certificate attributes on the
        // servlet context, the context's servlet context, logging, the host-name cache, the auth
        // registry, startup checks, the service registry and, in transition mode, the application
        // servlet. An Error is logged and rethrown. initialized stays false after any failure, so
        // a later call repeats every step.
        synchronized (this) {
            final boolean isInitialized = isInitialized();
            if (isInitialized) {
                return;
            }

            try {
                
                AppModeUtil.initializeAppMode(this.getClass().getSimpleName());
                

                final ServletContext servletContext = getServletContext();

                // identity assertions verify the certificate
                servletContext.setAttribute("verify_certificates", true); //$NON-NLS
                servletContext.setAttribute("suppress_certificate_warning", false); //$NON-NLS

                TeamServiceContext.setServletContext(servletContext);
                
                TeamLogger.init();

                setHostNameMap(new HashMap<String, String>(17));
                // The authAdvisorRegistry is started before the TeamServiceRegistry.
                authAdvisorRegistry = new AuthAdvisorRegistry();
                authAdvisorRegistry.start();

                runStartupChecks();

                TeamServiceRegistry.INSTANCE.start();
                
                if(AppModeUtil.isTransitionModeApplication()){
                    BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();
                    
                    ContextNameCallbackHelper helper = new ContextNameCallbackHelper(context);
                    // The application servlet is given the root of this bundle's OSGi data area
                    // and the context path from the callback helper, and is initialised with this
                    // servlet's own configuration.
                    appServlet = new AppContainerServlet(context.getDataFile(""), helper.getContextPathFromServletCallback());
                    appServlet.init(this.getServletConfig());
                }

                setInitialized(true);

            } catch (Error e) {
                _logger.error(e.getLocalizedMessage(), e); 
                throw e;
            }

        }
    }

    /**
     * Runs all registered startup checkers, logging any checker that fails, and always stops the registry afterwards.
     **/
    private void runStartupChecks() {
        StartupCheckerRegistry registry = new StartupCheckerRegistry();
        registry.start();
        try {
            for (IStartupChecker checker : registry.getStartupCheckers()) {
                // Only TeamRepositoryException is caught per checker, so one failing check does
                // not stop the rest. Any other exception leaves the loop, stops the registry and
                // makes init fail.
                try {
                    if (checker != null)
                        checker.run();
                } catch (TeamRepositoryException ex) {
                    _logger.getLog().error("Error running startup checker", ex); //$NON-NLS
                }
            }
        } finally {
            registry.stop();
        }
    }

    /**
     * A non-null override from AdminAccessOverride decides on its own; otherwise the servlet
     * configuration decides.
     */
    protected final boolean isAdminAccessAllowed() throws TeamServiceRegistryException {
        Boolean overrideValue = AdminAccessOverride.getAdminAccessAllowed();
        if (overrideValue != null) {
            return overrideValue.booleanValue();
        }
        IServletConfigurationService service = getServletConfigurationService();
        return service.isAdminAccessAllowed();
    }

    private boolean isInitialized() {
        return initialized;
    }

    /**
     * When the configuration service cannot be loaded, the error is logged and true is returned,
     * so exceptions get logged rather than dropped.
     */
    private boolean isLoggingExceptions() {
        try {
            final IServletConfigurationService service = getServletConfigurationService();
            return service.isLoggingExceptions();
        } catch (final TeamServiceRegistryException e) {
            _logger.error(e.getMessage());
            return true; // fail safely by logging
        }
    }

    /**
     * Logs only and writes no response. The service name comes from the request path, and the
     * method is labelled with the unknown-method message because the failing method is not known
     * here.
     */
    private void logWarningProcessingRequest(final Exception exception, final HttpServletRequest request) {
        if (!isLoggingExceptions()) {
            return;
        }

        final String exceptionName = getClassName(exception);
        final String methodName = request.getMethod();
        final String interfaceClassName = TeamServletUtil.getServiceName(request);
        final String message = NLS.bind(NLS_EXCEPTION_PROCESSING_REQUEST, exceptionName, new Object[] {
            methodName, interfaceClassName, Messages.getServerString(NLS_UNKNOWN_METHOD_NAME)
        });
        loggingHelper.logWarningWithClientDetails(message, request, (Throwable) exception);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Entry point for every request. Mapped application-service paths leave at once for the
        // AppContainerServlet. Otherwise the request may be wrapped for identity, non-internal
        // requests get 404, and the servlet thread context and a fresh TeamServiceContext are set
        // up. Then the configuration context and three repository URLs are resolved, the client
        // version is checked, the node is registered with the cluster, authentication runs, and
        // handleRequest dispatches. The finally restores the previous context and thread name
        // whatever happens inside.
        try {
            _logger.traceEnter("service"); //$NON-NLS
            _logger.debug("Value of incoming request: %s", RequestStringAdapter.getInstance(request, this)); //$NON-NLS
            
            
            String pathInfo = request.getPathInfo();
            if (pathInfo == null) pathInfo = "";
            
            // Send mapped application service requests to the AppContainerServlet.
            if(appServlet != null && AppServletUtil.isServiceMapped(pathInfo)){
                handleAppSdkRestServiceRequest(request, response, pathInfo);
                return;
            }

            if (SimpleServerDescription.INSTANCE.isConfigurationAware()) {
                // The request is replaced by whatever IdentityHelper returns, and every later
                // step, authentication included, sees that object.
                request = IdentityHelper.wrapRequestForIdentity(request);
            }

            // reject everything other than requests relevant to this servlet
            if (TeamServletUtil.rejectNonInternalServiceRequest(request)) {
                _logger.debug("Rejecting a non-internal request");
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            final ServletThreadContext servletThreadContext = ServletThreadContext.getCurrent();
            servletThreadContext.setServlet(this);
            servletThreadContext.setServletRequest(request);
            servletThreadContext.setServletResponse(response);
            servletThreadContext.setServletDispatchingHandler(ServletDispatchingHandler.INSTANCE);

            // The content encoding is read before UTF-8 is forced. setCharacterEncoding must come
            // before any parameter or body read to take effect.
            final String contentEncoding = ServerHttpUtil.getContentEncoding(request);
            request.setCharacterEncoding(UTF8_ENCODING);

            final TeamServiceContext teamServiceContext = TeamServiceContext.duplicateContext();

            // Ensure we never pick up anything from a previous request.
            teamServiceContext.clear();

            // setCurrent returns the context it replaces, and the finally puts that context back,
            // so the thread's previous context is in place again when this method ends.
            final TeamServiceContext savedContext = TeamServiceContext.setCurrent(teamServiceContext);
            getUserScenario(teamServiceContext, request);

            String originalThreadName = null;

            try {
                // Returns the original name only when it renamed the thread. Otherwise it returns
                // null, and restoreThreadName then does nothing.
                originalThreadName = addExtraInfoToThreadName(request, teamServiceContext.getScenario());

                teamServiceContext.setHttpServlet(this);

                teamServiceContext.setHttpServletRequest(request);
                teamServiceContext.setHttpServletResponse(response);

                final String queryString = request.getQueryString();

                teamServiceContext.setServletUriQueryString(queryString);
                teamServiceContext.setContentEncoding(contentEncoding);

                try {
                    // A service that cannot be loaded while resolving the configuration only
                    // leaves the context without a configuration. A TeamRepositoryException from
                    // the resolvers is caught below and answered with 500. If the subconfiguration
                    // header is absent, the resolver is given null.
                    if (SimpleServerDescription.INSTANCE.isConfigurationAware()) {
                        try {
                            teamServiceContext.setRequestedConfigurationContextUri(ConfigurationContext.getUri(request));
                            LocalConfigurationResolver localConfigurationResolver = new LocalConfigurationResolver(getItemService(), getServerQueryService());
                            teamServiceContext.setConfiguration(localConfigurationResolver.getLocalConfiguration(teamServiceContext.getRequestedConfigurationContextUri()));
                            String subconfigurationUri = request.getHeader(COMPONENT_CONFIGURATION_CONTEXT_HEADER_NAME);
                            teamServiceContext.setSubconfiguration(localConfigurationResolver.getLocalConfiguration(subconfigurationUri));
                        } catch (TeamServiceRegistryException e) {
                            // Log the error but don't fail the request.
                            _logger.debug("Error setting configuration context.  The request will be processed with no context set.", e);
                        }
                        
                    }

                    // The three base URLs use different host sources. repositoryURL follows the
                    // configuration (request host, or configured or mapped host),
                    // requestRepositoryURL always uses the Host header, and localServerURL uses
                    // the connector's local name and port. A Host of "proxy1" and a local
                    // "node1:9080" give two different values.
                    final String repoURL = getRepoURL(request, true);
                    teamServiceContext.setRepositoryURL(repoURL);
                    final String requestURL = getRepoURL(request, true, true, false);
                    teamServiceContext.setRequestRepositoryURL(requestURL);
                    final String localServerURL = getRepoURL(request, true, false, true);
                    teamServiceContext.setLocalServerURL(localServerURL);

                    _logger.debug("Updated TeamServiceContext:\n%s", ServiceContextStringAdaptor.getInstance(teamServiceContext)); //$NON-NLS

                } catch (TeamServiceRegistryException e) {
                    responseHelper.handleException(request, response, 503, e.getMessage(), e);
                    return;
                } catch (final TeamRepositoryException e) {
                    responseHelper.handleException(request, response, 500, e.getMessage(), e);
                    _logger.error(e.getMessage(), e);
                    return;
                }

                // When this is false, a mismatched client service version has already been
                // answered with 400.
                if (!compareClientServerVersions(request, response)) {
                    _logger.debug("Incompatible client version");
                    return;
                }

                try {
                    final IClusterMemberService cms = getService(IClusterMemberService.class);
                    _logger.debug("Adding cluster member"); //$NON-NLS
                    // The local server URL is passed to addClusterMemberEventually on every
                    // request; a cluster service that cannot be loaded is only logged.
                    cms.addClusterMemberEventually(teamServiceContext.getLocalServerURL());
                } catch (TeamServiceRegistryException e) {
                    // Failure to add cluster member is not a failure of the request.  Just log the error
                    _logger.debug("Failed to add cluster member.  Request is still processed.", e);
                }

                // Returns null when authentication has already produced the response, such as a
                // challenge, a forward or an error. Otherwise it returns the request to continue
                // with, possibly a wrapper carrying a guest or asserted identity.
                request = handleAuthentication(request, response, handler, TeamServletUtil.shouldAttemptAuthentication(request), TeamServletUtil.requiresAuthentication(request));
                if (request == null) {
                    return;
                }

                // Form based j_security_check requests are answered with 200
                if (pathInfo.endsWith("/j_security_check")) {
                    // A request whose path ends in /j_security_check under form authentication is
                    // answered with a bare 200 and is not dispatched to a service.
                    final UserIdentityHelper.AuthType authMethod = identityHelper.getAuthMethod(request);
                    if (UserIdentityHelper.AuthType.Type.Form.equals(authMethod.getType())) {
                        _logger.debug("Handling j_security_check request - returning 200"); //$NON-NLS
                        response.setStatus(HttpServletResponse.SC_OK);
                        return;
                    }
                }

                setScenarioResponseHeader(response);

                handleRequest(request, response);

            } finally {
                restoreThreadName(originalThreadName);
                _logger.debug("Restoring original TeamServiceContext:\n%s", ServiceContextStringAdaptor.getInstance(savedContext));
                TeamServiceContext.setCurrent(savedContext); // restore the servlet context
                servletThreadContext.clear();
            }
        } finally {
            _logger.traceLeave("service"); //$NON-NLS
        }
        removeUserScenario();
    }
    
    /**
     * Resolves the local configuration of the given component from the requested configuration context
     * and sets it on the current team service context.
     */
    public void setTeamServiceContextConfigurationForComponentUri(String componentUri) throws TeamServiceRegistryException, JfsHttpException, TeamRepositoryException {
        TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
        String requestedConfigurationContextUri = teamServiceContext.getRequestedConfigurationContextUri();
        // Does nothing unless the server is configuration aware and the request named a
        // configuration context. The global resolver combines the global configuration service
        // with the local resolver to find the component's local configuration.
        if (SimpleServerDescription.INSTANCE.isConfigurationAware() && requestedConfigurationContextUri != null) {
            LocalConfigurationResolver localConfigurationResolver = new LocalConfigurationResolver(getItemService(), getServerQueryService());
            GlobalConfigurationResolver globalConfigurationResolver = new GlobalConfigurationResolver(getService(IGlobalConfigurationService.class), localConfigurationResolver);
            teamServiceContext.setConfiguration(globalConfigurationResolver.getLocalConfigurationForComponent(requestedConfigurationContextUri, componentUri));
        }
    }

	/**
	 * Handles paths mapped to application services. The service name is read only to warn that the
	 * same path also maps to a team service, which can no longer be reached. It sets up its own
	 * cleared context with the three repository URLs, authenticates only when the mapped service
	 * requires it, and continues in handleAppSdkRestServiceRequest2. Registry failures give 503,
	 * and the finally restores the previous context.
	 */
	private void handleAppSdkRestServiceRequest(HttpServletRequest request, final HttpServletResponse response,
            String pathInfo) throws ServletException, IOException {

        // Get the service name just to log that the service is no longer reachable.
        String serviceName = TeamServletUtil.getServiceName(request);
        if (serviceName != null) {
            String message = NLS.bind("The request for the service at \"{0}\" is being dispatched to the application's legacy servlet, but it also maps to the \"{1}\" service, which is now inaccessible", pathInfo, new Object[] {serviceName}); //$NON-NLS
            _logger.warn(message);
        }

        final boolean requiresAuthentication = AppServletUtil.serviceRequiresAuthentication(pathInfo);
        // Both flags take the same value, so optional authentication is never attempted for a
        // mapped service that does not require authentication.
        final boolean shouldAttemptAuthentication = requiresAuthentication;

        final TeamServiceContext teamServiceContext = TeamServiceContext.duplicateContext();
        // Ensure we never pick up anything from a previous request with this thread.
        teamServiceContext.clear();
        getUserScenario(teamServiceContext, request);

        final TeamServiceContext savedContext = TeamServiceContext.setCurrent(teamServiceContext);
        try {
            final String repoURL = getRepoURL(request, true);
            teamServiceContext.setRepositoryURL(repoURL);
            final String requestURL = getRepoURL(request, true, true, false);
            teamServiceContext.setRequestRepositoryURL(requestURL);
            final String localServerURL = getRepoURL(request, true, false, true);
            teamServiceContext.setLocalServerURL(localServerURL);
    
            request = handleAuthentication(request, response, appSdkRestServiceHandler, shouldAttemptAuthentication, requiresAuthentication);
            if (request == null)
                return;

            handleAppSdkRestServiceRequest2(request, response);
            
        } catch (TeamServiceRegistryException e) {
            responseHelper.handleException(request, response, 503, e.getMessage(), e, isLoggingExceptions());
            return;
        } finally {
            TeamServiceContext.setCurrent(savedContext); // restore the servlet context
        }
    }

    /**
     * Prepares identity, then dispatches to the application servlet. Authenticated requests get a
     * session. The logged-in contributor is fetched and validated only when the path requires
     * authentication and TeamServletUtil asks for it: an invalid contributor gets 403, a
     * repository failure 500, and a service that cannot be loaded 503. The context is then filled
     * with no team service plus the contributor, if any, before appServlet.service runs.
     */
    private void handleAppSdkRestServiceRequest2(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        if (request.getRemoteUser() != null) {
            _logger.debug("Request remoteUser != null : \"%s\"", request.getRemoteUser()); //$NON-NLS
            request.getSession(true);
            _logger.debug("Starting an HttpSession"); //$NON-NLS
        }

        String pathInfo = request.getPathInfo();
        if (pathInfo == null) pathInfo = "";

        String userId = null;
        ContributorRecord contributorRecord = null;
        if (AppServletUtil.serviceRequiresAuthentication(pathInfo)) {
            try {
                userId = request.getRemoteUser();
                if (TeamServletUtil.shouldFetchContributor(request)) {
                    _logger.debug("Fetching contributor information"); //$NON-NLS
                    try {
                        {
                            contributorRecord = getFetchLoggedInContribService().fetchLoggedInContributorCheckingValidity(userId, request);
                        }
                    } catch (FetchLoggedInContribService.InvalidContributorException e) {
                    	String message = e.getMessage();
                        responseHelper.sendErrorResponse(request, response, HttpServletResponse.SC_FORBIDDEN, message);
                        return;
                    } catch (TeamRepositoryException e) {
                    	String message = e.getMessage();
                    	responseHelper.handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, e);
                        return;
                    }
                }
            } catch (final TeamServiceRegistryException ex) {
                responseHelper.handleException(request, response, 503, ex.getMessage(), ex);
                return;
            }
        } 

        initializeTeamContext(request, response, this, null, contributorRecord, userId);

        _logger.debug("Dispatching to the application servlet"); //$NON-NLS

        appServlet.service(request, response);
        
    }

    private final IFetchLoggedInContribService getFetchLoggedInContribService() throws TeamServiceRegistryException {
        return getService(IFetchLoggedInContribService.class);
    }

    /**
     * Returns the request to continue with, or null when the response is already handled. First,
     * when attempting is allowed, an auth handler may complete the request. Next, an anonymous
     * browser request may get an asserted identity or the guest identity. Finally, when
     * authentication is required, an anonymous request is forwarded, asserted or challenged, and a
     * known user in none of the groups gets 403 unless it is an authenticating proxy.
     */
    private HttpServletRequest handleAuthentication(HttpServletRequest request, HttpServletResponse response, IRequestHandler requestHandler, boolean shouldAttemptAuthentication, boolean requiresAuthentication) throws ServletException, IOException {

        // authorization advisor access
        final TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();

        if (shouldAttemptAuthentication) {
            // Attempt to process optional authentication...
            _logger.debug("Attempting authentication"); //$NON-NLS
            IAuthHandler authHandler = null;

            try {
                authHandler = authAdvisorRegistry.getAuthHandler(request);
            } catch (final TeamServiceRegistryException e) {
                String msg = NLS.bind(Messages.getServerString("AbstractTeamServerServlet.AuthHandlerError"), request.getRequestURL().toString(), new Object[0]);
                responseHelper.handleException(request, response, 500, msg, e);
                return null;
            }

            if (authHandler != null) {
                _logger.debug("Authentication handler found: %s", authHandler.getClass().getName()); //$NON-NLS
                IAuthRequestHandlerRunnable runnable = authHandler.handleRequest(request, response, requestHandler);
                if (runnable != null) {
                    _logger.debug("Running authHandler"); //$NON-NLS
                    // A true result from run means the handler finished the request. False, or no
                    // runnable at all, falls through to the checks below.
                    if (runnable.run()) {
                        _logger.debug("Returning from successful handler run"); //$NON-NLS
                        return null;
                    }
                }
            }
        }

        HttpServletRequest wrappedGuestRequest = null;
        // Guest handling applies only when guest access is enabled, there is no remote user and
        // the request comes from a browser. Identity assertion is tried first, and if its service
        // cannot be loaded, guest access is used instead.
        if (TeamServletUtil.isGuestAccessEnabled() && (request.getRemoteUser() == null) && HttpUtil.isRequestFromBrowser(request)) {
            // Identity assertion takes precedence over guest access. 
            if (TeamServletUtil.isIdentityAssertionConfigured()) {
                final UserIdentityHelper.AuthType authMethod = identityHelper.getAuthMethod(request);
                if (TeamServletUtil.isIdentityAssertionPossible(request, authMethod)) {
                    try {
                        wrappedGuestRequest = TeamServletUtil.handleIdentityAssertion(request, authMethod, getInternalContributorService());
                    } catch (final TeamServiceRegistryException ex) {
                        // Fall back to guest access.
                        _logger.error("Identity assertion was requested but could not be processed.  The servlet is configured to use guest access.  Guest access will be attempted", new Object[] {});
                    }
                }
            }
            if (wrappedGuestRequest == null) {
                _logger.debug("Remote user unavailable, guest access enabled - attempting to configure guest access on request"); //$NON-NLS
                wrappedGuestRequest = TeamServletUtil.handleGuestUserAuthentication(request);
                if (wrappedGuestRequest == null) {
                    _logger.debug("Guest access could not be configured for request"); //$NON-NLS
                } else {
                    _logger.debug("Guest access successfully configured for request"); //$NON-NLS
                }
            }
            if (wrappedGuestRequest != null) {
                request = wrappedGuestRequest;
            }
        }

        if (requiresAuthentication) {

            _logger.debug("Incoming request requires authentication"); //$NON-NLS

            if (request.getRemoteUser() == null) {

                final String serverInfo = getServletContext().getServerInfo();
                UserIdentityHelper.AuthType authMethod = identityHelper.getAuthMethod(request);
                HttpServletRequest newRequest = null;
                // When identity assertion is not possible, an unauthenticated request is either
                // forwarded to an unsecured path or challenged to log in. An assertion that yields
                // no request is also challenged, and a contributor service that cannot be loaded
                // gives 503.
                if (!TeamServletUtil.isIdentityAssertionPossible(request, authMethod)) {
                    if (handleSecureRequestToUnsecuredResource(request, response)) {
                        return null;
                    }

                    _logger.debug("Remote user unavailable - forcing authentication"); //$NON-NLS

                    identityHelper.forceAuthenticate(request, response, serverInfo);
                    return null;
                }

                _logger.debug("Attempting identity assertion"); //$NON-NLS
                try {
                    newRequest = TeamServletUtil.handleIdentityAssertion(request, authMethod, getInternalContributorService());
                    _logger.debug("Creating wrapped request in support of identity assertion"); //$NON-NLS
                } catch (TeamServiceRegistryException e1) {
                    responseHelper.handleException(request, response, 503, "The request would not be processed because identity assertion was requested but the IInternalContributorService could not be loaded.", e1, isLoggingExceptions());
                    return null;
                }
                if (newRequest == null) {

                    _logger.debug("Identity assertion not possible - forcing authentication"); //$NON-NLS

                    identityHelper.forceAuthenticate(request, response, serverInfo);
                    return null;
                } else {
                    request = newRequest;
                }
            } else {
                // The 403 message names the disabled ADMIN account when isDisabledAdmin says so,
                // and otherwise the user's missing role membership. A failure while deciding gives
                // 500 or 503.
                if (!isUserInAtLeastOneGroup(request) && !SecurityHelper.isAuthenticatingProxyService(request)) {
                    try {
                        String message;
                        if (isDisabledAdmin(teamServiceContext)) {
                            message = NLS.bind(Messages.getServerString("AbstractTeamServerServlet.ADMINDisabled"), getUserId(teamServiceContext), new Object[0]);
                        } else {
                            message = MessageFormat.format(Messages.getClientString("AbstractTeamServerServlet.UserIsNotAMemberOfJ2EERoles"), request.getRemoteUser());
                        }
                        responseHelper.sendErrorResponse(request, response, HttpServletResponse.SC_FORBIDDEN, message);
                        return null;
                    } catch (final TeamRepositoryException exception) {
                        String message = exception.getMessage();
                        responseHelper.handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, exception);
                        return null;
                    } catch (final TeamServiceRegistryException e) {
                        String message = e.getMessage();
                        responseHelper.handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, e);
                        return null;
                    }
                }
            }
        }
        return request;
    }

    /**
     * "/ccm/secure/application-about" contains "secure/" and ends with "/application-about", so it
     * is forwarded to "/application-about", and true tells the caller the response is handled.
     * "secure/" may appear anywhere in the URI; a URI without it returns false at once.
     */
    private boolean handleSecureRequestToUnsecuredResource(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String requestURI = request.getRequestURI();
        if (requestURI.indexOf("secure/") == -1) { //$NON-NLS
            return false;
        }

        // Forward requests for unsecured resources under the secure path.
        for (String unsecuredUri : UNSECURED_URIS) {
            if (requestURI.endsWith(unsecuredUri)) {
                _logger.debug("Request to " + requestURI + " forwarded to " + unsecuredUri, new Object[0]); //$NON-NLS
                request.getRequestDispatcher(unsecuredUri).forward(request, response);
                return true;
            }
        }
        return false;
    }

    /**
     * True only for the ADMIN contributor record while admin access is not allowed. With the base
     * getContributorRecord, which returns null, it is always false.
     */
    private boolean isDisabledAdmin(TeamServiceContext teamServiceContext) throws TeamRepositoryException, TeamServiceRegistryException {
        String userId = getUserId(teamServiceContext);

        ContributorRecord contributorRecord = getContributorRecord(teamServiceContext, userId);
        if ((contributorRecord != null) && ContributorRecord.ADMIN_UUID.equals(contributorRecord.getItemId())) {
            if (!isAdminAccessAllowed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A thread name that already contains this separator was renamed by an enclosing call, and
     * addExtraInfoToThreadName then leaves it alone instead of renaming twice.
     */
    private static final String THREAD_NAME_EXTRA_INFO_SEPARATOR = " @@ "; //$NON-NLS

    /**
     * Appends request details to the thread name and returns the old name for restoreThreadName.
     * With thread "worker-7", time "14:05", user "user1" and URI "/ccm/x", a scenario gives
     * "worker-7 @@ 14:05 user1 <name@id> /ccm/x" and no scenario gives "worker-7 @@ 14:05 user1
     * /ccm/x". A null user or URI is shown as a placeholder. A SecurityException from setName
     * leaves the name unchanged and returns null.
     */
    private String addExtraInfoToThreadName(HttpServletRequest request, IScenarioTeamServiceContext.Scenario scenario) {
        final String currentName = Thread.currentThread().getName();
        if (currentName.indexOf(THREAD_NAME_EXTRA_INFO_SEPARATOR) != -1) {
            //section will already have been set, and should therefore be popped by the same parent that set it.
            return null;
        }
        final String requestTime = getRequestTime();
        String userId = request.getRemoteUser();
        if (userId == null) {
            userId = "<unauthenticated>"; //$NON-NLS
        }
        String url = request.getRequestURI();
        if (url == null) {
            url = "<unknown uri>"; //$NON-NLS
        }
        String newName = null;
        if (scenario != null) {
            newName = NLS.bind("{0}{1}{2} {3} <{4}@{5}> {6}", currentName, //$NON-NLS
                    new Object[] { THREAD_NAME_EXTRA_INFO_SEPARATOR, requestTime, userId, scenario.getName(), scenario.getId(), url });
        } else {
            newName = NLS.bind("{0}{1}{2} {3} {4}", currentName, //$NON-NLS
                    new Object[] { THREAD_NAME_EXTRA_INFO_SEPARATOR, requestTime, userId, url });
        }
        try {
            Thread.currentThread().setName(newName);
            return currentName;
        } catch (final SecurityException e) {
            // renaming the thread is not permitted; continue without it
            return null;
        }
    }

    /**
     * A new SimpleDateFormat is made on each call because that class cannot be shared safely
     * between threads. It gives hours and minutes in the default time zone, e.g. "14:05".
     */
    private String getRequestTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date());
    }

    /**
     * A null name means this request renamed nothing, so the thread name is left as it is.
     */
    private void restoreThreadName(String originalName) {
        if (originalName != null) {
            try {
                Thread.currentThread().setName(originalName);
            } catch (final SecurityException e) {
                // renaming the thread is not permitted; continue without it
            }
        }
    }

    /**
     * Supplies the localized messages the redirect helper needs; the helper itself decides whether
     * the request belongs to another node.
     */
    private boolean isRedirectedToAnotherClusterNode(ITeamServiceContext teamServiceContext, Method method) throws TeamRepositoryException {
        AbstractRedirectToAnotherClusterNode r2acn = new AbstractRedirectToAnotherClusterNode(teamServiceContext, method) {

            public String getHostUnknownExceptionMsg() {
                return Messages.getServerString("AbstractTeamServerServlet.NoActiveNodeId"); //$NON-NLS
            }

            public String getNoIpForOtherNodeExceptionMsg(final String requestedNodeId) {
                return NLS.bind(Messages.getServerString("AbstractTeamServerServlet.UnknownClusterNode"), requestedNodeId, new Object[0]); //$NON-NLS
            }

            public String getProxyingNotAllowedExceptionMsg(String methodName) {
                return NLS.bind(Messages.getServerString("AbstractTeamServerServlet.MethodProxyNotAllowed"), methodName, new Object[0]); //$NON-NLS
            }

            public String getServiceNotAvailableExceptionMsg(final String name) {
                return Messages.getServerString(NLS.bind(Messages.getServerString(NLS_SERVICE_NOT_AVAILABLE), name, new Object[0])); //$NON-NLS
            }
        };
        return r2acn.isRedirectedToAnotherClusterNode();
    }

    /**
     * True as soon as the user is in any role listed in IPermissionService.ALL_GROUPS; false for
     * an empty list.
     */
    private boolean isUserInAtLeastOneGroup(final HttpServletRequest request) {
        for (final String group : IPermissionService.ALL_GROUPS) {
            if (request.isUserInRole(group)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compare the client and server side versions of services. Send an error response to the user and return false if the versions are not the same.
     * 
     * @param request
     * @param response
     * @return true if the versions are the same, false if they're different.
     * @throws IOException
     */
    private boolean compareClientServerVersions(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Passes requests that name no service, or whose interface cannot be resolved, leaving
        // those cases to handleRequest2. Otherwise it compares the client's version header with
        // the version registered for the service class.
        String interfaceClassName = TeamServletUtil.getServiceName(request);
        if (interfaceClassName == null || interfaceClassName.length() == 0) {
            return true; // No service. The resource requested is not a service, so no version check needed
        }

        final OsgiServicesManager instance = OsgiServicesManager.INSTANCE;
        Class< ? > serviceClass;
        try {
            serviceClass = instance.getClassForInterface(interfaceClassName);
        } catch (final TeamServiceRegistryException t) {
            // the service is likely unavailable; skip the version check
            return true;
        }

        final String serviceClassVersionOnClient = request.getHeader("X-com-ibm-team-service-version"); //$NON-NLS
        final String serviceUri = serviceClass.getName();
        final String serviceClassVersionOnServer = ComponentRegistry.INSTANCE.getServiceVersion(serviceUri);
        return doCompareClientServerVersions(request, response, interfaceClassName, serviceClassVersionOnClient, serviceClassVersionOnServer);
    }

    /**
     * A missing or empty client version is accepted. Any other value must equal the server's
     * exactly, so "1.0" against "1.1", or against a null server version, fails. A mismatch is
     * answered with 400 and a VersionMismatchException whose message carries both versions, the
     * product version and the build id.
     */
    private boolean doCompareClientServerVersions(HttpServletRequest request, HttpServletResponse response, String interfaceClassName, String serviceClassVersionOnClient,
            String serviceClassVersionOnServer) throws IOException {
        if (serviceClassVersionOnClient == null || serviceClassVersionOnClient.equals("")) {
            // There is no version information on the client.
            return true;
        } else if (!serviceClassVersionOnClient.equals(serviceClassVersionOnServer)) {
            final String buildId = ProductRegistry.getBuildId();
            final String serverVersion = ProductRegistry.getProductVersion();
            final String message = NLS.bind(Messages.getServerString(NLS_VERSION_MISMATCH), interfaceClassName, new Object[] {
                    serviceClassVersionOnServer, serviceClassVersionOnClient, serverVersion, buildId}); //$NON-NLS

            final int responseCode = HttpServletResponse.SC_BAD_REQUEST;
            final VersionMismatchException exp = new VersionMismatchException(message, responseCode);
            exp.fillInStackTrace();
            responseHelper.handleException(request, response, responseCode, message, exp, isLoggingExceptions());
            return false;
        }
        return true;
    }

    /**
     * Also the entry point used by handler, so batch sub-requests and auth-handler callbacks skip
     * the setup done in service().
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handleRequest2(request, response);
    }

    /**
     * Writes the servlet, request, response, query string and service into the current context and
     * reads the scenario again; identity is left to initializeTeamContext.
     */
    private static TeamServiceContext initializeTeamContextServletFields(HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, ITeamService teamService) {
        final TeamServiceContext teamServiceContext = TeamServiceContext.getCurrent();
        teamServiceContext.setHttpServlet(servlet);
        teamServiceContext.setHttpServletRequest(request);
        teamServiceContext.setHttpServletResponse(response);
        teamServiceContext.setServletUriQueryString(request.getQueryString());
        teamServiceContext.setTeamService(teamService);

        // Add the scenario and context to TeamServiceContext and mdc.
        getUserScenario(teamServiceContext, request);
        _logger.debug("Setting TeamServiceContext with request information: %s", ServiceContextStringAdaptor.getInstance(teamServiceContext)); //$NON-NLS

        return teamServiceContext;
    }

    /**
     * Identity fields are set only when a contributor record is given: the user id, the first
     * identity as contributor UUID, the record's item id and all identities. The
     * application-service path calls this with no team service.
     */
    static TeamServiceContext initializeTeamContext(HttpServletRequest request, HttpServletResponse response, HttpServlet servlet, ITeamService teamService, ContributorRecord contributorRecord,
            String userId) {

        TeamServiceContext teamServiceContext = initializeTeamContextServletFields(request, response, servlet, teamService);

        if (contributorRecord != null) {
            final UUID[] identities = getIdentities(contributorRecord);
            teamServiceContext.setUserid(userId);
            teamServiceContext.setContributorUUID(identities[0]);
            teamServiceContext.setContributorRecordUUID(contributorRecord.getItemId());
            teamServiceContext.setContributorIdentities(identities);

            _logger.debug("Setting TeamServiceContext with identity information: %s", ServiceContextStringAdaptor.getInstance(teamServiceContext)); //$NON-NLS
        }

        return teamServiceContext;
    }

    /**
     * Core dispatch. After the interceptor hooks and the "/bulk" shortcut, the service name from
     * the path selects an OSGi service, which must be remoteable, resolvable and available, and
     * whose version must match the client's. The contributor is fetched and validated when
     * required, and the context is filled. The implementation's type then picks doRestService,
     * doModelledRestService, or HttpServlet dispatch to doGet, doPost or doPut. CSRF failures give
     * 403, registry failures 503, and other servlet, I/O or runtime failures are only logged.
     */
    private void handleRequest2(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            _logger.traceEnter("handleRequest2"); //$NON-NLS
            _logger.debug("Value of incoming request: %s", RequestStringAdapter.getInstance(request, this)); //$NON-NLS

            // for authenticated requests start a session so that it can be maintained
            if (request.getRemoteUser() != null) {
                _logger.debug("Request remoteUser != null : \"%s\"", request.getRemoteUser()); //$NON-NLS
                request.getSession(true);
                _logger.debug("Starting an HttpSession"); //$NON-NLS
            }

            // Both hooks run here, before any dispatch. Either one returning true ends the
            // request, and anything they throw is ignored.
            final ITeamServerServiceInterceptor intercept = new OSLCQMServerSplitServiceInterceptor(request, response);

            try {
                // check for already being handled by an interceptor...
                if (intercept.preServiceIntercept()) {
                    return;
                }
            } catch (final Throwable t) {
                // interceptor failures must not break the core request handling
            }

            try {
                // check for already being handled by an interceptor...
                if (intercept.postServiceIntercept()) {
                    return;
                }
            } catch (final Throwable t) {
                // interceptor failures must not break the core request handling
            }

            // A "/bulk" path info goes to the batch processor only when the configuration enables
            // the batch pipeline.
            if (URI_BULK.equals(request.getPathInfo()) && useBatchRequestPipeline()) {
                _logger.debug("Engaging the batch processor"); //$NON-NLS
                batchProcessor.process(request, response, handler);
                return;
            }

            String interfaceClassName = TeamServletUtil.getServiceName(request);
            _logger.debug("Service name mapped to request: %s", interfaceClassName); //$NON-NLS

            if (interfaceClassName == null) {
                String requestedURL = request.getPathInfo();
                if (requestedURL == null) {
                    requestedURL = FORWARD_SLASH_STRING;
                }

                _logger.debug("Request URL: %s", requestedURL); //$NON-NLS

                // Root requests are redirected. Users in the admin role checked here go to
                // "<repo>admin" and others to "<repo>web", except that a clean path of "web" sends
                // them to admin. With repository URL "/ccm/", a non-admin is sent to "/ccm/web".
                // The cache headers keep the redirect from being stored. Any other path with no
                // service name gets 404.
                if (FORWARD_SLASH_STRING.equals(requestedURL)) {// redirect the root to the admin or web page
                    String homePage = getRepoURL(request, false);
                    final boolean isUserIsAdmin = request.isUserInRole("JazzAdmins");
                    if (isUserIsAdmin) {
                        homePage = homePage + URI_ADMIN;
                    } else {
                        final String requestPath = TeamServletUtil.getCleanPath(request);
                        if (URI_WEB.equals(requestPath)) {
                            homePage = homePage + URI_ADMIN;//admin
                        } else {
                            homePage = homePage + URI_WEB; //web
                        }
                    }

                    response.addHeader("Cache-Control", "private"); //$NON-NLS
                    response.addHeader("Cache-Control", "no-store"); //$NON-NLS
                    response.addHeader("Cache-Control", "no-cache"); //$NON-NLS
                    response.addHeader("Cache-Control", "max-age=0"); //$NON-NLS
                    response.addHeader("Pragma", "no-cache"); //$NON-NLS

                    _logger.debug("Sending redirect: %s", homePage); //$NON-NLS
                    response.sendRedirect(homePage);
                    return;
                }
                _logger.debug("Returning NOT_FOUND"); //$NON-NLS
                ServerHttpUtil.sendError(response, HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // An empty service name is answered by redirecting to the status service's list.
            if (interfaceClassName.length() == 0) {
                _logger.debug("Returning service list"); //$NON-NLS
                generateServiceList(request, response);
                return;
            }

            if (interfaceClassName.equals(DEFAULT_SERVICE_SEGMENT_NAME)) {
                interfaceClassName = IItemRenderService.class.getName();
            }

            if (interfaceClassName != null) {
                boolean remoteable;
                // A registered service that is not remoteable is refused with 503.
                remoteable = TeamServiceRegistry.INSTANCE.isServiceRemoteable(interfaceClassName);
                if (!remoteable) {
                    _logger.debug("Service not remoteable - returning"); //$NON-NLS
                    String message = NLS.bind(Messages.getServerString(NLS_REMOTE_EXECUTION_NOT_ALLOWED), interfaceClassName, new Object[] {});
                    responseHelper.handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, null, isLoggingExceptions());
                    return;
                }
            }

            Class< ? > serviceClass;
            try {
                // An interface name that cannot be resolved gives 404; an implementation that is
                // not available gives 503.
                serviceClass = OsgiServicesManager.INSTANCE.getClassForInterface(interfaceClassName);
            } catch (final TeamServiceRegistryException e) {
                String message = NLS.bind(Messages.getServerString(NLS_SERVICE_NOT_FOUND), interfaceClassName, new Object[] {});
                responseHelper.handleException(request, response, HttpServletResponse.SC_NOT_FOUND, message, e, isLoggingExceptions());
                return;
            }

            _logger.debug("Service class for interface name: %s", serviceClass.getName()); //$NON-NLS

            Object implementation = null;
            try {
                implementation = OsgiServicesManager.INSTANCE.getServiceForRemoteAccess(interfaceClassName);
            } catch (final TeamServiceRegistryException e) {
                String message = NLS.bind(Messages.getServerString(NLS_SERVICE_NOT_AVAILABLE), interfaceClassName, new Object[] {});
                responseHelper.handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, message, e, isLoggingExceptions());
                return;
            }

            if (implementation != null) {
                _logger.debug("Service implementation class for interface name: %s", implementation.getClass().getName()); //$NON-NLS
            }
            // initialize the implementation to get the servlet context initialized
            if (implementation instanceof IJazzRestResource) {
                // Implementations of this REST resource interface are initialised with this
                // servlet's configuration on every request; a failure is only printed.
                try {
                    final IJazzRestResource res = (IJazzRestResource) implementation;
                    res.init(getServletConfig());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final String serviceUri = serviceClass.getName();
            final String serviceClassVersionOnServer = ComponentRegistry.INSTANCE.getServiceVersion(serviceUri);
            final String serviceClassVersionOnClient = request.getHeader("X-com-ibm-team-service-version"); //$NON-NLS

            _logger.debug("Server version of service: %s", serviceClassVersionOnServer); //$NON-NLS
            _logger.debug("Server version of client: %s", serviceClassVersionOnClient); //$NON-NLS

            boolean clientServerVersionsCompatible = doCompareClientServerVersions(request, response, interfaceClassName, serviceClassVersionOnClient, serviceClassVersionOnServer);
            if (!clientServerVersionsCompatible) {
                _logger.debug("Incompatible client/server versions"); //$NON-NLS
                return;
            }

            final ITeamService teamService = createTeamService(serviceClass, implementation, serviceClassVersionOnServer);

            final String userId = getUserId(request);
            ContributorRecord contributorRecord = null;
            if (TeamServletUtil.shouldFetchContributor(request)) {
                _logger.debug("Fetching contributor information"); //$NON-NLS
                try {
                    TeamServiceContext teamServiceContext = initializeTeamContextServletFields(request, response, this, teamService);
                    contributorRecord = getContributorRecord(teamServiceContext, userId);

                    boolean disabledADMIN = (contributorRecord != null) && ContributorRecord.ADMIN_UUID.equals(contributorRecord.getItemId());
                    if (disabledADMIN) {
                        disabledADMIN = !isAdminAccessAllowed();
                    }
                    // A record is invalid when it is null, has no identities, is archived, or is
                    // the ADMIN record while admin access is off. If the request does not require
                    // authentication, the anonymous record from getContributorRecord with a null
                    // id replaces it. A null result always gets 403. Empty identities, a disabled
                    // ADMIN or an archived record get 403 unless the service is an authenticating
                    // proxy. For example, an archived user on a request that requires
                    // authentication keeps its record and gets the archived-user 403.
                    boolean invalidContributor = (contributorRecord == null) || (contributorRecord.getIdentities().isEmpty()) || disabledADMIN || (contributorRecord.isArchived());
                    if (invalidContributor) {
                        // Requests that do not require authentication fall back to the anonymous contributor.
                        if (!TeamServletUtil.requiresAuthentication(request)) {
                            _logger.debug("Request does not require authentication - retrieving anonymous contributor"); //$NON-NLS
                            contributorRecord = getContributorRecord(teamServiceContext, null);
                        }
                        if ((contributorRecord == null) || (contributorRecord.getIdentities().isEmpty() && !SecurityHelper.isAuthenticatingProxyService(serviceClass))) {
                        	String message = ContributorNotFoundUtil.getContributorNotFoundMessage(userId, tryGetAdminRestService());
                            responseHelper.sendErrorResponse(request, response, HttpServletResponse.SC_FORBIDDEN, message);
                            return;
                        } else {
                            if (disabledADMIN && !SecurityHelper.isAuthenticatingProxyService(serviceClass)) {
                            	String message = NLS.bind(Messages.getServerString("AbstractTeamServerServlet.ADMINDisabled"), userId, new Object[0]);
                                responseHelper.sendErrorResponse(request, response, HttpServletResponse.SC_FORBIDDEN, message);
                                return;
                            }

                            if (contributorRecord.isArchived() && !SecurityHelper.isAuthenticatingProxyService(serviceClass)) {
                            	String message = NLS.bind(Messages.getServerString("AbstractTeamServerServlet.ArchivedUser"), userId, new Object[0]);
                                responseHelper.sendErrorResponse(request, response, HttpServletResponse.SC_FORBIDDEN, message);
                                return;
                            }
                        }
                    }
                } catch (final TeamRepositoryException e) {
                	String message = e.getMessage();
                	responseHelper.handleException(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message, e);
                    return;
                }
            }

            final TeamServiceContext teamServiceContext = initializeTeamContext(request, response, this, teamService, contributorRecord, userId);

            // The implementation is read back from the team service built above, and its type
            // alone picks the branch below.
            implementation = teamService.getImplementation();
            if (implementation != null) {
                _logger.debug("Team service implementation: %s", implementation.getClass().getName()); //$NON-NLS
            }
            // Here's where we figure out what kind of result we should write out
            try {
                if (implementation instanceof ITeamRestService) {
                    _logger.debug("Handling ITeamRestService"); //$NON-NLS
                    final ITeamRestService teamRestService = (ITeamRestService) implementation;
                    doRestService(teamRestService, teamServiceContext);
                } else if (implementation instanceof ITeamModelledRestService) {
                    _logger.debug("Handling ModelledRestService"); //$NON-NLS
                    final ITeamModelledRestService teamModelledRestService = (ITeamModelledRestService) implementation;
                    doModelledRestService(teamModelledRestService, teamServiceContext, teamService);
                } else {
                    // If its not a rest service; we need to send it
                    // up to the HttpServlet which will decide if it needs a get or post
                    _logger.debug("Sending service request to super class"); //$NON-NLS
                    super.service(request, response);
                }
            } catch (CSRFException ex) {
                responseHelper.handleException(request, response, HttpServletResponse.SC_FORBIDDEN, ex.getMessage(), ex);
                return;
            } catch (final ServletException exception) {
                logWarningProcessingRequest(exception, request);
                return;
            } catch (final IOException exception) {
                logWarningProcessingRequest(exception, request);
                return;
            } catch (final RuntimeException exception) {
                logWarningProcessingRequest(exception, request);
                return;
            } finally {
                // The context is cleared after dispatch in every case. Implementations other than
                // ITeamRestService get an info log when their response was never committed.
                teamServiceContext.clear();
                if (!(implementation instanceof ITeamRestService)) {
                    final boolean committed = response.isCommitted();
                    _logger.debug("Response is committed: %s", Boolean.toString(committed)); //$NON-NLS
                    if (!committed) {
                        _logger.info("Unexpected - HttpServletResponse to \"%s\" has not been committed", request.getRequestURL()); //$NON-NLS
                    }

                }
            }
        } catch (TeamServiceRegistryException ex) {
            responseHelper.handleException(request, response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage(), ex);
            return;
        } finally {
            _logger.traceLeave("handleRequest2"); //$NON-NLS
        }
    }

    /**
     * Returns null when the admin service cannot be loaded. No case-insensitive lookup is then
     * possible, so the contributor-not-found message is the plain one.
     */
    private IAdminRestService tryGetAdminRestService() {
        try {
            return getService(IAdminRestService.class);
        } catch (TeamServiceRegistryException e) {
            _logger.debug("Could not get AdminRestService. Returning null.");//$NON-NLS
            return null;
        }
    }

    /**
     * Set the cache mapping request host names to resolved host names
     * 
     * @param hostNameMap
     */
    private void setHostNameMap(final Map<String, String> hostNameMap) {
        this.hostNameMap = hostNameMap;
    }

    private void setInitialized(final boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Each of these configuration getters asks the configuration service on every call and throws
     * TeamServiceRegistryException when it cannot be loaded.
     */
    private boolean useCanonicalHostName() throws TeamServiceRegistryException {
        final IServletConfigurationService service = getServletConfigurationService();
        return service.useCanonicalHostName();
    }

    private boolean useRequestHostName() throws TeamServiceRegistryException {
        final IServletConfigurationService service = getServletConfigurationService();
        return service.useRequestHostName();
    }

    private boolean useGzipConfiguration() throws TeamServiceRegistryException {
        final IServletConfigurationService service = getServletConfigurationService();
        return service.useGzipConfiguration();
    }

    private final boolean useBatchRequestPipeline() throws TeamServiceRegistryException {
        final IServletConfigurationService service = getServletConfigurationService();
        return service.useBatchRequestPipeline();
    }

    /**
     * Explains a missing contributor to the user. No matches gives the not-in-repository message.
     * A match equal to the user id gives the server-failing-under-load message, since that id does
     * exist. Otherwise the message names the differently cased ids found, e.g. user id "User1"
     * with a stored "user1".
     */
    protected static class ContributorNotFoundUtil {
        
        protected static String getContributorNotFoundMessage(String userId, IAdminRestService adminRestService) 
                throws TeamServiceRegistryException, TeamRepositoryException, IOException {
            
            Set<String> caseInsensitiveMatches = getCaseInsensitiveMatches(userId, adminRestService);
            String matchesString;
            if (caseInsensitiveMatches.isEmpty()) {
                _logger.debug("Contributor record is null or has empty identities");  //$NON-NLS
                return NLS.bind(Messages.getServerString("AbstractTeamServerServlet.UserNotInRepository"), userId, new Object[0]);
            }
            else {
                matchesString = createMatchesString(caseInsensitiveMatches);
                _logger.debug(String.format("Found case insensitive matches for user ID '%s': %s", userId, matchesString)); //$NON-NLS
                // An exact match exists, so the failed lookup was not caused by the case of the user ID
                if (caseInsensitiveMatches.contains(userId)) {
                    return NLS.bind(Messages.getServerString("AbstractTeamServerServlet.ServerFailingUnderLoad"), userId, new Object[0]);
                }
                else {
                    return NLS.bind(Messages.getServerString("AbstractTeamServerServlet.FoundUserIdWithDifferentCase"), userId, new Object[] {matchesString});
                }
            }
        }
        
        /**
         * Creates a string representation of user IDs that match the requested one case-insensitively.
         * @param caseInsensitiveMatches set of user IDs that compare equally case-insensitively,
         *        guaranteed to be non-empty.
         * @return a string ready to be inserted in a client message
         */
        private static String createMatchesString(Set<String> caseInsensitiveMatches) {
            // A single match is returned bare, e.g. "user1". Several matches use Set.toString,
            // e.g. "[USER1, user1]", in the HashSet's iteration order. An empty set is rejected.
            if (caseInsensitiveMatches.isEmpty()) {
                throw new IllegalArgumentException("Internal Error: There must be at least one match");
            }
            
            // A single match is returned on its own, without brackets.
            if (caseInsensitiveMatches.size() == 1) {
                return (new ArrayList<String>(caseInsensitiveMatches)).get(0);
            }
            
            return caseInsensitiveMatches.toString();
        }

        /**
         * Returns the user IDs that match the specified user ID case-insensitively.
         * @param userId user ID to match against
         * @param adminRestService service used for the lookup, may be null
         * @return set of matching user IDs; empty if there are none or no lookup is possible
         */
        private static Set<String> getCaseInsensitiveMatches(String userId, IAdminRestService adminRestService) throws TeamRepositoryException {
            // No lookup is made for a null or empty user id or without the admin service, which
            // gives an empty set. Otherwise contributors are searched on the userId field, only
            // results equal to the id ignoring case are kept, and duplicates collapse in the set.
            Set<String> caseInsensitiveMatches = new HashSet<String>();
            
            if (userId != null && ! userId.isEmpty() && adminRestService != null) {
                IAdminRestService.ParmsGetContributors parms = new IAdminRestService.ParmsGetContributors();
                parms.searchTerm = userId;
                parms.searchField = "userId";
                ResultSetDTO result = adminRestService.getContributors(parms);
                List<ContributorDTO> contributors = result.getElements();
                for (ContributorDTO item : contributors) {
                    if (item.getUserId().equalsIgnoreCase(userId)) {
                        caseInsensitiveMatches.add(item.getUserId());
                    }
                }
            }
            return caseInsensitiveMatches;
        }
    }

}
