/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a request described for the
 * log; the description is only made when the text is asked for.
 */
package com.ibm.team.jfs.app.servlet.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public final class RequestStringAdapter {

	private static final String[] HIDDEN_HEADERS = { "authorization", "cookie", "proxy-authorization" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final HttpServletRequest request;
	private final HttpServlet servlet;

	private RequestStringAdapter(HttpServletRequest request, HttpServlet servlet) {
		this.request = request;
		this.servlet = servlet;
	}

	public static RequestStringAdapter getInstance(HttpServletRequest request, HttpServlet servlet) {
		return new RequestStringAdapter(request, servlet);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		text.append(request.getMethod()).append(' ').append(request.getRequestURL());
		if (request.getQueryString() != null) {
			text.append('?').append(request.getQueryString());
		}
		if (servlet != null) {
			text.append(" (").append(servlet.getClass().getName()).append(')'); //$NON-NLS-1$
		}
		for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = names.nextElement();
			boolean hidden = false;
			for (String h : HIDDEN_HEADERS) {
				hidden |= h.equalsIgnoreCase(name);
			}
			text.append("\n  ").append(name).append(": ").append(hidden ? "<hidden>" : request.getHeader(name)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return text.toString();
	}
}
