package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.bootstrap.RRSBootstrapProperties;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.log.HttpLogService;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderingHandler;
import com.ibm.rdm.fronting.server.compact.internal.ICompactRenderingHandler;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.servlet.StreamingHttpResponse;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.license.ILicenseCheckService;
import com.ibm.rdm.fronting.server.redirect.IRedirectHandlerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.counters.internal.IIntegralRangeCounter;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpLoggingUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RootFolderUtil;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpParseUtil;
import com.ibm.team.jfs.app.servlet.util.JtsVersionCheck;
import com.ibm.team.jfs.app.util.ErrorUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.galbenia.ajax.BootstrapProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.log4j.NDC;
import org.eclipse.osgi.util.NLS;

/**
 * implementation of RestService that handles exceptions and enforces license
 * restrictions common for all RRS rest services.
 * any actual service should extend one of the classes extending this class.
 * 
 * this class handles the invocation of the following services
 * IAuthenticationService
 * IInternalDomainService
 * IRepositoryAccessManager
 * IRedirectHandlerService
 * ILicenseCheckService
 * IConfig
 *
 */


@SuppressWarnings("restriction")
public abstract class RRSRestServiceBase extends RestService {

	/**
	 * Indicates whether to check the internal parameters passed in.
	 * This is extracted into a method to enable sub-class to ignore this
	 * responsibility.
	 * 
	 * @return Should the internal parameters be checked (true - indicates it should be checked).
	 */
	protected boolean checkInternal() {
		return true;
	}
	
    protected boolean supportsCompactRendering() {
        return false;
    }
    
	/**
	 * Template method that subclasses implement for logging messages.
	 * All reporting pertaining to subclass functionality must be carried out
	 * via the Log returned from this method. 
	 * @return the Apache Commons Logger for the concrete subclass.
	 */
	protected abstract Log getLogger();
	
    public void doDelete(HttpRequest aReq, HttpResponse aResp) {
        handleMethod(aReq, aResp);
    }
    public void doGet(HttpRequest aReq, HttpResponse aResp) {
        handleMethod(aReq, aResp);
    }
    public void doHead(HttpRequest aReq, HttpResponse aResp) {
        handleMethod(aReq, aResp);
    }
    public void doPut(HttpRequest aReq, HttpResponse aResp) {
        handleMethod(aReq, aResp);
    }
    public void doPost(HttpRequest aReq, HttpResponse aResp) {
        handleMethod(aReq, aResp);
    }

