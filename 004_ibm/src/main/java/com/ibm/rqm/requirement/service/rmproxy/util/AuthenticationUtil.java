/*
 * Discovers how a Jazz-style server wants clients to log in, performs form logins (user name and
 * password, or an OAuth token), and reads the signed-in user's role groups, all through an Apache
 * Commons HttpClient supplied by the caller. determineAuthMethod probes the j_security_check
 * endpoint to pick FORM or BASIC. formBasedAuthenticate, isAuthorized and getJazzPermissions post
 * credentials to that endpoint. getJazzPermissions then fetches the identity resource on the same
 * client, so that request carries whatever session state the login post left there, and hands the
 * body to getRolePermissionList, whose list feeds the isJazz* role checks. The login and
 * permission methods are static synchronized, so only one of them runs at a time across the class,
 * and every request is released in a finally block.
 */
package com.ibm.rqm.requirement.service.rmproxy.util;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rational.test.lm.logging.RlmTracer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

/**
 * Utility to determine authentication type, and perform authentication.
 */
@SuppressWarnings("deprecation")
public class AuthenticationUtil {

    /** Logger. */
    private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.requirement.service");

    /** Class. */
    private static final Class<AuthenticationUtil> CLAZZ = AuthenticationUtil.class;

    /**
     * Role group names that the isJazz* checks match by substring; JAZZ_ADMINS below is the same
     * value under a second name.
     */
    public static final String JAZZ_ADMIN = "JazzAdmins";
    public static final String X_NO_RETRY_HEADER =
            "X-com-ibm-team-repository.common.remoteaccess.noRetry";
    /**
     * Response header whose value reports the form-login outcome; it is compared with the
     * authrequired and authfailed values below.
     */
    public static final String FORM_AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";
    public static final String FORM_AUTH_REQUIRED_MSG = "authrequired";
    public static final String FORM_AUTH_FAILED_MSG = "authfailed";
    /**
     * Appended to a repository path that ends in a slash, so a path like /jts/ becomes
     * /jts/j_security_check.
     */
    public static final String FORM_AUTH_URI = "j_security_check";
    public static final String FORM_OAUTH_URI = "oauth-authorize";
    /**
     * Form field names for the user name and password posted to j_security_check.
     */
    public static final String FORM_AUTH_USER_FIELD = "j_username";
    public static final String FORM_AUTH_PASSWORD_FIELD = "j_password";
    public static final String FORM_LOGOUT_URI = "/auth/logout";

    /**
     * Matched anywhere in a Location value through a regex of the form ^.*<uri>.*$, so a redirect
     * to /auth/authfailed with a query string still counts.
     */
    public static final String FORM_AUTH_FAILED_URI = "/auth/authfailed";
    public static final String FORM_AUTH_REQUESTED_URI = "/auth/authrequired";
    /**
     * Appended to the slash-terminated base path in getJazzPermissions; the body of its reply is
     * parsed by getRolePermissionList.
     */
    private static final String FORM_IDENTITY_URI = "authenticated/identity";
    public static final String HTTP_CONTENT_TYPE = "Content-Type";
    /**
     * The two possible results of determineAuthMethod.
     */
    public static final String FORM_AUTH = "FORM";
    public static final String BASIC_AUTH = "BASIC";
    public static final String LOCATION = "Location";
    /**
     * Used as form parameter names in the OAuth post body, not as HTTP headers.
     */
    public static final String OAUTH_TOKEN_HEADER = "oauth_token";
    public static final String OAUTH_CALLBACK_HEADER = "oauth_callback";
    public static final String OAUTH_AUTHORIZE_HEADER = "authorize";
    public static final String JAZZ_GUESTS = "JazzGuests";
    public static final String JAZZ_DWADMINS = "JazzDWAdmins";
    public static final String JAZZ_USERS = "JazzUsers";
    public static final String JAZZ_PROJECTADMINS = "JazzProjectAdmins";
    public static final String JAZZ_ADMINS = JAZZ_ADMIN;
    public static final String SLASH = "/";

