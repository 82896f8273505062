/*
 * Holds the per-thread state of a service call: the caller identity as contributor UUIDs and a
 * userid, the servlet, request, response and streams, the configuration, response headers, locales
 * and scenario. A ThreadLocal keeps one context per thread. getCurrent creates it lazily, and
 * setCurrent swaps it and returns the previous one so callers can restore it in a finally block.
 * duplicateContext copies the current context into a new object, and runAsAdmin,
 * pushImpersonation/popImpersonation and duplicateContextForBackground all build on that copy.
 * Most setters clear the pristine flag, which is what executingInMethod reports. Process-wide
 * first repository and request URLs are recorded by their setters and waited on by scheduled
 * tasks.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.jfs.app.AppModeUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext;
import com.ibm.team.jfs.app.scenario.internal.IScenarioTeamServiceContext.Scenario;
import com.ibm.team.jfs.app.scenario.internal.ScenarioFactory;
import com.ibm.team.jfs.app.util.LogUtil;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.util.IteratorEnumeration;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Contains thread-specific information about the service request currently
 * active on the current thread.
 */
public class TeamServiceContext implements ITeamServiceContext {
    
	static {
		// Registers a callback with ScenarioFactory so that scenario lookups resolve to the
		// scenario of whatever context is current on the calling thread. Because getCurrent
		// creates a context when none exists, the callback returns null on a bare thread instead
		// of failing.
		ScenarioFactory.setScenarioTeamService(new IScenarioTeamServiceContext() {
		
            @Override
            public Scenario getScenario() {
                return getCurrent().getScenario();
            }
        });
	}
    
    public final static UUID COMMON_CONFIG_ID= UUID.valueOf("_commonConfig_________A");
    /**
     * Holds at most one context per thread, reached only through getCurrent and setCurrent.
     */
    private static ThreadLocal<TeamServiceContext> threadLocal=new ThreadLocal<TeamServiceContext>();

    /**
     * Returns the context for the current thread.
     * 
     * @return The request context.
     */
    public static TeamServiceContext getCurrent() {
        // A missing context is created pristine and stored, so later calls on the same thread get
        // the same object and callers never see null.
        TeamServiceContext tsc=threadLocal.get();
        if (tsc==null) {
            tsc=new TeamServiceContext();
            threadLocal.set(tsc);
        }
        return tsc;
    }

    /**
     * Sets the context for the current thread.
     * 
     * @param context
     *            The context.
     * @return The previous context.
     */
    public static TeamServiceContext setCurrent(TeamServiceContext context) {
        // The previous value is returned so callers can reinstall it later; it may be null if the
        // thread had no context yet.
        TeamServiceContext oldValue = threadLocal.get();
        threadLocal.set(context);
        return oldValue;
    }

    /**
     * Runs the runnable under a copy of the current context whose userid, contributor, contributor
     * record and identities are replaced by the admin values, then reinstalls the caller's context
     * even if the runnable throws.
     */
    public static <T> T runAsAdmin(ITransactionRunnable<T> runnable)
            throws TeamRepositoryException {
        TeamServiceContext adminContext = duplicateContext();
        adminContext.setUserid("ADMIN");
        adminContext.setContributorUUID(Contributor.ADMIN_UUID);
        adminContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
        adminContext.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
        TeamServiceContext savedContext=setCurrent(adminContext);
        try {
			// The CSRF flag is cleared only for the admin run. The inner finally restores the
			// previous flag before the outer finally restores the context, so both are undone on
			// an exception.
			Boolean previousCSRFValue=SecurityHelper.setCouldBeSCRFAttack(false);
			try {
	            return runnable.run();
			} finally {
				SecurityHelper.setCouldBeSCRFAttack(previousCSRFValue);
			}
		} finally {
	        // savedContext may be null; in that case the next getCurrent on this thread creates a
	        // fresh pristine context.
	        setCurrent(savedContext);
		}
    }
    