	public boolean service(String methodName, HttpRequest req,
			HttpResponse resp) {
		// Wall-clock start for the elapsed time logged in the finally block; it covers every early
		// return below as well as the dispatched method.
		long startTime = System.currentTimeMillis();
		String id = null;
		try {
			//Headers: wrap the HTTP Manager output.
			HttpLoggingUtil.logServiceEntry(getHeadersLogger(), req);

			// The id may stay null if anything before or during this call throws; the finally
			// block passes it to captureEnd either way.
			id = HttpLogService.getService().captureStart(new String[]
			    {"client-service", NDC.get(), req.getRequestLine().getUri(), req.getRequestLine().getMethod()});
			
			String sc = Config.getInstance().getJFSServerURL();
			String scDiscoveryUrl = Config.getInstance().getJFSServiceFor("jd:discovery");
	        String builtOnAtServerBuild = RRSBootstrapProperties.getBuiltOn();

			String httpResponseMsg = JtsVersionCheck.fetchAndCheckValidJtsVersion(sc, scDiscoveryUrl, "[3.0.1.6,4.1.0)", builtOnAtServerBuild);
            if (httpResponseMsg != null) {
                ErrorUtils.serviceUnavailable(req, resp, httpResponseMsg);
                return true;
            }

			IAuthenticationService authService = getInternalServiceProvider().getService(IAuthenticationService.class);
			
			// An unauthenticated request gets the authorization response and is finished; the
			// repository check and dispatch run only for requests that pass.
			if (authService.requiresAuthorization(req, resp)) {
				authService.authorizeUser(req, resp);
				return true;
			}
			
			// Runs after authentication, so a closed repository is reported only to callers who
			// got past the auth step.
			if (checkRepositoryState(req, resp)) {
				return true;
			} 
			
			// Method names unknown to HttpMethod go to doOther. Known methods with no case below,
			// such as any added later, fall to the default branch and get 400.
			HttpConstants.HttpMethod method = HttpConstants.HttpMethod.fromString(methodName);
			if (method == null){
				doOther(methodName, req, resp);
				return true;
			}
			switch (method) {
			case OPTIONS:
				doOptions(req, resp);
				break;
			case GET:
				doGet(req, resp);
				break;
			case HEAD:
				doHead(req, resp);
				break;
			case POST:
				doPost(req, resp);
				break;
			case PUT:
				doPut(req, resp);
				break;
			case DELETE:
			    doDelete(req, resp);
				break;
            case TRACE:
                doTrace(req, resp);
                break;
			default:
				setError(resp, HttpStatus.SC_BAD_REQUEST, NLS.bind("Unregonized method: {0}", methodName)); 
			}
		}catch(Exception ex) {
			// Every failure in the checks or the do* methods becomes an error response here, so
			// service always returns true to the caller.
			handleInternalServiceException(ex, req, resp);
			return true;
		} finally {
		    // Runs on success, early return and exception alike, so each captureStart is paired
		    // with a captureEnd.
		    long endTime = System.currentTimeMillis();
		    long elapsedTime = endTime - startTime;
		    HttpLogService.getService().captureEnd(id, new String[]{});

		    HttpLoggingUtil.logServiceExit(getHeadersLogger(), getResponseLogger(), req, resp,
                    Long.toString(elapsedTime));
		}
		return true;
	} 
	
	/**
	 * Logger name is the headers prefix plus the service info of the RDP domain service. Any
	 * failure in that lookup falls back to the subclass logger, so logging never aborts a request.
	 */
	private Log getHeadersLogger() {
	    Log l;
	    try {
            IInternalDomainService irds = getInternalRdpDomainService();
            RRCConstants.Service si = irds.getServiceInfoTemp(null);
            String headerServices = "com.ibm.rdm.fronting.server.headers.services." + si.toString();
            l = LogFactory.getLog(headerServices);
	    }
	    catch (Exception ex) {
	        l = getLogger();
	    }
	    return l;
	}	

    /**
     * Same lookup as getHeadersLogger, with the response prefix and the same fallback to
     * getLogger.
     */
    private Log getResponseLogger() {
        Log l;
        try {
            IInternalDomainService irds = getInternalRdpDomainService();
            RRCConstants.Service si = irds.getServiceInfoTemp(null);
            String responseServices = "com.ibm.rdm.fronting.server.response.services." + si.toString();
            l =  LogFactory.getLog(responseServices);
        }
        catch (Exception ex) {
            l = getLogger();
        }
        return l;
    }

	/**
	 * Returns null to refuse the request. Compact rendering requests skip the internal-request
	 * check entirely. Other requests need an internal RDP request unless checkInternal is
	 * overridden to return false.
	 */
	protected IInternalDomainService getInternalRequestHandlerService(
			IInternalHttpServiceExecutionContext context) {
		IInternalDomainService internalHandler = getInternalRdpDomainService();
		
		if (supportsCompactRendering()) {
            ICompactRenderingHandler compactRenderingHandler = new CompactRenderingHandler(internalHandler);
            if (compactRenderingHandler.isCompactRenderRequest(context)) {
                internalHandler = compactRenderingHandler.getService();
                return internalHandler;
            }
		}
		
		if (checkInternal() && !context.isBasedOnInternalRdpRequest())
			return null; // don't allow this
		else
			return internalHandler;
	}
	
	/**
	 * Template method to get the implementation for the primary internal RDP
	 * processing classes.
	 * @return the internal service implementation.
	 */
	protected abstract IInternalDomainService getInternalRdpDomainService();
	/**
	 * Template method to get the implementation for the service installed for this bundle's activation.  
	 * @return The service implementation.
	 */
	protected abstract IInternalServiceProvider getInternalServiceProvider();

