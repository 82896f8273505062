/*
 * Stand-in for com.ibm.team.integration.auth.sdk.BearerTokenProviderFactory of the Jazz Security
 * Architecture sign-in SDK (see IJsaPrincipal). The application's client id, secret and the URL of
 * the authorization server are read from the servlet context attribute "client_parameters" (a map
 * with client_id, client_secret, auth_url - the attribute the team server sets before each use).
 * The token endpoint is found through the server's OpenID Connect discovery document
 * (auth_url/.well-known/openid-configuration).
 * The application's own token comes from the client credentials grant (RFC 6749 4.4) and is kept
 * until shortly before it expires. Acting for a user (by user id or by the user's principal) needs
 * the sign-in SDK's impersonation grant, which this stand-in does not have: those providers fail
 * with error code "_impersonation_not_available".
 */
package com.ibm.team.integration.auth.sdk;

import com.ibm.team.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.ServletContext;

public class BearerTokenProviderFactory {

    public static final String CLIENT_PARAMETERS = "client_parameters"; //$NON-NLS-1$

    /** A token is renewed this long before the authorization server lets it expire. */
    private static final long EXPIRY_MARGIN_MS = 30000L;

    private final ServletContext servletContext;

    private String applicationToken;
    private long applicationTokenExpiry;
    private String applicationTokenKey;

    public BearerTokenProviderFactory(ServletContext servletContext) {
        if (servletContext == null) {
            throw new IllegalArgumentException("servletContext"); //$NON-NLS-1$
        }
        this.servletContext = servletContext;
    }

    /**
     * @return a provider of the application's own (functional user) token
     */
    public IBearerTokenProvider createBearerTokenProvider() throws AuthenticatorException {
        clientParameters();
        return new IBearerTokenProvider() {
            @Override
            public String provideBearerToken(boolean forceRefresh, String targetUri) throws AuthenticatorException {
                return applicationToken(forceRefresh);
            }
        };
    }

    /**
     * @return a provider of tokens acting for the user with the id
     */
    public IBearerTokenProvider createBearerTokenProvider(final String userId) throws AuthenticatorException {
        clientParameters();
        return impersonating(userId);
    }

    /**
     * @return a provider of tokens acting for the user of the principal
     */
    public IBearerTokenProvider createBearerTokenProvider(final IJsaPrincipal principal) throws AuthenticatorException {
        clientParameters();
        return impersonating(principal.getUserId());
    }

    private IBearerTokenProvider impersonating(final String userId) {
        return new IBearerTokenProvider() {
            @Override
            public String provideBearerToken(boolean forceRefresh, String targetUri) throws AuthenticatorException {
                throw new AuthenticatorException("_impersonation_not_available", 501, //$NON-NLS-1$
                        "No token acting for the user " + userId + " can be obtained for " + targetUri, null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        };
    }

    private synchronized String applicationToken(boolean forceRefresh) throws AuthenticatorException {
        Map<String, String> parameters = clientParameters();
        String key = parameters.get("client_id") + '@' + parameters.get("auth_url"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!forceRefresh && applicationToken != null && key.equals(applicationTokenKey)
                && System.currentTimeMillis() < applicationTokenExpiry - EXPIRY_MARGIN_MS) {
            return applicationToken;
        }
        String authUrl = parameters.get("auth_url"); //$NON-NLS-1$
        JSONObject discovery = call(authUrl + "/.well-known/openid-configuration", null, null); //$NON-NLS-1$
        Object tokenEndpoint = discovery.get("token_endpoint"); //$NON-NLS-1$
        if (!(tokenEndpoint instanceof String)) {
            throw new AuthenticatorException("_invalid_auth_server_url", 502, //$NON-NLS-1$
                    "The discovery document of " + authUrl + " names no token endpoint", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        String credentials = Base64.getEncoder().encodeToString(
                (parameters.get("client_id") + ':' + parameters.get("client_secret")).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
        JSONObject token = call((String) tokenEndpoint, "grant_type=client_credentials", "Basic " + credentials); //$NON-NLS-1$ //$NON-NLS-2$
        Object type = token.get("token_type"); //$NON-NLS-1$
        Object value = token.get("access_token"); //$NON-NLS-1$
        if (!(value instanceof String) || !(type instanceof String) || !"bearer".equalsIgnoreCase((String) type)) { //$NON-NLS-1$
            throw new AuthenticatorException("unexpected_token_endpoint_response", 502, //$NON-NLS-1$
                    "The token endpoint answered with no bearer token", null); //$NON-NLS-1$
        }
        Object expiresIn = token.get("expires_in"); //$NON-NLS-1$
        long lifetime = expiresIn instanceof Number ? ((Number) expiresIn).longValue() * 1000L : 0L;
        applicationToken = (String) value;
        applicationTokenExpiry = System.currentTimeMillis() + lifetime;
        applicationTokenKey = key;
        return applicationToken;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> clientParameters() throws AuthenticatorException {
        Object parameters = servletContext.getAttribute(CLIENT_PARAMETERS);
        if (!(parameters instanceof Map<?, ?>)) {
            throw new AuthenticatorException("_missing_client_parameters", 500, //$NON-NLS-1$
                    "The servlet context has no map attribute \"" + CLIENT_PARAMETERS + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Map<String, String> map = (Map<String, String>) parameters;
        for (String name : new String[] { "client_id", "client_secret", "auth_url" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            if (map.get(name) == null) {
                throw new AuthenticatorException("_missing_client_parameters", 500, //$NON-NLS-1$
                        "The client parameters have no \"" + name + "\"", null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return map;
    }

    /** GET (form == null) or POST of a form; the answer must be a JSON object with status 200. */
    private static JSONObject call(String url, String form, String authorization) throws AuthenticatorException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization); //$NON-NLS-1$
            }
            if (form != null) {
                connection.setRequestMethod("POST"); //$NON-NLS-1$
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = read(in);
            JSONObject json = text.isEmpty() ? new JSONObject() : JSONObject.parse(text);
            if (status != HttpURLConnection.HTTP_OK) {
                Object error = json.get("error"); //$NON-NLS-1$
                throw new AuthenticatorException(error instanceof String ? (String) error : "unexpected_token_endpoint_response", 502, //$NON-NLS-1$
                        url + " answered with status " + status + ": " + json.get("error_description"), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            return json;
        } catch (IOException e) {
            throw new AuthenticatorException("_http_client_io_exception", 500, "Could not reach " + url, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return ""; //$NON-NLS-1$
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }
}
