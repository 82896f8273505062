/*
 * Gives a JSP, run in memory, a GET request whose only live state is its attributes and character
 * encoding. The caller stores the page's data with setAttribute before running the page, and the
 * page reads it back with getAttribute. Every other method returns a fixed value: empty, null, -1,
 * false or a loopback address. Asynchronous, session-id, login and upgrade calls throw instead, so
 * a page that needs them fails at once.
 */
package com.ibm.rdm.fronting.server.compact.internal.jsp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * The request a JSP sees when the renderer runs it in memory: a GET without body, parameters,
 * headers, cookies or session, whose attributes carry the data the page shows.
 */
class JspHttpServletRequest implements HttpServletRequest {

	/**
	 * LinkedHashMap keeps insertion order, so getAttributeNames lists names in the order they were
	 * first set; putting a name again keeps its first position.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	/**
	 * Only stored and returned: this request has no body for it to decode.
	 */
	private String characterEncoding = "UTF-8"; //$NON-NLS-1$

	// ServletRequest

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	/**
	 * A null value removes the name, matching the servlet rule that setAttribute(name, null) acts
	 * like removeAttribute, so getAttribute then returns null either way.
	 */
	public void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		// Any name is accepted unchecked, so this never actually throws
		// UnsupportedEncodingException.
		this.characterEncoding = env;
	}

	/**
	 * -1 is the servlet API's value for an unknown length; with no body there is nothing to
	 * measure.
	 */
	public int getContentLength() {
		return -1;
	}

	public long getContentLengthLong() {
		return -1;
	}

	public String getContentType() {
		return null;
	}

	public ServletInputStream getInputStream() throws IOException {
		// A new empty stream on each call, so the first read returns -1 at once.
		final ByteArrayInputStream empty = new ByteArrayInputStream(new byte[0]);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return empty.read();
			}

			@Override
			public boolean isFinished() {
				// There are no bytes to wait for, so the stream reports itself finished and ready
				// from the start.
				return true;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new IllegalStateException("No asynchronous reads on an in-memory request"); //$NON-NLS-1$
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		// An empty reader, so the first readLine returns null.
		return new BufferedReader(new StringReader("")); //$NON-NLS-1$
	}

	/**
	 * There is no query string or form body, so every parameter lookup finds nothing.
	 */
	public String getParameter(String name) {
		return null;
	}

	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public String[] getParameterValues(String name) {
		return null;
	}

	public Map<String, String[]> getParameterMap() {
		// A new map on each call, so changes a caller makes to it are not kept.
		return new HashMap<String, String[]>();
	}

	/**
	 * These fixed values describe a plain HTTP request to localhost on port 80, the same address
	 * getRequestURL returns.
	 */
	public String getProtocol() {
		return "HTTP/1.1"; //$NON-NLS-1$
	}

	public String getScheme() {
		return "http"; //$NON-NLS-1$
	}

	public String getServerName() {
		return "localhost"; //$NON-NLS-1$
	}

	public int getServerPort() {
		return 80;
	}

	public String getRemoteAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public String getRemoteHost() {
		return "localhost"; //$NON-NLS-1$
	}

	public int getRemotePort() {
		return 0;
	}

	public String getLocalName() {
		return "localhost"; //$NON-NLS-1$
	}

	public String getLocalAddr() {
		return "127.0.0.1"; //$NON-NLS-1$
	}

	public int getLocalPort() {
		return 80;
	}

	/**
	 * Uses the JVM default locale, and getLocales lists only that one.
	 */
	public Locale getLocale() {
		return Locale.getDefault();
	}

	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
	}

	public boolean isSecure() {
		return false;
	}

	/**
	 * There is no dispatcher or servlet context here, so a page cannot include or forward through
	 * this request.
	 */
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@SuppressWarnings("deprecation")
	public String getRealPath(String path) {
		return null;
	}

	public ServletContext getServletContext() {
		return null;
	}

	/**
	 * Matches isAsyncSupported returning false: every way into asynchronous mode throws
	 * IllegalStateException.
	 */
	public AsyncContext startAsync() {
		throw new IllegalStateException("An in-memory request cannot go asynchronous"); //$NON-NLS-1$
	}

	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException("An in-memory request cannot go asynchronous"); //$NON-NLS-1$
	}

	public boolean isAsyncStarted() {
		return false;
	}

	public boolean isAsyncSupported() {
		return false;
	}

	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("An in-memory request cannot go asynchronous"); //$NON-NLS-1$
	}

	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	// HttpServletRequest

	public String getAuthType() {
		// No authentication, cookies or headers exist; for date and int headers -1 is the servlet
		// API's value for an absent header.
		return null;
	}

	public Cookie[] getCookies() {
		return null;
	}

	public long getDateHeader(String name) {
		return -1;
	}

	public String getHeader(String name) {
		return null;
	}

	public Enumeration<String> getHeaders(String name) {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}

	public int getIntHeader(String name) {
		return -1;
	}

	public String getMethod() {
		return "GET"; //$NON-NLS-1$
	}

	public String getPathInfo() {
		return null;
	}

	public String getPathTranslated() {
		return null;
	}

	/**
	 * The context path and servlet path are empty and the request URI is "/", so the page sees
	 * itself at the root.
	 */
	public String getContextPath() {
		return ""; //$NON-NLS-1$
	}

	public String getQueryString() {
		return null;
	}

	public String getRemoteUser() {
		return null;
	}

	public boolean isUserInRole(String role) {
		return false;
	}

	public Principal getUserPrincipal() {
		return null;
	}

	public String getRequestedSessionId() {
		return null;
	}

	public String getRequestURI() {
		return "/"; //$NON-NLS-1$
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer("http://localhost/"); //$NON-NLS-1$
	}

	public String getServletPath() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Both forms return null, even when create is true, so a page that reads session scope gets
	 * nothing.
	 */
	public HttpSession getSession(boolean create) {
		return null;
	}

	public HttpSession getSession() {
		return null;
	}

	public String changeSessionId() {
		throw new IllegalStateException("An in-memory request has no session"); //$NON-NLS-1$
	}

	public boolean isRequestedSessionIdValid() {
		return false;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@SuppressWarnings("deprecation")
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	/**
	 * Authentication always fails: authenticate returns false, login throws and logout has nothing
	 * to clear.
	 */
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return false;
	}

	public void login(String username, String password) throws ServletException {
		throw new ServletException("An in-memory request cannot log in"); //$NON-NLS-1$
	}

	public void logout() throws ServletException {
	}

	/**
	 * No multipart body, so there are no parts, and getPart returns null for every name.
	 */
	public Collection<Part> getParts() throws IOException, ServletException {
		return Collections.emptyList();
	}

	public Part getPart(String name) throws IOException, ServletException {
		return null;
	}

	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		throw new ServletException("An in-memory request cannot be upgraded"); //$NON-NLS-1$
	}
}
