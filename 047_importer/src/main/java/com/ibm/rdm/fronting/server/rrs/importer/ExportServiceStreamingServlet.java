/*
 * Servlet that, when constructed, creates an ExportService and installs it as its REST service, so
 * each servlet instance gets its own service object.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.ibm.rdm.fronting.server.core.servlet.IStreamingRestService;
import com.ibm.rdm.fronting.server.core.servlet.RestServiceStreamingServlet;
import com.ibm.team.jfs.app.IRestService;

public class ExportServiceStreamingServlet extends RestServiceStreamingServlet {

	private static final long serialVersionUID = 1L;

	public ExportServiceStreamingServlet() {
		super();
		IStreamingRestService service = new ExportService();
		setRestService((IRestService) service);
	}
}
