package com.ibm.rdm.fronting.server.compact.internal.jsp;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * Servlet configuration handed to a compiled JSP when it renders outside a container: it names
 * the local servlet context and has no init parameters.
 */
class JspServletConfig implements ServletConfig {

	private final ServletContext servletContext;

	public JspServletConfig(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public String getServletName() {
		// The same fixed name "jsp" for every page rendered this way.
		return "jsp"; //$NON-NLS-1$
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getInitParameter(String name) {
		// No init parameters, so the page runs with its defaults; the names enumeration is empty.
		return null;
	}

	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(Collections.<String>emptyList());
	}
}
