/*
 * Stand-in for com.ibm.team.gc.sdk.common.ConfigurationContext of the Global Configuration SDK
 * (outside code that no part holds): where a request names the configuration it wants to see
 * (OSLC Configuration Management). The context is the query parameter "oslc_config.context", else
 * the header "Configuration-Context", else the older header "oslc.configuration"; the query
 * parameter wins over the headers, as the OSLC specification has it.
 */
package com.ibm.team.gc.sdk.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestBase;

public final class ConfigurationContext {

    public static final String PARAMETER_NAME = "oslc_config.context"; //$NON-NLS-1$
    public static final String HEADER_NAME = "Configuration-Context"; //$NON-NLS-1$
    public static final String LEGACY_HEADER_NAME = "oslc.configuration"; //$NON-NLS-1$

    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$

    private ConfigurationContext() {
    }

    public static String getParameterName() {
        return PARAMETER_NAME;
    }

    /**
     * @return the configuration the incoming request asks for, or null when it names none
     */
    public static String getUri(HttpServletRequest request) {
        String uri = request.getParameter(PARAMETER_NAME);
        if (isEmpty(uri)) {
            uri = request.getHeader(HEADER_NAME);
        }
        if (isEmpty(uri)) {
            uri = request.getHeader(LEGACY_HEADER_NAME);
        }
        return isEmpty(uri) ? null : uri;
    }

    /**
     * @return the configuration the outgoing request asks for, or null when it names none
     */
    public static String getUri(HttpRequest request) {
        String uri = queryParameter(request.getRequestLine().getUri(), PARAMETER_NAME);
        if (isEmpty(uri)) {
            uri = headerValue(request, HEADER_NAME);
        }
        if (isEmpty(uri)) {
            uri = headerValue(request, LEGACY_HEADER_NAME);
        }
        return isEmpty(uri) ? null : uri;
    }

    /**
     * Names the configuration in the header of the outgoing request.
     */
    public static void setUri(HttpRequest request, String configurationUri) {
        request.setHeader(HEADER_NAME, configurationUri);
    }

    /**
     * Names the configuration in the query of the outgoing request's URI (a value already there is
     * replaced).
     */
    public static void setUriAsQueryParameter(HttpRequestBase request, String configurationUri) {
        URI uri = request.getURI();
        String query = uri.getRawQuery();
        StringBuilder newQuery = new StringBuilder();
        if (query != null) {
            for (String pair : query.split("&")) { //$NON-NLS-1$
                if (pair.length() > 0 && !PARAMETER_NAME.equals(decode(name(pair)))) {
                    newQuery.append(pair).append('&');
                }
            }
        }
        newQuery.append(encode(PARAMETER_NAME)).append('=').append(encode(configurationUri));
        String text = uri.toString();
        int cut = text.indexOf('?');
        int fragment = text.indexOf('#');
        String base = cut >= 0 ? text.substring(0, cut) : (fragment >= 0 ? text.substring(0, fragment) : text);
        String tail = fragment >= 0 ? text.substring(fragment) : ""; //$NON-NLS-1$
        request.setURI(URI.create(base + '?' + newQuery + tail));
    }

    private static String queryParameter(String uri, String name) {
        int start = uri.indexOf('?');
        if (start < 0) {
            return null;
        }
        int end = uri.indexOf('#', start);
        String query = end < 0 ? uri.substring(start + 1) : uri.substring(start + 1, end);
        for (String pair : query.split("&")) { //$NON-NLS-1$
            if (name.equals(decode(name(pair)))) {
                int eq = pair.indexOf('=');
                return eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
            }
        }
        return null;
    }

    private static String name(String pair) {
        int eq = pair.indexOf('=');
        return eq < 0 ? pair : pair.substring(0, eq);
    }

    private static String headerValue(HttpRequest request, String name) {
        Header header = request.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