	/**
	 * prepareForBackground must run while the request is still attached, because it reads cookies
	 * and the principal from it. The local host name is saved next, and only then are the request
	 * and response dropped, so getRequestLocalHostName can fall back to the saved name.
	 */
	public static TeamServiceContext duplicateContextForBackground() {
        TeamServiceContext tsc = duplicateContext();
        tsc.prepareForBackground();
        if (tsc.httpServletRequest != null)
            tsc.requestLocalHostName = tsc.httpServletRequest.getLocalName();
		tsc.httpServletRequest = null;
        tsc.httpServletResponse = null;
        return tsc;
    }

	/**
	 * Makes a shallow copy: arrays, the header map, streams and servlet objects are shared by
	 * reference, while locales get a new list. The setters mark the copy non-pristine, and the
	 * contributor getters turn a missing identity into explicit guest UUIDs. With no current
	 * context the result is an empty pristine context.
	 */
	public static TeamServiceContext duplicateContext() {
        TeamServiceContext tsc=new TeamServiceContext();
        TeamServiceContext current=threadLocal.get();
        if (current!=null) {
            tsc.setContributorUUID(current.getContributorUUID());
            tsc.setContributorRecordUUID(current.getContributorRecordUUID());
            tsc.setContributorIdentities(current.getContributorIdentities());
            tsc.setRequestedConfigurationContextUri(current
                    .getRequestedConfigurationContextUri());
            tsc.setConfiguration(current.getConfiguration());
            tsc.setSubconfiguration(current.getSubconfiguration());
            tsc.setOrginalContributorUUID(current.getOriginalContributorUUID());
            tsc.setOriginalContributorRecordUUID(current.getOriginalContributorRecordUUID());
            tsc.setOriginalContributorIdentities(current.getOriginalContributorIdentities());
            tsc.setHttpServlet(current.getHttpServlet());
            tsc.setHttpServletRequest(current.getHttpServletRequest());
            tsc.setHttpServletResponse(current.getHttpServletResponse());
            tsc.setServletUriQueryString(current.getServletUriQueryString());
            tsc.setInputStream(current.getInputStream());
            tsc.setMethod(current.getMethod());
            tsc.setOuputStream(current.getOutputStream());
            tsc.setRepositoryURL(current.getRepositoryURL());
            // setRepositoryURL and setRequestRepositoryURL also record the process-wide first URLs
            // if those are still unset.
            tsc.setRequestRepositoryURL(current.getRequestRepositoryURL());
            tsc.setLocalServerURL(current.getLocalServerURL());
            tsc.setTeamService(current.getTeamService());
            tsc.setUri(current.getUri());
            tsc.setUserid(current.getUserid());
            tsc.setImpersonatingUser(current.isImpersonatingUser());
            tsc.setFunctionalUser(current.isAuthenticatedAsFunctionalUser());
            tsc.setResponseHeaders(current.getResponseHeaders());
            tsc.setLocales(current.getLocales());
            tsc.setUserState(current.getUserState());
            tsc.setScenario(current.getScenario());
            tsc.setCoverageMapContributor(current.getCoverageMapContributor());
            // setOrigin runs after setHttpServletRequest, so when origin logging is on, the copy
            // keeps the request's original origin instead of the trace captured during the copy.
            tsc.setOrigin(current.getOrigin());
        }
        return tsc;
    }
    
    /**
     * Identity captured for background work: the userid, cookie headers and source URI context
     * taken from the request before it is dropped.
     */
    public interface ITeamServiceContextUserState {
    	public String getUserId();
    	public Enumeration<String> getCookies();
    	public String getSourceUriContext();
    }
    
    /**
     * Supplies the list that getCoverageMap returns; forceClient is passed straight through.
     */
    public interface ICoverageMapContributor {
    	public List<String> getCoverageMap(boolean forceClient) throws TeamRepositoryException;
    }
    
