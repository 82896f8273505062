/*
 * Declares the operations for back-end authentication. Given a request and response, they decide
 * whether authorization is needed, authorize the user, authenticate an outgoing request against
 * the current incoming one, and return a client wrapper for a request.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * This service exposes an interface for authenticating with the back-end server
 */
public interface IAuthenticationService {
	
	boolean requiresAuthorization(HttpRequest currentRequest, HttpResponse response) throws URISyntaxException, IOException, JfsHttpException;
	IHttpClientWrapperService getAuthenticatedClient(HttpRequest request) throws IOException;
	void authorizeUser(HttpRequest currentRequest, HttpResponse errorResponse) throws IOException, URISyntaxException, JfsHttpException;
	void authenticateRequest(HttpRequest request, HttpRequest currentRequest) throws IOException, URISyntaxException;
	/**
	 * Takes no arguments, so it reports a fixed property of the implementation rather than of any
	 * one request.
	 */
	boolean authenticatesByRequest();
    void setExpireRRSCookies(HttpResponse errorResponse);
 }
