package com.ibm.team.repository.service.internal.auth;

import com.ibm.team.jfs.app.AppModeUtil;

import com.ibm.team.repository.common.AllowAnonymousAccess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceProviderRegistry;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.identity.DelegatedHttpRequest;
import com.ibm.team.repository.service.internal.identity.UserIdentity;
import com.ibm.team.repository.service.internal.identity.UserIdentityHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers that turn a servlet request into a service name, and decide authentication,
 * identity assertion and guest access for it.
 */
public class TeamServletUtil {

    public static final String PATH_TEAM = "team/"; //$NON-NLS-1$
    public static final String PATH_SECURE = "secure/"; //$NON-NLS-1$
    public static final String PATH_PUBLIC = "public/"; //$NON-NLS-1$
    public static final String SERVICE_SEGMENT = "service"; //$NON-NLS-1$
    public static final Pattern PATTERN_SLASH = Pattern.compile("/"); //$NON-NLS-1$
    private static final String EMPTY_STRING = new String();
    private static final Log _logger = LogFactory.getLog(TeamServletUtil.class);

    /**
     * Returns the request path relative to its endpoint. For servlet path "/team" and path info
     * "/service/a.IFoo/x" the result is "service/a.IFoo/x". A null servlet path or path info
     * counts as empty.
     */
    public static String getCleanPath(HttpServletRequest req) {
        StringBuffer buffer = new StringBuffer(75);
        String servletPath = req.getServletPath();
        String pathInfo = req.getPathInfo();
        if (servletPath == null) {
            servletPath = EMPTY_STRING;
        }
        if (pathInfo == null) {
            pathInfo = EMPTY_STRING;
        }
        buffer.append(servletPath).append(pathInfo);

        // chop off leading slash if present
        if (buffer.length() > 0) {
            // The first character is dropped whatever it is. A non-empty servlet path or path info
            // starts with a slash, so this is normally that slash.
            buffer.deleteCharAt(0);
        }
        // Only one endpoint prefix is removed, and they are tested in this order, so
        // "team/secure/x" becomes "secure/x".
        if (buffer.indexOf(PATH_TEAM) == 0) {
            buffer.delete(0, PATH_TEAM.length());
        } else if (buffer.indexOf(PATH_SECURE) == 0) {
            buffer.delete(0, PATH_SECURE.length());
        } else if (buffer.indexOf(PATH_PUBLIC) == 0) {
            buffer.delete(0, PATH_PUBLIC.length());
        } else if (buffer.indexOf("oauth/") == 0) { //$NON-NLS-1$
            buffer.delete(0, "oauth/".length()); //$NON-NLS-1$
        }
        return buffer.toString();
    }

    /**
     * Attempts to determine the name of the service being called on the
     * specified request.
     *
     * @param req
     *            the HTTP request
     * @return the name of the service being called if determinable, either
     *         from a /service call or from a registered service alias;
     *         <code>null</code> otherwise
     */
    public static String getServiceName(HttpServletRequest req) {
        String uri = getCleanPath(req);
        // The limit of 3 keeps any further slashes in the last part: "service/a.IFoo/x/y" splits
        // into "service", "a.IFoo" and "x/y". Splitting an empty path still gives one empty part.
        String[] uriParts = PATTERN_SLASH.split(uri, /* limit */3);
        if (uriParts.length > 0 && //
                uriParts[0].equals(SERVICE_SEGMENT)) {
            if (uriParts.length > 1) {
                return uriParts[1];
            }
            // A bare "service" path yields an empty name, not null, so callers test for both.
            return EMPTY_STRING;
        }
        if (uriParts.length > 0) {
            String uriAlias = uriParts[0];

            // Any other first segment is tried as a service alias. An empty registered version
            // means no service is served under that alias.
            String serviceVersion = ComponentRegistry.INSTANCE.getServiceVersion(uriAlias);
            if (TeamServletUtil.EMPTY_STRING.equals(serviceVersion)) {
                return null;
            }
            String serviceName = ServiceProviderRegistry.INSTANCE.getServiceNameForAlias(uriAlias);
            if (serviceName == null) {
                return null;
            }
            return serviceName;
        }

        return null;
    }