    /**
     * Replaces the caller identity on a copy of the current context and installs it, returning the
     * previous context for popImpersonation. All four arguments must be non-null.
     */
    public static TeamServiceContext pushImpersonation(String userId,
            UUID contributorUUID, UUID contributorRecordUUID, UUID[] contributorIdentities)
            throws InternalRepositoryException {
        if (userId == null) {
            throw new InternalRepositoryException("userId is null");
        } else if (contributorUUID == null) {
            throw new InternalRepositoryException("contributorUUID is null");
        } else if (contributorRecordUUID == null) {
            throw new InternalRepositoryException("contributorRecordUUID is null");
        } else if (contributorIdentities == null) {
            throw new InternalRepositoryException("contributorIdentities is null");
        }
        TeamServiceContext newCurrent = TeamServiceContext.duplicateContext();
        // The copy is non-pristine whenever the thread already had a context, because
        // duplicateContext calls setters. This check therefore requires an existing context with a
        // userid.
        if (newCurrent.executingInMethod() && newCurrent.getUserid() != null
                && newCurrent.getContributorUUID() != null) {
            newCurrent.setUserid(userId);

            // The identity in force just before the push becomes the original. After pushing A and
            // then B, the original identity is A, not the first caller.
            newCurrent.setOrginalContributorUUID(newCurrent.getContributorUUID());
            newCurrent.setOriginalContributorRecordUUID(newCurrent.getContributorRecordUUID());
            newCurrent.setOriginalContributorIdentities(newCurrent.getContributorIdentities());
            
            newCurrent.setContributorUUID(contributorUUID);
            newCurrent.setContributorRecordUUID(contributorRecordUUID);
            newCurrent.setContributorIdentities(contributorIdentities);
            newCurrent.setImpersonatingUser(true);
            return TeamServiceContext.setCurrent(newCurrent);
        } else {
            throw new InternalRepositoryException("Not in a valid method");
        }
    }

    /**
     * Only an impersonating context may be popped; otherwise it throws and leaves the current
     * context in place. The impersonating copy is cleared before saved is reinstalled.
     */
    public static void popImpersonation(TeamServiceContext saved)
            throws InternalRepositoryException {
        TeamServiceContext current = TeamServiceContext.getCurrent();
        if (!current.isImpersonatingUser()) {
            throw new InternalRepositoryException("Not currently impersonating");
        } else {
            current.clear();
            TeamServiceContext.setCurrent(saved);
        }
    }
    
    /**
     * Guards firstRepoURL and serves as the monitor that waiters in getFirstRepoURL block on.
     */
    private static Object firstRepoURLLock = new Object();
    /**
     * Set once, by the first setRepositoryURL call with a non-null value in this process.
     */
    private static String firstRepoURL;
    
    /**
     * Waits in 500 ms slices because cancelling the task does not notify the lock, so the loop
     * rechecks isCancelled. It returns null if the task is cancelled before any URL is recorded,
     * and an interrupt is rethrown as a RuntimeException.
     */
    public static String getFirstRepoURL(IScheduledTask task) {
        synchronized(firstRepoURLLock) {
            while (firstRepoURL == null && !task.isCancelled()) {
                try {firstRepoURLLock.wait(500);}
                catch (InterruptedException e) {throw new RuntimeException("Failed to get a valid repo URL", e);}
            }
            return firstRepoURL;
        }
    }
    
    /**
     * Waits until a request URL has been recorded or the given task is
     * cancelled, and returns the first request URL seen by any context.
     * 
     * @param task the task whose cancellation ends the wait
     * @return the first request URL, or null if the task was cancelled first
     */
    public static String getFirstRequestURL(IScheduledTask task) {
        // Same wait pattern as getFirstRepoURL, using the request URL lock and value.
        synchronized(firstRequestURLLock) {
            while (firstRequestURL == null && !task.isCancelled()) {
                try {firstRequestURLLock.wait(500);}
                catch (InterruptedException e) {throw new RuntimeException("Failed to get a valid request URL", e);}
            }
            return firstRequestURL;
        }
    }
    
