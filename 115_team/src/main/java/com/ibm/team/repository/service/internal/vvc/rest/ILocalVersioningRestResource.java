package com.ibm.team.repository.service.internal.vvc.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource of the local versioning REST service: the service hands it the requests of the URIs
 * it handles. The body of a POST or PUT may be given already read; when it is null the resource
 * reads it from the request.
 */
public interface ILocalVersioningRestResource {

	/**
	 * The service calls these only for URIs the resource reported it can handle. It answers 404
	 * for the others.
	 */
	void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

	void perform_POST(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException;

	void perform_PUT(String uri, HttpServletRequest request, String body, HttpServletResponse response) throws IOException;
}
