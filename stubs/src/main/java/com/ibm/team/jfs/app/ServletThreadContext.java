/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the servlet, request and
 * response the current thread is serving, so that framework code can dispatch further requests
 * through the same servlet.
 */
package com.ibm.team.jfs.app;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.jfs.internal.app.servlet.util.ServletDispatchingHandler;

public final class ServletThreadContext {

	private static final ThreadLocal<ServletThreadContext> CURRENT = new ThreadLocal<ServletThreadContext>() {
		@Override
		protected ServletThreadContext initialValue() {
			return new ServletThreadContext();
		}
	};

	private HttpServlet servlet;
	private HttpServletRequest servletRequest;
	private HttpServletResponse servletResponse;
	private ServletDispatchingHandler dispatchingHandler;

	private ServletThreadContext() {
	}

	/** The context of the current thread. */
	public static ServletThreadContext getCurrent() {
		return CURRENT.get();
	}

	public HttpServlet getServlet() {
		return servlet;
	}

	public void setServlet(HttpServlet servlet) {
		this.servlet = servlet;
	}

	public HttpServletRequest getServletRequest() {
		return servletRequest;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.servletRequest = request;
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.servletResponse = response;
	}

	public ServletDispatchingHandler getServletDispatchingHandler() {
		return dispatchingHandler;
	}

	public void setServletDispatchingHandler(ServletDispatchingHandler handler) {
		this.dispatchingHandler = handler;
	}

	/** Forgets the request of this thread. */
	public void clear() {
		servlet = null;
		servletRequest = null;
		servletResponse = null;
		dispatchingHandler = null;
	}
}
