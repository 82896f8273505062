/*
 * Builds Apache HttpClient objects and helpers for outgoing HTTP calls made while serving a
 * request. createTrustingClient hands one params object from createDefaultHttpParams to both the
 * pooled, thread-safe connection manager and the client, so the timeouts and pool limits apply
 * everywhere. getCharset and cleanupResponse work on responses, and addLocaleHeader copies the
 * current servlet request's locales onto a proxied request.
 */
package com.ibm.team.repository.service.internal.util;

import com.ibm.team.jfs.app.http.ssl.SslSocketFactory;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientUtil {
    
    /**
     * Milliseconds a caller waits to lease a pooled connection before giving up.
     */
    private static final int DEFAULT_CONNPOOL_TIMEOUT     = 60000; // 1 minute
    private static final int DEFAULT_CONNECTION_TIMEOUT   = 60000; // 1 minute
    /**
     * Read timeout on an open socket, five times longer than the connect timeout.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT       = 300000; // 5 minutes
    /**
     * Total and per-route limits are equal, so calls to a single host can use the whole pool.
     */
    private static final int DEFAULT_MAX_TOTAL_CONNECTIONS       = 10;
    private static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE   = 10;

    public static HttpClient createTrustingClient() {
        HttpParams params = createDefaultHttpParams();
        return new DefaultHttpClient(createTrustingConnectionManager(params), params);
    }

    /**
     * The params must already hold the pool limits, since the manager reads them here; the https
     * scheme's socket factory is built from the same params.
     */
    public static ThreadSafeClientConnManager createTrustingConnectionManager(HttpParams params) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", new SslSocketFactory(params), 443));
        return new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    public static HttpParams createDefaultHttpParams() {
        final HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT);
        ConnManagerParams.setTimeout(httpParams, DEFAULT_CONNPOOL_TIMEOUT);
        ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_TOTAL_CONNECTIONS);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS_PER_ROUTE));
        return httpParams;
    }
    
    /**
     * Extract the charset that was provided in the response
     * 
     * @param entity
     * @return
     */
    public static String getCharset(HttpEntity entity, String defectCharset) {
        // Check the response for a specified charset
        String recievedEncoding = null;
        // With no Content-Type header, or when ServerHttpUtil finds no encoding in it, the
        // caller's fallback charset is returned unchanged.
        final Header contentTypeHeader = entity.getContentType();
        if (contentTypeHeader != null) {
            recievedEncoding = ServerHttpUtil.getContentEncoding(contentTypeHeader.getValue());
        }
        String charset = defectCharset;
        if (recievedEncoding != null) {
            charset = recievedEncoding;
        } 
        return charset;
    }
    
    /**
     * Discard any remaining content after a response is received and processed
     * @param response
     * @throws IOException
     */
    public static void cleanupResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        // Draining what is left of the entity lets the pooled connection be released for reuse; a
        // response without an entity has nothing to drain.
        if (entity != null)
            entity.consumeContent();
    }
    
    /**
     * Add locale information from the current request to a proxied request
     * 
     * @param request
     */
    public static void addLocaleHeader(HttpRequestBase request) {
        // Grab accept languge locale from original request and determine locale list
        Header accept = request.getFirstHeader("Accept-Language");
        // A header the caller has already set is never overwritten.
        if (accept == null) {
            String localeString = "";
            ITeamServiceContext context = TeamServiceContext.getCurrent();
            HttpServletRequest originalRequest = context.getHttpServletRequest();
            // Outside a servlet request there is nothing to copy, so no header is added.
            if (originalRequest != null) {
                Enumeration<Locale> locales = originalRequest.getLocales();
                while (locales.hasMoreElements()) {
                    Locale locale = locales.nextElement();
                    // The comma is added only when another locale follows, so en_US then fr gives
                    // "en_US,fr" with no trailing comma.
                    localeString += locale.toString() + (locales.hasMoreElements() ? "," : "");
                }
                // An empty enumeration leaves the string empty, and then no header is added.
                if (!"".equals(localeString)) {
                    request.addHeader("Accept-Language", localeString);
                }
            }
        } 
    }

}
