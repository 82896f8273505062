package com.ibm.rdm.repository.client;

import java.io.IOException;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Runs requests with a repository's HTTP client, which carries its host, proxy and credentials.
 */
public class ClientHttpUtil {

	private ClientHttpUtil() {
	}

	/**
	 * @return the status code of the response
	 */
	public static int executeHttpMethod(Repository repository, HttpMethodBase method) throws IOException {
		// The response is left on the method; the caller reads it and releases the method's
		// connection.
		return repository.getHttpClient().executeMethod(method);
	}
}