    /**
     * Determine if form authentication is required by looking at response headers.
     * 
     * @param method The method whose response headers are checked
     * @return boolean
     */
    @SuppressWarnings("deprecation")
    public static boolean formAuthRequested(HttpMethod method) {
        // if the auth required header or the location is /auth/authrequired, then this is a form
        // auth request
        final Header formAuthMsg =
                method.getResponseHeader(AuthenticationUtil.FORM_AUTH_HEADER);
        final Header locationHeader = method.getResponseHeader(AuthenticationUtil.LOCATION);
        // Either signal is enough: the message header equal to authrequired exactly
        // (case-sensitive), or a Location containing /auth/authrequired anywhere; a missing header
        // is skipped rather than dereferenced.
        if ( (formAuthMsg != null && formAuthMsg.getValue()
                .equals(AuthenticationUtil.FORM_AUTH_REQUIRED_MSG)) ||
                (locationHeader != null && locationHeader.getValue()
                        .matches("^.*" + AuthenticationUtil.FORM_AUTH_REQUESTED_URI + ".*$"))) {
            return true;
        }

        return false;
    }

    /**
     * Check is a user is authorized to create a project.
     * 
     * @param repoPath server repository path
     * @param httpClient client
     * @param storedCredentials credentials
     * @return boolean isAuthorized
     * @throws AuthenticationException if an error occurs
     */
    public static synchronized boolean isCreateProjectAuthorized(final String repoPath,
            final HttpClient httpClient, final UsernamePasswordCredentials storedCredentials)
            throws AuthenticationException {
        // Runs the whole login and identity round trip; a null result, as from a non-200 identity
        // reply, yields false instead of an exception.
        final List<String> jazzPermissions =
                getJazzPermissions(repoPath, httpClient, storedCredentials);
        // Membership in JazzAdmins or JazzProjectAdmins grants creation; JazzUsers alone does not.
        if (jazzPermissions != null &&
                (isJazzAdmins(jazzPermissions) || isJazzProjectAdmins(jazzPermissions))) {
            return true;
        }
        return false;
    }

