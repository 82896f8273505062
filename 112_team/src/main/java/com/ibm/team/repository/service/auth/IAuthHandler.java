package com.ibm.team.repository.service.auth;

import com.ibm.team.repository.service.internal.monitoring.IgnoreAsRootService;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAuthHandler {

	/**
	 * Calls through this method are not counted as root service calls by monitoring.
	 * fallbackHandler is the handler for requests this one does not take on.
	 *
	 * @return what to run for the request (its run() tells whether the request was answered), or
	 *         null when this handler leaves the request to the servlet
	 */
	@IgnoreAsRootService
	IAuthRequestHandlerRunnable handleRequest(HttpServletRequest req, HttpServletResponse resp, IRequestHandler fallbackHandler) throws ServletException, IOException;

}
