/*
 * Auth handler service that returns no runnable for any request, whatever the request, response or
 * servlet handler passed in.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.auth.IAuthHandler;
import com.ibm.team.repository.service.auth.IAuthRequestHandlerRunnable;
import com.ibm.team.repository.service.internal.util.IRequestHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScmAuthHandler extends AbstractService implements IAuthHandler {

	/**
	 * Always returns null; what the caller does with a null result is decided outside this class.
	 */
	@Override
	public IAuthRequestHandlerRunnable handleRequest(
			HttpServletRequest request, HttpServletResponse response,
			IRequestHandler servletHandler) throws ServletException,
			IOException {
		return null;
	}

}
