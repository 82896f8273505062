/*
 * Wraps a servlet request and captures its Cookie header values and context path at construction.
 * It then answers those from the captured copies, while other headers pass through to the wrapped
 * request.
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

	private Map<String, List<String>> headers = new HashMap<String, List<String>>(
			10);
	private String contextPath;

	public ProjectMoveHTTPServletRequest(HttpServletRequest request) {
		super(request);
		initializeCookiesStoredInRequest();
		initializeContextPath();
	}

	private void initializeCookiesStoredInRequest() {
		Enumeration cookies = ((HttpServletRequest) getRequest())
				.getHeaders("Cookie");
		List<String> headerValues = new ArrayList<String>(2);
		// The list is registered even when the request has no Cookie headers, so the lookups below
		// always find a list, possibly empty.
		headers.put("Cookie", headerValues);
		while (cookies.hasMoreElements()) {
			String value = (String) cookies.nextElement();
			headerValues.add(value);
		}
	}

	private void initializeContextPath() {
		contextPath = ((HttpServletRequest) getRequest()).getContextPath();
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public Enumeration getHeaders(String name) {
		// Matching is case-sensitive, so a name such as cookie goes to the wrapped request.
		if (name.equals("Cookie")) {
			List<String> cookieValues = headers.get("Cookie");
			return new RequestHeaderEnumertion(cookieValues.iterator());
		}
		return super.getHeaders(name);
	}

	@Override
	public String getHeader(String name) {
		if ("Cookie".equals(name)) {
			List<String> cookieValues = headers.get("Cookie");
			// Returns the first captured Cookie value, or null when none were captured.
			return cookieValues.isEmpty() ? null : cookieValues.get(0);
		}
		return super.getHeader(name);
	}

	@Override
	public Enumeration getHeaderNames() {
		// Always an empty enumeration, whatever headers the wrapped request carries.
		return new RequestHeaderEnumertion(new ArrayList<String>().iterator());
	}

	/**
	 * Adapts an Iterator to the Enumeration type that the servlet header methods return.
	 */
	private class RequestHeaderEnumertion implements Enumeration {
		private Iterator iterator;

		private RequestHeaderEnumertion(Iterator iterator) {
			this.iterator = iterator;
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}
	}

}
