/*
 * Traces requests at FINE level: the method name, URI, status and milliseconds, followed by every
 * response header on its own indented line. Unlike HttpTraceClient, failures are not caught or
 * logged, so exceptions reach the caller straight from the superclass.
 */
package com.ibm.rdm.client.api.tracing;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

/**
 * The repository's default HttpClient: each request and its response headers are traced at FINE
 * level, so nothing is written unless that level is enabled for this logger.
 */
public class HttpTraceClient2 extends HttpClient {

	private static final Logger LOGGER = Logger.getLogger(HttpTraceClient2.class.getName());

	public HttpTraceClient2() {
		super();
	}

	public HttpTraceClient2(HttpConnectionManager httpConnectionManager) {
		super(httpConnectionManager);
	}

	@Override
	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException, HttpException {
		// When FINE is off, it returns here, before any timing or string building, so tracing
		// costs only this level check.
		if (!LOGGER.isLoggable(Level.FINE)) {
			return super.executeMethod(hostconfig, method, state);
		}
		long start = System.currentTimeMillis();
		int status = super.executeMethod(hostconfig, method, state);
		StringBuilder trace = new StringBuilder();
		trace.append(method.getName()).append(' ').append(method.getURI()).append(" -> ").append(status) //$NON-NLS-1$
				.append(" (").append(System.currentTimeMillis() - start).append(" ms)"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each header adds a line such as "\n  ETag: abc", so a 200 response with two headers
		// yields three lines in one log record.
		for (Header header : method.getResponseHeaders()) {
			trace.append("\n  ").append(header.getName()).append(": ").append(header.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		LOGGER.fine(trace.toString());
		return status;
	}
}