    /**
     * Retrieve JazzPermissions.
     * 
     * @param repoPath - repository path
     * @param httpClient - client
     * @param storedCredentials - credentials
     * @return jazzPermissions
     * @throws AuthenticationException if an error occurs
     */
    public static synchronized List<String> getJazzPermissions(String repoPath,
            final HttpClient httpClient, final UsernamePasswordCredentials storedCredentials)
            throws AuthenticationException {
        // Stays null unless the identity request answers 200.
        List<String> jazzPermissions = null;
        GetMethod getMethod = null;

        // The repoPath should have a trailing slash. Only add it if necessary.
        String originalRepoPath = null;
        if (!repoPath.endsWith(AuthenticationUtil.SLASH)) {
            repoPath += AuthenticationUtil.SLASH;
        }
        // Saved before j_security_check is appended, so the identity URI and the error messages
        // are built from the base path.
        originalRepoPath = repoPath;

        try {
            int rc = 0;

            // The same GetMethod object is retargeted later for the identity request through
            // setURI; its first request goes to the base path.
            getMethod = new GetMethod(repoPath);
            getMethod.setRequestHeader(HTTP_CONTENT_TYPE, "text/json;charset=UTF-8");

            try {
                rc = httpClient.executeMethod(getMethod);
                repoPath += FORM_AUTH_URI;

                // Login post to base path plus j_security_check; a null credentials object or a
                // null field leaves that parameter out of the body.
                final PostMethod authMethod = new PostMethod(repoPath);
                authMethod.setRequestHeader(HTTP_CONTENT_TYPE,
                        "application/x-www-form-urlencoded;charset=UTF-8");
                if (storedCredentials != null) {
                    if (storedCredentials.getUserName() != null) {
                        authMethod.addParameter(FORM_AUTH_USER_FIELD, storedCredentials.getUserName());
                    }
                    if (storedCredentials.getPassword() != null) {
                        authMethod.addParameter(FORM_AUTH_PASSWORD_FIELD, storedCredentials.getPassword());
                    }
                }

                String authMsg = null;
                // The post is released as soon as its headers are read, before the identity
                // request goes out on the same client.
                try {
                    rc = httpClient.executeMethod(authMethod);
                    final Header authHeader =
                            authMethod.getResponseHeader(AuthenticationUtil.FORM_AUTH_HEADER);
                    final Header locationHeader = authMethod.getResponseHeader(AuthenticationUtil.LOCATION);
                    // The message header takes precedence: if both are present, its value is used
                    // even when Location points at /auth/authfailed.
                    if (authHeader != null) {
                        authMsg = authHeader.getValue();
                    } else if (locationHeader != null && locationHeader.getValue()
                            .matches("^.*" + AuthenticationUtil.FORM_AUTH_FAILED_URI + ".*$")) {
                        authMsg = FORM_AUTH_FAILED_MSG;
                    }
                } finally {
                    authMethod.releaseConnection();
                }

                // Any non-null message ends the method with AuthenticationException; only a post
                // with neither the header nor an authfailed redirect goes on to the identity
                // lookup.
                if (authMsg != null) {
                    // Getting authrequired back after posting credentials is reported as a server
                    // configuration error naming j_security_check.
                    if (authMsg.equals(FORM_AUTH_REQUIRED_MSG)) {
                        logger.error(CLAZZ, "getJazzPermissions", "RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { FORM_AUTH_URI });
                        throw new AuthenticationException(logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { FORM_AUTH_URI }));
                    } else if (authMsg.equals(FORM_AUTH_FAILED_MSG)) {
                        // log only the user name, never the password
                        final String userName =
                                storedCredentials != null ? storedCredentials.getUserName() : null;
                        // The log entry and the exception carry the base path, the client object
                        // and the user name; the password goes into neither.
                        logger.error(CLAZZ, "getJazzPermissions", "RRC_AUTHUTIL_INVALID_USER_PASS",
                                new Object[] { originalRepoPath, httpClient, userName });
                        throw new AuthenticationException(logger.getMessage("RRC_AUTHUTIL_INVALID_USER_PASS",
                                new Object[] { originalRepoPath, httpClient, userName }));
                    } else {
                        // Any other header value is reported together with both expected values
                        // and the one received.
                        throw new AuthenticationException(logger.getMessage("RRC_AUTHUTIL_UNEXPECTED_RESPONSE_1",
                                new Object[] { FORM_AUTH_REQUIRED_MSG, FORM_AUTH_FAILED_MSG, authMsg }));
                    }
                }

                // For example, a base path of /ccm/ gives /ccm/authenticated/identity.
                final String identityUri =
                        originalRepoPath + AuthenticationUtil.FORM_IDENTITY_URI;
                // The false flag tells URI that the string is not escaped yet.
                getMethod.setURI(new URI(identityUri, false));
                rc = httpClient.executeMethod(getMethod);

                // Only status 200 parses the body; any other status falls through to the null
                // return at the end.
                if (rc == 200) {
                    jazzPermissions = AuthenticationUtil.getRolePermissionList(getMethod
                            .getResponseBodyAsString());
                    return jazzPermissions;
                } // end if

            } catch (final ProtocolException pe) {
                // A ProtocolException from any of the three requests returns jazzPermissions,
                // which is still null on every path that reaches here.
                return jazzPermissions;
            }
        } catch (final Exception e) {
            // The class is compared exactly: an AuthenticationException thrown above is rethrown
            // unchanged, while any other exception, subclasses included, is wrapped as a server
            // configuration error carrying the original message.
            if (e.getClass().equals(AuthenticationException.class)) {
                throw (AuthenticationException) e;
            }
            String eMsg = e.getMessage();
            if (eMsg == null) {
                eMsg = "";
            }
            throw new AuthenticationException(
                    logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                            new Object[] { e.getMessage() }));
        } finally {
            // Releases the GET on every path, including the early returns inside the try.
            if (getMethod != null) {
                getMethod.releaseConnection();
            }
        }