    /**
     * Guards firstRequestURL and wakes waiters in getFirstRequestURL.
     */
    private static Object firstRequestURLLock = new Object();
    private static String firstRequestURL;
    
	/**
     * Returns the coverage map from the coverage map contributor, if any.
     * 
	 * @throws TeamRepositoryException 
     * @return The coverage map, or null if there is no contributor.
     */
	public List<String> getCoverageMap(boolean force) throws TeamRepositoryException {
		// The contributor survives clear, so a cleared context still delegates to it.
		if (coverageMapContributor != null)
			return coverageMapContributor.getCoverageMap(force);
		return null;
  }

    public static void setServletContext(ServletContext sc) {
        // Shared by all threads; the field is volatile so a value set by one thread is seen by the
        // others.
        servletContext = sc;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }

    private static volatile ServletContext servletContext;

    /**
     * True until a marking setter runs; executingInMethod returns its negation.
     */
    private boolean pristine;
    private boolean impersonatingUser;
    private boolean functionalUser=false;
    private UUID contributor;
    private UUID contributorRecord;
    private UUID[] contributorIdentities;
    private UUID originalContributor;
    private UUID originalContributorRecord;
    private UUID[] originalContributorIdentities;
    private HttpServlet httpServlet;
    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;
    private String servletUriQueryString;
    private InputStream inputStream;
    private OutputStream outputStream;
    private String method;
    private String contentEncoding;
    private ITeamService teamService;
    private String uri;
    private String userid;
    private String repoURL;
    private String requestRepositoryURL;
    private String localServerURL;
    private String requestedConfigurationContextUri=null;
    private IConfiguration configuration;
    private IConfiguration subconfiguration;
	private Scenario scenario=null;
	/**
	 * Exception captured where the request was last set, only when request-origin logging is
	 * enabled; checkForStaleRequest logs its stack trace.
	 */
	private Exception origin;
	private ITeamServiceContextUserState userState = null;
	private ICoverageMapContributor coverageMapContributor = null;
    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property equals
     * "true", ignoring case.
     */
    private final static boolean isRequestOriginLoggingEnabled = Boolean.getBoolean("com.ibm.team.repository.service.internal.TeamServiceContext.logRequestOrigin");

    private final static LogUtil _logger = new LogUtil(TeamServiceContext.class);

    /**
     * Maps each header name to its distinct values; it stays null until the first
     * addResponseHeader or setResponseHeaders.
     */
    private Map<String, Set<String>> responseHeaderMap;
	
    /**
     * Instances come only from getCurrent and duplicateContext, and both start from a cleared
     * state.
     */
    private TeamServiceContext() {
         clear();
    }

    /**
     * Empties the contents of this request context.
     */
    public void clear() {
        // Note that repoURL, requestRepositoryURL, localServerURL and coverageMapContributor are
        // not reset here.
        pristine=true;
        impersonatingUser = false;
        functionalUser = false;
        contributor=null;
        contributorRecord = null;
        contributorIdentities = null;
        originalContributor = null;
        originalContributorRecord = null;
        originalContributorIdentities = null;
        httpServlet = null;
        httpServletRequest=null;
        httpServletResponse = null;
        servletUriQueryString = null;
        inputStream=null;
        outputStream=null;
        method=null;
        contentEncoding = null;
        teamService=null;
        uri=null;
        userid=null;
        responseHeaderMap=null;
        locales = null;
        requestedConfigurationContextUri = null;
        configuration = null;
        subconfiguration = null;
        origin = null;
        userState = null;
        // Cleared so that a reused context cannot report the host of an earlier background copy.
        requestLocalHostName = null;
        scenario = null;
    }
    