	/**
	 * Shared body of all the do* overrides. Exceptions are turned into error responses here, so
	 * they never reach the switch in service.
	 */
	private void handleMethod(HttpRequest aReq, HttpResponse aResp){
        // register with HttpLogService, run the service and log completion
	    String correlationId = null;
        try {
            correlationId = HttpLogService.getService().captureStart(new String[]
		        {"client-handleMethod", NDC.get(), aReq.getRequestLine().getUri(), aReq.getRequestLine().getMethod()});
            
			runInternalMethod(aReq, aResp);
		}catch(Exception ex){
		    handleInternalServiceException(ex, aReq, aResp);
		} finally {
		    HttpLogService.getService().captureEnd(correlationId, new String[]{});
		}
	}
	
	/**
	 * Order matters here: the context is built first, then headers are stripped, then a redirect
	 * may short-circuit the request, and only then are the license check and dispatch done.
	 */
	private void runInternalMethod(HttpRequest aReq, HttpResponse aResp) throws Exception {
	    long start = System.currentTimeMillis();

		IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(Activator.getInstance(), aReq, aResp);
		// The root folder is reconciled only for a single, non-empty, non-slash-prefixed owning
		// context URL.
		if (isProjectContextValid(context)) {
		    RootFolderUtil.INSTANCE.reconcileRequest(context);
		}

		// Clients can never set this header; it is always removed before the request reaches a
		// handler.
		aReq.removeHeaders("X-Jazz-Query-Timeout"); 
		if (!getAllowQueryCap(context)) { // Turn off query cap if we don't allow it
			aReq.removeHeaders("X-RM-Query-Timeout-Enable"); 
		}

		// Handle the data redirect -- We are trying to take the client
		// to the stream binary data.  
		String method = aReq.getRequestLine().getMethod();
		// Only GET may be redirected to data streams; other methods must reach the handler.
		if ("GET".equals(method) && getInternalRdpDomainService().allowsDataRedirect()) { //MUST NOT blindly pass through other HTTP methods on data streams
			IRedirectHandlerService redirect = context.getService(IRedirectHandlerService.class);
			if (redirect.handleRequest(context)) { //handled the request as a redirect
				return;
			}
		}
		
		// Do the actual work.  The Service determines what requests it needs/supports
		// and should fully deliver the HTTP response data.
		
		IInternalDomainService requestHandler = getInternalRequestHandlerService(context);
		// handleNullInternalDomainService always throws, so requestHandler is non-null from here
		// on.
		if (requestHandler == null)
		    handleNullInternalDomainService(aReq);
		if (requestHandler.requiresLicenseCheck()) {
			//run pre-processing license check
			ILicenseCheckService licenseService = context.getService(ILicenseCheckService.class);
			licenseService.handleRequest(context);
		}
		// OPTIONS and TRACE have no internal handler here; the counter below is still updated for
		// them.
		if ("GET".equals(method)){
		    requestHandler.doGetInternal(context);
        }
		else if ("HEAD".equals(method)){
		    requestHandler.doHeadInternal(context);
        }
		else if ("PUT".equals(method)){
		    requestHandler.doPutInternal(context);
        }
		else if ("POST".equals(method)){
		    requestHandler.doPostInternal(context);
        }
		else if ("DELETE".equals(method)){
            requestHandler.doDeleteInternal(context);
        }
		// Skipped when a redirect handled the request or any step threw, so only completed
		// requests are timed.
		updateCounterService(context, start, getLogger());
	}
	
	/**
	 * The query cap header is kept only when RDM debug is enabled in the config.
	 */
	protected boolean getAllowQueryCap(IInternalHttpServiceExecutionContext context) {
		IConfig internalConfig = context.getService(IConfig.class);
		return internalConfig.getRDMDebugEnabled();
	}