        return null;
    }

    /**
     * Is authorized.
     * 
     * @param repoPath - server repository path
     * @param httpClient - client
     * @param storedCredentials - credentials
     * @return result - authorization status
     * @throws AuthenticationException if authentication failed
     */
    public static synchronized boolean isAuthorized(String repoPath, final HttpClient httpClient,
            final UsernamePasswordCredentials storedCredentials) throws AuthenticationException {
        // Stays false unless the post completes and none of the failure signals appear.
        boolean result = false;
        PostMethod postMethod = null;

        // The repoPath should have a trailing slash. Only add it if necessary.
        if (!repoPath.endsWith(AuthenticationUtil.SLASH)) {
            repoPath += AuthenticationUtil.SLASH;
        }
        // Posts straight to j_security_check, with no preliminary GET as in getJazzPermissions.
        repoPath += AuthenticationUtil.FORM_AUTH_URI;

        try {
            try {
                postMethod = new PostMethod(repoPath);
                postMethod.setRequestHeader(HTTP_CONTENT_TYPE,
                        "application/x-www-form-urlencoded;charset=UTF-8");
                // A null credentials object or a null field leaves that parameter out, so the post
                // may carry no credentials at all.
                if (storedCredentials != null) {
                    if (storedCredentials.getUserName() != null) {
                        postMethod.addParameter(AuthenticationUtil.FORM_AUTH_USER_FIELD,
                                storedCredentials.getUserName());
                    }
                    if (storedCredentials.getPassword() != null) {
                        postMethod.addParameter(AuthenticationUtil.FORM_AUTH_PASSWORD_FIELD,
                                storedCredentials.getPassword());
                    }
                }

                try {
                    httpClient.executeMethod(postMethod);
                } catch (final ProtocolException pe) {
                    // A ProtocolException counts as not authorized rather than as an error; the
                    // finally block still releases the post.
                    return false;
                }

                final Header authHeader = postMethod.getResponseHeader(AuthenticationUtil.FORM_AUTH_HEADER);
                final Header locationHeader = postMethod.getResponseHeader(AuthenticationUtil.LOCATION);

                // Any message header at all, whatever its value, means failure, and so does a
                // Location that formAuthRequested reads as authrequired or one containing
                // /auth/authfailed; for example, no header plus a Location ending in
                // /auth/authfailed gives false.
                if (authHeader == null && !formAuthRequested(postMethod) &&
                        (locationHeader == null || !locationHeader.getValue()
                                .matches("^.*" + AuthenticationUtil.FORM_AUTH_FAILED_URI + ".*$"))) {
                    result = true;
                }
            } catch (final Exception e) {
                if (e.getClass().equals(AuthenticationException.class)) {
                    throw (AuthenticationException) e;
                }
                String eMsg = e.getMessage();
                if (eMsg == null) {
                    eMsg = "";
                }
                // Other failures, such as an IOException from the post, surface as a server
                // configuration error with the original message.
                throw new AuthenticationException(
                        logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { e.getMessage() }));
            } // end try
        } finally {
            // Releases the post on every path, including the ProtocolException return.
            if (postMethod != null) {
                postMethod.releaseConnection();
            }
        }
        return result;
    }

    /**
     * Method that performs form based authentication.
     * 
     * @param repoPath - server repository path
     * @param httpClient - client
     * @param storedCredentials - credentials
     * @return redirectURI - authentication status redirectURI
     * 
     * @throws AuthenticationException, if authentication failed
     */
    public static synchronized String formBasedAuthenticate(String repoPath,
            final HttpClient httpClient, final UsernamePasswordCredentials storedCredentials)
            throws AuthenticationException {
        // Holds the Location of a 302 reply and is the return value.
        String redirectURI = null;

        // The repoPath should have a trailing slash. Only add it if necessary.
        if (!repoPath.endsWith(AuthenticationUtil.SLASH)) {
            repoPath += AuthenticationUtil.SLASH;
        }
        repoPath += AuthenticationUtil.FORM_AUTH_URI;

        final PostMethod postMethod = new PostMethod(repoPath);
        postMethod.setRequestHeader(HTTP_CONTENT_TYPE,
                "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            if (storedCredentials != null) {
                // The user name parameter is added whenever credentials exist; only the password
                // is checked for null here.
                postMethod.addParameter(AuthenticationUtil.FORM_AUTH_USER_FIELD,
                        storedCredentials.getUserName());
                if (storedCredentials.getPassword() != null) {
                    postMethod.addParameter(AuthenticationUtil.FORM_AUTH_PASSWORD_FIELD,
                            (storedCredentials.getPassword()));
                } // end if
            } // end if

            // log only the user name, never the password
            final String userName =
                    storedCredentials != null ? storedCredentials.getUserName() : null;

            try {
                final int rc = httpClient.executeMethod(postMethod);

                // The message header is checked before the status code: any value of it ends in an
                // exception, whatever the status.
                final Header authHeader = postMethod.getResponseHeader(AuthenticationUtil.FORM_AUTH_HEADER);
                if (authHeader != null) {
                    if (authHeader.getValue().equals(FORM_AUTH_REQUIRED_MSG)) {
                        logger.error(CLAZZ, "formBasedAuthenticate",
                                "RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { FORM_AUTH_URI });
                        // The thrown message gets no arguments, while the log entry names
                        // j_security_check.
                        throw new AuthenticationException(logger.getMessage(
                                "RRC_AUTHUTIL_SERVER_CONFIG_ERROR", new Object[] {}));
                    } else if (authHeader.getValue().equals(FORM_AUTH_FAILED_MSG)) {
                        logger.error(CLAZZ, "formBasedAuthenticate",
                                "RRC_AUTHUTIL_INVALID_USER_PASS",
                                new Object[] { repoPath, httpClient, userName });
                        throw new AuthenticationException(logger.getMessage(
                                "RRC_AUTHUTIL_INVALID_USER_PASS", new Object[] { repoPath,
                                        httpClient, userName }));
                    } else {
                        throw new AuthenticationException(logger.getMessage(
                                "RRC_AUTHUTIL_UNEXPECTED_RESPONSE_1", new Object[] {
                                        FORM_AUTH_REQUIRED_MSG, FORM_AUTH_FAILED_MSG,
                                        authHeader.getValue() }));
                    }
                }

                // Only 302 is accepted, and its Location is returned unless it contains
                // /auth/authfailed; a 302 to /auth/authfailed throws invalid credentials, and a
                // 302 to any other location returns that location.
                if (rc == 302) {
                    // HttpClient returns null for a missing header, so a 302 without Location
                    // raises a NullPointerException, which the catch below wraps.
                    redirectURI = postMethod.getResponseHeader(LOCATION).getValue();

                    if (redirectURI.matches("^.*" + AuthenticationUtil.FORM_AUTH_FAILED_URI + ".*$")) {
                        logger.error(CLAZZ, "formBasedAuthenticate",
                                "RRC_AUTHUTIL_INVALID_USER_PASS",
                                new Object[] { repoPath, httpClient, userName });
                        throw new AuthenticationException(logger.getMessage(
                                "RRC_AUTHUTIL_INVALID_USER_PASS", new Object[] { repoPath,
                                        httpClient, userName }));

                    } // end if
                } else if (rc == 403) {
                    // A 403 gets its own denied message naming the login URL.
                    throw new AuthenticationException(
                            logger.getMessage("RRC_AUTHUTIL_DENIED_FORBIDDEN",
                                    new Object[] { repoPath }));
                } else {
                    // Any other status, for example 200, is reported along with the expected 302
                    // and the actual code.
                    throw new AuthenticationException(logger.getMessage(
                            "RRC_AUTHUTIL_UNEXPECTED_RESPONSE_2", new Object[] { repoPath, 302,
                                    rc }));
                } // end if
            } catch (final Exception e) {
                // AuthenticationExceptions thrown in this try pass through unchanged; everything
                // else, including the missing-Location case, becomes a server configuration error.
                if (e.getClass().equals(AuthenticationException.class)) {
                    throw (AuthenticationException) e;
                }
                String eMsg = e.getMessage();
                if (eMsg == null) {
                    eMsg = "";
                }
                throw new AuthenticationException(
                        logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { e.getMessage() }));
            }
        } finally {
            // Released after every outcome, including thrown exceptions.
            postMethod.releaseConnection();
        }

        return redirectURI;
    }

    /**
     * Authenticates using the provided values, specifically setting oauth_callback.
     * 
     * @param repoPath the authentication path
     * @param httpClient the http client to authenticate
     * @param oauth_token the oauth token to authenticate with
     * @param oauth_callback the oauth callback value to use
     * @throws AuthenticationException
     */
    public static synchronized void formBasedOauthAuthenticate(final String repoPath,
            final HttpClient httpClient, final String oauth_token, final String oauth_callback)
            throws AuthenticationException {

        // Passes addOAuthUri as true, so the post goes to the path plus oauth-authorize.
        formBasedOauthAuthenticate(repoPath, httpClient, oauth_token, oauth_callback, true);
    }

    /**
     * Authenticates using the provided values, specifically setting oauth_callback.
     * 
     * @param repoPath the authentication path
     * @param httpClient the http client to authenticate
     * @param oauth_token the oauth token to authenticate with
     * @param oauth_callback the oauth callback value to use
     * @param addOAuthUri whether the oauth authorize URI is appended to the path
     * @throws AuthenticationException
     */
    public static synchronized void formBasedOauthAuthenticate(final String repoPath,
            final HttpClient httpClient, final String oauth_token, final String oauth_callback,
            final boolean addOAuthUri) throws AuthenticationException {
        // When addOAuthUri is false the path is used exactly as given, so the caller must supply
        // the full authorize URL.
        String authRepoPath = repoPath;

        if (addOAuthUri) {
            // The repoPath should have a trailing slash. Only add it if necessary.
            if (!repoPath.endsWith(AuthenticationUtil.SLASH)) {
                authRepoPath += AuthenticationUtil.SLASH;
            }
            // For example, /jts with addOAuthUri true becomes /jts/oauth-authorize.
            authRepoPath += AuthenticationUtil.FORM_OAUTH_URI;
        }

        final PostMethod postMethod = new PostMethod(authRepoPath);
        postMethod.setRequestHeader(HTTP_CONTENT_TYPE,
                "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            // The token and callback go into the body as form parameters, and authorize is always
            // sent as the string true.
            postMethod.addParameter(AuthenticationUtil.OAUTH_TOKEN_HEADER, oauth_token);
            postMethod.addParameter(AuthenticationUtil.OAUTH_CALLBACK_HEADER, oauth_callback);
            postMethod.addParameter(AuthenticationUtil.OAUTH_AUTHORIZE_HEADER, "true");

            try {
                final int rc = httpClient.executeMethod(postMethod);

                // Only 302 counts as success; any other status, including 200, throws, and the log
                // entry and the message carry the path, the client, the token, the callback and
                // the flag.
                if (rc != 302) {
                    logger.error(CLAZZ, "formBasedOauthAuthenticate",
                            "RRC_AUTHUTIL_INVALID_USER_PASS",
                            new Object[] { authRepoPath, httpClient, oauth_token, oauth_callback,
                                    addOAuthUri });
                    throw new AuthenticationException(logger.getMessage(
                            "RRC_AUTHUTIL_INVALID_USER_PASS", new Object[] { authRepoPath, httpClient,
                                    oauth_token, oauth_callback, addOAuthUri }));
                }
            } catch (final Exception e) {
                // The same exact-class check as above: its own AuthenticationException passes
                // through, and other failures are wrapped with their message.
                if (e.getClass().equals(AuthenticationException.class)) {
                    throw (AuthenticationException) e;
                }
                throw new AuthenticationException(
                        logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR", new Object[] { e.getMessage() }));
            }

        } finally {
            // Released after every outcome.
            postMethod.releaseConnection();
        }

    }

    /**
     * Determines what form of authentication to use for this server.
     * 
     * @param httpClient client
     * @param repoPath - server repository path
     * @return - FORM_AUTH or BASIC_AUTH
     * @throws AuthenticationException if authentication failed
     */
    public static String determineAuthMethod(final HttpClient httpClient, String repoPath)
            throws AuthenticationException {
        // Both arguments are checked before the try, so these IllegalArgumentExceptions reach the
        // caller unwrapped.
        if (httpClient == null) {
            throw new IllegalArgumentException("httpClient must not be null");
        }

        if (repoPath == null) {
            throw new IllegalArgumentException("repoPath must not be null");
        }

        // The repoPath should have a trailing slash. Only add it if necessary.
        if (!repoPath.endsWith(AuthenticationUtil.SLASH)) {
            repoPath += AuthenticationUtil.SLASH;
        }
        repoPath += AuthenticationUtil.FORM_AUTH_URI;

        // A plain GET of j_security_check decides the server's login scheme.
        final GetMethod formAuth = new GetMethod(repoPath);
        String serverAuthMethod = null;
        // Redirects are not followed, so a 302 and its Location can be inspected directly.
        formAuth.setFollowRedirects(false);

        try {
            try {
                final int rc = httpClient.executeMethod(formAuth);

                // Statuses 200, 400, 401 and 500, or a 302 to /auth/authfailed, give FORM; every
                // other status, for example 404 or a 302 elsewhere, gives BASIC.
                if (rc == 200) {
                    serverAuthMethod = AuthenticationUtil.FORM_AUTH;
                } else if (rc == 302 &&
                        formAuth.getResponseHeader("location").getValue()
                                .matches("^.*" + AuthenticationUtil.FORM_AUTH_FAILED_URI + ".*$")) {
                    // HttpClient matches header names ignoring case, so location finds the
                    // Location header; a 302 with no such header throws a NullPointerException,
                    // which is wrapped below.
                    serverAuthMethod = AuthenticationUtil.FORM_AUTH;
                } else if (rc == 500 || rc == 400 || rc == 401) {
                    serverAuthMethod = AuthenticationUtil.FORM_AUTH;
                } else {
                    serverAuthMethod = AuthenticationUtil.BASIC_AUTH;
                }
                return serverAuthMethod;
            } catch (final Exception e) {
                // Any failure of the request becomes a server configuration error with the
                // original message.
                throw new AuthenticationException(
                        logger.getMessage("RRC_AUTHUTIL_SERVER_CONFIG_ERROR",
                                new Object[] { e.getMessage() }));
            }
        } finally {
            // Released whether a result is returned or an exception is thrown.
            formAuth.releaseConnection();
        }
    }

    /**
     * Set client's credentials.
     * 
     * @param httpClient client
     * @param authScope allows to create credentials that are specific to a particular authentication
     * <br>
     * @param userid user's id
     * @param password user's password
     */
    public static void setCredentials(final HttpClient httpClient, final AuthScope authScope,
            final String userid, final String password) {
        // A user id and a password are both required; if either is null, every credential in the
        // client state is cleared, not only the one for authScope, and preemptive authentication
        // is turned off.
        if (userid != null && password != null) {
            final Credentials defaultcreds = new UsernamePasswordCredentials(userid, password);
            // Stored under the given scope; the preemptive setting is left as it was in this
            // branch.
            httpClient.getState().setCredentials(authScope, defaultcreds);
        } else {
            httpClient.getState().clearCredentials();
            final HttpClientParams httpClientParams = httpClient.getParams();
            httpClientParams.setAuthenticationPreemptive(false);
        } // end if

    }

    /**
     * Check if valid credentials are defined.
     * 
     * @param storedCredentials credentials
     * @return boolean true if credentials are valid
     */
    public static boolean credDefined(final UsernamePasswordCredentials storedCredentials) {
        String storedUsername = null;
        String storedPassword = null;

        if (storedCredentials != null) {
            storedUsername = storedCredentials.getUserName();
            storedPassword = storedCredentials.getPassword();
        }

        // Null and empty values both count as undefined; a set user name with an empty password
        // gives false, while whitespace-only values pass because only the length is checked.
        if ( (storedUsername != null) && (storedUsername.length() != 0) &&
                (storedPassword != null) && (storedPassword.length() != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Get role permission list.
     * 
     * @param responseData permission response data
     * @return roleList list containing permissions
     */
    public static List<String> getRolePermissionList(final String responseData) {
        List<String> roleList = new ArrayList<>();

        // An empty body gives an empty list; a null body throws a NullPointerException.
        if (responseData.length() == 0) {
            return roleList;
        }

        // Cut from the text between the first [ and the first ]; a body lacking either bracket
        // makes substring throw StringIndexOutOfBoundsException.
        final String tmpList =
                responseData.substring(responseData.indexOf("[") + 1, responseData.indexOf("]") - 1);

        if (tmpList.contains(",")) {
            // Entries are neither trimmed nor unquoted, and Arrays.asList gives a fixed-size list,
            // so callers cannot add to or remove from a multi-role result, while a single-role
            // result is a growable ArrayList.
            roleList = Arrays.asList(tmpList.split(","));
        } else {
            roleList.add(tmpList);
        }

        return roleList;
    }

    /**
     * Check if user is in a JazzAdmins role or not.
     * 
     * @param rolePermissions list containing permissions
     * @return result boolean true if the user is in JazzAdmins role
     */
    public static boolean isJazzAdmins(final List<String> rolePermissions) {
        boolean result = false;

        // A null or empty list gives false without iterating.
        if (rolePermissions == null || rolePermissions.size() == 0) {
            return false;
        }

        final Iterator<String> itr = rolePermissions.iterator();
        while (itr.hasNext()) {
            final String roleName = itr.next();
            // Substring match, so an entry with quotes or spaces around JazzAdmins still counts;
            // the loop stops at the first hit.
            if (roleName.contains(AuthenticationUtil.JAZZ_ADMINS)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if user is in a "JazzProjectAdmins" role or not.
     * 
     * @param rolePermissions list containing permissions
     * @return result boolean true if user is in "JazzProjectAdmins" role
     */
    public static boolean isJazzProjectAdmins(final List<String> rolePermissions) {
        boolean result = false;

        // A null or empty list gives false.
        if (rolePermissions == null || rolePermissions.size() == 0) {
            return false;
        }

        final Iterator<String> itr = rolePermissions.iterator();
        while (itr.hasNext()) {
            final String roleName = itr.next();
            // Substring match, so quoted entries left by getRolePermissionList still count.
            if (roleName.contains(AuthenticationUtil.JAZZ_PROJECTADMINS)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if user is in a "JazzUsers" role or not.
     * 
     * @param rolePermissions list containing permissions
     * @return result boolean true if user is in "JazzUsers" role
     */
    public static boolean isJazzUsers(final List<String> rolePermissions) {
        boolean result = false;

        // A null or empty list gives false.
        if (rolePermissions == null || rolePermissions.size() == 0) {
            return false;
        }

        final Iterator<String> itr = rolePermissions.iterator();
        while (itr.hasNext()) {
            final String roleName = itr.next();
            // An entry containing JazzUsers anywhere counts; the loop stops at the first match.
            if (roleName.contains(AuthenticationUtil.JAZZ_USERS)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if user is in a "JazzDWAdmins" role or not.
     * 
     * @param rolePermissions list containing permissions
     * @return result boolean true if user is in JazzDWAdmins role
     */
    public static boolean isJazzDWAdmins(final List<String> rolePermissions) {
        boolean result = false;

        // A null or empty list gives false.
        if (rolePermissions == null || rolePermissions.size() == 0) {
            return false;
        }

        final Iterator<String> itr = rolePermissions.iterator();
        while (itr.hasNext()) {
            final String roleName = itr.next();
            // An entry containing JazzDWAdmins anywhere counts; the loop stops at the first match.
            if (roleName.contains(AuthenticationUtil.JAZZ_DWADMINS)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Check if user is in a "JazzGuests" role or not.
     * 
     * @param rolePermissions list containing permissions
     * @return result boolean true if user is in JazzGuests role
     */
    public static boolean isJazzGuests(final List<String> rolePermissions) {
        boolean result = false;

        // A null or empty list gives false.
        if (rolePermissions == null || rolePermissions.size() == 0) {
            return false;
        }

        final Iterator<String> itr = rolePermissions.iterator();
        while (itr.hasNext()) {
            final String roleName = itr.next();
            // An entry containing JazzGuests anywhere counts; the loop stops at the first match.
            if (roleName.contains(AuthenticationUtil.JAZZ_GUESTS)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
