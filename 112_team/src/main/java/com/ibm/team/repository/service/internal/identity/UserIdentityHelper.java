/*
 * Decides how the server authenticates and sends the matching challenge to a client, and reads the
 * authenticated user's identity. On first use, getAuthMethod probes the server's own identity URLs
 * over HTTP and classifies the response as Form, Basic or Unsecure. It caches that result in a
 * static field shared by all instances. forceAuthenticate then does one of two things: it
 * redirects to the identity URL with the original request path, or it answers 401 with a
 * WWW-Authenticate header. A loop-avoidance cookie makes clients that already sent credentials
 * alternate between those two answers. Probe clients share one connection manager held in an
 * AtomicReference, which shutdown releases.
 */
package com.ibm.team.repository.service.internal.identity;

import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.IComponentProperties;
import com.ibm.team.repository.provision.AuthHelper;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.util.HttpClientUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class UserIdentityHelper {

    /**
     * Result of one probe: the detected type plus the WWW-Authenticate value to send back. That
     * value is null when a 401 came without the header. secondaryMethod is set only on an Unsecure
     * primary result, and it holds the result from the secure identity URL.
     */
    public static class AuthType {
        public enum Type {
            Form, Basic, Unsecure
        }

        private final Type type;
        private final String authenticateHeaderValue;

        private AuthType secondaryMethod;

        private AuthType(Type type, String authenticateHeaderValue) {
            this.authenticateHeaderValue = authenticateHeaderValue;
            this.type = type;
        }

        /**
         * Form and Unsecure results carry a fixed default header value. forceAuthenticate reads
         * the header value only on its non-Form path.
         */
        private AuthType(Type type) {
            this(type, "Jazz");
        }

        public Type getType() {
            return type;
        }

        public String getAuthenticateHeaderValue() {
            return authenticateHeaderValue;
        }

        public void setSecondaryMethod(AuthType secondaryAuthMethod) {
            this.secondaryMethod = secondaryAuthMethod;
        }

        public AuthType getSecondaryMethod() {
            return secondaryMethod;
        }
    }

    /**
     * Created lazily by getTrustingHttpClient and cleared by shutdown; every probe client built in
     * between reuses it.
     */
    private AtomicReference<ThreadSafeClientConnManager> sharedConnectionManager = new AtomicReference<ThreadSafeClientConnManager>();

    private final static String FORM_AUTH_URL = "/auth/authrequired";
    private final static String HEADER_FORM_AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg";

    /**
     * Static, so the first successful detection serves every instance. It is read and written
     * under synchronized (this) in getAuthMethod.
     */
    private static AuthType cachedMethod;

    private AuthType determineAuthMethod(HttpServletRequest req) throws IOException, URISyntaxException {

        // Send a request to the "/authenticated/identity" URL and inspect the response:
        //      * Does the request return a 401
        //      * Is the form authentication header set
        // to recognize the authentication type

        AuthType primaryAuthMethod = determineAuthMethod(req, "/authenticated/identity");
        // Only an Unsecure result triggers the second probe, so that forceAuthenticate still knows
        // how to challenge for the secure URL.
        if (AuthType.Type.Unsecure.equals(primaryAuthMethod.getType())) {
            // if the authentication method for the standard URL is unsecure,
            // also probe the secure URL.
            AuthType secondaryAuthMethod = determineAuthMethod(req, "/secure/authenticated/identity");
            primaryAuthMethod.setSecondaryMethod(secondaryAuthMethod);
        }
        return primaryAuthMethod;
    }

    private URI buildURLBase(HttpServletRequest req, String url) throws URISyntaxException {
        return new URI(req.getScheme(), null, req.getLocalName(), req.getLocalPort(), req.getContextPath() + url, null, null);
    }

    private AuthType determineAuthMethod(HttpServletRequest req, String url) throws IOException, URISyntaxException {
        AuthType serverAuthMethod;
        DefaultHttpClient client = getTrustingHttpClient();
        URI credentialURL = buildURLBase(req, url);
        HttpGet formAuth = new HttpGet(credentialURL);
        HttpParams params = formAuth.getParams();
        // Redirects stay off so that a login page answering with a redirect shows up as a 3xx
        // status, which the last branch below maps to Form.
        HttpClientParams.setRedirecting(params, false);
        HttpResponse response = client.execute(formAuth);
        try {
            // Check the server to determine the authentication type, check the return code
            int rc = response.getStatusLine().getStatusCode();
            if (rc == HttpServletResponse.SC_UNAUTHORIZED) {
                String headerValue = null;

                // A 401 status may come with a www-authenticate header
                Header header = response.getFirstHeader("WWW-Authenticate");
                if (header != null) {
                    headerValue = header.getValue();
                }
                // headerValue stays null when the 401 has no WWW-Authenticate header;
                // forceAuthenticate then falls back to a Basic realm header.
                serverAuthMethod = new AuthType(AuthType.Type.Basic, headerValue);
            } else if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {

                // if the request was authorized, then we check a header that is set only set by form authentication
                if (response.getFirstHeader(HEADER_FORM_AUTH_MSG) != null) {
                    serverAuthMethod = new AuthType(AuthType.Type.Form);

                } else {
                    // if there is no auth header, then we're not using a secure type.
                    serverAuthMethod = new AuthType(AuthType.Type.Unsecure);
                }

            } else {
                // any other status: assume form authentication.
                serverAuthMethod = new AuthType(AuthType.Type.Form);
            }
            return serverAuthMethod;
        } finally {
            // Releases the response through HttpClientUtil on every path out of the try block,
            // whichever branch decided the type.
            HttpClientUtil.cleanupResponse(response);
        }
    }

    /**
     * Challenges the client for its credentials, as {@link #forceAuthenticate(HttpServletRequest, HttpServletResponse)};
     * the server's description (the container's server info) is logged with the challenge.
     */
    public void forceAuthenticate(HttpServletRequest request, HttpServletResponse response, String serverInfo) throws ServletException, IOException {
        // The logger is looked up on each call, and the debug message is built only when debug
        // logging is on.
        org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(UserIdentityHelper.class);
        if (log.isDebugEnabled()) {
            log.debug("Forcing authentication of " + request.getRequestURI() + " on " + serverInfo); //$NON-NLS-1$ //$NON-NLS-2$
        }
        forceAuthenticate(request, response);
    }

    public void forceAuthenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AuthType authMethod = getAuthMethod(request);
        // When the standard URL is Unsecure, the challenge follows the secure URL's result. If
        // that result is also Unsecure, it takes the 401 branch below, as Basic does.
        if (AuthType.Type.Unsecure.equals(authMethod.getType())) { // standard url is unsecure... use the method of the secure url
            authMethod = authMethod.getSecondaryMethod();
        }
        // Creates the session before the redirect or the 401 commits the response.
        request.getSession(true); // force session creation

        if (AuthType.Type.Form.equals(authMethod.getType())) {
            response.setHeader(HEADER_FORM_AUTH_MSG, "authrequired");
            redirectToAuthenticatedIdentity(request, response);
        } else {
            final boolean hasLoopAvoidanceCookie = Boolean.parseBoolean(findCookieValue(request, "X-com-ibm-team-foundation-auth-loop-avoidance"));
            // A missing cookie parses as false. Trace: a client sends an Authorization header
            // without the cookie, so it gets cookie true and a redirect to the identity URL. If it
            // comes back still unauthenticated, the cookie is now true, so it gets cookie false
            // and a 401 challenge, which restarts the cycle. A request without an Authorization
            // header always gets the challenge.
            if (request.getHeader("Authorization") != null && !hasLoopAvoidanceCookie) {
                Cookie cookie = createLoopAvoidanceCookie(Boolean.TRUE);
                response.addCookie(cookie);
                redirectToAuthenticatedIdentity(request, response);
            } else {
                Cookie cookie = createLoopAvoidanceCookie(Boolean.FALSE);
                response.addCookie(cookie);
                String headerValue;
                if (authMethod.getAuthenticateHeaderValue() != null) {
                    headerValue = authMethod.getAuthenticateHeaderValue();
                } else {
                    headerValue = "Basic realm=\"Jazz\"";
                }
                response.setHeader("WWW-Authenticate", headerValue);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
        }
    }

    private void redirectToAuthenticatedIdentity(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String redirectURL = buildRedirectURL(request); // compute redirect to be placed on the authenticated/identity url
        // A slash is appended when missing, so a repository URL base/ccm becomes
        // base/ccm/authenticated/identity?redirectPath=<encoded path>.
        String requestRepoURL = TeamServiceContext.getCurrent().getRequestRepositoryURL();
        if (!requestRepoURL.endsWith("/")) {
            requestRepoURL += '/';
        }

        sendRedirect(response, request, requestRepoURL + "authenticated/identity" + '?'
                + "redirectPath" + '=' + UriUtil.encode(redirectURL));
    }

    private void sendRedirect(HttpServletResponse response, HttpServletRequest request, String url) throws IOException {
        url = convertServerRelativePathToAbsolute(request, url);
        response.sendRedirect(url);
    }

    private String convertServerRelativePathToAbsolute(HttpServletRequest request, String url) {
        IComponentProperties repoProperties = RepositoryServiceProperties.INSTANCE;
        if (repoProperties.getBooleanProperty("com.ibm.team.repository.service.internal.manuallyProcessHostHeader")) {
            if (url != null && url.startsWith("/")) {
                String hostHeader = request.getHeader("Host");
                if (hostHeader != null) {
                    String scheme = request.getScheme();
                    // Reconstruct the URI, including the original scheme and authority
                    url = scheme + "://" + hostHeader + url;
                }
            }
        }
        return url;
    }

    /**
     * A failed detection is not cached, so the next call probes again. The cause is wrapped in a
     * ServletException that names the probed base URL.
     */
    public AuthType getAuthMethod(HttpServletRequest request) throws ServletException {
        synchronized (this) {
            if (cachedMethod == null) {
                try {
                    cachedMethod = determineAuthMethod(request);
                } catch (Exception e) {
                    String url = getStringURL(request);
                    throw new ServletException("Failed to determine authentication method.  The URL from the request is: " + url, e);
                }
            }
            return cachedMethod;
        }
    }

    private String getStringURL(HttpServletRequest request) {
        try {
            return buildURLBase(request, null).toString();
        } catch (URISyntaxException e) {
            // try to recover
            return String.format(Locale.ENGLISH, "%s://%s:%d%s", request.getScheme(), request.getLocalName(), request.getLocalPort(), request.getContextPath());
        }
    }

    /**
     * Determines the authenticated user identity.
     * 
     * @param request
     *            the request object
     */
    public static UserIdentity getUserIdentity(HttpServletRequest request) throws ServletException {

        // A request reaching the form-auth URL here means that path was not handled elsewhere, so
        // this fails fast instead of reporting an identity.
        if (FORM_AUTH_URL.equals(request.getPathInfo())) {
            throw new ServletException(MessageFormat.format("The AuthServlet is not processing the {0} requests. Something is wrong with your server configuration",
                    FORM_AUTH_URL));
        }

        // Sized at twice the group count, so adding every group never triggers a rehash under the
        // default load factor.
        final Set<String> userGroups = new HashSet<String>(IPermissionService.ALL_GROUPS.length * 2);

        // Collect every known group the user is in.
        for (String group : IPermissionService.ALL_GROUPS) {
            if (request.isUserInRole(group)) {
                userGroups.add(group);
            }
        }

        // For an unauthenticated request getRemoteUser returns null, and the identity carries
        // whatever roles the container reports.
        return new UserIdentity(request.getRemoteUser(), userGroups);
    }

    /**
     * Rebuilds the path the client asked for. For GET only, parameters are re-appended in the
     * parameter map's iteration order, with each value as its own encoded key=value pair. For
     * example, a=1,2 and b=3 on /ccm/x give /ccm/x?a=1&a=2&b=3. Other methods keep just the
     * request URI.
     */
    private String buildRedirectURL(HttpServletRequest request) throws ServletException {

        // build the redirect parameter
        final StringBuffer urlBuffer = new StringBuffer(200);
        urlBuffer.append(request.getRequestURI());

        if (request.getMethod().equalsIgnoreCase("GET")) { // keep qparms for GETs only
            final Object[] parms = request.getParameterMap().entrySet().toArray();
            if (parms.length > 0)
                urlBuffer.append('?');
            for (int parmIdx = 0; parmIdx < parms.length; parmIdx++) {
                @SuppressWarnings("unchecked")
                final Map.Entry<String, String[]> e = (Map.Entry<String, String[]>) parms[parmIdx];
                if (parmIdx > 0)
                    urlBuffer.append('&');
                for (int valIdx = 0; valIdx < e.getValue().length; valIdx++) {
                    final String value = e.getValue()[valIdx];
                    if (valIdx > 0)
                        urlBuffer.append('&');
                    urlBuffer.append(UriUtil.encode(e.getKey()));
                    urlBuffer.append('=');
                    urlBuffer.append(UriUtil.encode(value));
                }
            }
        }

        return urlBuffer.toString();
    }

    /**
     * Returns the first cookie with that name, or null when there are no cookies or none matches.
     */
    private String findCookieValue(HttpServletRequest request, String cookieName) {
        final Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (cookieName.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * Each call builds a new client over the shared manager. If two threads race, the one whose
     * compareAndSet fails adopts the winner's manager. If shutdown cleared the reference in
     * between, get returns null and the loop creates another manager.
     */
    private DefaultHttpClient getTrustingHttpClient() {
        HttpParams params = HttpClientUtil.createDefaultHttpParams();

        ThreadSafeClientConnManager connectionManager = sharedConnectionManager.get();
        while (connectionManager == null) {
            connectionManager = HttpClientUtil.createTrustingConnectionManager(params);

            // cas set: if another manager was set first, use that one instead; retry if it was shut down meanwhile.
            if (!sharedConnectionManager.compareAndSet(null, connectionManager)) {
                connectionManager = sharedConnectionManager.get();
            }
        }

        return new DefaultHttpClient(connectionManager, params);
    }

    public void shutdown() {
        // getAndSet(null) hands each manager to only one caller, so it is shut down once; the next
        // probe then creates a fresh one.
        ThreadSafeClientConnManager connManager = sharedConnectionManager.getAndSet(null);
        if (connManager != null) {
            connManager.shutdown();
        }
    }

    /**
     * The secure flag is added only when AuthHelper reports secure cookie mode.
     */
    private Cookie createLoopAvoidanceCookie(Boolean cookieValue) {
        Cookie cookie = new Cookie("X-com-ibm-team-foundation-auth-loop-avoidance", cookieValue.toString());
        if (AuthHelper.shouldUseSecureModeForCookies()) {
            cookie.setSecure(true);
        }
        return cookie;
    }

}
