/*
 * Keeps what background move code sets on a response instead of passing it to the wrapped one:
 * cookies in a list, headers as a name-to-values map, status in a field. Reads and writes of these
 * share this object's lock, and the collection getters return copies.
 */
package com.ibm.team.projectmove.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stands for the response of the request that started a project move while the move goes on in
 * the background after that request ended: the cookies, headers and status the move's services
 * set are kept here, and the finished response is not touched.
 */
public class ProjectMoveHTTPServletResponse extends HttpServletResponseWrapper {

    private final List<Cookie> cookies = new ArrayList<Cookie>();
    /**
     * LinkedHashMap keeps header names in first-set order; keys are compared exactly, so
     * "Location" and "location" are two headers.
     */
    private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    /**
     * 200 until a status, error or redirect is set.
     */
    private int status = SC_OK;

    public ProjectMoveHTTPServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    /**
     * @return the cookies set so far
     */
    public synchronized List<Cookie> getCookies() {
        return new ArrayList<Cookie>(cookies);
    }

    /**
     * Replaces any earlier values of the name with this single one, while addHeader below appends
     * to them.
     */
    @Override
    public synchronized void setHeader(String name, String value) {
        List<String> values = new ArrayList<String>(1);
        values.add(value);
        headers.put(name, values);
    }

    @Override
    public synchronized void addHeader(String name, String value) {
        List<String> values = headers.get(name);
        if (values == null) {
            values = new ArrayList<String>(1);
            headers.put(name, values);
        }
        values.add(value);
    }

    /**
     * The date goes in as its millisecond number, not as an HTTP date: 0 is stored as "0".
     */
    @Override
    public void setDateHeader(String name, long date) {
        setHeader(name, String.valueOf(date));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, String.valueOf(date));
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    @Override
    public synchronized boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public synchronized String getHeader(String name) {
        // Unknown names give null; otherwise the first value wins, e.g. after addHeader("A","x")
        // and addHeader("A","y") this returns "x".
        List<String> values = headers.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public synchronized Collection<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        return values == null ? Collections.<String> emptyList() : new ArrayList<String>(values);
    }

    @Override
    public synchronized Collection<String> getHeaderNames() {
        return new ArrayList<String>(headers.keySet());
    }

    @Override
    public synchronized void setStatus(int sc) {
        this.status = sc;
    }

    @Override
    public synchronized int getStatus() {
        return status;
    }

    /**
     * Only the code is recorded, as with setStatus; no error body is written.
     */
    @Override
    public void sendError(int sc) {
        setStatus(sc);
    }

    @Override
    public void sendError(int sc, String msg) {
        setStatus(sc);
    }

    /**
     * Records 302 and a Location header that replaces any earlier one.
     */
    @Override
    public void sendRedirect(String location) {
        setStatus(SC_FOUND);
        setHeader("Location", location); //$NON-NLS-1$
    }

    /**
     * Always false, so code that checks for a committed response before setting headers or status
     * goes on to set them here.
     */
    @Override
    public boolean isCommitted() {
        return false;
    }
}
