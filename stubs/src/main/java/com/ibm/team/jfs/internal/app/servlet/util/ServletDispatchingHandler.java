/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): hands requests made within
 * the server to the servlet serving the current thread.
 */
package com.ibm.team.jfs.internal.app.servlet.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.jfs.app.ServletThreadContext;

public final class ServletDispatchingHandler {

	public static final ServletDispatchingHandler INSTANCE = new ServletDispatchingHandler();

	private ServletDispatchingHandler() {
	}

	/**
	 * Serves the request with the servlet of the current thread.
	 * @throws IllegalStateException when the thread serves no request
	 */
	public void dispatch(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpServlet servlet = ServletThreadContext.getCurrent().getServlet();
		if (servlet == null) {
			throw new IllegalStateException("The current thread serves no request"); //$NON-NLS-1$
		}
		servlet.service(request, response);
	}
}
