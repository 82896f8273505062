/*
 * Wraps an HTTP request and copies its Cookie header values and context path at construction, so
 * later reads use those copies instead of the wrapped request. Cookie lookups through getHeader
 * and getHeaders are answered from the copy. Other header names are passed to the wrapped request,
 * except getHeaderNames, which always returns an empty enumeration.
 */
package com.ibm.team.projectmove.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ProjectMoveHTTPServletRequest extends HttpServletRequestWrapper {

    /**
     * After construction this map holds only the "Cookie" key.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>(10);
    private String contextPath;

    public ProjectMoveHTTPServletRequest(final HttpServletRequest httpRequest) {
        super(httpRequest);
        initializeCookiesStoredInRequest();
        initializeContextPath();
    }

    private void initializeCookiesStoredInRequest() {
        HttpServletRequest httpRequest = (HttpServletRequest) getRequest();
        final Enumeration cookieValues = httpRequest.getHeaders("Cookie");
        List<String> headerValues = new ArrayList<String>(2);
        // The list goes into the map before it is filled, and is filled through the same
        // reference. It is stored even when there are no cookies, so the lookups below never get
        // null from the map.
        headers.put("Cookie", headerValues);
        while (cookieValues.hasMoreElements()) {
            final String cookie = (String) cookieValues.nextElement();
            headerValues.add(cookie);
        }
    }

    private void initializeContextPath() {
        HttpServletRequest httpRequest = (HttpServletRequest) getRequest();
        contextPath = httpRequest.getContextPath();
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getContextPath()
     */
    @Override
    public String getContextPath() {
        return contextPath;
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getHeaders(java.lang.String)
     */
    @Override
    public Enumeration getHeaders(final String name) {
        // The match is exact and case-sensitive: "cookie" goes to the wrapped request. A null name
        // throws NullPointerException.
        if (name.equals("Cookie")) {
            List headerValues = headers.get("Cookie");
            return new RequestHeaderEnumertion(headerValues.iterator());
        } else {
            return super.getHeaders(name);
        }
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
     */
    @Override
    public String getHeader(final String name) {
        // Like getHeaders, only the exact name "Cookie" is served from the snapshot.
        if ("Cookie".equals(name)) {
            List headerValues = headers.get("Cookie");
            // Only the first copied value is returned, and null when the request had no Cookie
            // header.
            return headerValues.isEmpty() ? null : (String) headerValues.get(0);
        }
        return super.getHeader(name);
    }

    /* (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getHeaderNames()
     */
    @Override
    public Enumeration getHeaderNames() {
        // Always empty, whatever headers the wrapped request has.
        List headerValues = new ArrayList();
        return new RequestHeaderEnumertion(headerValues.iterator());
    }

    /**
     * Adapts an Iterator to the Enumeration type that the servlet header methods return.
     */
    private class RequestHeaderEnumertion implements Enumeration {

        private Iterator iterator;

        private RequestHeaderEnumertion(final Iterator iterator) {
            this.iterator = iterator;
        }

        /* (non-Javadoc)
         * @see java.util.Enumeration#hasMoreElements()
         */
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        /* (non-Javadoc)
         * @see java.util.Enumeration#nextElement()
         */
        public Object nextElement() {
            return iterator.next();
        }

    }
}
