package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.AbstractService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The configuration of the repository servlet, read from this service's configuration properties
 * (in teamserver.properties prefixed by the component id, e.g.
 * <code>com.ibm.team.repository.ws.allow.identity.assertion</code>). The names
 * <code>ws.allow.identity.assertion</code>, <code>servlet.sso_as</code>,
 * <code>servlet.sso_clientId</code>, <code>servlet.sso_clientSecret</code> and
 * <code>servlet.disable.csrfCheck.filter</code> are the ones the project's configuration tools and
 * tests use; the others are chosen here (no declaration of the service's properties exists in the
 * parts). A property that is not set takes the default given with its name.
 */
public class ServletConfigurationService extends AbstractService implements IServletConfigurationService {

    /** Log the exceptions of failed requests (default false). */
    static final String LOG_EXCEPTIONS = "servlet.logExceptions"; //$NON-NLS-1$
    /** Use the canonical (DNS) name of the host a request names (default false). */
    static final String USE_CANONICAL_HOST_NAME = "servlet.useCanonicalHostName"; //$NON-NLS-1$
    /** Compress answers for clients that accept gzip (default true). */
    static final String USE_GZIP = "servlet.gzip"; //$NON-NLS-1$
    /** Use the host name of the request, not the configured one, for federation partners (default false). */
    static final String USE_REQUEST_HOST_NAME = "servlet.useRequestHostName"; //$NON-NLS-1$
    /** Serve .../bulk requests through the batch request pipeline (default true). */
    static final String USE_BATCH_REQUEST_PIPELINE = "servlet.batchRequestPipeline"; //$NON-NLS-1$
    /** Allow trusted clients to assert the identity of the user they act for (default false). */
    static final String ALLOW_IDENTITY_ASSERTION = "ws.allow.identity.assertion"; //$NON-NLS-1$
    /** Allow the built-in ADMIN user to sign in (default true). */
    static final String ALLOW_ADMIN_ACCESS = "servlet.allowAdminAccess"; //$NON-NLS-1$
    /** The host name of the server's URLs; unset: the host the request names. */
    static final String HOST_NAME = "servlet.hostName"; //$NON-NLS-1$
    /**
     * Request paths served without authentication: a comma-separated list of paths, each matching
     * itself and the paths below it; '*' stands for any characters (default none).
     */
    static final String ANONYMOUS_ACCESS = "servlet.anonymousAccess"; //$NON-NLS-1$
    /** Users may register themselves (default false). */
    static final String SELF_REGISTRATION = "servlet.selfRegistration"; //$NON-NLS-1$
    /** Unauthenticated browser requests are served as the guest user (default false). */
    static final String GUEST_ACCESS = "servlet.guestAccess"; //$NON-NLS-1$
    /** This server authenticates on behalf of the authorization server (default false). */
    static final String DELEGATED_AUTHENTICATION = "servlet.delegatedAuthentication"; //$NON-NLS-1$
    /**
     * The service methods whose browser POSTs are not checked against cross-site request forgery:
     * comma-separated entries <code>service:method</code>, where service is the service interface's
     * qualified name and method the Java method (<code>service</code> for raw services); either part
     * may end in or consist of '*' (any characters). Blanks around the parts are ignored; an entry
     * with an empty part exempts nothing.
     */
    static final String CSRF_CHECK_EXEMPTIONS = "servlet.disable.csrfCheck.filter"; //$NON-NLS-1$
    /** The URL of the single sign-on (OIDC) authorization server; set, requests are authenticated through it. */
    static final String SSO_AUTH_SERVER_URL = "servlet.sso_as"; //$NON-NLS-1$
    /** This application's client id at the authorization server. */
    static final String SSO_CLIENT_ID = "servlet.sso_clientId"; //$NON-NLS-1$
    /** This application's client secret at the authorization server. */
    static final String SSO_CLIENT_SECRET = "servlet.sso_clientSecret"; //$NON-NLS-1$

    public boolean isLoggingExceptions() {
        return getBoolean(LOG_EXCEPTIONS, false);
    }

    public boolean useCanonicalHostName() {
        return getBoolean(USE_CANONICAL_HOST_NAME, false);
    }

    public boolean useGzipConfiguration() {
        return getBoolean(USE_GZIP, true);
    }

    public boolean useRequestHostName() {
        return getBoolean(USE_REQUEST_HOST_NAME, false);
    }

    public boolean useBatchRequestPipeline() {
        return getBoolean(USE_BATCH_REQUEST_PIPELINE, true);
    }

    public boolean isIdentityAssertionAllowed() {
        return getBoolean(ALLOW_IDENTITY_ASSERTION, false);
    }

    public boolean isAdminAccessAllowed() {
        return getBoolean(ALLOW_ADMIN_ACCESS, true);
    }

    public String getHostName() {
        return getString(HOST_NAME);
    }