    /**
     * Returns whether we should attempt authentication for the specified
     * service. Authentication is attempted if it is required for the service,
     * or if anonymous access is allowed but optional authentication is
     * desired.
     *
     * @param req
     *            the HTTP request
     * @return whether authentication should be attempted for this service
     */
    public static boolean shouldAttemptAuthentication(HttpServletRequest req) {
        // Required authentication wins. Otherwise an attempt is made only when the service's
        // annotation asks for optional authentication.
        if (requiresAuthentication(req)) {
            return true;
        }
        String service = getServiceName(req);
        OsgiServicesManager osgiService = OsgiServicesManager.INSTANCE;
        try {
            Class<?> serviceClass = osgiService.getClassForInterface(service);
            AllowAnonymousAccess requiresAuth = serviceClass.getAnnotation(AllowAnonymousAccess.class);
            // without the annotation there is no request for optional authentication
            if (requiresAuth == null) {
                return false;
            }
            return requiresAuth.attemptOptionalAuthentication();
        } catch (TeamServiceRegistryException e) {
            // if the service cannot be determined no authentication is attempted
            return false;
        }
    }

    /**
     * @param req
     *            the HTTP request
     * @return whether the service requires that anonymous users be
     *         authenticated
     */
    public static boolean requiresAuthentication(HttpServletRequest req) {
        String service = getServiceName(req);
        OsgiServicesManager osgiService = OsgiServicesManager.INSTANCE;
        try {
            Class<?> serviceClass = osgiService.getClassForInterface(service);
            // Check if the service class defines its allow anonymous access
            AllowAnonymousAccess allowAnonymousAccess = serviceClass.getAnnotation(AllowAnonymousAccess.class);
            // if this service is annotated then we can stop here
            // otherwise continue with a lookup in the servlet configuration
            if (allowAnonymousAccess != null) {
                // Any AllowAnonymousAccess annotation lifts the requirement, whatever its
                // attributes. The servlet configuration is consulted only for unannotated or
                // undeterminable services.
                return false;
            }
        } catch (TeamServiceRegistryException e) {
            // if cannot determine the service we will continue with a lookup
            // in the servlet configuration
        }
        // Check if the servlet config service allows anonymous access to the
        // specified url
        String requestPath = getCleanPath(req);
        // The configuration is looked up by the cleaned path, so the same rule applies under every
        // endpoint prefix.
        boolean allowAnonymous = getServletConfigurationService().isAnonymousAccessAllowed(requestPath);
        if (allowAnonymous) {
            return false;
        }
        return true;
    }

    /**
     * Attempts to perform Identity Assertion on this request. This requires
     * that IA is configured, lots of other conditions have to be met as well.
     * If the IA can be performed then a new HttpServletRequest object is
     * returned that has been setup to represent that user. If the request
     * cannot be used for IA, then <code>null</code> is returned.
     *
     * @param request
     *            the request that is to be used for IA
     * @param authType
     *            the auth type object that defines this request. If this
     *            request was not already authenticated then it can be anything
     *            but null. If it was authenticated then it should represent its
     *            needs.
     * @param contributorService
     *            the contributor service
     * @return A new HttpServletRequest object to use for this request
     * @throws ServletException
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static HttpServletRequest handleIdentityAssertion(HttpServletRequest request,
            UserIdentityHelper.AuthType authType, IInternalContributorService contributorService)
            throws ServletException, UnsupportedEncodingException, IOException {
        // Is this even a location where IA could work?
        if (!isIdentityAssertionPossible(request, authType)) {
            return null;
        }

        // Security: This is the single source of who we are expecting to be
        // making this request. We need to be *very* sure that it cannot have
        // been provided by something else.
        String userId = request.getHeader("X-com-ibm-team-userid"); //$NON-NLS-1$
        if (userId != null) {
            // The header value is URL-encoded UTF-8. Decoding turns "%40" into "@" and "+" into a
            // space.
            userId = URLDecoder.decode(userId, "UTF-8"); //$NON-NLS-1$
            try {
                Set<String> groups = new HashSet<String>();
                UUID itemId = contributorService.fetchContributorItemIdByUserId(userId);
                // if item id is null, the contributor does not exist so no
                // need to get groups.
                if (itemId != null) {
                    // A known contributor gets every group. An unknown user id still gets an
                    // identity, but with an empty group set.
                    for (String groupId : IPermissionService.ALL_GROUPS) {
                        groups.add(groupId);
                    }
                }
                UserIdentity identity = new UserIdentity(userId, groups);
                return new DelegatedHttpRequest(request, identity);
            } catch (TeamRepositoryException e) {
                // To help ensure security, if we have trouble looking up the
                // user info then don't allow this identity assertion.
                _logger.warn("Identity assertion is turned on but the database cannot be contacted " + //$NON-NLS-1$
                        "to look up requested user info", e); //$NON-NLS-1$
            }
        }
        // A missing header or a failed contributor lookup both leave the request without an
        // asserted identity.
        return null;
    }

    /**
     * @return whether identity assertion is allowed at all.
     */
    public static boolean isIdentityAssertionConfigured() {
        IServletConfigurationService config = getServletConfigurationService();
        return config.isIdentityAssertionAllowed();
    }

