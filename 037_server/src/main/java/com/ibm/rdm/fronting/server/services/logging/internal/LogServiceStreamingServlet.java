package com.ibm.rdm.fronting.server.services.logging.internal;

import com.ibm.rdm.fronting.server.core.servlet.RestServiceStreamingServlet;
import com.ibm.rdm.fronting.server.services.logging.LogService;
import com.ibm.team.jfs.app.IRestService;

/**
 * Streaming version of {@link LogService}, to support dumping the contents of the logs in real time. This gets around
 * the problem of entities being written to {@link java.io.ByteArrayOutputStream}s, which do not allow concurrent
 * reading and writing.
 */
public class LogServiceStreamingServlet extends RestServiceStreamingServlet {

	private static final long serialVersionUID = 1L;

	public LogServiceStreamingServlet() {
		IRestService restService = new LogService();
		setRestService(restService);
	}

}
