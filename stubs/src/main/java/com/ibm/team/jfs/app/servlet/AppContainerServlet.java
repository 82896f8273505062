/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the container of the
 * framework's application services in an application that runs in transition mode; requests go
 * to the service mapped for their path (see AppServletUtil), others get 404.
 */
package com.ibm.team.jfs.app.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.jfs.app.servlet.util.AppServletUtil;

public class AppContainerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final File dataDirectory;
	private final String contextPath;

	/**
	 * @param dataDirectory where the hosted services keep their data
	 * @param contextPath the context path of the application
	 */
	public AppContainerServlet(File dataDirectory, String contextPath) {
		this.dataDirectory = dataDirectory;
		this.contextPath = contextPath;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		if (dataDirectory != null && !dataDirectory.exists() && !dataDirectory.mkdirs()) {
			throw new ServletException("The data directory " + dataDirectory + " can't be made"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		AppServletUtil.Mapping mapping = AppServletUtil.getMapping(request.getPathInfo() == null ? "" : request.getPathInfo()); //$NON-NLS-1$
		if (mapping == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No application service at " + contextPath + request.getPathInfo()); //$NON-NLS-1$
			return;
		}
		mapping.servlet.service(request, response);
	}
}
