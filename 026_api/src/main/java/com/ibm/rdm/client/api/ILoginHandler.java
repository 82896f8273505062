package com.ibm.rdm.client.api;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Log in handler interface. Log in handler is responsible for authenticating
 * the user on the secured server.
 */
public interface ILoginHandler {
	/**
	 * Authenticates the user on the server.
	 * 
	 * @param targetRepo
	 *            target repository.
	 * @param method
	 *            method that requires authentication.
	 * @return HttpMethod
	 */
	public HttpMethod authenticate(IRequirementsRepository targetRepo,
			HttpMethod method) throws HttpException, IOException;
}