    /**
     * @return whether self registration is allowed
     */
    public static boolean isSelfRegistrationEnabled() {
        IServletConfigurationService config = getServletConfigurationService();
        return config.isSelfRegistrationEnabled();
    }

    /**
     * Determine whether the incoming request can be used for identity
     * assertion. This requires that IA is configured, that the request is not
     * on a secure path, and that the request's auth type is unsecure.
     *
     * @param httpRequest
     *            The original request
     * @param authType
     *            The auth type associated with authentication on this request.
     * @return whether IA can be successfully performed on this incoming request
     */
    public static boolean isIdentityAssertionPossible(HttpServletRequest httpRequest,
            UserIdentityHelper.AuthType authType) {
        // Is this even a location where IA could work?
        String path = httpRequest.getPathInfo();
        // Only the path info is checked here, unlike getCleanPath, which also reads the servlet
        // path.
        if (path == null) {
            path = ""; //$NON-NLS-1$
        }
        boolean isSecurePath = path.startsWith("/secure/"); //$NON-NLS-1$

        // IA is only possible outside the secure endpoint and only for
        // requests whose auth type is unsecure.
        boolean assertionConfigured = isIdentityAssertionConfigured();
        if (!isSecurePath && assertionConfigured) {
            // authType is dereferenced only once the path is not secure and assertion is
            // configured. On the other paths the answer is false without touching it.
            if (UserIdentityHelper.AuthType.Type.Unsecure.equals(authType.getType())) {
                return true;
            }
        }
        return false;
    }

    /** The user id guest requests act as. */
    public static final String GUEST_USER_ID = "guest"; //$NON-NLS-1$

    /** The group guest requests are in. */
    public static final String GUEST_GROUP = "JazzGuests"; //$NON-NLS-1$

    /**
     * Whether the request is for nothing this servlet serves: in an application running in
     * transition mode (which serves its own services beside the team services), a request for a
     * team service whose interface is not an internal one (its package has no "internal" segment).
     */
    public static boolean rejectNonInternalServiceRequest(HttpServletRequest req) {
        if (!AppModeUtil.isTransitionModeApplication()) {
            return false;
        }
        String service = getServiceName(req);
        // A request whose service cannot be named is never rejected here.
        if (service == null || service.length() == 0) {
            return false;
        }
        // The match needs a dot on both sides, so "internal" as the first or last segment of the
        // name does not count.
        return !service.contains(".internal."); //$NON-NLS-1$
    }

    /**
     * Whether the contributor of the request has to be looked up before its service is called: not
     * for a service that allows anonymous access without fetching the contributor.
     */
    public static boolean shouldFetchContributor(HttpServletRequest req) {
        String service = getServiceName(req);
        // When the service name or the service manager is unavailable, the contributor is fetched.
        if (service == null || service.length() == 0 || OsgiServicesManager.INSTANCE == null) {
            return true;
        }
        try {
            AllowAnonymousAccess allowAnonymousAccess = OsgiServicesManager.INSTANCE.getClassForInterface(service).getAnnotation(AllowAnonymousAccess.class);
            // For an annotated service, the annotation's fetchContributor setting decides.
            return allowAnonymousAccess == null || allowAnonymousAccess.fetchContributor();
        } catch (TeamServiceRegistryException e) {
            return true;
        }
    }

    /**
     * @return whether unauthenticated browser requests are served as the guest user
     */
    public static boolean isGuestAccessEnabled() {
        IServletConfigurationService config = getServletConfigurationService();
        // A missing configuration service means guest access is off.
        return config != null && config.isGuestAccessEnabled();
    }

    /**
     * @return the request acting as the guest user (in the guest group), or null when guest access
     *         is not enabled
     */
    public static HttpServletRequest handleGuestUserAuthentication(HttpServletRequest request) {
        if (!isGuestAccessEnabled()) {
            return null;
        }
        Set<String> groups = new HashSet<String>();
        // Each call builds a new set holding only the guest group.
        groups.add(GUEST_GROUP);
        return new DelegatedHttpRequest(request, new UserIdentity(GUEST_USER_ID, groups));
    }

    private static IServletConfigurationService getServletConfigurationService() {
        IServletConfigurationService config;
        config = TeamServiceRegistry.INSTANCE.getService(IServletConfigurationService.class);
        return config;
    }

}