	/**
	 * Logs every request header, then always throws a forbidden exception carrying the error code
	 * of RRSException.
	 */
	private void handleNullInternalDomainService(HttpRequest aReq) throws RRSException{
        StringBuilder errBuilder = new StringBuilder();
        
        errBuilder.append("getInternalRequestHandlerService(context) returned null. " +
        		"Could not retrieve a suitable IInternalDomainService given the request.\n");
        errBuilder.append("The Request that led to the failure was:\n");

        // log every header field
        for(Header h: aReq.getAllHeaders())
              errBuilder.append("\t" + aReq.getRequestLine().getMethod() + " REQUEST " + h.getName() + " : " + h.getValue() + "\n");

        getLogger().error(errBuilder.toString());

        String errMsg = "getInternalRequestHandlerService(context) returned null.";
        errMsg += " This error used to report 'The requested service requires a private header'.";

        throw RRSException.newMethodForbiddenException(errMsg);
	}

	/**
	 * True only for a non-null, non-empty URL without a comma and without a leading slash. The URL
	 * is read twice; the second read repeats the first.
	 */
	private boolean isProjectContextValid(IInternalHttpServiceExecutionContext context) {
	    ProjectContext projectContext = new ProjectContext(context.getRequest());
	    String projectUrl = projectContext.getOwningContextUrl();
	    if (projectUrl == null)
	        return false;
	    if (projectUrl.length() == 0)
	        return false;
	    if (projectUrl.contains(","))
	        return false;
	       
	    String owningContextUrl = projectContext.getOwningContextUrl();
	    if (owningContextUrl != null) {
	        if (owningContextUrl.startsWith("/"))
	            return false;
	        else
	            return true;
	    } else {
	        return false;
	    }
	}
	
	
	
	/**
	 * Status rules: an UnexpectedResponseException takes the status of its inner response, and an
	 * RRSException takes its error code. Anything else, including an inner response with no
	 * status, gives 500. An inner 401 whose re-authentication starts returns with no error body.
	 */
	protected void handleInternalServiceException(Exception e,
			HttpRequest aReq, HttpResponse aResp) {
		//Default to 500; the Exception type determines the final status code.
		int statusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		if(e instanceof UnexpectedResponseException){
			UnexpectedResponseException eR = (UnexpectedResponseException)e;				
			HttpResponse r = eR.getResponse();
			StatusLine status = r == null ? null : r.getStatusLine();		
			boolean userAuthRequested = false;
			if(status != null){
				if( status.getStatusCode() == 401){
					userAuthRequested = handleAuthenticationFailure(aReq, eR.getResponse(), aResp);
					if (userAuthRequested)
						return;
				}
				statusCode = status.getStatusCode();
			}	
			try{
				// The exception is attached to the response parameters under
				// "com.ibm.rdm.Exception" for later handlers; a failure to do so is only logged at
				// debug level.
				aResp.getParams().setParameter("com.ibm.rdm.Exception", e);
			}catch(Exception ex) {
				//problem setting param; only reported at debug level
				if(getLogger().isDebugEnabled()){
					getLogger().debug("Double-fault: Error handling exception", ex);
				}
			}
			
		}else if(e instanceof RRSException){
			statusCode = ((RRSException)e).getErrorCode();
		}
		try{
			aResp.setStatusCode(statusCode);
		}catch(Exception ex){
			//problem setting the code; only reported at debug level
			if(getLogger().isDebugEnabled()){
				getLogger().debug("Double-fault: Error handling exception", ex);
			}
		}
		String msg = e.getMessage();
		// A blank message is replaced by toString so the client never gets an empty error text.
		if (msg == null || msg.trim().length() == 0) {
			msg = e.toString();
		}
		if (getLogger().isErrorEnabled()) {
			// Report an exception to the log, using a unique ID for this report.
			// Any subsequent user-reported support would only need to communicate 
			// this id to support person for support purposes.
			String corrId = HttpLoggingUtil.randomHexLong();
			msg = NLS.bind(ServerMessages.MoreInfoAtUniqueId,  msg, corrId); 
			getLogger().error(NLS.bind(ServerMessages.ErrorLogUniqueIdEntry, corrId), e);
		}
		sendError(aReq, aResp, statusCode, msg);
    }