    /**
     * Builds a background user state only when both a userid and a request are present. Otherwise
     * the user state copied from the current context is kept.
     */
    private void prepareForBackground()  {
    	if (userid!=null && httpServletRequest!=null) {
    		String sourceUriContext = sourceUriContext(this.httpServletRequest);
			Enumeration<String> cookieHeaders = httpServletRequest.getHeaders("Cookie");
			List<String> cookies=null;
			// The cookie list stays null when the container returns no header enumeration.
			// Otherwise the headers are copied into a list because the request is dropped
			// afterwards.
			if (cookieHeaders != null) {
				// copy the cookie headers into a list
				cookies = new ArrayList<String>();
				while(cookieHeaders.hasMoreElements()) {
					cookies.add(cookieHeaders.nextElement());
				}
			}
			// Use the appropriate backgroundUserState (OIDC or OAuth1) for the current session
			if (AppModeUtil.isOidcEnabled()) {
				// The principal is passed only if it is an IJsaPrincipal; any other principal
				// results in null.
				IJsaPrincipal jsaPrincipal = null;
				if (httpServletRequest.getUserPrincipal() instanceof IJsaPrincipal) {
					jsaPrincipal = (IJsaPrincipal)httpServletRequest.getUserPrincipal();
				}
				userState = new OIDCTeamServiceContextUserState(jsaPrincipal, userid, cookies, sourceUriContext);
			} else {
				// Without OIDC, the OAuth1 access token is taken from the request and stored with
				// the userid, cookies and source URI context.
				OAuthAccessToken accessToken = OAuthHelper.getAccessTokenFromRequest(httpServletRequest);
				userState = new OAuth1TeamServiceContextUserState(userid, cookies, sourceUriContext, accessToken);
			}
		}
    }

	public static String sourceUriContext(HttpServletRequest request) {
        if (request==null) return null;
        URI uri=URI.create(request.getRequestURL().toString());
        return new StringBuilder(String.valueOf(uri.getScheme()))
          .append("://")
          .append(uri.getRawAuthority())
          .append(request.getContextPath())
          .append("/")
          .toString();
	}

	/**
	 * Private; only duplicateContext sets the user state from outside prepareForBackground.
	 */
	private void setUserState(ITeamServiceContextUserState userState) {
		this.userState = userState;
	}
	
	public ITeamServiceContextUserState getUserState() {
		return userState;
	}

    /**
     * @return true if the current thread is executing in a Team service method.
     * @see com.ibm.team.repository.common.transport.ITeamServiceContext#executingInMethod()
     */
    public boolean executingInMethod() {
        return !pristine;
    }

    /**
     * @return the teamservice or null
     */
    public ITeamService getTeamService() {
        return teamService;
    }
    
    public void setCoverageMapContributor(ICoverageMapContributor coverageMapContributor) {
    	this.coverageMapContributor = coverageMapContributor;
    }
    
    public ICoverageMapContributor getCoverageMapContributor() {
    	return coverageMapContributor;
    }

    /**
     * 
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setTeamService(ITeamService value) {
        // Marking non-pristine here and in the other setters is what makes executingInMethod true.
        pristine=false;
        teamService=value;
        return this;
    }
    
    /**
     * Private accessors used only by duplicateContext to carry the origin over.
     */
    private Exception getOrigin() {
		return origin;
	}
    
    private TeamServiceContext setOrigin(Exception value) {
		this.origin = value;
		return this;
	}

    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setMethod(String value) {
        pristine=false;
        method=value;
        return this;
    }

    
    /**
     * @return the headers
     */
    public Map<String, Set<String>> getResponseHeaders() {
        return responseHeaderMap;
    }

    /**
     * @param headers
     */

    public void setResponseHeaders(Map<String, Set<String>> headers) {
        pristine=false;
        responseHeaderMap=headers;
    }
    
