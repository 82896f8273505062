/*
 * Static helpers for an authentication client: they build Basic credentials, probe an OpenID
 * discovery endpoint, read JSON error bodies and turn Bearer challenges into exceptions.
 * checkForValidAndRunningAuthorizationServer builds an HTTP client from the security configuration
 * and appends the well-known openid-configuration path to the given URL. It maps each failure to
 * an AuthenticatorException with a code and an HTTP status: 500 for bad input or transport faults,
 * 502 when the server answers wrongly. It uses getJSONResponse to read error details from a
 * non-200 reply. The two verifyBearerResponse overloads apply the same Bearer rule to raw response
 * headers or to already split name/value pairs.
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.integration.auth.sdk.internal.AuthenticatorHelper;
import com.ibm.team.integration.auth.sdk.internal.AuthenticatorResponseWriter;
import com.ibm.team.integration.auth.sdk.nls.Messages;
import com.ibm.team.integration.core.common.http.JSONEntity;
import com.ibm.team.integration.core.common.json.JSONObject;
import com.ibm.team.integration.serviceability.common.localization.IMessage;
import com.ibm.team.integration.serviceability.common.localization.MessageBundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 *
 * Utility class for various methods
 */
public final class AuthenticatorUtil {

    /**
     * A single writer instance, created once per class load and handed to every caller through the
     * getter below.
     */
    private static final IAuthenticatorResponseWriter authenticatorResponseWriter = new AuthenticatorResponseWriter();
    private static final MessageBundle _messages = Messages.bundle;

    public static IAuthenticatorResponseWriter getAuthenticatorResponseWriter() {
        return authenticatorResponseWriter;
    }