    /**
     * With a streaming response, the error is written only if the stream can be reset; otherwise
     * the partial body stays as it is and nothing is sent.
     */
    protected void sendError(HttpRequest aReq, HttpResponse aResp, int aStatusCode, String aMessage) { 
        try {
	        if (aResp instanceof StreamingHttpResponse) { 
	            // only send the error if the stream could be reset
	            StreamingHttpResponse streamer = (StreamingHttpResponse)aResp; 
	            if (streamer.resetStreamForError()) {
	                doSendError(aReq, aResp, aStatusCode, aMessage); 
	            } 
	        } else {
	        	doSendError(aReq, aResp, aStatusCode, aMessage);
	        } 
        } catch (Exception ex) { 
            getLogger().debug("Double-fault: Error while reporting exception to client", ex); 
        } 
    } 
    /**
     * HTML is used when Accept is absent, allows text/html, or cannot be parsed. Otherwise the
     * status is mapped to the matching ErrorUtils writer, with internalError for any status not
     * listed.
     */
    protected void doSendError(HttpRequest aReq, HttpResponse aResp, int aStatusCode, String aMessage) { 
        boolean showHTML = false;
        try {
        	showHTML = 	!aReq.containsHeader("Accept") ||	//if no header, I will allow any response likely includes body
    					HttpParseUtil.isMimeTypeAcceptable(aReq, HttpContentTypes.HTML.getMimeType(), null);
    	} catch (Exception ex) {
    		//Accept header is invalid, means I can't respond with typical Rest response of the Accept header wants application/rdf+xml or * or what ever....
    		//The error case with invalid headers is allowed to produce HTML.
    		showHTML = true;
    		getLogger().warn("While reporting error to client, the request had invalid header \"Accept: " + HttpParseUtil.getHeaderValue(aReq.getHeaders("Accept")) + "\", will use text/html output");
    	}
    	if (showHTML) { 
            StringBuilder out = new StringBuilder(); 
            String reason = "Error " + aStatusCode + ": "
            		+ EnglishReasonPhraseCatalog.INSTANCE.getReason(aStatusCode, null); 
            out.append("<html><head><title>").append(reason).append("</title></head>"); 
            out.append("<body><h1>").append(reason).append("</h1>"); 
            // The message is escaped because it may echo request data into the HTML body.
            out.append("<p>").append(XMLUtil.escapeStringForXML(aMessage)); 
            out.append("<hr><i>").append(NLS.bind("{0}/{1}", BootstrapProperties.getApplicationName(Locale.getDefault()), BootstrapProperties.getApplicationVersion(Locale.getDefault()))).append("</i></p>"); 
            out.append("</body></html>"); 
            try { 
                StringEntity body = new StringEntity(out.toString(), "UTF-8"); 
                body.setContentType(HttpContentTypes.HTML.getMimeType()); 
                aResp.setEntity(body); 
            } catch (UnsupportedEncodingException ex) { 
                // ignore, even tho UTF-8 is fallback requirement in Java and always available 
            } 
        } else {
            try { 
            	switch(aStatusCode) {
	            	case HttpStatus.SC_BAD_REQUEST:
		            	ErrorUtils.badRequest(aReq, aResp, aMessage);
		            	break;
	            	case HttpStatus.SC_UNAUTHORIZED:
	            		ErrorUtils.unauthorizedUser(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_FORBIDDEN:
	            		ErrorUtils.forbidden(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_NOT_FOUND:
	            		ErrorUtils.notFound(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_METHOD_NOT_ALLOWED:
	            		ErrorUtils.methodNotAllowed(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_NOT_ACCEPTABLE:
	            		ErrorUtils.notAcceptable(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_CONFLICT:
	            		ErrorUtils.conflict(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_GONE:
	            		ErrorUtils.gone(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_PRECONDITION_FAILED:
	            		ErrorUtils.preconditionFailed(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE:
	            		ErrorUtils.unsupportedMediaType(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_NOT_IMPLEMENTED:
	            		ErrorUtils.notImplemented(aReq, aResp, aMessage);
	            		break;
	            	case HttpStatus.SC_SERVICE_UNAVAILABLE:
	            		ErrorUtils.serviceUnavailable(aReq, aResp, aMessage);
	            		break;
            		default:
            			ErrorUtils.internalError(aReq, aResp, aMessage);
            	}
            } catch (IOException ex) { 
            }
    	}
    } 
	
	/**
	 * Only an inner 401 whose WWW-Authenticate contains "invalid_expired_token" expires the RRS
	 * cookies and restarts authorization. Returns true only if authorizeUser did not throw.
	 */
	private boolean handleAuthenticationFailure(HttpRequest aReq,
			HttpResponse innerResp,
			HttpResponse globalResp) {
		boolean userAuthRequested = false;
		Header authenticateHeader = innerResp.getFirstHeader("WWW-Authenticate");
		if(authenticateHeader != null && authenticateHeader.getValue().contains("invalid_expired_token")){
			IAuthenticationService authenticationService = getInternalServiceProvider().getService(IAuthenticationService.class);
			authenticationService.setExpireRRSCookies(globalResp);
			try{
				authenticationService.authorizeUser(aReq, globalResp);
				userAuthRequested = true;
			}catch(Exception e){
				if (getLogger().isErrorEnabled()) {
					getLogger().error(e);
				}
			}
		}
		return userAuthRequested;
	}

	
	/**
	 * Determines access state via delegate. If the repository is able to
	 * accept access, that is, it is "open for business", then return
	 * <code>false</code> (no error was reported and processing may continue).
	 * If the repository cannot allow requests for resources, the delegate
	 * writes an error response and the method returns <code>true</code>.
	 * @param aHttpRequest The request.
	 * @param aHttpResponse The response holding error info for the client.
	 * @return <code>true</code> if repository access is closed and request
	 * is complete. When this method returns <code>false</code> processing
	 * may continue and there is no error to pass to the client.
     * @throws Exception if an error occurs determining the access status.
     */
	protected boolean checkRepositoryState(HttpRequest aHttpRequest,
			HttpResponse aHttpResponse) throws Exception {
		IRepositoryAccessManager repositoryStateManager = 
			getInternalServiceProvider().getService(IRepositoryAccessManager.class);
		if(! repositoryStateManager.isOpenForBusiness(aHttpRequest)) {
			repositoryStateManager.makeErrorResponse(aHttpRequest, aHttpResponse);
			return true;
		}
		return false;
	}	
	
	/*
	 * Performance counters keyed by full service name; lookup and creation
	 * happen while holding the map's lock.
	 */
    private Map<String,IIntegralRangeCounter> counters = new HashMap<String,IIntegralRangeCounter>(5);
	protected void updateCounterService(IInternalHttpServiceExecutionContext context, long aStart, Log logger) {
		if(Config.getInstance().getRDMCounterServiceEnablement()) {
			long stop = System.currentTimeMillis();
			long diff = stop - aStart;
			final ICounterService counterService = context.getService(ICounterService.class);
			IIntegralRangeCounter counter = null;
			String serviceGroupName = getServiceGroupName(context);
			String serviceName = getServiceName(context);
			// When either name is null, no counter is created or updated.
			if(serviceGroupName != null && serviceName != null) {
				// Example: a subclass com.x.FooService serving GET gives the name
				// "com.x.FooService.get".
				final String _serviceName = serviceGroupName + "." + serviceName;
				synchronized(counters) {
					counter = counters.get(_serviceName);
					if(counter == null) {
						counter = counterService.createIntegralRangeCounter(serviceGroupName, _serviceName, "Perform");
						counters.put(_serviceName, counter);
					}
				}
				counterService.updateIntegralRangeCounter(counter, diff); 
				if(logger != null && logger.isTraceEnabled()) {
					logger.trace("[PERFORMANCE]: " + _serviceName + " [ID]: " + NDC.get() + " [ELAPSED]: " + diff);
				}
			}
		}
	}
	
	protected String getServiceGroupName(IInternalHttpServiceExecutionContext context) {
		return getClass().getCanonicalName();
	}
	
	protected String getServiceName(IInternalHttpServiceExecutionContext context) {
		return context.getRequest().getRequestLine().getMethod().toLowerCase();
	}

}