    /**
     * Adds the given value to the values of the given response header.
     * @param name
     * @param value
     */
    public void addResponseHeader(String name, String value) {
    	// Headers with a null or empty name are ignored, and a null value is stored as "". Each
    	// value set removes duplicates, so adding ("X", "a") twice keeps one "a".
    	if (name == null || name.length() == 0) {
    		return;
    	}
    	if (value == null) {
    		value = "";
    	}
        pristine=false;
        
        // Create the map on demand
        if (responseHeaderMap == null) {
        	// Created only here; a map passed in through setResponseHeaders, for example by
        	// duplicateContext, is shared, so additions show up in both contexts.
        	responseHeaderMap = new HashMap<String, Set<String>>(7);
        }
        
        Set<String> values = responseHeaderMap.get(name);
        
        // Create the set on demand
        if (values == null) {
        	values = new HashSet<String>(7);
        	responseHeaderMap.put(name, values);
        }
        
        values.add(value);
    }

    /**
     * @return the contentEncoding
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setContentEncoding(String value) {
        pristine=false;
        contentEncoding=value;
        return this;
    }

    /**
     * @return the userid
     */
    public String getUserid() {
        return userid;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setUserid(String value) {
        pristine=false;
        userid=value;
        return this;
    }

    /**
     * @return the contributor
     */
    public UUID getContributorUUID() {
        // A missing contributor is replaced by the guest UUID and stored. This does not clear
        // pristine, so the default alone never makes the context look active.
        if (contributor==null) {
            contributor=Contributor.GUEST_UUID;
        }
        return contributor;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setContributorUUID(UUID value) {
        pristine=false;
        contributor=value;
        return this;
    }
    
    public UUID getContributorRecordUUID() {
        if (contributorRecord==null) {
            contributorRecord=ContributorRecord.GUEST_UUID;
        }
        return contributorRecord;
    }

    public TeamServiceContext setContributorRecordUUID(UUID value) {
        pristine=false;
        contributorRecord=value;
        return this;
    }
    
    /**
     * Returns the stored array itself, so changing its elements changes this context's identities.
     */
    public UUID[] getContributorIdentities() {
        if (contributorIdentities==null) {
            contributorIdentities=new UUID[]{Contributor.GUEST_UUID};
        }
        return contributorIdentities;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setContributorIdentities(UUID[] value) {
        pristine=false;
        contributorIdentities=value;
        return this;
    }

    public HttpServlet getHttpServlet() {
        return httpServlet;
    }

    /**
     * 
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setHttpServlet(HttpServlet value) {
        pristine=false;
        httpServlet=value;
        return this;
    }

    /**
     * @return the httpServletRequest
     */
    public HttpServletRequest getHttpServletRequest() {
        // When logging is enabled, every read probes the request for signs that it is stale.
        if (isRequestOriginLoggingEnabled) checkForStaleRequest();
        return httpServletRequest;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setHttpServletRequest(HttpServletRequest value) {
        // The origin trace is captured before the request is stored, so it points at the code that
        // set this request.
        if (isRequestOriginLoggingEnabled) logRequestOrigin();
        pristine=false;
        httpServletRequest=value;
        return this;
    }
    
    /**
     * Calls two request accessors. A NullPointerException from either is logged together with the
     * saved origin trace, and other exceptions pass through.
     */
    private void checkForStaleRequest () {
        if (httpServletRequest != null) {
            try {
                httpServletRequest.getLocales();
                httpServletRequest.getHeaderNames();
            }
            catch (NullPointerException e) {
                if (origin != null) _logger.getLog().error("Error accessing information on the request - logging request origin: " + origin.getMessage(), origin);
                else _logger.getLog().error("Error accessing information on the request - logging request origin: Origin of httpServletRequest is null");
            }
        }
    }
    
    private void logRequestOrigin() {
        try {
            // Throwing and catching is how the stack trace of the caller of setHttpServletRequest
            // is captured into origin.
            throw new Exception("Origin of httpServletRequest");
        }
        catch (Exception e) {
            origin = e;
        }
    }

    /**
     * @return the httpServletResponse
     */
    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setHttpServletResponse(HttpServletResponse value) {
        pristine=false;
        httpServletResponse=value;
        return this;
    }

    /**
     * @return the servletUriQueryString
     */
    public String getServletUriQueryString() {
        return servletUriQueryString;
    }

    /**
     * @param parmString
     *            The servletUriQueryString to set.
     */
    public TeamServiceContext setServletUriQueryString(String parmString) {
        pristine=false;
        servletUriQueryString=parmString;
        return this;
    }

    public String getRepositoryURL() {
        return repoURL;
    }
    
    /**
     * Does not clear pristine. A null argument leaves firstRepoURL unset, so a later call can
     * still record it; the first non-null value wakes every waiter once.
     */
    public TeamServiceContext setRepositoryURL(String repoURL) {
        this.repoURL = repoURL;
        synchronized(firstRepoURLLock) {
            if (firstRepoURL == null) {
                firstRepoURL = repoURL;
                firstRepoURLLock.notifyAll();
            }
        }
        return this;
    }
    
    public String getRequestRepositoryURL() {
        return requestRepositoryURL;
    }
    
    /**
     * Same first-value rule as setRepositoryURL, applied to the request URL and its own lock.
     */
    public TeamServiceContext setRequestRepositoryURL(String requestURL) {
        this.requestRepositoryURL = requestURL;
        synchronized(firstRequestURLLock) {
            if (firstRequestURL == null) {
                firstRequestURL = requestURL;
                firstRequestURLLock.notifyAll();
            }
        }
        return this;
    }
    
    public String getLocalServerURL() {
		return localServerURL;
	}
    /**
     * Like the repository URL setters, this does not clear pristine and is not reset by clear.
     */
    public TeamServiceContext setLocalServerURL(String url) {
        localServerURL = url;
        return this;
    }

    /**
     * @return the inputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setInputStream(InputStream value) {
        pristine=false;
        inputStream=value;
        return this;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public TeamServiceContext setOuputStream(OutputStream value) {
        pristine=false;
        outputStream=value;
        return this;
    }

    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * @param value
     * @return Reference to this context.
     */
    public TeamServiceContext setUri(String value) {
        pristine=false;
        uri=value;
        return this;
    }

    /**
     * Checked in order: an active request decides by its role check or by having a remote user.
     * Without a request, any userid other than "GUEST" passes every role. A guest or null userid
     * passes only "JazzGuests". A background copy with userid "bob" and no request therefore gets
     * true for any role.
     */
    public boolean isUserInRole(String roleName) {
        HttpServletRequest request = getHttpServletRequest();
        
        if (request != null && request.isUserInRole(roleName)) {
            return true;
        } else if (request != null && request.getRemoteUser() != null) {
            // the request has an authenticated user who lacks the role
            return false;
        } else if (userid != null && !"GUEST".equals(userid)) {
            // some authenticated user is executing on a server thread
            return true;
        } else if ("JazzGuests".equals(roleName)) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * The original identity accessors do not clear pristine; pushImpersonation fills these fields
	 * with the identity that was active before the push.
	 */
	public UUID getOriginalContributorUUID() {
		return originalContributor;
	}

	public TeamServiceContext setOrginalContributorUUID(UUID originalContributor) {
		this.originalContributor = originalContributor;
		return this;
	}

	public UUID getOriginalContributorRecordUUID() {
		return originalContributorRecord;
	}

	public TeamServiceContext setOriginalContributorRecordUUID(UUID originalContributorRecord) {
		this.originalContributorRecord = originalContributorRecord;
		return this;
	}

	public UUID[] getOriginalContributorIdentities() {
		return originalContributorIdentities;
	}

	public TeamServiceContext setOriginalContributorIdentities(UUID[] originalContributorIdentities) {
		this.originalContributorIdentities = originalContributorIdentities;
		return this;
	}

	public final boolean isImpersonatingUser() {
		return impersonatingUser;
	}

	public void setImpersonatingUser(boolean value) {
		pristine = false;
		impersonatingUser = value;
	}

	public final boolean isAuthenticatedAsFunctionalUser() {
		return functionalUser;
	}

	public void setFunctionalUser(boolean value) {
		pristine = false;
		functionalUser = value;
	}

	private List<Locale> locales;

	/**
	 * A null enumeration leaves the existing list in place; otherwise the enumeration is used up
	 * and copied into a new list.
	 */
	public void setLocales(Enumeration<Locale> localeEnum) {
		if (localeEnum != null) {
			locales = Collections.list(localeEnum);
		}
	}

	public Enumeration<Locale> getLocales() {
		if (locales == null) {
			return null;
		}
		// A new enumeration is made on each call, so the locales can be read any number of times;
		// duplicateContext relies on this to give its copy its own list.
		return new IteratorEnumeration<Locale>(locales.iterator());
	}

	/**
	 * Treats a context without a team service, implementation or response, and REST or content
	 * services, as connected. Otherwise it writes one space to the response and flushes, and an
	 * IOException from that write means the client is gone.
	 */
	public boolean isClientConnected() {
		if (teamService==null)
			return true;
		Object impl = teamService.getImplementation();
		if (impl==null)
			return true;
		if (impl instanceof ITeamRestService)
			return true;
		if (impl instanceof ITeamContentService)
			return true;
		OutputStream oStream = null;
		Writer writer = null;
		HttpServletResponse hsr = getHttpServletResponse();
		if (hsr==null)
			return true;
		try {
			try { // try and use the output stream
				// The servlet API throws IllegalStateException from getOutputStream once getWriter
				// has been used, so the writer is tried next.
				oStream = hsr.getOutputStream();
			} catch (IllegalStateException e) {
				//... then try and use the writer
				writer = hsr.getWriter();
			}
			if (oStream != null) {
				oStream.flush();
				oStream.write(' ');
				oStream.flush();
			} else {
				writer.flush();
				writer.write(' ');
				writer.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getRequestedConfigurationContextUri() {
		return requestedConfigurationContextUri;
	}

	/**
	 * Unlike most setters here, this does not clear pristine.
	 */
	public void setRequestedConfigurationContextUri(String uri) {
		requestedConfigurationContextUri = uri;
	}

	public IConfiguration getConfiguration() {
		return configuration;
	}

	public TeamServiceContext setConfiguration(IConfiguration c) {
		pristine=false;
		configuration = c;
		return this;
	}

	/**
	 * @return the configuration of the component the request named in its component configuration
	 *         context header, or null
	 */
	public IConfiguration getSubconfiguration() {
		return subconfiguration;
	}

	public TeamServiceContext setSubconfiguration(IConfiguration c) {
		pristine=false;
		subconfiguration = c;
		return this;
	}
	
	/**
	 * The scenario is built from the request; a context that never gets one returns null from
	 * getScenario.
	 */
	public void setScenario(HttpServletRequest request) {
		this.scenario = new Scenario(request);
	}

    @Override
    public Scenario getScenario() {
        return scenario;
    }
    
    private String requestLocalHostName;

    /**
     * A live request takes precedence, and the host name saved by duplicateContextForBackground is
     * used once the request has been dropped.
     */
    public String getRequestLocalHostName() {
        if (httpServletRequest != null)
            return httpServletRequest.getLocalName();
        return requestLocalHostName;
    }

	public void setScenario(IAsynchronousTask task) {
		// The scenario gets a fresh random UUID string and the name componentId.taskId; component
		// "c" and task "t" give "c.t".
		this.scenario = new Scenario(java.util.UUID.randomUUID().toString(), task.getComponentId() + "." + task.getTaskId());
	}
	
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}
	
    public final static String HTTP_SESSION_KEY_USERID="com.ibm.team.repository.common.services_Session_Userid";

}
