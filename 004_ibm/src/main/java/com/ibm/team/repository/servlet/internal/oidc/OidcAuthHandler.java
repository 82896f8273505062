/*
 * Authenticates incoming servlet requests through an SDK authenticator obtained per servlet
 * context and, on success, passes the authenticated request to the wrapped handler. handleRequest
 * wraps each request in an SSOAuthenticateRunnable. Its run method stores the servlet context and
 * authenticator in shared volatile fields and registers a coverage-map contributor once. It then
 * publishes client parameters, a cached group-to-role mapping and cookie settings as context
 * attributes before authenticating and dispatching. shutdown, called from deactivate, destroys the
 * authenticator for the stored context and clears the contributor flag so the next run registers
 * it again.
 */
package com.ibm.team.repository.servlet.internal.oidc;

import com.ibm.team.integration.auth.sdk.AuthenticatorException;
import com.ibm.team.integration.auth.sdk.AuthenticatorFactory;
import com.ibm.team.integration.auth.sdk.IAuthenticator;
import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.repository.common.IExternalGroupToRoleMapping;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.MessageBundle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.AuthContext;
import com.ibm.team.repository.service.internal.IServletConfigurationService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.auth.TeamServletUtil;
import com.ibm.team.repository.service.internal.util.IRequestHandler;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.setup.ISetupStatusService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class OidcAuthHandler extends AbstractService implements IOidcAuthHandler {

    /**
     * The two configurations are identical except that the second sets
     * produceResponseOnAuthorizationChallenge to false; run picks this one when TeamServletUtil
     * says the request requires authentication.
     */
    private static final IAuthenticator.IAuthenticationConfiguration authenticatorConfig = new AuthenticatorFactory.AuthenticatorConfigurationBuilder()
            .protectWeb(true).protectBasic(true).protectBearer(true).permitImpersonation(true)
        .jsaServiceName("jsa").setupUserId("ADMIN").setupUserRoles(new String[] { "JazzAdmins" })
        .build();

    /**
     * Chosen for requests that do not require authentication, so a failed challenge does not
     * commit a response and run can return false.
     */
    private static final IAuthenticator.IAuthenticationConfiguration authenticatorConfigWithoutResponseCommit = new AuthenticatorFactory.AuthenticatorConfigurationBuilder()
            .protectWeb(true).protectBasic(true).protectBearer(true).permitImpersonation(true)
        .jsaServiceName("jsa").setupUserId("ADMIN").setupUserRoles(new String[] { "JazzAdmins" })
        .produceResponseOnAuthorizationChallenge(false)
        .build();

    /**
     * Written by each run on request threads and read by shutdown, hence volatile; each run
     * replaces it with the factory's authenticator for the current context.
     */
    private volatile IAuthenticator authenticator = null;
    /**
     * Double-checked flag guarding one-time registration of the coverage-map contributor; shutdown
     * resets it to false.
     */
    private volatile boolean coverageMapContributorSet = false;
    private Object coverageMapContributorLock = new Object();

    private volatile ServletContext context = null;

    public IAuthRequestHandlerRunnable handleRequest(HttpServletRequest request, 
                                                      HttpServletResponse response, 
                                                      IRequestHandler servletHandler)
            throws ServletException, IOException {
        return new SSOAuthenticateRunnable(request, response, servletHandler);
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        shutdown();
    }

    @Override
    protected void activate() {
        super.activate();
    }

    /**
     * Synchronized only against other shutdown calls; run does not take this lock.
     */
    public synchronized void shutdown() {
        if (this.context != null) {
            AuthenticatorFactory.destroy(this.context);
            this.authenticator = null;
        }
        coverageMapContributorSet = false;
    }

    private void setCoverageMapContributor() {
        if (!coverageMapContributorSet) {
            synchronized (coverageMapContributorLock) {
                // The flag is rechecked under the lock so two threads that both saw false register
                // only one contributor; nothing is registered while no authenticator exists yet.
                if (!coverageMapContributorSet && this.authenticator != null) {
                    coverageMapContributorSet = true;
                    // Captured in a local so the contributor keeps using this authenticator even
                    // after the field is replaced or nulled by shutdown.
                    final IAuthenticator _authenticator = this.authenticator;
                    TeamServiceContext.getCurrent().setCoverageMapContributor(new TeamServiceContext.ICoverageMapContributor() {
                        public List<String> getCoverageMap(boolean force) throws TeamRepositoryException {
                            try {
                                return _authenticator.getCoverageMap(force);
                            } catch (AuthenticatorException e) {
                                // AuthenticatorException is wrapped because the contributor
                                // interface only declares TeamRepositoryException.
                                throw new TeamRepositoryException(e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Created fresh for each request by handleRequest; it holds that request's objects and reads
     * and writes the outer instance's shared fields.
     */
    public class SSOAuthenticateRunnable implements IAuthRequestHandlerRunnable {

        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final IRequestHandler handler;

        public SSOAuthenticateRunnable(HttpServletRequest request, HttpServletResponse response,
                IRequestHandler servletHandler) {
            this.request = request;
            this.response = response;
            this.handler = servletHandler;
        }

        /**
         * Returns true when this runnable has produced the response, either by dispatching to the
         * handler or by writing an error or challenge. It returns false only when authentication
         * is not required and neither an authenticated request nor a reported error resulted.
         */
        public boolean run() throws IOException, ServletException {
            final boolean requiresAuthentication = TeamServletUtil.requiresAuthentication(request);
            context = TeamServiceContext.getServletContext();

            try {
                authenticator = AuthenticatorFactory.getAuthenticator(context);
                setCoverageMapContributor();
            } catch (AuthenticatorException e) {
                return handleAuthenticatorException(e, requiresAuthentication);
            }

            // With SSO off, setup-mode parameters replace the OIDC ones and any earlier mapping
            // attribute is removed, so a mapping from a previous SSO period does not linger on the
            // shared context.
            if (servletConfigService().isSsoAuthenticationActivated()) {
                context.setAttribute("client_parameters", servletConfigService().getOidcBaseParameters());
                try {
                    Map<String, String[]> mapping = getGroupToRoleMapping();
                    // A null mapping leaves any mapping attribute already on the context in place.
                    if (mapping != null) {
                        context.setAttribute("group_roles_mapping", mapping);
                    }
                } catch (TeamRepositoryException e) {
                    final String message = MESSAGES.getString("OidcAuthHandler.RoleMappingException");
                    LOG.errorMsg(message, e);
                    ServerHttpUtil.sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
                    // The 500 response has been written, so true signals that the response is
                    // already produced.
                    return true;
                }
            } else {
            context.setAttribute("client_parameters", SETUP_MODE_PARAMETERS);
                context.removeAttribute("group_roles_mapping");
            }

            if (OAuthHelper.shouldUseSecureModeForCookies()) {
                context.removeAttribute("disable_secure_cookies");
            } else {
                context.setAttribute("disable_secure_cookies", Boolean.TRUE);
            }

            Boolean oldValue = null;
            // Any Authorization header beginning with "bearer " turns off the CSRF check for the
            // duration of authentication and dispatch; the previous value is restored in the outer
            // finally.
            boolean disableCSRFDetection = isBearerAuthentication();
            if (disableCSRFDetection) {
                oldValue = SecurityHelper
                        .setCouldBeSCRFAttack(false); // request is authenticated by the bearer token therefore CSRF can't happen
            }
            try {
                HttpServletRequest authenticatedRequest = null;
                try {
                    authenticatedRequest = authenticator.authenticate(request, response,
                        requiresAuthentication ? authenticatorConfig : authenticatorConfigWithoutResponseCommit);
                } catch (AuthenticatorException e) {
                    return handleAuthenticatorException(e, requiresAuthentication);
                }

                if (authenticatedRequest != null) {
                    try {
                        IJsaPrincipal principal = (IJsaPrincipal) authenticatedRequest.getUserPrincipal();

                        AuthContext authContext = AuthContext.getCurrent();
                        authContext.setAppToken(principal.getAuthorizingClientId());

                        // Set functional user context from the principal
                        TeamServiceContext.getCurrent().setFunctionalUser(principal.isFunctionalUser());

                        handler.service(authenticatedRequest, response);
                    } finally {
                        // Clears the current auth context even when the handler throws.
                        AuthContext.setCurrent(null);
                    }
                    return true;
                }

                // When authentication is required, the authenticator has already produced the response.
                return requiresAuthentication;
            } finally {
                if (disableCSRFDetection) {
                    SecurityHelper.setCouldBeSCRFAttack(oldValue);
                }
            }
        }

        /**
         * An unreachable authorization server, signalled by error code _http_client_io_exception,
         * is logged with the configured server URL and reported whether or not authentication is
         * required. Any other error is reported only when authentication is required; otherwise
         * false is returned with nothing written.
         */
        private boolean handleAuthenticatorException(AuthenticatorException e, boolean requiresAuthentication) {

            String errorCode = e.getErrorCode();

            if (errorCode.equals("_http_client_io_exception")) {
                final String authUrl = servletConfigService().getAuthServerUrl();
                final String message = NLS.bind(MESSAGES.getString("OidcAuthHandler.UnableToReachAuthorizationServer"),
                        authUrl);
                LOG.errorMsg(message, e);
                e.serializeResponse(request, response);
                return true;
            }

            if (requiresAuthentication) {
                final String message = MESSAGES.getString("OidcAuthHandler.AuthenticatorException");
                LOG.errorMsg(message, e);
                e.serializeResponse(request, response);
                return true;
            }

            return false;
        }

        private Map<String, String[]> getGroupToRoleMapping() throws TeamRepositoryException {
            // The cached mapping is reused for ROLE_MAPPING_LIFETIME_MS: one built at time T is
            // returned unchanged until T + 300000 ms. Null results below are not cached, so their
            // lookups repeat on every call.
            if (groupToRoleMapping != null && System.currentTimeMillis() < groupToRoleMappingExpirationTime) {
                return groupToRoleMapping;
            }

            final IExternalUserRegistryService userRegistryService = externalUserRegistryService();
            if(userRegistryService == null) {
                return null;
            }

            // The setup status service is only checked for presence; its absence makes the method
            // return null.
            final ISetupStatusService setupStatusService = setupStatusService();
            if(setupStatusService == null) {
                return null;
            }

            LOG.debug("Determining the user registry type");
            final String registryType = userRegistryService.getExternalRegistryType();
            LOG.debug("User registry type is " + registryType);
            if (registryType == null) {
                return null;
            }

            // The comparison is case-insensitive via Locale.ROOT upper-casing, so "ldap" or "Scim"
            // match; other registry types get no mapping.
            if (!registryType.toUpperCase(Locale.ROOT).equals(LDAP_REGISTRY_TYPE)
                && !registryType.toUpperCase(Locale.ROOT).equals(SCIM_REGISTRY_TYPE)) {
                return null;
            }

            ExternalRegistryConfigurationDTO registryConfig = null;

            try {
                registryConfig = userRegistryService.fetchExternalRegistryConfiguration();
            } catch(TeamRepositoryException e) {
                // With no earlier mapping the failure propagates and run answers 500. With one,
                // the old mapping is kept and its expiry is pushed a full lifetime ahead, so the
                // registry is not asked again for five minutes.
                if (groupToRoleMapping == null) {
                    throw e;
                }
                LOG.warn(MESSAGES.getString("OidcAuthHandler.UsingOldRoleMapping"), e);
                groupToRoleMappingExpirationTime = System.currentTimeMillis() + ROLE_MAPPING_LIFETIME_MS;
                return groupToRoleMapping;
            }

            // When the configuration or its mapping list is null, the previous mapping is returned
            // as is, possibly expired or null, and the expiry is not updated.
            if (registryConfig != null) {
                final List<IExternalGroupToRoleMapping> registryMapping = registryConfig.getGroupToRoleMapping();
                if (registryMapping != null) {
                    final StringBuilder debugString = LOG.isDebugEnabled() ? new StringBuilder() : null;
                    final Map<String, String[]> sdkMapping = new HashMap<String, String[]>(registryMapping.size());
                    for (int i = 0; i < registryMapping.size(); ++i) {
                        IExternalGroupToRoleMapping entry = registryMapping.get(i);
                        String[] roles = new String[entry.getRoles().size()];
                        entry.getRoles().toArray(roles);
                        // If two entries share a group name, the later entry's roles replace the
                        // earlier ones.
                        sdkMapping.put(entry.getGroupName(), roles);
                        if (LOG.isDebugEnabled()) {
                            // Builds text like {admins:[JazzAdmins],users:[JazzUsers]}; an empty
                            // mapping list leaves the string empty.
                            debugString.append(i == 0 ? '{' : ',');
                            debugString.append(entry.getGroupName());
                            debugString.append(':');
                            debugString.append(Arrays.toString(roles));
                            if (i == registryMapping.size() - 1) {
                                debugString.append('}');
                            }
                        }
                    }
                    // Assigned only after the map is fully built, so readers of the volatile field
                    // never see a partly filled map.
                    groupToRoleMapping = sdkMapping;
                    groupToRoleMappingExpirationTime = System.currentTimeMillis() + ROLE_MAPPING_LIFETIME_MS;
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Using group-to-role mapping \"%s\" for %d ms", debugString,
                                ROLE_MAPPING_LIFETIME_MS));
                    }
                }
            }
            return groupToRoleMapping;
        }

        private boolean isBearerAuthentication() {
            Enumeration<String> headers = request.getHeaders("Authorization");
            while (headers.hasMoreElements()) {
                String header = headers.nextElement();
                // Lower-cased with Locale.ROOT so "Bearer " and "BEARER " also match; every
                // Authorization header is examined, not only the first.
                if (header.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
                    return true;
                }
            }
            return false;
        }
    }

    private IServletConfigurationService servletConfigService() {
        return (IServletConfigurationService) getService(IServletConfigurationService.class);
    }

    private ISetupStatusService setupStatusService() {
        return (ISetupStatusService) getService(ISetupStatusService.class.getName());
    }

    private IExternalUserRegistryService externalUserRegistryService() {
        return (IExternalUserRegistryService) getService(IExternalUserRegistryService.class.getName());
    }

    private volatile Map<String, String[]> groupToRoleMapping;
    private volatile long groupToRoleMappingExpirationTime;
    private static final long ROLE_MAPPING_LIFETIME_MS = 5 * 60 * 1000; // 5 mins

    private static final JazzLog LOG = JazzLog.getLog(OidcAuthHandler.class);

    private static final MessageBundle MESSAGES = MessageBundle.findBundle(OidcAuthHandler.class);
    
    private static final String LDAP_REGISTRY_TYPE = "LDAP";
    private static final String SCIM_REGISTRY_TYPE = "SCIM";
    
    /**
     * Published as client_parameters whenever SSO authentication is not activated.
     */
    private static final Map<String, String> SETUP_MODE_PARAMETERS = new HashMap<String, String>(3);

}
