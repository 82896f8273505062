package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The local versioning REST service (path alias <code>localVersioning</code>): configurations,
 * streams, baselines, change sets and searches over them. The <code>...2</code> forms take a
 * request body the caller has already read.
 */
public interface ILocalVersioningRestService {

	void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

	void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * A request's input stream can be read only once, so a caller that has already read it passes
	 * the body here.
	 */
	void perform_POST2(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException;

	void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

	/**
	 * As with perform_POST2, the body is passed because the request stream was already read.
	 */
	void perform_PUT2(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException;

	/**
	 * The configuration management service the resources work with.
	 */
	ILocalConfigurationManagementService getLocalConfigurationManagementService();

	IInternalConfigurationManagementService getInternalConfigurationManagementService();
}
