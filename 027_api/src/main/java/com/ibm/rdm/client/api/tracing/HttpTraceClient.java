package com.ibm.rdm.client.api.tracing;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

/**
 * HttpClient that logs every request it executes with its status and duration. Chosen when the
 * rrc.tracing system property is set.
 */
public class HttpTraceClient extends HttpClient {

	private static final Logger LOGGER = Logger.getLogger(HttpTraceClient.class.getName());

	public HttpTraceClient() {
		super();
	}

	public HttpTraceClient(HttpConnectionManager httpConnectionManager) {
		super(httpConnectionManager);
	}

	@Override
	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException, HttpException {
		// The clock covers only the superclass call, so any reading of the body the caller does
		// later is not counted.
		long start = System.currentTimeMillis();
		try {
			int status = super.executeMethod(hostconfig, method, state);
			LOGGER.info(method.getName() + " " + method.getURI() + " -> " + status + " (" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (System.currentTimeMillis() - start) + " ms)"); //$NON-NLS-1$
			return status;
		} catch (IOException e) {
			LOGGER.log(Level.INFO, method.getName() + " " + method.getURI() + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
			throw e;
		}
	}
}