    /**
     * Joins the two values with a colon and Base64-encodes the UTF-8 bytes, for example "u" and
     * "p" give "u:p" and then "dTpw". No "Basic " prefix is added, and a null argument becomes the
     * text "null" through String.format.
     */
    public static String createEncodedBasicCredentials(String userId, String password) {
        final String creds = String.format("%s:%s", userId, password);
        try {
            return Base64.encodeBase64String(creds.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // this will never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * This method checks whether a value for the authorization Discovery Url was provided and whether it's a valid and a running server.
     *
     * @param httpClientSecurityConfiguration
     * @param authServerUrl
     * @throws AuthenticatorException
     */
    public static void checkForValidAndRunningAuthorizationServer(IHttpClientSecurityConfiguration httpClientSecurityConfiguration, String authServerUrl)
            throws AuthenticatorException {
        CloseableHttpClient client = AuthenticatorHelper.createHttpClient(httpClientSecurityConfiguration);

        // A null URL is rejected with the placeholder argument "NOT_PROVIDED". An empty string
        // passes this test, but the check below rejects it because
        // "/.well-known/openid-configuration" alone is not absolute.
        if (authServerUrl == null) {
            IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { "NOT_PROVIDED" });
            String developerMessage = String.format("The authorization discovery url cannot be null");
            throw new AuthenticatorException(msg, "_invalid_auth_server_url", 500, developerMessage);
        }

        URI discoveryUrl;
        try {
            discoveryUrl = new URI(authServerUrl + "/.well-known/openid-configuration");
        } catch (URISyntaxException e) {
            IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { authServerUrl });
            String developerMessage = String.format("The authorization discovery url \"%s\" has syntactic problems", authServerUrl + "/.well-known/openid-configuration");
            throw new AuthenticatorException(msg, "_invalid_auth_server_url", 500, e, developerMessage);
        }

        // Without a scheme, as in "server/oidc", the URI parses but is relative, and no request is
        // made.
        if (!discoveryUrl.isAbsolute()) {
            IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { authServerUrl });
            String developerMessage = String.format("The authorization discovery url \"%s\" is not absolute", discoveryUrl);
            throw new AuthenticatorException(msg, "_invalid_auth_server_url", 500, developerMessage);
        }

        HttpGet request = new HttpGet(discoveryUrl);
        request.setHeader("Accept", "application/json");

        HttpResponse response = null;
        try {
            response = client.execute(request, HttpClientContext.create());
            int status = response.getStatusLine().getStatusCode();
            // A reachable server that does not answer 200 is reported as 502. The error and
            // error_description come from the JSON body when there is one; otherwise
            // getJSONResponse returns an empty object and both print as "null".
            if (status != 200) {
                IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { authServerUrl });

                JSONObject errorResponse = getJSONResponse(response);
                String _errorCode = (String) errorResponse.get("error");
                String _errorDescription = (String) errorResponse.get("error_description");
                String developerMessage = String.format("The authorization discovery url \"%s\" is not returning an expected response. It has error code %s and description \"%s\"",
                        authServerUrl + "/.well-known/openid-configuration", _errorCode, _errorDescription);
                throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, developerMessage);
            }
            JSONObject result;
            try {
                result = JSONEntity.getJSONObject(response);
            } catch (IOException e) {
                IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { authServerUrl });
                String developerMessage = String.format("The authorization discovery url \"%s\" is producing an IOException", authServerUrl + "/.well-known/openid-configuration");
                throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, e, developerMessage);
            }
            // A 200 reply whose body holds an empty JSON object also counts as a failed discovery.
            if (result == null || result.size() == 0) {
                IMessage msg = _messages.message("Authenticator.InvalidAuthorizationServerUrl", new Object[] { authServerUrl });
                String developerMessage = String.format("The authorization discovery url \"%s\" is not returning entries", authServerUrl + "/.well-known/openid-configuration");
                throw new AuthenticatorException(msg, "_invalid_auth_server_url", 502, developerMessage);
            }
        } catch (ClientProtocolException e) {
            IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException", new Object[0]);
            throw new AuthenticatorException(msg, "_http_client_protocol_exception", 500, e);
        } catch (IOException e) {
            IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException", new Object[0]);
            throw new AuthenticatorException(msg, "_http_client_io_exception", 500, e);
        } finally {
            // Runs on every exit path, including the AuthenticatorExceptions thrown above, so the
            // response is released even when validation fails; response is still null if execute
            // itself threw.
            HttpClientUtils.closeQuietly(response);
        }
    }

    /**
     * Returns an empty object, never null, when the first Content-Type header is missing or does
     * not start with "application/json". The prefix test accepts "application/json; charset=UTF-8"
     * but is case-sensitive, so "Application/JSON" is skipped.
     */
    public static JSONObject getJSONResponse(HttpResponse response) throws AuthenticatorException {
        JSONObject jsonObject = new JSONObject();
        Header contentTypeHeader= response.getFirstHeader("Content-Type");
        if (contentTypeHeader != null && contentTypeHeader.getValue().startsWith("application/json"))  {
            try {
                jsonObject = JSONEntity.getJSONObject(response);
            } catch (IOException e) {
                IMessage msg = _messages.message("Authenticator.HttpClientCommunicationException", new Object[0]);
                throw new AuthenticatorException(msg, "_http_client_io_exception", 500, e);
            }
        }
        return jsonObject;
    }

    /**
     * Each WWW-Authenticate header is checked on its own. getElements splits it at commas, so
     * `Bearer realm="x", error="invalid_token"` yields the elements "Bearer realm" and "error".
     * The first header holding a bearer realm throws with that header's error and description,
     * which may be null. Other schemes such as Basic are ignored, and the method returns normally
     * when no header matches.
     */
    public static void verifyBearerResponse(HttpResponse response) throws AuthenticatorException {
        Header[] authenticateHeaders = response.getHeaders("WWW-Authenticate");
        for (Header authenticateHeader : authenticateHeaders) {
            // Reset for each header so that an error value from one challenge never joins the
            // realm of another.
            boolean isBearerRealm = false;
            String errorCode = null;
            String errorDescription = null;

            HeaderElement[] headerElements = authenticateHeader.getElements();
            for (HeaderElement headerElement : headerElements) {
                String name = headerElement.getName().toLowerCase(Locale.ENGLISH).trim();
                String value = headerElement.getValue();
                if ("bearer realm".equals(name)) {
                    isBearerRealm = true;
                } else if ("error".equals(name)) {
                    errorCode = value;
                } else if ("error_description".equals(name)) {
                    errorDescription = value;
                }
            }
            if (isBearerRealm) {
               throw new AuthenticatorException(errorCode, errorDescription);
            }
        }

        return;
    }

    /**
     * Analyze a list of strings looking for a Bearer Realm response
     * 
     * @param headerElements
     * @throws AuthenticatorException
     * 
     */
    public static void verifyBearerResponse(List<Map.Entry<String,String>> headerElements) throws AuthenticatorException {
        // Unlike the header overload, the whole list is treated as one challenge. An entry named
        // "bearer realm" anywhere in it causes the throw, and a repeated error key overwrites the
        // earlier value.
        boolean isBearerRealm = false;
        String errorCode = null;
        String errorDescription = null;
        for(Map.Entry<String,String> headerElement : headerElements) {           
            String name = headerElement.getKey().toLowerCase(Locale.ENGLISH).trim();
            String value = headerElement.getValue();
            if ("bearer realm".equals(name)) {
                isBearerRealm = true;
            } else if ("error".equals(name)) {
                errorCode = value;
            } else if ("error_description".equals(name)) {
                errorDescription = value;
            }
        }

        if (isBearerRealm) {
           throw new AuthenticatorException(errorCode, errorDescription);
        }

        return;
    }
    
    /**
     * Only null or zero length counts as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }

        return false;
    }
}