    public boolean isAnonymousAccessAllowed(String requestPath) {
        // A null path is never served anonymously.
        if (requestPath == null) {
            return false;
        }
        // Slashes are stripped on both sides, so "/foo/" and "foo" compare alike.
        String path = stripSlashes(requestPath.trim());
        for (String entry : split(getString(ANONYMOUS_ACCESS))) {
            String allowed = stripSlashes(entry);
            // An entry of only slashes becomes empty and is skipped rather than matching the root.
            if (allowed.length() == 0) {
                continue;
            }
            // E.g. the entry "web/public" allows "web/public" and "web/public/x.js", but not
            // "web/publicity".
            if (matches(allowed, path) || matches(allowed + "/*", path)) { //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    public boolean isSelfRegistrationEnabled() {
        return getBoolean(SELF_REGISTRATION, false);
    }

    public boolean useDelegatedAuthentication() {
        return getBoolean(DELEGATED_AUTHENTICATION, false);
    }

    /**
     * Returns false only for an exempt service and method; everything else is checked.
     */
    public boolean shouldCheckForCSRF(Class<?> serviceClass, String methodName) {
        // A null class or method name is only matched by a pattern made of '*' alone.
        String serviceName = serviceClass == null ? "" : serviceClass.getName(); //$NON-NLS-1$
        String method = methodName == null ? "" : methodName; //$NON-NLS-1$
        for (String entry : split(getString(CSRF_CHECK_EXEMPTIONS))) {
            int colon = entry.indexOf(':');
            // An entry without ':' exempts nothing.
            if (colon < 0) {
                continue;
            }
            // Split at the first colon; any further colons belong to the method pattern.
            String servicePattern = entry.substring(0, colon).trim();
            String methodPattern = entry.substring(colon + 1).trim();
            if (servicePattern.length() == 0 || methodPattern.length() == 0) {
                continue;
            }
            // E.g. "a.b.IFoo*:get*" exempts getItems of a.b.IFooService.
            if (matches(servicePattern, serviceName) && matches(methodPattern, method)) {
                return false;
            }
        }
        return true;
    }

    public boolean isGuestAccessEnabled() {
        return getBoolean(GUEST_ACCESS, false);
    }

    public boolean isSsoAuthenticationActivated() {
        // SSO is on exactly when the URL is set; a blank value counts as unset.
        return getString(SSO_AUTH_SERVER_URL) != null;
    }

    public String getAuthServerUrl() {
        return getString(SSO_AUTH_SERVER_URL);
    }

    public Map<String, String> getOidcBaseParameters() {
        // Only set values go in, so a missing client secret leaves its key absent rather than
        // mapped to null.
        Map<String, String> parameters = new HashMap<String, String>();
        putIfSet(parameters, "client_id", getString(SSO_CLIENT_ID)); //$NON-NLS-1$
        putIfSet(parameters, "client_secret", getString(SSO_CLIENT_SECRET)); //$NON-NLS-1$
        putIfSet(parameters, "auth_url", getString(SSO_AUTH_SERVER_URL)); //$NON-NLS-1$
        // Callers get a read-only map built anew on each call.
        return Collections.unmodifiableMap(parameters);
    }

    private static void putIfSet(Map<String, String> parameters, String name, String value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    /**
     * @return the property's value, trimmed; null when it is not set or blank
     */
    private String getString(String propertyId) {
        Object value = getConfigurationProperty(propertyId);
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.length() == 0 ? null : text;
    }

    private boolean getBoolean(String propertyId, boolean defaultValue) {
        Object value = getConfigurationProperty(propertyId);
        // A property already typed Boolean is used as it is; otherwise its text is parsed.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        String text = getString(propertyId);
        // Any text other than "true" (any case) reads as false. E.g. "yes" gives false, even where
        // the default is true.
        return text == null ? defaultValue : Boolean.parseBoolean(text);
    }

    private static List<String> split(String list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List<String> entries = new ArrayList<String>();
        // Blank entries are dropped, e.g. "a,,b, " gives [a, b].
        for (String entry : list.split(",")) { //$NON-NLS-1$
            if (entry.trim().length() > 0) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    private static String stripSlashes(String path) {
        int start = 0;
        int end = path.length();
        // Strips every leading and trailing slash, e.g. "//a/b//" gives "a/b"; inner slashes stay.
        while (start < end && path.charAt(start) == '/') {
            start++;
        }
        while (end > start && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(start, end);
    }

    /**
     * @return whether the text matches the pattern, in which '*' stands for any characters
     */
    private static boolean matches(String pattern, String text) {
        StringBuilder regex = new StringBuilder();
        // Limit -1 keeps empty parts, so a leading or trailing '*' still adds ".*". E.g. "get*"
        // gives the quoted "get" followed by ".*".
        String[] parts = pattern.split("\\*", -1); //$NON-NLS-1$
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*"); //$NON-NLS-1$
            }
            // Quoting makes '.', '$' and the other regex characters match literally.
            regex.append(Pattern.quote(parts[i]));
        }
        // The whole text must match, not just a prefix.
        return Pattern.matches(regex.toString(), text);
    }
}
